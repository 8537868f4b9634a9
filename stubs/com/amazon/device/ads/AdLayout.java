// Stand-in for Amazon mobile ads (not served, and its servers can't be reached here): a banner view
// that never gets an ad. loadAd reports, on the main looper, that none could be had; the listener
// is kept, so that a test can report a loaded ad through it.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private DefaultAdListener mListener;

    /**
     * The ad size is ignored here, whereas Amazon's AdLayout sizes its banner by it.
     */
    public AdLayout(Context context, AdSize adSize) {
        super(context);
    }

    public void setListener(DefaultAdListener listener) {
        mListener = listener;
    }

    public DefaultAdListener getListener() {
        return mListener;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) mListener.onAdFailedToLoad(this, AdError.NO_FILL);
        });
        return true;
    }

    public void destroy() {
    }
}
