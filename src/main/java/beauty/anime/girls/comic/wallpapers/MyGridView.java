/*
 * Grid view that measures to the full height of its content instead of scrolling, and flags
 * whether layout has run since the last measure.
 */
package beauty.anime.girls.comic.wallpapers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    public boolean isOnMeasure = false;
    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // isOnMeasure stays false from measure until onLayout sets it true.
        isOnMeasure = false;
        // MeasureSpec keeps its mode in the top two bits, so the size is shifted down to fit.
        // AT_MOST with this very large bound lets the grid report the height of all rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        isOnMeasure = true;
        super.onLayout(changed, l, t, r, b);
    }
}
