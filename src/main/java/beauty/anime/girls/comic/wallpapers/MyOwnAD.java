/*
 * Plain holder for an ad's package, title and content text.
 */
package beauty.anime.girls.comic.wallpapers;

public class MyOwnAD {
    public String pkg = "";
    public String title = "";
    public String content = "";
}
