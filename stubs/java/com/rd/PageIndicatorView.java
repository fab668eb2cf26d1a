// Stand-in for the PageIndicatorView library: a View that draws one dot per page of a ViewPager's adapter, the current page's dot in another colour, following page and adapter changes.
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private static final int UNSELECTED_COLOR = 0xFFCCCCCC;
    private static final int SELECTED_COLOR = 0xFF33B5E5;
    private static final float RADIUS_DP = 4f;
    private static final float SPACING_DP = 8f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private int count;
    private int selected;
    /** Page at the left of the current scroll and how far (0..1) the scroll has moved past it. */
    private int scrollPosition;
    private float scrollOffset;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            syncWithPager();
        }

        @Override
        public void onInvalidated() {
            syncWithPager();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter,
                                     PagerAdapter newAdapter) {
            observeAdapter(newAdapter);
            syncWithPager();
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attrs reach only View; the radius, spacing and colours are fixed here, whereas the
        // library reads them from its piv_ XML attributes.
        float density = context.getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        spacing = SPACING_DP * density;
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Follows the given pager: one dot per adapter page, the dot of the pager's current item
     * selected. Null detaches from the previous pager and shows no dots.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
        }
        observeAdapter(null);
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            pager.addOnAdapterChangeListener(adapterChangeListener);
            observeAdapter(pager.getAdapter());
        }
        syncWithPager();
    }

    private void observeAdapter(PagerAdapter adapter) {
        if (observedAdapter == adapter) return;
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    private void syncWithPager() {
        int newCount = 0;
        int newSelected = 0;
        if (viewPager != null && viewPager.getAdapter() != null) {
            newCount = viewPager.getAdapter().getCount();
            newSelected = viewPager.getCurrentItem();
        }
        boolean sizeChanged = newCount != count;
        count = newCount;
        selected = clampIndex(newSelected);
        scrollPosition = selected;
        scrollOffset = 0f;
        if (sizeChanged) requestLayout();
        invalidate();
    }

    /** Number of dots drawn (the adapter's page count; 0 without a pager or adapter). For tests. */
    public int getCount() {
        return count;
    }

    /** Index of the selected dot. For tests. */
    public int getSelection() {
        return selected;
    }

    private int clampIndex(int index) {
        if (count <= 0) return 0;
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        selected = clampIndex(position);
        scrollPosition = selected;
        scrollOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            scrollPosition = selected;
            scrollOffset = 0f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dots = count > 0 ? count * 2 * radius + (count - 1) * spacing : 0f;
        int desiredWidth = (int) Math.ceil(dots) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) return;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dotsWidth = count * 2 * radius + (count - 1) * spacing;
        float startX = getPaddingLeft() + (contentWidth - dotsWidth) / 2f + radius;
        float cy = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(colorFor(i));
            canvas.drawCircle(startX + i * (2 * radius + spacing), cy, radius, paint);
        }
    }

    /** How selected dot i looks: fully at rest, blended between two dots while a swipe is in progress. */
    private int colorFor(int index) {
        float weight;
        if (scrollOffset > 0f) {
            if (index == scrollPosition) weight = 1f - scrollOffset;
            else if (index == scrollPosition + 1) weight = scrollOffset;
            else weight = 0f;
        } else {
            weight = index == selected ? 1f : 0f;
        }
        // Only the colour changes during a swipe; the library's selectable animation types (scale,
        // worm, slide and others) are not drawn.
        return blend(UNSELECTED_COLOR, SELECTED_COLOR, weight);
    }

    private static int blend(int from, int to, float t) {
        int a = Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
