// Stand-in for the AutoScrollViewPager library's AutoScrollViewPager (the library is not served by
// any registry): an androidx ViewPager that moves on to the next page, wrapping to the first,
// every given number of milliseconds while it is attached.
package pl.pzienowicz.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class AutoScrollViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int delayMillis;

    private final Runnable scrollToNext = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            handler.postDelayed(this, delayMillis);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starting again restarts the count with the new delay. */
    public void startAutoScroll(int delayMillis) {
        this.delayMillis = delayMillis;
        handler.removeCallbacks(scrollToNext);
        handler.postDelayed(scrollToNext, delayMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollToNext);
        super.onDetachedFromWindow();
    }
}
