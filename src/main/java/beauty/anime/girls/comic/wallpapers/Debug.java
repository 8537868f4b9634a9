/*
 * Logging hooks whose bodies are empty, so every call does nothing.
 */
package beauty.anime.girls.comic.wallpapers;

public class Debug {

	public static void v(String msg) {
	}

	public static void cb(String msg) {
	}

	public static void vsp(String msg) {
	}

}
