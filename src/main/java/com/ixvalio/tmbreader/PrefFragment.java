/*
 * The same settings screen hosted as a PreferenceFragment, using the host activity as context. It
 * loads R.xml.preference, shows the stored blog name under the logout entry, confirms before
 * starting a TumblrTask and opening Oauth, and opens Explanation from its entry. Five list
 * preferences show their chosen entry as summary, set on each resume and then kept current by the
 * change listener until the fragment pauses.
 */
package com.ixvalio.tmbreader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

@SuppressLint("NewApi")
public class PrefFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		// イベント処理
		PreferenceScreen logoutPref = (PreferenceScreen) findPreference("prefkey_logout");

		// Reads from the host activity's default preferences; an absent blog name gives an empty
		// summary.
		String username = PreferenceManager.getDefaultSharedPreferences(
				this.getActivity()).getString("TUMBLR_BLOG_NAME", "");
		logoutPref.setSummary(username);
		logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						PrefFragment.this.getActivity());
				// set title
				alertDialogBuilder
						.setTitle(getString(R.string.pref_account_title));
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
													PrefFragment.this
															.getActivity(), 4);
											// The task runs in the background, so the Oauth screen
											// opens right away without waiting for its result.
											task.execute("4");

											Intent i = new Intent(
													PrefFragment.this
															.getActivity(),
													Oauth.class);
											// If an Oauth activity is already in the task,
											// CLEAR_TOP finishes everything above it and delivers
											// this intent to it.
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
				// Returning false does not consume the click, so default preference handling still
				// runs after the dialog appears.
				return false;
			}
		});

		// イベント処理
		PreferenceScreen explanationPref = (PreferenceScreen) findPreference("prefkey_explanation");

		explanationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				Intent i = new Intent(PrefFragment.this.getActivity(),
						Explanation.class);
				// Started from the fragment, so the Explanation screen opens on top of the host
				// activity.
				startActivity(i);
				return false;
			}
		});

	}

	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// A key that is not on this screen yields null, which fails the instanceof check and is
		// ignored.
		Preference pref = getPreferenceScreen().findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			CharSequence set_summary = listPref.getEntry();
			// A null entry, from an unset value or one not among the entries, becomes an empty
			// summary.
			if (set_summary == null)
				set_summary = "";
			listPref.setSummary(set_summary);
		}
	}

	@Override
	public void onResume() {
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

		// Summaries are reset from the stored values on every resume because the listener is not
		// registered while the fragment is paused.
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

		// Registering here and unregistering in onPause keeps the listener active only while the
		// fragment is resumed.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
}
