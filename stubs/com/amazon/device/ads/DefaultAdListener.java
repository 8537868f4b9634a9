// Stand-in for Amazon mobile ads (not served, and its servers can't be reached here).
package com.amazon.device.ads;

public class DefaultAdListener {
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    public void onAdFailedToLoad(Ad ad, AdError adError) {
    }
}
