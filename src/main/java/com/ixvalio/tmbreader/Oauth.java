/*
 * Runs the sign-in in two background steps that share the static consumer and provider. The
 * button's task creates both and fetches a request token. A later instance, started by the
 * callback, reuses them to trade the verifier for an access token. It then signs one user-info
 * request to learn the blog name. A callback that arrives while the consumer is still null is
 * ignored, and the screen simply shows its button.
 */
package com.ixvalio.tmbreader;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONObject;

/**
 * Signs in with OAuth 1.0a: the button gets a request token and opens Tumblr's authorize page in
 * the browser; the browser comes back to this activity with the callback URI, whose verifier is
 * traded for the access token. The token, its secret and the blog name are stored, then
 * MainActivity opens. The consumer and provider are static because the callback arrives in a
 * new instance.
 */
public class Oauth extends AppCompatActivity {

	/**
	 * The authorize step is given this URI as its callback, and onCreate only handles intents
	 * whose data starts with it.
	 */
	static final String CALLBACK_URL = "tmbreader://oauth";
	private static OAuthConsumer consumer;
	private static OAuthProvider provider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth);

		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RequestTokenTask().execute();
			}
		});

		Uri uri = getIntent().getData();
		// All three checks must hold. Without a consumer from RequestTokenTask there is no request
		// token to trade, so the callback does nothing.
		if (uri != null && consumer != null && uri.toString().startsWith(CALLBACK_URL)) {
			new AccessTokenTask().execute(uri.getQueryParameter("oauth_verifier"));
		}
	}

	private void showFailure() {
		Toast toast = Toast.makeText(this, getString(R.string.task_ng), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Each press replaces both objects, so only the callback for the latest request token
			// can be completed.
			consumer = new DefaultOAuthConsumer(Tumblr.CONSUMER_KEY, Tumblr.CONSUMER_SECRET);
			provider = new DefaultOAuthProvider("https://www.tumblr.com/oauth/request_token",
					"https://www.tumblr.com/oauth/access_token", "https://www.tumblr.com/oauth/authorize");
			try {
				// Returns the authorize URL that carries the new request token. Any exception
				// gives null, which onPostExecute turns into the failure toast.
				return provider.retrieveRequestToken(consumer, CALLBACK_URL);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authorizeUrl) {
			if (authorizeUrl != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)));
			} else {
				showFailure();
			}
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... verifier) {
			try {
				// Replaces the request token in the consumer with the access token and secret.
				// This must run before sign below, so the user-info call is signed as the user.
				provider.retrieveAccessToken(consumer, verifier[0]);
				HttpURLConnection con = (HttpURLConnection) new URL("https://api.tumblr.com/v2/user/info")
						.openConnection();
				consumer.sign(con);
				JSONObject info = new JSONObject(Tumblr.InputStreamToString(con.getInputStream()));
				// Reads response.user.name. A missing key throws, the catch returns false, and
				// nothing is stored.
				String name = info.getJSONObject("response").getJSONObject("user").getString("name");
				// commit writes synchronously on this background thread, so the three keys are
				// saved before MainActivity is opened.
				PreferenceManager.getDefaultSharedPreferences(Oauth.this).edit()
						.putString("TUMBLR_OAUTH_TOKEN", consumer.getToken())
						.putString("TUMBLR_OAUTH_TOKEN_SECRET", consumer.getTokenSecret())
						.putString("TUMBLR_BLOG_NAME", name).commit();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean signedIn) {
			if (signedIn) {
				Intent intent = new Intent(Oauth.this, MainActivity.class);
				// If a MainActivity is already in the task, the activities above it are closed
				// instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Closes the login screen so Back does not return to it.
				finish();
			} else {
				showFailure();
			}
		}
	}
}
