// Stand-in for the app's fork of the slide date-time picker, which no registry serves: shows the
// platform date picker in a dialog fragment, starting at the initial date and bounded by the
// maximum date, and reports the picked date with the picker's tag.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
    private final Builder builder;

    private SlideDateTimePicker(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        PickerFragment fragment = new PickerFragment();
        fragment.builder = builder;
        fragment.show(builder.fragmentManager, builder.tag);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private final String tag;
        private SlideDateTimeListener listener;
        private Date initialDate = new Date();
        private Date maxDate;
        private int indicatorColor;

        public Builder(FragmentManager fragmentManager, String tag) {
            this.fragmentManager = fragmentManager;
            this.tag = tag;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        /**
         * The color is only stored and never applied here, while the jjobes picker uses it to
         * color the indicator under its date and time tabs.
         */
        public Builder setIndicatorColor(int color) {
            this.indicatorColor = color;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    public static class PickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        Builder builder;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(builder.initialDate);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (null != builder.maxDate) {
                dialog.getDatePicker().setMaxDate(builder.maxDate.getTime());
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(builder.initialDate);
            // Only the year, month and day are replaced, so the hour and minute come from the
            // initial date; the jjobes picker also has a time tab that sets them.
            calendar.set(year, month, dayOfMonth);
            if (null != builder.listener) {
                builder.listener.onDateTimeSet(calendar.getTime(), builder.tag);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (null != builder.listener) {
                builder.listener.onDateTimeCancel();
            }
        }
    }
}
