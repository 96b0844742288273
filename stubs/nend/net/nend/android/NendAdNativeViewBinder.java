/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

/** Names the views of a layout that a native ad fills. */
public class NendAdNativeViewBinder {
    final int adImageId, titleId, prId, actionId;
    final NendAdNative.AdvertisingExplicitly pr;

    private NendAdNativeViewBinder(Builder b) {
        adImageId = b.adImageId;
        titleId = b.titleId;
        prId = b.prId;
        actionId = b.actionId;
        pr = b.pr;
    }

    public static class Builder {
        private int adImageId, titleId, prId, actionId;
        private NendAdNative.AdvertisingExplicitly pr;

        public Builder adImageId(int id) {
            adImageId = id;
            return this;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder prId(int id, NendAdNative.AdvertisingExplicitly text) {
            prId = id;
            pr = text;
            return this;
        }

        public Builder actionId(int id) {
            actionId = id;
            return this;
        }

        public NendAdNativeViewBinder build() {
            return new NendAdNativeViewBinder(this);
        }
    }
}
