/*
 * Serializable record of one wallpaper row, every column kept as a String except _id.
 */
package beauty.anime.girls.comic.wallpapers;

import java.io.Serializable;

//wallpapers
public class MyWP implements Serializable{
    public int _id = 0;
    public String filename = "";
    public String title = "";
    public String downloads = "";
    public String ratings = "";
    public String category = "";
    /**
     * Empty means not favorite; setFavorite uses "1".
     */
    public String favorite = "";
    public String icheck = "";
    public String tag = "";
}
