// Stand-in for Google Mobile Ads (its servers can't be reached here): a banner view that never
// gets an ad. loadAd reports, on the main looper, that none could be had; the listener is kept, so
// that a test can report a loaded ad through it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit id are ignored and never checked; Google's AdView needs both set before
     * loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void destroy() {
    }
}
