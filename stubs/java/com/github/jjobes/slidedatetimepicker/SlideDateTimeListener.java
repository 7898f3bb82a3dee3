// Stand-in for the app's fork of the slide date-time picker, which no registry serves: the
// listener of a picked date (with the picker's tag) or a cancel.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public interface SlideDateTimeListener {
    void onDateTimeSet(Date date, String tag);

    void onDateTimeCancel();
}
