package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: the language the user chose, which LocaleHelper saves.
 */
public class AppConfigurations {

    static final String NAME = "app_configurations";
    static final String KEY_LANGUAGE = "selected_language";

    private final SharedPreferences preferences;

    public AppConfigurations(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved language code, "ar" or "en"; null while none is saved.
     */
    public String getSelectedLanguage() {
        return preferences.getString(KEY_LANGUAGE, null);
    }
}
