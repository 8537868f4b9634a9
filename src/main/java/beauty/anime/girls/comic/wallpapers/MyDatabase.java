/*
 * Serves as the single access point to the wallpaper table in wps.db. The constructor gets the
 * shared MySQLiteHelper and opens a writable database once. Every query or update then runs inside
 * a synchronized block on that one SQLiteDatabase, so calls from different threads run one at a
 * time. Reads build SQL by joining strings, and when MyDatas.QUERY_DB_BY_ICHECK is set they also
 * limit rows to an icheck range taken from Config. They group by filename so each file appears
 * once, and each paged list method has a count method with the same filters. Most failures are
 * printed and turned into 0, null or no change.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public class MyDatabase {
    /**
     * Volatile so the double-checked getInstance sees a fully built instance.
     */
    private volatile static MyDatabase mInstance = null;
    /**
     * Holds the context from the first creation only.
     */
    Context mContext;
    MySQLiteHelper mSQLiteHelper;
    /**
     * Opened once in the constructor, and also the lock object that guards all database access
     * below.
     */
    SQLiteDatabase mDB;

    /**
     * Passed to MySQLiteHelper; raising it makes onUpgrade drop and recreate both tables, which
     * discards stored rows.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DB_FILENAME = "wps.db";

    public static final String TABLE_NAME = "wps";
    public static final String ROW_ID = "_id";
    public static final String ROW_FILENAME = "filename";
    public static final String ROW_TITLE = "title";
    public static final String ROW_DOWNLOADS = "downloads";
    public static final String ROW_RATINGS = "ratings";
    public static final String ROW_CATEGORY = "category";
    public static final String ROW_FAVORITE = "favorite";
    public static final String ROW_ICHECK = "icheck";
    public static final String ROW_TAGS = "tags";

    /**
     * Created by MySQLiteHelper with the same columns as wps, but not queried in this class.
     */
    public static final String TABLE_FEATURE_NAME = "feature";

    /**
     * Opens the writable database at once, so the first call can create or upgrade wps.db on the
     * calling thread.
     */
    public MyDatabase(Context context) {
        mContext = context;
        mSQLiteHelper = MySQLiteHelper.getInstance(mContext);
        mDB = mSQLiteHelper.getWritableDatabase();
    }

    /**
     * Only the context of the first call is used; once the instance exists, later contexts are
     * ignored.
     */
    public static MyDatabase getInstance(Context context) {
        if (null == mInstance) {
            synchronized (MyDatabase.class) {
                if (null == mInstance) {
                    mInstance = new MyDatabase(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns the largest _id among bonus rows (icheck below zero) or among regular rows (icheck
     * zero or above). MAX over no rows yields one NULL row, which getInt reads as 0, so an empty
     * set gives 0, as does a failed query.
     */
    public int getTopID(boolean is_bonus) {
        synchronized (mDB) {
            try {
                String sqlGetTopID;
                if (is_bonus) {
                    sqlGetTopID = "SELECT MAX(_id) FROM wps where icheck < 0;";
                } else {
                    sqlGetTopID = "SELECT MAX(_id) FROM wps where icheck >= 0;";
                }

                Cursor cursor = mDB.rawQuery(sqlGetTopID, null);
                // At most one row comes back, and the loop returns on it after closing the cursor.
                while (cursor.moveToNext()) {
                    int top = cursor.getInt(0);
                    cursor.close();
                    return top;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Inserts one wallpaper row from wP. Favorite and tag are not written, so a new row starts
     * with a NULL favorite, which the favorite queries treat as not favorite. insert reports
     * constraint failures through its return value, so a duplicate _id leaves the existing row
     * unchanged and raises no exception.
     */
    public void addWps(MyWP wP) {
        synchronized (mDB) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(ROW_ID, wP._id);
                cv.put(ROW_FILENAME, wP.filename);
                cv.put(ROW_TITLE, wP.title);
                cv.put(ROW_DOWNLOADS, wP.downloads);
                cv.put(ROW_RATINGS, wP.ratings);
                cv.put(ROW_CATEGORY, wP.category);
                cv.put(ROW_ICHECK, wP.icheck);
                mDB.insert(TABLE_NAME, null, cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks every row with wP's filename as favorite ("1") or not (empty string). The new value is
     * put into wP.favorite first, so the object changes even if the update then fails.
     */
    public void setFavorite(MyWP wP, boolean isFavorite) {
        String whereClause = ROW_FILENAME + " = ?";
        synchronized (mDB) {
            try {
                if (isFavorite) {
                    wP.favorite = "1";
                } else {
                    wP.favorite = "";
                }

                ContentValues cv = new ContentValues();
                cv.put(ROW_FAVORITE, wP.favorite);
                mDB.update(TABLE_NAME, cv, whereClause, new String[]{wP.filename});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes isFavorite as given to every row with that filename. Any non-empty string counts as
     * favorite for the LENGTH checks below, while an empty string or null clears it.
     */
    public void setFavoriteByFileName(String filename,String isFavorite) {
        String whereClause = ROW_FILENAME + " = ?";
        synchronized (mDB) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(ROW_FAVORITE, isFavorite);
                mDB.update(TABLE_NAME, cv, whereClause, new String[]{filename});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts distinct filenames in one category, or across all categories when category is "All".
     * It uses the same filters as getWpssByCategory, so page counts match the lists.
     */
    public int getCountsByCategory(String category, boolean is_bonus) {
        synchronized (mDB) {
            try {
                String sqlGetCounts = "SELECT COUNT(DISTINCT filename) FROM wps " +
                        "WHERE " + ROW_CATEGORY + " = ?";
                // String.valueOf turns a null category into the text "null", so a null category
                // matches only rows stored with that text.
                String[] args = new String[]{String.valueOf(category)};
                // For "All" the equality test becomes a fixed inequality with no placeholder, so
                // args must be null to match.
                if (null != category && category.equals("All")) {
                    sqlGetCounts = "SELECT COUNT(DISTINCT filename) " +
                            "FROM wps WHERE " + ROW_CATEGORY + " !=' nothing'";
                    args = null;
                }

                // With the flag set, bonus requests (non-null category and is_bonus) keep icheck
                // from Config.is_bonus to -1. All other requests move the upper bound to
                // Config.is_pic.
                if (MyDatas.QUERY_DB_BY_ICHECK) {
                    if (null != category && is_bonus) {
                        sqlGetCounts += " AND " + ROW_ICHECK + " BETWEEN " + Config.is_bonus + " and -1";
                    } else {
                        sqlGetCounts += " AND " + ROW_ICHECK + " BETWEEN " + Config.is_bonus + " and " + Config.is_pic + " ";
                    }
                }

                sqlGetCounts += " ;";

                try {
                    Cursor cursor = mDB.rawQuery(sqlGetCounts, args);
                    while (cursor.moveToNext()) {
                        int counts = cursor.getInt(0);
                        cursor.close();
                        return counts;
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Returns one page of wallpapers that carry only _id, filename and favorite; other fields keep
     * their MyWP defaults. It returns an empty list when nothing matches and null only when the
     * query throws.
     */
    public ArrayList<MyWP> getWpssByCategory(String category, boolean is_bonus,
                                             String orderBy, String sort, int offset, int limitNum) {
        synchronized (mDB) {
            try {
                String sql = "SELECT DISTINCT " + ROW_FILENAME + "," + ROW_ID + "," + ROW_FAVORITE + " FROM wps WHERE "
                        + ROW_CATEGORY + " = ? ";
                String[] args = new String[]{String.valueOf(category)};
                if (null != category && category.equals("All")) {
                    sql = "SELECT DISTINCT " + ROW_FILENAME + "," + ROW_ID + "," + ROW_FAVORITE + " FROM wps WHERE "
                            + ROW_CATEGORY + " !=' nothing' ";
                    args = null;
                }

                if (MyDatas.QUERY_DB_BY_ICHECK) {
                    if (null != category && is_bonus) {
                        sql += "AND " + ROW_ICHECK + " BETWEEN " + Config.is_bonus + " and -1 ";
                    } else {
                        sql += "AND " + ROW_ICHECK + " BETWEEN " + Config.is_bonus + " and " + Config.is_pic + " ";
                    }
                }

                // orderBy and sort are inserted as written, so they must be a column name and ASC
                // or DESC. LIMIT offset,count skips offset rows: offset 40 with limitNum 20
                // returns rows 41 to 60. GROUP BY filename keeps one row per file, so pages count
                // files, not rows.
                sql += "GROUP BY " + ROW_FILENAME + " " + "ORDER BY " + orderBy + " " + sort + " LIMIT " + offset + "," + limitNum + ";";
                Cursor cursor = mDB.rawQuery(sql, args);
                ArrayList<MyWP> list = new ArrayList<MyWP>();
                while (cursor.moveToNext()) {
                    MyWP wps = new MyWP();
                    // Columns are looked up by name because the select order is filename, _id,
                    // favorite.
                    wps._id = cursor.getInt(cursor.getColumnIndex(ROW_ID));
                    wps.filename = cursor.getString(cursor.getColumnIndex(ROW_FILENAME));
                    wps.favorite = cursor.getString(cursor.getColumnIndex(ROW_FAVORITE));
                    list.add(wps);
                }
                cursor.close();
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Counts distinct files whose title contains any of the first five keywords. An empty list
     * gives 0, and a null list throws inside the try and also gives 0.
     */
    public int getSearchResultCounts(ArrayList<String> keywords) {
        synchronized (mDB) {
            try {
                int nums = keywords.size();
                if (nums <= 0) {
                    return 0;
                }

                String sql = "SELECT COUNT(DISTINCT " + ROW_FILENAME + ") " +
                        "FROM wps WHERE (";

                // Unlike the category queries, search always uses the full Config.is_bonus to
                // Config.is_pic range.
                if (MyDatas.QUERY_DB_BY_ICHECK) {
                    sql = "SELECT COUNT(DISTINCT " + ROW_FILENAME + ") " +
                            "FROM wps WHERE " +
                            ROW_ICHECK + " BETWEEN " + Config.is_bonus + " AND " + Config.is_pic + " AND (";
                }

                ArrayList<String> args = new ArrayList<String>();
                // Keywords after the fifth are dropped. For ["cat", "sky"] the clause becomes
                // (title LIKE ? OR title LIKE ?) with args %cat% and %sky%, which matches titles
                // containing either word.
                for (int i = 0; i < nums && i < 5; i++) {
                    String keyword = keywords.get(i);
                    if (i == 0) {
                        sql += "title LIKE ?";
                    } else {
                        sql += " OR title LIKE ?";
                    }
                    args.add("%" + keyword + "%");
                }
                sql += ");";

                Cursor cursor = mDB.rawQuery(sql, args.toArray(new String[0]));
                if (null != cursor && cursor.moveToNext()) {
                    int counts = cursor.getInt(0);
                    cursor.close();
                    return counts;
                }
                if (null != cursor) cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Pages through the same matches that getSearchResultCounts counts, with the same five-keyword
     * limit. It returns null for an empty keyword list or a failed query, and otherwise a list
     * that may be empty.
     */
    public ArrayList<MyWP> getWpssBySearch(ArrayList<String> keywords, String orderBy,
                                           String sort, int offset, int limitNum) {
        synchronized (mDB) {
            try {
                int nums = keywords.size();
                if (nums <= 0) {
                    return null;
                }

                String sql = "SELECT DISTINCT " + ROW_FILENAME + "," + ROW_ID + "," + ROW_FAVORITE + " FROM wps WHERE (";

                if (MyDatas.QUERY_DB_BY_ICHECK) {
                    sql = "SELECT DISTINCT " + ROW_FILENAME + "," + ROW_ID + "," + ROW_FAVORITE + " FROM wps WHERE " +
                            ROW_ICHECK + " BETWEEN " + Config.is_bonus + " AND " + Config.is_pic + " AND (";
                }

                ArrayList<String> args = new ArrayList<String>();
                for (int i = 0; i < nums && i < 5; i++) {
                    String keyword = keywords.get(i);
                    if (i == 0) {
                        sql += "title LIKE ?";
                    } else {
                        sql += " OR title LIKE ?";
                    }
                    args.add("%" + keyword + "%");
                }
                // Closes the parenthesis opened in the base query, then groups, orders and pages
                // the same way as getWpssByCategory.
                sql += ") GROUP BY " + ROW_FILENAME + " " + "ORDER BY " + orderBy + " " + sort + " LIMIT " + offset + "," + limitNum;
                Cursor cursor = mDB.rawQuery(sql, args.toArray(new String[0]));
                ArrayList<MyWP> list = new ArrayList<MyWP>();
                while (cursor.moveToNext()) {
                    MyWP wps = new MyWP();
                    wps._id = cursor.getInt(cursor.getColumnIndex(ROW_ID));
                    wps.filename = cursor.getString(cursor.getColumnIndex(ROW_FILENAME));
                    wps.favorite = cursor.getString(cursor.getColumnIndex(ROW_FAVORITE));
                    list.add(wps);
                }
                cursor.close();
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Counts distinct files with a non-empty favorite value; NULL and "" both fail the LENGTH
     * test.
     */
    public int getCountsFavorite() {
        synchronized (mDB) {
            try {
                String sql = "SELECT COUNT(DISTINCT " + ROW_FILENAME + ") FROM wps WHERE LENGTH(" + ROW_FAVORITE + ") > 0";

                if (MyDatas.QUERY_DB_BY_ICHECK) {
                    sql = "SELECT COUNT(DISTINCT " + ROW_FILENAME + ") FROM wps WHERE LENGTH(" +
                            ROW_FAVORITE + ") > 0 AND icheck BETWEEN " + Config.is_bonus + " and " + Config.is_pic;
                }

                sql += " ;";

                Cursor cursor = mDB.rawQuery(sql, new String[]{});
                while (cursor.moveToNext()) {
                    int counts = cursor.getInt(0);
                    cursor.close();
                    return counts;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Lists one page of favorites with the same filters as getCountsFavorite. The flagged branch
     * rebuilds the whole statement, so a change to one branch must be copied to the other.
     */
    public ArrayList<MyWP> getWpssByFavorite(String orderBy, String sort,
                                             int offset, int limitNum) {
        synchronized (mDB) {
            try {
                String sql = "SELECT DISTINCT " + ROW_FILENAME + "," + ROW_ID + "," + ROW_FAVORITE + " FROM wps WHERE LENGTH(" + ROW_FAVORITE + ") >0 " +
                        "GROUP BY " + ROW_FILENAME + " " + "ORDER BY " + orderBy + " " + sort + " LIMIT " + offset + "," + limitNum;

                if (MyDatas.QUERY_DB_BY_ICHECK) {
                    sql = "SELECT DISTINCT " + ROW_FILENAME + "," + ROW_ID + "," + ROW_FAVORITE + " FROM wps WHERE " +
                            ROW_ICHECK + " BETWEEN " + Config.is_bonus + " and " + Config.is_pic + " AND " +
                            "LENGTH(" + ROW_FAVORITE + ")>0 " +
                            "GROUP BY " + ROW_FILENAME + " " + "ORDER BY " + orderBy + " " + sort + " LIMIT " + offset + "," + limitNum;
                }

                Cursor cursor = mDB.rawQuery(sql, null);
                ArrayList<MyWP> list = new ArrayList<MyWP>();
                while (cursor.moveToNext()) {
                    MyWP wps = new MyWP();
                    wps._id = cursor.getInt(cursor.getColumnIndex(ROW_ID));
                    wps.filename = cursor.getString(cursor.getColumnIndex(ROW_FILENAME));
                    wps.favorite = cursor.getString(cursor.getColumnIndex(ROW_FAVORITE));
                    list.add(wps);
                }
                cursor.close();

                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads favorite from every row with this filename and keeps the value of the last row
     * returned. Unlike the other methods it has no try, so a query failure reaches the caller.
     */
    public boolean getIsFavoriteByFilename(String filename) {
        synchronized (mDB) {
            String sql = "SELECT " + ROW_FAVORITE + " FROM wps WHERE " + ROW_FILENAME + " = ?";
            Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(filename)});
            String isFavorite = "";
            while (cursor.moveToNext()) {
                isFavorite = cursor.getString(cursor.getColumnIndex(ROW_FAVORITE));
            }
            cursor.close();

            // NULL and the empty string both mean not favorite.
            if (null != isFavorite && isFavorite.length() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Sets downloads on every row that shares mwps.filename; values are bound as strings to match
     * the text column.
     */
    public void updateAwpsDownloads(MyWP mwps) {
        synchronized (mDB) {
            try {
                String sqlUpdate = "UPDATE wps SET " + ROW_DOWNLOADS + " =? WHERE " + ROW_FILENAME + "=?";
                mDB.execSQL(sqlUpdate, new Object[]{String.valueOf(mwps.downloads), String.valueOf(mwps.filename)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets ratings and downloads in one statement, so both columns change together on every row
     * with that filename.
     */
    public void updateAwpsRatingsAndDownloads(MyWP mwps) {
        synchronized (mDB) {
            try {
                String sqlUpdate = "UPDATE wps SET " + ROW_RATINGS + " =?," +
                        ROW_DOWNLOADS + " =? WHERE " + ROW_FILENAME + "=?";
                mDB.execSQL(sqlUpdate, new Object[]{String.valueOf(mwps.ratings),
                        String.valueOf(mwps.downloads), String.valueOf(mwps.filename)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the URI's last path segment up to its first dot as a filename, so /wps/abc123.jpg
     * becomes abc123, then sets icheck to 999 on rows with that filename. A URI with no path
     * throws a NullPointerException, which the outer catch prints.
     */
    public void setFailedByUri(Uri uri) {
        try {
            String path = uri.getPath();
            int indexPath = path.lastIndexOf("/");
            if (indexPath != -1) {
                path = path.substring(indexPath + 1);
            }
            // Cutting at the first dot means a name like a.b.jpg becomes a.
            indexPath = path.indexOf(".");
            if (indexPath != -1) {
                path = path.substring(0, indexPath);
            }

            // The string work runs outside the lock; only the update holds it.
            synchronized (mDB) {
                try {
                    String sqlUpdate = "UPDATE wps SET " + ROW_ICHECK + " = 999 WHERE " + ROW_FILENAME + " =?";
                    mDB.execSQL(sqlUpdate, new Object[]{path});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
