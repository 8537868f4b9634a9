/*
 * Callback for a tap on a view, given the view and tap coordinates.
 */
package beauty.anime.girls.comic.wallpapers;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
