// Stand-in for Amazon mobile ads (not served, and its servers can't be reached here).
package com.amazon.device.ads;

/**
 * Each call does nothing here; Amazon's sets the app key, logging or test mode.
 */
public class AdRegistration {
    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void setAppKey(String appKey) {
    }
}
