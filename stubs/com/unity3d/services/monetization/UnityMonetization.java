// Stand-in for Unity Ads 3 (not served, and its servers can't be reached here): initialize reports,
// on the main looper, that the service could not start, and no placement ever has content. The
// listener is kept, so that a test can report a ready placement through it, and placementsAsked
// counts the content asked for.
package com.unity3d.services.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    public enum PlacementContentState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public static int placementsAsked = 0;
    private static IUnityMonetizationListener sListener;

    /**
     * gameId and testMode are ignored; Unity's initialize registers the game and asks for test ads
     * when testMode is true.
     */
    public static void initialize(Activity activity, String gameId, IUnityMonetizationListener listener, boolean testMode) {
        sListener = listener;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onUnityServicesError(UnityServices.UnityServicesError.INIT_SANITY_CHECK_FAIL, "no ads here"));
    }

    public static IUnityMonetizationListener getListener() {
        return sListener;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        placementsAsked++;
        return null;
    }
}
