/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

public interface NendAdInformationListener {
    void onReceiveAd(NendAdView view);

    void onFailedToReceiveAd(NendAdView view);

    void onClick(NendAdView view);

    void onDismissScreen(NendAdView view);

    void onInformationButtonClick(NendAdView view);
}
