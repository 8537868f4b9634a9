/*
 * Robolectric tests of ActivityTabMain: first start, config from the servers, database sync,
 * paging on the three tabs, the exit dialog, and switching servers when one fails. After startMain
 * the New tab shows the first eight rows, newest first. The database holds 120 w rows and six b
 * rows, read in blocks of 96 (DBBeginIndex) and shown in pages of eight (pageIndex). The server
 * object counts hits per path and lets a test delay or take down a server by index; MyDatas holds
 * the shared server list, the main server and the flag that asks for a change.
 */
package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.flyco.tablayout.SegmentTabLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppCase {

    @Test
    public void startCopiesTheDatabaseAndShowsTabsAndTheNewestThumbnails() throws Exception {
        ActivityTabMain activity = startMain();
        // The bundled database is copied on first start, and the copy is recorded in the
        // preferences.
        assertTrue(MySharedPreferences.getInstance(activity).getIsInitCopyDBFile());
        SegmentTabLayout tabs = activity.findViewById(R.id.tl_4);
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        assertEquals(1, activity.mFragmentsViewPager.getCurrentItem());
        activity.mFragmentsViewPager.setCurrentItem(2); // as a swipe lands
        // Moving the pager moves the tab selection with it.
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());
        assertEquals(Arrays.asList("w0120", "w0119", "w0118", "w0117", "w0116", "w0115", "w0114", "w0113"),
                shown(activity.mFragmentNew));
        String main = "s" + MyDatas.mainServerID + "/thumbs/";
        // Thumbnails must be fetched from the main server's thumbs path, the first and the last on
        // the page.
        waitFor("the thumbnails from the main server", () -> server.hits(main + "w0120.jpg") >= 1 && server.hits(main + "w0113.jpg") >= 1);
    }

    @Test
    public void configFromTheFirstServerAndTheUpdateNoticeOpensTheMarket() throws Exception {
        config("update_ver", 5, "update_pkg", " ");
        ActivityTabMain activity = startMain();
        assertTrue(MyDatas.mServers.contains(MyDatas.mainServerID));
        // A good config sets Config.ok to 1 and fills the own-ads list with three entries.
        assertEquals(1, Config.ok);
        assertEquals(3, MyADs.myOwnADS.size());
        // Only after the progress dialog closes is the latest AlertDialog taken as the update
        // notice.
        waitFor("the progress dialog to close", () -> !activity.mFragmentNew.myProgressDialog.isShowing());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("market://details?id=beauty.anime.girls.comic.wallpapers",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noUpdateNoticeBelowTheVersionCode() throws Exception {
        startMain();
        // Without an update config, the latest AlertDialog is still the progress dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof MyProgressDialog);
    }

    @Test
    public void newWallpapersOfTheServerAreAddedAboveTheLocalTop() throws Exception {
        ActivityTabMain activity = startMain();
        // After the sync the local top _id is 120, and the new-rows request was made exactly once.
        assertEquals(120, MyDatabase.getInstance(activity).getTopID(false));
        assertEquals(1, server.hits("s" + MyDatas.mainServerID + "/db_sync_new_remote.php"));
    }

    @Test
    public void pagingMovesEightAtATimeAcrossBlocksOf96AndStopsAtTheLastShortPage() throws Exception {
        FragmentBase fragment = startMain().mFragmentNew;
        // Next and prev move by one page of eight: page 1 starts at w0112.
        fragment.mBtnNext.performClick();
        assertEquals(Arrays.asList("w0112", "w0111", "w0110", "w0109", "w0108", "w0107", "w0106", "w0105"), shown(fragment));
        fragment.mBtnPrev.performClick();
        assertEquals("w0120", shown(fragment).get(0));
        // Twelve nexts reach page 12, row 96, which opens the second block: DBBeginIndex 96, first
        // row w0024 (120 − 96).
        for (int i = 0; i < 12; i++) fragment.mBtnNext.performClick();
        assertEquals(96, fragment.DBBeginIndex);
        assertEquals("w0024", shown(fragment).get(0));
        // One prev goes to page 11, row 88, back in block 0, whose page starts at w0032.
        fragment.mBtnPrev.performClick();
        assertEquals(0, fragment.DBBeginIndex);
        assertEquals("w0032", shown(fragment).get(0));
        // Ten nexts from page 11 would pass page 15; next stops at the last page, so the extra
        // clicks change nothing.
        for (int i = 0; i < 10; i++) fragment.mBtnNext.performClick();
        // 126 rows: the sixteenth page holds the last six, and next stays there
        assertEquals(Arrays.asList("b0206", "b0205", "b0204", "b0203", "b0202", "b0201"), shown(fragment));
        fragment.mBtnNext.performClick();
        assertEquals(15, fragment.pageIndex);
    }

    @Test
    public void theBestTabRefreshesDownloadsOfTheComingRowsFromTheServer() throws Exception {
        ActivityTabMain activity = startMain();
        MyDatabase db = MyDatabase.getInstance(activity);
        // Takes the row with the fewest downloads and changes its count on the server only, so the
        // local value is stale until refreshed.
        String last = column(db, "SELECT filename FROM wps ORDER BY downloads ASC LIMIT 1");
        new URL("http://127.0.0.1:8470/s" + MyDatas.mainServerID + "/db_set_downloads.php?filename=" + last).openStream().close();
        ((SegmentTabLayout) activity.findViewById(R.id.tl_4)).getChildAt(1).performClick();
        FragmentBase best = activity.mFragmentBest;
        waitFor("the best page", () -> shown(best).size() == 8);
        // Paging forward on the Best tab makes it refresh the downloads of its coming rows; the
        // local value must end equal to the server's.
        for (int i = 0; i < 11; i++) best.mBtnNext.performClick();
        String expected = String.valueOf(server.downloads(last));
        waitFor("the refreshed downloads", () -> expected.equals(column(db, "SELECT downloads FROM wps WHERE filename='" + last + "'")));
    }

    /**
     * Holds db.mDB's monitor while querying and returns the first column of the first row, or null
     * when no row matches; the cursor closes on every path.
     */
    static String column(MyDatabase db, String sql) {
        synchronized (db.mDB) {
            try (Cursor c = db.mDB.rawQuery(sql, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }

    @Test
    public void theMainScreensThreadsEndWhenTheirWorkIsDone() throws Exception {
        ActivityTabMain activity = startMain();
        Set<Thread> before = threads();
        SegmentTabLayout tabs = activity.findViewById(R.id.tl_4);
        tabs.getChildAt(1).performClick();
        FragmentBase best = activity.mFragmentBest;
        waitFor("the best page", () -> shown(best).size() == 8);
        for (int i = 0; i < 11; i++) best.mBtnNext.performClick();
        tabs.getChildAt(2).performClick();
        activity.mFragmentRandom.mBtnNext.performClick();
        // The count before recreate lets the wait tell a new config request from the first one.
        int asked = server.hits("s0/config_alpha.json");
        activity.recreate(); // turned, the screen asks every server again, loads its page and looks up the own ads
        waitFor("the servers asked again", () -> server.hits("s0/config_alpha.json") > asked);
        // The Best paging, the random page and the recreated screen's requests must all leave no
        // thread running.
        waitFor("no thread left behind", () -> leftSince(before).isEmpty());
    }

    @Test
    public void randomShowsANewRandomPage() throws Exception {
        ActivityTabMain activity = startMain();
        ((SegmentTabLayout) activity.findViewById(R.id.tl_4)).getChildAt(2).performClick();
        FragmentBase random = activity.mFragmentRandom;
        waitFor("a random page", () -> shown(random).size() == 8);
        List<String> first = new ArrayList<>(shown(random));
        random.mBtnNext.performClick();
        // Waits for a full page that differs from the first.
        waitFor("another random page", () -> shown(random).size() == 8 && !shown(random).equals(first));
    }

    @Test
    public void backAsksBeforeExitingAndCancelKeepsTheApp() throws Exception {
        ActivityTabMain activity = startMain();
        // onKeyDown must consume the back key instead of letting it finish the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitFor("the exit dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_exit_message), dialog.getContentView().getText().toString());
        // The negative button closes the dialog and keeps the activity.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailingThumbnailMovesToTheNextServerAndReloadsThePage() throws Exception {
        FragmentBase fragment = startMain().mFragmentNew;
        int down = MyDatas.mainServerID;
        // The next server wraps around the list with modulo; e.g. with three servers and main at
        // index 2, the next is index 0.
        int next = MyDatas.mServers.get((MyDatas.mServers.indexOf(down) + 1) % MyDatas.mServers.size());
        server.setDown(down, true);
        // Page 1's thumbnails fail on the down server; w0105 is the last of that page, and it must
        // come from the next server while pageIndex stays 1.
        fragment.mBtnNext.performClick();
        waitFor("the page from the next server", () -> server.hits("s" + next + "/thumbs/w0105.jpg") >= 1);
        assertEquals(next, MyDatas.mainServerID);
        assertEquals(1, fragment.pageIndex);
    }

    @Test
    public void changeMainServerMovesAtMostThreeTimes() throws Exception {
        FragmentBase fragment = startMain().mFragmentNew;
        List<Integer> visited = new ArrayList<>();
        // Four change requests in a row: the first moves the main server, and the third and fourth
        // land on the same one, so at most three moves happen.
        for (int i = 0; i < 4; i++) {
            MyDatas.needChangeMainServer = true;
            fragment.changeMainServer();
            visited.add(MyDatas.mainServerID);
        }
        assertEquals(visited.get(2), visited.get(3));
        assertNotEquals(visited.get(0), visited.get(1));
        // Each call clears the change flag.
        assertFalse(MyDatas.needChangeMainServer);
    }

    @Test
    public void withNoServerAnsweringGetTagTriesFiveTimesAndTheBundledRowsShow() throws Exception {
        // With all three servers down, each one is asked for its config exactly five times.
        for (int i = 0; i < 3; i++) server.setDown(i, true);
        ActivityTabMain activity = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        waitFor("five tries of each server", () -> server.hits("s0/config_alpha.json") == 5
                && server.hits("s1/config_alpha.json") == 5 && server.hits("s2/config_alpha.json") == 5);
        waitFor("the progress dialog to close", () -> !activity.mFragmentNew.myProgressDialog.isShowing());
        assertNull(MyDatas.configResult);
        // Without the sync, the page shows the bundled rows, whose top is w0109.
        waitFor("the bundled rows", () -> shown(activity.mFragmentNew).size() == 8);
        assertEquals("w0109", shown(activity.mFragmentNew).get(0));
    }
}
