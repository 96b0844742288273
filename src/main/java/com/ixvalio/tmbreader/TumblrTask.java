/*
 * Reads the stored sign-in from the default preferences, builds a POST URL whose query carries the
 * post parameters, signs it with a fresh consumer and returns the HTTP status. A failure returns
 * 0. onPostExecute then maps the status and type to a toast. Logout touches only the preferences
 * and shows nothing.
 */
package com.ixvalio.tmbreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Sends one signed request for the current post: type 1 reblog, 2 like, 3 unlike, each with the
 * post ID and reblog key; type 4 logs out by removing the stored sign-in.
 */
public class TumblrTask extends AsyncTask<String, Void, Integer> {
	private Context context;
	private int type;

	public TumblrTask(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	@Override
	protected Integer doInBackground(String... params) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Logout never builds a request; its 0 result is ignored by onPostExecute.
		if (type == 4) {
			pref.edit().remove("TUMBLR_OAUTH_TOKEN").remove("TUMBLR_OAUTH_TOKEN_SECRET")
					.remove("TUMBLR_BLOG_NAME").commit();
			return 0;
		}

		// Unlike is the fallback path, so any type other than 1, 2 or 4 posts an unlike.
		String path = "v2/user/unlike";
		if (type == 1) {
			// For a stored name "foo" the path is v2/blog/foo.tumblr.com/post/reblog.
			path = "v2/blog/" + pref.getString("TUMBLR_BLOG_NAME", "") + ".tumblr.com/post/reblog";
		} else if (type == 2) {
			path = "v2/user/like";
		}
		Uri.Builder b = new Uri.Builder();
		b.scheme("https");
		b.authority("api.tumblr.com");
		b.path(path);
		// Callers must pass at least three strings: index 1 is the post ID and index 2 the reblog
		// key.
		b.appendQueryParameter("id", params[1]);
		b.appendQueryParameter("reblog_key", params[2]);

		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(b.toString()).openConnection();
			con.setRequestMethod("POST");
			OAuthConsumer consumer = new DefaultOAuthConsumer(Tumblr.CONSUMER_KEY, Tumblr.CONSUMER_SECRET);
			consumer.setTokenWithSecret(pref.getString("TUMBLR_OAUTH_TOKEN", ""),
					pref.getString("TUMBLR_OAUTH_TOKEN_SECRET", ""));
			consumer.sign(con);
			// Only the status is read. Any exception, signing included, returns 0 instead.
			return con.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		if (type == 4) {
			return;
		}
		int message = R.string.task_ng;
		// 200 through 299 count as success, for example 201. A 401 or the 0 from a failed request
		// shows task_ng.
		if (code >= 200 && code < 300) {
			message = type == 1 ? R.string.task_reblog_ok
					: type == 2 ? R.string.task_like_ok : R.string.task_unlike_ok;
		}
		Toast toast = Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
