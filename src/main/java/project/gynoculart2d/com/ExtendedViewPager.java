/*
 * Prevents a page change while the image under the finger can still pan in the direction of the
 * drag; any other child gets ViewPager's usual check.
 */
package project.gynoculart2d.com;

// A ViewPager that lets a zoomed TouchImageView take the horizontal drag first.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx is the finger's movement, so the image must pan the opposite way: a rightward
            // drag (dx > 0) asks whether it can pan left. Returning true keeps the current page.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
