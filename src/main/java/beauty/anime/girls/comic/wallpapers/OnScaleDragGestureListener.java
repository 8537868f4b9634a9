/*
 * Gesture callbacks for drag deltas, fling start and velocity, scale with focus point, and scale
 * end.
 */
package beauty.anime.girls.comic.wallpapers;

public interface OnScaleDragGestureListener {
    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX,
                        float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);

    public void onScaleEnd();
}
