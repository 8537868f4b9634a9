/*
 * Shows one wallpaper image full screen and lets the user set it as the wallpaper, save it to the
 * Pictures folder, share it or mark it as a favorite. onCreate binds the buttons first, then
 * starts the Fresco load for the big image, then the ads. Work that can finish off the UI thread
 * sends its dialogs, toasts and progress to the UI through MyViewHandler. The progress drawable
 * reports load progress to that handler. In server test mode, the handler times each image that
 * came from the network, uses the times to rank up to two servers and stores the faster one as the
 * main server.
 */
package beauty.anime.girls.comic.wallpapers;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityImage extends ActivityBase {
    /**
     * Request code shared by the save and share permission requests;
     * request_permission_storge_from records which of the two actions asked for it.
     */
    static final int REQUEST_PERMISSION_STORGE = 1;
    public static int REQUEST_PERMISSION_STORGE_FROM;
    /**
     * Static, so it is one value for every instance of this screen; each request overwrites it,
     * and onRequestPermissionsResult reads it to resume the right action.
     */
    private static int request_permission_storge_from;
    public static final int REQUEST_PERMISSION_STORGE_FROM_SAVEPIC = 0;
    public static final int REQUEST_PERMISSION_STORGE_FROM_SHARE = 1;
    /**
     * Row position sent back with the favorite result so the caller can update that row; stays -1
     * when the intent has no "position" extra.
     */
    int mPosition = -1;
    /**
     * File name plus ".jpg", the path that connectImageBig and setWallpaper ask the server for.
     */
    String mBigPath = "";
    String mFileName = "";
    /**
     * Favorite flag as stored in the database: "1" when set and "" when cleared; a null or empty
     * intent extra means not a favorite.
     */
    String mFavorites = "";
    PhotoDraweeView mBigImageView;
    TextView mLoadingProgressTxt;
    ProgressBar mLoadingProgress;
    RelativeLayout mBtnBack, mBtnPreview, mBtnShare, mBtnDownload, mBtnFavorite;
    FloatingActionButton mBtnFloatingFavorite;
    ProgressDialog mProgressDialog;
    /**
     * Created together with the activity, so the handler is bound to the main thread's looper and
     * its handleMessage can touch views.
     */
    MyViewHandler myViewHandler = new MyViewHandler();
    /**
     * Each flag is checked by a click case before that action starts; the action sets the flag
     * when it begins and clears it again in a finally block.
     */
    boolean isSettingWallpaper = false;
    boolean isSavingPicToSDCard = false;
    boolean isSharingPic = false;
    boolean isSettingFavorites = false;
    /**
     * Runs the favorite writes one after another, in the order of the clicks.
     */
    ExecutorService mFavoriteExecutor = Executors.newSingleThreadScheduledExecutor();

    //服务器测速
    private long downloadBeginTime = 0;
    private long downloadFinishTime = 0;
    /**
     * Becomes true once the progress drawable reports any level under 99 percent, which marks the
     * image as one that loaded in stages; only such images count toward the server speed test.
     */
    boolean isNeverDownload = false;
    /**
     * Disk cache key of the image being timed; static and set only in server test mode, and read
     * when loading reaches 100 percent to find the cached file and its size.
     */
    private static CacheKey key;

    //广告
    MyADs myADs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cotent_image);

        // Must run before loadImageTask, which calls setSelected on mBtnFloatingFavorite; without
        // it that field would still be null.
        initViews();

        loadImageTask();

        loadADTask();
    }

    public void loadADTask() {
        myADs = new MyADs(ActivityImage.this);
        myADs.initViews();
        myADs.initADs(0);
    }

    /**
     * Reads filename, favorite and position from the launching intent, shows the star as set if
     * the favorite extra is non-empty, installs the drawee hierarchy whose progress drawable
     * drives the percent text, and starts the download; with no intent nothing loads.
     */
    public void loadImageTask() {
        Intent intent = getIntent();
        if (intent != null) {
            //获取数据**********************************************************************************************
            mFileName = intent.getStringExtra("filename");
            mFavorites = intent.getStringExtra("favorite");
            mPosition = intent.getIntExtra("position", -1);
            if (mFavorites != null && mFavorites.length() > 0) {
                mBtnFloatingFavorite.setSelected(true);
                mBtnFloatingFavorite.setImageResource(R.drawable.float_star_s);
            }
            // mFileName can be null when the extra is missing, in which case the path becomes
            // "null.jpg".
            mBigPath = mFileName + ".jpg";

            mBigImageView = findViewById(R.id.big_image);
            // The progress bar image is a MyAnimationDrawable, so each level change Fresco sets on
            // it updates the percent text through the handler; CENTER_INSIDE fits the whole image
            // inside the view without cropping.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setProgressBarImage(new MyAnimationDrawable())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build();
            mBigImageView.setHierarchy(hierarchy);
            //开始加载图片*********************************************************************
            downloadBeginTime = System.currentTimeMillis();
            //测速数据
            if (Config.is_test_servers > 0 && MyDatas.inTestServerMode) {
                // Test mode only: builds the same source URI that the big image loads, so the
                // cache key made from it matches the entry the download writes to disk.
                Uri uri = Uri.parse(iyp(ActivityImage.this, mFileName + ".jpg", MyDatas.mainServerID));
                String cacheKey = MyFrecoCacheKey.getInstance(ActivityImage.this.getPackageName()).getCacheKeySourceUri(uri);
                key = new SimpleCacheKey(cacheKey);
            }

            // Starts the visible download after the start time and the cache key are recorded, so
            // the measured time covers the whole transfer.
            connectImageBig(ActivityImage.this, mBigImageView, mBigPath, MyDatas.mainServerID);
        }
    }

    /**
     * Finds the bottom bar buttons and gives each the shared click listener; the floating star
     * gets no listener here and only shows the favorite state.
     */
    public void initViews() {
        mBtnBack = findViewById(R.id.image_activity_btn_back_layout);
        mBtnBack.setOnClickListener(myOnClickListener);

        mBtnPreview = findViewById(R.id.image_activity_btn_preview_layout);
        mBtnPreview.setOnClickListener(myOnClickListener);

        mBtnShare = findViewById(R.id.image_activity_btn_share_layout);
        mBtnShare.setOnClickListener(myOnClickListener);

        mBtnDownload = findViewById(R.id.image_activity_btn_download_layout);
        mBtnDownload.setOnClickListener(myOnClickListener);

        mBtnFavorite = findViewById(R.id.image_activity_btn_favorite_layout);
        mBtnFavorite.setOnClickListener(myOnClickListener);
        mBtnFloatingFavorite = findViewById(R.id.floating_favorite);

        mLoadingProgressTxt = findViewById(R.id.loading_progress_txt);
        mLoadingProgress = findViewById(R.id.loading_progress);

    }

    /**
     * Dispatches on the clicked view's id; the wallpaper, share and download cases start their
     * action only when its busy flag is false.
     */
    View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.image_activity_btn_back_layout:
                    ActivityImage.this.finish();
                    break;
                case R.id.image_activity_btn_preview_layout:
                    // The preview button sets the wallpaper and also calls setRemoteFavoriteTask
                    // for the same file name.
                    if (!isSettingWallpaper) {
                        setWallpaper();
                        setRemoteFavoriteTask(mFileName);
                    }
                    break;
                case R.id.image_activity_btn_share_layout:
                    if (!isSharingPic) {
                        sharePic();
                    }
                    break;
                case R.id.image_activity_btn_download_layout:
                    // A download both saves the file locally and calls setRemoteDownloadsTask for
                    // this file name.
                    if (!isSavingPicToSDCard) {
                        savePicToSDCard();

                        setRemoteDownloadsTask(mFileName);
                    }
                    break;
                case R.id.image_activity_btn_favorite_layout:
                    // The star flips on the UI thread straight away. The database write and the
                    // result run on the activity's single-thread executor, in the order of the clicks.
                    final boolean selected = !mBtnFloatingFavorite.isSelected();
                    mBtnFloatingFavorite.setSelected(selected);
                    if (selected) {
                        mBtnFloatingFavorite.setImageResource(R.drawable.float_star_s);
                    } else {
                        mBtnFloatingFavorite.setImageResource(R.drawable.float_star);
                    }
                    mFavoriteExecutor.execute(() -> {
                        MyDatabase myDatabase = MyDatabase.getInstance(ActivityImage.this);
                        if (selected) {
                            mFavorites = "1";
                        } else {
                            mFavorites = "";
                        }
                        // Runs on the executor thread, so the database write never blocks the UI;
                        // the captured selected value, not the button's current state, decides
                        // what is written.
                        myDatabase.setFavoriteByFileName(mFileName, mFavorites);
                        if (selected) {
                            setRemoteFavoriteTask(mFileName);
                        }

                        // RESULT_CODE_SET_FAVORITE returns filename, position and the new favorite flag,
                        // where "1" means set and "" means cleared.
                        Intent intent = new Intent();
                        intent.putExtra("filename", mFileName);
                        intent.putExtra("position", mPosition);
                        intent.putExtra("favorite", mFavorites);
                        setResult(RESULT_CODE_SET_FAVORITE, intent);
                    });

                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item closes the screen, and the call still falls through to the base
        // class handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the decoded bitmap from Fresco's pipeline, served from the memory or disk cache when
     * the big view already loaded it, and passes it to WallpaperManager.setBitmap while a progress
     * dialog is shown. Any exception is printed and ends the call without a toast.
     */
    public void setWallpaper() {
        try {
            Uri uri = Uri.parse(iyp(ActivityImage.this, mBigPath, MyDatas.mainServerID));

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .build();
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            // With CallerThreadExecutor the callback runs on whatever thread delivers the result,
            // so all UI work inside it goes through myViewHandler rather than touching views
            // directly.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    try {
                        // A null bitmap shows the save-failed text, because this path has no
                        // wallpaper-specific failure string.
                        if (bitmap == null) {
                            myViewHandler.setMsgShowToast(getString(R.string.toast_savePics_failed));
                        } else {
                            boolean isSuccess = false;
                            try {
                                // The busy flag and the dialog cover only the setBitmap call; the
                                // finally block clears the flag and hides the dialog whether or
                                // not setBitmap threw, and the success toast is sent only after
                                // that.
                                isSettingWallpaper = true;
                                myViewHandler.setMsgShowProgressdialog("Setting Wallpaper", "Please Wait...");
                                WallpaperManager instance = WallpaperManager.getInstance(ActivityImage.this);
                                instance.setBitmap(bitmap);
                                isSuccess = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                isSettingWallpaper = false;
                                myViewHandler.setMsgDismissProgressdialog();
                            }
                            if (isSuccess) {
                                myViewHandler.setMsgShowToast("Set Wallpaper Success!");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                }
            }, CallerThreadExecutor.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs mounted external storage and the WRITE_EXTERNAL_STORAGE permission. If the permission
     * is missing, it records the save as the caller and asks for it, and savePic runs later from
     * onRequestPermissionsResult. Otherwise savePic runs at once.
     */
    public void savePicToSDCard() {
        try {
            isSavingPicToSDCard = true;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                int write_external_storage_permission_status = ContextCompat.checkSelfPermission(ActivityImage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Any result other than PERMISSION_GRANTED leads to a request, and this call
                // returns without saving.
                if (write_external_storage_permission_status != PackageManager.PERMISSION_GRANTED) {
                    request_permission_storge_from = REQUEST_PERMISSION_STORGE_FROM_SAVEPIC;
                    ActivityCompat.requestPermissions(ActivityImage.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_STORGE);
                } else {
                    savePic();
                }
            } else {
                myViewHandler.setMsgShowToast("No Sdcard found!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs as soon as savePic returns or the permission request is sent, so the flag is
            // set only while this method itself runs.
            isSavingPicToSDCard = false;
        }
    }

    /**
     * Saves the image as Pictures/<mFileName>.jpg. It first looks for Fresco's encoded disk cache
     * file and copies those bytes unchanged. Otherwise it fetches the decoded bitmap and writes it
     * as a JPEG at quality 100. After either path it asks the media scanner to index the file.
     */
    private void savePic() {
        try {
            myViewHandler.setMsgShowProgressdialog("Save Wallpaper", "Saving wallpaper,Please wait...");
            final String storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            final String storeFileName = mFileName + ".jpg";
            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            // The target file is created empty before either path writes to it, and an existing
            // file with the same name is overwritten.
            File file = new File(storePath, storeFileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            Uri uri = Uri.parse(iyp(ActivityImage.this, mFileName + ".jpg", MyDatas.mainServerID));

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .build();

            // The encoded cache key is built from the same URI and request as the view's load, so
            // a finished big image is normally found here and copied without a new download.
            File cacheFile = getCachedImageOnDisk(MyFrecoCacheKey.getInstance(ActivityImage.this.getPackageName()).getEncodedCacheKey(imageRequest, this));
            if (cacheFile != null) {
                try (FileInputStream fileInputStream = new FileInputStream(cacheFile);//读取文件数据
                     FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int byteRead = 0;
                    // Copies in 1 KB chunks until read returns -1 at end of file; a 2500-byte file
                    // takes three reads of 1024, 1024 and 452 bytes.
                    while ((byteRead = fileInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, byteRead);
                    }
                }

                //通知系统相册刷新
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                intent.setData(contentUri);
                // ACTION_MEDIA_SCANNER_SCAN_FILE with the file URI asks the system to add the new
                // image to the gallery.
                sendBroadcast(intent);
                myViewHandler.setMsgShowToast(getString(R.string.toast_savewallpaper_success));
            } else {
                // This path runs only on a disk cache miss; the bitmap arrives later in the
                // subscriber callback, which writes the file, scans it and shows its own toast.
                DataSource<CloseableReference<CloseableImage>>
                        dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);

                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(Bitmap srcbmp) {
                        if (srcbmp == null) {
                            myViewHandler.setMsgShowToast(getString(R.string.toast_savePics_failed));
                            return;
                        }
                        File appDir = new File(Environment.getExternalStorageDirectory(), "DemoStudio");
                        if (!appDir.exists()) {
                            appDir.mkdir();
                        }
                        File file = new File(storePath, storeFileName);
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            // Quality 100 is the highest JPEG setting, so this re-encodes the
                            // decoded pixels rather than keeping the downloaded bytes.
                            srcbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();

                            //通知系统相册刷新
                            Intent intent = new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(file);
                            intent.setData(contentUri);
                            sendBroadcast(intent);

                            myViewHandler.setMsgShowToast(getString(R.string.toast_savewallpaper_success));
                        } catch (IOException e) {
                            e.printStackTrace();
                            myViewHandler.setMsgShowToast(getString(R.string.toast_savePics_failed));
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {

                    }
                }, CallerThreadExecutor.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
            myViewHandler.setMsgShowToast(getString(R.string.toast_savePics_failed));
        } finally {
            // Sends the dismiss on every path, including the decode path, where it fires before
            // the subscriber callback has written the file.
            myViewHandler.setMsgDismissProgressdialog();
        }
    }

    /**
     * Mirrors savePicToSDCard for sharing: with mounted storage and the write permission it calls
     * share at once, otherwise it records the share as the caller and asks for the permission;
     * with storage unmounted it does nothing and shows no toast.
     */
    public void sharePic() {
        try {
            isSharingPic = true;

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                int write_external_storage_permission_status = ContextCompat.checkSelfPermission(ActivityImage.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (write_external_storage_permission_status != PackageManager.PERMISSION_GRANTED) {
                    request_permission_storge_from = REQUEST_PERMISSION_STORGE_FROM_SHARE;
                    ActivityCompat.requestPermissions(ActivityImage.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_STORGE);
                } else {
                    share();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isSharingPic = false;
        }
    }

    /**
     * Builds an ACTION_SEND intent with a subject and text, then fetches the decoded bitmap,
     * writes it to Pictures/<mFileName>.jpg, and attaches the written file as EXTRA_STREAM before
     * opening a chooser titled with the activity title.
     */
    public void share() {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);

            String msg = "I would like to share this with you...";
            intent.putExtra(Intent.EXTRA_SUBJECT, "share");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            // FLAG_ACTIVITY_NEW_TASK lets the target app start in its own task; the chooser built
            // from this intent starts from this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri = Uri.parse(iyp(ActivityImage.this, mFileName + ".jpg", MyDatas.mainServerID));

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .build();

            final String storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            final String storeFileName = mFileName + ".jpg";
            File appDir = new File(storePath);
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            File file = new File(storePath, storeFileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            // The intent is final so the callback can add the image type and the stream to it once
            // the file exists.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap srcbmp) {
                    if (srcbmp == null) {
                        myViewHandler.setMsgShowToast("Share wallpaper failed.");
                        return;
                    }
                    File appDir = new File(Environment.getExternalStorageDirectory(), "DemoStudio");
                    if (!appDir.exists()) {
                        appDir.mkdir();
                    }
                    File file = new File(storePath, storeFileName);
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        srcbmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();

                        // The chooser opens only if the file was actually written; an IOException
                        // shows the share-failed toast instead.
                        if (file.exists() && file.isFile()) {
                            intent.setType("image/*");
                            Uri contentUri = Uri.fromFile(file);
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivity(Intent.createChooser(intent, getTitle()));

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        myViewHandler.setMsgShowToast("Share wallpaper failed.");
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                }
            }, CallerThreadExecutor.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
            myViewHandler.setMsgShowToast("Share wallpaper failed.");
        }
    }

    /**
     * Returns the file behind Fresco's main disk cache entry for the key, or null when the key is
     * null or has no entry, so callers can fall back to decoding or skip timing.
     */
    public static @Nullable
    File getCachedImageOnDisk(CacheKey cacheKey) {
        File localFile = null;
        if (cacheKey != null && ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
            // The cast relies on the main file cache returning file-backed resources; the file is
            // the cached encoded image as downloaded.
            FileBinaryResource resource = (FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
            localFile = resource.getFile();
        }
        return localFile;
    }

    /**
     * Keeps each message's payload (percent, dialog title and text, toast text) in its own fields.
     * Each setMsg method stores the values and then sends a message with no contents, and
     * handleMessage reads the fields on the main thread.
     */
    class MyViewHandler extends Handler {
        static final int MSG_UPDATE_PROGRESS_TXT = 0;
        static final int MSG_SHOW_PROGRESSDIALOG = 1;
        static final int MSG_DISMISS_PROGRESSDIALOG = 2;
        static final int MSG_SHOW_TOAST = 3;

        int mProgressPercent = 0;
        String mDialogTitle = "";
        String mDialogMSG = "";
        String mToastMSG = "";

        /**
         * Rounds to two decimals by scaling by 100, rounding to an int and scaling back; 3.14159
         * becomes 314 and then 3.14, and 2.675 gives 267.5 before rounding.
         */
        public float formatFloatTo2(float f) {
            float mFloat = 0;
            try {
                int mInt = Math.round(f * 100);
                mFloat = (float) (mInt / 100.0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mFloat;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS_TXT:
                    try {
                        mLoadingProgressTxt.setText(mProgressPercent + "%");

                        // On reaching 100 percent the loading text and spinner are hidden and the
                        // image is zoomed to bigScale around the screen center, animated.
                        if (mProgressPercent >= 100) {
                            mLoadingProgressTxt.setVisibility(View.GONE);
                            mLoadingProgress.setVisibility(View.GONE);

                            mBigImageView.getAttacher().setScale(bigScale, screenWidthPIX / 2, screenHeightPIX / 2, true);
                            /**自动切换服务器地址
                             * 测速模式下，统计实际从网络下载的图片的下载速度
                             * */
                            if (Config.is_test_servers > 0 && MyDatas.inTestServerMode && isNeverDownload) {
                                // Time is measured from downloadBeginTime, set before the load
                                // started, to this moment, so it also includes decoding and the
                                // delay of this message.
                                downloadFinishTime = System.currentTimeMillis();
                                if (key != null) {
                                    File cacheFile = getCachedImageOnDisk(key);

                                    if (cacheFile != null) {
                                        // Totals add up across images: time in seconds from
                                        // milliseconds (2350 ms adds 2.35) and size in KB from the
                                        // cached file length (204800 bytes adds 200.00), each
                                        // rounded to two decimals.
                                        MyDatas.totalDownloadTime += (downloadFinishTime - downloadBeginTime) / 1000.0f;
                                        MyDatas.totalDownloadTime = formatFloatTo2(MyDatas.totalDownloadTime);
                                        MyDatas.totalDownloadSize += cacheFile.length() / 1024.0f;
                                        MyDatas.totalDownloadSize = formatFloatTo2(MyDatas.totalDownloadSize);

                                        // An image is counted only when both totals are positive;
                                        // on every third counted image the speed of the server
                                        // being tested is computed as KB per second.
                                        if (MyDatas.totalDownloadTime > 0 && MyDatas.totalDownloadSize > 0) {
                                            MyDatas.testImageCount += 1;
                                            //每3张图片计算一次下载速度
                                            if (MyDatas.testImageCount % 3 == 0) {
                                                // Only serverIDx 0 and 1 store a speed: for example
                                                // 600 KB over 1.5 s gives 400 KB/s. Both branches
                                                // then reset the totals so the next server starts
                                                // from zero.
                                                switch (MyDatas.serverIDx) {
                                                    case 0:
                                                        MyDatas.downloadSpeedServer1 = MyDatas.totalDownloadSize / MyDatas.totalDownloadTime;

                                                        MyDatas.totalDownloadSize = 0;
                                                        MyDatas.totalDownloadTime = 0;
                                                        break;
                                                    case 1:
                                                        MyDatas.downloadSpeedServer2 = MyDatas.totalDownloadSize / MyDatas.totalDownloadTime;

                                                        MyDatas.totalDownloadSize = 0;
                                                        MyDatas.totalDownloadTime = 0;
                                                        break;

                                                }
                                                // Moves on to the next server. With at least two
                                                // servers, index 1 makes the second server the main
                                                // server for the next three images, and index 2 ends
                                                // test mode.
                                                MyDatas.serverIDx += 1;
                                                if (MyDatas.mServers != null && MyDatas.mServers.size() > 1) {
                                                    // After both servers are measured, the one with the
                                                    // higher speed becomes mainServerID and is saved to
                                                    // shared preferences; equal speeds choose the second
                                                    // server.
                                                    if (MyDatas.serverIDx == 2) {
                                                        MyDatas.inTestServerMode = false;
                                                        if (MyDatas.downloadSpeedServer1 > MyDatas.downloadSpeedServer2) {
                                                            MyDatas.serverIDx = 0;
                                                            MyDatas.mainServerID = MyDatas.mServers.get(MyDatas.serverIDx);
                                                        } else {
                                                            MyDatas.serverIDx = 1;
                                                            MyDatas.mainServerID = MyDatas.mServers.get(MyDatas.serverIDx);
                                                        }
                                                        MySharedPreferences.getInstance(ActivityImage.this).setMainServer(MyDatas.mainServerID);
                                                    } else if (MyDatas.serverIDx < MyDatas.mServers.size()) {
                                                        if (MyDatas.serverIDx <= 1)
                                                            MyDatas.mainServerID = MyDatas.mServers.get(MyDatas.serverIDx);
                                                    } else {
                                                        // Test mode also ends when the index passes the list
                                                        // size or when fewer than two servers exist; in
                                                        // those cases mainServerID is left as it is.
                                                        MyDatas.inTestServerMode = false;
                                                    }
                                                } else {
                                                    MyDatas.inTestServerMode = false;
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_SHOW_PROGRESSDIALOG:
                    try {
                        // The dialog is created once, not cancelable by touching outside, but
                        // cancelable by back. Later show requests reuse it, so they keep the title
                        // and text of the first request.
                        if (mProgressDialog == null) {
                            mProgressDialog = ProgressDialog.show(ActivityImage.this, mDialogTitle, mDialogMSG, false, true);
                        } else if (!mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_DISMISS_PROGRESSDIALOG:
                    try {
                        // Dismissing is a no-op when no dialog exists or it is already hidden, so
                        // extra dismiss messages are harmless.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_SHOW_TOAST:
                    try {
                        Toast.makeText(ActivityImage.this, mToastMSG, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Called from MyAnimationDrawable with a percent from 0 to 100; only the latest stored
         * value is shown when the message is handled.
         */
        public void setMsgUpdateProgressTxt(int progress) {
            mProgressPercent = progress;
            sendEmptyMessage(MSG_UPDATE_PROGRESS_TXT);
        }

        public void setMsgShowProgressdialog(String title, String msg) {
            mDialogTitle = title;
            mDialogMSG = msg;
            sendEmptyMessage(MSG_SHOW_PROGRESSDIALOG);
        }

        public void setMsgDismissProgressdialog() {
            sendEmptyMessage(MSG_DISMISS_PROGRESSDIALOG);
        }

        /**
         * The toast text is read when the message is handled, not when it is sent.
         */
        public void setMsgShowToast(String msg) {
            mToastMSG = msg;
            sendEmptyMessage(MSG_SHOW_TOAST);
        }
    }

    /**
     * Resumes the action stored in request_permission_storge_from when the storage permission is
     * granted; any other result only shows the need-permission toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_STORGE) {
            // An interrupted request delivers no results, and counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // The saved value picks the action; savePic and share run here without their busy
                // flags, which were already cleared when the request was sent.
                switch (request_permission_storge_from) {
                    case REQUEST_PERMISSION_STORGE_FROM_SAVEPIC:
                        savePic();
                        break;
                    case REQUEST_PERMISSION_STORGE_FROM_SHARE:
                        share();
                        break;
                }

            } else {
                myViewHandler.setMsgShowToast(getString(R.string.toast_need_save_permission));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (myADs != null) {
            myADs.destroyADs();
        }
        // shutdown stops new tasks but lets any queued favorite writes finish, so a click made
        // just before closing is still stored.
        mFavoriteExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Fresco sets the progress bar drawable's level as the image loads, so this subclass uses
     * level changes as its progress callback while keeping the normal drawable behavior through
     * super.
     */
    class MyAnimationDrawable extends AnimationDrawable {
        @Override
        protected boolean onLevelChange(int level) {
            // Drawable levels run from 0 to 10000, so dividing by 100 and truncating gives a
            // percent from 0 to 100; level 4550 becomes 45.
            final int percent = (int) (((float) level / 100));
            // A level under 99 percent means the image loaded in visible stages, which marks it
            // for the speed test; the flag is never set back to false.
            if (!isNeverDownload && percent < 99)
                isNeverDownload = true;
            myViewHandler.setMsgUpdateProgressTxt(percent);
            return super.onLevelChange(level);
        }
    }
}
