/*
 * Robolectric tests of the full-picture screen. Each test starts the main screen, taps one of the
 * first eight thumbnails of the New tab through openImage, then drives a button or a touch
 * gesture. It checks the device side (toasts, wallpaper, saved files, broadcasts, result intents)
 * and also the per-filename counters kept by the test server. Position n on the first page is
 * filename w0120 minus n, so each test uses its own position and reads counters for its own
 * filename. grantStorage must run before a download or share click, because the screen reads the
 * storage state and permission when clicked. Thread sets taken with threads() before a click are
 * compared with leftSince afterwards to show that request threads end.
 */
package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImageScreenTest extends AppCase {

    /** Taps the thumbnail at position on the New tab and opens the screen that it asks for. */
    static ActivityImage openImage(ActivityTabMain main, int position) throws InterruptedException {
        MyGridView grid = main.mFragmentNew.mThumbsGrid;
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The grid click only records the intent under Robolectric; building ActivityImage from
        // that same intent is what opens the screen, with the extras the grid put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityImage image = Robolectric.buildActivity(ActivityImage.class, intent).setup().get();
        // The loading text turns GONE once the big picture is in, so callers can inspect the image
        // without racing the load.
        waitFor("the big picture", () -> image.mLoadingProgressTxt.getVisibility() == View.GONE);
        return image;
    }

    /**
     * Grants the write permission to the application and sets external storage to mounted or
     * removed; passing false reaches the no-storage branch while the permission stays granted.
     */
    static void grantStorage(boolean mounted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
    }

    /**
     * The path the screen is expected to write: the public Pictures directory, the filename and
     * ".jpg"; e.g. saved("w0118") is Pictures/w0118.jpg.
     */
    static File saved(String filename) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filename + ".jpg");
    }

    @Test
    public void theBigPictureLoadsZoomsAndFollowsPinchAndDrag() throws Exception {
        ActivityImage image = openImage(startMain(), 0);
        assertEquals("w0120", image.mFileName);
        assertTrue(image.mBigImageView.getHierarchy().hasImage());
        // At least one hit rather than exactly one, so a repeated fetch of the same picture does
        // not fail the test.
        assertTrue(server.hits("s" + MyDatas.mainServerID + "/wallpapers/w0120.jpg") >= 1);
        // Half a second of idling lets the zoom settle before its scale is compared with bigScale.
        idleFor(500);
        PhotoDraweeView.Attacher attacher = image.mBigImageView.getAttacher();
        assertEquals(ActivityBase.bigScale, attacher.getScale(), 0.01f);

        PhotoDraweeView view = image.mBigImageView;
        // A one-finger drag from x=160 to x=100 in two 30-pixel steps must move the picture left,
        // so the display rect's left edge has to drop.
        float left = attacher.getDisplayRect().left;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 130, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(attacher.getDisplayRect().left < left);

        float scale = attacher.getScale();
        // Fingers start 150 px either side of the centre and end 90 px either side, shrinking the
        // span from 300 to 180, so the scale must go down.
        pinch(view, t + 1000, 150, 90);
        assertTrue(attacher.getScale() < scale);
    }

    /** Two fingers that move from distance from apart to distance to apart. */
    static void pinch(View view, long t, float from, float to) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0; pointer 1 needs id 1 so the move events can tell the
        // two fingers apart.
        props[1].id = 1;
        // Five frames: first finger down, second finger down, halfway, end, second finger up; e.g.
        // from 150 to 90 gives 150, 150, 120, 90, 90.
        float[] distances = {from, from, (from + to) / 2, to, to};
        // The pointer-down and pointer-up actions carry index 1 in the action's pointer-index
        // bits, naming the second finger as the one that changes.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // Both fingers stay symmetric about x=160 at y=200, so only their spacing changes and
            // a pinch is all the detector sees.
            coords[0].x = 160 - distances[i];
            coords[1].x = 160 + distances[i];
            coords[0].y = coords[1].y = 200;
            // The first ACTION_DOWN must carry a single pointer; every later frame carries both.
            int count = i == 0 ? 1 : 2;
            // Events are spaced 100 ms apart starting at t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, actions[i], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void previewSetsTheWallpaperAndTellsTheServer() throws Exception {
        ActivityImage image = openImage(startMain(), 1);
        // Read before the click, so the wait below asks for exactly one more rating from this
        // preview.
        int ratings = server.ratings("w0119");
        image.findViewById(R.id.image_activity_btn_preview_layout).performClick();
        waitFor("the wallpaper", () -> "Set Wallpaper Success!".equals(ShadowToast.getTextOfLatestToast()));
        // Checks that the wallpaper manager really received a system bitmap, not only that the
        // toast appeared.
        assertNotNull(shadowOf(WallpaperManager.getInstance(image)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        waitFor("the server's count", () -> server.ratings("w0119") == ratings + 1);
    }

    @Test
    public void downloadSavesToPicturesScansAndTellsTheServer() throws Exception {
        ActivityImage image = openImage(startMain(), 2);
        grantStorage(true);
        int downloads = server.downloads("w0118");
        // Snapshot of live threads, so the end of the test can show that the download's request
        // thread has finished.
        Set<Thread> before = threads();
        image.findViewById(R.id.image_activity_btn_download_layout).performClick();
        waitFor("the saved toast", () -> image.getString(R.string.toast_savewallpaper_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved("w0118").length() > 0);
        // The first broadcast must be the media-scanner request whose data is the saved file's
        // URI.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved("w0118")), scan.getData());
        waitFor("the server's count", () -> server.downloads("w0118") == downloads + 1);
        waitFor("the request's thread to end", () -> leftSince(before).isEmpty());
    }

    @Test
    public void downloadWithoutStorageOrPermissionOnlyToasts() throws Exception {
        ActivityImage image = openImage(startMain(), 3);
        // Permission granted but storage removed: the click must stop at the no-sdcard toast and
        // write nothing.
        grantStorage(false);
        image.findViewById(R.id.image_activity_btn_download_layout).performClick();
        idleFor(0);
        assertEquals("No Sdcard found!", ShadowToast.getTextOfLatestToast());

        // Second case: storage mounted but permission denied, so the click must ask for the
        // permission under REQUEST_PERMISSION_STORGE.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        image.findViewById(R.id.image_activity_btn_download_layout).performClick();
        assertEquals(ActivityImage.REQUEST_PERMISSION_STORGE, shadowOf(image).getLastRequestedPermission().requestCode);
        // The test delivers the denied result itself; the screen must answer with the
        // need-permission toast.
        image.onRequestPermissionsResult(ActivityImage.REQUEST_PERMISSION_STORGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(0);
        assertEquals(image.getString(R.string.toast_need_save_permission), ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next assertion prove that a fresh toast follows the empty,
        // interrupted result.
        ShadowToast.reset();
        image.onRequestPermissionsResult(ActivityImage.REQUEST_PERMISSION_STORGE, new String[0], new int[0]); // interrupted
        idleFor(0);
        assertEquals(image.getString(R.string.toast_need_save_permission), ShadowToast.getTextOfLatestToast());
        // Neither path may write the w0117 file.
        assertFalse(saved("w0117").exists());
    }

    @Test
    public void shareWritesThePictureAndOpensAChooser() throws Exception {
        ActivityImage image = openImage(startMain(), 4);
        grantStorage(true);
        image.findViewById(R.id.image_activity_btn_share_layout).performClick();
        // The chooser may start after the click returns, so the test peeks until it appears before
        // taking it.
        waitFor("the chooser", () -> shadowOf(image).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped send intent must stream the Pictures file, and that file must be non-empty.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved("w0116")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(saved("w0116").length() > 0);
    }

    @Test
    public void theStarTogglesTheFavouriteAndReturnsItToTheGrid() throws Exception {
        ActivityTabMain main = startMain();
        ActivityImage image = openImage(main, 5);
        int ratings = server.ratings("w0115");
        Set<Thread> before = threads();
        image.findViewById(R.id.image_activity_btn_favorite_layout).performClick();
        // The screen reports the new mark through its result: code RESULT_CODE_SET_FAVORITE with
        // the extra favorite set to "1".
        waitFor("the result", () -> shadowOf(image).getResultCode() == ActivityBase.RESULT_CODE_SET_FAVORITE);
        Intent result = shadowOf(image).getResultIntent();
        assertEquals("1", result.getStringExtra("favorite"));
        assertTrue(MyDatabase.getInstance(image).getIsFavoriteByFilename("w0115"));
        waitFor("the server's count", () -> server.ratings("w0115") == ratings + 1);

        // Hands that result to the main screen as a return from this picture; the sixth row of the
        // grid (position 5) must then carry favorite "1".
        Intent request = new Intent(image.getIntent());
        shadowOf(main).receiveResult(request, ActivityBase.RESULT_CODE_SET_FAVORITE, result);
        assertEquals("1", main.mFragmentNew.myThumbsList.get(5).favorite);

        // A second click clears the mark locally, while the server's rating stays one above the
        // start, so only marking adds to it.
        image.findViewById(R.id.image_activity_btn_favorite_layout).performClick();
        waitFor("the mark cleared", () -> !MyDatabase.getInstance(image).getIsFavoriteByFilename("w0115"));
        assertFalse(image.mBtnFloatingFavorite.isSelected());
        assertEquals(ratings + 1, server.ratings("w0115"));
        // one thread stays for the screen's clicks on the star; the server's request ends with it
        waitFor("the other threads to end", () -> leftSince(before).size() == 1);
    }

    @Test
    public void theSpeedTestKeepsTheFasterServer() throws Exception {
        // Turns on the server speed-test mode through the config before the screen starts.
        config("is_test_servers", 1);
        ActivityTabMain main = startMain();
        waitFor("all servers", () -> MyDatas.mServers.size() == 3);
        int fast = MyDatas.mServers.get(0);
        // The first server in the list answers at once and the second gets 500 ms of delay, so the
        // second must lose the speed test.
        server.setDelay(MyDatas.mServers.get(1), 500);
        // a picture whose disk-cache file is not yet written when it shows is not counted, so the
        // six counted ones may need more of the page's eight
        for (int i = 0; i < 8 && MyDatas.inTestServerMode; i++) {
            // Opening pictures is what feeds the speed test; the loop stops early once test mode
            // has ended.
            openImage(main, i);
        }
        // When the test is over, the faster server is the main one, both in memory and in the
        // saved preferences.
        assertFalse(MyDatas.inTestServerMode);
        assertEquals(fast, MyDatas.mainServerID);
        assertEquals(fast, MySharedPreferences.getInstance(main).getMainServerID());
        int slow = 0;
        // Sums the slow server's hits over the page's eight wallpapers; at least three shows that
        // it was asked often enough to be timed.
        for (int i = 0; i < 8; i++) {
            slow += server.hits("s" + MyDatas.mServers.get(1) + "/wallpapers/" + main.mFragmentNew.myThumbsList.get(i).filename + ".jpg");
        }
        assertTrue(3 <= slow);
    }
}
