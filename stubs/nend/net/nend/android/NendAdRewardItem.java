/* Stand-in for the nend ad SDK, which no package registry serves: only what the app calls, no network. */
package net.nend.android;

public class NendAdRewardItem {
    private final String currencyName;
    private final int currencyAmount;

    public NendAdRewardItem(String currencyName, int currencyAmount) {
        this.currencyName = currencyName;
        this.currencyAmount = currencyAmount;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getCurrencyAmount() {
        return currencyAmount;
    }
}
