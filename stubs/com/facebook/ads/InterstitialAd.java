// Stand-in for Facebook Audience Network (its servers can't be reached here): a full-screen ad that
// never loads. loadAd reports, on the main looper, that none could be had; the listener is kept,
// so that a test can report a loaded ad through it, and loads counts the loads asked for.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    public static int loads = 0;
    private InterstitialAdListener mAdListener;
    private boolean mLoaded = false;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    public InterstitialAdListener getAdListener() {
        return mAdListener;
    }

    public void loadAd() {
        loads++;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onError(this, AdError.NO_FILL);
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /**
     * Never displays anything and returns false, and isAdLoaded stays false; Facebook's shows a
     * loaded ad and returns true.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        mAdListener = null;
    }
}
