/*
 * Reads the app_language preference. Unless it is "auto", it builds a Locale from a language or
 * language-country code, makes that Locale the JVM default and returns a context configured with
 * it. "auto" returns the given context unchanged.
 */
package cz.seldevia.notifications;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Utility to apply a saved locale override to a Context.
 */
public abstract class LocaleHelper {
    public static Context applySavedLocale(Context base) {
        android.content.SharedPreferences prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(base);
        String lang = prefs.getString("app_language", "auto");
        if ("auto".equals(lang)) return base;
        String language, country = "";
        if (lang.contains("-")) {
            // Example: "pt-BR" gives language "pt" and country "BR"; anything after a second
            // hyphen is ignored.
            String[] parts = lang.split("-");
            language = parts[0];
            country = parts[1];
        } else {
            language = lang;
        }
        Locale locale = country.isEmpty() ? new Locale(language) : new Locale(language, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
