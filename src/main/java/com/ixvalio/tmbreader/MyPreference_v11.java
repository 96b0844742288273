/*
 * Shows the app's settings by putting a PrefFragment into the activity's content area.
 */
package com.ixvalio.tmbreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen for API 11 and later: hosts PrefFragment.
 */
public class MyPreference_v11 extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a first start: after a recreation the fragment manager restores the fragment it
		// already holds, so no second one is made.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PrefFragment()).commit();
		}
	}
}
