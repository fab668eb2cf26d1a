// Stand-in for the lany192 DateTimePicker library: a row of six NumberPickers (year, month, day, hour, minute, second) with a change listener and a minimum date.
package com.github.lany192.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date and time picker with second precision, in the default time zone. Months are zero-based
 * (0 = January) as in {@link java.util.Calendar#MONTH}. A change made by the user on any column
 * fires {@link OnChangedListener}; scrolling past the end of a column (for example minute 59 to 0)
 * carries into the next larger field. Times before the minimum date cannot be selected.
 */
public class DateTimePicker extends LinearLayout {

    /** Called after the user changes the selected date or time. Month is zero-based. */
    public interface OnChangedListener {
        void onChanged(DateTimePicker picker, int year, int month, int day, int hour, int minute, int second);
    }

    private static final int DEFAULT_MIN_YEAR = 1900;
    private static final int DEFAULT_MAX_YEAR = 2100;
    /** Distance between the two selection dividers, as the platform NumberPicker uses. */
    private static final float SELECTION_DIVIDERS_DISTANCE_DP = 48f;
    private static final float DEFAULT_DIVIDER_HEIGHT_DP = 2f;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    private final String[] monthLabels;
    private final String[] hourLabels;
    private final String[] sixtyLabels;

    /** Selected moment; milliseconds are always 0. */
    private Calendar current = new GregorianCalendar();
    /** Earliest selectable moment, floored to the second; null for none. */
    private Calendar minDate;
    private OnChangedListener listener;

    private Drawable selectionDivider;
    /** -1 until setSelectionDividerHeight is called. */
    private int selectionDividerHeight = -1;
    private final int selectionDividersDistance;
    private final int defaultDividerHeight;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        selectionDividersDistance = Math.round(SELECTION_DIVIDERS_DISTANCE_DP * density);
        defaultDividerHeight = Math.max(1, Math.round(DEFAULT_DIVIDER_HEIGHT_DP * density));

        monthLabels = monthNames(Locale.getDefault());
        hourLabels = twoDigitLabels(24);
        sixtyLabels = twoDigitLabels(60);

        yearPicker = addPicker();
        monthPicker = addPicker();
        dayPicker = addPicker();
        hourPicker = addPicker();
        minutePicker = addPicker();
        secondPicker = addPicker();

        current.setTimeInMillis(System.currentTimeMillis());
        current.set(Calendar.MILLISECOND, 0);
        updateSpinners();
    }

    private NumberPicker addPicker() {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setOnValueChangedListener(this::onPickerValueChanged);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    private static String[] monthNames(Locale locale) {
        String[] shortMonths = DateFormatSymbols.getInstance(locale).getShortMonths();
        String[] labels = new String[12];
        for (int i = 0; i < 12; i++) {
            String name = i < shortMonths.length ? shortMonths[i] : null;
            labels[i] = name == null || name.isEmpty() ? String.valueOf(i + 1) : name;
        }
        return labels;
    }

    private static String[] twoDigitLabels(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.ROOT, "%02d", i);
        }
        return labels;
    }

    // ---- public API ----

    /** Sets the selection without calling the listener (clamped to the minimum date). Month is zero-based. */
    public void init(int year, int month, int day, int hour, int minute, int second) {
        apply(fromFields(year, month, day, hour, minute, second), false);
    }

    /** Sets the selection (clamped to the minimum date) and calls the listener if it changed. Month is zero-based. */
    public void updateDate(int year, int month, int day, int hour, int minute, int second) {
        apply(fromFields(year, month, day, hour, minute, second), true);
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the earliest selectable moment (epoch milliseconds, taken to the second). A selection
     * before it is moved up to it; that move does not call the listener.
     */
    public void setMinDate(long minDateMillis) {
        Calendar min = new GregorianCalendar();
        min.setTimeInMillis(minDateMillis);
        min.set(Calendar.MILLISECOND, 0);
        minDate = min;
        apply((Calendar) current.clone(), false);
    }

    public int getYear() {
        return current.get(Calendar.YEAR);
    }

    /** Zero-based month, as {@link Calendar#MONTH}. */
    public int getMonth() {
        return current.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return current.get(Calendar.DAY_OF_MONTH);
    }

    public int getHourOfDay() {
        return current.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return current.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return current.get(Calendar.SECOND);
    }

    /** Drawable for the two lines above and below the selected row, drawn across all six columns. */
    public void setSelectionDivider(Drawable divider) {
        selectionDivider = divider;
        applyDividerToPickers();
        invalidate();
    }

    /** Thickness in pixels of the selection divider lines. */
    public void setSelectionDividerHeight(int height) {
        selectionDividerHeight = Math.max(0, height);
        applyDividerToPickers();
        invalidate();
    }

    // ---- internals ----

    private Calendar fromFields(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = new GregorianCalendar();
        c.clear();
        c.set(year, month, 1, hour, minute, second);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, maxDay)));
        return c;
    }

    private void onPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        int field = fieldOf(picker);
        if (field < 0 || oldVal == newVal) return;
        int delta;
        boolean wraps = picker.getWrapSelectorWheel();
        if (wraps && oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {
            delta = 1;
        } else if (wraps && oldVal == picker.getMinValue() && newVal == picker.getMaxValue()) {
            delta = -1;
        } else {
            delta = newVal - oldVal;
        }
        Calendar next = (Calendar) current.clone();
        next.add(field, delta);
        apply(next, true);
    }

    private int fieldOf(NumberPicker picker) {
        if (picker == yearPicker) return Calendar.YEAR;
        if (picker == monthPicker) return Calendar.MONTH;
        if (picker == dayPicker) return Calendar.DAY_OF_MONTH;
        if (picker == hourPicker) return Calendar.HOUR_OF_DAY;
        if (picker == minutePicker) return Calendar.MINUTE;
        if (picker == secondPicker) return Calendar.SECOND;
        return -1;
    }

    private void apply(Calendar next, boolean notify) {
        next.set(Calendar.MILLISECOND, 0);
        if (minDate != null && next.before(minDate)) {
            next.setTimeInMillis(minDate.getTimeInMillis());
        }
        boolean changed = next.getTimeInMillis() != current.getTimeInMillis();
        current = next;
        updateSpinners();
        if (changed && notify && listener != null) {
            listener.onChanged(this, getYear(), getMonth(), getDayOfMonth(), getHourOfDay(), getMinute(), getSecond());
        }
    }

    /** Puts the selection into the six columns and limits each column so that no time before the minimum can be chosen. */
    private void updateSpinners() {
        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        int day = current.get(Calendar.DAY_OF_MONTH);
        int hour = current.get(Calendar.HOUR_OF_DAY);
        int minute = current.get(Calendar.MINUTE);
        int second = current.get(Calendar.SECOND);

        Calendar min = minDate;
        int minYear = min != null ? min.get(Calendar.YEAR) : DEFAULT_MIN_YEAR;
        int maxYear = Math.max(Math.max(DEFAULT_MAX_YEAR, year), minYear);
        boolean atMinYear = min != null && year == min.get(Calendar.YEAR);
        boolean atMinMonth = atMinYear && month == min.get(Calendar.MONTH);
        boolean atMinDay = atMinMonth && day == min.get(Calendar.DAY_OF_MONTH);
        boolean atMinHour = atMinDay && hour == min.get(Calendar.HOUR_OF_DAY);
        boolean atMinMinute = atMinHour && minute == min.get(Calendar.MINUTE);

        configure(yearPicker, Math.min(minYear, year), maxYear, year, false, null, 0);
        configure(monthPicker, atMinYear ? min.get(Calendar.MONTH) : 0, 11, month, !atMinYear, monthLabels, 0);
        configure(dayPicker, atMinMonth ? min.get(Calendar.DAY_OF_MONTH) : 1,
                current.getActualMaximum(Calendar.DAY_OF_MONTH), day, !atMinMonth, null, 1);
        configure(hourPicker, atMinDay ? min.get(Calendar.HOUR_OF_DAY) : 0, 23, hour, !atMinDay, hourLabels, 0);
        configure(minutePicker, atMinHour ? min.get(Calendar.MINUTE) : 0, 59, minute, !atMinHour, sixtyLabels, 0);
        configure(secondPicker, atMinMinute ? min.get(Calendar.SECOND) : 0, 59, second, !atMinMinute, sixtyLabels, 0);
    }

    /**
     * Sets a column's range, labels (labels[i] names value labelBase + i; null shows plain numbers),
     * value and wrapping.
     */
    private static void configure(NumberPicker picker, int min, int max, int value, boolean wrap,
                                  String[] labels, int labelBase) {
        boolean rangeChanged = picker.getMinValue() != min || picker.getMaxValue() != max;
        boolean labelsMissing = labels != null && picker.getDisplayedValues() == null;
        if (rangeChanged || labelsMissing) {
            // Labels must be cleared before the range changes, or the old array may be too short.
            picker.setDisplayedValues(null);
            if (min > picker.getMaxValue()) {
                picker.setMaxValue(max);
                picker.setMinValue(min);
            } else {
                picker.setMinValue(min);
                picker.setMaxValue(max);
            }
            if (labels != null) {
                picker.setDisplayedValues(Arrays.copyOfRange(labels, min - labelBase, max - labelBase + 1));
            }
        }
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(wrap);
    }

    private int effectiveDividerHeight() {
        return selectionDividerHeight >= 0 ? selectionDividerHeight : defaultDividerHeight;
    }

    /**
     * With a custom divider drawable this view draws the lines itself, so the columns' own lines
     * are hidden where the platform allows (API 29+); without one, a set height goes to the columns.
     */
    private void applyDividerToPickers() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        int pickerHeight;
        if (selectionDivider != null) {
            pickerHeight = 0;
        } else if (selectionDividerHeight >= 0) {
            pickerHeight = selectionDividerHeight;
        } else {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof NumberPicker) {
                ((NumberPicker) child).setSelectionDividerHeight(pickerHeight);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int height = effectiveDividerHeight();
        if (selectionDivider == null || height <= 0) return;
        View column = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                column = child;
                break;
            }
        }
        if (column == null) return;
        int centerY = column.getTop() + column.getHeight() / 2;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int topLineBottom = centerY - selectionDividersDistance / 2;
        selectionDivider.setBounds(left, topLineBottom - height, right, topLineBottom);
        selectionDivider.draw(canvas);
        int bottomLineTop = topLineBottom + selectionDividersDistance;
        selectionDivider.setBounds(left, bottomLineTop, right, bottomLineTop + height);
        selectionDivider.draw(canvas);
    }
}
