/*
 * Holds process-wide static state that many screens read and write: the main server's id, the
 * servers that replied, the flags for switching servers, the fetched config text, the current
 * category and the speed-test totals. The singleton instance only carries the application context,
 * which it uses to restore and save Config's permission fields through MySharedPreferences.
 * initApplication is meant to run before anything reads those fields. setNeed4Check saves them
 * once a new config has set them.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared by the whole process: the servers that answered, the main one, the speed test's
 * totals, and the permissions that the config grants.
 */
public class MyDatas {
    /**
     * Declared volatile so that the double-checked getInstance hands other threads a fully built
     * object.
     */
    private volatile static MyDatas mInstance = null;
    Context mContext;

    /**
     * The queries of MyDatabase keep to the config's icheck range.
     */
    public static final boolean QUERY_DB_BY_ICHECK = true;

    public static int mainServerID = 0;
    /**
     * The servers that answered the config request, in the order they answered. Three threads add
     * to it at once.
     */
    public static CopyOnWriteArrayList<Integer> mServers = new CopyOnWriteArrayList<>();
    public static int serverIDx = 0;
    public static boolean inTestServerMode = false;
    public static boolean needChangeMainServer = false;
    public static String configResult = null;
    public static String global_current_category = "All";

    // speed test: totals in seconds and kilobytes, and the speed of each slot in KB/s
    public static float totalDownloadTime = 0;
    public static float totalDownloadSize = 0;
    public static int testImageCount = 0;
    public static float downloadSpeedServer1 = 0;
    public static float downloadSpeedServer2 = 0;

    private MyDatas(Context context) {
        // Keeps the application context rather than the caller's, so a singleton that outlives an
        // activity does not keep that activity alive.
        mContext = context.getApplicationContext();
    }

    public static MyDatas getInstance(Context context) {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (null == mInstance) {
            synchronized (MyDatas.class) {
                if (null == mInstance) {
                    mInstance = new MyDatas(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Brings back what the app saved: the main server that the speed test chose (-1 means none)
     * and the category, pics and bonus permissions.
     */
    public void initApplication() {
        MySharedPreferences preferences = MySharedPreferences.getInstance(mContext);
        int savedServer = preferences.getMainServerID();
        // With nothing saved, mainServerID keeps its default of 0.
        if (savedServer != -1) {
            mainServerID = savedServer;
        }
        Config.is_category = preferences.getCategoryPermission();
        Config.is_pic = preferences.getPicsPermission();
        Config.is_bonus = preferences.getBonusPermission();
    }

    /**
     * Saves the permissions of the config that has just arrived.
     */
    public void setNeed4Check(ActivityBase activityBase) {
        MySharedPreferences preferences = MySharedPreferences.getInstance(activityBase);
        preferences.setCategoryPermission(Config.is_category);
        preferences.setPicsPermission(Config.is_pic);
        preferences.setBonusPermission(Config.is_bonus);
    }
}
