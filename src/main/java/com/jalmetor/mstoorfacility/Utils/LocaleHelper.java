package com.jalmetor.mstoorfacility.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Saves the language where AppConfigurations reads it, at once, since a restart ends the
     * process right after, then applies it to the context's resources and as the default locale.
     */
    public static void setLocale(Context context, String language) {
        context.getSharedPreferences(AppConfigurations.NAME, Context.MODE_PRIVATE).edit()
                .putString(AppConfigurations.KEY_LANGUAGE, language)
                .commit();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
