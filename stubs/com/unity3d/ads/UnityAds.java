// Stand-in for Unity Ads 3 (not served, and its servers can't be reached here).
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }
}
