/*
 * Runs SaveStateActivity under Robolectric in its load, save and manage modes, which these tests
 * open with types 0, 1 and 2. Before each test, startGame points EmulatorSettings at a temporary
 * folder, clears the static BIOS flag field and loads a generated ROM through NLoadJNI. open()
 * then starts the screen from a plain host activity the way the in-game menu does. Tests find rows
 * by their slot label, tap them and check the state files under savestates on disk. launchNext
 * must run before answer, because answer delivers its result against the intent that launchNext
 * stored in next.
 */
package com.selnoto.emu.freends.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.TestRoms;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The save-state screen, opened as the in-game menu opens it, with the core stand-in running a built ROM. */
@RunWith(RobolectricTestRunner.class)
public class SaveStateActivityTest {
	/**
	 * Its root becomes the system path, so every test starts with empty savestates and drive
	 * folders.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * states is sys/savestates; tests read and write the slot files there directly.
	 */
	private File sys, rom, states;
	/**
	 * Written by launchNext and read by answer, so answer always replies to the activity launched
	 * most recently.
	 */
	private ShadowActivity.IntentForResult next;

	@Before
	public void startGame() throws Exception {
		sys = tmp.getRoot();
		states = new File(sys, "savestates");
		EmulatorSettings.systemPath = sys.getPath();
		EmulatorSettings.initialized = true;
		// These prompts and the drive check are switched off so that taps act at once; the
		// overwrite test turns overwriteNeedsConfirm back on itself.
		EmulatorSettings.overwriteNeedsConfirm = false;
		EmulatorSettings.loadNeedsConfirm = false;
		EmulatorSettings.autoCheckDrive = false;
		new File(sys, "system").mkdirs();
		new File(sys, "system/freends_bios_arm7.bin").createNewFile(); // the replacement ARM7 BIOS
		Field biosFlags = SaveStateActivity.class.getDeclaredField("iBiosFlags"); // cached per process
		biosFlags.setAccessible(true);
		// Overwrites any value that an earlier test in the same JVM left in the static field.
		biosFlags.setInt(null, -1);
		rom = TestRoms.writeRom(new File(sys, "game.nds"), "SAVE", "SAVES");
		// Matches the GAMEPATH extra that open() passes, so the screen and the settings name the
		// same ROM.
		EmulatorSettings.lastGamePath = rom.getPath();
		// Setup fails here if the ROM does not load, instead of tests failing later on missing
		// state files.
		assertTrue(NLoadJNI.drqviumzid(rom.getPath(), -1, false, -1));
		for (int i = 0; i < 130; i++) NLoadJNI.runFrame(); // 2 s of play
	}

	/** Opens the screen as gmu does: GAMEPATH, SAVEMENUTYPE, request 3. */
	private SaveStateActivity open(int type) {
		// A bare Activity takes the menu's place, so the intent and request code can be captured
		// from its shadow.
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		menu.startActivityForResult(new Intent(menu, SaveStateActivity.class)
				.putExtra("GAMEPATH", rom.getPath()).putExtra("SAVEMENUTYPE", type), 3);
		// Robolectric records the start instead of launching anything, so the recorded intent is
		// built into the screen by hand below.
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		// Building from the captured intent gives the screen exactly the extras the host sent.
		return Robolectric.buildActivity(SaveStateActivity.class, started.intent).setup().get();
	}

	/** Starts the activity the screen asked for, as Android would. */
	private Activity launchNext(Activity screen, Class<? extends Activity> expected, int request) {
		next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		assertEquals(request, next.requestCode);
		// The asserts above fail the test if the screen started a different activity or used a
		// different request code.
		return Robolectric.buildActivity(expected, next.intent).setup().get();
	}

	/** Once it has finished, hands its answer back to the screen. */
	private void answer(Activity screen, Activity started) throws InterruptedException {
		// Polls up to 400 times at 5 ms each, about 2 s, because the started activity may finish
		// from a background thread.
		for (int i = 0; i < 400 && !started.isFinishing(); i++) Thread.sleep(5);
		assertTrue(started.isFinishing());
		// The result code and data are copied from the started activity's shadow, as Android would
		// hand them back.
		shadowOf(screen).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle();
	}

	/**
	 * Advances the main looper by 300 ms, so posted handlers, toasts and dialog updates run before
	 * the next assertion.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

	/**
	 * Polls gengfihm with no timeout, so a call that never returns false hangs the test.
	 */
	private static void waitForSave() throws InterruptedException { while (NLoadJNI.gengfihm()) Thread.sleep(5); }

