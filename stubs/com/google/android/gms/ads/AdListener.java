// Stand-in for Google Mobile Ads (its servers can't be reached here): called members only.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
