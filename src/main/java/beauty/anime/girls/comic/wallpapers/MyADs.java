package beauty.anime.girls.comic.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdListenerAdapter;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;
import com.unity3d.services.monetization.placementcontent.purchasing.PromoAdPlacementContent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyADs
{
    private boolean mIsAdSuccess = false;
    /**
     * These per-network flags are static and shared by every MyADs instance, while mIsAdSuccess
     * belongs to one instance.
     */
    private static boolean mIsAdmobSuccess = false;
    private static boolean mIsFacebookSuccess = false;
    private static boolean mIsAmazonSuccess = false;
    private static boolean mIsMyOwnADsSuccess = false;
    public static String ADMOB_APP_ID = "";
    public static String ADMOB_BANNER_ID = "";
    public static String FB_BANNER_AD = "";
    public static String AMAZON_ID = "";
    public static boolean mIsFullADShowed = false;
    public static String FB_FULL_AD = "";
    public static String UNITY_FULL_AD_ID = "";
    public static String UNITY_FULL_AD_PLACEMENT = "";
    /**
     * Once set to true by showAllFullADs, this is never cleared.
     */
    public static boolean mShowMoreFullADs = false;//to determine whether show full AD immediately.
    /**
     * 5 * 60 * 1000 = 300000 ms between full-screen ads after a success.
     */
    public static final int FULL_AD_SUCCESS_REFRESH_TIME = 5 * 60 * 1000;//ms
    /**
     * 2 * 60 * 1000 = 120000 ms before a Facebook retry after a load error.
     */
    public static final int FULL_AD_FAILED_FACEBOOK_REFRESH_TIME = 2 * 60 * 1000;//ms
    private Activity mActivity;
    private FrameLayout mADRootLayout;//The layout as root ViewGroup, add the banner layout to which.
    private FrameLayout mADHintLayout;//The layout that show a hint text "Advertisement"
    private RelativeLayout mAdmobLayout;
    private RelativeLayout mAmazonLayout;
    private RelativeLayout mFacebookBannerLayout;
    private FrameLayout mBtnAdInstall;//the layout that show "INSTALL text.
    private LinearLayout mOwnAdLayout;//The layout that contain ad icon, title and content
    private SimpleDraweeView mAdIcon;//ad icon;
    private TextView mAdTitle;//ad title
    private TextView mAdContent;//ad content.
    private AdView mAdmobBanner;
    private com.facebook.ads.AdView mFacebookBanner;
    private AdLayout mAmazonBanner;
    private InterstitialAd mFacebookFullAD;
    public static final int mShowingADFacebook = 1;//indicate that the Facebook banner AD is showing
    public static final int mShowingADAdmob = 2;//indicate that the admob banner AD is showing.
    public static final int mShowingADAmazon = 3;//indicate that the amazon banner AD is showing.
    public static final int mShowingADMyOwn = 4;//indicate that self ad is showing.
    public static final int mShowingADNull = 0;//indicate no AD is showing
    public static ArrayList<MyOwnAD> myOwnADS = new ArrayList<>();
    private MyOwnAD mShowingOwnAD = null;
    private int mMyOwnADIndex = 0;
    private int mShowingAD = mShowingADNull;//Current showing AD
    MyADHandler mMyADHandler;
    private View mRootView;
    /**
     * The handler binds to the Looper of the constructing thread, so MyADs must be created on the
     * UI thread for its handlers to touch views.
     */
    public MyADs(Activity activity)
    {
        mActivity = activity;
        mRootView = null;
        mMyADHandler = new MyADs.MyADHandler(activity);
    }
    /**
     * With myView, initViews finds the ad views under that view instead of the activity's content.
     */
    public MyADs(Activity activity, View myView)
    {
        mActivity = activity;
        mRootView = myView;
        mMyADHandler = new MyADs.MyADHandler(activity);
    }


    public void initAllFullADs()
    {
        // Unity is initialized only when enabled; the last argument turns test mode off.
        if(Config.is_full_unity > 0)
            UnityMonetization.initialize(mActivity, UNITY_FULL_AD_ID,
                    new UnityMonetizationListener(), false);
    }
    public void showAllFullADs()
    {
        // full_order 0 and 2 prefer Unity; 1 and any other value prefer Facebook. Only 2 and the
        // default branch set mShowMoreFullADs, which makes the two networks take turns.
        switch (Config.full_order)
        {
            case 0://choose the orders.
                if(Config.is_full_unity > 0)
                    showFullADUnity(Config.time_full);
                else if(Config.is_full_fb > 0)
                    showFullADFacebook(Config.time_full);
                break;
            case 1:
                if(Config.is_full_fb > 0)
                    showFullADFacebook(Config.time_full);
                else if(Config.is_full_unity > 0)
                    showFullADUnity(Config.time_full);
                break;
            case 2:
                mShowMoreFullADs = true;
                if(Config.is_full_unity > 0)
                    showFullADUnity(Config.time_full);
                else if(Config.is_full_fb > 0)
                    showFullADFacebook(Config.time_full);
                break;
            default:
                mShowMoreFullADs = true;
                if(Config.is_full_fb > 0)
                    showFullADFacebook(Config.time_full);
                else if(Config.is_full_unity > 0)
                    showFullADUnity(Config.time_full);
                break;
        }

    }

    /**
     * begin to show full AD of Unity.
     * @param delay the delay time to show full AD.
     */
    public void showFullADUnity(int delay)
    {
        mMyADHandler.setMsgShowFulladUnity(delay);
    }

    /**
     * begin to show full AD of Facebook.
     * @param delay the delay time to show full AD.
     */
    public void showFullADFacebook(int delay)
    {
        mMyADHandler.showFacebookFullAD(delay);
    }

    /**
     *
     * @return the value of mIsAdSuccess
     */
    public boolean getmIsAdSuccess()
    {
        return mIsAdSuccess;
    }

    /**
     *
     * @return the showing AD, 1 indicates facebook, 2 indicates admob, 3 indicates amazon, 4 means my own AD, 0 means no AD.
     */
    public int getmShowingAD()
    {
        return mShowingAD;
    }
    /**
     * Initialized All ADs, will choose the AD to show according to config file.
     * @param myOwnDataPoistion the own datas position.
     */
    public void initADs(int myOwnDataPoistion)
    {
        // The root stays 1 px high until a network reports a loaded ad.
        setLayoutZero(mADRootLayout);

        // Config.ok <= 0 means the config is not available yet. Banner setup is retried every 3000
        // ms until it is, keeping the own-ad start position.
        if(Config.ok > 0)//judge whether show advertisement.
        {
            if(Config.is_bn_hint == 2)
                mADHintLayout.setVisibility(View.VISIBLE);
            // A banner is set up only when the config enables it and its id is non-empty.
            if(Config.is_bn_admob > 0 && !"".equals(ADMOB_BANNER_ID))//admob banner AD
                initAdmobBanner();
            if(Config.is_bn_fb > 0 && !"".equals(FB_BANNER_AD))//Facebook banner AD
                initFacebookBanner();
            if(Config.is_bn_amazon > 0 && !"".equals(AMAZON_ID))//Amazon
                initAmazonBanner();
            if(Config.is_bn_my > 0)//my own Ad
            {
                mMyOwnADIndex = myOwnDataPoistion;
                initMyOwnAD();
            }
        }
        else//need to get Config file later.try again later.
        {
            mMyOwnADIndex = myOwnDataPoistion;
            mMyADHandler.setMsgInitBannerLater(3000);//try again later.
        }
    }

    /**
     * Must run before initADs, setAdLayoutVisibility and setLayoutZero, which dereference these
     * fields. Lookups use mRootView when given, otherwise the activity.
     */
    protected void initViews()
    {
        if(mRootView != null)
        {
            mADRootLayout = mRootView.findViewById(R.id.ad_root_layout);
            mADHintLayout = mRootView.findViewById(R.id.ad_hint_layout);
            mAdmobLayout = mRootView.findViewById(R.id.admob_layout);
            mAmazonLayout = mRootView.findViewById(R.id.amazon_layout);
            mFacebookBannerLayout = mRootView.findViewById(R.id.facebook_layout);
            mOwnAdLayout = mRootView.findViewById(R.id.myOwnAdLayout);
            mAdIcon = mOwnAdLayout.findViewById(R.id.ad_icon);
            mAdTitle = mOwnAdLayout.findViewById(R.id.ad_title);
            mAdContent = mOwnAdLayout.findViewById(R.id.ad_content);
            mBtnAdInstall = mOwnAdLayout.findViewById(R.id.btn_install);

            // The listener is set on mBtnAdInstall, so the id check always matches here.
            mBtnAdInstall.setOnClickListener(view -> {
                if(view.getId() == R.id.btn_install)
                    mMyADHandler.setMsgShowInstallDialog();
            });
        }
        else
        {
            mADRootLayout = mActivity.findViewById(R.id.ad_root_layout);
            mADHintLayout = mActivity.findViewById(R.id.ad_hint_layout);
            mAdmobLayout = mActivity.findViewById(R.id.admob_layout);
            mAmazonLayout = mActivity.findViewById(R.id.amazon_layout);
            mFacebookBannerLayout = mActivity.findViewById(R.id.facebook_layout);
            mOwnAdLayout = mActivity.findViewById(R.id.myOwnAdLayout);
            mAdIcon = mOwnAdLayout.findViewById(R.id.ad_icon);
            mAdTitle = mOwnAdLayout.findViewById(R.id.ad_title);
            mAdContent = mOwnAdLayout.findViewById(R.id.ad_content);
            mBtnAdInstall = mOwnAdLayout.findViewById(R.id.btn_install);

            mBtnAdInstall.setOnClickListener(view -> {
                if(view.getId() == R.id.btn_install)
                    mMyADHandler.setMsgShowInstallDialog();
            });
        }

        //shrink the AD root layout to 1 pixel until an AD is available.
        setLayoutZero(mADRootLayout);
    }

    /**
     * According to config file to show MyOwnAD.
     */
    private void initMyOwnAD()
    {
        try
        {
            // Package lookups run off the UI thread; the result goes back through mMyADHandler so
            // the views are only touched on the handler's thread. The executor is shut down at
            // once, so its thread ends after this pass.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(()->
            {
                int myOwnAdSize = myOwnADS.size();
                mIsMyOwnADsSuccess = false;
                mShowingOwnAD = null;
                for(int i = 0; i < myOwnAdSize; i++)
                {
                    // Round-robin over myOwnADS starting at mMyOwnADIndex; e.g. with 3 ads and
                    // index 2 the order tried is 2, 0, 1. An empty list skips the loop, so no own
                    // ad is chosen.
                    int index = (mMyOwnADIndex + i)%myOwnAdSize;
                    MyOwnAD myOwnAD = myOwnADS.get(index);
                    PackageManager pm = mActivity.getPackageManager();
                    PackageInfo info = null;
                    try
                    {
                        info = pm.getPackageInfo(myOwnAD.pkg, 0);
                    }
                    catch (PackageManager.NameNotFoundException ignored) {}
                    if(info != null)//already installed
                        continue;
                    else//can show the ad.
                    {
                        mShowingOwnAD = myOwnAD;
                        mIsMyOwnADsSuccess = true;
                        mIsAdSuccess = true;
                        // The next pass starts one past the previous start, not past the chosen
                        // ad; e.g. start 2 picking index 0 makes the next start 3, which wraps to
                        // 0.
                        mMyOwnADIndex += 1;
                        break;
                    }
                }

                // With no own ad to show, overall success depends only on whether another banner
                // network has loaded.
                if(!mIsMyOwnADsSuccess)
                {
                    if(mIsAdmobSuccess || mIsAmazonSuccess || mIsFacebookSuccess)
                        mIsAdSuccess = true;
                    else
                        mIsAdSuccess = false;
                }
                // Posted even when nothing was found; the handler then stops early, which also
                // ends the 30-second refresh cycle.
                mMyADHandler.setMsgShowMyOwnAd();
            });
            executor.shutdown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * initialize admob banner ad, will load ad automatically.
     */
    public void initAdmobBanner()
    {
        // Called on every initAdmobBanner, so a retried initADs initializes again and adds another
        // banner view.
        MobileAds.initialize(mActivity, ADMOB_APP_ID);
        mAdmobBanner = new AdView(mActivity);
        mAdmobBanner.setAdSize(AdSize.SMART_BANNER);
        mAdmobBanner.setAdUnitId(ADMOB_BANNER_ID);
        mAdmobBanner.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);
                // Each failure callback clears its own flag and recomputes overall success from
                // the other networks before choosing what to show.
                mIsAdmobSuccess = false;
                if(mIsAmazonSuccess || mIsFacebookSuccess || mIsMyOwnADsSuccess)
                    mIsAdSuccess = true;
                else mIsAdSuccess = false;
                setAdLayoutVisibility();
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                mIsAdmobSuccess = true;
                mIsAdSuccess = true;
                setAdLayoutVisibility();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        // The banner is attached to its layout before loading so the loaded ad has a parent to
        // fill.
        mAdmobLayout.addView(mAdmobBanner);
        mAdmobBanner.loadAd(adRequest);
    }

    /**
     * initialize the facebook banner AD, will load automatically;
     */
    public void initFacebookBanner()
    {
        AdSettings.addTestDevice("13d5da14-20cf-4521-b709-94f7f826cf9e");
        mFacebookBanner = new com.facebook.ads.AdView(mActivity, FB_BANNER_AD, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        mFacebookBannerLayout.addView(mFacebookBanner);
        mFacebookBanner.setAdListener(new com.facebook.ads.AdListener()
        {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError)
            {
                mIsFacebookSuccess = false;
                if(mIsAdmobSuccess || mIsAmazonSuccess || mIsMyOwnADsSuccess)
                    mIsAdSuccess = true;
                else
                    mIsAdSuccess = false;
                setAdLayoutVisibility();
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                mIsFacebookSuccess = true;
                mIsAdSuccess = true;
                setAdLayoutVisibility();
            }

            @Override
            public void onAdClicked(Ad ad)
            {

            }

            @Override
            public void onLoggingImpression(Ad ad)
            {

            }
        });
        mFacebookBanner.loadAd();
    }
    public void initFacebookFullAD(Context context)
    {
        // Destroys any earlier interstitial so only one Facebook full-screen ad exists at a time.
        if(mFacebookFullAD != null)
        {
            mFacebookFullAD.destroy();
            mFacebookFullAD = null;
        }
        mFacebookFullAD = new InterstitialAd(context, FB_FULL_AD);
        mFacebookFullAD.setAdListener(new InterstitialAdListener()
        {
            @Override
            public void onInterstitialDisplayed(Ad ad)
            {

            }

            @Override
            public void onInterstitialDismissed(Ad ad)
            {
                // The next load comes from the message already scheduled in onAdLoaded, not from
                // here.
                if(mFacebookFullAD != null)
                {
                    mFacebookFullAD.destroy();
                    mFacebookFullAD = null;
                }
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError)
            {
                // On failure, switch to Unity at once when alternating. Otherwise retry Facebook
                // after FULL_AD_FAILED_FACEBOOK_REFRESH_TIME (120000 ms).
                if(mShowMoreFullADs && Config.is_full_unity > 0)//need show full ad of unity.
                    showFullADUnity(0);
                else
                    showFullADFacebook(FULL_AD_FAILED_FACEBOOK_REFRESH_TIME);//facebook ad is not prepared, check again later.
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                try
                {
                    // The next full-screen ad is scheduled whether or not show() ran here, so the
                    // chain keeps going.
                    if(mFacebookFullAD != null && mFacebookFullAD.isAdLoaded() )
                        mFacebookFullAD.show();
                    if(mShowMoreFullADs && Config.is_full_unity > 0)
                        showFullADUnity(FULL_AD_SUCCESS_REFRESH_TIME);
                    else
                        showFullADFacebook(FULL_AD_SUCCESS_REFRESH_TIME);//show again after 5 minutes.
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAdClicked(Ad ad)
            {

            }

            @Override
            public void onLoggingImpression(Ad ad)
            {

            }
        });
        mFacebookFullAD.loadAd();
    }
    /**
     * initialize the Amazon banner AD, will load automatically;
     */
    public void initAmazonBanner()
    {
        try
        {
            AdRegistration.enableLogging(false);
            AdRegistration.enableTesting(false);

            // The app key is set before the AdLayout is created and before the first load.
            AdRegistration.setAppKey(AMAZON_ID);
            mAmazonBanner = new AdLayout(mActivity, com.amazon.device.ads.AdSize.SIZE_320x50);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            mAmazonBanner.setLayoutParams(params);
            mAmazonLayout.addView(mAmazonBanner);
            mAmazonBanner.setListener(new AmazonAdListener());
            // Starts the repeating Amazon load cycle driven by MSG_SHOW_AMAZON_BANNERAD.
            mMyADHandler.showAmazonBannerAD();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * hidden AD layout first, then will show AD layout after several seconds.
     */
    public void hiddenAndShowADLayout()
    {
        hiddenADLayout();
        mMyADHandler.msgShowADLayout();
    }
    /**
     * hidden AD Layout.
     */
    public void hiddenADLayout()
    {
        if(mADRootLayout != null)
            setLayoutZero(mADRootLayout);
    }

    /**
     * show AD layout immediately.
     */
    public void showADLayout()
    {
        if(mADRootLayout != null)
            setLayoutNormal(mADRootLayout);
    }

    /**
     * to judge whether some AD is available, and choose one of them to show.
     */
    private void setAdLayoutVisibility()
    {
        // This only grows the root. Shrinking happens only in the branches where no network has an
        // ad.
        if(mIsAdSuccess)//AD is available
            setLayoutNormal(mADRootLayout);
        // is_bn_hint 2 sets the hint visible once in initADs. Values above 2 tie the hint to
        // Config.is_ad, shown only when it is 0.
        if(Config.is_bn_hint > 2)//need to set AD Hint Layout to visibility.
        {
            if(Config.is_ad == 0)//advertisement is able to show
                mADHintLayout.setVisibility(View.VISIBLE);
            else//ad is disable
                mADHintLayout.setVisibility(View.GONE);
        }

        // bn_order 1 means Admob, Facebook, own ad, Amazon. Order 2 and any other value mean
        // Facebook, Admob, own ad, Amazon. Amazon is always last.
        switch (Config.bn_order)
        {
            case 1://admob is prior to Facebook. if admob failed, then show Facebook. If Facebook failed, show my own ADs.
                if(mIsAdmobSuccess && Config.is_bn_admob > 0)//admob success
                {
                    // Guarded so repeated load callbacks for the network already in front do not
                    // reorder the children or flip the hint again.
                    if(mShowingAD != mShowingADAdmob)
                    {
                        // The network layouts overlap in the root FrameLayout, so the child
                        // brought to the front is the one that is seen.
                        mADRootLayout.bringChildToFront(mAdmobLayout);
                        mShowingAD = mShowingADAdmob;
                        // With is_bn_hint == 1 the hint shows only while the Facebook banner is in
                        // front.
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else if(mIsFacebookSuccess && Config.is_bn_fb > 0)//admob failed, then show facebook AD
                {
                    if(mShowingAD != mShowingADFacebook)
                    {
                        mADRootLayout.bringChildToFront(mFacebookBannerLayout);
                        mShowingAD = mShowingADFacebook;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if(mIsMyOwnADsSuccess && Config.is_bn_my > 0)//Facebook failed, show self ad
                {
                    if(mShowingAD != mShowingADMyOwn)
                    {
                        mADRootLayout.bringChildToFront(mOwnAdLayout);
                        mShowingAD = mShowingADMyOwn;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else if(mIsAmazonSuccess && Config.is_bn_amazon > 0)//amazon success
                {
                    if(mShowingAD != mShowingADAmazon)
                    {
                        mADRootLayout.bringChildToFront(mAmazonLayout);
                        mShowingAD = mShowingADAmazon;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else//all AD are not available, just hidden AD layout.
                {
                    // When no enabled network has an ad, the root shrinks to 1 px and mShowingAD
                    // resets, so the next success brings its layout forward again.
                    setLayoutZero(mADRootLayout);//hide ad root layout
                    mShowingAD = mShowingADNull;
                    if(Config.is_bn_hint >= 1)
                        mADHintLayout.setVisibility(View.GONE);
                }
                break;
            case 2://Facebook is prior to admob. If Facebook failed, then show admob. If admob failed, then show My own ADs.
                if(mIsFacebookSuccess && Config.is_bn_fb > 0)//facebook AD success
                {
                    if(mShowingAD != mShowingADFacebook)
                    {
                        mADRootLayout.bringChildToFront(mFacebookBannerLayout);
                        mShowingAD = mShowingADFacebook;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if(mIsAdmobSuccess && Config.is_bn_admob > 0)//facebook AD failed, show admob
                {
                    if(mShowingAD != mShowingADAdmob)
                    {
                        mADRootLayout.bringChildToFront(mAdmobLayout);
                        mShowingAD = mShowingADAdmob;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else if(mIsMyOwnADsSuccess && Config.is_bn_my > 0)//admob failed, then show my own ad
                {
                    if(mShowingAD != mShowingADMyOwn)
                    {
                        mADRootLayout.bringChildToFront(mOwnAdLayout);
                        mShowingAD = mShowingADMyOwn;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else if(mIsAmazonSuccess && Config.is_bn_amazon > 0)//amazon success
                {
                    if(mShowingAD != mShowingADAmazon)
                    {
                        mADRootLayout.bringChildToFront(mAmazonLayout);
                        mShowingAD = mShowingADAmazon;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else//all AD are not available, just hidden AD layout.
                {
                    setLayoutZero(mADRootLayout);//hide ad root layout
                    mShowingAD = mShowingADNull;
                    if(Config.is_bn_hint >= 1)
                        mADHintLayout.setVisibility(View.GONE);
                }
                break;
            default://default is Facebook prior to admob
                if(mIsFacebookSuccess && Config.is_bn_fb > 0)//facebook AD success
                {
                    if(mShowingAD != mShowingADFacebook)
                    {
                        mADRootLayout.bringChildToFront(mFacebookBannerLayout);
                        mShowingAD = mShowingADFacebook;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if(mIsAdmobSuccess && Config.is_bn_admob > 0)//facebook AD failed, show admob
                {
                    if(mShowingAD != mShowingADAdmob)
                    {
                        mADRootLayout.bringChildToFront(mAdmobLayout);
                        mShowingAD = mShowingADAdmob;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else if(mIsMyOwnADsSuccess && Config.is_bn_my > 0)//admob failed, then show my own ad
                {
                    if(mShowingAD != mShowingADMyOwn)
                    {
                        mADRootLayout.bringChildToFront(mOwnAdLayout);
                        mShowingAD = mShowingADMyOwn;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else if(mIsAmazonSuccess && Config.is_bn_amazon > 0)//amazon success
                {
                    if(mShowingAD != mShowingADAmazon)
                    {
                        mADRootLayout.bringChildToFront(mAmazonLayout);
                        mShowingAD = mShowingADAmazon;
                        if(Config.is_bn_hint == 1)
                            mADHintLayout.setVisibility(View.GONE);
                    }
                }
                else//all AD are not available, just hidden AD layout.
                {
                    setLayoutZero(mADRootLayout);//hide ad root layout
                    mShowingAD = mShowingADNull;
                    if(Config.is_bn_hint >= 1)
                        mADHintLayout.setVisibility(View.GONE);
                }
                break;
        }
    }
    /**
     * shrink the layout to 1 pixel in height, makes layout invisible.
     * @param layout the layout to shrink.
     */
    public void setLayoutZero(FrameLayout layout)
    {
        // Height 1 keeps the root attached and VISIBLE, with its children kept in place; only its
        // size changes.
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = 1;//only 1 pixel in height.
        layout.setLayoutParams(params);
    }
    /**
     * Reset layout size to normal.
     * @param layout the layout to set size to normal.
     */
    public void setLayoutNormal(FrameLayout layout)
    {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);
    }

    /**
     * remove pending messages and destroy the admob and amazon banners.
     */
    public void  destroyADs()
    {
        // Pending messages are removed first so no scheduled reload or refresh runs against
        // banners destroyed below.
        if(mMyADHandler != null)
            mMyADHandler.removeCallbacksAndMessages(null);
        if (mAdmobBanner != null)
        {
            mAdmobBanner.destroy();
            mAdmobBanner = null;
        }
        if(mAmazonBanner != null)
        {
            mAmazonBanner.destroy();
            mAmazonBanner = null;
        }
    }

    /**
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return the rounded px value equivalent to dp depending on device density
     */
    private int toPixelUnits(int dp)
    {
        // For example, 40 dp at density 2.0 gives 80 px, and 25 dp at 1.5 gives 37.5, rounded to
        // 38.
        float pxs = (float)dp * mActivity.getResources().getDisplayMetrics().density;
        return Math.round(pxs);
    }
    /**
     * A class to show banner AD after several seconds.
     */
    private class MyADHandler extends Handler
    {
        private static final int MSG_SHOW_FACEBOOK_FULLAD = 0;
        private static final int MSG_SHOW_AMAZON_BANNERAD = 1;
        private static final int MSG_SHOW_AD_LAYOUT = 2;
        private static final int MSG_SHOW_FULLAD_UNITY = 3;
        private static final int MSG_SHOW_MY_OWN_AD = 4;
        private static final int MSG_REFRESH_MY_OWN_AD = 5;
        private static final int MSG_SHOW_INSTALL_DIALOG = 6;
        private static final int MSG_INIT_BANNER_LATER = 8;
        WeakReference<Activity> mContext;

        /**
         * initialize data.
         * @param act main activity
         */
        public MyADHandler(Activity act)
        {
            mContext = new WeakReference<Activity>(act);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Once the activity has been collected, every message is dropped, and repeating chains
            // such as the Amazon reload stop.
            if(mContext.get() != null)
            switch (msg.what)
            {
                case MSG_SHOW_FACEBOOK_FULLAD:
                    initFacebookFullAD(mContext.get());
                    break;
                case MSG_SHOW_AMAZON_BANNERAD:
                    try
                    {
                        mAmazonBanner.loadAd();
                        // Each load schedules the next one after Config.time_bn_amazon ms. If
                        // loadAd throws, the next load is not scheduled and the cycle ends.
                        sendEmptyMessageDelayed(MSG_SHOW_AMAZON_BANNERAD, Config.time_bn_amazon);//refresh AD
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case MSG_SHOW_AD_LAYOUT:
                    showADLayout();
                    break;
                case MSG_SHOW_FULLAD_UNITY:
                    try
                    {
                        PlacementContent placementContent = UnityMonetization.getPlacementContent(UNITY_FULL_AD_PLACEMENT);
                        //promo placements are not shown.
                        if(!(placementContent instanceof PromoAdPlacementContent) && placementContent instanceof ShowAdPlacementContent)
                        {
                            ShowAdPlacementContent unityAd = (ShowAdPlacementContent) placementContent;
                            unityAd.show(mContext.get(), new ShowAdListenerAdapter()
                            {
                                @Override
                                public void onAdStarted(String placementId)
                                {

                                }
                                @Override
                                public void onAdFinished(String placementId, UnityAds.FinishState finishState)
                                {
                                    // When mShowMoreFullADs is set, the full-screen ad alternates
                                    // between Unity and Facebook.
                                    if(mShowMoreFullADs && Config.is_full_fb > 0)//need show full AD of Facebook.
                                        showFullADFacebook(FULL_AD_SUCCESS_REFRESH_TIME);
                                    else
                                        showFullADUnity(FULL_AD_SUCCESS_REFRESH_TIME);//显示完成之后再过5分钟再次显示广告
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case MSG_SHOW_MY_OWN_AD://my own ad refresh, update
                    // Ends the message early when the background pass found no uninstalled
                    // package; no refresh is scheduled in that case. An own ad still in front then
                    // gives way to the next banner that has loaded, or the root shrinks.
                    if(!mIsMyOwnADsSuccess || mShowingOwnAD == null)//make sure that My Own AD is available.
                    {
                        if(mShowingAD == mShowingADMyOwn)
                            setAdLayoutVisibility();
                        break;
                    }
                    new ActivityBase().connectMyAdsIcon(mContext.get(), mAdIcon, mShowingOwnAD.pkg + ".png",
                            MyDatas.mainServerID);
                    mAdTitle.setText(mShowingOwnAD.title);
                    mAdContent.setText(mShowingOwnAD.content);
                    setAdLayoutVisibility();//judge and show ads, as the global set has been changed.
                    // Starts a 30-second cycle: the refresh re-runs initMyOwnAD, which posts
                    // MSG_SHOW_MY_OWN_AD again. The cycle ends once no uninstalled own ad remains.
                    setMsgRefreshMyOwnAd();//refresh MyOwn AD easy to be available by reflesh.
                    break;
                case MSG_REFRESH_MY_OWN_AD://refresh my own ad, let it is easy to be available.
                    initMyOwnAD();
                    break;
                case MSG_SHOW_INSTALL_DIALOG://show install dialog.
                    try
                    {
                        final Activity context = mContext.get();
                        new MaterialDialog.Builder(context).theme(Theme.LIGHT)
                                .maxIconSize(ActivityBase.dip2px(context, 40))
                                .title(mShowingOwnAD.title)
                                .content(mShowingOwnAD.content)
                                .positiveText("Install")
                                .positiveColor(context.getResources().getColor(R.color.positive_color))
                                .onPositive((dialog, which) ->
                                {
                                    dialog.dismiss();
                                    String pkg = mShowingOwnAD.pkg;
                                    // A package name of only spaces falls back to this app's own
                                    // package; other whitespace is not stripped.
                                    if(pkg != null && pkg.replaceAll(" ", "").equals(""))
                                        pkg = context.getPackageName();
                                    // Opening the market URI is guarded because a device may have
                                    // no activity for that scheme.
                                    try
                                    {
                                        //go to google play
                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + pkg)));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }).negativeText(context.getString(R.string.dialog_cancel_button))
                                .negativeColor(context.getResources().getColor(R.color.negative_color))
                                .onNegative((dialog, which) -> dialog.dismiss()).show();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case MSG_INIT_BANNER_LATER:
                    initADs(mMyOwnADIndex);//init ADs
                    break;
            }
        }

        /**
         * delay time to show full AD of Facebook.
         * @param delayTime the delay time to show full AD of Facebook.
         */
        public void showFacebookFullAD(long delayTime)
        {
            sendEmptyMessageDelayed(MSG_SHOW_FACEBOOK_FULLAD, delayTime);
        }
        

        /**
         * show Amazon banner AD immediately.
         */
        public void showAmazonBannerAD()
        {
            sendEmptyMessage(MSG_SHOW_AMAZON_BANNERAD);
        }

        /**
         * delay time to show AD layout.
         */
        public void msgShowADLayout()
        {
            int time = 500;
            // Math.random() is in [0, 1), so the delay is 500 to 3499 ms.
            time += (int)(Math.random()*3000);
            sendEmptyMessageDelayed(MSG_SHOW_AD_LAYOUT, time);
        }

        /**
         * delay time to show Unity full ad.
         * @param time Unity full ad will show after the time in milliseconds.
         */
        public void setMsgShowFulladUnity(int time)
        {
            sendEmptyMessageDelayed(MSG_SHOW_FULLAD_UNITY, time);
        }

        /**
         * delay time to init banner Ads
         * @param time delay time in milliseconds before initializing banner ADs.
         */
        public void setMsgInitBannerLater(int time)
        {
            sendEmptyMessageDelayed(MSG_INIT_BANNER_LATER, time);
        }

        /**
         * send msg to show my own AD. show immediately.
         */
        public void setMsgShowMyOwnAd()
        {
            sendEmptyMessage(MSG_SHOW_MY_OWN_AD);
        }

        /**
         * send msg to Refresh my own AD. Make sure that some ADs can be found after 30 seconds if needed. Delay 30 seconds.
         */
        public void setMsgRefreshMyOwnAd()
        {
            sendEmptyMessageDelayed(MSG_REFRESH_MY_OWN_AD, 30*1000);
        }
        /**
         * send msg to Show Install Dialog. show immediately.
         */
        public void setMsgShowInstallDialog()
        {
            sendEmptyMessage(MSG_SHOW_INSTALL_DIALOG);
        }
    }

    /**
     * Only records which Unity placement to show; state changes and service errors are ignored.
     */
    private class UnityMonetizationListener implements IUnityMonetizationListener
    {
        @Override
        public void onPlacementContentReady(final String placementId, PlacementContent placementContent)
        {
            // Plain placements always take over. Rewarded ones are used only while no placement
            // has been chosen, so a later plain placement replaces a rewarded one.
            switch (placementId)
            {
                case "video":
                case "singlePlacement":
                case "mixedPlacement":
                    UNITY_FULL_AD_PLACEMENT = placementId;
                    break;
                case "rewardedVideoZone":
                case "incentivizedZone":
                    //only used when no other placement is set.
                    if(UNITY_FULL_AD_PLACEMENT.length()<=0)
                        UNITY_FULL_AD_PLACEMENT = placementId;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlacementContentStateChange(String placementId, PlacementContent placementContent, UnityMonetization.PlacementContentState previousState, UnityMonetization.PlacementContentState newState)
        {
        }

        @Override
        public void onUnityServicesError(UnityServices.UnityServicesError unityServicesError, String message)
        {

        }
    }

    /**
     * Updates the shared Amazon flag and re-evaluates which banner to show on each load result.
     */
    class AmazonAdListener extends DefaultAdListener
    {
        @Override
        public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties)
        {
            mIsAmazonSuccess = true;
            mIsAdSuccess = true;
            setAdLayoutVisibility();
        }

        @Override
        public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError adError)
        {
            mIsAmazonSuccess = false;
            if(mIsFacebookSuccess || mIsAdmobSuccess || mIsMyOwnADsSuccess)
                mIsAdSuccess = true;
            else mIsAdSuccess = false;
            setAdLayoutVisibility();
        }
    }


}
