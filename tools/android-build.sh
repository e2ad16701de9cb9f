#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from pom.xml in generate-sources:
#  1. unpack the classes of every AAR dependency (runtime ones into target/classes, test-only
#     ones into target/test-classes) and their res/ for aapt;
#  2. compile the app's and the libraries' resources with Debian's aapt into target/app.ap_,
#     writing R.java for the library packages (the app's own R.java is in src/main/java);
#  3. make what the JVM needs to reach the stub server over HTTPS: a hosts file that points the
#     app's host names at this machine and a self-signed key store for those names.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
HOSTS="api.example api.merchant-app.example api.storefront.example app-api-v1.merchant-service.example app-api-v1.shop.example app-api-v1.storefront.example"
# R.java of these packages is kept in src/main/java
OWN_R="androidx.lifecycle.runtime androidx.lifecycle.viewmodel.savedstate"

mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r

unpack() { # unpack <aar> <classes dir>; prints the AAR's package when it has resources
  local aar=$1 out=$2 dir=$T/aar/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*.jar' 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' > /dev/null
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 can't read the short form <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    echo "$dir/res $(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
}

main_aars=$(tr ':' '\n' < $T/aar-main.txt | grep '\.aar$' || true)
test_aars=$(tr ':' '\n' < $T/aar-test.txt | grep '\.aar$' | grep -v -x -F "$main_aars" || true)

res_args=() packages=()
for aar in $main_aars; do
  read -r res pkg < <(unpack "$aar" $T/classes) || continue
  res_args+=(-S "$res")
  [[ " $OWN_R " == *" $pkg "* ]] || packages+=("$pkg")
done
for aar in $test_aars; do unpack "$aar" $T/test-classes > /dev/null; done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" -A src/main/assets -F $T/app.ap_ -m -J $T/generated-sources/r \
  --custom-package "${packages[0]}" --extra-packages "$extra"

echo "127.0.0.1 localhost $(hostname) $HOSTS" > $T/hosts
if [ ! -f $T/stub.p12 ]; then
  san=$(printf 'dns:%s,' localhost $HOSTS)
  keytool -genkeypair -keystore $T/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=${san%,}" > /dev/null
fi
