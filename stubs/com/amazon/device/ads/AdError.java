// Stand-in for Amazon mobile ads (not served, and its servers can't be reached here).
package com.amazon.device.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
