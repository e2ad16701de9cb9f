package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store that SPM keeps the signed-in user in: a private preferences file of the given name.
 * Puts wait for commit(); clear() saves at once.
 */
public class EncryptedSharedPreferences {

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private EncryptedSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
        this.editor = preferences.edit();
    }

    public static EncryptedSharedPreferences getInstance(Context context, String name) {
        return new EncryptedSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void commit() {
        editor.commit();
    }

    public void clear() {
        editor.clear().commit();
    }
}
