/*
 * Mirrors DateChangedListener for the time picker: joins the new hour and minute with the date
 * picker's current year, month and day in a GMT calendar and passes it to PickerController.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.PickerController;

final class TimeChangedListener implements TimePicker.OnTimeChangedListener {
	TimeChangedListener(DigipassActivity activity) {}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// As with date changes, seconds and milliseconds keep the current clock's values.
		Calendar updatedCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		updatedCalendar.set(PickerController.getDatePicker().getYear(), PickerController.getDatePicker().getMonth(),
				PickerController.getDatePicker().getDayOfMonth(), hourOfDay, minute);
		PickerController.applyCalendar(updatedCalendar);
	}
}
