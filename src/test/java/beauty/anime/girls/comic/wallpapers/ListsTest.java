/*
 * Robolectric tests of the list screens opened from the main screen's menu: search, favourites,
 * bonus wallpapers and other apps. Each list screen holds a FragmentBase in fragment_layout. open
 * builds the screen from the intent the main screen started and waits until that fragment's grid
 * has an adapter, after which shown() reads the filenames on the page. Results from the picture
 * screen are fed back with receiveResult, the way the platform would return them. Thread snapshots
 * taken before an action and leftSince afterwards check that fetch threads end.
 */
package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppCase {

    /** Types words into the search dialog that is showing and presses OK. */
    static void search(String words) {
        // Takes the latest AlertDialog, which must be the search dialog with an EditText as its
        // view; idling after OK runs whatever the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(words);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    /**
     * Builds and sets up any FragmentActivity from the intent, then returns the FragmentBase in
     * fragment_layout once its grid has an adapter; the cast fails if the screen holds another
     * fragment type.
     */
    static <T extends FragmentActivity> FragmentBase open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        FragmentBase fragment = (FragmentBase) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        waitFor("the list", () -> fragment.mThumbsGrid.getAdapter() != null);
        return fragment;
    }

    @Test
    public void searchListsTheWallpapersWhoseTitlesMatchAnyWord() throws Exception {
        ActivityTabMain main = startMain();
        Set<Thread> before = threads();
        shadowOf(main).clickMenuItem(R.id.action_search);
        // A title matching either word counts, giving 22 results; the first page shows eight of
        // them.
        search("Cherry, Moon");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), intent.getComponent().getClassName());
        FragmentBase results = open(ActivitySearch.class, intent);
        assertEquals(22, results.totalCounts);
        assertEquals(Arrays.asList("b0205", "w0118", "w0108", "w0098", "w0088", "w0078", "w0068", "w0059"), shown(results));
        // Both the search's count and its page come from worker threads, which must all end.
        waitFor("the search threads to end", () -> leftSince(before).isEmpty());

        main.mFragmentNew.mBtnSearch.performClick();
        // A lone short word is rejected with the incorrect-input toast, and no search screen
        // starts.
        search(" a ");
        assertEquals(main.getString(R.string.search_input_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchKeepsFiveWordsAndFindsNothingForNoMatch() throws Exception {
        startMain();
        // Six words are passed but five are kept, and 60 rows match those.
        Intent six = new Intent().putExtra("keywords", "Red Blue Golden Silver Night Cherry");
        assertEquals(60, open(ActivitySearch.class, six).totalCounts);
        // Words that match no title give nothing to wait on, so the test sleeps and idles before
        // reading zero rows and an empty page.
        ActivitySearch screen = Robolectric.buildActivity(ActivitySearch.class, new Intent().putExtra("keywords", "zz,y")).setup().get();
        FragmentBase none = (FragmentBase) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        Thread.sleep(300);
        idleFor(100);
        assertEquals(0, none.totalCounts);
        assertEquals(0, shown(none).size());
    }

    @Test
    public void favouritesListTheMarkedAndCloseWhenTheLastIsCleared() throws Exception {
        ActivityTabMain main = startMain();
        // The marks are written straight into the database, so the favourites screen has to read
        // them from there.
        MyDatabase.getInstance(main).setFavoriteByFileName("w0050", "1");
        MyDatabase.getInstance(main).setFavoriteByFileName("w0007", "1");
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        Intent intent = shadowOf(main).getNextStartedActivity();
        FragmentBase favorites = open(ActivityFavorite.class, intent);
        // The list shows w0050 before w0007.
        waitFor("the marked wallpapers", () -> shown(favorites).equals(Arrays.asList("w0050", "w0007")));
        Activity screen = favorites.getActivity();
        // Each pass opens the top favourite, clears its star on the picture screen and feeds the
        // result back; the list shrinks by one, and at zero the screen finishes.
        for (int left = 1; left >= 0; left--) {
            favorites.mThumbsGrid.performItemClick(null, 0, 0);
            Intent request = shadowOf(screen).getNextStartedActivity();
            ActivityImage image = Robolectric.buildActivity(ActivityImage.class, request).setup().get();
            image.findViewById(R.id.image_activity_btn_favorite_layout).performClick();
            waitFor("the cleared mark", () -> shadowOf(image).getResultCode() == ActivityBase.RESULT_CODE_SET_FAVORITE);
            shadowOf(screen).receiveResult(request, 2, shadowOf(image).getResultIntent());
            assertEquals(left, shown(favorites).size());
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRecreatedListScreenKeepsOneList() throws Exception {
        startMain();
        for (Class<? extends FragmentActivity> screen : Arrays.asList(ActivityBonus.class, ActivityFavorite.class, ActivitySearch.class)) {
            // Recreating after setup must leave exactly one fragment, not a second one added on
            // top of the restored one.
            FragmentActivity activity = Robolectric.buildActivity(screen, new Intent().putExtra("keywords", "Cherry")).setup().recreate().get();
            assertEquals(screen.getSimpleName(), 1, activity.getSupportFragmentManager().getFragments().size());
        }
    }

    @Test
    public void moreWallpapersAsksForARatingThenListsTheBonusByRatings() throws Exception {
        ActivityTabMain main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_more_wallpapers);
        // The first click shows a rating dialog; OK opens the app's store page and records the
        // rating.
        idleFor(0);
        android.support.v7.app.AlertDialog rating = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("market://details?id=beauty.anime.girls.comic.wallpapers", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(MySharedPreferences.getInstance(main).getIsRatingBonus());

        // With the rating recorded, the same menu item now goes straight to the bonus list.
        shadowOf(main).clickMenuItem(R.id.action_more_wallpapers);
        Intent intent = shadowOf(main).getNextStartedActivity();
        FragmentBase bonus = open(ActivityBonus.class, intent);
        List<String> expected = new ArrayList<>(Arrays.asList("b0201", "b0202", "b0203", "b0204", "b0205", "b0206"));
        // Expected order is by the server's ratings, highest first.
        expected.sort((a, b) -> server.ratings(b) - server.ratings(a));
        waitFor("the bonus wallpapers", () -> shown(bonus).equals(expected));
    }

    @Test
    public void moreAppsListsTheOtherAppsAndFollowsInstalls() throws Exception {
        ActivityTabMain main = startMain();
        Set<Thread> before = threads();
        shadowOf(main).clickMenuItem(R.id.action_more_apps);
        ActivityController<ActivityMoreApps> controller = Robolectric.buildActivity(ActivityMoreApps.class, shadowOf(main).getNextStartedActivity());
        List<Thread> changedOn = new ArrayList<>();
        // The list is replaced before setup with one that records the thread of every add or
        // addAll, so the test can show that the adapter's data changes only on the main looper.
        controller.get().mAppUnits = new ArrayList<MyAppUnit>() {
            @Override
            public boolean add(MyAppUnit unit) {
                changedOn.add(Thread.currentThread());
                return super.add(unit);
            }

            @Override
            public boolean addAll(Collection<? extends MyAppUnit> units) {
                changedOn.add(Thread.currentThread());
                return super.addAll(units);
            }
        };
        ActivityMoreApps apps = controller.setup().get();
        ListView list = apps.findViewById(R.id.list_more_apps);
        // Both the adapter count and the laid-out child count must reach three, so rows exist to
        // click.
        waitFor("the apps", () -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
        // the list under the adapter changes on the main thread only, and the fetch thread ends
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(changedOn));
        waitFor("the fetch thread to end", () -> leftSince(before).isEmpty());
        assertEquals("Anime Quiz", ((MyAppUnit) list.getAdapter().getItem(0)).appName);
        // Each app's icon is fetched from the server.
        waitFor("the icons", () -> server.hits("s0/icons/com.example.anime.quiz.png") >= 1
                && server.hits("s0/icons/com.example.live.wallpapers.png") >= 1);

        // The button of an app that is not installed opens its store page.
        list.getChildAt(0).findViewById(R.id.installedButton).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.anime.quiz"), shadowOf(apps).getNextStartedActivity().getData());

        PackageInfo quiz = new PackageInfo();
        quiz.packageName = "com.example.anime.quiz";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(quiz);
        // as Android delivers it, with the registering activity as the context (Robolectric hands another)
        apps.receiver.onReceive(apps, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.anime.quiz")));
        // Idles inside the wait so that what the receiver posted runs; the first row must then
        // show OPEN.
        waitFor("the Open button", () -> {
            idleFor(50);
            return apps.mAppUnits.get(0).installed == ActivityMoreApps.OPEN;
        });
    }
}
