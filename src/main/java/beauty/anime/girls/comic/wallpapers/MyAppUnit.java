/*
 * Mutable record for one app entry: strings start empty and installed starts at 0.
 */
package beauty.anime.girls.comic.wallpapers;

public class MyAppUnit {
	public String appName = "";
	public String appPKGName = "";
	public String rank = "";
	public String appIconURL = "";
	public int installed = 0;

}
