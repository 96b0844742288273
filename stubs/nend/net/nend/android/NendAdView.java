/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner placeholder: a solid strip that reports an ad to its listener once attached. */
public class NendAdView extends View {
    private NendAdInformationListener listener;

    public NendAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFD54F);
    }

    public void setListener(NendAdInformationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onReceiveAd(this);
        }
    }
}
