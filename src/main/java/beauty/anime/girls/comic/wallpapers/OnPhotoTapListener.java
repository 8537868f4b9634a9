/*
 * Callback for a tap on a photo, given the view and tap coordinates.
 */
package beauty.anime.girls.comic.wallpapers;

import android.view.View;

public interface OnPhotoTapListener {
    void onPhotoTap(View view, float x, float y);

}
