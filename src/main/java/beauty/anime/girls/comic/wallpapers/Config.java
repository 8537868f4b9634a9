/*
 * Holds app-wide settings as public static fields that any class can read or overwrite. Ints
 * default to 0 unless set here to -1 or a fixed time value, and strings start empty.
 */
package beauty.anime.girls.comic.wallpapers;

public class Config {

    public static int is_test_servers = -1;
    public static int ok = -1;
    public static int is_category;

    public static String update_pkg = "";
    public static int update_ver;
    public static String update_msg = "";


    public static int sv_idx;
    public static int time_bn_amazon = 30000;
    public static int time_full = 60000;


    public static String bn_amazon = "";
    public static String full_unity = "";
    public static String full_fb = "";
    public static String bn_fb = "";
    public static String full_cb_id = "";
    public static String full_cb_sig = "";
    public static String bn_admob_appid = "";
    public static String bn_admob = "";
    public static String bn_my = "";

    public static int is_rating;
    public static int is_bonus;
    public static int is_ad;
    /**
     * ActivityTabMain reads this: any nonzero value turns on the more-wallpapers menu action and
     * its rating-dialog fallback.
     */
    public static int is_pic;


    public static int full_order = -1;
    public static int is_full_amazon;
    public static int is_full_unity;
    public static int is_full_fb;
    public static int is_full_cb;

    public static int bn_order;
    public static int is_bn_hint;
    public static int is_bn_amazon;
    public static int is_bn_fb;
    public static int is_bn_admob;
    public static int is_bn_line = -1;
    public static int is_bn_my;
}
