/*
 * Shows the preference screen from the preferences XML. It wraps the base context with the saved
 * locale before attaching it, so the screen's strings follow that locale.
 */
package cz.seldevia.notifications;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Every preference the app reads, from res/xml/preferences.xml.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
