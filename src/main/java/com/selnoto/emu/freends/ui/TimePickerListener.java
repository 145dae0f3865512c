/*
 * Shows the time picked in the dialog on the settings screen's custom-time label, formatted with
 * the device's 12- or 24-hour setting.
 */
package com.selnoto.emu.freends.ui;

import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selnoto.free.dsemulatorv6.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener
{	
	final SettingsActivity activity;
	
	TimePickerListener(SettingsActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onTimeSet(TimePicker view, final int hour,
			final int minute)
	{
		try
		{
			// Today's date with the chosen hour and minute, so hour 14 and minute 5 show as "2:05
			// PM" or "14:05". Any failure leaves the label unchanged.
			Calendar c = Calendar.getInstance(Locale.getDefault());
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			TextView timeLabel = (TextView) activity.findViewById(R.id.set_selection_custom_time);
			timeLabel.setText(android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext()).format(new Date(c.getTimeInMillis())));
		}
		catch (Exception e)
		{
			
		}
	}
}
