/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** A native ad whose content is a plain placeholder. */
public class NendAdNative {
    public enum AdvertisingExplicitly {
        PR("PR");

        private final String text;

        AdvertisingExplicitly(String text) {
            this.text = text;
        }
    }

    public void intoView(View layout, NendAdNativeViewBinder binder) {
        ((ImageView) layout.findViewById(binder.adImageId)).setImageDrawable(new ColorDrawable(0xFFFFD54F));
        ((TextView) layout.findViewById(binder.titleId)).setText("Ad");
        ((TextView) layout.findViewById(binder.prId)).setText(binder.pr.text);
        ((TextView) layout.findViewById(binder.actionId)).setText("Open");
    }
}
