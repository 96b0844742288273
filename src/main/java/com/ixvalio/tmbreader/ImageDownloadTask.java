/*
 * Downloads one image on a background thread into a TmbReader folder on external storage,
 * registers the saved file in the media store, and reports an integer result to the progress
 * dialogs of MainActivity and PinActivity. doInBackground takes the URL and a numeric flag string,
 * saveImg turns the flag into the result, and onPostExecute passes that value to both dismiss
 * calls.
 */
package com.ixvalio.tmbreader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Integer, Integer> {
	private int res;
	private int saveres;
	/**
	 * Static, so constructing another task replaces the context used by every instance for the
	 * media insert and the post-execute calls.
	 */
	private static Context context;

	public ImageDownloadTask(Context _context) {

		context = _context;

	}

	@Override
	protected Integer doInBackground(String... params) {

		// params needs at least two elements; with fewer, this throws before the try block is
		// reached.
		Log.d("tbr", params[0] + ": " + params[1]);

		try {
			saveres = saveImg(params[0], params[1]);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// If saveImg throws, for instance when the flag string is not numeric, saveres keeps its
		// initial 0.
		return saveres;
	}

	@Override
	protected void onPostExecute(Integer res) {
		// 後処理

		MainActivity.progressDialogDismiss(context, res);
		PinActivity.progressDialogDismiss(context, res);
	}

	public int saveImg(String imgurl, String saveflag) throws Exception {
		// 接続
		HttpURLConnection con = null;

		try {
			try {
				URI uri = new URI(imgurl);

				String filename = new File(uri.getPath()).getName();

				URL url = new URL(imgurl);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setAllowUserInteraction(false);
				con.setInstanceFollowRedirects(true);

				con.setReadTimeout(15000); // ミリ秒
				con.setConnectTimeout(15000); // ミリ秒

				/* ステータスコードを取得する */
				int responsecode = con.getResponseCode();

				if (responsecode == HttpURLConnection.HTTP_OK) {

					String filepathparent = Environment
							.getExternalStorageDirectory().getPath() + "/TmbReader";

					// The folder is not created here; if it is missing, FileOutputStream throws
					// and the catch below sets res to 200.
					File file = new File(filepathparent, filename);

					InputStream is = con.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is,
							1024 * 10);

					// Append is false, so an existing file of the same name is overwritten.
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(file, false), 1024 * 10);

					byte[] buffer = new byte[10240];

					int size;

					while ((size = bis.read(buffer)) != -1) {
						bos.write(buffer, 0, size);
					}

					bos.flush();
					bos.close();

					bis.close();

					// The media entry is inserted only once the whole file is written.
					registAndroidDB(file.toString(), filename); // ギャラリーフォルダへ追加

				} else {

					// res is added to the flag on return, so any non-OK code or exception gives
					// flag + 200, for example "1" becomes 201.
					res = 200;
				}
			} catch (Exception e) {

				res = 200;

			}

		} finally {
			if (con != null)
				con.disconnect();
		}
		// On success res keeps its initial 0, so the flag comes back unchanged, e.g. "1" gives 1.
		return Integer.parseInt(saveflag) + res;
	}

	private void registAndroidDB(String path, String title) {
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = context.getContentResolver();
		// The entry is stored as image/jpeg, with the full file path in the _data column and the
		// file name as title.
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put("_data", path);
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

}
