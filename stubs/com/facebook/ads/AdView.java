// Stand-in for Facebook Audience Network (its servers can't be reached here): a banner view that
// never gets an ad. loadAd reports, on the main looper, that none could be had; the listener is
// kept, so that a test can report a loaded ad through it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener mAdListener;

    /**
     * Placement id and size are ignored, whereas Facebook's AdView loads and sizes its banner by
     * them.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onError(this, AdError.NO_FILL);
        });
    }
}
