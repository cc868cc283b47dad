package com.dorsanix.diecisms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The account's credentials, kept in the default preferences under SettingsKeys.USERNAME
 * and SettingsKeys.PASSWORD.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
