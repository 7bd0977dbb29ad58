package com.telbedor.turbocommander;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences the app reads: units, keep screen on and connect automatically.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
