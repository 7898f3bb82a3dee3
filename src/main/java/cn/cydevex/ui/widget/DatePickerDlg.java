/*
 * Wraps the platform date picker dialog with a fixed theme and turns the picked date into a
 * timestamp for the caller. The listener rebuilds the chosen date as text, parses it back with a
 * matching pattern, and hands the raw fields plus the parsed milliseconds to the callback.
 */
package cn.cydevex.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import cn.cydevex.res.AppResources;

import com.obvalia.utils.TimeUtils;

import java.text.SimpleDateFormat;

public class DatePickerDlg extends android.app.DatePickerDialog {

    public DatePickerDlg(Context context, int year, int month, int dayOfMonth,
                         final OnDateSetCallback callback) {
        super(context, AppResources.StyleRes.ThemeHoloLightDialog,
                new OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        StringBuilder date = new StringBuilder();
                        // The picker's month is zero-based, so one is added before formatting. For
                        // example, month index 2 and day 5 give the text "Y-3-5".
                        date.append(year).append("-")
                                .append(month + 1).append("-")
                                .append(dayOfMonth);
                        // The pattern uses a single M and a single d, so it matches the unpadded
                        // numbers built above.
                        long time = TimeUtils.parseTime(new SimpleDateFormat("yyyy-M-d"), date.toString());
                        // The callback must not be null. The month is passed on unchanged, so it
                        // is still zero-based.
                        callback.onDateSet2(year, month, dayOfMonth, time);
                    }
                },
                year, month, dayOfMonth);
    }

    @Override
    protected void onStop() {
        // intentionally skips the default onStop behaviour
    }

    /**
     * Receives the picker's raw fields and the parsed time in milliseconds.
     */
    public static interface OnDateSetCallback{
        void onDateSet2(int year, int month, int dayOfMonth, long timeInMillis);
    }
}
