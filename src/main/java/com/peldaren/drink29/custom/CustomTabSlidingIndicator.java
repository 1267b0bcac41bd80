/*
 * Builds one TextView tab per page that the TabListener reports and keeps their look in step with
 * the listener's current page. setPageChangeListener has to be called before any tab exists: it
 * rebuilds all the tabs and styles them through updateTabs. A tap runs updateTabs too, right after
 * it moves the listener to the tapped page. onDraw asks the listener for the current page on every
 * draw and places the bar under that child, but the bold and colour styling changes only on those
 * two paths.
 */
package com.peldaren.drink29.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldaren.drink29.R;

/**
 * Row of equal-width tabs, one per page of the TabListener. The current tab is bold, in full white,
 * and underlined by a white bar; a tap on a tab makes its page the current one.
 */
public class CustomTabSlidingIndicator extends LinearLayout {

    private TabListener mListener;
    private Paint mIndicatorPaint;
    private int mIndicatorHeight;

    public CustomTabSlidingIndicator(Context context) {
        super(context);
        init();
    }

    public CustomTabSlidingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.pri_purple));
        // A LinearLayout skips onDraw by default, so without this the bar would never be painted.
        setWillNotDraw(false);
        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(getResources().getColor(R.color.white));
        // The 3dp height is converted to pixels once; at a density of 2.0 it is 6 px.
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
    }

    public void setPageChangeListener(TabListener listener) {
        mListener = listener;
        // Drops the tabs of any earlier listener, so a second call does not add a second set of
        // tabs.
        removeAllViews();

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        int count = listener.getTotalPageCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(listener.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tab.setPadding(0, padding, 0, padding);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.setCurrentPage(index);
                    updateTabs();
                }
            });
            // A width of 0 with weight 1 splits the row equally: four tabs in a 400 px row get 100
            // px each.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateTabs();
    }

    private void updateTabs() {
        // A current page outside 0 to count-1 leaves every tab unselected and plain.
        int current = mListener.getCurrentPage();
        int white = getResources().getColor(R.color.white);
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == current;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // Other tabs keep the white at about 70% opacity.
            tab.setTextColor(selected ? white : (white & 0x00FFFFFF) | 0xB3000000);
        }
        // Redraws so that onDraw moves the bar to the new current child.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no listener there are no tabs and so no bar.
        if (mListener == null) {
            return;
        }
        // getChildAt returns null for an index past the last child, and the check below then draws
        // nothing.
        View tab = getChildAt(mListener.getCurrentPage());
        if (tab != null) {
            // The bar spans the tab's left and right edges and the bottom mIndicatorHeight pixels
            // of this view.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(),
                    mIndicatorPaint);
        }
    }

    /**
     * The pages behind the tabs.
     */
    public interface TabListener {

        String getPageTitle(int position);

        int getTotalPageCount();

        int getCurrentPage();

        /**
         * A tap calls this and then updateTabs, which reads getCurrentPage, so the tapped tab
         * shows as selected only if this call changed that value.
         */
        void setCurrentPage(int index);
    }
}
