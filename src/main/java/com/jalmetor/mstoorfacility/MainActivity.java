/*
 * Shows a merchant's home screen with two switches, one for whether the location is open and one
 * for whether it is available, and keeps them in step with a remote API through Volley POST
 * requests. onCreate sends the user to language selection or login when either is missing, then
 * binds the views and starts loading. loadHome fetches the profile and current states behind a
 * shimmer placeholder, and updateState sends a single change once the user confirms it in a
 * PopupPrompt. The isMan flag, shared by both switch listeners, is cleared around every setChecked
 * made by code so that only user taps open a prompt. Menu choices add fragments over the frame, or
 * switch the language and restart the process.
 */
package com.jalmetor.mstoorfacility;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.jalmetor.mstoorfacility.Elements.CIV;
import com.jalmetor.mstoorfacility.Elements.PoppinsTextBold;
import com.jalmetor.mstoorfacility.Elements.PoppinsTextNormal;
import com.jalmetor.mstoorfacility.Fragments.Account;
import com.jalmetor.mstoorfacility.Fragments.Items;
import com.jalmetor.mstoorfacility.Fragments.Logs;
import com.jalmetor.mstoorfacility.Fragments.PopupPrompt;
import com.jalmetor.mstoorfacility.Utils.AppConfigurations;
import com.jalmetor.mstoorfacility.Utils.GlobalMethods;
import com.jalmetor.mstoorfacility.Utils.LocaleHelper;
import com.jalmetor.mstoorfacility.Utils.SPM;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ImageView more;
    private LinearLayout linearAccount, linearPage;
    private CIV image;
    private PoppinsTextNormal name, latestUpdateAvailable, latestUpdateOpen;
    private SwitchCompat switchAvailable, switchOpen;
    /**
     * A single queue serves both the home load and every state update.
     */
    private RequestQueue requestQueue;
    private ShimmerFrameLayout shimmerFrameLayout;
    private RelativeLayout relativeConnection, relativeNoResults, relativeManageItems;
    private PoppinsTextBold stateAvailable, stateOpen;
    private View backgroundAvailable, backgroundOpen;
    /**
     * True means a checked change came from the user. loadHome and each rollback set it false
     * around setChecked so the listeners ignore those changes, then set it back to true.
     */
    private boolean isMan = true;
    /**
     * The status time and date from the last successful update of either switch. Both start empty
     * and are reused as the fallback text when a later update fails.
     */
    private String _time = "", _date = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfigurations configurations = new AppConfigurations(this);
        // A non-empty saved language is applied, and the layout direction follows the resulting
        // locale, so a right-to-left language such as Arabic mirrors the layout. With no saved
        // language the user goes to LanguageActivity, and this activity ends before any view is
        // set.
        if (configurations.getSelectedLanguage() != null && !TextUtils.isEmpty(configurations.getSelectedLanguage())) {
            LocaleHelper.setLocale(this, configurations.getSelectedLanguage());
            Locale locale = getResources().getConfiguration().locale;
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLayoutDirection(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } else {
            Intent intent = new Intent(this, LanguageActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // The login check comes after the language check, so a first run reaches language
        // selection first. setContentView runs only when the user is logged in, and every
        // findViewById below depends on it.
        if (SPM.getInstance(this).isLogin()) {
            setContentView(R.layout.activity_main);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        requestQueue = Volley.newRequestQueue(this);

        backgroundAvailable = findViewById(R.id.backgroundAvailable);
        backgroundOpen = findViewById(R.id.backgroundOpen);

        stateAvailable = findViewById(R.id.stateAvailable);
        stateOpen = findViewById(R.id.stateOpen);

        latestUpdateAvailable = findViewById(R.id.latestUpdateAvailable);
        latestUpdateOpen = findViewById(R.id.latestUpdateOpen);

        switchAvailable = findViewById(R.id.switchAvailable);
        switchOpen = findViewById(R.id.switchOpen);

        more = findViewById(R.id.more);

        linearAccount = findViewById(R.id.linearAccount);

        image = findViewById(R.id.image);

        name = findViewById(R.id.name);

        linearPage = findViewById(R.id.linearPage);

        shimmerFrameLayout = findViewById(R.id.shimmerLayout);

        relativeConnection = findViewById(R.id.relativeConnection);
        relativeNoResults = findViewById(R.id.relativeNoResults);
        relativeManageItems = findViewById(R.id.relativeManageItems);

        // This runs for every checked change, including those made by code, which isMan filters
        // out. A user tap fills update_state_message with the new state's label, for example the
        // available string when the switch is turned on. The switch already shows the new value
        // while the prompt is up.
        switchAvailable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isMan) {
                String message = String.format(getString(R.string.update_state_message), getString(isChecked ? R.string.available : R.string.unavailable));
                PopupPrompt popupPrompt = new PopupPrompt();
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                popupPrompt.setArguments(bundle);
                addFragmentWithAnimation(popupPrompt);
                popupPrompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                    @Override
                    public void doAction() {
                        // On confirm, the colours and label change at once, before the server
                        // answers, and updateState rolls them back if the request fails.
                        manageSwitchAvailable(isChecked);
                        updateState("available", isChecked);
                    }

                    @Override
                    public void cancelAction() {
                        // The colours were never changed on this path, so only the switch is
                        // reversed. isMan is cleared so the reversal does not open a second
                        // prompt.
                        isMan = false;
                        switchAvailable.setChecked(!isChecked);
                        isMan = true;
                    }
                });
            }
        });

        // Same flow as the availability switch, for the open state with the open and closed
        // labels.
        switchOpen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isMan) {
                String message = String.format(getString(R.string.update_state_message), getString(isChecked ? R.string.open : R.string.closed));
                PopupPrompt popupPrompt = new PopupPrompt();
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                popupPrompt.setArguments(bundle);
                addFragmentWithAnimation(popupPrompt);
                popupPrompt.setOnAllowClick(new PopupPrompt.OnAllowClick() {
                    @Override
                    public void doAction() {
                        manageSwitchOpen(isChecked);
                        updateState("open", isChecked);
                    }

                    @Override
                    public void cancelAction() {
                        isMan = false;
                        switchOpen.setChecked(!isChecked);
                        isMan = true;
                    }
                });
            }
        });

        startLoading();

        // relativeConnection is the retry panel shown after a failed load, and tapping it runs the
        // whole load again.
        relativeConnection.setOnClickListener(view -> startLoading());

        more.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(this, more);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());

            // Each item is tested in its own if, and true is returned for any item, so every click
            // counts as handled.
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == R.id.account) {
                    addFragment(new Account());
                }

                if (menuItem.getItemId() == R.id.logs) {
                    addFragment(new Logs());
                }

                // Both language choices end in a process restart through manageLocale, so nothing
                // after this runs for them.
                if (menuItem.getItemId() == R.id.arabic) {
                    manageLocale("ar");
                }

                if (menuItem.getItemId() == R.id.english) {
                    manageLocale("en");
                }

                return true;
            });

            popupMenu.show();
        });
    }

    /**
     * Clears both message panels and covers the page with the shimmer before the request is
     * scheduled.
     */
    private void startLoading() {
        relativeConnection.setVisibility(View.GONE);
        relativeNoResults.setVisibility(View.GONE);

        startShimmering();

        // The one-second delay keeps the placeholder on screen before the request goes out.
        // postDelayed on the view runs loadHome on the main thread.
        shimmerFrameLayout.postDelayed(this::loadHome, 1000);
    }

    /**
     * Reads the token when the call runs, not when it was scheduled, and posts it with the saved
     * language. The reply fills in the name, image, switches, last-update texts and the items
     * entry.
     */
    private void loadHome() {
        final String _token = SPM.getInstance(this).getUser().getToken();

        // stopShimmering runs first, so the page becomes visible. Any exception while reading the
        // reply, such as a missing key or a flag that is not a number, then hides the page again
        // behind the retry panel with a toast.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.merchant-app.example/api/merchants/index", response -> {
            stopShimmering();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // success is compared as the string "true". With any other value the page stays
                // visible with whatever it showed before.
                if (jsonObject.getString("success").equals("true")) {
                    String location_external_image = jsonObject.getString("location_external_image");
                    String location_full_name = jsonObject.getString("location_full_name");
                    String location_is_open = jsonObject.getString("location_is_open");
                    String location_is_available = jsonObject.getString("location_is_available");
                    String location_last_time_available = jsonObject.getString("location_last_time_available");
                    String location_last_date_available = jsonObject.getString("location_last_date_available");
                    String location_last_time_open = jsonObject.getString("location_last_time_open");
                    String location_last_date_open = jsonObject.getString("location_last_date_open");
                    // Must parse as an integer. Only 1 shows the items entry, whose click opens
                    // Items over the frame. Any other number hides it.
                    int location_has_gallery = Integer.parseInt(jsonObject.getString("location_has_gallery"));

                    if (location_has_gallery == 1) {
                        relativeManageItems.setVisibility(View.VISIBLE);
                        relativeManageItems.setOnClickListener(view -> {
                            addFragment(new Items());
                        });
                    } else {
                        relativeManageItems.setVisibility(View.GONE);
                    }

                    // An empty image URL leaves the current image in place rather than clearing
                    // it.
                    if (!TextUtils.isEmpty(location_external_image)) {
                        Glide.with(this)
                                .load(location_external_image)
                                .dontAnimate()
                                .into(image);
                    }

                    if (!TextUtils.isEmpty(location_full_name)) {
                        name.setText(location_full_name);
                    }

                    // Each state flag is 0 for off and any other integer for on, and an empty flag
                    // leaves its switch untouched. Open is applied first because manageSwitchOpen
                    // sets the availability switch's visibility: "0" here leaves switchAvailable
                    // hidden whatever location_is_available says.
                    if (!TextUtils.isEmpty(location_is_open)) {
                        if (Integer.parseInt(location_is_open) == 0) {
                            isMan = false;
                            switchOpen.setChecked(false);
                            manageSwitchOpen(false);
                            isMan = true;
                        } else {
                            isMan = false;
                            switchOpen.setChecked(true);
                            manageSwitchOpen(true);
                            isMan = true;
                        }
                    }

                    if (!TextUtils.isEmpty(location_is_available)) {
                        if (Integer.parseInt(location_is_available) == 0) {
                            isMan = false;
                            switchAvailable.setChecked(false);
                            manageSwitchAvailable(false);
                            isMan = true;
                        } else {
                            isMan = false;
                            switchAvailable.setChecked(true);
                            manageSwitchAvailable(true);
                            isMan = true;
                        }
                    }

                    // Gives the last_update string followed by "(time, date)". It is written even
                    // when those fields are empty, which gives "(, )".
                    String available = getString(R.string.last_update) + " (" + location_last_time_available + ", " + location_last_date_available + ")";
                    String open = getString(R.string.last_update) + " (" + location_last_time_open + ", " + location_last_date_open + ")";

                    latestUpdateAvailable.setText(available);
                    latestUpdateOpen.setText(open);
                }
            } catch (Exception e) {
                linearPage.setVisibility(View.GONE);
                relativeNoResults.setVisibility(View.GONE);
                relativeConnection.setVisibility(View.VISIBLE);
                Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Every Volley error hides the page and shows the retry panel before the status is
            // looked at.
            stopShimmering();
            linearPage.setVisibility(View.GONE);
            relativeNoResults.setVisibility(View.GONE);
            relativeConnection.setVisibility(View.VISIBLE);
            // A 401 body is decoded with the charset named in its headers and read as JSON. The
            // code invalid-user calls GlobalMethods signOut, and any other code shows a toast.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    String jsonError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject jsonObject = new JSONObject(jsonError);

                    String code = jsonObject.getString("code");
                    switch (code) {
                        case "invalid-user":
                            new GlobalMethods().signOut(this);
                            break;
                        default:
                            Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            // Sent as form fields. The token was captured when loadHome ran, while lang_code is
            // read again when Volley builds the body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("token", _token);
                map.put("lang_code", new AppConfigurations(MainActivity.this).getSelectedLanguage());
                return map;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Sends one state change after the screen already shows it. type is "open" or "available" and
     * action is the new value. The matching last-update label reads updating until the reply
     * comes. Other type strings still send the request but touch no label or switch.
     */
    private void updateState(final String type, final boolean action) {
        if (type.equals("open")) {
            latestUpdateOpen.setText(getString(R.string.updating));
        } else if (type.equals("available")) {
            latestUpdateAvailable.setText(getString(R.string.updating));
        }
        final String _token = SPM.getInstance(this).getUser().getToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.merchant-app.example/api/merchants/status/update", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // When success is not "true", the change was refused and is rolled back in the
                // catch below, as a reply that can't be read is.
                if (jsonObject.getString("success").equals("true")) {
                    // _time and _date are shared by both types, so a later failure on either
                    // switch shows the time of the most recent success on either one.
                    _time = jsonObject.getString("status_time");
                    _date = jsonObject.getString("status_date");

                    String update = getString(R.string.last_update) + " (" + _time + ", " + _date + ")";

                    if (type.equals("open")) {
                        latestUpdateOpen.setText(update);
                    } else if (type.equals("available")) {
                        latestUpdateAvailable.setText(update);
                    }
                } else {
                    throw new JSONException("the state change was refused");
                }
            } catch (Exception e) {
                String update = getString(R.string.last_update) + " (" + _time + ", " + _date + ")";

                if (type.equals("open")) {
                    latestUpdateOpen.setText(update);
                } else if (type.equals("available")) {
                    latestUpdateAvailable.setText(update);
                }

                // Parsing failed, or the server refused the change, after a request that may have
                // gone through. The switch and its colours go back to the value they had before
                // the toggle. The last-update text shows the last _time/_date this activity
                // recorded, which is empty ("(, )") if no update has succeeded yet.
                if (type.equals("open")) {
                    isMan = false;
                    switchOpen.setChecked(!action);
                    manageSwitchOpen(!action);
                    isMan = true;
                } else if (type.equals("available")) {
                    isMan = false;
                    switchAvailable.setChecked(!action);
                    manageSwitchAvailable(!action);
                    isMan = true;
                }

                Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // The rollback runs before the 401 check, so the label and switch are restored even
            // when the user is then signed out.
            String update = getString(R.string.last_update) + " (" + _time + ", " + _date + ")";

            if (type.equals("open")) {
                latestUpdateOpen.setText(update);
            } else if (type.equals("available")) {
                latestUpdateAvailable.setText(update);
            }

            if (type.equals("open")) {
                isMan = false;
                switchOpen.setChecked(!action);
                manageSwitchOpen(!action);
                isMan = true;
            } else if (type.equals("available")) {
                isMan = false;
                switchAvailable.setChecked(!action);
                manageSwitchAvailable(!action);
                isMan = true;
            }
            // Same status handling as loadHome, except that a 401 body that can't be read also
            // shows a toast here.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                try {
                    String jsonError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject jsonObject = new JSONObject(jsonError);

                    String code = jsonObject.getString("code");
                    switch (code) {
                        case "invalid-user":
                            new GlobalMethods().signOut(this);
                            break;
                        default:
                            Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, getString(R.string.failed_connection), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("token", _token);
                map.put("demand", type);
                // true is sent as "1" and false as "0", next to the type as demand.
                map.put("status", String.valueOf(action ? 1 : 0));
                return map;
            }
        };

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // The queue's threads stop with the activity; an early return in onCreate made none.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Changes only the colour and label. The switch's visibility is left to manageSwitchOpen.
     */
    private void manageSwitchAvailable(boolean action) {
        backgroundAvailable.setBackgroundResource(action ? R.drawable.round_light_green : R.drawable.round_light_red);
        stateAvailable.setText(getString(action ? R.string.available : R.string.unavailable));
    }

    /**
     * Closing hides the availability switch and opening shows it again. Its checked state is kept
     * while it is hidden.
     */
    private void manageSwitchOpen(boolean action) {
        backgroundOpen.setBackgroundResource(action ? R.drawable.round_light_green : R.drawable.round_light_red);
        stateOpen.setText(getString(action ? R.string.open : R.string.closed));
        switchAvailable.setVisibility(action ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the fragment on top of R.id.frame without removing what is there, and puts the
     * transaction on the back stack so Back removes it. A fragment that has not been added has no
     * tag, so the tag and the back-stack name passed here are null.
     */
    public void addFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame, fragment, fragment.getTag()).addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
    }

    /**
     * Same as addFragment with the standard open transition. The switch prompts use this one.
     */
    public void addFragmentWithAnimation(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(R.id.frame, fragment, fragment.getTag()).addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
    }

    /**
     * Hides the page while the placeholder runs. stopShimmering shows it again.
     */
    private void startShimmering() {
        linearPage.setVisibility(View.GONE);
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        shimmerFrameLayout.startShimmer();
    }

    /**
     * Always makes the page visible, so the error paths that follow must hide it again.
     */
    private void stopShimmering() {
        shimmerFrameLayout.setVisibility(View.GONE);
        shimmerFrameLayout.stopShimmer();
        linearPage.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the choice through LocaleHelper first, so the restarted app picks it up in onCreate.
     */
    private void manageLocale(String lang) {
        LocaleHelper.setLocale(this, lang);
        restartApp();
    }

    private void restartApp() {
        // makeRestartActivityTask builds an intent that clears the task and starts the launcher
        // activity. Exiting the process right after makes the app start again in a new process.
        Intent intent = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
        startActivity(intent);
        Runtime.getRuntime().exit(0);
    }
}
