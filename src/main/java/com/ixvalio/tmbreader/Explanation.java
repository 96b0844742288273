/*
 * Shows a bundled help page from assets in a full-screen WebView, picking the Japanese file or the
 * English one from the default locale, and lets the action bar's home button close the screen.
 */
package com.ixvalio.tmbreader;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.Locale;

public class Explanation extends AppCompatActivity {
	
    private WebView mWebView;
    private View mLoadingSpinner;
    private View mErrorPage;

    private boolean mIsFailure = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WebView wv = new WebView(this);
            // Locale.JAPAN is ja_JP, so a default of plain ja, or ja with another country, gets
            // the English page.
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                wv.loadUrl("file:///android_asset/index.html");
            }
            else {
                wv.loadUrl("file:///android_asset/index_en.html");
            }
            setContentView(wv); // 画面のレイアウトを設定
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
            }
    }

    //アクションバーのボタンのイベント処理が記述されるメソッド
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home: // Homeボタン（戻るボタン）
            finish();
            // Returning true marks the home event as handled so the superclass does not process it
            // too.
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
}
