/*
 * Shows the options screen and edits the static EmulatorSettings fields in place. onCreate fills
 * each row's label from the current values. A click on a row opens a dialog or picker for that
 * setting, and a long click opens the row's help screen. The menu-style dialog also writes its
 * choice to preferences itself. Keys pass through KeyEventFilter first, so a mapped controller can
 * move through the rows as the D-pad does.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.free.dsemulatorv6.R;

import java.util.Calendar;
import java.util.Date;

/**
 * The options screen (request 5 from the main menu and the in-game menu). It edits the settings
 * fields only; the caller saves them on return.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

	// Same order as the filter dialog and FilterSelectListener's item index.
	private static final String[] FILTERS = { "None", "Linear", "Scale2X", "HQ2X", "Quilez" };
	/**
	 * These are the labels shown for FILTERS, index for index. A filter name that is missing from
	 * FILTERS is shown as its raw name instead.
	 */
	private static final int[] FILTER_LABELS = { R.string.set_fnone, R.string.set_flinear, R.string.set_fs2x, R.string.set_fh2x, R.string.set_fquilez };

	private KeyEventFilter keyFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A recreated instance (saved state given) in a process whose settings were never loaded
		// closes at once with result 0x1011 instead of showing unloaded values. The return skips
		// all view setup.
		if (!EmulatorSettings.initialized && savedInstanceState != null) {
			setResult(0x1011);
			finish();
			return;
		}

		setContentView(R.layout.settings);
		TypefaceUtil.applyTypeface(TypefaceUtil.getTypeface(getApplicationContext()), (ViewGroup) findViewById(R.id.settings_root));

		// Every row gets both listeners. set_custom_clock has no case in onClick, since the Switch
		// toggles itself, but its long click still opens help.
		int[] rows = { R.id.set_row_filter, R.id.set_custom_clock, R.id.set_row_custom_date, R.id.set_row_custom_time, R.id.set_row_menu_style, R.id.set_row_autosave };
		for (int id : rows) {
			findViewById(id).setOnClickListener(this);
			findViewById(id).setOnLongClickListener(this);
		}

		// The raw name is set first and is replaced by the localised label when it matches an
		// entry of FILTERS. For example, "HQ2X" at index 3 shows set_fh2x.
		TextView filter = (TextView) findViewById(R.id.set_selection_filter);
		filter.setText(EmulatorSettings.currentFx);
		for (int i = 0; i < FILTERS.length; i++)
			if (FILTERS[i].equals(EmulatorSettings.currentFx))
				filter.setText(FILTER_LABELS[i]);

		Switch clock = (Switch) findViewById(R.id.set_custom_clock);
		clock.setChecked(EmulatorSettings.customClockEnable);
		clock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				EmulatorSettings.customClockEnable = checked;
			}
		});
		Date clockDate = clockCalendar().getTime();
		((TextView) findViewById(R.id.set_selection_custom_date)).setText(DateFormat.getDateFormat(this).format(clockDate));
		((TextView) findViewById(R.id.set_selection_custom_time)).setText(DateFormat.getTimeFormat(this).format(clockDate));

		showMenuStyle();
		showAutosave();

		keyFilter = KeyEventFilter.getInstance();
	}

	/** The custom clock, or now while none is set. */
	private Calendar clockCalendar() {
		// Each call returns a new Calendar, so the time dialog's listener can change its copy
		// without touching EmulatorSettings until it stores the millis.
		Calendar c = Calendar.getInstance();
		if (EmulatorSettings.customClock != 0)
			c.setTimeInMillis(EmulatorSettings.customClock);
		return c;
	}

	/**
	 * menuStyle 1 shows item 0, and every other value shows item 1. This is the same item order
	 * that the style dialog's which + 1 writes back.
	 */
	private void showMenuStyle() {
		// 0 (never chosen) plays as the dialog menu, like 2.
		((TextView) findViewById(R.id.set_selection_menu_style)).setText(
				getResources().getStringArray(R.array.set_menu_styles)[EmulatorSettings.menuStyle == 1 ? 0 : 1]);
	}

	/**
	 * autosaveMode is used directly as the index, so it has to stay within set_autosave_modes. The
	 * autosave dialog writes the item index, which keeps both in the same order.
	 */
	private void showAutosave() {
		((TextView) findViewById(R.id.set_selection_autosave)).setText(
				getResources().getStringArray(R.array.set_autosave_modes)[EmulatorSettings.autosaveMode]);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys mapped on the controller are rewritten to D-pad, Enter or Back before normal
		// dispatch. A null from the filter counts as handled.
		event = keyFilter.filter(event);
		return event != null ? super.dispatchKeyEvent(event) : true;
	}

	@Override
	public void onClick(View v) {
		Calendar c = clockCalendar();

		switch (v.getId()) {
			case R.id.set_row_filter:
				// The names are built in FILTER_LABELS order, so the dialog's item positions match
				// FILTERS.
				String[] names = new String[FILTER_LABELS.length];
				for (int i = 0; i < names.length; i++)
					names[i] = getString(FILTER_LABELS[i]);
				new AlertDialog.Builder(this).setTitle(R.string.set_filter)
						.setItems(names, new FilterSelectListener(this)).show();
				break;

			case R.id.set_row_custom_date:
				new DatePickerDialog(this, new DateSetListener(this), c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
				break;

			case R.id.set_row_custom_time:
				// This is called last from the listener below, after customClock has been stored.
				final TimePickerListener label = new TimePickerListener(this);
				new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The picked time of day on the custom clock's date (today while none is set).
						c.set(Calendar.HOUR_OF_DAY, hour);
						c.set(Calendar.MINUTE, minute);
						// Seconds and milliseconds stay as they were in c. With no custom clock,
						// picking 08:30 at 14:05:42 stores today at 08:30:42.
						EmulatorSettings.customClock = c.getTimeInMillis();
						label.onTimeSet(view, hour, minute);
					}
				}, c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
				break;

			case R.id.set_row_menu_style:
				new AlertDialog.Builder(this).setTitle(R.string.set_menu_style)
						.setItems(R.array.set_menu_styles, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 1 circle, 2 dialog; MainActivity reads _MenuStyle from "_FreeDS_".
								EmulatorSettings.menuStyle = which + 1;
								// commit() writes synchronously, so the value is on disk before
								// showMenuStyle runs.
								getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).edit()
										.putInt("_MenuStyle", EmulatorSettings.menuStyle).commit();
								showMenuStyle();
							}
						}).show();
				break;

			case R.id.set_row_autosave:
				new AlertDialog.Builder(this).setTitle(R.string.set_autosave)
						.setItems(R.array.set_autosave_modes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EmulatorSettings.autosaveMode = which; // the item is the mode
								showAutosave();
							}
						}).show();
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Each registered row's id picks its help string. The only other registered row,
		// set_row_autosave, takes the default.
		int help;
		switch (v.getId()) {
			case R.id.set_row_filter: help = R.string.set_help_filter; break;
			case R.id.set_custom_clock: help = R.string.set_help_clock; break;
			case R.id.set_row_custom_date: help = R.string.set_help_date; break;
			case R.id.set_row_custom_time: help = R.string.set_help_time; break;
			case R.id.set_row_menu_style: help = R.string.set_help_menu_style; break;
			default: help = R.string.set_help_autosave; break;
		}
		Intent i = new Intent(this, ContextHelpActivity.class);
		i.putExtra("CONTEXTHELPID", help);
		startActivity(i);
		// Returning true consumes the long click, so no click follows it.
		return true;
	}
}
