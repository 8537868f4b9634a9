// Stand-in for Unity Ads 3 (not served, and its servers can't be reached here).
package com.unity3d.services;

public class UnityServices {
    public enum UnityServicesError { INVALID_ARGUMENT, INIT_SANITY_CHECK_FAIL }
}
