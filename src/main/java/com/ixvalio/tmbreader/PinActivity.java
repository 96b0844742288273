/*
 * Shows locally saved posts as swipeable pages and lets the user like, reblog, unpin, save images
 * from and share the page on screen. Post IDs and reblog keys are kept as comma-separated lists in
 * postID.txt and reblogKey.txt in the app's files directory, and each post is an HTML file named
 * after its ID. onCreate loads both lists into static arrays and fills the pager in reverse file
 * order. The static currentPosition (pager index) and currentPositionRev (file index) are updated
 * on every page change. The static action methods read this shared state, so they depend on
 * onCreate having run, and the button-driven ones do nothing while isForeground is false.
 */
package com.ixvalio.tmbreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import net.nend.android.NendAdInformationListener;
import net.nend.android.NendAdView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PinActivity extends AppCompatActivity {

	/**
	 * Post IDs in the same order as postID.txt, so it is indexed by currentPositionRev, not by
	 * pager position; holds up to 300 entries.
	 */
	private static String[] htmlArray;
	/**
	 * Reblog keys in reblogKey.txt order, read with the same index as htmlArray.
	 */
	private static String[] reblogkeyArray;
	/**
	 * Per-post reblog marker, where 1 means already reblogged by this activity instance; cleared
	 * whenever onCreate reallocates it.
	 */
	private static int[] reblogFlag;
	/**
	 * Per-post like marker that putLike toggles between 0 and 1; it only tracks taps made since
	 * the last onCreate.
	 */
	private static int[] likeFlag;
	private static Toast toast;
	private ProgressBar progress;
	/**
	 * Pager index of the page on screen; page 0 shows the last ID in postID.txt.
	 */
	private static int currentPosition;
	/**
	 * File-list index of the page on screen, equal to PIN_COUNT - 1 - currentPosition; for
	 * example, with 5 pins and page 1 it is 3.
	 */
	private static int currentPositionRev;
	/**
	 * True from onCreate, onResume and onRestart until onPause; the static action methods return
	 * early when it is false.
	 */
	public static boolean isForeground;

	private CustomPagerAdapter adapter;
	private QuickAction qa;
	private Boolean volkey;
	/**
	 * Static so the static pin, like and save helpers can reach preferences; assigned in onCreate.
	 */
	private static SharedPreferences pref = null;
	/**
	 * Spinner shown while images are saved; progressDialogShow creates it and
	 * progressDialogDismiss closes it.
	 */
	private static  ProgressDialog progressDialog;
	/**
	 * Zeroed in onCreate; onRestart and onPause only pause or restart the adapter's WebViews when
	 * it is positive.
	 */
	private static int loadcount;
	/**
	 * Number of image downloads started by the last saveImage call, used to recognise the report
	 * from the final one.
	 */
	static int progressCount;
	/**
	 * Read from HIDE_AD; when true, an arriving ad does not push the content down.
	 */
	boolean hideAd;
	
	/**
	 * Builds the pager and menus, copies two icon drawables into the files directory, and marks
	 * PIN_ACT true until onDestroy clears it. After the credential check the order matters:
	 * addPagetask must run before currentPositionRev is computed, because it writes the PIN_COUNT
	 * that formula reads.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_pin);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		hideAd = pref.getBoolean("HIDE_AD", false);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float scale = metrics.density;
        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        final LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pinLayout);
        final NendAdView nendAdView = (NendAdView) findViewById(R.id.nend);

        nendAdView.setListener(new NendAdInformationListener() {
            @Override
            public void onReceiveAd(NendAdView nendAdView) {
                if (hideAd == false) {
                    final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
                    // 50 dp in pixels; at density 2.0 this is 100 px, which moves the pager and
                    // pin layout below the ad banner.
                    int mb = (int) (50f * scale);
                    mlp.setMargins(0, mb, 0, 0);
                    viewPager.setLayoutParams(mlp);
                    // The same margin object is applied to both views, so both get the same top
                    // offset.
                    pinLayout.setLayoutParams(mlp);
                }
            }
            @Override
            public void onFailedToReceiveAd(NendAdView adView) {
                // With no ad, the banner is removed entirely so it takes no space.
                nendAdView.setVisibility(View.GONE);
            }
            @Override
            public void onDismissScreen(NendAdView nendAdView) {
            }
            @Override
            public void onClick(NendAdView nendAdView) {
            }
            @Override
            public void onInformationButtonClick(NendAdView nendAdView) {
            }
        });

		isForeground = true;
		// Reallocating on each onCreate discards the like and reblog markers from any earlier
		// instance.
		htmlArray = new String[300];
		reblogkeyArray = new String[300];
		reblogFlag =  new int[300];
		likeFlag =  new int[300];
		adapter = new CustomPagerAdapter(this);
		
		
		String token = pref.getString("TUMBLR_OAUTH_TOKEN", "");
		String secret = pref.getString("TUMBLR_OAUTH_TOKEN_SECRET", "");

		volkey = pref.getBoolean("prefkey_volkey", false);

		Editor edt = pref.edit();
		// PIN_ACT stays true while this screen exists; onDestroy sets it back to false.
		edt.putBoolean("PIN_ACT", true);
		edt.apply();

		// Writes the reblog icon once as a PNG into the files directory, so saved HTML pages can
		// refer to it by file name. saveImage skips images with this name, and later launches find
		// the file and skip the copy.
		if ((!new File(this.getFilesDir().getAbsolutePath() + "/img_reblog3.png").exists())) {
			Drawable d = ContextCompat.getDrawable(this, R.drawable.img_reblog3);
			String imgfilepath = this.getFilesDir().getAbsolutePath();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(imgfilepath, "img_reblog3.png"));
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				// PNG is lossless, so the quality value 100 has no effect on the output.
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Same one-time copy for the play icon, which saveImage also skips.
		if ((!new File(this.getFilesDir().getAbsolutePath() + "/img_play.png").exists())) {
			Drawable d = ContextCompat.getDrawable(this, R.drawable.img_play);
			String imgfilepath = this.getFilesDir().getAbsolutePath();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(imgfilepath, "img_play.png"));
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// Pages and all button handlers are set up only when both OAuth values are non-empty.
		// Otherwise the screen stays bare.
		if(!(token == null || token.equals("") || secret == null || secret.equals("")))
		{
			loadcount = 0;
			currentPosition = 0;
			progress = (ProgressBar) findViewById(R.id.progressbar);				
			viewPager.setAdapter(adapter);
			// Fills the adapter from postID.txt and records PIN_COUNT.
			addPagetask();
			// START_POSITION is written by pintask after an unpin and reset to 0 in onDestroy;
			// otherwise the pager starts at page 0, the last file entry.
			currentPositionRev = (pref.getInt("PIN_COUNT", 0)-1)-pref.getInt("START_POSITION", 0);
			// The page listener is added later, so this jump fires no onPageSelected, and
			// currentPosition has to be set by hand on the next line.
			viewPager.setCurrentItem(pref.getInt("START_POSITION", 0));
			currentPosition = pref.getInt("START_POSITION", 0);

			// The page counter is only shown while the menu is open.
			findViewById(R.id.current_page_layout).setVisibility(View.GONE);
			
	        // いいね
	        findViewById(R.id.button_like).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	putLike(PinActivity.this);
	            }
	        });
	        // リブログ
	        findViewById(R.id.button_reblog).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	putReblog(PinActivity.this);
	            }
	        });
	        // 戻る
	        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    			ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
	    			
	    			// ViewPager clamps out-of-range indexes, so going back on the first page, or
	    			// forward on the last, leaves the page unchanged.
	    			viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
	            }
	        });
	        // 進む
	        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	    			ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
	    			viewPager.setCurrentItem(viewPager.getCurrentItem()+1);	            	
	            }
	        });
	        // pin
	        findViewById(R.id.button_pin).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	putPin(PinActivity.this);
	            }
	        });


	        //ページが変わった時の処理
	        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
	            public void onPageSelected(int i) {
	                //pager position
                    currentPosition = i;
                    // Keeps the file index in step with the page; for example, PIN_COUNT 4 and
                    // page 0 give index 3, the last ID in the file.
                    currentPositionRev = (pref.getInt("PIN_COUNT", 0)-1)-i;
                }
	        });
			// QuickAction

	        // 各アイテムの配置
	        // ★更新・Pin削除・保存・共有・設定
        	final ActionItem refresh = new ActionItem();
    		final ActionItem save = new ActionItem();
            final ActionItem setting = new ActionItem();
            final ActionItem pin = new ActionItem();
            final ActionItem share = new ActionItem();

            // メニューボタンの設定
			ImageButton btnQa = (ImageButton)findViewById(R.id.button_menu);
			btnQa.setOnClickListener(new OnClickListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {

					// 背景色変更
					LinearLayout menuBack = (LinearLayout) findViewById(R.id.menu_back);
					// Dims the screen with semi-transparent black while the menu is up; the
					// dismiss listener restores full transparency.
					menuBack.setBackgroundColor(0x88000000);
					findViewById(R.id.current_page_layout).setVisibility(View.VISIBLE);
					// 背景色変更 ここまで
					TextView textView = (TextView) findViewById(R.id.current_page);
					// Shows a one-based page number; for example, page index 2 of 10 reads as 3,
					// the menu_postItem text, then 10.
					String tx = (currentPosition+1)+getString(R.string.menu_postItem)+adapter.getCount();
					textView.setText(tx);

					// A new popup is created on each tap; the item handlers below dismiss
					// whichever one qa currently holds.
					qa = new QuickAction(v);

					qa.addActionItem(refresh);
					qa.addActionItem(pin);
					qa.addActionItem(save);
					qa.addActionItem(share);
					qa.addActionItem(setting);

					// 表示方法を設定
					qa.setAnimStyle(4);


					qa.show();

					qa.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
							// 背景色を戻す
							LinearLayout menuBack = (LinearLayout) findViewById(R.id.menu_back);
							menuBack.setBackgroundColor(0x00000000);
							findViewById(R.id.current_page_layout).setVisibility(View.GONE);
						}
					});
				}
			});

			// ★Refresh
			refresh.setTitle(getString(R.string.menu_refresh));
			refresh.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_refresh));
			refresh.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 更新メッセージ

					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.menu_refreshing), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					qa.dismiss();

					// リフレッシュするだけ
					Intent intent = new Intent(PinActivity.this, PinActivity.class);
					// CLEAR_TOP relaunches this screen, so onCreate reloads both list files and
					// rebuilds the pages.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PinActivity.this.startActivity(intent);
				}
			});
			
			// ★ Save
			save.setTitle(getString(R.string.menu_save));
			save.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_save));
			save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					saveImage(PinActivity.this);

					qa.dismiss();
				}
			});

			// ★ Setting
			setting.setTitle(getString(R.string.menu_setting));
			setting.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_setting));
			setting.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the preference screen; onResume re-reads volkey, so a changed
					// volume-key setting applies on return.
					Intent intent = new Intent(PinActivity.this, MyPreference_v11.class);
					PinActivity.this.startActivity(intent);

					qa.dismiss();
				}
			});

			// ★ Pin全削除
			pin.setTitle(getString(R.string.menu_pin_del));
			pin.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_position));
			pin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PinActivity.this);
		            // アラートダイアログのタイトルを設定します
		            alertDialogBuilder.setTitle(getString(R.string.menu_pin_del));
		            // アラートダイアログのメッセージを設定します
		            alertDialogBuilder.setMessage(getString(R.string.menu_pin_del_message));
		            // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {

		                	// Removes every pin: first each HTML file named in the last line of
		                	// postID.txt, then the two list files, and finally this screen closes.
		                	String filename = PinActivity.this.getFilesDir().getAbsolutePath() + "/postID.txt";
		            		File file = new File(filename);

		            		try {

		            			FileInputStream fis = new FileInputStream(file);
		            			InputStreamReader isr = new InputStreamReader(fis);
		            			BufferedReader br = new BufferedReader(isr);

		            			String line;
		            			String[] cols = null;
		            			// Only the last line is kept; the lists are written as a single
		            			// comma-separated line.
		            			while ((line = br.readLine()) != null) {
		            				cols = line.split(",");
		            			}
		            			br.close();

		            			for (int i = 0; i < cols.length; i++ ) {
		            				
		            				String htmlFilename = PinActivity.this.getFilesDir().getAbsolutePath() + "/"+cols[i]+".html";
		                    		File htmlfile = new File(htmlFilename);

		            				htmlfile.delete();

		            			}

		            		}catch(Exception e) {
		            			// A missing or empty ID file ends in an exception caught here; the
		            			// list files below are still deleted.
		            			e.printStackTrace();
		            		}


		                	File file1 = new File(filename);

		                	file1.delete();

		                	String filename2 = PinActivity.this.getFilesDir().getAbsolutePath() + "/reblogKey.txt";
		            		File file2 = new File(filename2);

		            		file2.delete();

		            		toast = Toast.makeText(PinActivity.this, getString(R.string.menu_pin_del_all_done), Toast.LENGTH_SHORT);
		    				toast.setGravity(Gravity.CENTER, 0, 0);
		    				toast.show();

		                	// Nothing is left to show, so the activity closes instead of
		                	// reloading.
		                	PinActivity.this.finish();

		                }
		            });
		            // アラートダイアログのNegativeボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		            alertDialogBuilder.setNegativeButton(getString(R.string.pref_cancel), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {

		                	// ダイアログを閉じる
		                	dialog.dismiss();
		                }
		            });
		            alertDialogBuilder.setCancelable(true);
		            AlertDialog alertDialog = alertDialogBuilder.create();
		            // アラートダイアログを表示します
		            alertDialog.show();

				}
			});

			// ★ Share
			share.setTitle(getString(R.string.menu_share));
			share.setIcon(ContextCompat.getDrawable(this, R.drawable.menu_share));
			share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the file index, not the pager index, to find the HTML of the page on
					// screen.
					String htmlfile = PinActivity.this.getFilesDir().getAbsolutePath() + "/"+htmlArray[currentPositionRev]+".html";
					File input = new File(htmlfile);
					String share = null;
					try {
					    Document doc = Jsoup.parse(input, "UTF-8");
					    Elements samp = doc.getElementsByTag("samp");
					    if (samp.size() > 0) {
							// Each match overwrites share, so the text of the last samp element is
							// sent; with no samp element, the extra is null.
							for (Element text : samp) {
								share = text.text();
							}
					    }
					    Intent intent = new Intent();
					    intent.setAction(Intent.ACTION_SEND);
					    intent.setType("text/plain");
					    intent.putExtra(Intent.EXTRA_TEXT, share);
					    PinActivity.this.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

					qa.dismiss();
				}
			});
            // QuickAction ここまで
        }        
	}

	
	// 音量キーでページ送り
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// With the volume-key option on, volume up goes back a page and volume down goes forward.
		// Both the down and up events are consumed, so neither reaches the system volume handling.
		// Other keys, and all keys when the option is off, get the default handling.
		if (volkey) {

	        switch (event.getAction()) {
	        case KeyEvent.ACTION_DOWN:
	            switch (event.getKeyCode()) {

		        case KeyEvent.KEYCODE_VOLUME_UP:
	    			ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
	    			viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
	                return true;

	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	    			ViewPager viewPager2 = (ViewPager)findViewById(R.id.view_pager);
	    			viewPager2.setCurrentItem(viewPager2.getCurrentItem()+1);
	            	return true;
	            default:
	                break;
	            }
	        	break;
	        case KeyEvent.ACTION_UP:
	            switch (event.getKeyCode()) {
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	return true;
                default:
	                break;
	            }
	        	break;
			default:
				break;
	        }
		}
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Re-reads the volume-key preference, so a change made in settings takes effect without
	 * recreating the screen.
	 */
	@Override
	public void onResume() {
		isForeground = true;
		super.onResume();
		volkey = pref.getBoolean("prefkey_volkey", false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		isForeground = true;
		// Resumes the adapter's WebViews only when loadcount is positive, matching the check in
		// onPause.
		if (loadcount > 0) {
			CustomPagerAdapter.restartWebview();
		}
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
		if (loadcount > 0) {
			CustomPagerAdapter.stopWebview();
		}
	}
	
	/**
	 * Resets START_POSITION so the next launch starts at page 0, and clears the PIN_ACT flag set
	 * in onCreate.
	 */
	@Override
    public void onDestroy(){
    	super.onDestroy();

		Editor e = pref.edit();
		e.putInt("START_POSITION", 0);
		e.putBoolean("PIN_ACT", false);
		e.apply();
    }
    //Destroy

	
	
	
	// ADD TASK
	public void addPagetask () {
		
		// Reads the last line of postID.txt and adds one page per ID, from the last ID to the
		// first, so page 0 is the last ID while htmlArray keeps file order. For example, "a,b,c"
		// gives pages c, b, a and htmlArray a, b, c. A file that is missing or has no lines ends
		// in a caught exception, and no pages are added.
		String filename = getFilesDir().getAbsolutePath() + "/postID.txt";
		File file = new File(filename);
		ArrayList<String> postIDlist = new ArrayList<String>();
		
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			String line;
			String[] cols = null;
			while ((line = br.readLine()) != null) {
				cols = line.split(",");
			}
			br.close();

			for (int i = cols.length-1; i >= 0; i-- ) {
				postIDlist.add(cols[i]);
				htmlArray[i] = cols[i];
			    // Each page URL points at the local HTML file named after its post ID.
			    adapter.add("file:///" + getFilesDir().getAbsolutePath() + "/"+cols[i]+".html");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// The adapter is notified even when nothing was added.
		adapter.notifyDataSetChanged();

    	// Reblog keys are read in file order into reblogkeyArray, so index i pairs with
    	// htmlArray[i].
    	filename = getFilesDir().getAbsolutePath() + "/reblogKey.txt";
		file = new File(filename);

		ArrayList<String> reblogKeylist = new ArrayList<String>();
		try {

			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			String line;
			String[] cols = null;
			while ((line = br.readLine()) != null) {
				cols = line.split(",");
			}
			br.close();

			for (int i = 0; i < cols.length; i++ ) {
				reblogKeylist.add(cols[i]);
				reblogkeyArray[i] = cols[i];
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Hides the loading spinner once both files have been tried, whether or not they could be
		// read.
		progress.setVisibility(View.GONE);

		Editor e = pref.edit();
		// PIN_COUNT is the number of IDs actually loaded, or 0 when the file could not be read;
		// onCreate and the page listener derive currentPositionRev from it.
		e.putInt("PIN_COUNT", postIDlist.size());
		e.apply();
	}

	/**
	 * Unpins the page on screen: removes its entry from both list files, deletes its HTML, and
	 * stores the page to open next and the new count. It returns true while at least one ID
	 * remains, which putPin uses to choose between reopening the screen and closing it.
	 */
	public static boolean pintask(Context context) {
		String filename = context.getFilesDir().getAbsolutePath() + "/postID.txt";
		File file = new File(filename);
		String postIDString;
		ArrayList<String> postIDlist = new ArrayList<String>();
		
		try {

			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			String line;
			String[] cols = null;
			while ((line = br.readLine()) != null) {
				cols = line.split(",");
			}
			br.close();

			for (int i = 0; i < cols.length; i++ ) {
				postIDlist.add(cols[i]);
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// Pager page 0 is the last file entry, so the file index is size-1-currentPosition; with
		// IDs a,b,c on page 0, c is removed.
		postIDlist.remove(postIDlist.size()-1-currentPosition);
		
		// postIDlistからポストIDを拾ってStringBuilderに格納する
		StringBuilder builder = new StringBuilder();
		// Rejoins the remaining IDs with commas on a single line; an empty list yields an empty
		// string.
		for (int i = 0; i < postIDlist.size(); i++) {
			builder.append(postIDlist.get(i));
			if (i != postIDlist.size()-1) {
				builder.append(",");
			}
		}

		// StringBuilderをStringに変換
		postIDString = builder.toString();
		// ファイル出力
		
	     try{

			// MODE_PRIVATE truncates the file, so the new list replaces the old one; an empty
			// string leaves the file with no lines, which pinExists counts as 0.
			OutputStream os = context.openFileOutput("postID.txt", Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			PrintWriter pw = new PrintWriter(osw);
			pw.append(postIDString);
			pw.close();
			osw.close();
			os.close();

		} catch(IOException e){
			e.printStackTrace();
		}

    	filename = context.getFilesDir().getAbsolutePath() + "/reblogKey.txt";
		file = new File(filename);
		String reblogKeyString;

		ArrayList<String> reblogKeylist = new ArrayList<String>();
		try {

			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			String line;
			String[] cols = null;
			while ((line = br.readLine()) != null) {
				cols = line.split(",");
			}
			br.close();

			for (int i = 0; i < cols.length; i++ ) {
				reblogKeylist.add(cols[i]);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// The reblog key list is trimmed at the same index, so both files stay aligned.
		reblogKeylist.remove(reblogKeylist.size()-1-currentPosition);
		
		// StringBuilderにアイテムを追加していく
		StringBuilder builder2 = new StringBuilder();
		for (int i = 0; i < reblogKeylist.size(); i++) {
			builder2.append(reblogKeylist.get(i));
			if (i != reblogKeylist.size()-1) {
				builder2.append(",");
			}
		}
		// StringBuilderをStringに変換
		reblogKeyString = builder2.toString();
		// ファイル出力
		
	     try{

			OutputStream os = context.openFileOutput("reblogKey.txt", Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			PrintWriter pw = new PrintWriter(osw);
			pw.append(reblogKeyString);
			pw.close();
			osw.close();
			os.close();
		} catch(IOException e){
			e.printStackTrace();
		}
		// 削除したピンのHTMLファイルを消す
		String OUTPUT_FILE_PATH = context.getFilesDir().getAbsolutePath() + "/"+htmlArray[(postIDlist.size()-currentPosition)]+".html";
		File oFile = new File(OUTPUT_FILE_PATH);

		if (oFile.exists()) {
			try {
				oFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		toast = Toast.makeText(context, context.getString(R.string.menu_pin_del_done), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		int startP;

		// If the removed page was the last one, step back one; for example, 3 pins on page 2 leave
		// 2 pins and start at page 1. Otherwise the following page moves into the same index.
		if (currentPosition == postIDlist.size()) {
			startP = currentPosition - 1;
		}else {
			startP = currentPosition;
		}

		Editor e = pref.edit();
		e.putInt("START_POSITION", startP);
		e.apply();

		e = pref.edit();
		e.putInt("PIN_COUNT", postIDlist.size());
		// commit writes synchronously, so PIN_COUNT is stored before the caller relaunches the
		// screen.
		e.commit();

		return !(postIDString.equals(""));

	}

	/**
	 * Returns how many comma-separated IDs the last line of postID.txt holds, or 0 when the file
	 * is missing, unreadable or has no lines.
	 */
	public static int pinExists(Context context) {
		String filename = context.getFilesDir().getAbsolutePath() + "/postID.txt";
		File file = new File(filename);

		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);

			String line;
			String[] cols = null;
			while ((line = br.readLine()) != null) {
				cols = line.split(",");
			}
			br.close();
			if (cols == null) return 0;
			else return cols.length;

		}catch(Exception e) {
			return 0;
		}

	}


	// TASK
    public static void saveImage(final Context context) {
    	// Saves the pictures on the page on screen by starting one ImageDownloadTask per image,
    	// each given the src and a zero-based index, after making sure a TmbReader folder exists
    	// in external storage. The spinner opens before the first task, and progressCount ends as
    	// the number of tasks started, which progressDialogDismiss compares against.
    	if (isForeground) {
        	File dir = new File(Environment.getExternalStorageDirectory(), "TmbReader");
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
			String htmlfile = context.getFilesDir().getAbsolutePath() + "/"+htmlArray[currentPositionRev]+".html";
			File file = new File(htmlfile);

			try {

				Document doc = Jsoup.parse(file, "UTF-8");
			    Elements img = doc.getElementsByTag("img");
	    		int savecount = 0;
	    		int countfor = 0;
			    if (img.size() > 0) {
					for (Element text : img) {
						String imgSrc = text.attr("src");
						countfor++;
						// 最初の画像とリブログ・再生アイコンは保存しない
						if (countfor > 1 && !(imgSrc.equals("img_reblog3.png")) && !(imgSrc.equals("img_play.png"))) {
							if (savecount == 0) {
								progressDialogShow(context);
							}
							ImageDownloadTask image_down = new ImageDownloadTask(context);
							image_down.execute(imgSrc, String.valueOf(savecount));
							savecount++;
						}

					}
					// Set only after all tasks have started; if img tags exist but none qualify,
					// it is 0 and no dialog was shown.
					progressCount = savecount; //最終データ数
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	// putPin...
    public static void putPin(final Context context) {
    	// Does nothing unless a pin exists. After unpinning, it relaunches this screen so onCreate
    	// reloads the lists and opens START_POSITION, or it closes the screen when no pins remain.
    	// The cast requires the context to be an Activity.
    	if (!isForeground) return;

    	if (pinExists(context) > 0) {
			// ピンの削除
			if (pintask(context)) {
				// 残りのピンの確認
				// 残ってたら削除したピンの次をだす
				Intent intent = new Intent(context, PinActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}else {
				// 残ピンがない場合
				((Activity) context).finish();
			}
    	}
    }	// putPin...
    
    // putLike...
    public static void putLike(final Context context) {
    	if (!isForeground) return;

		// Toggles the like on the current post: type 2 likes and type 3 removes the like, each
		// sent with the post ID and reblog key at the file index. The flag flips as soon as the
		// task starts, not when it finishes.
		if (likeFlag[currentPositionRev] != 1) {
			// いいね
			try {
			    TumblrTask tumblrTask2 = new TumblrTask(context, 2);
			    tumblrTask2.execute("2", htmlArray[currentPositionRev], reblogkeyArray[currentPositionRev]);

			    likeFlag[currentPositionRev] = 1;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (likeFlag[currentPositionRev] == 1) {

			// LIKE削除
			try {
			    TumblrTask tumblrTask2 = new TumblrTask(context, 3);
			    tumblrTask2.execute("3", htmlArray[currentPositionRev], reblogkeyArray[currentPositionRev]);

			    likeFlag[currentPositionRev] = 0;

			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }	// putLike...

    
    // putReblog...
    public static void putReblog(final Context context) {
    	if (!isForeground) return;
		// A post can be reblogged only once per activity instance; later taps return here.
		if (reblogFlag[currentPositionRev] == 1) return;

		// リブログ
		try {
	        // Type 1 is a reblog; it is passed to the constructor and as the first argument, along
	        // with the post ID and reblog key.
	        TumblrTask tumblrTask = new TumblrTask(context, 1);
	        tumblrTask.execute("1", htmlArray[currentPositionRev], reblogkeyArray[currentPositionRev]);
	        reblogFlag[currentPositionRev] = 1; 
		} catch (Exception e) {
			e.printStackTrace();
		}
    }	// putReblog...

	// progressDialogShow..
	public static void progressDialogShow(Context context) {
		// Replaces any earlier dialog reference; saveImage calls this only before its first task.
		progressDialog = new ProgressDialog(context);
    	progressDialog.setMessage(context.getString(R.string.task_saveing));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.show();
	}
	// progressDialogDismiss...
	public static void progressDialogDismiss(Context context, int result) {
		// Each download reports its index, plus 200 when it failed. The dialog closes only on the
		// report for the last index, with a failure or success toast chosen by that report. For
		// example, with progressCount 3, a result of 2 shows success and 202 shows failure, while
		// 0, 1, 200 and 201 leave the dialog open.
		if (isForeground && progressDialog != null) {
			if (result >= 200) {
				if (progressCount == (result +1 - 200)) {
					progressDialog.dismiss();
					Toast toast = Toast.makeText(context, context.getString(R.string.task_save_ng), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				
			}else if (progressCount == (result +1)){
				progressDialog.dismiss();
				Toast toast = Toast.makeText(context, context.getString(R.string.task_save_ok), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
}
