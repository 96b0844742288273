/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Hands out placeholder native ads on the main thread, once or every interval while auto reload is on. */
public class NendAdNativeClient {
    public enum NendError { FAILED_AD_REQUEST }

    public interface Callback {
        void onSuccess(NendAdNative ad);

        void onFailure(NendError error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable reload;

    /**
     * Spot id and api key are ignored, so no ad is ever requested, unlike nend, which requests its
     * ads with them.
     */
    public NendAdNativeClient(Context context, int spotId, String apiKey) {
    }

    public void loadAd(final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new NendAdNative());
            }
        });
    }

    public void enableAutoReload(final long interval, final Callback callback) {
        disableAutoReload();
        reload = new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new NendAdNative());
                handler.postDelayed(this, interval);
            }
        };
        handler.postDelayed(reload, interval);
    }

    public void disableAutoReload() {
        if (reload != null) {
            handler.removeCallbacks(reload);
            reload = null;
        }
    }
}
