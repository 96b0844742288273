/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A rewarded video that loads at once and, when shown, plays through and grants one reward. */
public class NendAdRewardedVideo implements NendAdVideo {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NendAdRewardedListener listener;
    private boolean loaded;

    /**
     * Spot id and api key are ignored, unlike nend, which uses them to request the video.
     */
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onLoaded(NendAdRewardedVideo.this);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void showAd(Activity activity) {
        loaded = false;
        listener.onShown(this);
        listener.onStarted(this);
        listener.onCompleted(this);
        listener.onRewarded(this, new NendAdRewardItem("reward", 1));
        listener.onClosed(this);
    }

    public void releaseAd() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
