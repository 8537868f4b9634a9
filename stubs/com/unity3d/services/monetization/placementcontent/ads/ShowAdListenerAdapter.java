// Stand-in for Unity Ads 3 (not served, and its servers can't be reached here).
package com.unity3d.services.monetization.placementcontent.ads;

import com.unity3d.ads.UnityAds;

public class ShowAdListenerAdapter {
    public void onAdStarted(String placementId) {
    }

    public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
    }
}
