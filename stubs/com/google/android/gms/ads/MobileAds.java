// Stand-in for Google Mobile Ads (its servers can't be reached here): called members only.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here; Google's starts the SDK with appId.
     */
    public static void initialize(Context context, String appId) {
    }
}
