/*
 * Checks SettingsActivity against preferences stored under _FreeDS_ and loaded into the static
 * EmulatorSettings before each test. Each test opens the screen as a plain activity and shows the
 * stored values in its rows. It then changes values through the list, date and time dialogs and
 * reads back both the row labels and the EmulatorSettings fields. Two tests save and reload the
 * settings to prove that the values persist, and one follows a long press to the context help
 * screen.
 */
package com.selnoto.emu.freends.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.Switch;
import android.widget.TextView;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Date's deprecated constructor counts years from 1900 and months from 0, the same as the
	 * other Date values built in this class.
	 */
	private final long stored = new Date(110, 4, 20, 8, 15).getTime(); // 2010-05-20 08:15 local

	@Before
	public void storedSettings() {
		app.getSharedPreferences("_FreeDS_", 0).edit().putString("_CurrentFx", "Scale2X")
				.putBoolean("_CustomClockEnable", true).putLong("_CustomClock", stored)
				.putInt("_MenuStyle", 2).putInt("_AutosaveMode", 4).commit();
		// The commit must come before loadSettings so the static fields hold the stored values
		// when the screen reads them.
		EmulatorSettings.loadSettings(app);
	}

	/** As MainActivity opens it: request 5, no extras. */
	private SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicking the row opens a list dialog; the item is chosen through its shadow and the looper
	 * runs the resulting update.
	 */
	private static void pick(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses OK on whichever dialog was shown last, which closes a date or time picker and
	 * applies its value.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsShowStoredValues() {
		SettingsActivity a = open();
		assertEquals("Scale2X", text(a, R.id.set_selection_filter));
		assertTrue(((Switch) a.findViewById(R.id.set_custom_clock)).isChecked());
		assertEquals(DateFormat.getDateFormat(a).format(new Date(stored)), text(a, R.id.set_selection_custom_date));
		assertEquals(DateFormat.getTimeFormat(a).format(new Date(stored)), text(a, R.id.set_selection_custom_time));
		// A stored menu style of 2 is shown as "Dialog", and an autosave mode of 4 as "30
		// minutes".
		assertEquals("Dialog", text(a, R.id.set_selection_menu_style));
		assertEquals("30 minutes", text(a, R.id.set_selection_autosave));
	}

	@Test
	public void pickingHq2xSetsFilter() {
		SettingsActivity a = open();
		pick(a, R.id.set_row_filter, 3);
		assertEquals("HQ2X", text(a, R.id.set_selection_filter));
		assertEquals("HQ2X", EmulatorSettings.currentFx);
	}

	@Test
	public void pickedDateIsClampedTo2000Through2037() {
		SettingsActivity a = open();
		// Each pair is the year picked and the year expected to be stored: 2041 is stored as 2037,
		// and 1999 as 2000.
		int[][] cases = { { 2041, 2037 }, { 1999, 2000 } };
		for (int[] c : cases) {
			a.findViewById(R.id.set_row_custom_date).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c[0], 2, 5);
			confirm();
			Calendar got = Calendar.getInstance();
			got.setTimeInMillis(EmulatorSettings.customClock);
			// The expected hour and minute of 0:0 show that picking a date also sets the time of
			// day to midnight.
			assertEquals(c[1] + "-2-5 0:0", got.get(Calendar.YEAR) + "-" + got.get(Calendar.MONTH) + "-"
					+ got.get(Calendar.DAY_OF_MONTH) + " " + got.get(Calendar.HOUR_OF_DAY) + ":" + got.get(Calendar.MINUTE));
			assertEquals(DateFormat.getDateFormat(a).format(got.getTime()), text(a, R.id.set_selection_custom_date));
		}
	}

	@Test
	public void pickedTimeShowsInLabel() {
		SettingsActivity a = open();
		a.findViewById(R.id.set_row_custom_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
		confirm();
		// The label joins the stored day with the picked 14:30.
		assertEquals(DateFormat.getTimeFormat(a).format(new Date(110, 4, 20, 14, 30)), text(a, R.id.set_selection_custom_time));
	}

	@Test
	public void pickedDateThenTimeAreStoredAndShownOnReopening() {
		SettingsActivity a = open();
		a.findViewById(R.id.set_row_custom_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2012, 6, 9);
		confirm();
		a.findViewById(R.id.set_row_custom_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(21, 45);
		confirm();
		a.finish();
		EmulatorSettings.saveSettings(app); // MainActivity's request-5 return
		// Zeroing the field means the next assertion can pass only if loadSettings reads the value
		// back.
		EmulatorSettings.customClock = 0;
		EmulatorSettings.loadSettings(app);
		Date picked = new Date(112, 6, 9, 21, 45); // 2012-07-09 21:45 local
		// Compares whole minutes, so seconds and milliseconds in the stored value do not matter.
		assertEquals(picked.getTime() / 60000, EmulatorSettings.customClock / 60000);
		assertEquals(DateFormat.getTimeFormat(a).format(picked), text(open(), R.id.set_selection_custom_time));
	}

	@Test
	public void menuStyleAndAutosaveSurviveSaveAndLoad() {
		SettingsActivity a = open();
		// Picking item 0 stores menuStyle 1, while autosave item 3 stores 3, as the asserts below
		// show.
		pick(a, R.id.set_row_menu_style, 0);
		pick(a, R.id.set_row_autosave, 3);
		EmulatorSettings.saveSettings(app); // MainActivity's request-5 return
		// Both fields are cleared so the asserts prove they were reloaded from preferences.
		EmulatorSettings.menuStyle = EmulatorSettings.autosaveMode = 0;
		EmulatorSettings.loadSettings(app);
		assertEquals(1, EmulatorSettings.menuStyle);
		assertEquals(3, EmulatorSettings.autosaveMode);
	}

	@Test
	public void longPressOpensHelpAndAKeyClosesIt() {
		SettingsActivity a = open();
		a.findViewById(R.id.set_row_filter).performLongClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		ContextHelpActivity h = Robolectric.buildActivity(ContextHelpActivity.class, help).setup().get();
		assertEquals(app.getString(R.string.set_help_filter), text(h, R.id.ui_helpbox));
		// Sending only a down event for the A button is enough to finish the help screen.
		h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		assertTrue(h.isFinishing());
	}
}
