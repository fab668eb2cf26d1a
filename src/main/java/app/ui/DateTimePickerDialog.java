/*
 * Shows a dialog for choosing either "now" or a specific future date and time, and reports the
 * choice through DateCallback: null for now, epoch milliseconds otherwise. The picker opens at the
 * given date or the current time. Any change to it selects the date option and stops it from
 * moving into the past. The callback runs only from the set button after a valid choice, never on
 * cancel or when the dialog is dismissed another way.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.lany192.picker.DateTimePicker;
import com.telvotro.capsule360.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePickerDialog {

    public static void showDateTimePicker(Context context, Long date, final DateCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.examples_dialog_custom_activity_dialog);
        dialog.setCancelable(true);

        final DateTimePicker dateTimePicker = dialog.findViewById(R.id.dateTimePicker);
        final RadioGroup radioGroup = dialog.findViewById(R.id.rg);
        TextView cancel = dialog.findViewById(R.id.tv_cancel);
        TextView set = dialog.findViewById(R.id.tv_set);

        // A null date preselects the now option and opens the picker on the current time.
        radioGroup.check(date == null ? R.id.rb_now : R.id.rb_date);
        long minDate = date == null ? System.currentTimeMillis() : date;
        dateTimePicker.setSelectionDivider(new ColorDrawable(Color.WHITE));
        dateTimePicker.setSelectionDividerHeight(2);
        // The first minimum is the given date, which may already lie in the past. The change
        // listener tightens it to the current time.
        dateTimePicker.setMinDate(minDate);
        GregorianCalendar c1 = new GregorianCalendar();
        c1.setTimeInMillis(minDate);
        dateTimePicker.init(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH), c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
        dateTimePicker.setOnChangedListener(new DateTimePicker.OnChangedListener() {
            @Override
            public void onChanged(DateTimePicker picker, int year, int month, int day, int hour, int minute, int second) {
                // Each change raises the minimum to the present and selects the date option, so
                // the edited value is the one read when set is pressed.
                dateTimePicker.setMinDate(System.currentTimeMillis());
                radioGroup.check(R.id.rb_date);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.rb_now) {
                    dialog.dismiss();
                    callback.onDateSelected(null);
                    return;
                }

                // Fields are read in the device's default time zone, and the month stays 0-based,
                // matching what init received from Calendar.MONTH.
                GregorianCalendar c2 = new GregorianCalendar(dateTimePicker.getYear(),
                        dateTimePicker.getMonth(),
                        dateTimePicker.getDayOfMonth(),
                        dateTimePicker.getHourOfDay(),
                        dateTimePicker.getMinute(),
                        dateTimePicker.getSecond());
                long ms = c2.getTimeInMillis();

                long nowMs = System.currentTimeMillis();
                // A time that has already passed, for example one left unchanged while minutes
                // went by, keeps the dialog open and moves the minimum to now instead of being
                // reported.
                if (ms < nowMs) {
                    dateTimePicker.setMinDate(nowMs);
                    return;
                }
                dialog.dismiss();
                callback.onDateSelected(ms);
            }
        });
        dialog.show();
    }

    public interface DateCallback {
        public void onDateSelected(Long date);
    }
}
