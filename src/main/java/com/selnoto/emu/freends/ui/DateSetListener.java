/*
 * Date-picker callback for SettingsActivity. It clamps the year, stores midnight of the chosen day
 * in EmulatorSettings.customClock, and shows it in the custom-date label.
 */
package com.selnoto.emu.freends.ui;

import android.app.DatePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

	final SettingsActivity activity;
	
	DateSetListener(SettingsActivity parent) {
		this.activity = parent;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// range: 2000..2037
		
		if (year < 2000) year = 2000; 
		// Clamped example: a chosen 1995 is stored as 2000 with the same month and day.
		if (year > 2037) year = 2037;
		
		try {
			Calendar c = Calendar.getInstance(Locale.getDefault());
			// Month is zero-based as in Calendar; this set call does not touch seconds or
			// milliseconds, so those keep the current time's values.
			c.set(year, monthOfYear, dayOfMonth, 0, 0);
			EmulatorSettings.customClock = c.getTimeInMillis();		
			((TextView)activity.findViewById(R.id.set_selection_custom_date)).setText(DateFormat.getDateFormat(activity.getApplicationContext()).
						format(new Date(EmulatorSettings.customClock)));

		} catch (Exception ex) {	// catch all the exceptions to prevent hard-crash
		}
	}
}
