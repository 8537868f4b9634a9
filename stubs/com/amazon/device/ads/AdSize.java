// Stand-in for Amazon mobile ads (not served, and its servers can't be reached here).
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize();
}
