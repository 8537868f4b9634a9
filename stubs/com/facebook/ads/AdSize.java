// Stand-in for Facebook Audience Network (its servers can't be reached here): called members only.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
