/*
 * Copies the bundled database into place and checks that MyDatabase's counts and lists follow
 * Config's permission fields. With no config only icheck-0 rows count, while is_bonus -1 with
 * is_pic 1 widens the range. It then checks that favourites keep to the same range. It also
 * checks, through Robolectric's CloseGuard errors, that the queries close their cursors.
 */
package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

public class DatabaseTest extends AppCase {

    @Test
    public void queriesKeepToTheConfigsIcheckRangeAndFavourites() {
        Context app = RuntimeEnvironment.getApplication();
        // The file has to be in place before the first getInstance opens the database.
        new ActivityBase().initCopyDBFile(app, 0);
        MyDatabase db = MyDatabase.getInstance(app);
        // before any config: icheck 0 only, 88 of the 116 bundled rows
        assertEquals(88, db.getCountsByCategory("All", false));
        assertEquals(0, db.getCountsByCategory("All", true));
        // Widening the range raises the total from 88 to 116 and the rows counted with true from 0
        // to 6.
        Config.is_bonus = -1;
        Config.is_pic = 1;
        assertEquals(116, db.getCountsByCategory("All", false));
        assertEquals(6, db.getCountsByCategory("All", true));
        assertEquals(2, db.getCountsByCategory("Comic", true));
        assertEquals("b0206", db.getWpssByCategory("All", true, "_id", "DESC", 0, 96).get(0).filename);

        // Favourites are set by filename: "1" marks a row and "" clears it, as the later calls
        // show.
        db.setFavoriteByFileName("w0005", "1");
        db.setFavoriteByFileName("w0006", "1");
        assertEquals(2, db.getCountsFavorite());
        // With is_pic 0 the favourite count falls to 1 and w0006 is the one left, so w0005 lies
        // outside that range.
        Config.is_pic = 0;
        assertEquals(1, db.getCountsFavorite());
        assertEquals("w0006", db.getWpssByFavorite("_id", "DESC", 0, 96).get(0).filename);
        db.setFavoriteByFileName("w0006", "");
        assertEquals(0, db.getCountsFavorite());

        // every query closes its cursor
        assertFalse(db.getIsFavoriteByFilename("w0006"));
        assertEquals("w0108", db.getWpssBySearch(new ArrayList<>(Arrays.asList("Cherry")), "_id", "DESC", 0, 96).get(0).filename);
        // A CloseGuard error whose trace holds a CursorWindow created inside MyDatabase means a
        // cursor was left open; errors from elsewhere are ignored.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String trace = Log.getStackTraceString(open);
            assertFalse(trace, trace.contains("CursorWindow") && trace.contains(MyDatabase.class.getName()));
        }
    }
}
