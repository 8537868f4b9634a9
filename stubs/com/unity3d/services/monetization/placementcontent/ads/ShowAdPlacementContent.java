// Stand-in for Unity Ads 3 (not served, and its servers can't be reached here): content that shows
// nothing and reports the ad as finished with an error.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    public void show(Activity activity, ShowAdListenerAdapter listener) {
        // Skips onAdStarted and passes a null id; Unity's passes the placement's id.
        listener.onAdFinished(null, UnityAds.FinishState.ERROR);
    }
}
