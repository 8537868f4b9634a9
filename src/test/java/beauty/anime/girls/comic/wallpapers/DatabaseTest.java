package beauty.anime.girls.comic.wallpapers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppCase {

    @Test
    public void queriesKeepToTheConfigsIcheckRangeAndFavourites() {
        Context app = RuntimeEnvironment.getApplication();
        new ActivityBase().initCopyDBFile(app, 0);
        MyDatabase db = MyDatabase.getInstance(app);
        // before any config: icheck 0 only, 88 of the 116 bundled rows
        assertEquals(88, db.getCountsByCategory("All", false));
        assertEquals(0, db.getCountsByCategory("All", true));
        Config.is_bonus = -1;
        Config.is_pic = 1;
        assertEquals(116, db.getCountsByCategory("All", false));
        assertEquals(6, db.getCountsByCategory("All", true));
        assertEquals(2, db.getCountsByCategory("Comic", true));
        assertEquals("b0206", db.getWpssByCategory("All", true, "_id", "DESC", 0, 96).get(0).filename);

        db.setFavoriteByFileName("w0005", "1");
        db.setFavoriteByFileName("w0006", "1");
        assertEquals(2, db.getCountsFavorite());
        Config.is_pic = 0;
        assertEquals(1, db.getCountsFavorite());
        assertEquals("w0006", db.getWpssByFavorite("_id", "DESC", 0, 96).get(0).filename);
        db.setFavoriteByFileName("w0006", "");
        assertEquals(0, db.getCountsFavorite());
    }
}
