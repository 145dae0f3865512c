/*
 * Drives the LayoutEditor activity under Robolectric at a 1280x720 landscape configuration. Before
 * each test, startGame writes a test ROM with TestRoms, sets the static EmulatorSettings paths,
 * and requires NLoadJNI.drqviumzid to accept the ROM. open() launches the editor with LAYOUT 1 and
 * drains the main looper. Helpers read each preview's margins and size as left, top, width and
 * height, send key presses, and read saved layouts back through EmulatorSettings.loadLayoutConfig.
 * The tests cover the start menu of stored layouts, moving and resizing the screens, the save
 * dialog, the background chooser, a move held across pause and resume, and closing with no
 * changes.
 */
package com.selnoto.emu.freends.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.ScreenRenderer;
import com.selnoto.emu.freends.TestRoms;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.LayoutState;
import com.selnoto.emu.freends.layout.Rect2;
import com.selnoto.emu.freends.layout.ScreenQuads;
import com.selnoto.emu.freends.layout.TextureInfo;
import com.selnoto.free.dsemulatorv6.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The layout editor opened as the in-game menu opens it: extra LAYOUT, request 16, a built ROM running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LayoutEditorTest {
	/**
	 * The folder is deleted after each test, so every test starts with an empty config folder.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File system;
	private LayoutEditor editor;
	private ActivityController<LayoutEditor> screen;

	@Before
	public void startGame() throws Exception {
		system = tmp.newFolder("freends");
		new File(system, "config").mkdirs();
		EmulatorSettings.systemPath = system.getPath();
		// EmulatorSettings fields are static, so they are reset here to keep one test's state from
		// reaching the next.
		EmulatorSettings.currentUser = null;
		File rom = TestRoms.writeRom(new File(system, "game.nds"), "LAYE", "Layout test");
		EmulatorSettings.setLastGamePath(rom.getPath(), RuntimeEnvironment.getApplication());
		// Every test stops here unless drqviumzid returns true for this ROM path with these
		// arguments.
		assertTrue(NLoadJNI.drqviumzid(rom.getPath(), -1, false, -1));
	}

	private void open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LayoutEditor.class).putExtra("LAYOUT", 1);
		// setup() takes the activity through create, start and resume, and idle() then runs the
		// tasks it posted, such as the start dialog.
		screen = Robolectric.buildActivity(LayoutEditor.class, i).setup();
		editor = screen.get();
		idle();
	}

	private static void idle() {
		// Robolectric's main looper is paused, so posted work runs only when it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Screen preview 0 (top rect) or 1 (bottom rect); the title is brought in front of both. */
	private RelativeLayout preview(int n) {
		ViewGroup content = editor.findViewById(android.R.id.content);
		// The previews sit at child indices 1 and 2 of the root view, so preview n is child 1 + n.
		return (RelativeLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(1 + n);
	}

	private static int[] rect(View v) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// The margins hold the on-screen position, in the same order as rect(Rect2), so views and
		// stored rects compare directly with assertArrayEquals.
		return new int[] {p.leftMargin, p.topMargin, p.width, p.height};
	}

	private static int[] rect(Rect2 r) {
		return new int[] {r.left, r.top, r.width, r.height};
	}

	private void key(int code) {
		// Sends both the press and the release, so a handler acting on either one fires before the
		// looper is drained.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** Holds a D-pad key until the input thread has moved the selected preview. */
	private void hold(int code, View moved) throws InterruptedException {
		int[] before = rect(moved);
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// Polls up to 300 times every 20 ms, about 6 seconds, until left or top changes. If
		// nothing moves, the key is still released and the caller's assertion fails.
		for (int t = 0; t < 300 && rect(moved)[0] == before[0] && rect(moved)[1] == before[1]; t++) {
			Thread.sleep(20);
			idle();
		}
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private static AlertDialog dialog() {
		// Returns null when no dialog has been shown in the current test.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private ScreenQuads stored(boolean forGame, TextureInfo bg) {
		ScreenQuads q = new ScreenQuads();
		// Asserts that the file exists for the requested scope. bg receives the stored background
		// settings.
		assertTrue(EmulatorSettings.loadLayoutConfig(1, q, new LayoutState(), forGame, bg));
		return q;
	}

	/** Saves layout 1 with its top screen moved to x. */
	private void store(int x, boolean forGame) {
		// Builds a default mode-1 layout whose top screen is moved to x, then saves it for one
		// game or for all games.
		ScreenRenderer r = new ScreenRenderer(RuntimeEnvironment.getApplication(), 1280, 720, true);
		r.setLayoutMode(1);
		ScreenQuads q = r.getQuads();
		q.topRect.left = x;
		r.setQuads(q);
		r.saveLayout(forGame, 1);
	}

	@Test
	public void startMenuOffersStoredLayoutsAndPreviewsShowTheCoreFrames() {
		store(3, false);
		open();
		// Only the all-games file exists, so the menu lists two entries. Entry 1 loads that file,
		// which moves the top preview to x = 3.
		assertArrayEquals(new String[] {"Default layout", "Saved layout for all games"}, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(3, rect(preview(0))[0]);

		store(9, true);
		open();
		// Once a file for this game also exists, a third entry appears for it.
		assertArrayEquals(new String[] {"Default layout", "Saved layout for all games", "Saved layout for this game"},
				shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(2);
		ScreenQuads game = stored(true, new TextureInfo());
		assertEquals(9, game.topRect.left);
		// The previews must show exactly the stored rects of the per-game layout.
		assertArrayEquals(rect(game.topRect), rect(preview(0)));
		assertArrayEquals(rect(game.bottomRect), rect(preview(1)));

		int[] top = new int[256 * 192], bottom = new int[256 * 192], shown = new int[256 * 192];
		// Fills the two 256x192 arrays. They must differ, so a top and bottom preview that were
		// swapped would fail the pixel check below.
		NLoadJNI.ghazaxrdnemilgve(top, bottom);
		assertFalse(Arrays.equals(top, bottom));
		int[][] frames = {top, bottom};
		for (int n = 0; n < 2; n++) {
			ImageView img = preview(n).findViewById(R.id.layoutscreenimg);
			((BitmapDrawable) img.getDrawable()).getBitmap().getPixels(shown, 0, 256, 0, 0, 256, 192);
			// Each preview bitmap, read with a row stride of 256, must equal its frame pixel for
			// pixel.
			assertArrayEquals(frames[n], shown);
		}
	}

	@Test
	public void editedLayoutSavedForThisGameIsMarkedCustom() throws Exception {
		open();
		// With no saved layout there is nothing to choose, so no start dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		int[] topDefault = rect(preview(0)), bottomDefault = rect(preview(1));

		// The top screen is selected when the editor opens, so the held D-pad key moves preview 0.
		hold(KeyEvent.KEYCODE_DPAD_RIGHT, preview(0));
		assertTrue(rect(preview(0))[0] > topDefault[0]);
		// Y puts the selected screen back at its default rect.
		key(KeyEvent.KEYCODE_BUTTON_Y);
		assertArrayEquals(topDefault, rect(preview(0)));

		key(KeyEvent.KEYCODE_BUTTON_A);
		// A moves the selection to the bottom screen: the selected preview shows at alpha 0.7 and
		// the other at 0.4.
		assertEquals(0.7f, preview(1).getAlpha(), 0.01f);
		assertEquals(0.4f, preview(0).getAlpha(), 0.01f);
		key(KeyEvent.KEYCODE_BUTTON_R1);
		assertEquals(bottomDefault[2] + 1, rect(preview(1))[2]);
		// R1 widens the preview by 1 and keeps a 4:3 shape. For example, a width of 400 becomes
		// 401 and the height becomes round(300.75) = 301.
		assertEquals(Math.round((bottomDefault[2] + 1) * 0.75), rect(preview(1))[3]);
		hold(KeyEvent.KEYCODE_DPAD_LEFT, preview(1));
		int[] edited = rect(preview(1));
		assertTrue(edited[0] < bottomDefault[0]);

		key(KeyEvent.KEYCODE_BACK);
		// Back after a change asks what to do. Entry 1 saves for this game only.
		assertArrayEquals(new String[] {"Save for all games", "Save for this game", "Keep editing", "Quit without saving"},
				shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(editor.isFinishing());
		assertTrue(new File(system, "config/LC_1_game.dat").exists());
		// Only the per-game file is written. The all-games file must not exist.
		assertFalse(new File(system, "config/LC_1.dat").exists());
		ScreenQuads saved = stored(true, new TextureInfo());
		// The top screen was reset with Y, so it is saved at its default rect.
		assertArrayEquals(topDefault, rect(saved.topRect));
		assertArrayEquals(edited, rect(saved.bottomRect));

		// The adapter lists 5 layouts. Row 1, "Big top, small bottom", shows the custom marker
		// because a per-game file now exists for it, while row 0 keeps the marker invisible.
		LayoutAdapter list = new LayoutAdapter(RuntimeEnvironment.getApplication(), false);
		assertEquals(5, list.getCount());
		View row = list.getView(1, null, null);
		assertEquals("Big top, small bottom", ((TextView) row.findViewById(R.id.list_layout_name)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_layout_custom).getVisibility());
		assertEquals(View.INVISIBLE, list.getView(0, null, null).findViewById(R.id.list_layout_custom).getVisibility());
	}

	@Test
	public void backgroundChooserWithAndWithoutImages() throws Exception {
		open();
		View main = editor.findViewById(R.id.customizer_main_view);
		key(KeyEvent.KEYCODE_BUTTON_B);
		// No backgrounds folder exists yet, so B shows a message instead of a list, and confirming
		// it leaves the view without a background.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No background found"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(main.getBackground());

		File backgrounds = new File(system, "backgrounds");
		backgrounds.mkdirs();
		// The path is relative to the module's working directory and copies a PNG shipped in the
		// app's resources.
		Files.copy(new File("src/main/res/drawable/ic_layout_lsas.png").toPath(), new File(backgrounds, "bg.png").toPath());
		key(KeyEvent.KEYCODE_BUTTON_B);
		assertArrayEquals(new String[] {"bg.png"}, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(main.getBackground() instanceof BitmapDrawable);
		key(KeyEvent.KEYCODE_BUTTON_B);
		// With a background applied, the list starts with a "Remove background" entry.
		assertArrayEquals(new String[] {"Remove background", "bg.png"}, shadowOf(dialog()).getItems());
		dialog().dismiss();

		key(KeyEvent.KEYCODE_BACK);
		// Entry 0 saves for all games. The chosen background is stored by its file name, relative
		// to the backgrounds folder.
		shadowOf(dialog()).clickOnItem(0);
		TextureInfo bg = new TextureInfo();
		stored(false, bg);
		assertEquals("bg.png", bg.filePath);
	}

	@Test
	public void aMoveHeldWhenTheEditorIsLeftWaitsUntilItComesBack() throws Exception {
		open();
		int[] before = rect(preview(0));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Pausing with the key held down means no release event ever arrives.
		screen.pause(); // left with the key down: its release never comes
		Thread.sleep(700);
		idle();
		// After 700 ms paused, the preview has not moved, so moving stops while the editor is
		// paused.
		assertArrayEquals(before, rect(preview(0)));
		screen.resume();
		// After resume, the key that is still held starts moving the preview again without a new
		// press.
		for (int t = 0; t < 300 && rect(preview(0))[0] == before[0]; t++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(rect(preview(0))[0] > before[0]);
		screen.pause();
	}

	@Test
	public void backWithoutChangeClosesWithoutAsking() {
		open();
		// With no changes, back closes the editor at once, shows no dialog and writes no file.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(editor.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, new File(system, "config").list().length);
	}
}
