/*
 * Supplies a ViewPager with one page per added URL, each page being an inflated layout whose
 * WebView loads that URL with settings read from the default shared preferences. Each
 * instantiateItem call overwrites the static webView, layout, detector and doubleTap fields, so
 * the static helpers that pause, resume or destroy always act on the page created last. Double
 * taps on any page go through the shared detector and run the action chosen in preferences on both
 * MainActivity and PinActivity.
 */
package com.ixvalio.tmbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CustomPagerAdapter extends PagerAdapter{

	Activity activity;
	public static WebView webView;
	public static View layout;
	private static GestureDetector detector;
	public static int doubleTap;
	private static Context mContext;
	private ArrayList<String> mList;

	public CustomPagerAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<String>();
		// The context must be an Activity, or this cast throws ClassCastException when the adapter
		// is constructed.
		activity = (Activity) context;
	}

	public void add(String item) {
		mList.add(item);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
		// so URLs appended with add show up after the next notify.
		return POSITION_NONE;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String item = mList.get(position);

		boolean flag_zoom = pref.getBoolean("prefkey_zoom", false);
		boolean flag_anime = pref.getBoolean("prefkey_gif", false);
		boolean flag_javascript = pref.getBoolean("prefkey_javascript", false);
		// The setting is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException; the default "0" reaches the default branch below and does
		// nothing.
		doubleTap = Integer.parseInt(pref.getString("prefkey_doubletap", "0"));

		layout = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.pager, null);

		webView = (WebView) layout.findViewById(R.id.webView);
		webView.setWebChromeClient(new MyChromeClient(activity, R.id.view_pager));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // http resources load inside https pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		
		webView.getSettings().setDomStorageEnabled(true);
		if (flag_javascript) {
			// A true prefkey_javascript turns JavaScript off, and false, including an unset key,
			// turns it on.
			webView.getSettings().setJavaScriptEnabled(false);
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
		}

		if (flag_zoom) {
			WebSettings ws = webView.getSettings();
			ws.setBuiltInZoomControls(true);// 标记显示
			ws.setSupportZoom(true);// 标记可缩放
			// 隐藏需要设置
			try {
				// Sets the private field on whatever runtime class the settings object has; if it
				// is absent, the exception is caught and setDisplayZoomControls(false) hides the
				// on-screen buttons while pinch zoom stays enabled.
				Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");

				nameField.setAccessible(true);
				nameField.set(ws, false);
			} catch (Exception e) {
				e.printStackTrace();
				ws.setDisplayZoomControls(false);
			}

		}

		if (flag_anime) {
			// pauseTimers and resumeTimers affect every WebView in the process, not just this
			// page, so prefkey_gif set to true freezes timers on all pages.
			webView.pauseTimers();
		} else {
			webView.resumeTimers();
		}

		webView.loadUrl(item);

		// reblog,like,pin,save
		detector = new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						switch (doubleTap) {
						case 1:
							MainActivity.putReblog(mContext);
							PinActivity.putReblog(mContext);
							break;
						case 2:
							MainActivity.putLike(mContext);
							PinActivity.putLike(mContext);
							break;
						case 3:
							MainActivity.putPin(mContext);
							PinActivity.putPin(mContext);
							break;
						case 4:
							MainActivity.saveImage(mContext);
							PinActivity.saveImage(mContext);
							break;
						default:
							break;
						}
						return super.onDoubleTap(e);
					}
				});

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return detector.onTouchEvent(motionEvent);
			}
		});

		// The returned layout is the page's key object, which isViewFromObject matches by
		// identity.
		container.addView(layout);

		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (object instanceof WebView) {
			((WebView) object).destroy();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	public static void stopWebview(){
		if (webView != null) {
				webView.pauseTimers();
		}
	}
	
	public static void restartWebview(){
		if (webView != null) {
			webView.resumeTimers();
		}
	}
	
	public static void restartWebview2(){
		if (webView != null) {
			webView.resumeTimers();
		}
	}

	public static void destroyWebview() {
		if (webView != null) {
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			// Nulling the field turns the later stop and restart calls into no-ops until another
			// page is instantiated.
			webView = null;
		}
	}
	
	public static boolean isTablet(Context context){
	    // Reads a boolean resource, so the answer follows whichever resource qualifier the device
	    // configuration selects.
	    return context.getResources().getBoolean(R.bool.is_tablet);
	}
}
