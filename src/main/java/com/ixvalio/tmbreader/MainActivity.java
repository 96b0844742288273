/*
 * Runs the main reading screen: it pages through downloaded posts in a ViewPager and acts on the
 * post at the current position with like, reblog, pin, save, share and refresh. Posts arrive in
 * batches from StringsDownloadTaskLoader. onLoadFinished stores each post's ID and reblog key in
 * static arrays indexed by pager position, and the page-change listener and the getPost setting
 * decide when the next batch is fetched. The static action methods read those arrays at
 * currentPosition, so they always act on the page being shown. In a Japanese locale the screen
 * shows a native ad plus a rewarded video that can hide ads; in other locales it shows a top
 * banner. The HIDE_AD and HIDE_FAB preference flags carry the ad state between these paths.
 */
package com.ixvalio.tmbreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

import net.nend.android.NendAdInformationListener;
import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeClient;
import net.nend.android.NendAdNativeViewBinder;
import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdVideo;
import net.nend.android.NendAdView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Serves as its own loader callback, so onCreateLoader and onLoadFinished drive every batch load.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String[]> {
    /**
     * Set true in onCreate and onResume, and false in onPause and onStop; the static action
     * methods and progressDialogDismiss do nothing while it is false.
     */
    public static boolean isForeground;
    /**
     * Assigned in onCreate before anything reads it. It holds the OAuth token and secret, the
     * volume-key and load-count settings, and the HIDE_AD and HIDE_FAB flags.
     */
    private static SharedPreferences pref = null;
    /**
     * Number of image downloads started by the latest saveImage call; progressDialogDismiss
     * compares each task's reported index against it.
     */
    static int progressCount;
    /**
     * Per-position flags, where 1 means a like or reblog was sent for that post. likeFlag goes
     * back to 0 on unlike; reblogFlag is never reset, so each post is reblogged at most once until
     * onCreate recreates the arrays.
     */
    private static int[] likeFlag, reblogFlag;
    /**
     * currentPosition is the page index last selected in the pager. loadcount counts finished
     * loads that returned data; automatic prefetching stops once it reaches 13.
     */
    private static int currentPosition, loadcount;
    /**
     * Parallel arrays filled by onLoadFinished: the post ID that names each cached HTML file, and
     * that post's reblog key, both at the page's pager index.
     */
    private static String[] htmlArray, reblogkeyArray;
    /**
     * Spinner shown while saveImage's downloads run, and closed by progressDialogDismiss.
     */
    private static ProgressDialog progressDialog;
    /**
     * Shared toast used for the pin messages from the static methods.
     */
    private static Toast toast;
    private ProgressBar progress;
    private CustomPagerAdapter adapter;
    /**
     * The prefkey_getpost preference parsed as an int, read only in onCreate; it selects how many
     * loads chain automatically in onLoadFinished and onRestart.
     */
    private int getPost;
    /**
     * When true, the volume keys page the pager; it is reread on every onResume, so a change made
     * in settings applies on return.
     */
    private Boolean volkey;
    /**
     * Popup menu rebuilt on every menu-button tap; each item's listener dismisses it.
     */
    private QuickAction qa;

    /**
     * Spot ID and API key passed to the rewarded-video ad.
     */
    private final static int SPOTID = 0;
    private final static String APIKEY = "YOUR_NEND_API_KEY";

    /**
     * Native ad client. reloadCallback is kept so that onResume can re-enable auto reload with the
     * same callback that onPause disabled.
     */
    NendAdNativeClient client;
    NendAdNativeClient.Callback reloadCallback;
    /**
     * Created only in the Japanese-locale branch and null otherwise, which is why every use is
     * null-checked.
     */
    NendAdRewardedVideo mNendAdRewardedVideo;
    /**
     * Starts invisible and becomes visible once the rewarded video loads; tapping it opens
     * showRewardDialog.
     */
    FloatingActionButton fab;

    /**
     * True after the video loads and false after it fails to play; showFAB requires it.
     */
    boolean adLoadOk = false;

    // 直前に表示していたページ位置（FABの表示切替用）
    int lastPosition = 0;

    /**
     * Picks the ad layout by locale, allocates the post arrays and writes two icon PNGs to the
     * cache. It then either sends the user to Oauth when no token is stored, or starts the first
     * load and wires the pager, the buttons and the menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isForeground = true;
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Locale.JAPAN matches only language ja with country JP, so a plain ja locale with no
        // country takes the banner branch.
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            //日本語ロケール: ネイティブ広告と動画広告を使用
            setContentView(R.layout.activity_main_ad);

            mNendAdRewardedVideo = new NendAdRewardedVideo(this, SPOTID, APIKEY);
            mNendAdRewardedVideo.loadAd();

            // Every creation in this locale clears both flags, so ads hidden by a reward come back
            // after onCreate runs again, for example after the refresh menu item.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("HIDE_AD", false);
            editor.putBoolean("HIDE_FAB", false);
            editor.apply();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;

            LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) progressLayout.getLayoutParams();

            // Pushes the progress layout down 50 dp; for example, at density 3.0 this is a top
            // margin of 150 px.
            mlp.setMargins(0, (int) (50 * density), 0, 0);
            progressLayout.setLayoutParams(mlp);

            // A single binder maps the layout's view IDs to the ad's fields and is reused by both
            // the first load and every auto reload.
            final NendAdNativeViewBinder binder = new NendAdNativeViewBinder.Builder()
                    /** レイアウトで設定したViewのIDを設定 */
                    .adImageId(R.id.ad_image)
                    .titleId(R.id.ad_title)
                    .prId(R.id.ad_pr, NendAdNative.AdvertisingExplicitly.PR)
                    .actionId(R.id.ad_action)
                    .build();

            final RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.include_view);
            client = new NendAdNativeClient(this, 0, "YOUR_NEND_NATIVE_API_KEY");
            // A failed first load leaves the container as laid out; the auto-reload callback below
            // handles later ads.
            client.loadAd(new NendAdNativeClient.Callback() {
                @Override
                public void onSuccess(NendAdNative nendAdNative) {
                    /** Viewと広告を関連付け */
                    nendAdNative.intoView(adLayout, binder);
                }

                @Override
                public void onFailure(NendAdNativeClient.NendError nendError) {
                    // 広告の取得に失敗した際に呼び出されます
                }
            });

            /* 自動再読み込みを開始 */
            client.enableAutoReload(30000, reloadCallback = new NendAdNativeClient.Callback() {
                /** 広告受信成功 */
                @Override
                public void onSuccess(NendAdNative ad) {
                    // Auto reload fetches a new ad every 30000 ms into the same container. A
                    // failure turns auto reload off until onResume turns it on again.
                    ad.intoView(adLayout, binder);
                }

                /** 広告受信失敗 */
                @Override
                public void onFailure(NendAdNativeClient.NendError error) {
                    /* 自動再読み込みを中止 */
                    client.disableAutoReload();
                }
            });

        } else {
            //それ以外: バナー広告のみ
            setContentView(R.layout.activity_main);

            // No rewarded video exists outside the Japanese locale, so HIDE_FAB keeps showFAB from
            // ever showing the button.
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("HIDE_FAB", true);
            editor.apply();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;

            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressLayout);

            //画面上部にnendを広告を表示
            final NendAdView nendAdView = (NendAdView) findViewById(R.id.nend);

            nendAdView.setListener(new NendAdInformationListener() {
                @Override
                public void onReceiveAd(NendAdView view) {
                    // Only after a banner arrives are the pager and the progress layout moved 50
                    // dp down. Both are given the pager's params object, so afterwards they share
                    // one instance. If no banner arrives, the banner view is removed instead.
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();

                    mlp.setMargins(0, (int) (50 * density), 0, 0);
                    viewPager.setLayoutParams(mlp);

                    progressLayout.setLayoutParams(mlp);
                }

                @Override
                public void onFailedToReceiveAd(NendAdView view) {
                    nendAdView.setVisibility(View.GONE);
                }

                @Override
                public void onClick(NendAdView view) {
                }

                @Override
                public void onDismissScreen(NendAdView view) {
                }

                @Override
                public void onInformationButtonClick(NendAdView view) {
                }
            });
        }

        // Fixed 300 slots indexed by pager position. They are recreated on every onCreate, which
        // drops all like and reblog state.
        htmlArray = new String[300];
        reblogkeyArray = new String[300];
        reblogFlag = new int[300];
        likeFlag = new int[300];

        adapter = new CustomPagerAdapter(this);

        // Both default to empty strings when no login has been stored; the check further down
        // treats empty as logged out.
        String token = pref.getString("TUMBLR_OAUTH_TOKEN", "");
        String secret = pref.getString("TUMBLR_OAUTH_TOKEN_SECRET", "");
        volkey = pref.getBoolean("prefkey_volkey", false);
        // The default "0" means each load fetches a single batch with no chaining.
        getPost = Integer.parseInt(pref.getString("prefkey_getpost", "0"));

        // Writes the reblog icon to the cache once as img_reblog3.png; saveImage skips any img
        // whose src is exactly this name.
        File file = new File(getCacheDir().toString() + "/" + "img_reblog3" + ".png");
        if (!file.exists()) {
            //最初にロードする際のreblogアイコン画像を作成
            Drawable d = ContextCompat.getDrawable(MainActivity.this, R.drawable.img_reblog3);
            String fname = "img_reblog3";
            String imgfilepath = getCacheDir().toString();
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(new File(imgfilepath, fname + ".png"));
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Same as above for the play icon, saved as img_play.png, which saveImage also skips.
        File file2 = new File(getCacheDir().toString() + "/" + "img_play" + ".png");
        if (!file2.exists()) {
            //最初にロードする際の再生アイコン画像を作成
            Drawable d2 = ContextCompat.getDrawable(MainActivity.this, R.drawable.img_play);
            String fname2 = "img_play";
            String imgfilepath2 = getCacheDir().toString();
            FileOutputStream fos2;
            try {
                fos2 = new FileOutputStream(new File(imgfilepath2, fname2 + ".png"));
                Bitmap b2 = ((BitmapDrawable) d2).getBitmap();
                b2.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                fos2.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Without both a token and a secret, the app opens Oauth with CLEAR_TOP and all four
        // extras false. The pager, buttons and menu are wired only in the logged-in branch, while
        // the FAB below is set up on both paths.
        if (token == null || token.isEmpty() || secret == null || secret.isEmpty()) {
            final Intent intent = new Intent(this, Oauth.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("browser", false);
            intent.putExtra("browser2", false);
            intent.putExtra("auth", false);
            intent.putExtra("loggedin", false);
            startActivity(intent);
        } else {
            // These are static and survive a recreated activity, as happens with refresh, so they
            // are reset before the first load.
            loadcount = 0;
            currentPosition = 0;

            // progress must be assigned before initLoader, because initLoader calls onCreateLoader
            // right away and that method shows the bar.
            progress = (ProgressBar) findViewById(R.id.progressbar);
            getSupportLoaderManager().initLoader(0, null, this);
            final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
            viewPager.setAdapter(adapter);
            findViewById(R.id.current_page_layout).setVisibility(View.GONE);

            // Like toggles between like and unlike on the current post; see putLike.
            findViewById(R.id.button_like).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLike(MainActivity.this);
                }
            });

            findViewById(R.id.button_reblog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putReblog(MainActivity.this);
                }
            });

            findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                    // ViewPager clamps the index, so at either end the page stays where it is.
                    // Moving back may show the FAB, and moving forward hides it.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    showFAB();
                }
            });

            findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves forward one page and hides the FAB.
                    ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    hideFAB();
                }
            });

            findViewById(R.id.button_pin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    putPin(MainActivity.this);
                }
            });

            // This listener is what keeps currentPosition in step with the page shown.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int n) {

                    // Compared with the previous page, forward moves hide the FAB and backward
                    // moves may show it again; lastPosition is updated afterwards.
                    if (lastPosition < n) {
                        hideFAB();
                    }
                    if (lastPosition > n) {
                        showFAB();
                    }

                    lastPosition = n;

                    int pageCount = adapter.getCount();
                    // Prefetches when exactly 10 pages remain past the new one. For example, with
                    // 40 pages, selecting index 30 starts a load if fewer than 13 loads have
                    // finished. Only landing on that exact index triggers it.
                    if ((pageCount - n) == 10) {
                        if (loadcount < 13) {
                            reload();
                        }
                    }
                    // Updated after the prefetch check; every static action reads it to find the
                    // current post.
                    currentPosition = n;
                }
            });

            //以下、下段のメニューバーでの各機能を実装
            final ActionItem save = new ActionItem();
            // These items are configured once below and added to a new popup on every menu tap.
            final ActionItem refresh = new ActionItem();
            final ActionItem setting = new ActionItem();
            final ActionItem pin = new ActionItem();
            ActionItem share = new ActionItem();

            ImageButton btnQa = (ImageButton) findViewById(R.id.button_menu);
            btnQa.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While the popup is open, the background is dimmed and a counter is shown;
                    // the dismiss listener undoes both. For example, at index 4 of 20 pages the
                    // text is 5, then the menu_postItem string, then 20.
                    findViewById(R.id.menu_back).setBackgroundColor(0x88000000);
                    findViewById(R.id.current_page_layout).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) findViewById(R.id.current_page);

                    String tx = (currentPosition + 1) + getString(R.string.menu_postItem) + adapter.getCount();
                    textView.setText(tx);

                    // The popup items appear in this order: refresh, pin, save, share, setting.
                    qa = new QuickAction(v);
                    qa.addActionItem(refresh);
                    qa.addActionItem(pin);
                    qa.addActionItem(save);
                    qa.addActionItem(share);
                    qa.addActionItem(setting);
                    qa.setAnimStyle(4);
                    qa.show();
                    qa.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            findViewById(R.id.menu_back).setBackgroundColor(0x00000000);
                            findViewById(R.id.current_page_layout).setVisibility(View.GONE);
                        }
                    });
                }
            });

            //Activityを再起動して投稿を再読み込み
            refresh.setTitle(getString(R.string.menu_refresh));
            refresh.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.menu_refresh));
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.menu_refreshing), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    qa.dismiss();
                    // CLEAR_TOP finishes this instance and creates a new one, so onCreate runs
                    // again and resets the arrays and counters; the feed reloads from its start.
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            save.setTitle(getString(R.string.menu_save));
            save.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.menu_save));
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveImage(MainActivity.this);
                    qa.dismiss();
                }
            });

            setting.setTitle(getString(R.string.menu_setting));
            setting.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.menu_setting));
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // volkey is reread on return through onResume, but getPost is read only in
                    // onCreate, so a new load count takes effect after a refresh.
                    Intent intent = new Intent(MainActivity.this, MyPreference_v11.class);
                    startActivity(intent);
                    qa.dismiss();
                }
            });

            pin.setTitle(getString(R.string.menu_pin));
            pin.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.menu_position));
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pin list opens only when postID.txt holds at least one entry; otherwise
                    // a toast says nothing is pinned.
                    int res = pinExists(MainActivity.this);
                    if (res > 0) {
                        Intent intent = new Intent(MainActivity.this, PinActivity.class);
                        startActivity(intent);
                        qa.dismiss();
                    } else {
                        toast = Toast.makeText(MainActivity.this, getString(R.string.menu_pin_none), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });

            share.setTitle(getString(R.string.menu_share));
            share.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.menu_share));
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parses the current post's cached HTML with Jsoup and shares the text of its
                    // last samp element; if the page has no samp element, s stays null.
                    String file = getCacheDir() + "/" + htmlArray[currentPosition] + ".html";
                    File htmlFile = new File(file);
                    String s = null;
                    try {
                        Document doc = Jsoup.parse(htmlFile, "UTF-8");
                        // テキストを取得
                        Elements elements = doc.getElementsByTag("samp");
                        if (elements.size() > 0) {
                            // Each pass overwrites s, so only the last samp element's text is
                            // kept.
                            for (Element element : elements) {
                                s = element.text();
                            }
                        }

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, s);
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    qa.dismiss();
                }
            });

        }

        // Set up on every path and hidden at first; the video's onLoaded is the only place that
        // makes it visible outside showFAB.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setAlpha(0.65f);
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRewardDialog();
            }
        });

        // Present only in the Japanese locale, where the reward removes ads through hideAd.
        if (mNendAdRewardedVideo != null) {
            mNendAdRewardedVideo.setAdListener(new NendAdRewardedListener() {
                @Override
                public void onRewarded(NendAdVideo nendAdVideo, final NendAdRewardItem rewardedItem) {
                    // ユーザーが報酬を得たことをログに記録しておく
                    Log.d("NendAdSample", "currencyName:" + rewardedItem.getCurrencyName());
                    Log.d("NendAdSample", "currencyAmount:" + rewardedItem.getCurrencyAmount());
                    // Runs only after the user has earned the reward; hideAd removes the native ad
                    // and its layout margin.
                    hideAd();
                }

                @Override
                public void onLoaded(NendAdVideo nendAdVideo) {
                    // Together with adLoadOk, this lets showFAB bring the button back after
                    // forward paging hides it.
                    fab.setVisibility(View.VISIBLE);
                    adLoadOk = true;
                }

                @Override
                public void onFailedToLoad(NendAdVideo nendAdVideo, int i) {
                }

                @Override
                public void onFailedToPlay(NendAdVideo nendAdVideo) {
                    Toast toast = Toast.makeText(getBaseContext(), "動画の再生に失敗しました", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // After a playback failure adLoadOk is false, so showFAB will not show the
                    // button again.
                    fab.setVisibility(View.INVISIBLE);
                    adLoadOk = false;
                }

                @Override
                public void onShown(NendAdVideo nendAdVideo) {
                }

                @Override
                public void onClosed(NendAdVideo nendAdVideo) {
                }

                @Override
                public void onStarted(NendAdVideo nendAdVideo) {
                }

                @Override
                public void onStopped(NendAdVideo nendAdVideo) {
                }

                @Override
                public void onCompleted(NendAdVideo nendAdVideo) {
                }

                @Override
                public void onAdClicked(NendAdVideo nendAdVideo) {
                }

                @Override
                public void onInformationClicked(NendAdVideo nendAdVideo) {
                }
            });
        }
    }

    /**
     * Offers the rewarded video. OK plays it only if it has already loaded. Cancel hides the FAB
     * and sets HIDE_FAB, so showFAB keeps it hidden until the next onCreate clears the flag.
     */
    public void showRewardDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);

        // ダイアログの設定
        alertDialogBuilder.setTitle("");                        //タイトル
        alertDialogBuilder.setMessage("動画広告を見るとアプリ終了または更新まで広告を非表示にできます！"); // メッセージ

        // OK ボタンの設定
        alertDialogBuilder.setPositiveButton("動画広告を見る", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK ボタンクリック時の処理
                if (mNendAdRewardedVideo != null) {
                    if (mNendAdRewardedVideo.isLoaded()) {
                        mNendAdRewardedVideo.showAd(MainActivity.this);
                    }
                }
            }
        });

        // キャンセル ボタンの設定
        alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // キャンセルボタンクリック時の処理
                fab.setVisibility(View.INVISIBLE);

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("HIDE_FAB", true);
                editor.apply();
            }
        });

        //ダイアログをキャンセル可能にする
        alertDialogBuilder.setCancelable(true);

        //ダイアログ生成
        AlertDialog alertDialog = alertDialogBuilder.create();

        //タイトルバー無効
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //ダイアログの表示
        alertDialog.show();

    }

    /**
     * Called from onRewarded, which exists only in the Japanese-locale branch that also creates
     * client, so client is non-null here. It removes the 50 dp top margin and stops the native
     * ad's auto reload. It also sets both flags, so neither onResume nor showFAB brings the ad or
     * the button back.
     */
    public void hideAd() {
        LinearLayout progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) progressLayout.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);
        progressLayout.setLayoutParams(mlp);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The pager is given progressLayout's layout params object with a zero margin, so both
        // views share one params instance.
        ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams) progressLayout.getLayoutParams();
        mlp2.setMargins(0, 0, 0, 0);
        viewPager.setLayoutParams(mlp2);

        client.disableAutoReload();
        fab.setVisibility(View.INVISIBLE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("HIDE_AD", true);
        editor.putBoolean("HIDE_FAB", true);
        editor.apply();
    }

    /**
     * Hidden on every forward move, by button, swipe or volume key.
     */
    public void hideFAB() {
        fab.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the button only when HIDE_FAB is unset (no cancel or reward yet) and a video has
     * loaded.
     */
    public void showFAB() {
        boolean hide = pref.getBoolean("HIDE_FAB", false);
        if (!hide && adLoadOk) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With volkey on, volume up pages back and volume down pages forward on key down. Key up for
     * both keys is also consumed, so the system volume does not change. Other keys, and all keys
     * when volkey is off, get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (volkey) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_VOLUME_UP: {
                            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                            showFAB();
                            return true;
                        }

                        case KeyEvent.KEYCODE_VOLUME_DOWN: {
                            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                            hideFAB();

                            return true;
                        }
                    }
                    break;

                case KeyEvent.ACTION_UP:
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            return true;
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStop() {
        isForeground = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        isForeground = true;
        super.onResume();
        // Reread here so that a change in the settings screen applies without recreating the
        // activity.
        volkey = pref.getBoolean("prefkey_volkey", false);
        // onPause stops the native ad's auto reload; it starts again here unless a reward hid the ads.
        if (client != null && !pref.getBoolean("HIDE_AD", false))
            client.enableAutoReload(30000, reloadCallback);
        try {
            // Any exception from the adapter's WebView restart is ignored.
            CustomPagerAdapter.restartWebview2();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestart() {
        // Restarts the loader when loadcount is in a range where onLoadFinished would chain
        // another load, using the same bounds per getPost. With getPost 0, only the state after
        // the first load qualifies.
        super.onRestart();
        try {
            if (loadcount > 0) {
                CustomPagerAdapter.restartWebview();
                switch (getPost) {
                    case 0:
                        if (loadcount == 1) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        break;

                    case 1:
                        if (loadcount > 0 && loadcount < 4) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        if (loadcount > 4 && loadcount < 8) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        if (loadcount > 8 && loadcount < 13) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        break;

                    case 2:
                        if (loadcount > 0 && loadcount < 7) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        if (loadcount > 7 && loadcount < 13) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        break;

                    case 3:
                        if (loadcount > 0 && loadcount < 13) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears isForeground first, so static actions that arrive during pause do nothing.
     */
    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
        // Stops the pager's WebViews only after at least one load has finished; exceptions are
        // ignored.
        if (loadcount > 0) {
            try {
                CustomPagerAdapter.stopWebview();
            } catch (Exception e) {
            }
        }
        if (client != null)
            client.disableAutoReload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's WebViews and the loader, then the rewarded video if one was
        // created.
        CustomPagerAdapter.destroyWebview();
        getSupportLoaderManager().destroyLoader(0);
        if (mNendAdRewardedVideo != null) {
            mNendAdRewardedVideo.releaseAd();
        }

    }

    /**
     * restartLoader discards the current loader and calls onCreateLoader again, which picks the
     * resume point from the current page count.
     */
    public void reload() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Starts a load that continues after the last loaded post. On the first load, or while no
     * post has been added yet, the key is htmlArray[0], which is still null.
     */
    @Override
    public Loader<String[]> onCreateLoader(int id, Bundle args) {
        progress.setVisibility(View.VISIBLE);     //ロード中のくるくる表示
        // For example, with 20 pages loaded lastitem is 19, so the new load starts after
        // htmlArray[19].
        int lastitem = 0;
        if (loadcount == 0 || adapter.getCount() == 0) {
            lastitem = 0;
        } else {
            lastitem = adapter.getCount() - 1;
        }
        StringsDownloadTaskLoader loader = new StringsDownloadTaskLoader(this, htmlArray[lastitem], loadcount);
        // Starts the download right away instead of waiting for the loader to start itself.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String[]> loader, String[] data) {
        String[] datas = null;
        String entry = null;
        String pageUrl = null;
        int p = 0;
        int itemcount = adapter.getCount();

        // A null result shows the loading_false toast and does not count as a load.
        if (data != null) {

            for (int i = 0; i < data.length; i++) {
                entry = data[i];
                // Each entry is "postId,reblogKey". Only entries whose HTML file exists in the
                // cache become pages, and p counts them, so skipped entries leave no gaps. For
                // example, with 10 pages loaded and entries a (cached), b (missing) and c
                // (cached), a fills slot 10 and c fills slot 11.
                datas = entry.split(",");
                File checkfile = new File(getCacheDir() + "/" + datas[0] + ".html");

                if (checkfile.exists()) {
                    htmlArray[p + itemcount] = datas[0];
                    reblogkeyArray[p + itemcount] = datas[1];
                    pageUrl = "file:///" + getCacheDir() + "/" + datas[0] + ".html";
                    adapter.add(pageUrl);
                    p++;
                }
            }
            // Counts every non-null batch, even one that added no page.
            loadcount++;
            adapter.notifyDataSetChanged();

        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.loading_false), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        progress.setVisibility(View.GONE);

        // getPost sets how many loads run back to back. With 1, loads chain while loadcount is 1
        // to 3 and stop at 4; the next prefetch makes it 5, the chain runs to 8, and a later
        // prefetch chains from 9 to 13. With 2, the groups are 7 loads and then 6. With 3, all 13
        // run at once. With 0, each prefetch adds a single load, up to 13.
        switch (getPost) {
            case 0:
                break;

            case 1:
                if (loadcount > 0 && loadcount < 4) {
                    reload();
                }
                if (loadcount > 4 && loadcount < 8) {
                    reload();
                }
                if (loadcount > 8 && loadcount < 13) {
                    reload();
                }
                break;

            case 2:
                if (loadcount > 0 && loadcount < 7) {
                    reload();
                }
                if (loadcount > 7 && loadcount < 13) {
                    reload();
                }
                break;

            case 3:
                if (loadcount > 0 && loadcount < 13) {
                    reload();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<String[]> arg0) {

    }

    /**
     * Pins the current post. It copies the cached HTML into internal files storage, then adds the
     * post ID to postID.txt and the reblog key to reblogKey.txt unless the ID is already listed.
     * Each file holds one comma-separated line that is rewritten whole on every call.
     */
    public static void pintask(Context context) {

        String INPUT_FILE_PATH = context.getCacheDir().toString() + "/" + htmlArray[currentPosition] + ".html";
        String OUTPUT_FILE_PATH = context.getFilesDir().getAbsolutePath() + "/" + htmlArray[currentPosition] + ".html";

        File iFile = new File(INPUT_FILE_PATH);
        File oFile = new File(OUTPUT_FILE_PATH);
        // An existing copy is never overwritten.
        if (!oFile.exists()) {
            try {
                FileChannel iChannel = new FileInputStream(iFile).getChannel();
                FileChannel oChannel = new FileOutputStream(oFile).getChannel();
                iChannel.transferTo(0, iChannel.size(), oChannel);
                iChannel.close();
                oChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String string = null;
        String filename = context.getFilesDir().getAbsolutePath() + "/postID.txt";
        File file = new File(filename);
        ArrayList<String> postIDlist = new ArrayList<String>();
        String[] cols = null;
        int postIDflag = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            // Only the last line's fields are kept, which matches the single line this method
            // writes.
            while ((string = br.readLine()) != null) {
                cols = string.split(",");
            }
            br.close();
            // If postID.txt does not exist yet, the open fails and the exception is caught,
            // leaving the list empty, so the first pin creates both files.
            for (int i = 0; i < cols.length; i++) {
                postIDlist.add(cols[i]);
                // Marks the post as already pinned, which skips both writes and shows the
                // menu_pin_has_saved toast.
                if (cols[i].equals(htmlArray[currentPosition])) {
                    postIDflag = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (postIDflag == 0) {
            if (postIDlist.size() == 0 || postIDflag == 0) {
                // A null ID is never appended; putPin also calls this method only for a non-null
                // ID.
                if (htmlArray[currentPosition] != null) {
                    postIDlist.add(htmlArray[currentPosition]);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < postIDlist.size(); j++) {
                builder.append(postIDlist.get(j));
                if (j != postIDlist.size() - 1) {
                    builder.append(",");
                }
            }
            String postIDString = builder.toString();

            try {
                // openFileOutput in MODE_PRIVATE replaces the same files-directory file that was
                // read above.
                OutputStream os = context.openFileOutput("postID.txt", MODE_PRIVATE);
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                PrintWriter pw = new PrintWriter(osw);
                pw.append(postIDString);

                pw.close();
                osw.close();
                os.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            String string2 = null;
            String filename2 = context.getFilesDir().getAbsolutePath() + "/reblogKey.txt";
            File file2 = new File(filename2);
            ArrayList<String> reblogKeylist = new ArrayList<String>();
            String[] cols2 = null;

            try {
                FileInputStream fis = new FileInputStream(file2);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                while ((string2 = br.readLine()) != null) {
                    cols2 = string2.split(",");
                }
                br.close();
                for (int k = 0; k < cols2.length; k++) {
                    reblogKeylist.add(cols2[k]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The reblog key is appended in the same call as its post ID, so both lists grow
            // together.
            if (reblogKeylist.size() == 0 || postIDflag == 0) {
                if (reblogkeyArray[currentPosition] != null) {
                    reblogKeylist.add(reblogkeyArray[currentPosition]);
                }
            }

            StringBuilder builder2 = new StringBuilder();
            for (int l = 0; l < reblogKeylist.size(); l++) {
                builder2.append(reblogKeylist.get(l));
                if (l != reblogKeylist.size() - 1) {
                    builder2.append(",");
                }
            }
            String reblogKeyString = builder2.toString();

            try {
                OutputStream os = context.openFileOutput("reblogKey.txt", MODE_PRIVATE);

                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                PrintWriter pw = new PrintWriter(osw);
                pw.append(reblogKeyString);

                pw.close();
                osw.close();
                os.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

            toast = Toast.makeText(context, context.getString(R.string.menu_pin_save), Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(context, context.getString(R.string.menu_pin_has_saved), Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Counts the comma-separated fields on the last line of postID.txt. It returns 0 when the file
     * is missing, has no lines or cannot be read.
     */
    public static int pinExists(Context context) {
        String string = null;
        String filename = context.getFilesDir().getAbsolutePath() + "/postID.txt";
        File file = new File(filename);
        String[] cols = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            while ((string = br.readLine()) != null) {
                cols = string.split(",");
            }
            br.close();
            if (cols == null) {
                return 0;
            } else {
                return cols.length;
            }
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Downloads each img of the current post except the first, and except the two cached icon
     * files, each in its own ImageDownloadTask numbered from 0. The spinner opens before the first
     * task. For example, tags [first, photo1, img_play.png, photo2] start tasks 0 and 1 and set
     * progressCount to 2.
     */
    public static void saveImage(Context context) {
        if (isForeground) {
            // The TmbReader folder is created under external storage when missing.
            File sdcard = new File(Environment.getExternalStorageDirectory(), "TmbReader");
            if (!sdcard.exists()) {
                sdcard.mkdirs();
            }
            String imgSrc = null;
            String file = context.getCacheDir() + "/" + htmlArray[currentPosition] + ".html";
            File htmlFile = new File(file);
            Elements elements = null;
            int saveflag = 0;
            try {
                Document doc = Jsoup.parse(htmlFile, "UTF-8");
                // 画像タグを取得（先頭の画像は保存対象外）
                elements = doc.getElementsByTag("img");
                if (elements.size() > 0) {
                    int m = 0;
                    for (Element element : elements) {
                        imgSrc = element.attr("src");
                        if (m > 0 && !imgSrc.equals("img_reblog3.png") && !imgSrc.equals("img_play.png")) {
                            if (saveflag == 0) {
                                progressDialogShow(context);
                            }
                            new ImageDownloadTask(context).execute(imgSrc, String.valueOf(saveflag));
                            saveflag++;
                        }
                        m++;
                    }
                    MainActivity.progressCount = saveflag;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Allows at most 200 pins, counted by pinExists; at the limit only the menu_pin_max toast is
     * shown.
     */
    public static void putPin(Context context) {
        if (isForeground) {
            int num = pinExists(context);
            if (num < 200) {
                if (htmlArray[currentPosition] != null) {
                    MainActivity.pintask(context);
                }
            } else {
                MainActivity.toast = Toast.makeText(context, context.getString(R.string.menu_pin_max), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }


    /**
     * Toggles the like for the current post: a post not marked sends type 2, and a marked one
     * sends type 3. The flag flips as soon as the task starts. The task gets the type, the post ID
     * and the reblog key.
     */
    public static void putLike(Context context) {
        if (isForeground) {
            if (likeFlag[currentPosition] != 1 && htmlArray[currentPosition] != null) {
                //posttype = 2 -> like(2)
                //posttype = 3 -> unlike(3)
                try {
                    TumblrTask task_like = new TumblrTask(context, 2);
                    task_like.execute("2", htmlArray[currentPosition], reblogkeyArray[currentPosition]);
                    likeFlag[currentPosition] = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (likeFlag[currentPosition] == 1) {
                //posttype = 2 -> like(2)
                //posttype = 3 -> unlike(3)
                try {
                    TumblrTask task_unlike = new TumblrTask(context, 3);
                    task_unlike.execute("3", htmlArray[currentPosition], reblogkeyArray[currentPosition]);
                    likeFlag[currentPosition] = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a reblog (type 1) only for a loaded post not yet reblogged here, and marks it at once
     * so later taps do nothing.
     */
    public static void putReblog(Context context) {
        if (isForeground) {
            Log.v("test0", "htmlArray[currentPosition]: " + htmlArray[currentPosition]);
            if (reblogFlag[currentPosition] != 1 && htmlArray[currentPosition] != null) {
                //posttype = 1 -> reblog
                try {
                    TumblrTask task_reblog = new TumblrTask(context, 1);
                    task_reblog.execute("1", htmlArray[currentPosition], reblogkeyArray[currentPosition]);
                    reblogFlag[currentPosition] = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The context is cast to Activity, so callers must pass an Activity.
     */
    public static void progressDialogShow(Context context) {
        if (!((Activity) context).isFinishing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.task_saveing));                               //進捗表示の文字
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);      //進捗表示の形式
            progressDialog.show();
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.task_saveing));  //進捗表示の文字
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);       //進捗表示の形式
            progressDialog.show();
        }
    }

    /**
     * Each download reports its index, or a value of 200 or more for the save_ng case. The dialog
     * closes only when the reported index is the last one, progressCount minus 1, and that last
     * report alone picks the toast. For example, with progressCount 3, result 2 gives save_ok, 202
     * gives save_ng, and 0 or 1 do nothing.
     */
    public static void progressDialogDismiss(Context context, int result) {
        if (isForeground && progressDialog != null) {
            if (result >= 200) {
                if (progressCount == (result + 1 - 200)) {
                    progressDialog.dismiss();
                    Toast toast = Toast.makeText(context, context.getString(R.string.task_save_ng),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else {
                if (progressCount == (result + 1)) {
                    progressDialog.dismiss();
                    Toast toast = Toast.makeText(context, context.getString(R.string.task_save_ok),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }
}
