// Small working replacement for FlycoTabLayout's SegmentTabLayout (not served): a row of titles,
// the chosen one marked, that calls onTabSelect, or onTabReselect, on a tap.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
    private OnTabSelectListener mListener;
    private int mCurrentTab = 0;

    /**
     * Only LinearLayout reads attrs, so the style attributes that FlycoTabLayout's class reads for
     * its look are ignored.
     */
    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabData(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(12, 0, 12, 0);
            tab.setOnClickListener(v -> {
                if (mListener != null) {
                    if (position == mCurrentTab) mListener.onTabReselect(position);
                    else mListener.onTabSelect(position);
                }
                setCurrentTab(position);
            });
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        setCurrentTab(0);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    public void setCurrentTab(int position) {
        mCurrentTab = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            // Colours are fixed here, whereas FlycoTabLayout takes the indicator and text colours
            // from attributes or setters.
            tab.setBackgroundColor(i == position ? Color.WHITE : Color.TRANSPARENT);
            tab.setTextColor(i == position ? Color.parseColor("#3F51B5") : Color.WHITE);
        }
    }
}
