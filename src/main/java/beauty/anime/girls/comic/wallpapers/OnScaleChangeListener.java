/*
 * Callback that reports a scale factor and the focus point of a scale.
 */
package beauty.anime.girls.comic.wallpapers;

public interface OnScaleChangeListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
