/*
 * Opens wps.db at MyDatabase.DATABASE_VERSION through one shared helper. onCreate builds the wps
 * and feature tables with the same columns, all text except the integer primary key _id, so counts
 * and icheck are stored as text. A version increase runs onUpgrade, which drops both tables and
 * recreates them empty, so stored favorites are lost.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static MySQLiteHelper mInstance = null;
    public MySQLiteHelper(Context context) {
        super(context, MyDatabase.DB_FILENAME, null, MyDatabase.DATABASE_VERSION);
    }

    /**
     * Synchronized so threads calling at the same time the first time share one helper; the first
     * context is kept.
     */
    public static synchronized MySQLiteHelper getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new MySQLiteHelper(context);
        }

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlCreate = "CREATE TABLE IF NOT EXISTS " + MyDatabase.TABLE_NAME +
                " (" + MyDatabase.ROW_ID + " integer primary key," +
                MyDatabase.ROW_FILENAME + " text," +
                MyDatabase.ROW_TITLE + " text," +
                MyDatabase.ROW_DOWNLOADS + " text," +
                MyDatabase.ROW_RATINGS + " text," +
                MyDatabase.ROW_CATEGORY + " text," +
                MyDatabase.ROW_FAVORITE + " text," +
                MyDatabase.ROW_ICHECK + " text" +
                ");";

        String sqlCreateFeature = "CREATE TABLE IF NOT EXISTS " + MyDatabase.TABLE_FEATURE_NAME +
                " (" + MyDatabase.ROW_ID + " integer primary key," +
                MyDatabase.ROW_FILENAME + " text," +
                MyDatabase.ROW_TITLE + " text," +
                MyDatabase.ROW_DOWNLOADS + " text," +
                MyDatabase.ROW_RATINGS + " text," +
                MyDatabase.ROW_CATEGORY + " text," +
                MyDatabase.ROW_FAVORITE + " text," +
                MyDatabase.ROW_ICHECK + " text" +
                ");";

        db.execSQL(sqlCreate);
        db.execSQL(sqlCreateFeature);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped before onCreate because CREATE TABLE IF NOT EXISTS would otherwise
        // keep the old schema.
        db.execSQL("DROP TABLE IF EXISTS " + MyDatabase.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + MyDatabase.TABLE_FEATURE_NAME);
        onCreate(db);
    }
}
