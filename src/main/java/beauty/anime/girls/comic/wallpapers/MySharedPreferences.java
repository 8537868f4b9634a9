/*
 * Wraps one private preferences file named shared behind a singleton created on first use. Each
 * setter writes one key through apply, which updates the in-memory values at once and saves to
 * disk in the background. Each getter returns a fixed default when the key was never written.
 * Stored values cover first-open time, premium status, the chosen server, rating prompt and bonus
 * flags, the database copy flag and three integer permission levels.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
    SharedPreferences mPreferences;
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private volatile static MySharedPreferences mInstance = null;
    private MySharedPreferences(Context context) {
        mPreferences = context.getSharedPreferences("shared", Context.MODE_PRIVATE);
    }

    public static MySharedPreferences getInstance(Context context) {
        if (null == mInstance) {
            synchronized (MySharedPreferences.class) {
                if (null == mInstance) {
                    mInstance = new MySharedPreferences(context);
                }
            }
        }
        return mInstance;
    }

    private String fistTimeUseApp = "fistTimeUseApp";

    private String showWPSs4Check = "showWPSs4Check";
    private String showWPSs4Check4USCountry = "showWPSs4Check4USCountry";
    private String showAD4Check = "showAD4Check";

    private String currentTime = "currentTime";
    private String premium = "premium";
    private String mainServer = "mainServer";
    private String hasShowedRatingDialog = "hasShowedRatingDialog";
    private String ratingBonus = "ratingBonus";
    private String topID = "topID";

    private String todayOpenDate = "todayOpenDate";
    private String spaceTime = "spaceTime";

    private String bonusTotalNums = "bonusTotalNums";
    private String bonusTodayNums = "bonusTodayNums";
    /**
     * The stored key carries a v1 suffix. Changing this string makes the flag read false again,
     * because the value under the old key is no longer looked up.
     */
    private String is_init_copy_db_file = "is_init_copy_db_filev1";

    /**
     * 首次打开本应用时间
     */
    public void saveFirstTimeOpenThisApp(long time) {
        // The time is stored under the key named by currentTime, which getFirstTimeOpenThisApp
        // reads back.
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putLong(currentTime, time);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getFirstTimeOpenThisApp() {
        // 0 means no first-open time has been saved.
        return mPreferences.getLong(currentTime, 0);
    }

    /**
     * 是否是付费用户
     */
    public void setIsPremium(boolean is) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(premium, is);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getIsPremium() {
        return mPreferences.getBoolean(premium, false);
    }

    /**
     * 获取当前用哪个服务器
     */
    public int getMainServerID() {
        // -1 means no server has been chosen yet.
        return mPreferences.getInt(mainServer, -1);
    }

    public void setMainServer(int id) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(mainServer, id);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHasShowedRatingDialog(boolean is) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(hasShowedRatingDialog, is);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getHasShowedRatingDialog() {
        return mPreferences.getBoolean(hasShowedRatingDialog, false);
    }

    public void setIsRatingBonus(boolean is) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(ratingBonus, is);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getIsRatingBonus() {
        return mPreferences.getBoolean(ratingBonus, false);
    }

    public void setIsInitCopyDBFile(boolean is) {
        mPreferences.edit().putBoolean(is_init_copy_db_file, is).apply();
    }

    public boolean getIsInitCopyDBFile() {
        return mPreferences.getBoolean(is_init_copy_db_file, false);
    }

    /**
     * CATEGORY_PERMISSION is declared below this method, but static constants are set before any
     * instance call, so the order does not matter.
     */
    public void setCategoryPermission(int is) {
        mPreferences.edit().putInt(CATEGORY_PERMISSION, is).apply();
    }

    public int getCategoryPermission() {
        // All three permission levels default to 0 when unset.
        return mPreferences.getInt(CATEGORY_PERMISSION, 0);
    }

    private static final String CATEGORY_PERMISSION = "category_permission";
    private static final String PICS_PERMISSION = "pics_permission";
    private static final String BONUS_PERMISSION = "bonus_permission";
    public void setPicsPermission(int is) {
        mPreferences.edit().putInt(PICS_PERMISSION, is).apply();
    }

    public int getPicsPermission() {
        return mPreferences.getInt(PICS_PERMISSION, 0);
    }

    public void setBonusPermission(int is) {
        mPreferences.edit().putInt(BONUS_PERMISSION, is).apply();
    }

    public int getBonusPermission() {
        return mPreferences.getInt(BONUS_PERMISSION, 0);
    }
}
