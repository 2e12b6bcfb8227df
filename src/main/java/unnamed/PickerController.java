/*
 * Keeps the pickers of one screen in a static current instance. create builds a GMT calendar,
 * seeds it from the previous controller's time if there is one, sets both pickers from its fields
 * and appends them to the parent, date first. The static accessors, applyCalendar and takeValue
 * all go through current. They may only be called after create and before reset, which sets
 * current to null.
 */
package unnamed;

import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The date and time pickers of the current screen and the GMT date-time they hold. A new picker
 * starts from the previous one's value, so a redraw keeps the choice until takeValue/reset.
 */
public final class PickerController {
    private static PickerController current;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Calendar calendar;

    private PickerController(Calendar calendar) {
        this.calendar = calendar;
    }

    public static PickerController getCurrent() {
        return current;
    }

    @SuppressWarnings("deprecation")
    public static PickerController create(PickerField field, PickerController previous, LinearLayout parent) {
        // Fields are read in GMT, so 0 ms shows as 1 January 1970, 00:00. Without a previous
        // controller the calendar starts at the current time.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        if (previous != null) {
            start.setTimeInMillis(previous.calendar.getTimeInMillis());
        }
        PickerController picker = new PickerController(start);
        picker.datePicker = new DatePicker(parent.getContext());
        // Calendar.MONTH is zero-based, which is what DatePicker.updateDate expects, so no
        // adjustment is made.
        picker.datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.timePicker = new TimePicker(parent.getContext());
        picker.timePicker.setIs24HourView(Boolean.TRUE);
        picker.timePicker.setCurrentHour(Integer.valueOf(start.get(Calendar.HOUR_OF_DAY)));
        picker.timePicker.setCurrentMinute(Integer.valueOf(start.get(Calendar.MINUTE)));
        parent.addView(picker.datePicker);
        parent.addView(picker.timePicker);
        current = picker;
        return picker;
    }

    public static DatePicker getDatePicker() {
        return current.datePicker;
    }

    public static TimePicker getTimePicker() {
        return current.timePicker;
    }

    /** Stores the date-time merged by the change listeners. */
    public static void applyCalendar(Calendar value) {
        // Replaces the calendar object itself, so a later create that is given this controller as
        // previous starts from this value.
        current.calendar = value;
    }

    /** @return the picked date-time in milliseconds since the epoch */
    public static long takeValue() {
        return current.calendar.getTimeInMillis();
    }

    public static void reset() {
        current = null;
    }
}
