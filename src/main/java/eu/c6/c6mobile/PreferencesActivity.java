package eu.c6.c6mobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "url" preference that CordovaApp loads as its start page.
		addPreferencesFromResource(R.xml.preferences);
	}
}
