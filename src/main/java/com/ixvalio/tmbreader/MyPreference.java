/*
 * Settings screen built from R.xml.preference on the PreferenceActivity path. It shows the stored
 * blog name under the logout entry, asks for confirmation before starting a TumblrTask and
 * returning to the Oauth screen, opens Explanation from the explanation entry, and keeps the
 * summaries of five list preferences showing their chosen entries. The change listener is
 * registered in onResume and removed in onPause, so summaries update live only while the screen is
 * in the foreground.
 */
package com.ixvalio.tmbreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

@SuppressWarnings("deprecation")
public class MyPreference extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static and overwritten on each onCreate; it is read only when building the logout summary.
     */
    private static SharedPreferences pref = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);
		
		// イベント処理
		PreferenceScreen logoutPref = (PreferenceScreen) findPreference("prefkey_logout");
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// With no blog name stored, the logout summary is empty.
		String username = pref.getString("TUMBLR_BLOG_NAME",
				"");	
		logoutPref.setSummary(username);
		logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyPreference.this);
				// set title
				alertDialogBuilder.setTitle(getString(R.string.pref_account_title));
				// set dialog message
				alertDialogBuilder
						.setMessage(getString(R.string.pref_account_message))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										try {
											// ログアウト
											TumblrTask task = new TumblrTask(
													MyPreference.this, 4);
											// execute returns at once and the task runs in the
											// background, so Oauth is started without waiting for
											// it to finish.
											task.execute("4");

											Intent i = new Intent(
													MyPreference.this,
													Oauth.class);
											// With CLEAR_TOP, if an Oauth instance is already in
											// the task, the activities above it are finished and
											// it receives this intent.
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											i.putExtra("browser", false);
											i.putExtra("browser2", false);
											i.putExtra("auth", false);
											i.putExtra("loggedin", false);
											startActivity(i);

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton(getString(R.string.pref_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});

				alertDialogBuilder.setCancelable(true);
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs after the dialog is shown.
				return false;
			}
		});

		// イベント処理
		PreferenceScreen explanationPref = (PreferenceScreen) findPreference("prefkey_explanation");

		explanationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent i = new Intent(MyPreference.this, Explanation.class);
				startActivity(i);
				return false;
			}
		});

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys not on this screen give null, and null fails the instanceof test, so only list
		// preferences shown here are updated.
		Preference pref = getPreferenceScreen().findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			CharSequence set_summary = listPref.getEntry();
			// getEntry is null when the stored value matches no entry or nothing is stored yet,
			// and an empty summary is shown then.
			if (set_summary == null)
				set_summary = "";
			listPref.setSummary(set_summary);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// リストを表示
		ListPreference listPref = (ListPreference) getPreferenceScreen()
				.findPreference("prefkey_imgsize");
		ListPreference listPref2 = (ListPreference) getPreferenceScreen()
				.findPreference("prefkey_state");
		ListPreference listPref3 = (ListPreference) getPreferenceScreen()
				.findPreference("prefkey_getpost");
		ListPreference listPref4 = (ListPreference) getPreferenceScreen()
				.findPreference("prefkey_doubletap");
		ListPreference listPref5 = (ListPreference) getPreferenceScreen()
				.findPreference("prefkey_posttype");

		// Summaries are refreshed on every resume because changes made while paused never reached
		// the unregistered listener.
		CharSequence set_imgsize = listPref.getEntry();
		CharSequence set_state = listPref2.getEntry();
		CharSequence set_getpost = listPref3.getEntry();
		CharSequence set_doubletap = listPref4.getEntry();
		CharSequence set_posttype = listPref5.getEntry();

		if (set_imgsize == null)
			set_imgsize = "";
		listPref.setSummary(set_imgsize);

		if (set_state == null)
			set_state = "";
		listPref2.setSummary(set_state);

		if (set_getpost == null)
			set_getpost = "";
		listPref3.setSummary(set_getpost);

		if (set_doubletap == null)
			set_doubletap = "";
		listPref4.setSummary(set_doubletap);

		if (set_posttype == null)
			set_posttype = "";
		listPref5.setSummary(set_posttype);

		// Registered only after the summaries are set, and paired with the unregister in onPause
		// so the listener runs only while this screen is active.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
