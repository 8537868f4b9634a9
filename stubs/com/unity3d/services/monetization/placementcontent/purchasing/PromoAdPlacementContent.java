// Stand-in for Unity Ads 3 (not served, and its servers can't be reached here).
package com.unity3d.services.monetization.placementcontent.purchasing;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;

public class PromoAdPlacementContent extends ShowAdPlacementContent {
}
