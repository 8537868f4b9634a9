/*
 * Drives the main screen against the local server and checks the ad placements. It covers the
 * app's own banner with its icon and install dialog, and own ads rotating past installed packages.
 * It also covers network banners coming to the front by bn_order, and full-screen ads starting
 * once after the config. A banner's rank is read from its position among the ad root's children,
 * since the last child is drawn on top.
 */
package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.InterstitialAd;
import com.unity3d.services.monetization.UnityMonetization;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends AppCase {

    /** The banner area of the New tab, once the banners have been set up after the config. */
    static ViewGroup banners(ActivityTabMain main) throws InterruptedException {
        // idleFor advances the main looper's clock so that delayed banner setup runs; waitFor then
        // gives the app's threads time to finish.
        ViewGroup root = main.mFragmentNew.mRootView.findViewById(R.id.ad_root_layout);
        idleFor(3000);
        waitFor("the own ad", () -> front(root) == root.findViewById(R.id.myOwnAdLayout));
        return root;
    }

    /**
     * The last child is drawn on top, so it is the banner the user sees.
     */
    static View front(ViewGroup root) {
        return root.getChildAt(root.getChildCount() - 1);
    }

    static String title(ViewGroup root) {
        return ((TextView) root.findViewById(R.id.ad_title)).getText().toString();
    }

    /**
     * Registers the package with Robolectric's package manager, so the app sees it as installed.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void theOwnBannerShowsWithItsIconAndInstallOpensTheMarket() throws Exception {
        ActivityTabMain main = startMain();
        ViewGroup root = banners(main);
        assertEquals("Anime Quiz", title(root));
        // The icon is fetched from the folder of whichever server is main, so the expected path is
        // built from MyDatas.mainServerID.
        waitFor("the icon", () -> server.hits("s" + MyDatas.mainServerID + "/icons/com.example.anime.quiz.png") >= 1);
        root.findViewById(R.id.btn_install).performClick();
        // Runs the work already due on the main looper, so the dialog that the click queued is
        // showing when the test picks the latest dialog.
        idleFor(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.example.anime.quiz", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ownAdsRotateEvery30SecondsPastInstalledPackages() throws Exception {
        // Installed before the screen starts, so the rotation is expected to skip that package's
        // ad and move to the next one.
        install("com.example.comic.reader");
        ViewGroup root = banners(startMain());
        assertEquals("Anime Quiz", title(root));
        // Moving the clock 30 seconds forward fires the rotation.
        idleFor(30000);
        waitFor("the next own ad", () -> "Live Wallpapers".equals(title(root)));
    }

    @Test
    public void aLoadedNetworkBannerComesBeforeTheOwnByBnOrder() throws Exception {
        // With bn_order 2, a Facebook banner that loads goes on top of a loaded AdMob banner.
        // After the order changes to 1, an AdMob load puts AdMob back on top.
        config("bn_order", 2);
        ViewGroup root = banners(startMain());
        ViewGroup admob = root.findViewById(R.id.admob_layout);
        ((com.google.android.gms.ads.AdView) admob.getChildAt(0)).getAdListener().onAdLoaded();
        assertEquals(admob, front(root));
        ViewGroup facebook = root.findViewById(R.id.facebook_layout);
        ((com.facebook.ads.AdView) facebook.getChildAt(0)).getAdListener().onAdLoaded(null);
        assertEquals(facebook, front(root));
        // Set on Config directly rather than through the server, so the banners already built read
        // the new order at their next load.
        Config.bn_order = 1;
        ((com.google.android.gms.ads.AdView) admob.getChildAt(0)).getAdListener().onAdLoaded();
        assertEquals(admob, front(root));
    }

    @Test
    public void fullScreenAdsStartOnceAfterTheConfigAndAlternate() throws Exception {
        config("full_order", 3);
        ActivityTabMain main = startMain();
        // Reaching the synced main screen has not yet loaded an interstitial.
        assertEquals(0, InterstitialAd.loads);
        ActivityImage image = Robolectric.buildActivity(ActivityImage.class, main.getIntent().putExtra("filename", "w0120")).setup().get();
        assertTrue(ActivityBase.fullADHasShowed);
        // One time_full interval of looper time later, Facebook has loaded once and Unity has been
        // asked for a placement in the same round.
        idleFor(Config.time_full);
        waitFor("Facebook, then Unity at once", () -> InterstitialAd.loads == 1 && UnityMonetization.placementsAsked == 1);
        Robolectric.buildActivity(ActivityFavorite.class).setup();
        // A second screen and another interval load no further Facebook interstitial, so the
        // full-screen ads are started only once.
        idleFor(Config.time_full);
        assertEquals(1, InterstitialAd.loads);
        image.finish();
    }
}
