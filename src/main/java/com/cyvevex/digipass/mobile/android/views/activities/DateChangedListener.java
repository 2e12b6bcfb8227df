/*
 * Builds a GMT calendar from the newly picked date and the time picker's current hour and minute,
 * then passes it to PickerController.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.PickerController;

final class DateChangedListener implements DatePicker.OnDateChangedListener {
	DateChangedListener(DigipassActivity activity) {}

	@SuppressWarnings("deprecation")
	@Override
	public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Calendar.set replaces only the fields it is given, so seconds and milliseconds keep the
		// current clock's values; monthOfYear is zero-based, as Calendar expects.
		Calendar updatedCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		updatedCalendar.set(year, monthOfYear, dayOfMonth, PickerController.getTimePicker().getCurrentHour().intValue(),
				PickerController.getTimePicker().getCurrentMinute().intValue());
		PickerController.applyCalendar(updatedCalendar);
	}
}
