/*
 * Prints a summary of the started main screen and renders it to a PNG, meant for a person to look
 * at rather than to assert on. It waits until the grid has eight children, the config is set and
 * every thumbnail's hierarchy holds an image, so the printout and picture show a finished first
 * page. thumb and thumbsShown look up each grid cell's thumb view.
 */
package beauty.anime.girls.comic.wallpapers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.WallpaperServer;

/**
 * The start command of the README: starts the stand-in server of stubs/, launches ActivityTabMain
 * under Robolectric, runs its loopers until the config has arrived and the first page shows, prints what the screen shows and saves a picture of it as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WallpaperServer server = WallpaperServer.start(WallpaperServer.PORT);
        ActivityTabMain activity = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        MyGridView grid = activity.mFragmentNew.mThumbsGrid;
        AppCase.waitFor("the first page", () -> grid.getChildCount() == 8 && MyDatas.configResult != null && thumbsShown(grid));
        System.out.println("Config: from server " + MyDatas.mainServerID + " of the servers that answered " + MyDatas.mServers);
        System.out.println("Progress dialog: " + (activity.mFragmentNew.myProgressDialog.isShowing() ? "showing" : "closed"));
        System.out.println("Database: top _id " + MyDatabase.getInstance(activity).getTopID(false) + " after the sync");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getMenu().size() + " menu items");
        SegmentTabLayout tabs = activity.findViewById(R.id.tl_4);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            System.out.println("Tab: " + tab.getText() + (tab.isSelected() ? " (chosen)" : ""));
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            MyWP wp = (MyWP) grid.getAdapter().getItem(i);
            // The uri is cut from the controller's toString; when the pattern finds none, "?" is
            // printed.
            Matcher uri = Pattern.compile("uri=([^,]*)").matcher(String.valueOf(thumb(grid, i).getController()));
            System.out.println("Thumbnail " + i + ": " + wp.filename + " from " + (uri.find() ? uri.group(1) : "?")
                    + (thumb(grid, i).getHierarchy().hasImage() ? ", shown" : ""));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // the first frame starts the thumbnails' fade-in
        // After a second of idling the fade-in has run its course, so the second draw into the
        // same bitmap shows the thumbnails fully.
        AppCase.idleFor(1000);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen saved: " + out.getPath());
        server.stop();
    }

    static ThumbDraweeView thumb(MyGridView grid, int i) {
        // Each grid cell must be a ViewGroup holding the thumb view; the cast fails otherwise.
        return ((ViewGroup) grid.getChildAt(i)).findViewById(R.id.thumb);
    }

    static boolean thumbsShown(MyGridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Returns false as soon as one cell has no image yet, and true for an empty grid.
            if (!thumb(grid, i).getHierarchy().hasImage()) return false;
        }
        return true;
    }
}
