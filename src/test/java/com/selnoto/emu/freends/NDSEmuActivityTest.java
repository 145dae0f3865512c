/*
 * Exercises the game screen end to end. MainActivity is opened with a ROM path, and the game
 * screen it starts is built from the started intent. The renderer is driven by direct
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame calls. Results are read back from the core's
 * two 256x192 screens through NLoadJNI.ghazaxrdnemilgve, where the test ROM draws a frame counter,
 * key cells, a touch dot, and mic and pause markers. Menus and picker screens are built from
 * recorded intents, and their results are handed back by hand, so every round trip between
 * activities is explicit.
 */
package com.selnoto.emu.freends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bda.controller.Controller;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.Rect2;
import com.selnoto.emu.freends.ui.SavingBusyActivity;
import com.selnoto.emu.freends.ui.SettingsActivity;
import com.selnoto.emu.freends.ui.gmu;
import com.selnoto.free.dsemulatorv6.R;
import com.selnoto.main.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game screen as MainActivity starts it, with the GL renderer driven as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public class NDSEmuActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private ActivityController<NDSEmuActivity> screen;
	private File rom;

	@Before
	public void setUp() throws Exception {
		// Grants the storage and record-audio permissions and marks external storage as mounted
		// before any screen starts.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		rom = TestRoms.writeRom(tmp.newFile("game.nds"), "GAME", "GAME");
	}

	/** MainActivity opened with the ROM as a shortcut does; answers the game screen it starts. */
	private NDSEmuActivity launch(String path) {
		// The GAMEPATH extra makes MainActivity start the game screen itself.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("GAMEPATH", path)).setup().get();
		// Cleared after MainActivity's setup so that only keys a test maps itself are active; -1
		// matches no key code.
		java.util.Arrays.fill(EmulatorSettings.currentKeyMap, -1); // no key mapped by an earlier test
		// One second of main-looper time passes before the started activity is read.
		idle(1);
		return next();
	}

	/** The game screen MainActivity started last, its surface created at 1280x720. */
	private NDSEmuActivity next() {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(NDSEmuActivity.class.getName(), started.getComponent().getClassName());
		screen = Robolectric.buildActivity(NDSEmuActivity.class, started).setup();
		NDSEmuActivity game = screen.get();
		// A screen that finished in onCreate, as with a bad ROM, gets no surface calls.
		if (!game.isFinishing()) {
			// These are called directly, with null GL objects, in the order a GL thread would call
			// them. 1280x720 is the surface size the radial-menu offsets assume.
			game.renderer.onSurfaceCreated(null, null);
			game.renderer.onSurfaceChanged(null, 1280, 720);
		}
		return game;
	}

	private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

	private static void draw(NDSEmuActivity game, int frames) { for (int i = 0; i < frames; i++) game.renderer.onDrawFrame(null); }

	private static int[][] screens() {
		int[][] s = new int[2][256 * 192];
		// Fills s[0] with the top screen and s[1] with the bottom, 256 pixels per row, so pixel
		// (x, y) is at y * 256 + x.
		NLoadJNI.ghazaxrdnemilgve(s[0], s[1]);
		return s;
	}

	/** The frame count the core draws in binary on row 48 of the top screen. */
	private static long frames() {
		int[] top = screens()[0];
		long f = 0;
		// Bit b is read from row 50 at x = (31 - b) * 8 + 3, with the most significant bit
		// leftmost: bit 31 is at x 3 and bit 0 at x 251.
		for (int bit = 0; bit < 32; bit++) if (top[50 * 256 + (31 - bit) * 8 + 3] == 0xFF00E000) f |= 1L << bit;
		return f;
	}

	/** Whether the core's top screen lights key bit b (16 px cells on rows 8 and 24). */
	private static boolean lit(int b) { return screens()[0][((b < 16 ? 8 : 24) + 5) * 256 + (b % 16) * 16 + 5] == 0xFFFFE000; }

	/**
	 * Both markers sit on row 180: the mic at x 12 and the pause mark at x 60, each compared with
	 * its own colour value.
	 */
	private static boolean micOn() { return screens()[0][180 * 256 + 12] == 0xFFFF0000; }

	private static boolean paused() { return screens()[0][180 * 256 + 60] == 0xFFFFFFFF; }

	/** The centre of the core's touch dot on the bottom screen, as x << 16 | y, or -1. */
	private static int dot() {
		int[] bottom = screens()[1];
		// The first match in scan order is the dot's top-left corner, so 2 is added to both
		// coordinates. A first match at index 94 * 256 + 62 gives x 64, y 96, returned as 64 << 16
		// | 96.
		for (int i = 0; i < bottom.length; i++) if (bottom[i] == 0xFFFFFFFF) return (i % 256 + 2) << 16 | (i / 256 + 2);
		return -1;
	}

	private static void touch(Activity a, int action, int x, int y) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static void key(Activity a, int keyCode, boolean down) {
		a.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Sends down then up, so any action taken on release also runs.
	 */
	private static void press(Activity a, int keyCode) { key(a, keyCode, true); key(a, keyCode, false); }

	/**
	 * Save slot n of the ROM named game.nds, in the config folder's savestates directory.
	 */
	private static File slot(int n) { return new File(EmulatorSettings.getConfigDir() + "/savestates/game_" + n + ".dss"); }

	/**
	 * Polls NLoadJNI.gengfihm every 5 ms until it returns false. There is no time limit.
	 */
	private static void waitForSave() throws InterruptedException { while (NLoadJNI.gengfihm()) Thread.sleep(5); }


	/** Back opens the dialog menu (menu style 2); answers it as started. */
	private static gmu openMenu(NDSEmuActivity game) {
		// Set on each call because static settings outlive a test, and style 1 would open the
		// circle menu instead.
		EmulatorSettings.menuStyle = 2;
		press(game, KeyEvent.KEYCODE_BACK);
		// peek leaves the intent queued, so close() can later take it with getNextStartedActivity
		// as the request to answer.
		Intent started = shadowOf(game).peekNextStartedActivity();
		assertEquals(gmu.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(gmu.class, started).setup().get();
	}

	/** Hands the game screen the menu's result, as the system does when the menu closes. */
	private static void close(NDSEmuActivity game, Activity menu) {
		// The menu's own result code and intent go to the game screen's onActivityResult for the
		// intent it started.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	@Test
	public void startsFreshAndOnASavedSlotWithTheNotificationUntilExit() throws Exception {
		NDSEmuActivity game = launch(rom.getPath());
		// A fresh start carries LOADSLOT -1.
		assertEquals(-1, game.getIntent().getIntExtra("LOADSLOT", 0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 45054 stays up while a game runs and is gone after exit.
		assertNotNull(shadowOf(nm).getNotification(45054));
		assertSame(game, MainActivity.dialogContext);
		draw(game, 5);
		assertEquals(5, frames());
		// The four draws after this slot-3 call are not counted once slot 3 is loaded: the count
		// goes back to 5.
		NLoadJNI.mjyyfodtn(3, true);
		draw(game, 4);

		// the saved-state list's row tap
		MainActivity.loadSlot = 3;
		// This is the same path the saved-state list's row tap takes. MainActivity then starts a
		// fresh game screen with LOADSLOT 3.
		MainActivity.loadSlotAfterAd(main);
		NDSEmuActivity again = next();
		assertEquals(3, again.getIntent().getIntExtra("LOADSLOT", -1));
		assertEquals(5, frames());

		gmu menu = openMenu(again);
		menu.findViewById(R.id.btn_gm_exit).performClick();
		close(again, menu);
		// When the exit result 0x1009 is passed on to MainActivity, it clears the notification and
		// MainActivity finishes too.
		assertEquals(0x1009, shadowOf(again).getResultCode());
		shadowOf(main).receiveResult(again.getIntent(), 0x1009, null);
		assertNull(shadowOf(nm).getNotification(45054));
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitAfterTheLayoutEditorWaitsForTheBusySaveThenCloses() throws Exception {
		gmu menu = openMenu(launch(rom.getPath()));
		menu.findViewById(R.id.btn_gm_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_CANCELED, null); // back from the editor
		assertFalse(menu.isFinishing());

		File pipe = slot(5); // the core's write blocks until the test reads it
		pipe.getParentFile().mkdirs();
		// Needs a host with the mkfifo command; a nonzero exit status fails the test here.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		NLoadJNI.mjyyfodtn(5, false);
		// Pressing exit while the save is still running opens SavingBusyActivity instead of
		// closing at once.
		menu.findViewById(R.id.btn_gm_exit).performClick();
		Intent busy = shadowOf(menu).getNextStartedActivity();
		assertEquals(SavingBusyActivity.class.getName(), busy.getComponent().getClassName());
		// Reading to end of file lets the blocked write complete.
		try (java.io.InputStream in = new java.io.FileInputStream(pipe)) { while (in.read(new byte[8192]) > 0) { } }
		pipe.delete();
		waitForSave();
		// The menu finishes only after the busy screen returns RESULT_OK. Its result is 4105, the
		// same value as 0x1009.
		shadowOf(menu).receiveResult(busy, Activity.RESULT_OK, null);
		assertTrue(menu.isFinishing());
		assertEquals(4105, shadowOf(menu).getResultCode());
	}

	@Test
	public void aBadRomShowsTheErrorAndTheMenuReturns() throws Exception {
		// Overwrites the byte at offset 0x20 of the ROM; the launch that follows must fail.
		try (RandomAccessFile f = new RandomAccessFile(rom, "rw")) { f.seek(0x20); f.write(0x55); }
		NDSEmuActivity game = launch(rom.getPath());
		assertTrue(game.isFinishing());
		assertEquals(app.getString(R.string.err_romgeneral), ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(game.getIntent(), Activity.RESULT_CANCELED, null);
		// A cancelled game screen leaves MainActivity open.
		assertFalse(main.isFinishing());
	}

	@Test
	public void padAndScreenTouchesReachTheCoreAndFollowTheScreenSwap() {
		NDSEmuActivity game = launch(rom.getPath());
		ScreenRenderer s = game.renderer.screens;
		Rect2 face = s.getLayout().touchRect, top = s.getQuads().topRect, bottom = s.getQuads().bottomRect;
		// A third of the way across the top edge of the face-button area lands on A, which the
		// core lights as key bit 4.
		touch(game, MotionEvent.ACTION_DOWN, face.left + face.width / 3, face.top);
		assertTrue(lit(4));
		screen.pause(); // A held when the game screen pauses is let go
		assertFalse(lit(4));
		screen.resume();
		touch(game, MotionEvent.ACTION_UP, face.left + face.width / 3, face.top);
		assertFalse(lit(4));

		touch(game, MotionEvent.ACTION_DOWN, bottom.left + bottom.width / 4, bottom.top + bottom.height / 2);
		// A quarter across and halfway down the bottom quad maps to DS point (64, 96) of 256 x
		// 192, within one pixel. Key bit 31 is lit while touching.
		assertEquals(64, dot() >>> 16, 1);
		assertEquals(96, dot() & 0xFFFF, 1);
		assertTrue(lit(31));
		touch(game, MotionEvent.ACTION_UP, bottom.left + bottom.width / 4, bottom.top + bottom.height / 2);
		assertEquals(-1, dot());

		// Mapping slot 16 to Select makes Select swap screens. Touch input then follows the top
		// quad: half across and a quarter down gives (128, 48).
		EmulatorSettings.currentKeyMap[16] = KeyEvent.KEYCODE_BUTTON_SELECT; // Screen-swap
		press(game, KeyEvent.KEYCODE_BUTTON_SELECT);
		assertTrue(EmulatorSettings.getScreenSwap(game));
		touch(game, MotionEvent.ACTION_DOWN, top.left + top.width / 2, top.top + top.height / 4);
		assertEquals(128, dot() >>> 16, 1);
		assertEquals(48, dot() & 0xFFFF, 1);
		touch(game, MotionEvent.ACTION_UP, top.left + top.width / 2, top.top + top.height / 4);
		assertEquals(-1, dot());
		assertFalse(lit(31));
	}

	@Test
	public void quickSaveWritesSlot8AndQuickLoadBringsItBackThroughMainActivitysAdStep() throws Exception {
		NDSEmuActivity game = launch(rom.getPath());
		EmulatorSettings.currentKeyMap[18] = KeyEvent.KEYCODE_BUTTON_L2; // Quick-Save
		EmulatorSettings.currentKeyMap[19] = KeyEvent.KEYCODE_BUTTON_R2; // Quick-Load
		// Three frames are saved to slot 8, and four more make 7. Quick load returns the count to
		// 3 after three seconds of main-looper time for the pass through MainActivity.
		draw(game, 3);
		press(game, KeyEvent.KEYCODE_BUTTON_L2);
		waitForSave();
		assertTrue(slot(8).exists());
		draw(game, 4);
		assertEquals(7, frames());
		press(game, KeyEvent.KEYCODE_BUTTON_R2);
		idle(3);
		assertEquals(3, frames());
	}

	@Test
	public void fastForwardRunsSeveralFramesPerDrawnFrameWhileHeld() {
		NDSEmuActivity game = launch(rom.getPath());
		// The key is held rather than toggled, at speed 4. One plain frame gives 1; two draws
		// while held add 4 each, for 9; one draw after release adds 1, for 10.
		EmulatorSettings.fastForwardToggle = false;
		EmulatorSettings.ffwdSpeed = 4;
		EmulatorSettings.currentKeyMap[17] = KeyEvent.KEYCODE_BUTTON_R1; // Fast forward
		draw(game, 1);
		key(game, KeyEvent.KEYCODE_BUTTON_R1, true);
		draw(game, 2);
		assertEquals(9, frames());
		key(game, KeyEvent.KEYCODE_BUTTON_R1, false);
		draw(game, 1);
		assertEquals(10, frames());
	}

	@Test
	public void theMicButtonBlowsIntoTheMicWhilePressed() {
		NDSEmuActivity game = launch(rom.getPath());
		View mic = game.findViewById(R.id.emu_mic);
		assertEquals(View.VISIBLE, mic.getVisibility());
		// Events are sent to the mic view directly, in its own coordinates.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(micOn());
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(micOn());
		float x = mic.getX(); // a drag moves the button along
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 105, 5, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 5, 0));
		// A 100 px drag moves the button by the same distance and leaves the mic off.
		assertEquals(x + 100, mic.getX(), 0.5f);
		assertFalse(micOn());
	}

	@Test
	public void notInitialisedFinishesWith0x1011AndMainActivityShowsTheReloadNotice() {
		NDSEmuActivity game = launch(rom.getPath());
		// With settings marked unloaded, a game screen created with a saved Bundle, as after a
		// process restart, finishes at once.
		EmulatorSettings.initialized = false; // the process was restarted into the game screen
		NDSEmuActivity restored = Robolectric.buildActivity(NDSEmuActivity.class, game.getIntent()).create(new Bundle()).get();
		assertTrue(restored.isFinishing());
		assertEquals(0x1011, shadowOf(restored).getResultCode());
		shadowOf(main).receiveResult(game.getIntent(), 0x1011, null);
		// MainActivity answers 0x1011 with the err_reload_auto notice.
		assertEquals(app.getString(R.string.err_reload_auto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void dialogMenuRelayoutsLoadsSetsResetsAndChangesGame() throws Exception {
		NDSEmuActivity game = launch(rom.getPath());
		draw(game, 2);
		// Called after two frames with slot 8. Loading the Quick-Save row later brings the count
		// back to 2.
		NLoadJNI.mjyyfodtn(8, true);
		gmu menu = openMenu(game);
		menu.findViewById(R.id.gm_layout_p11).performClick();
		close(game, menu);
		// The layout button closes the menu with 4098, and the next frame stacks the bottom screen
		// under the top one.
		assertEquals(4098, shadowOf(menu).getResultCode());
		draw(game, 1);
		Rect2 top = game.renderer.screens.getQuads().topRect, bottom = game.renderer.screens.getQuads().bottomRect;
		assertEquals(top.left, bottom.left);
		assertTrue(bottom.top >= top.top + top.height); // stacked: mode 2

		menu = openMenu(game);
		menu.findViewById(R.id.btn_gm_loadstate).performClick();
		Intent picker = shadowOf(menu).getNextStartedActivity();
		// The picker class is read from the intent, so the test does not name it.
		Activity states = Robolectric.buildActivity(Class.forName(picker.getComponent().getClassName()).asSubclass(Activity.class), picker).setup().get();
		android.widget.ListView list = states.findViewById(R.id.state_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Taps every row whose slot label reads Quick-Save.
			if (((android.widget.TextView) row.findViewById(R.id.save_slot)).getText().toString().equals("Quick-Save")) list.performItemClick(row, i, i);
		}
		shadowOf(menu).receiveResult(picker, shadowOf(states).getResultCode(), shadowOf(states).getResultIntent());
		close(game, menu);
		draw(game, 3);
		idle(3);
		assertEquals(2, frames());

		menu = openMenu(game);
		menu.findViewById(R.id.btn_gm_settings).performClick();
		Intent settings = shadowOf(menu).getNextStartedActivity();
		Activity options = Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings).setup().get();
		options.findViewById(R.id.set_row_filter).performClick();
		// Item 3 is HQ2X in the filter order. The menu stores it under _CurrentFx when the
		// settings screen returns.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		options.finish();
		shadowOf(menu).receiveResult(settings, shadowOf(options).getResultCode(), null);
		assertFalse(menu.isFinishing());
		assertEquals("HQ2X", app.getSharedPreferences("_FreeDS_", 0).getString("_CurrentFx", null));

		menu.findViewById(R.id.btn_gm_reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		close(game, menu);
		assertEquals(0, frames());
		assertFalse(game.isFinishing());

		menu = openMenu(game);
		menu.findViewById(R.id.btn_gm_changegame).performClick();
		// Change game closes both the menu and the game screen. The notification lasts until the
		// game screen is destroyed.
		idle(2);
		assertTrue(game.isFinishing() && menu.isFinishing());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(45054));
		screen.pause().stop().destroy();
		assertNull(shadowOf(nm).getNotification(45054)); // gone with the game screen
		// A new MainActivity instance is started, and it shows the dialog titled Importance! with
		// the ROM folder instructions.
		assertNotSame(main, MainActivity.instance);
		boolean romList = false; // the new user's ROM list starts with the folder instructions
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			romList |= d.isShowing() && d instanceof AlertDialog && "Importance!".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		assertTrue(romList);
	}

	/** Taps the radial menu at the given offset from its centre (1280x720 surface: centre 640,360, radius 288). */
	private static void tap(NDSEmuActivity game, int dx, int dy) {
		touch(game, MotionEvent.ACTION_DOWN, 640 + dx, 360 + dy);
		touch(game, MotionEvent.ACTION_UP, 640 + dx, 360 + dy);
	}

	/** Taps sector k (0 left, clockwise in 45 degree steps). */
	private static void sector(NDSEmuActivity game, int k) {
		// The angle is k * 45 - 180 degrees at radius 200, inside the 288 radius. Since y grows
		// downward, k 0 is left, 2 straight up, 4 right and 6 straight down, going clockwise.
		double a = Math.toRadians(k * 45 - 180);
		tap(game, (int) (Math.cos(a) * 200), (int) (Math.sin(a) * 200));
	}

	@Test
	public void circleMenuPausesAndEachSectorAndCornerActs() throws Exception {
		NDSEmuActivity game = launch(rom.getPath());
		// Style 1 is the circle menu. Opening it pauses the core, so two more draws leave the
		// count at 2.
		EmulatorSettings.menuStyle = 1;
		draw(game, 2);
		press(game, KeyEvent.KEYCODE_BACK);
		draw(game, 2);
		assertTrue(game.menuOpen && paused());
		assertEquals(2, frames());
		sector(game, 6); // quick save, back to the game
		waitForSave();
		assertTrue(slot(8).exists() && !game.menuOpen && !paused());
		draw(game, 3);

		press(game, KeyEvent.KEYCODE_BACK);
		sector(game, 2); // swap screens
		assertTrue(EmulatorSettings.getScreenSwap(game));
		tap(game, 0, 0); // the dot: debug flag
		assertTrue(EmulatorSettings.debugFlag);
		// Corners at (±240, ±240) lie about 339 px from the centre, beyond the 288 radius, so they
		// hit the corner buttons rather than a sector.
		touch(game, MotionEvent.ACTION_DOWN, 640 + 240, 360 + 240); // lower right: fast forward while held
		assertTrue(EmulatorSettings.speedMultiplier > 1);
		long before = frames();
		draw(game, 1);
		// One draw while held advances speedMultiplier frames instead of 1.
		assertEquals(before + (int) EmulatorSettings.speedMultiplier, frames());
		touch(game, MotionEvent.ACTION_UP, 640 + 240, 360 + 240);
		assertEquals(1, (int) EmulatorSettings.speedMultiplier);
		assertFalse(game.menuOpen);
		press(game, KeyEvent.KEYCODE_BACK);
		touch(game, MotionEvent.ACTION_DOWN, 640 + 240, 360 + 240); // the finger slides off the corner before it lifts
		touch(game, MotionEvent.ACTION_UP, 640 + 400, 360 + 300);
		// Lifting outside the corner still ends fast forward: the multiplier is back to 1.
		assertEquals(1, (int) EmulatorSettings.speedMultiplier);

		press(game, KeyEvent.KEYCODE_BACK);
		touch(game, MotionEvent.ACTION_DOWN, 640 + 240, 360 - 240); // upper right: mic while held, into the running core
		assertTrue(micOn() && !paused());
		touch(game, MotionEvent.ACTION_UP, 640 + 240, 360 - 240);
		assertFalse(micOn());
		press(game, KeyEvent.KEYCODE_BACK);
		boolean sound = EmulatorSettings.soundEnabled;
		tap(game, -240, -240); // upper left: sound
		assertEquals(!sound, EmulatorSettings.soundEnabled);
		press(game, KeyEvent.KEYCODE_BACK);
		tap(game, -240, 240); // lower left: touch screen off
		assertEquals(2, EmulatorSettings.getTouchMode(game));

		press(game, KeyEvent.KEYCODE_BACK);
		sector(game, 0); // quick load through MainActivity, which then resumes the core
		idle(3);
		// Quick load returns to the slot 8 count of 2 and unpauses the core.
		assertEquals(2, frames());
		assertFalse(paused());
		press(game, KeyEvent.KEYCODE_BACK);
		sector(game, 4); // reset
		assertEquals(0, frames());
		press(game, KeyEvent.KEYCODE_BACK);
		// A tap at (40, 30) on the surface, outside the ring and the corners, closes the menu. One
		// draw then counts frame 1 after the reset.
		tap(game, -600, -330); // outside: closes, the core runs again
		draw(game, 1);
		assertEquals(1, frames());

		press(game, KeyEvent.KEYCODE_BACK);
		sector(game, 7); // the dialog menu
		assertEquals(gmu.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		press(game, KeyEvent.KEYCODE_BACK);
		sector(game, 5); // exit
		// Exit through the circle menu gives the same 0x1009 result as the dialog menu's exit.
		assertEquals(0x1009, shadowOf(game).getResultCode());
		assertTrue(game.isFinishing());
	}

	@Test
	public void theDialogMenuFollowsTheGamepadSkippingDisabledItems() {
		NDSEmuActivity game = launch(rom.getPath());
		// Slot 3 is A: mapping it to BUTTON_C and holding C lights key bit 4.
		EmulatorSettings.currentKeyMap[3] = KeyEvent.KEYCODE_BUTTON_C;
		key(game, KeyEvent.KEYCODE_BUTTON_C, true);
		assertTrue(lit(4));
		gmu menu = openMenu(game); // A held when the menu opens is let go
		assertFalse(lit(4));
		assertFalse(menu.findViewById(R.id.btn_gm_loadstate).isEnabled()); // no saved state yet
		// Two Down presses land on the save button, passing over the disabled load button.
		press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
		press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(menu.findViewById(R.id.btn_gm_savestate).isFocused());
		// BUTTON_A is not in the key map here, so it reaches the menu unchanged and clicks the
		// focused button, starting the states screen with SAVEMENUTYPE 1.
		press(menu, KeyEvent.KEYCODE_BUTTON_A);
		Intent states = shadowOf(menu).getNextStartedActivity();
		assertEquals(1, states.getIntExtra("SAVEMENUTYPE", -1));
		shadowOf(menu).receiveResult(states, Activity.RESULT_CANCELED, null);
		// B leaves the menu with result 4103.
		press(menu, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(menu.isFinishing());
		assertEquals(4103, shadowOf(menu).getResultCode());
	}

	@Test
	public void aJoysticksStickTouchesTheScreenAndItsTriggersPressLAndR() {
		NDSEmuActivity game = launch(rom.getPath());
		EmulatorSettings.analogStickMode = 1; // the stick places the touch
		// AXIS_X 1 and AXIS_Y -0.5 put the touch at (192, 64). A full right trigger lights R, key
		// bit 9, but not bit 8.
		EmulatorSettings.analogTriggers = true;
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords() };
		c[0].setAxisValue(MotionEvent.AXIS_X, 1f);
		c[0].setAxisValue(MotionEvent.AXIS_Y, -0.5f);
		c[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
		game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1, 1, 0, 0,
				android.view.InputDevice.SOURCE_JOYSTICK, 0));
		assertEquals(192 << 16 | 64, dot());
		assertTrue(lit(9) && !lit(8)); // R

		Controller.connect(app); // the gamepad SDK's controller: its A reaches the core
		EmulatorSettings.currentKeyMap[3] = KeyEvent.KEYCODE_BUTTON_A;
		// The check comes after one second of idling; with slot 3 mapped to BUTTON_A, the SDK
		// press then lights bit 4.
		Controller.press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		idle(1);
		assertTrue(lit(4));
	}

	@Test
	public void autosaveOnLeavingIsOfferedAndWritesSlot9WhenTheGameScreenPauses() throws Exception {
		gmu menu = openMenu(launch(rom.getPath()));
		menu.findViewById(R.id.btn_gm_settings).performClick();
		Intent settings = shadowOf(menu).getNextStartedActivity();
		SettingsActivity options = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		options.findViewById(R.id.set_row_autosave).performClick();
		// Item 1 is labelled On leaving the game. The menu stores it as _AutosaveMode 1 when the
		// settings screen returns.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("On leaving the game", ((android.widget.TextView) options.findViewById(R.id.set_selection_autosave)).getText().toString());
		options.finish();
		shadowOf(menu).receiveResult(settings, shadowOf(options).getResultCode(), null);
		assertEquals(1, app.getSharedPreferences("_FreeDS_", 0).getInt("_AutosaveMode", 0));
		assertFalse(slot(9).exists());
		// Pausing the game screen starts the slot-9 save, and waitForSave blocks until it is
		// written.
		screen.pause();
		waitForSave();
		assertTrue(slot(9).exists());
	}
}
