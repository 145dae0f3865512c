/*
 * Opens the database cheat list (CheatActivity) and the own-cheat list (CheatsActivity) on a
 * freshly loaded test ROM. It checks what they show, how taps change cheats, and what persists
 * once the game is loaded again. Each test starts from startGame, which writes the ROM and a cheat
 * database into a temporary system folder and loads the game. Screens are driven through their
 * views, and the main looper is idled after taps so that posted toasts and list changes land
 * before the asserts.
 */
package com.selnoto.emu.cheateditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.TestRoms;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.CheatEditActivity;
import com.selnoto.emu.freends.ui.CheatsActivity;
import com.selnoto.free.dsemulatorv6.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Both cheat screens, opened as the app opens them, on a test ROM running in the core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheatScreensTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File rom;

	@Before
	public void startGame() throws Exception {
		// The system path points into the temporary folder, which also holds the ROM and
		// usrcheat.dat.
		EmulatorSettings.systemPath = tmp.getRoot().getPath();
		rom = TestRoms.writeRom(tmp.newFile("cheaty.nds"), "CHTE", "Cheaty");
		// folder 0 one at a time: 0-2 (0 and 1 on in the file); folder 1 several: 3-4; loose: 5-6
		TestRoms.writeCheatDb(new File(tmp.getRoot(), "usrcheat.dat"), rom);
		restartGame();
	}

	private void restartGame() {
		// Fails the test unless NLoadJNI.drqviumzid returns true for the ROM path.
		assertTrue(NLoadJNI.drqviumzid(rom.getPath(), -1, false, -1));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static CheatAdapter adapter(Activity a) {
		return (CheatAdapter) list(a).getExpandableListAdapter();
	}

	private static ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.codeList);
	}

	private static boolean on(Activity a, int group, int child) {
		return ((Cheat) adapter(a).getChild(group, child)).enabled;
	}

	/** Taps a row of the list: a folder by its flat position, or a cheat of an open folder. */
	private static void tap(ExpandableListView lv, int group, int child) {
		// Example: with folder 0 open at the top of the list, folder 0 is flat position 0 and its
		// cheats are 1 to 3, so tap(lv, 0, 2) clicks flat row 3. getChildAt needs that position
		// minus the first visible position. A negative child means the folder row itself.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		int flat = lv.getFlatListPosition(packed);
		lv.performItemClick(lv.getChildAt(flat - lv.getFirstVisiblePosition()), flat, 0);
		// Runs posted work, such as the toast and the list refresh, before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void databaseListShowsFoldersNotesAndAssorted() {
		Activity a = Robolectric.buildActivity(CheatActivity.class).setup().get();
		CheatAdapter ad = adapter(a);
		// There are two folders plus a third group for the cheats that are in no folder, labelled
		// gm_cheats_assorted.
		assertEquals(3, ad.getGroupCount());
		View single = ad.getGroupView(0, false, null, list(a));
		assertEquals("Lives", text(single, R.id.tw_cheatfolder));
		// A one-at-a-time folder's note gets gm_cheats_single appended after " - ". The
		// several-at-once folder's note shows as written.
		assertEquals("Pick one - " + a.getString(R.string.gm_cheats_single), text(single, R.id.tw_cheatfoldernote));
		View multi = ad.getGroupView(1, false, null, list(a));
		assertEquals("Items", text(multi, R.id.tw_cheatfolder));
		assertEquals("Any mix", text(multi, R.id.tw_cheatfoldernote));
		assertEquals(a.getString(R.string.gm_cheats_assorted), text(ad.getGroupView(2, false, null, list(a)), R.id.tw_cheatfolder));
		assertEquals(3, ad.getChildrenCount(0));
		assertEquals(2, ad.getChildrenCount(1));
		View loose = ad.getChildView(2, 0, false, null, list(a));
		assertEquals("Moon jump", text(loose, R.id.tw_cheatname));
		assertEquals("Hold L", text(loose, R.id.tw_cheatnote));
		assertEquals("Walk through walls", text(ad.getChildView(2, 1, true, null, list(a)), R.id.tw_cheatname));
	}

	@Test
	public void oneAtATimeFolderKeepsOnlyTheLastCheat() {
		Activity a = Robolectric.buildActivity(CheatActivity.class).setup().get();
		ExpandableListView lv = list(a);
		// Tapping a folder row expands it, so its cheats get flat positions.
		tap(lv, 0, -1);
		assertTrue(lv.isGroupExpanded(0));
		tap(lv, 0, 2); // "Lives 9" and "Lives 50" were on
		// Turning on a cheat in such a folder switches off the others and says so with
		// gm_cheats_ondisabled.
		assertEquals(a.getString(R.string.gm_cheats_ondisabled), ShadowToast.getTextOfLatestToast());
		assertFalse(on(a, 0, 0) || on(a, 0, 1));
		assertTrue(on(a, 0, 2));
		ShadowToast.reset();
		tap(lv, 0, 0);
		assertTrue(on(a, 0, 0));
		assertFalse(on(a, 0, 2));
		assertEquals(a.getString(R.string.gm_cheats_ondisabled), ShadowToast.getTextOfLatestToast()); // one other was on
		// The list's state has to agree with NLoadJNI.bggoodpqstngdnu for the same cheat indexes:
		// 0 on, 2 off.
		assertTrue(NLoadJNI.bggoodpqstngdnu(0) && !NLoadJNI.bggoodpqstngdnu(2));
		// a folder allowing several keeps both on
		tap(lv, 1, -1);
		tap(lv, 1, 0);
		tap(lv, 1, 1);
		assertTrue(on(a, 1, 0) && on(a, 1, 1));
	}

	@Test
	public void choicesAndOpenFoldersComeBackThenDeselectAll() {
		// Kept as a controller so the screen can be taken through pause, stop and destroy.
		ActivityController<CheatActivity> c = Robolectric.buildActivity(CheatActivity.class).setup();
		ExpandableListView lv = list(c.get());
		tap(lv, 1, -1);
		tap(lv, 1, 1);
		tap(lv, 0, -1);
		// This leaves only 0,2 on in folder 0 and 1,1 in folder 1, with folders 0 and 1 open.
		tap(lv, 0, 2);
		c.pause().stop().destroy();
		restartGame(); // the core reads the game's cheats afresh
		Activity a = Robolectric.buildActivity(CheatActivity.class).setup().get();
		// The new screen reopens the folders that were open and keeps the assorted group closed.
		assertTrue(list(a).isGroupExpanded(0) && list(a).isGroupExpanded(1));
		assertFalse(list(a).isGroupExpanded(2));
		assertTrue(on(a, 0, 2) && on(a, 1, 1));
		assertFalse(on(a, 0, 0) || on(a, 0, 1) || on(a, 1, 0));
		// Clearing turns off every cheat and leaves the screen open. This holds both in the list
		// and in NLoadJNI.bggoodpqstngdnu for each index below NLoadJNI.etazgniqrbizx().
		a.findViewById(R.id.btn_clear_all_cheats).performClick();
		for (int g = 0; g < 3; g++)
			for (int i = 0; i < adapter(a).getChildrenCount(g); i++)
				assertFalse(on(a, g, i));
		for (int i = 0; i < NLoadJNI.etazgniqrbizx(); i++)
			assertFalse(NLoadJNI.bggoodpqstngdnu(i));
		assertFalse(a.isFinishing());
	}

	// ---- own cheats ----

	private static ListView ownList(Activity a) {
		return (ListView) a.findViewById(R.id.cheatpicker);
	}

	/** Opens the editor the list screen asked for, fills it in and saves. */
	private static CheatEditActivity openEditor(Activity list) {
		// Takes the intent the list passed to startActivityForResult, removing it from the queue,
		// and starts the editor with it.
		Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CheatEditActivity.class, i).setup().get();
	}

	private static CheatEditActivity add(Activity list, String name, String codes, boolean enable) {
		list.findViewById(R.id.btn_cheats_add).performClick();
		CheatEditActivity e = openEditor(list);
		((EditText) e.findViewById(R.id.cheat_name)).setText(name);
		((EditText) e.findViewById(R.id.cheat_code)).setText(codes);
		((CheckBox) e.findViewById(R.id.cb_custom_cheat_enable)).setChecked(enable);
		e.findViewById(R.id.btn_cheat_save).performClick();
		// Hands the list the editor's return as the system would. These tests always report
		// RESULT_CANCELED with no data.
		shadowOf(list).receiveResult(new Intent(list, CheatEditActivity.class), Activity.RESULT_CANCELED, null);
		return e;
	}

	private static int shownIcon(View row) {
		// Returns the drawable resource the enabled icon's background was built from: cheat_1 for
		// an enabled cheat, cheat_0 for a disabled one.
		return shadowOf(row.findViewById(R.id.iv_cheatenabled).getBackground()).getCreatedFromResId();
	}

	private static View row(Activity a, int i) {
		return ownList(a).getAdapter().getView(i, null, ownList(a));
	}

	@Test
	public void ownCheatsAddRefusesBadAndDuplicateCodes() {
		Activity a = Robolectric.buildActivity(CheatsActivity.class).setup().get();
		// A code made of whole address/value pairs is saved, and the editor finishes.
		assertTrue(add(a, "Inf HP", "02000000 0000270F", true).isFinishing());
		assertEquals(1, ownList(a).getCount());
		assertEquals("Inf HP", text(row(a, 0), R.id.tw_cheatname));
		assertEquals(R.drawable.cheat_1, shownIcon(row(a, 0)));

		// Three words leave a pair incomplete, so the gm_custom_invalid toast shows and the editor
		// stays open.
		CheatEditActivity odd = add(a, "Odd", "02000000 0000270F 1", true);
		assertEquals(a.getString(R.string.gm_custom_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(odd.isFinishing());

		// The same code written without leading zeros, in lower case and across lines, counts as a
		// duplicate. The warning's neutral button closes the editor, and no second cheat is
		// listed.
		CheatEditActivity dup = add(a, "Again", "2000000\n270f", false);
		AlertDialog warn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.gm_custom_warning), shadowOf(warn).getMessage().toString());
		warn.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dup.isFinishing());
		assertEquals(1, ownList(a).getCount());
	}

	@Test
	public void ownCheatToggleViewAndDelete() {
		ActivityController<CheatsActivity> c = Robolectric.buildActivity(CheatsActivity.class).setup();
		Activity a = c.get();
		add(a, "Inf HP", "02000000 0000270F 02000004 00000001", true);
		ListView lv = ownList(a);
		// A tap on the row toggles the cheat off, which shows cheat_0.
		lv.performItemClick(row(a, 0), 0, 0);
		assertEquals(R.drawable.cheat_0, shownIcon(row(a, 0)));

		lv.getOnItemLongClickListener().onItemLongClick(lv, row(a, 0), 0, 0);
		CheatEditActivity e = openEditor(a);
		assertEquals("Inf HP", ((EditText) e.findViewById(R.id.cheat_name)).getText().toString());
		// The editor shows the codes one pair per line and reflects the toggled state.
		assertEquals("02000000 0000270F\n02000004 00000001", ((EditText) e.findViewById(R.id.cheat_code)).getText().toString());
		assertFalse(((CheckBox) e.findViewById(R.id.cb_custom_cheat_enable)).isChecked());
		e.findViewById(R.id.btn_cheat_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.gm_cheats_delete_confirm), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(e.isFinishing());
		shadowOf(a).receiveResult(new Intent(a, CheatEditActivity.class), Activity.RESULT_CANCELED, null);
		assertEquals(0, ownList(a).getCount());
		// The own-cheats file is named after the ROM (cheaty.nds gives cheaty.usrcheat) and sits
		// in the config folder's cheats directory.
		File committed = new File(EmulatorSettings.getConfigDir() + "/cheats/cheaty.usrcheat");
		assertFalse(committed.exists());
		c.pause().stop().destroy(); // leaving after changes commits them to the core
		assertTrue(committed.exists());
		restartGame();
		// After the game is loaded again, a new list screen still shows no cheats, so the deletion
		// persisted.
		assertEquals(0, ownList(Robolectric.buildActivity(CheatsActivity.class).setup().get()).getCount());
	}
}
