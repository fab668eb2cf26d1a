/*
 * Supplies a ViewPager with one status page per device, in the order the pages were added. Each
 * page's drawing view is created when the pager instantiates the page and is stored back on the
 * PanoramaPage, so callers update a page through its circle, arrow or slider fields. getActivePage
 * and findPage let callers reach the page for the visible position or for a device. ProgressCircle
 * draws travel, progress and current angle from values that callers set.
 */
package app.devicelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telvotro.capsule360.CapsuleCommands;
import com.telvotro.capsule360.R;

import java.util.ArrayList;

import app.ble.CapsuleBleDevice;
import app.modes.ui.SliderView;

/**
 * One status page per axis device. A pan or tilt page shows a progress circle with an arrow at the
 * current angle; a slide page shows the slider track.
 */
public class PanoramaPagerAdapter extends PagerAdapter {

    private final Activity activity;
    /**
     * Read only to map the visible position to a page.
     */
    private final ViewPager viewPager;
    private final ArrayList<PanoramaPage> pages = new ArrayList<>();

    /**
     * circle and arrow are set for pan and tilt pages, slider for slide pages, once the pager has
     * built the page.
     */
    public static class PanoramaPage {
        /**
         * May be null; such a page gets a circle, not a slider.
         */
        public final CapsuleBleDevice device;
        public final String title;
        public ProgressCircle circle;
        public SliderView slider;
        public View arrow;

        public PanoramaPage(CapsuleBleDevice device, String title) {
            this.device = device;
            this.title = title;
        }
    }

    public PanoramaPagerAdapter(Activity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    public void addPage(PanoramaPage page) {
        pages.add(page);
        // Lets the pager pick up the new count; pages are only ever appended.
        notifyDataSetChanged();
    }

    public ArrayList<PanoramaPage> getPages() {
        // The live list, not a copy; changing it directly bypasses notifyDataSetChanged.
        return pages;
    }

    public PanoramaPage getActivePage() {
        // With no pages, current item 0 makes get throw.
        return pages.get(viewPager.getCurrentItem());
    }

    public PanoramaPage findPage(CapsuleBleDevice device) {
        for (PanoramaPage page : pages) {
            // Matches by identity; returns null when no page holds the device.
            if (page.device == device) return page;
        }
        return null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each instantiation builds new views and overwrites the page's fields, so references
        // taken earlier point at a removed view.
        PanoramaPage page = pages.get(position);
        View view = LayoutInflater.from(activity).inflate(R.layout.page_panorama, container, false);
        ((TextView) view.findViewById(R.id.tv_page_title)).setText(page.title);
        FrameLayout circleBox = view.findViewById(R.id.fl_circle);
        View sliderBox = view.findViewById(R.id.rl_slider);
        // Only a device whose axis is SLIDE gets the slider; every other page, including one
        // without a device, gets the circle.
        if (page.device != null && page.device.getUserData().getAxis() == CapsuleCommands.MotionAxis.SLIDE) {
            circleBox.setVisibility(View.GONE);
            page.slider = new SliderView(activity, sliderBox, new Handler(), null, null, false);
        } else {
            sliderBox.setVisibility(View.GONE);
            page.circle = new ProgressCircle(activity);
            // Index 0 keeps the arrow drawn on top of the circle.
            circleBox.addView(page.circle, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            page.arrow = view.findViewById(R.id.iv_arrow);
        }
        // The page view itself is both added here and returned as the key that isViewFromObject
        // compares.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page's circle, slider and arrow fields keep pointing at the removed views.
        container.removeView((View) object);
    }

    /**
     * Angles are in degrees on the screen, 270 at the top and growing clockwise. The grey arc is the
     * whole travel from the start angle; the orange arc is the part done, drawn from the end of the
     * travel back when the device runs reversed; the dot marks the current angle.
     */
    public static class ProgressCircle extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private boolean reverse;
        private boolean clockwise = true;
        /**
         * The default of 270 starts the arcs at the top.
         */
        private double startAngle = 270.0;
        /**
         * Length of the grey arc in degrees; it is 0 until set, so no grey arc is drawn before
         * then.
         */
        private int arcAngle;
        /**
         * total and current are also sweep angles in degrees: total marks the end of the travel
         * for a reversed run, and current is the length of the orange arc.
         */
        private int total;
        private int current;
        /**
         * Screen angle of the dot; the default of 270 puts it at the top.
         */
        private int pitchAngle = 270;

        public ProgressCircle(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(20f);
        }

        public boolean isReverse() {
            return reverse;
        }

        public void setReverse(boolean reverse) {
            this.reverse = reverse;
        }

        public void setStartAngle(double startAngle) {
            this.startAngle = startAngle;
        }

        public void setCW(Boolean cw) {
            // null counts as counterclockwise.
            clockwise = Boolean.TRUE.equals(cw);
        }

        public void setArcAngle(int arcAngle) {
            this.arcAngle = arcAngle;
        }

        public void setProgress(int total, int current) {
            // None of the setters redraws the view; call invalidate() after changing values.
            this.total = total;
            this.current = current;
        }

        public void setPitchAngle(int pitchAngle) {
            this.pitchAngle = pitchAngle;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Squares the view on its smaller side; for example, 400 x 300 becomes 300 x 300.
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Insetting by the stroke width keeps the 20 px stroke, which is drawn centred on the
            // oval, inside the view.
            float inset = paint.getStrokeWidth();
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            // Flips every sweep for counterclockwise travel.
            int sign = clockwise ? 1 : -1;
            float start = (float) startAngle;

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.gray2));
            canvas.drawArc(bounds, start, sign * arcAngle, false, paint);

            paint.setColor(getResources().getColor(R.color.orange1));
            if (reverse) {
                // Example, clockwise from 270 with total 90 and current 30: reversed, the arc
                // starts at 360 and sweeps back 30 degrees (330 to 360); forward, it covers 270 to
                // 300.
                canvas.drawArc(bounds, start + sign * total, -sign * current, false, paint);
            } else {
                canvas.drawArc(bounds, start, sign * current, false, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            // cos and sin with y growing downwards match drawArc's angles: 270 gives cos 0 and sin
            // -1, which is the top of the oval. The dot's radius is half the stroke width.
            double rad = Math.toRadians(pitchAngle);
            canvas.drawCircle(bounds.centerX() + (float) (bounds.width() / 2 * Math.cos(rad)),
                    bounds.centerY() + (float) (bounds.height() / 2 * Math.sin(rad)), inset / 2, paint);
        }
    }
}
