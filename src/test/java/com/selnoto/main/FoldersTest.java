/*
 * Starts MainActivity as the launcher would, with preferences that select each scenario, and
 * follows it through dialogs and the activities it starts. The scenarios are moving the system
 * folder, backup and restore through the system folder or a repicked ROM folder, and the ROM scan
 * with its icon cache. Helpers find showing dialogs by their text, run each started screen until
 * it finishes, and compare folders by their file lists with sizes. EmulatorSettings is static, so
 * one test clears systemPath before relaunching to prove the path is read back from preferences.
 */
package com.selnoto.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.TestRoms;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.IconCacheActivity;
import com.selnoto.emu.freends.ui.MigrationActivity;
import com.selnoto.emu.freends.ui.RomScanActivity;
import com.selnoto.free.dsemulatorv6.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 9 from the main menu's start: moving the system folder, backup/restore, ROM scan and icon cache. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final File external = Environment.getExternalStorageDirectory();
	/**
	 * Formatted as MMddyyyy, the same form the backup folder names take.
	 */
	private final String today = new SimpleDateFormat("MMddyyyy", Locale.US).format(new Date());

	@Before
	public void mounted()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private SharedPreferences.Editor prefs()
	{
		// Every test starts from these two values; callers add their own keys and then commit.
		return app.getSharedPreferences("_FreeDS_", 0).edit().putBoolean("_GDPRAgreed", true).putInt("_MenuStyle", 1);
	}

	/** Launches the main menu as the launcher does and grants what it asks for. */
	private MainActivity launch()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup().get();
		// Grants the permissions the menu asks for, and the looper then runs whatever the grant
		// triggers.
		StartApp.grantPermissions(main);
		idle();
		return main;
	}

	private static void idle()
	{
		// Two seconds of main-looper time let posted dialogs and delayed work appear before the
		// next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The showing dialog whose texts hold the given text. */
	private static AlertDialog dialog(String text)
	{
		// Only dialogs still showing count; StartApp.texts gathers their view texts, and null
		// means no match.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && StartApp.texts(d.getWindow().getDecorView(), new ArrayList<String>()).toString().contains(text))
				return (AlertDialog) d;
		return null;
	}

	private static void click(String dialogText, int button)
	{
		// If no matching dialog is showing, dialog() returns null and this throws, failing the
		// test.
		dialog(dialogText).getButton(button).performClick();
		idle();
	}

	/** Opens the screen the activity started for that request, runs it to its end and hands back its result. */
	private static Activity runStarted(Activity from, int request) throws Exception
	{
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		Activity screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
		// Polls up to 200 times at 20 ms each, about 4 s, and idles the main looper on every pass
		// so work posted from background threads can finish the screen.
		for (int i = 0; i < 200 && !screen.isFinishing(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(screen.isFinishing());
		// Always hands back RESULT_CANCELED with no data, whatever the screen set.
		shadowOf(from).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		idle();
		return screen;
	}

	private static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** The files under the folder (empty folders aside), with their sizes. */
	private static String tree(File root, File folder)
	{
		StringBuilder files = new StringBuilder();
		File[] list = folder.listFiles();
		// Sorting makes the order stable, so two trees can be compared as strings.
		java.util.Arrays.sort(list);
		for (File f : list)
			files.append(f.isDirectory() ? tree(root, f) : root.toURI().relativize(f.toURI()).getPath() + " " + f.length() + "\n");
		return files.toString();
	}

	@Test
	public void moveSystemFolderKeepingOrDeletingTheOldOne() throws Exception
	{
		File old = app.getExternalFilesDir(null), moved = new File(external, "FreeNDS");
		// The same move runs twice, first keeping the old folder and then deleting it.
		for (boolean delete : new boolean[] { false, true })
		{
			// Storing the old path with _FolderMoved set and _First_MoveSystemDirInfoShown false
			// is what makes the menu offer the move.
			prefs().putString("_UsrType", "NewUsr").putBoolean("_FolderMoved", true)
					.putString("_SystemPath", old.getAbsolutePath()).putBoolean("_First_MoveSystemDirInfoShown", false).commit();
			MainActivity main = launch();
			String before = tree(old, old);
			// The launch must already have filled the old folder, so there is content to move.
			assertTrue(before.contains("gdb.dat") && before.contains("shaders/Linear.dfx"));
			click(app.getString(R.string.menu_movesysfolder), AlertDialog.BUTTON_POSITIVE);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(MigrationActivity.class.getName(), started.getComponent().getClassName());
			MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, started).setup().get();
			// The second dialog asks about deleting the old folder: positive deletes it and
			// negative keeps it.
			click(app.getString(R.string.menu_delsysfolder), delete ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			for (int i = 0; i < 200 && !migration.isFinishing(); i++)
				Thread.sleep(20);
			assertTrue(migration.isFinishing());
			assertEquals(before, tree(moved, moved));
			// An empty string means no files remain under the old folder.
			assertEquals(delete ? "" : before, tree(old, old));
			main.finish();

			// Clearing systemPath and the recorded dialogs means the relaunch must read the new
			// path from preferences and must show no error or move prompt.
			EmulatorSettings.systemPath = null;
			ShadowDialog.reset();
			launch();
			assertEquals(moved.getAbsolutePath(), EmulatorSettings.systemPath);
			assertNull(dialog(app.getString(R.string.err_rootpath)));
			assertNull(dialog(app.getString(R.string.menu_movesysfolder)));
			ShadowDialog.reset();
		}
	}

	@Test
	public void movingASystemFolderThatIsGoneFailsAndCloses() throws Exception
	{
		File old = app.getExternalFilesDir(null);
		prefs().putString("_UsrType", "NewUsr").putBoolean("_FolderMoved", true)
				.putString("_SystemPath", old.getAbsolutePath()).putBoolean("_First_MoveSystemDirInfoShown", false).commit();
		MainActivity main = launch();
		click(app.getString(R.string.menu_movesysfolder), AlertDialog.BUTTON_POSITIVE);
		MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Reverse order deletes the deepest paths first, so each folder is empty when it is
		// deleted.
		Files.walk(old.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); // removed meanwhile
		click(app.getString(R.string.menu_delsysfolder), AlertDialog.BUTTON_NEGATIVE);
		for (int i = 0; i < 200 && !migration.isFinishing(); i++)
			Thread.sleep(20);
		assertTrue(migration.isFinishing());
		idle();
		assertEquals(app.getString(R.string.cpy_fail), ShadowToast.getTextOfLatestToast());
		// After the failed copy, systemPath still names the old folder.
		assertEquals(old.getAbsolutePath(), EmulatorSettings.systemPath);
	}

	@Test
	public void backupAndRestoreAsAnUpdateUser() throws Exception
	{
		File system = new File(external, "FreeDS");
		write(new File(system, "savestates/Alpha_0.dss"), "state 0");
		write(new File(system, "savestates/Alpha_8.dss"), "state 8");
		write(new File(system, "restore/Beta_1.dss"), "state 1");
		// As an update user with a stored _SystemPath, backup and restore work inside that folder.
		prefs().putString("_UsrType", "UpdateUsr").putInt("_UsrCheatVer", 202009).putString("_SystemPath", system.getAbsolutePath()).commit();
		MainActivity main = launch();

		main.findViewById(R.id.button_bakres).performClick();
		// In this dialog the positive button backs up and the negative button restores.
		click("Backup / Restore", AlertDialog.BUTTON_POSITIVE);
		// Backups land in savestates/<today>/, and every state file is copied, including slot 8.
		assertEquals("state 0", read(new File(system, "savestates/" + today + "/Alpha_0.dss")));
		assertEquals("state 8", read(new File(system, "savestates/" + today + "/Alpha_8.dss")));
		assertNotNull(dialog("Backup completed"));

		main.findViewById(R.id.button_bakres).performClick();
		click("Backup / Restore", AlertDialog.BUTTON_NEGATIVE);
		// Restore copies the files in restore/ into savestates/.
		assertEquals("state 1", read(new File(system, "savestates/Beta_1.dss")));
		assertNotNull(dialog("Restore completed"));
	}

	/** A new user whose system folder moved taps Backup / Restore and agrees to pick the ROM folder again (picker 92). */
	private ShadowActivity.IntentForResult repickRomFolder(MainActivity main)
	{
		main.findViewById(R.id.button_bakres).performClick();
		click("select the Rom folder again", AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The menu must ask for a document tree with request code 92.
		assertEquals(92, picker.requestCode);
		return picker;
	}

	@Test
	public void backupAndRestoreThroughTheRepickedRomFolder() throws Exception
	{
		// No _SystemPath is stored here, and the states are put under the app's files/FreeDS.
		File system = new File(app.getFilesDir(), "FreeDS"), roms = new File(external, "Roms");
		write(new File(system, "savestates/Alpha_0.dss"), "state 0");
		write(new File(roms, "restore/Beta_1.dss"), "state 1");
		prefs().putString("_UsrType", "NewUsr").putBoolean("_FolderMoved", true).commit();
		MainActivity main = launch();

		ShadowActivity.IntentForResult picker = repickRomFolder(main);
		Uri tree = TreeProvider.register(roms);
		// The Uri from TreeProvider.register is returned as the picker's result, so roms becomes
		// the chosen ROM folder.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		idle();

		main.findViewById(R.id.button_bakres).performClick();
		click("Backup / Restore", AlertDialog.BUTTON_POSITIVE);
		// With a ROM folder chosen, the backup goes to its backup/<today>/ folder instead of the
		// system folder.
		assertEquals("state 0", read(new File(roms, "backup/" + today + "/Alpha_0.dss")));
		assertNotNull(dialog("Backup completed"));

		main.findViewById(R.id.button_bakres).performClick();
		click("Backup / Restore", AlertDialog.BUTTON_NEGATIVE);
		// Restore reads the ROM folder's restore/ folder and writes into the system folder's
		// savestates.
		assertEquals("state 1", read(new File(system, "savestates/Beta_1.dss")));
		assertNotNull(dialog("Restore completed"));
	}

	@Test
	public void backupAfterACancelledFolderPickAsksForTheScopedStorage() throws Exception
	{
		prefs().putString("_UsrType", "NewUsr").putBoolean("_FolderMoved", true).commit();
		MainActivity main = launch();
		ShadowActivity.IntentForResult picker = repickRomFolder(main);
		// With the pick cancelled there is no ROM folder, so the next Backup / Restore tap shows
		// the scoped storage error.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		idle();
		main.findViewById(R.id.button_bakres).performClick();
		assertNotNull(dialog("Scoped Storage not found!"));
	}

	@Test
	public void rescanCachesEachRomIconOnce() throws Exception
	{
		// With no _SystemPath stored, the icon cache is expected under the app's files/FreeDS.
		File roms = new File(external, "Roms"), icons = new File(app.getFilesDir(), "FreeDS/icon_cache");
		Uri tree = TreeProvider.register(roms);
		TestRoms.writeRom(new File(roms, "Alpha.nds"), "AAAA", "Alpha");
		TestRoms.writeRom(new File(roms, "Beta.nds"), "BBBB", "Beta");
		prefs().putString("_UsrType", "NewUsr").putBoolean("_FolderMoved", true).putString("_RomFolderPath", tree.toString()).commit();
		MainActivity main = launch();

		main.findViewById(R.id.button_newgame).performClick();
		idle();
		assertNotNull(dialog("Found 2 rom(s)"));
		// The scan screen uses request 17 and the icon cache screen 19, and they must start in
		// that order.
		assertTrue(runStarted(main, 17) instanceof RomScanActivity);
		assertTrue(runStarted(main, 19) instanceof IconCacheActivity);
		for (String rom : new String[] { "Alpha", "Beta" })
		{
			// The expected icon begins with 16 palette ints of 4 big-endian bytes each (64 bytes)
			// and then 1024 pixel bytes, 1088 in all, compared with the start of the 1344-byte
			// file.
			int[] palette = new int[16];
			byte[] pixels = new byte[1024];
			assertTrue(NLoadJNI.rmswtnozwduamu(new File(roms, rom + ".nds").getPath(), palette, pixels, new byte[256]));
			ByteArrayOutputStream banner = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(banner);
			for (int colour : palette)
				out.writeInt(colour);
			out.write(pixels);
			File ico = new File(icons, rom + ".ico");
			assertEquals(1344, ico.length());
			assertArrayEquals(banner.toByteArray(), java.util.Arrays.copyOf(Files.readAllBytes(ico.toPath()), 1088));
			// Backdating each icon lets the second scan prove that it did not rewrite existing
			// icons.
			ico.setLastModified(1000);
		}

		// The positive button of the result dialog starts a second scan.
		click("Found 2 rom(s)", AlertDialog.BUTTON_POSITIVE);
		assertTrue(runStarted(main, 17) instanceof RomScanActivity);
		assertTrue(runStarted(main, 19) instanceof IconCacheActivity);
		// Still only two files, both with the backdated time, so neither icon was written again.
		assertEquals(2, icons.list().length);
		assertEquals(1000, new File(icons, "Alpha.ico").lastModified());
		assertEquals(1000, new File(icons, "Beta.ico").lastModified());
	}

	@Test
	public void rescanAfterTheSystemFolderMovedCachesTheIcons() throws Exception
	{
		File roms = new File(external, "Roms"), moved = new File(external, "FreeNDS");
		Uri tree = TreeProvider.register(roms);
		TestRoms.writeRom(new File(roms, "Alpha.nds"), "AAAA", "Alpha");
		moved.mkdirs(); // moved from the app's files/FreeDS, which was kept
		new File(app.getFilesDir(), "FreeDS").mkdirs();
		prefs().putString("_UsrType", "NewUsr").putBoolean("_FolderMoved", true).putString("_RomFolderPath", tree.toString())
				.putString("_SystemPath", moved.getAbsolutePath()).commit();
		MainActivity main = launch();
		// The stored _SystemPath wins, so the cache must go under the moved folder.
		assertEquals(moved.getAbsolutePath(), EmulatorSettings.systemPath);
		main.findViewById(R.id.button_newgame).performClick();
		idle();
		assertTrue(runStarted(main, 17) instanceof RomScanActivity);
		assertTrue(runStarted(main, 19) instanceof IconCacheActivity);
		assertEquals(1344, new File(moved, "icon_cache/Alpha.ico").length());
	}
}
