/*
 * Base activity for the app's screens. getScreenInfo measures the display into static size fields
 * for thumbnails, the category banner and the full-size image scale. An inner handler turns
 * message codes into rating, exit and update dialogs, and native methods do the network and image
 * loading. Subclasses inherit an onStart that shows the full-screen ads at most once per process,
 * analytics resume/pause calls, and helpers that send download or favorite counts on a single-use
 * thread. initCopyDBFile copies the bundled database out of the assets once, records success in
 * preferences and retries on failure.
 */
package beauty.anime.girls.comic.wallpapers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityBase extends AppCompatActivity{
	/**
	 * Built while the activity is constructed, so this handler is bound to the main thread's
	 * looper and every dialog it shows is created there.
	 */
	MyActivityBaseHandler myActivityBaseHandler = new MyActivityBaseHandler();

    public final static int REQUEST_CODE_TO_IMAGE   = 0x01;
    public final static int RESULT_CODE_SET_FAVORITE       = 0x02;

    /**
     * These defaults hold only until getScreenInfo overwrites them. Being static, the measured
     * values are shared by every activity in the process.
     */
    public static int screenWidthPIX = 320;
    public static int screenHeightPIX = 480;
	public static int thumbWidthPIX = 160;
	public static int thumbHeightPIX = 120;
	public static float bigScale = 1.0f;
	public static int bigDefaultWidthPIX = 1280;
	public static int bigDefaultHeightPIX = 800;
    public static int categoryInfoWidth = 750;
    public static int categoryInfoHeight = 300;
    /**
     * Static, so once onStart sets it, it stays true for the rest of the process, across all
     * subclasses.
     */
    public static boolean fullADHasShowed = false;
    public static String ratingAlertMsg = "Rating us 5 Stars(★★★★★) on google play to unlock more wallpapers!";

	static {
		// Runs once, when the class is first loaded, so the native methods below are bound before
		// any subclass can call them.
		System.loadLibrary("test");
	}

	/**
	 * Implemented in native code. Callers pass the target view or context, a relative path, and
	 * where the signature takes one, a server id.
	 */
	public native String connectImageAppIcon(Context activity, SimpleDraweeView appIcon, String urlPath);
	public native String connectImageThumb(FragmentBase fragmentBase, ThumbDraweeView thumb, String urlPath, int serverID);
	public native String connectImageBig(Context appContext, PhotoDraweeView imageView, String urlPath, int serverID);
	public native String connectRDB(Context appContext, String urlPath, int serverID);
	public native String connectAppsJson(Context activity, String urlPath);
    public native String connectMyAdsIcon(Context activity, SimpleDraweeView adIcon, String urlPath, int serverID);
	public native String iyp(Context context, String url, int serverID);

	/**
	 * Posting a message lets a caller ask for a dialog from any thread or after a delay, while the
	 * dialog itself is built on the handler's thread.
	 */
	class MyActivityBaseHandler extends Handler{
		public static final int MSG_SHOW_RATING_DIALOG = 0x00;
		public static final int MSG_SHOW_BUY_DIALOG = 0x01;
		private static final int MSG_SHOW_EXIT_DIALOG = 0x02;
		protected static final int MSG_SHOW_UPDATE_DIALOG = 0x03;
				
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			// The positive button opens the store page for Config.update_pkg. A value that is
			// empty or only spaces falls back to this app's own package, since "  " becomes ""
			// after the spaces are removed.
			case MSG_SHOW_UPDATE_DIALOG:
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBase.this);  
			    builder.setTitle("Notice").setMessage(Config.update_msg).setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String goMarketPackage = Config.update_pkg;
						if(goMarketPackage != null && goMarketPackage.replaceAll(" ", "").equals("")){
							goMarketPackage = getPackageName();
						}
						Intent intent = new Intent();
			        	intent.setAction("android.intent.action.VIEW");
			        	Uri uri = Uri.parse("market://details?id=" + goMarketPackage);
			        	intent.setData(uri);
						// With no app able to open market: URIs, startActivity throws. The catch
						// turns the click into a no-op instead of a crash.
						try{
							startActivity(intent);  
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() { 
				    @Override 
				    public void onClick(DialogInterface dialog, int which) { 
				    	dialog.dismiss();
				        return ; 
				    }
				}).show();
			break;
			// OK ends the whole process with System.exit(0), not just this activity.
			case MSG_SHOW_EXIT_DIALOG:
				new MaterialDialog.Builder(ActivityBase.this).title(getString(R.string.dialog_exit_title)).content(getString(R.string.dialog_exit_message))
						.positiveText(getString(R.string.dialog_ok_button)).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						materialDialog.dismiss();
						System.exit(0);
					}
				}).negativeText(getString(R.string.dialog_cancel_button)).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).show();
			break;
			case MSG_SHOW_RATING_DIALOG:
				// The flag is stored before the dialog appears, so the dialog counts as shown even
				// if the user dismisses it.
				final MySharedPreferences mPreference = MySharedPreferences.getInstance(ActivityBase.this);
				mPreference.setHasShowedRatingDialog(true);
				new android.support.v7.app.AlertDialog.Builder(ActivityBase.this).setTitle("Rate us").setMessage(ratingAlertMsg).
				setPositiveButton("Rate us!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							String goMarketPackage = getPackageName();
			    			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + goMarketPackage));
			                startActivity(it);
						} catch(Exception e){
					    	e.printStackTrace();
					    }
						// The bonus flag sits after the try/catch, so it is set even when the
						// store page could not be opened.
						mPreference.setIsRatingBonus(true);
					}
				}).setNegativeButton("No!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).show();
				break;
			}
		}
		
		/**
		 * time is a delay in milliseconds measured from the moment of this call.
		 */
		public void showRatingDialog(long time){
			sendEmptyMessageDelayed(MSG_SHOW_RATING_DIALOG, time);
		}
		
		public void showExitDialog(){
			sendEmptyMessage(MSG_SHOW_EXIT_DIALOG);
		}
	}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Writes every static size field from the default display. Until it runs, those fields hold
     * the defaults declared above.
     */
    void getScreenInfo(){
		DisplayMetrics dm1 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm1);
		screenWidthPIX = dm1.widthPixels;
 		screenHeightPIX = dm1.heightPixels;
        int statusBarHeight;
 		// Uses the system status_bar_height dimension when it exists, else 25dp converted to
 		// pixels.
 		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
 		if (resourceId > 0) {
 		    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
 		}else{
        	statusBarHeight = ActivityBase.dip2px(this, 25/*25 for status_Bar_Height*/); 
        }
 		int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
 		int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.thumb_margin);
        // The height left for the grid once the status, top and bottom bars are taken off.
        int allHeight = dm1.heightPixels - statusBarHeight - topBarHeight - bottomBarHeight;
 		// Two thumbnails per row, so each is half the screen width.
 		thumbWidthPIX = (int)(screenWidthPIX/2.0f);
        // The grid is four rows tall with a margin above and below each row, hence margin*2*4.
        // Example: 1920 tall, status 72, top 168, bottom 144, margin 6 gives allHeight 1536, area
        // 1488, thumbHeightPIX 372.
        int allHeightThumbArea = allHeight - margin*2*4;
        // On API 28 and later, a status bar taller than 100px is not subtracted, so the grid takes
        // that height as well.
        if(Build.VERSION.SDK_INT >= 28 && statusBarHeight > 100){
            allHeightThumbArea = dm1.heightPixels - topBarHeight - bottomBarHeight - margin*2*4;
        }
 		thumbHeightPIX = (int)(allHeightThumbArea/4.0f);
        // Stretches the banner to full width and keeps its aspect ratio. The 750x300 defaults give
        // 0.4, so a 1080-wide screen gets 1080x432.
        float ratio = (float)categoryInfoHeight/(float)categoryInfoWidth;
        categoryInfoWidth = screenWidthPIX;
        categoryInfoHeight = (int)(categoryInfoWidth*ratio);
        // These are ratios of the default big image size to the screen. A value of 1 or more means
        // the image is at least as large as the screen on that axis.
        float scaleWidth = (float)bigDefaultWidthPIX/(float)screenWidthPIX;
        float scaleHeight = (float)bigDefaultHeightPIX/(float)screenHeightPIX;
        if(scaleWidth>=1.0f && scaleHeight>=1.0f){//缩小的情况
            // Example: a 480x320 screen gives scaleWidth 2.667 and scaleHeight 2.5, so bigScale =
            // 2.667 - 1.5 = 1.167, then 1.267 after the final 0.1.
            if(scaleWidth>scaleHeight){
                bigScale = scaleWidth - (scaleHeight-1.0f);//手机高度放大一部分进行填充
            }else{
                bigScale = scaleHeight - (scaleWidth-1.0f);//手机宽度放大一部分进行填充
            }
        }else if(scaleWidth<1.0f && scaleHeight<1.0f){//放大的情况
            // Example: a 1440x2560 screen gives scaleWidth 0.889 and scaleHeight 0.3125. The else
            // branch gives 1/0.3125 = 3.2, then 3.3.
            if(scaleWidth<scaleHeight){
                bigScale = 1.0f/scaleWidth;
            }else{
                bigScale = 1.0f/scaleHeight;
            }
        }else if(scaleWidth<scaleHeight){
            bigScale = scaleHeight + (1.0f/scaleWidth*1.0f);
        }else{
            bigScale = scaleWidth + (1.0f/scaleHeight*1.0f);
        }
        // Every branch ends with this fixed 0.1 margin.
        bigScale += 0.1f;
	}

    /**
     * Returns 0 when hasNavBar reports no bar or the system dimension is missing.
     */
    public static int getNavigationBarHeight(Context context) {
        int navigationBarHeight = 0;
        Resources rs = context.getResources();
        if (hasNavBar(context)) {
            int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                navigationBarHeight = rs.getDimensionPixelSize(id);
            }
        }
        return navigationBarHeight;
    }

    /**
     * Starts from the framework flag config_showNavigationBar. The qemu.hw.mainkeys property
     * overrides it: "1" means hardware keys and no bar, "0" forces a bar. Devices without the flag
     * fall back to assuming a bar whenever there is no permanent menu key.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Reads the property through reflection on the hidden SystemProperties class. On pre-KitKat
     * devices, or on any failure, it returns null, which leaves hasNavBar's value unchanged.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 25dp at density
     * 2.625 is 65.625, and adding 0.5 gives 66.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
     }

    /**
     * The inverse of dip2px, with the same rounding: 66px at density 2.625 is 25.14, and adding
     * 0.5 gives 25.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
	
	/**
	 * Runs connectRDB off the calling thread. The reply is ignored. The executor is shut down at
	 * once, so its thread ends after the one request.
	 */
	public void setRemoteDownloadsTask(final String filename){
		ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
        		connectRDB(ActivityBase.this, "db_set_downloads.php?filename=" + filename, MyDatas.mainServerID);
			}
		});
		executor.shutdown();
	}
		
	/**
	 * Mirrors setRemoteDownloadsTask with the favorite endpoint, and the caller returns before the
	 * request runs.
	 */
	public void setRemoteFavoriteTask(final String filename){
		ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
                connectRDB(ActivityBase.this, "db_set_favorite.php?filename=" + filename, MyDatas.mainServerID);
			}
		});
		executor.shutdown();
	}

    /**
     * Returns at once if the preference says an earlier copy succeeded. Called with time 0, a
     * failure recurses with 1, 2 and 3, so there are at most four attempts in all.
     */
    public void initCopyDBFile(Context context, int time){
        MySharedPreferences mPreference = MySharedPreferences.getInstance(context);
        boolean isInitCopyDBFile = mPreference.getIsInitCopyDBFile();
        if(!isInitCopyDBFile){
            try{
                // Resolves the app's database path for wps.db. Its folder may not exist on a first
                // run, hence the mkdirs.
                File target = context.getDatabasePath("wps.db");
                File targetDir = new File(target.getParent());
                if(!targetDir.exists()){
                    targetDir.mkdirs();
                }
                // Harmless if the file already exists, because the FileOutputStream below
                // truncates it before writing.
                target.createNewFile();
                // Both streams are closed when the copy ends, also when it fails.
                try(InputStream is = context.getAssets().open("wps.db");
                    FileOutputStream fos = new FileOutputStream(target)){
                    // Copies in 1 KB chunks and writes only the byteCount bytes that each read
                    // filled.
                    byte[] b = new byte[1024];
                    int byteCount = 0;
                    while((byteCount=is.read(b))!=-1){
                        fos.write(b,0,byteCount);
                    }
                    // The flag is set only after the whole copy has finished without an exception.
                    mPreference.setIsInitCopyDBFile(true);
                }
            }catch(Exception e){
                // Clearing the flag lets a later call try the copy again.
                mPreference.setIsInitCopyDBFile(false);
                if(++time <= 3){
                    initCopyDBFile(context, time);
                }
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// A Config.ok below zero skips the ads. Otherwise the first onStart of any subclass shows
		// them.
		if(!fullADHasShowed && Config.ok>=0){
		    fullADHasShowed = true;//不管有无广告都设为true，
            MyADs myADs = new MyADs(ActivityBase.this);
            myADs.showAllFullADs();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Pairing these analytics calls with onPause lets every subclass report its screen
        // sessions without code of its own.
        MobclickAgent.onResume(this);
	}
		
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