	private static ListView list(Activity screen) { return screen.findViewById(R.id.state_list); }

	/**
	 * getView with a null convertView inflates a fresh row, so it shows the adapter's current
	 * data; a null result is how tests prove a slot is gone.
	 */
	private static View row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (text(v, R.id.save_slot).equals(label)) return v;
		}
		return null;
	}

	/**
	 * Clicks every row with the label and passes the position as both position and id; the looper
	 * then runs the work the click posted.
	 */
	private static void tap(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list), R.id.save_slot).equals(label))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	/**
	 * The shadow reports which resource the drawable came from, so tests can compare it with
	 * R.drawable constants.
	 */
	private static int shownResource(View v, int id) { return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	private static void click(Activity screen, int id) {
		View button = screen.findViewById(id);
		// Fails the test if the button is hidden or disabled for the current mode or selection.
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		idle();
	}

	/**
	 * Presses Yes on whichever dialog was shown last.
	 */
	private static void answerYes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void saveModeWritesNewSaveAndAsksBeforeOverwrite() throws Exception {
		// Labels count from 1 while file names count from 0, so Slot 1 is game_0.dss.
		SaveStateActivity screen = open(1);
		assertEquals("Save state", text(screen.getWindow().getDecorView(), R.id.title_statemenu));
		assertEquals("New save", text(row(list(screen), "Slot 1"), R.id.save_info));
		tap(list(screen), "Slot 1");
		waitForSave();
		File slot0 = new File(states, "game_0.dss");
		assertTrue(slot0.length() > 68);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		View saved = row(list(screen), "Slot 1");
		// The date is expected as four-digit year, month and day, then 24-hour time with seconds.
		assertTrue(text(saved, R.id.save_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(((BitmapDrawable) ((ImageView) saved.findViewById(R.id.save_img_top)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, saved.findViewById(R.id.save_img_bottom).getVisibility());

		EmulatorSettings.overwriteNeedsConfirm = true;
		// Backdating to 1000 ms lets the next checks tell whether a write happened: the time is
		// unchanged while the dialog is open and later after Yes.
		slot0.setLastModified(1000);
		tap(list(screen), "Slot 1");
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Overwrite this state?", shadowOf(ask).getMessage().toString());
		assertEquals(1000, slot0.lastModified());
		answerYes();
		waitForSave();
		assertTrue(slot0.lastModified() > 1000);

		// A freshly opened screen reads the slot back from disk, so the played time and bottom
		// image must come from the saved file.
		View reopened = row(list(open(1)), "Slot 1");
		assertEquals("Played: 00:00:02\n", text(reopened, R.id.save_info));
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.save_img_bottom).getVisibility());
	}

	@Test
	public void loadModeAnswersSlotRefusesOtherBiosAndListsCorruptFile() throws Exception {
		// The file this call leaves as game_0.dss is read straight afterwards and copied into the
		// other slots.
		NLoadJNI.mjyyfodtn(0, true);
		byte[] state = Files.readAllBytes(new File(states, "game_0.dss").toPath());
		byte[] otherBios = state.clone();
		otherBios[36] &= ~0x0C; // saved with the real BIOS
		Files.write(new File(states, "game_1.dss").toPath(), otherBios);
		// Cutting the state to its first 1000 bytes gives Slot 3 a file that is still listed,
		// marked as corrupted.
		Files.write(new File(states, "game_2.dss").toPath(), Arrays.copyOf(state, 1000));

		SaveStateActivity screen = open(0);
		View corrupt = row(list(screen), "Slot 3");
		assertEquals("Corrupted state", text(corrupt, R.id.save_info));
		assertEquals(R.drawable.ic_delete, shownResource(corrupt, R.id.save_img_top));
		tap(list(screen), "Slot 3");
		// Tapping a corrupted slot must not close the screen or answer the caller.
		assertFalse(screen.isFinishing());

		tap(list(screen), "Slot 2");
		assertEquals("This state needs another BIOS", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		tap(list(screen), "Slot 1");
		assertTrue(screen.isFinishing());
		// Loading finishes the screen with result code 4102 and passes the zero-based slot as
		// LOADSLOT.
		assertEquals(4102, shadowOf(screen).getResultCode());
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("LOADSLOT", -1));
	}

	@Test
	public void manageModeCopiesAndDeletes() throws Exception {
		NLoadJNI.mjyyfodtn(0, true);
		SaveStateActivity screen = open(2);
		tap(list(screen), "Slot 1");
		// The copy of Slot 1 is written as game_1.dss and appears as Slot 2.
		click(screen, R.id.btn_state_copy);
		assertTrue(new File(states, "game_1.dss").exists());
		assertNotNull(row(list(screen), "Slot 2"));
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());

		click(screen, R.id.btn_state_delete); // acts on the copy, now the selected slot
		answerYes();
		assertFalse(new File(states, "game_1.dss").exists());
		assertNull(row(list(screen), "Slot 2"));
		// Deleting the copy must leave the original file in place.
		assertTrue(new File(states, "game_0.dss").exists());
	}

	@Test
	public void manageModeUploadsDownloadsAndRefreshes() throws Exception {
		NLoadJNI.mjyyfodtn(0, true);
		// onDrive is sys/drive/game_0.dss, where the upload below is expected to place the file.
		File local = new File(states, "game_0.dss"), onDrive = new File(sys, "drive/game_0.dss");
		SaveStateActivity screen = open(2);
		// The drive mark shows m_drive_avail_0 before the upload and m_drive_avail_1 after it.
		assertEquals(R.drawable.m_drive_avail_0, shownResource(row(list(screen), "Slot 1"), R.id.save_slot_drive_avail));
		tap(list(screen), "Slot 1");
		click(screen, R.id.btn_state_upload);
		// DriveActivity requests are 9 for uploading, 11 for refreshing and 10 for downloading.
		answer(screen, launchNext(screen, DriveActivity.class, 9));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(onDrive.toPath()));
		assertEquals(R.drawable.m_drive_avail_1, shownResource(row(list(screen), "Slot 1"), R.id.save_slot_drive_avail));

		click(screen, R.id.btn_state_delete);
		answerYes();
		assertFalse(local.exists());
		assertNull(row(list(screen), "Slot 1"));

		screen = open(2); // the list page shows the drive bar again
		click(screen, R.id.btn_state_driveupdate);
		answer(screen, launchNext(screen, DriveActivity.class, 11));
		// After the refresh, a file that is only on the drive still gets a row, marked in its date
		// field.
		View placeholder = row(list(screen), "Slot 1");
		assertEquals("On the drive only", text(placeholder, R.id.save_date));
		tap(list(screen), "Slot 1");
		click(screen, R.id.btn_state_download);
		answer(screen, launchNext(screen, DriveActivity.class, 10));
		assertArrayEquals(Files.readAllBytes(onDrive.toPath()), Files.readAllBytes(local.toPath()));
		// The detail panel shows played time without zero padding, unlike the list's 00:00:02.
		assertTrue(text(screen.getWindow().getDecorView(), R.id.save_info_detail).startsWith("Played: 0:0:2"));
	}

	@Test
	public void busyGateWaitsForTheSaveBeforeListing() throws Exception {
		states.mkdirs();
		File pipe = new File(states, "game_5.dss"); // the core's write blocks until the test reads it
		// mkfifo from the host system creates a named pipe, and the assert requires its exit code
		// 0.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		NLoadJNI.mjyyfodtn(5, false);
		// gengfihm must still be true here, because nothing has read the pipe yet.
		assertTrue(NLoadJNI.gengfihm());

		SaveStateActivity screen = open(0);
		// With no adapter set, the screen has not listed anything; it starts SavingBusyActivity
		// with request 12 instead.
		assertNull(list(screen).getAdapter());
		Activity busy = launchNext(screen, SavingBusyActivity.class, 12);
		assertEquals("Saving, please wait...", text(busy.getWindow().getDecorView(), R.id.tw_busymsg));
		// After 100 ms the busy screen must still be open, because the write is still blocked.
		Thread.sleep(100);
		assertFalse(busy.isFinishing());
		assertNull(list(screen).getAdapter());
		// Reads until end of stream, which lets the blocked write finish and its writer close.
		try (InputStream in = new FileInputStream(pipe)) { while (in.read(new byte[8192]) > 0) { } }
		// Removing the pipe keeps it out of the listing that is built after the busy screen
		// answers.
		pipe.delete();
		answer(screen, busy);
		assertFalse(NLoadJNI.gengfihm());
		assertNotNull(list(screen).getAdapter());
	}
}
