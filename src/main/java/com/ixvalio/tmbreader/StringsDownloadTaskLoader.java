/*
 * Loader that fetches an array of strings on a background thread by calling Tumblr.getData with
 * the context, starting item and count fixed at construction.
 */
package com.ixvalio.tmbreader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public class StringsDownloadTaskLoader extends
		AsyncTaskLoader<String[]> {
	private String since_id;
	private int loadcount;

	/**
	 * Each loader keeps its own result, so a failed call returns null.
	 */
	private String[] idArray;
	private Context loaderContext;

	public StringsDownloadTaskLoader(Context context, String lastitem,
			int count) {
		super(context);

		loaderContext = context;

		since_id = lastitem;

		loadcount = count;
	}

	@Override
	public String[] loadInBackground() {

		try {
			idArray = Tumblr.getData(loaderContext, since_id, loadcount);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If getData throws, the stack trace is printed and whatever idArray already held is
		// returned.
		return idArray;

	}
}
