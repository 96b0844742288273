/*
 * Plays HTML5 video from a page's fullscreen request in a VideoView laid over the activity, hiding
 * the view with the stored id while it plays and showing it again when playback ends or the page
 * leaves fullscreen. onShowCustomView attaches the container and shows a non-cancelable loading
 * dialog that onPrepared dismisses. onHideCustomView and onCompletion both go through stopVideo,
 * which stops playback, notifies the WebView's callback and detaches the container.
 */
package com.ixvalio.tmbreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class MyChromeClient extends WebChromeClient implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private static final String TAG = "test";

	/**
	 * Static, so each new client replaces the hidden view id for every existing instance as well.
	 */
	private static int idHiddenView;
	private FrameLayout.LayoutParams layoutParameters;
	private FrameLayout viewContainer;
	private VideoView video;
	private ProgressDialog progressDialog;
	private Activity activity;
	private CustomViewCallback callback;

	public MyChromeClient(Activity activity, int idHiddenView) {
		super();
		this.activity = activity;
		this.layoutParameters = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		MyChromeClient.idHiddenView = idHiddenView;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Log.v(TAG, "onShowCustomView");
		super.onShowCustomView(view, callback);
		this.callback = callback;
		// Only a FrameLayout whose focused child is a VideoView is displayed; for any other custom
		// view the callback is stored but nothing is shown.
		if (view instanceof FrameLayout) {
			this.viewContainer = (FrameLayout) view;
			if (viewContainer.getFocusedChild() instanceof VideoView) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.show();				
				this.video = (VideoView) viewContainer.getFocusedChild();
				activity.findViewById(idHiddenView).setVisibility(
						View.GONE);
				viewContainer.setVisibility(View.VISIBLE);
				// The container is added on every show and removed again in stopVideo.
				activity.addContentView(viewContainer, layoutParameters);
				video.setOnCompletionListener(this);
				video.setOnPreparedListener(this);
				video.start();
			}
		}
	}

	@Override
	public void onHideCustomView() {
		Log.v(TAG, "onHideCustomView");
		try {
			stopVideo();
		} catch (Exception e) {
			Log.e(TAG, ".onHideCustomView", e);
		}
	}

	public boolean stopVideo() throws Exception {
		boolean result = false;
		// Acts only when a video was set and is still playing or focusable; otherwise it returns
		// false and leaves the views as they are.
		if ((this.video != null)
				&& ((this.video.isPlaying()) || (this.video.isFocusable()))) {
			this.video.stopPlayback();
			progressDialog.dismiss();
			if (callback != null) {
				callback.onCustomViewHidden();
				// Clearing the callback makes sure onCustomViewHidden is sent once per shown view.
				this.callback = null;
			}
			activity.findViewById(MyChromeClient.idHiddenView)
					.setVisibility(View.VISIBLE);
			((ViewGroup) viewContainer.getParent()).removeView(viewContainer);
			result = true;
		}
		return result;
	}

	@Override
	public void onCloseWindow(WebView window) {
		Log.v(TAG, "onCloseWindow");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "onCompletion");
		try {
			stopVideo();
		} catch (Exception e) {
			Log.e(TAG, ".onCompletion", e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			// Dismisses the loading dialog once the video is ready to play; stopVideo dismisses it
			// again when playback stops.
			progressDialog.dismiss();
		} catch (Exception e) {
			Log.e(TAG, ".onPrepared", e);
		}
	}

}
