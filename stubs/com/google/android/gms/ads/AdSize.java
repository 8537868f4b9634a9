// Stand-in for Google Mobile Ads (its servers can't be reached here): called members only.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
