package com.selnoto.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.NDSEmuActivity;
import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.SaveLoadAdapter;
import com.selnoto.emu.freends.SaveSelectAdapter;
import com.selnoto.emu.freends.layout.SaveStateLoader;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.emu.freends.ui.IconCacheActivity;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.emu.freends.ui.MigrationActivity;
import com.selnoto.emu.freends.ui.RomScanActivity;
import com.selnoto.emu.freends.ui.SaveStateActivity;
import com.selnoto.emu.freends.ui.SettingsActivity;
import com.selnoto.free.dsemulatorv6.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnKeyListener, ControllerListener, IUnityAdsInitializationListener
{

	/**
	 * Compared with the stored "_UsrCheatVer" preference in loadSelectedGame; when the two differ,
	 * usrcheat.dat is copied from the assets again and this value is stored, so the copy happens
	 * once per change of this constant.
	 */
	private static final int CHEAT_CURRENT = 202009;

	/**
	 * Bound from the inflated layout by bindButtons, which also attaches their click handlers.
	 */
	private Button exitButton, newGameButton, optionsButton, backupButton;
	/**
	 * Never assigned in this class; showLoadingDialog and showNetworkError build their dialogs on
	 * it instead of on this activity whenever adState is nonzero, so it must hold a usable window
	 * context before adState is raised.
	 */
	public static Context dialogContext;
	/**
	 * Navigation order for keys and the controller stick: 0 new game, 1 options, 2 exit, 3 backup,
	 * as filled in by bindButtons; menuIndex indexes into it.
	 */
	private Button[] menuButtons;
	private LinearLayout rootLayout;
	/**
	 * Index of the highlighted entry of menuButtons, or -1 when nothing is highlighted;
	 * bindButtons resets it to -1 and the first up or down input picks a start entry.
	 */
	private int menuIndex;

	/**
	 * Passed to controller.setListener so controller callbacks arrive on the thread that created
	 * it, the UI thread in onCreate.
	 */
	private Handler handler;
	/**
	 * Latch for onMotionEvent: true after the stick has moved the selection, cleared when the
	 * stick returns inside the dead zone, so holding the stick moves one step.
	 */
	private boolean stickMoved;
	private Controller controller;
	/**
	 * Assigned in onCreate only when the native library loaded; dispatchKeyEvent passes key events
	 * through it.
	 */
	private KeyEventFilter keyMapper;

	/**
	 * Full path of the ROM last tapped in a list dialog; loadSelectedGame copies it into
	 * EmulatorSettings.lastGamePath.
	 */
	String selectedRomPath;
	/**
	 * Created in onCreate; its handleMessage schedules the next tick itself.
	 */
	MainActivity.AdHandler adHandler;
	/**
	 * currentDialog is the loading dialog that the ad callbacks dismiss; networkErrorDialog is the
	 * dialog showNetworkError replaces on each call after the first.
	 */
	AlertDialog currentDialog, networkErrorDialog;
	/**
	 * Banner found in onCreate; its visibility follows circleMenu.
	 */
	AdView adView;

	/**
	 * adState 0 is the idle value every path here resets it to; resumeAfterAd maps 1, 2 and 3 to
	 * different NLoadJNI calls, 3 passing pendingSlot and then resetting it to -1. loadSlot is the
	 * slot launchSlot uses after loadSlotAfterAd, and loadSelectedGame resets it to -1.
	 */
	public static int adState = 0, pendingSlot = -1, loadSlot = -1;
	/**
	 * retryAdPending asks AdHandler to try an ad on its next tick; networkErrorShown makes
	 * showNetworkError skip its first call; pendingAdOnLoad makes the next loaded interstitial
	 * trigger showAdThenStart; postAdPending routes resumeAfterAd to restartRequested and
	 * loadRequested; lowMemWarned limits onLowMemory to one warning per process; gameAdPending
	 * makes launchGame show an ad before starting the game.
	 */
	public static boolean retryAdPending, networkErrorShown, pendingAdOnLoad,
			postAdPending, lowMemWarned, gameAdPending;
	/** Set by the in-game menu's "change game" before it recreates this activity. */
	public static boolean changeGameRequested;

	/**
	 * Copied into adUnitId, the unit that loadInterstitial requests.
	 */
	static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
	/**
	 * Static, so a loaded interstitial outlives this activity instance; it is null while nothing
	 * is loaded and is cleared when the ad is dismissed or fails to show, which lets
	 * loadInterstitial request a new one.
	 */
	static InterstitialAd interstitialAd;

	/** true khi người dùng chọn kiểu Circle menu; khi đó banner quảng cáo được hiện. */
	private boolean circleMenu = false;

	/**
	 * gameReady stays false until startAfterPermissions has run setupFiles; launchGame and
	 * startGameDirect start nothing while it is false. isTv switches the theme, skips the shortcut
	 * check and turns on menu highlighting at start.
	 */
	private boolean isTv, gameReady;
	/**
	 * True for users on the layout rooted at shared storage: it picks externalRoot over
	 * internalFilesRoot for the system folder and romlist.txt, the filesystem walk over the
	 * document tree in buildRomList, and the plain-file branches of backup and restore.
	 */
	boolean isUpdateUser = false;


	private float defaultWidth = 232.0F;


	private float defaultHeight = 72.0F;

	String marketUrl = "market://details?id=com.selnoto.free.dsemulatorv6";
	/**
	 * Trailing slash included; it is the first candidate root that buildRomList walks for update
	 * users.
	 */
	final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath() + "/";
	/**
	 * Null when the variable is unset; buildRomList skips null entries in its folder list.
	 */
	final String secondaryStorage = System.getenv("SECONDARY_STORAGE");

	/**
	 * Set to this activity in onCreate; used for content resolver access to document trees and as
	 * the context of the menu style dialog.
	 */
	static Context appContext;

	/**
	 * Absolute paths filled in by onCreate: externalRoot is the shared storage root,
	 * internalFilesRoot the app's files folder and externalFilesRoot the app's folder on external
	 * storage.
	 */
	String externalRoot, internalFilesRoot, externalFilesRoot;

	/**
	 * Set in onCreate; loadSelectedGame passes it to EmulatorSettings.saveLastGamePath.
	 */
	public static MainActivity instance;

	// Permission data
	ArrayList<PermissionRequest> pendingPermissions = new ArrayList<PermissionRequest>();

	/**
	 * romAdapter holds the full ROM paths shown in the list dialogs; romNameAdapter holds bare
	 * file names and is consulted only to skip duplicates while scanning; saveStateAdapter holds
	 * save state paths for the save state dialogs.
	 */
	ArrayAdapter<String> romAdapter, romNameAdapter, saveStateAdapter;

	/**
	 * Rebuilt each time showLoadingDialog or showNetworkError runs, and kept as fields together
	 * with the dialogs they create.
	 */
	AlertDialog.Builder dialogBuilder, networkErrorBuilder;
	/**
	 * Used by the new game button; it opens the ROM list flow through showRomList.
	 */
	private final View.OnClickListener newGameListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MainActivity.this.showRomList();
		}
	};

	/**
	 * Compared case-insensitively with file names, together with ".zip" and ".7z", by the ROM
	 * scanners and both add methods.
	 */
	private String romExtension = ".nds";

	private final String unityGameId = "YOUR_UNITY_GAME_ID";
	private String adUnitId = ADMOB_AD_UNIT_ID;
	private final boolean unusedFlag = false;

	/**
	 * True from the Unity "video" load callback until that ad starts or fails; the show paths
	 * check it first and fall back to the interstitial when it is false.
	 */
	private boolean videoAdReady = false;
	/**
	 * restartRequested is set by the "Start over" choice and loadRequested by loadSlotAfterAd,
	 * each just before showAdThenStart; resumeAfterAd clears the one it acts on, restart winning
	 * when both are set.
	 */
	private boolean restartRequested = false;
	private boolean loadRequested = false;
	/**
	 * Names of the folders under systemPath/users, filled by loadUserFolders; setupFiles resets it
	 * to null.
	 */
	private List<String> userFolderNames = null;
	/**
	 * Latest valid save slot of the last game, from findLatestSaveState in bindButtons;
	 * startGameDirect passes it as LOADSLOT.
	 */
	public int saveSlot = 0;
	/**
	 * Same lookup as saveSlot, taken in onCreate before the layout is built; on TV it decides
	 * whether a save screenshot is read.
	 */
	private int initialSlot = 0;
	/**
	 * Game requested by the launching intent, or null; startAfterPermissions hands it to
	 * launchGame, which starts nothing for null.
	 */
	private String intentGamePath = null;

	/**
	 * Đường dẫn game truyền qua Intent (extra GAMEPATH hoặc data URI); null nếu không có hoặc file không tồn tại.
	 */
	private String getIntentGamePath()
	{
		String path = null;
		try
		{
			// The GAMEPATH extra is read first; the data URI's path is used only when the extra is
			// missing.
			if (getIntent().getExtras() != null)
				path = getIntent().getExtras().getString("GAMEPATH");
			if (path == null && getIntent().getData() != null)
			{
				path = getIntent().getData().getPath();
				DeviceUtils.debugLog("Data: " + path);
			}
			// With no path from either source, new File(null) throws NullPointerException, which
			// the catch turns into null just like a path that does not exist.
			File f = new File(path);
			if (f.exists())
				return path;
			else
				return null;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Both Unity listeners are built here rather than at their declarations so that each final
	 * field can name the other; adShowListener is read only when a load callback runs, after the
	 * constructor has assigned it.
	 */
	public MainActivity()
	{
		adLoadListener = new IUnityAdsLoadListener() {
			@Override
			public void onUnityAdsAdLoaded(String placementId) {
				// Only the "video" placement is tracked. When adState is nonzero the ad is shown
				// as soon as it loads rather than only being flagged as ready.
				if (placementId.equals("video")) {
					videoAdReady = true;
					if (adState != 0) {
						UnityAds.show(MainActivity.this, "video", new UnityAdsShowOptions(), adShowListener);
					}
				}
			}
			@Override
			public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
				// A failed load leaves the show paths to fall back to the interstitial.
				videoAdReady = false;
			}
		};

		adShowListener = new IUnityAdsShowListener() {
			@Override
			public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
				// The failed ad is discarded and a new load requested, so the next show attempt
				// has a fresh one.
				videoAdReady = false;
				UnityAds.load("video", adLoadListener);
				// The loading dialog opened by showLoadingDialog is closed; dismiss can throw
				// IllegalArgumentException once its window is gone, which is only logged.
				if (currentDialog != null) {
					try { currentDialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
				}
				// A failure during an AdHandler retry under a nonzero adState reports a network
				// error and clears the retry flag; any other failure carries on as if the ad had
				// finished, so the flow is not left waiting.
				if (adState != 0 && retryAdPending) {
					retryAdPending = false;
					showNetworkError();
				} else {
					resumeAfterAd();
				}
			}
			@Override
			public void onUnityAdsShowStart(String placementId) {
				// The loaded ad is used up once shown, so the flag is cleared to keep other paths
				// from showing it again.
				videoAdReady = false;
			}
			@Override
			public void onUnityAdsShowClick(String placementId)
			{
			}
			@Override
			public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
				// On completion the dialog is closed, the next video requested and the flow
				// resumed through resumeAfterAd, the same exit a failed show takes.
				if (currentDialog != null) {
					try { currentDialog.dismiss(); } catch (IllegalArgumentException e) { e.printStackTrace(); }
				}
				UnityAds.load("video", adLoadListener);
				resumeAfterAd();
			}
		};
	}

	private final IUnityAdsLoadListener adLoadListener;
	private final IUnityAdsShowListener adShowListener;

	/**
	 * Thiết lập thư mục hệ thống, copy asset gdb.dat, usrcheat, LC_default, bios, shaders, virtual_controller.
	 */
	private void setupFiles()
	{
		// Decides whether game_database.xml and gdb.dat are copied from the assets; each branch
		// below assigns it before it is read or returns early.
		boolean needInstall;
		// No system folder stored yet: a first run picks one under the update or new root, and
		// marking the move prompt as shown keeps the last step of this method from asking.
		if (EmulatorSettings.systemPath == null)
		{
			EmulatorSettings.moveSystemDirInfoShown = true;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				// For example, a new user with internalFilesRoot "<files>" gets "<files>/FreeDS",
				// an update user "<shared storage>/FreeDS".
				EmulatorSettings.systemPath = ((this.isUpdateUser) ? externalRoot : internalFilesRoot) + "/" + "FreeDS";
				try
				{
					File systemFol = new File(EmulatorSettings.systemPath);
					if (!systemFol.exists())
						systemFol.mkdirs();
					// needInstall is set whenever no exception is thrown, even if mkdirs returns
					// false.
					needInstall = true;
				} catch (Exception e)
				{
					needInstall = false;
				}
			}
			else
			{
				needInstall = false;
			}
			// The database is only installed into a system folder that could be created
			if (!needInstall) {
				// The dialog is posted to the UI thread and closes the activity only when tapped;
				// this method keeps going meanwhile.
				String errMsg = getResources().getString(R.string.err_nomount);
				showErrorDialog(errMsg, true);
			}
		}
		else
		{
			// A stored folder that has vanished is replaced by the internal FreeDS folder when
			// gdb.dat is found there, which also marks the user as new.
			File systemDir = new File(EmulatorSettings.systemPath);
			if (!systemDir.exists())
			{
				EmulatorSettings.systemPath = null;

				File gdbFile;
				try {
					gdbFile = new File(internalFilesRoot + "/FreeDS/gdb.dat");
				}
				catch(Exception e){
					e.printStackTrace();
					gdbFile = null;
				}

				try
				{
					if (gdbFile.exists()) {
						EmulatorSettings.systemPath = gdbFile.getParentFile().getAbsolutePath();
						saveStringPref("_UsrType", "NewUsr");
						isUpdateUser = false;
						// The toast reports the folder now in use.
						MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								@SuppressLint("InlinedApi")
								public void run()
								{
									Toast.makeText(
										MainActivity.this.getApplicationContext(),
										MainActivity.this.getResources().getString(R.string.rootmoved) + EmulatorSettings.systemPath ,
										Toast.LENGTH_LONG
									).show();
								}
						});
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// Neither the stored folder nor the internal fallback holds the data: the default
				// root is saved, an error dialog that closes the activity is shown, and no asset
				// is installed on this run.
				if (EmulatorSettings.systemPath == null) {
					EmulatorSettings.systemPath = ((this.isUpdateUser) ? externalRoot : internalFilesRoot) + "/FreeDS";
					EmulatorSettings.saveSettings(getApplicationContext());
					showErrorDialog(getResources().getString(R.string.err_rootpath), true);
					return;
				}
			}

			// gdb.dat is reinstalled when its first 8 bytes differ from the bundled copy
			String rootPath = EmulatorSettings.systemPath;
			File gdbDatFile = new File(rootPath + "/gdb.dat");
			if (gdbDatFile.exists())
			{
				try
				{
					InputStream is = getAssets().open("gdb.dat");
					FileInputStream fis = new FileInputStream(gdbDatFile);
					long assetBytes = 0;
					int shift = 0;
					long fileBytes = 0;
					// Reads up to 8 bytes of each file in step, packing them little-endian into a
					// long and stopping at the first difference or end of stream. A mismatch
					// breaks before packing, so the two longs agree and shift decides: it reaches
					// 64 only when all 8 bytes matched. For example, files differing at the fourth
					// byte stop with shift 24, and gdb.dat is reinstalled.
					for (int i = 0; i < 8; i++)
					{
						int assetByte = is.read();
						int fileByte = fis.read();
						if (assetByte == -1 || fileByte == -1 || fileByte != assetByte)
						{
							break;
						}
						assetBytes |= (long) (assetByte & 0xFF) << shift;
						fileBytes |= (long) (fileByte & 0xFF) << shift;
						shift += 8;
					}
					is.close();
					fis.close();
					needInstall = !(fileBytes == assetBytes && shift == 64);
				} catch (Exception e)
				{
					// An unreadable asset or file counts as outdated.
					needInstall = true;
				}
			}
			else
				needInstall = true;
		}

		if (needInstall)
		{
			// A failed database copy stops setup here, before cheats, config, BIOS, shaders and
			// controller layouts are installed.
			boolean res = copyGameDatabase();
			if (!res)
			{
				String errMsg = getResources().getString(R.string.err_install).replace("$path$", EmulatorSettings.systemPath);

				showErrorDialog(errMsg, true);
				return;
			}
			DeviceUtils.debugLog("Tried installing new game_database.xml; successful: " + res);
		}

		String rootPath = EmulatorSettings.systemPath;

		File usrCheatFile = new File(rootPath + "/usrcheat.dat");
		// usrcheat.dat is only created here when missing; loadSelectedGame replaces it when the
		// stored cheat version changes.
		if (!usrCheatFile.exists())
		{
			boolean res = copyUsrCheat();
			DeviceUtils.debugLog(res ? "usrcheat.dat successfully installed" : "error installing usrcheat.dat");
		}


		rootPath = EmulatorSettings.systemPath;

		File lcDefaultFile = new File(rootPath + "/config/LC_default.dat");
		// LC_default.dat is rewritten when the stored config version is below 2 or the file is
		// missing.
		if (EmulatorSettings.defaultConfigVersion < 2 || !lcDefaultFile.exists())
		{
			copyLcDefault();
		}


		rootPath = EmulatorSettings.systemPath;
		File biosFile = new File(rootPath + "/system/freends_bios_arm7.bin");

		rootPath = EmulatorSettings.systemPath;
		File bios9File = new File(rootPath + "/system/freends_bios_arm9.bin");

		// Both BIOS files must exist and biosVersion must be at least 1, otherwise all three BIOS
		// assets are copied again; a failure shows a closing error dialog but setup continues.
		if (EmulatorSettings.biosVersion < 1 || !biosFile.exists() || !bios9File.exists())
		{
			if (!copyBiosFiles())
			{
				showErrorDialog(getResources().getString(R.string.err_install), true);
				DeviceUtils.debugLog("error installing free bios");
			}
		}
		copyShaders();

		copyVirtualController();
		// Remove old simple layout

		try{
			rootPath = EmulatorSettings.systemPath;
			File check = new File(rootPath + "/virtual_controller/Simple");
			// Files are removed first because File.delete does not remove a directory that still
			// has entries.
			if(check.exists() && check.isDirectory())
			{
				for (File file : check.listFiles())
					file.delete();
				check.delete();
			}
		}
		catch(Exception e)
		{
		}

		// tao thu mục backgrounds
		if(EmulatorSettings.systemPath != null)
		{
			// The backgrounds folder is created on demand; an existing one is left as it is.
			rootPath = EmulatorSettings.systemPath;
			File backgrounds = new File(rootPath + "/backgrounds");
			if(!backgrounds.exists())
				backgrounds.mkdirs();
		}


		userFolderNames = null;


		// The move prompt appears at most once, and only when the system folder equals the app's
		// external files folder, or its internal files folder when no external one is available.
		if (!EmulatorSettings.moveSystemDirInfoShown)
		{
			File moveTestDir = getApplicationContext().getFilesDir();
			File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
			if (externalFilesDir != null)
				moveTestDir = externalFilesDir;
			if (moveTestDir != null && moveTestDir.getAbsolutePath().equals(EmulatorSettings.systemPath))
			{
				askMoveSystemFolder();
			}
			EmulatorSettings.moveSystemDirInfoShown = true;
		}
	}
	/**
	 * Overwrites config/LC_default.dat from the assets, creating config first; an IOException is
	 * swallowed, leaving whatever file was there.
	 */
	private void copyLcDefault()
	{
		if (EmulatorSettings.systemPath != null)
		{
			try	{
				String rootPath = EmulatorSettings.systemPath;

				File configdir = new File(rootPath + "/config");
				if (!configdir.exists()) {
					configdir.mkdirs();
				}
				InputStream is = getAssets().open("LC_default.dat");
				rootPath = EmulatorSettings.systemPath;
				DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/config/LC_default.dat"));
			} catch (IOException e)
			{
			}
		}
	}

	/**
	 * Copy freends_bios_arm7.bin, arm9.bin vào system/ và freends_bios.zip vào thư mục gốc.
	 */
	private boolean copyBiosFiles()
	{
		// Starts false, so a missing system folder or an IOException before the first copy reports
		// failure.
		boolean res = false;
		if (EmulatorSettings.systemPath != null)
		{
			try
			{
				boolean arm9Copied = false, zipCopied = false;
				String rootPath = EmulatorSettings.systemPath;
				File systemdir = new File(rootPath + "/system");
				if (!systemdir.exists())
					systemdir.mkdirs();
				InputStream is = getAssets().open("freends_bios_arm7.bin");

				rootPath = EmulatorSettings.systemPath;
				res = DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/system/freends_bios_arm7.bin"));
				is = getAssets().open("freends_bios_arm9.bin");

				rootPath = EmulatorSettings.systemPath;
				arm9Copied = DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/system/freends_bios_arm9.bin"));
				is = getAssets().open("freends_bios.zip");

				rootPath = EmulatorSettings.systemPath;
				zipCopied = DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/freends_bios.zip"));
				// True only when all three copies reported success.
				res = res && arm9Copied && zipCopied;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Copy game_database.xml và gdb.dat; trả về true nếu cả hai copy thành công.
	 */
	private boolean copyGameDatabase()
	{
		boolean res = false;
		if (EmulatorSettings.systemPath != null)
		{
			try	{
				boolean gdbCopied = false;
				InputStream is = getAssets().open("game_database.xml");

				String rootPath = EmulatorSettings.systemPath;
				res = DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/game_database.xml"));

				is = getAssets().open("gdb.dat");
				rootPath = EmulatorSettings.systemPath;
				gdbCopied = DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/gdb.dat"));
				// Both copies overwrite existing files; the result needs both to succeed.
				res = res && gdbCopied;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Copy thư mục shaders từ assets.
	 */
	private void copyShaders()
	{
		if (EmulatorSettings.systemPath != null)
		{
			// Existing shader files are overwritten only while shaderVersion is below 2; otherwise
			// only missing files are added.
			boolean overwrite = (EmulatorSettings.shaderVersion < 2);
			copyAssetFolder("shaders", EmulatorSettings.systemPath + "/shaders", overwrite);
		}
	}

	/**
	 * Copy virtual_controller từ assets; đổi tên file/thư mục cũ thành .bak / _backup.
	 */
	private void copyVirtualController()
	{
		if (EmulatorSettings.systemPath != null)
		{
			try
			{
				String rootPath = EmulatorSettings.systemPath;
				File vcPath = new File(rootPath + "/virtual_controller");
				vcPath.mkdirs();
				// Each bundled entry is copied only when no file of that name exists, so edited
				// layouts are kept; the first failure returns and also skips the renaming pass
				// below.
				for (String asset : getAssets().list("virtual_controller"))
				{
					try
					{
						File newFile = new File(vcPath.getAbsolutePath() + "/" + asset);
						if (!newFile.exists())
							DeviceUtils.copyStream(getAssets().open("virtual_controller/" + asset), new FileOutputStream(newFile));
					}
					catch(Exception e)
					{
						return;
					}
				}
				try
				{
					// Every directory not yet ending in "_backup" is retired: its files gain
					// ".bak" and the directory gains "_backup". For example, a folder "pad"
					// holding "a.xml" ends up as "pad_backup/a.xml.bak", and later runs leave it
					// alone because of the suffix.
					for (File i : vcPath.listFiles())
					{
						if (i.isDirectory() && !i.getName().endsWith("_backup"))
						{
							for (File j : i.listFiles())
							{
								j.renameTo(new File(j.getAbsolutePath() + ".bak"));
							}
							i.renameTo(new File(i.getAbsolutePath() + "_backup"));
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Copy usrcheat.dat từ assets vào thư mục system.
	 */
	private boolean copyUsrCheat()
	{
		boolean res = false;
		if (EmulatorSettings.systemPath != null)
		{
			try
			{
				String rootPath = EmulatorSettings.systemPath;
				InputStream is = getAssets().open("usrcheat.dat");
				// Overwrites usrcheat.dat unconditionally; callers decide when that is wanted.
				res = DeviceUtils.copyStream(is, new FileOutputStream(rootPath + "/usrcheat.dat"));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Xin quyền tiếp theo trong hàng đợi (storage, mic).
	 */
	private void requestNextPermission()
	{
		// Each call takes one request off the head of the queue; onRequestPermissionsResult calls
		// back in, so the chain runs once per queued request and ends in startAfterPermissions
		// when the queue is empty.
		if (pendingPermissions.size() != 0)
		{
			final PermissionRequest request = pendingPermissions.get(0);
			pendingPermissions.remove(0);
			boolean needRationale = false;
			for (String s : request.permissions)
			{
				// If the system asks for a rationale for any permission in the group, the request
				// waits until the user acknowledges the rationale dialog.
				if (shouldShowRequestPermissionRationale(s))
				{
					needRationale = true;
					break;
				}
			}
			if (needRationale)
			{
				// The dialog is not cancelable, so OK is the only way forward and the system
				// request is made from its handler.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(request.rationale)
								.setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										requestPermissions(request.permissions, request.requestCode);
										dialog.cancel();
									}
								});
						builder.create().show();
					}
				});
			} else
				requestPermissions(request.permissions, request.requestCode);
		} else
		{
			startAfterPermissions();
		}
	}

	/**
	 * Hỏi người dùng có chuyển thư mục hệ thống (mở MigrationActivity) không.
	 */
	private void askMoveSystemFolder()
	{
		// Yes opens MigrationActivity without waiting for a result; No just closes the dialog, and
		// setupFiles marks the prompt as shown either way.
		MainActivity.this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(getResources().getString(R.string.menu_movesysfolder))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.menu_yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								Intent migrationIntent = new Intent(MainActivity.this, MigrationActivity.class);
								MainActivity.this.startActivity(migrationIntent);
								dialog.cancel();
							}
						})
						.setNegativeButton(getResources().getString(R.string.menu_no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * Hiện dialog xác nhận khi từ chối GDPR: "NO" lưu đồng ý, "YES" lưu từ chối và thoát.
	 */
	private void confirmExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		// Reached only from the GDPR dialog opened by the exit button, where needFinish is false.
		builder.setTitle("NOTICE")
				.setCancelable(false)
				.setMessage("The emulator won't be able to use any longer, will you proceed it?")
				.setPositiveButton("NO", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						saveGdprAgreed(true);
						dialog.cancel();
					}
				})
				.setNegativeButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						saveGdprAgreed(false);
						finishActivity();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Copy thư mục FreeDS từ thư mục external files của app sang thư mục files nội bộ.
	 */
	private void moveFolderToNewLocation() throws IOException {
		// mkdir creates a single level, so it relies on the app's files folder already existing.
		String internalDir = internalFilesRoot + "/FreeDS";
		File userFolder = new File(internalDir);
		if (!userFolder.exists()) userFolder.mkdir();


		DocumentFile root = DocumentFile.fromFile(new File(externalFilesRoot + "/FreeDS"));
		// Top-level directories are copied up to 8 levels deep and top-level files copied
		// directly; unreadable directories are skipped.
		for (DocumentFile file : root.listFiles())
		{
			if(file.isDirectory() && file.canRead())
				copyDocTree(file, 8, internalDir + "/" + file.getName());
			else if (file.isFile())
				copyDocFile(file, internalDir);
		}

		// The preferences record the move and point "_SystemPath" at the internal copy; apply
		// writes them in the background.
		SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("_isRFMoved", true);
		editor.putString("_SystemPath", internalDir);

		editor.apply();

	}

	/**
	 * Hiện dialog chọn kiểu menu game: Circle menu hoặc Dialog menu; lưu preference.
	 */
	private void showMenuStyleDialog()
	{
		// Built on appContext, which onCreate sets to this activity, and not cancelable, so one of
		// the two buttons must be chosen; style 1 shows the banner at once, style 2 leaves it
		// hidden.
		final Dialog dialog = new Dialog(appContext);
		dialog.setContentView(R.layout.select_dialog_type);
		dialog.setTitle("Select Menu style: ");
		dialog.setCancelable(false);

		Button cmBtn = (Button) dialog.findViewById(R.id.cirlce_menu_btn);
		cmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveMenuStyle(1);
				Toast.makeText(MainActivity.this, "You can change menu style in Options.", Toast.LENGTH_LONG).show();
				circleMenu = true;
				if(adView != null) adView.setVisibility(View.VISIBLE);
				dialog.dismiss();
			}
		});

		Button dmBtn = (Button) dialog.findViewById(R.id.dialog_menu_btn);
		dmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveMenuStyle(2);
				Toast.makeText(MainActivity.this, "You can change menu style in Options.", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Hủy notification của emulator.
	 */
	private final void cancelNotification()
	{
		try
		{
			// Cancels the notification posted under id 45054; a missing service or any other
			// failure is ignored.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(45054);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Đọc thư mục users để lấy danh sách tên thư mục user.
	 */
	private void loadUserFolders()
	{
		if (EmulatorSettings.systemPath != null)
		{
			String rootPath = EmulatorSettings.systemPath;
			File dirUser = new File(rootPath + "/users");
			// A missing users folder is created and the list left as it was; otherwise the list is
			// rebuilt from the directory names it holds, ignoring plain files.
			if (!dirUser.exists())
			{
				dirUser.mkdirs();
				return;
			}
			userFolderNames = new ArrayList<String>();
			try
			{
				for (File file : dirUser.listFiles())
				{
					if (file.isDirectory())
					{
						userFolderNames.add(file.getName());
					}
				}
			} catch (Exception e)
			{
			}
		}

	}

	/**
	 * backup reverses the direction: false copies the document into localFile, true copies localFile
	 * into the document; returns 1 on success and 0 on any exception.
	 */
	private int copyDocument(File localFile, DocumentFile document, boolean backup)
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			if(backup == false) {
				inputStream = appContext.getContentResolver().openInputStream(document.getUri());
				outputStream = new FileOutputStream(localFile);
			} else {
				inputStream = new FileInputStream(localFile);
				outputStream = appContext.getContentResolver().openOutputStream(document.getUri());
			}

			// Copies through a 1 KB buffer and closes both streams on success; the finally block
			// closes them again, which covers the failure paths.
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();

			return 1;
		} catch (FileNotFoundException e) {
			Log.e("FNFE", e.getMessage());
			return 0;
		} catch (Exception e) {
			Log.e("Exc", e.getMessage());
			return 0;
		} finally {
			// Both streams are closed on failure too.
			try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
			try { if (outputStream != null) outputStream.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Trả về slot save state mới nhất (0-9) hoặc -1 nếu không có / game path không hợp lệ.
	 */
	public static int findLatestSaveState(String gamePath)
	{
		// Returns -1 without touching the disk when the config folder or gamePath is null.
		String rootPath = EmulatorSettings.getConfigDir();
		if (rootPath != null && gamePath != null)
		{
			int result = -1;
			if (gamePath.length() > 0)
			{
				File f = new File(gamePath);
				if (f.exists())
				{
					long maxtime = 0;
					rootPath = EmulatorSettings.getConfigDir();
					File basepath = new File((rootPath + "/savestates"));
					// basename keeps the leading slash and drops the extension: "/roms/Game.nds"
					// gives "/Game_", so slot 3 becomes savestates + "//Game_3.dss", which File
					// treats like a single slash. gamePath needs a '/' followed later by a '.', or
					// substring throws.
					String basename = gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf(".")) + "_";
					if (basepath.exists())
					{
						// Slots 0 to 7 are compared by modification time with a strict
						// greater-than, so on equal times the lower slot wins; only states passing
						// both the compatibility and header checks count.
						for (int i = 0; i < 8; i++)
						{
							File saveState = new File(basepath.getAbsolutePath() + "/" + basename + i + ".dss");
							if (saveState.exists())
							{
								if ((SaveStateActivity.isCompatible(saveState)) && DeviceUtils.hasValidHeader(saveState))
								{
									if (saveState.lastModified() > maxtime)
									{
										maxtime = saveState.lastModified();
										result = i;
									}
								}
							}
						}
						// Slots 9 and then 8 are checked after the loop, each needing a strictly
						// newer time than the best so far. For example, slot 2 at time 500 and
						// slot 9 at 700 give 9, and a slot 8 at 800 then gives 8.
						File saveState = new File(basepath.getAbsolutePath() + "/" + basename + "9.dss");
						if (saveState.exists() && saveState.lastModified() > maxtime && SaveStateActivity.isCompatible(saveState) && DeviceUtils.hasValidHeader(saveState))
						{
							maxtime = saveState.lastModified();
							result = 9;
						}
						saveState = new File(basepath.getAbsolutePath() + "/" + basename + "8.dss");
						if (saveState.exists() && saveState.lastModified() > maxtime && SaveStateActivity.isCompatible(saveState) && DeviceUtils.hasValidHeader(saveState))
						{
							saveState.lastModified();
							result = 8;
						}
					}
				}
			}
			return result;
		} else
		{
			return -1;
		}
	}

	/**
	 * Inflates the menu layout and binds its buttons; any exception yields null, which makes
	 * onCreate finish the activity.
	 */
	private LinearLayout buildButtonLayout(int screenWidth, int screenHeight)
	{
		LinearLayout linearLayout = null;
		try
		{
			linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_nds, null, false);
			bindButtons(linearLayout, screenWidth, screenHeight, false);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();

			return null;
		}
		return linearLayout;
	}

	/**
	 * Only the non-vertical layout is bound; with isVertical true the button fields stay
	 * unassigned and only menuIndex is reset. Exceptions are swallowed, so a failure part-way
	 * leaves later listeners unset.
	 */
	private void bindButtons(LinearLayout linearLayout, int screenWidth, int screenHeight, boolean isVertical)
	{
		if (!isVertical)
		{
			try
			{
				this.exitButton = (Button) linearLayout.findViewById(R.id.button_exit);
				this.newGameButton = (Button) linearLayout.findViewById(R.id.button_newgame);
				this.optionsButton = (Button) linearLayout.findViewById(R.id.button_options);
				this.backupButton = (Button) linearLayout.findViewById(R.id.button_bakres);
				// The array order is the navigation order used by moveMenuSelection and the key
				// handlers.
				this.menuButtons = new Button[4];
				this.menuButtons[0] = this.newGameButton;
				this.menuButtons[1] = this.optionsButton;
				this.menuButtons[2] = this.exitButton;
				this.menuButtons[3] = this.backupButton;
				// Looked up once when the menu is built; startGameDirect later launches this slot.
				this.saveSlot = MainActivity.findLatestSaveState(EmulatorSettings.lastGamePath);

				backupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Backup and restore are offered to update users or once "_isReselRomFol"
						// is set; everyone else is first sent to the folder picker with request
						// code 92.
						boolean isReselRomFol = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getBoolean("_isReselRomFol", false);

						if(isReselRomFol || isUpdateUser)
						{
							if(isUpdateUser)
							{
								// Update users back up and restore inside the system folder; the
								// restore folder is created up front so the guide can name it.
								final File restoreFolder = new File(EmulatorSettings.systemPath + "/restore");
								if (!restoreFolder.exists()) restoreFolder.mkdir();
								String guide = "Backup: copy all files from savestate folder to "
										+ EmulatorSettings.systemPath +
										"/backup/mmddyyyy/ \n- "
										+"Restore: move all files from "
										+restoreFolder.getAbsolutePath() + " to savestates folder." ;
								SpannableString span = new SpannableString("Guide: \n- " + guide);

								TextView textView = new TextView(MainActivity.this);


								textView.setText(span);
								textView.setMovementMethod(LinkMovementMethod.getInstance());

								new AlertDialog.Builder(MainActivity.this)
										.setTitle("Backup / Restore")
										.setView(textView)
										.setPositiveButton(MainActivity.this.getString(R.string.str_func_bak), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												backupSaveStates();
											}
										})
										.setNegativeButton(MainActivity.this.getString(R.string.str_func_restore), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												restoreSaveStates();
											}
										})
										.setIcon(android.R.drawable.ic_dialog_alert)
										.show();
							}
							else {

								// New users work through the stored document tree; an empty value
								// means no folder has been picked.
								String uriTree = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getString("_RomFolderPath", "");
								if(uriTree.isEmpty())
								{
									AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
									dlg.setTitle("Scoped Storage not found!");
									dlg.setMessage("Please tap \"Open Game\" and select the scoped storage folder first.");
									dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.dismiss();
										}
									});
									dlg.create().show();
									return;
								}

								// The encoded colon is restored so getRealPath can split the URI
								// on ':'.
								uriTree = uriTree.replace("%3A", ":");

								String realPath = getRealPath(uriTree);
								if(realPath == null)
								{
									showMessage("Error", "Can not read Rom Folder data. Please use the \"reScan\" or \"change Rom Folder\" feature and try again.");
									return;
								}
								Log.w("Dev_chk", "realPath = " + realPath);
								Log.w("Dev_chk", "realPath = " + realPath);

								// The guide shows the folder with the shared storage prefix
								// replaced by the label "/Internal Storage".
								String guide = "Backup: copy all savestate files from savestate folder to "
										+realPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Internal Storage")+"/backup/mmddyyyy/ \n- "
										+"Restore: move all savestate files from "
										+realPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Internal Storage")+"/restore to app data folder.";
								SpannableString span = new SpannableString("Guide: \n- " + guide);
								TextView textView = new TextView(MainActivity.this);


								textView.setText(span);
								textView.setMovementMethod(LinkMovementMethod.getInstance());



								new AlertDialog.Builder(MainActivity.this)
										.setTitle("Backup / Restore")
										.setView(textView)
										.setPositiveButton(MainActivity.this.getString(R.string.str_func_bak), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												backupSaveStates();
											}
										})
										.setNegativeButton(MainActivity.this.getString(R.string.str_func_restore), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												restoreSaveStates();
											}
										})
										.setIcon(android.R.drawable.ic_dialog_alert)
										.show();
							}

						} else {
							new AlertDialog.Builder(MainActivity.this).setTitle("Importance!")
									.setMessage("To use the Backup and Restore feature, please select the Rom folder again!")
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The flag is stored as soon as OK is tapped, before
											// the picker returns; request code 92 saves the chosen
											// tree in onActivityResult.
											openFolderPicker(92);
											saveBooleanPref("_isReselRomFol", true);
										}
									})
									.setIcon(android.R.drawable.ic_dialog_alert).show();
						}
					}
				});

				exitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// needFinish false: disagreeing leads to confirmExit instead of closing at
						// once.
						showGdprDialog(false);
					}
				});
				optionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(MainActivity.this, SettingsActivity.class);
						// Request code 5 makes onActivityResult save the settings when
						// SettingsActivity returns.
						MainActivity.this.startActivityForResult(i, 5);
					}
				});
				newGameButton.setOnClickListener(this.newGameListener);
			}
			catch (Exception e)
			{
			}
		}
		// -1 means no button is highlighted until a key or stick event picks one.
		this.menuIndex = -1;
	}

	/**
	 * Thêm ROM từ scoped storage: copy vào thư mục FreeDS nội bộ nếu qua được kiểm tra native.
	 */
	private void addRomIfValid(DocumentFile romDoc) throws IOException
	{
		// The name has to end in .nds, .zip or .7z; the file is copied into
		// internalFilesRoot/FreeDS, and the copy is listed only when NLoadJNI.xzxgcfhey accepts
		// it (the document's URI path is no file), else deleted.
		if ((romDoc.getName().toLowerCase(Locale.US).endsWith(romExtension)
				|| romDoc.getName().toLowerCase(Locale.US).endsWith(".zip")
				|| romDoc.getName().toLowerCase(Locale.US).endsWith(".7z")))
		{
			// The copy overwrites an earlier internal copy of the same name.
			copyDocFile(romDoc, internalFilesRoot + "/FreeDS");
			if (NLoadJNI.xzxgcfhey(internalFilesRoot + "/FreeDS/" + romDoc.getName()))
				this.romAdapter.add(internalFilesRoot + "/FreeDS/" + romDoc.getName());
			else
				new File(internalFilesRoot + "/FreeDS/" + romDoc.getName()).delete();
		}
	}

	/**
	 * Walks a document tree, decrementing recurseDepth per level and stopping at 0; buildRomList
	 * starts it at 8, so eight nested levels are visited. An exception ends the walk of the
	 * current directory but not of its parent.
	 */
	private void scanRomsRecursive(DocumentFile curDir, int recurseDepth)
	{
		if (recurseDepth != 0)
		{
			DocumentFile[] files = curDir.listFiles();
			try{
				for (DocumentFile f : files)
				{
					if (f.isDirectory() && f.canRead())
					{
						scanRomsRecursive(f, recurseDepth - 1);
					}
					else if (f.isFile() && ( f.getName().toLowerCase(Locale.US).endsWith(romExtension) || f.getName().toLowerCase(Locale.US).endsWith(".zip") || f.getName().toLowerCase(Locale.US).endsWith(".7z")))
					{
						// File names already in romNameAdapter are skipped, so the first ROM found
						// under a given name wins even when another folder holds a different file
						// with that name.
						if(romNameAdapter.getCount() <= 0)
						{
							romNameAdapter.add(f.getName());
						}else
						{
							boolean exist = false;
							for(int i=0;i<romNameAdapter.getCount();i++) {
								if (f.getName().equals(romNameAdapter.getItem(i))) {
									exist = true;
								}
							}
							if(exist) continue;
							else {
								romNameAdapter.add(f.getName());
							}
						}

						addRomIfValid(f);
					}
				}
			} catch(Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Copy thư mục từ cây DocumentFile ra đường dẫn file; gọi copyDocFile cho từng file.
	 */
	private void copyDocTree(DocumentFile curDir, int recurseDepth, String newDir)
	{
		// Same depth rule as scanRomsRecursive; each target directory is created with mkdir before
		// its children are copied, so the parent of every new folder exists.
		if (recurseDepth != 0)
		{
			File begin = new File(newDir);
			if(!begin.exists()) begin.mkdir();

			DocumentFile[] files = curDir.listFiles();
			try {
				for (DocumentFile f : files) {
					if (f.isDirectory() && f.canRead()) {
						copyDocTree(f, recurseDepth - 1, newDir + "/" + f.getName());
					} else if (f.isFile()) {
						copyDocFile(f, newDir);
					}
				}
			}
			catch(IOException e)
			{
				// An IOException from one file stops copying the rest of this directory;
				// subdirectories already done stay copied.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies one document into newDir under its own name, overwriting a file already there,
	 * through a 16 KB buffer. The cast requires the resolver to return a FileInputStream; any
	 * other stream type throws ClassCastException.
	 */
	private void copyDocFile(DocumentFile document, String newDir) throws IOException
	{
		File target = new File(newDir + "/" + document.getName());


		try (FileInputStream instream = (FileInputStream) (appContext.getContentResolver().openInputStream(document.getUri()));
				FileOutputStream outstream = new FileOutputStream(target))
		{
			byte[] buff = new byte[16384];
			int read;
			while ((read = instream.read(buff)) != -1)
			{
				outstream.write(buff, 0, read);
			}
		}
	}

	/** Đánh dấu cần load slot loadSlot sau quảng cáo rồi hiện quảng cáo. */
	public static void loadSlotAfterAd(MainActivity activity)
	{
		// loadSlot must hold the slot before this call; resumeAfterAd passes it to launchSlot once
		// the ad closes, or at once when no ad is available.
		activity.loadRequested = true;
		activity.showAdThenStart();
	}

	/**
	 * Collects .dss files under dir down to maxDepth levels, skipping "_10.dss" files, which
	 * loadSaveFile writes for a manually chosen state. Names already in romNameAdapter are
	 * skipped, so romNameAdapter and saveStateAdapter grow in pairs.
	 */
	private void scanSaveStates(File dir, int maxDepth)
	{
		if (maxDepth != 0)
		{
			File[] files = dir.listFiles();
			try
			{
				for (File f : files)
				{
					if (f.isDirectory() && f.canRead() && f.canExecute())
					{
						scanSaveStates(f, maxDepth - 1);
					}
					else if (f.isFile() && (f.getName().toLowerCase(Locale.US).endsWith(".dss")) && (!f.getName().toLowerCase(Locale.US).endsWith("_10.dss")))
					{
						if(romNameAdapter.getCount() <= 0)
						{
							romNameAdapter.add(f.getName());
							saveStateAdapter.add(f.getPath());
						}else
						{
							boolean exist = false;
							for(int i=0;i<romNameAdapter.getCount();i++) {
								if (f.getName().equals(romNameAdapter.getItem(i))) {
									exist = true;
								}
							}
							if(exist) continue;
							else {
								romNameAdapter.add(f.getName());
								saveStateAdapter.add(f.getPath());
							}
						}
					}
				}
			} catch (Exception exc){}
		}
	}

	/**
	 * Copies srcFile into destFolder under the same name, creating the folder and overwriting an
	 * older copy; failures are only logged, so callers go on to report completion.
	 */
	private void copySaveFile(File srcFile, String destFolder)
	{
		Log.w("Dev_MA_925", "desFolder = " + destFolder);
		InputStream in = null;
		OutputStream out = null;
		try {
			File folder = new File(destFolder);
			if (!folder.exists()) folder.mkdirs();
			Log.w("Dev_MA_936", "desFile = " + srcFile.getAbsolutePath());

			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFolder + "/" + srcFile.getName());

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			Log.e("FNFE", e.getMessage());
		} catch (Exception e) {
			Log.e("Exc", e.getMessage());
		} finally {
			// Both streams are closed on failure too.
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Khởi chạy game (NDSEmuActivity) hoặc hiện quảng cáo trước rồi mới chạy game khi resume.
	 * slot -1 = không load save state; slot 10 = file save state được chọn thủ công.
	 */
	private final void launchGame(String gamePath, int saveSlot)
	{
		// With gameAdPending set, an available ad is shown and the launch abandoned; the flag
		// stays set, so resumeAfterAd later starts the game through startGameDirect, which uses
		// lastGamePath and saveSlot rather than these arguments.
		if (gameAdPending)
		{
			if (videoAdReady)
			{
				UnityAds.show(this, "video", new UnityAdsShowOptions(), adShowListener);
				return;
			}
			if (interstitialAd != null)
			{
				interstitialAd.show(this);
				return;
			}
		}
		// No ad available, or none wanted: the flag is cleared and the game starts directly.
		gameAdPending = false;
		// Nothing starts for a null path or before startAfterPermissions has set gameReady; the
		// result returns under request code 6.
		if (gamePath != null && gameReady)
		{
			EmulatorSettings.setLastGamePath(gamePath, getApplicationContext());
			Intent intent = new Intent(this, NDSEmuActivity.class);
			intent.putExtra("GAMEPATH", gamePath);
			intent.putExtra("LOADSLOT", saveSlot);
			startActivityForResult(intent, 6);
		}

	}

	/**
	 * Hiện dialog thông báo có nút OK.
	 * @param title Tiêu đề dialog
	 * @param message Nội dung
	 */
	private void showMessage(String title, String message)
	{
		AlertDialog.Builder resDlg = new AlertDialog.Builder(this);
		resDlg.setTitle(title);
		resDlg.setMessage(message);
		resDlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		resDlg.create().show();
	}

	/**
	 * Copy đệ quy asset từ assets ra thư mục destFolder; file đã có chỉ bị ghi đè khi overwrite.
	 */
	private void copyAssetFolder(String assetFolder, String destFolder, boolean overwrite)
	{
		try
		{
			File folder = new File(destFolder);
			folder.mkdirs();
			for (String asset : getAssets().list(assetFolder))
			{
				try {
					File file = new File(folder.getAbsolutePath() + "/" + asset);
					// An entry counts as a file when it already exists as a file or its name has a
					// dot; anything else is treated as a folder and copied recursively. For
					// example, "shaders/crt.glsl" is copied and "shaders/extra" is descended into.
					if (!file.isDirectory() && (file.exists() || asset.contains("."))) {
						if (!file.exists() || overwrite) {
							DeviceUtils.copyStream(getAssets().open(assetFolder + "/" + asset), new FileOutputStream(file));
						}
					} else {
						copyAssetFolder(assetFolder + "/" + asset, destFolder + "/" + asset, overwrite);
					}
				}
				catch (Exception e)
				{
					// One failed entry ends the loop, so later siblings in this folder are not
					// copied.
					break;
				}
			}
		} catch (Exception exception)
		{
		}
	}

	private void showErrorDialog(final String errMsg, final boolean exitOnClose)
	{
		// Posted with runOnUiThread so it can be called from any thread; the dialog is not
		// cancelable, and with exitOnClose the OK button finishes the activity.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder errorDlg = new AlertDialog.Builder(MainActivity.this);
				errorDlg.setMessage(errMsg).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
								if (exitOnClose)
									finish();
							}
						});
				errorDlg.create().show();
			}
		});
	}

	/**
	 * Kiểm tra URI có phải từ External Storage documents provider.
	 * @param uri URI cần kiểm tra
	 * @return true nếu là external storage
	 */
	public static boolean isExternalStorageUri(Uri uri)
	{
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * Ghi đè 7 byte đầu của dữ liệu save state (bắt đầu bằng 'D', byte 3 là 'S') bằng các byte của magic.
	 * @param saveData Dữ liệu save state
	 * @param magic Các byte thay thế (tối thiểu 7 byte)
	 * @return Mảng đã sửa hoặc null nếu không phải save state
	 */
	public static byte[] replaceMagic(byte[] saveData, byte[] magic)
	{
		// The data has to hold at least 4 bytes; only data with 'D' at index 0 and 'S' at index
		// 3 is changed.
		if (!(saveData[0] == 'D' && saveData[3] == 'S'))
		{
			return null;
		} else
		{
			// Changes saveData in place and returns the same array. "FreeNDS" is 7 bytes, so after
			// patching byte 0 is 'F' and a second call returns null.
			for (int i = 0; i < 7; i++)
			{
				saveData[i] = magic[i];
			}
		}
		return saveData;
	}

	/**
	 * Lấy đường dẫn file thực từ URI scoped storage (Downloads / ExternalStorage).
	 * @param uri URI dạng chuỗi với "%3A" đã đổi thành ":"
	 * @return Đường dẫn tuyệt đối hoặc null
	 */
	private String getRealPath(String uri)
	{
		Log.w("Dev_chk", "getRealPath = " + uri);
		if (isExternalStorageUri(Uri.parse(uri)))
		{
			String[] split = uri.split(":");
			String filePath = split[2];
			return Environment.getExternalStorageDirectory() + "/" + filePath;
		} else if (isDownloadsUri(Uri.parse(uri)))
			return Environment.getExternalStorageDirectory() + "/Download";

		return null;
	}

	/**
	 * Khởi chạy game hiện tại với slot slotIndex.
	 * @param slotIndex Số slot
	 */
	private void launchSlot(int slotIndex)
	{
		launchGame(EmulatorSettings.lastGamePath, slotIndex);
	}

	/**
	 * Di chuyển selection menu (lên/xuống) và cập nhật pressed state các nút.
	 * @param direction 1 = tới, -1 = lùi
	 */
	private void moveMenuSelection(int direction)
	{
		// Wraps at both ends: from 0 with direction -1 the index becomes 3, from 3 with +1 it
		// becomes 0. Direction 0 only normalises and repaints.
		this.menuIndex += direction;
		if (this.menuIndex < 0)
			this.menuIndex = this.menuButtons.length - 1;
		if (this.menuIndex >= this.menuButtons.length)
			this.menuIndex = 0;
		// While optionsButton is disabled, index 0 is moved to 1.
		if (this.menuIndex == 0 && !optionsButton.isEnabled())
			this.menuIndex = 1;
		// The pressed state serves as the highlight; exactly one button shows it.
		for (int i = 0; i < this.menuButtons.length; i++)
			this.menuButtons[i].setPressed(i == this.menuIndex);
	}

	/**
	 * Thêm file ROM vào romAdapter nếu extension khớp và qua kiểm tra native.
	 * @param file File ROM (.nds / .zip / .7z)
	 */
	private void addRomFile(File file)
	{
		// Unlike addRomIfValid, no copy is made: the path itself is listed when NLoadJNI.xzxgcfhey
		// accepts it.
		if (((file.getName().toLowerCase(Locale.US).endsWith(romExtension)
				|| file.getName().toLowerCase(Locale.US).endsWith(".zip"))
				|| file.getName().toLowerCase(Locale.US).endsWith(".7z"))
				&& NLoadJNI.xzxgcfhey(file.getPath()))

		{
			this.romAdapter.add(file.getPath());
		}
	}

	/**
	 * Đọc file save state và ghi lại với header "FreeNDS" nếu file là save state.
	 * @param saveStatePath Đường dẫn file .dss
	 */
	private void patchSaveHeader(String saveStatePath) throws IOException
	{
		File saveFile = new File(saveStatePath);
		// The whole file is read into one buffer sized from its length in a single read call, and
		// the rewrite replaces the file with the patched buffer.
		int fileLen = (int) saveFile.length();
		byte[] buffer = new byte[fileLen];
		FileInputStream in = new FileInputStream(saveFile);
		try
		{
			in.read(buffer);
		} finally
		{
			in.close();
		}
		byte[] header = replaceMagic(buffer, "FreeNDS".getBytes());
		// Only recognized save states are rewritten; files already patched return null from
		// replaceMagic and stay as they are.
		if (header != null)
		{
			FileOutputStream out = new FileOutputStream(saveFile);
			out.write(header);
			out.close();
		}
	}

	/** Kiểm tra URI có phải từ Downloads provider. */
	public static boolean isDownloadsUri(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * Ghi romAdapter hiện có vào romlist.txt và hiện danh sách ROM (sau khi chọn file thủ công).
	 */
	private void showFoundRoms()
	{
		String romListPath;
		if (isUpdateUser)
			romListPath = externalRoot + "/FreeDS/romlist.txt";
		else
			romListPath = internalFilesRoot + "/FreeDS/romlist.txt";

		File romListFile = new File(romListPath);

		AlertDialog.Builder listRom = new AlertDialog.Builder(this);

		// Nothing is shown, and romlist.txt is left as it was, when romAdapter is empty; otherwise
		// the cache is overwritten with one path per line.
		if(romAdapter.getCount() > 0)
		{
			try {
				FileOutputStream out = new FileOutputStream(romListFile);
				OutputStreamWriter osw = new OutputStreamWriter(out);

				for(int i=0;i<romAdapter.getCount();i++)
				{
					osw.write(romAdapter.getItem(i) + "\n");
				}

				osw.close();
			}catch(IOException e) {
				e.printStackTrace();
			}

			listRom.setTitle("Found " + romAdapter.getCount() + " rom(s)");
			listRom.setPositiveButton("Rescan", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					rescanRoms();
				}
			});
			listRom.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			listRom.setNeutralButton("Change Rom Folder", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openFolderPicker(90);
				}
			});
			listRom.setAdapter(romAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					selectedRomPath = romAdapter.getItem(which);

					File romFile = new File(selectedRomPath);

					// The file may have been removed since the list was written, so existence is
					// checked before loading.
					if (romFile.exists()) {
						loadSelectedGame();
					} else {
						showRomNotFound();
					}
				}
			});

			listRom.create();
			listRom.show();
		}
	}

	/** Mở file picker chọn file .nds thủ công (khi auto scan thất bại). */
	private void pickRomFile()
	{
		// The chosen file is checked by addRomFile and the list dialog shown again; cancelling
		// just closes the chooser.
		new com.obsez.android.lib.filechooser.a_2(MainActivity.this)
				.a(false, false, ".nds")
				.a(externalRoot)
				.a(new com.obsez.android.lib.filechooser.a_2.f() {
					@Override
					public void a(String path, File pathFile)
					{
						addRomFile(pathFile);
						showFoundRoms();
					}
				})
				.a(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.cancel();
					}
				})
				.a().b();

	}

	/**
	 * Đọc danh sách ROM từ file cache romlist.txt và hiện dialog chọn ROM.
	 */
	private void showCachedRomList()
	{
		String romListPath;
		if (isUpdateUser)
			romListPath = externalRoot + "/FreeDS/romlist.txt";
		else
			romListPath = internalFilesRoot + "/FreeDS/romlist.txt";

		AlertDialog.Builder listRom = new AlertDialog.Builder(this);
		// A new adapter is filled from romlist.txt, one path per line; if the file cannot be read,
		// the dialog still opens with "Found 0 rom(s)".
		romAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		File romListFile = new File(romListPath);

		// Đọc ROM list từ file cache
		try
		{
			FileInputStream fis = new FileInputStream(romListFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String path;
			while ((path = reader.readLine()) != null)
			{
				romAdapter.add(path);
			}
			reader.close();
		}catch (IOException e) {
			e.printStackTrace();
		}

		listRom.setTitle("Found " + romAdapter.getCount() + " rom(s)");
		listRom.setPositiveButton("Rescan", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					rescanRoms();
				}
			});
		listRom.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		listRom.setNeutralButton("Change Rom Folder", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openFolderPicker(90);
				}
			});
		listRom.setAdapter(romAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
						selectedRomPath = romAdapter.getItem(which);

						File romFile = new File(selectedRomPath);

						if(romFile.exists())
						{
							loadSelectedGame();
						}
					else{
						showRomNotFound();
					}
				}
			});
		listRom.create();
		listRom.show();
	}

	/** Đóng activity. */
	private void finishActivity()
	{
		MainActivity.this.finish();
	}

	/** Hiện quảng cáo (ưu tiên Unity video, sau đó interstitial AdMob), nếu không có thì tiếp tục ngay. */
	private void showAdThenStart()
	{
		// postAdPending makes resumeAfterAd act on restartRequested or loadRequested; the Unity
		// video is preferred, then the interstitial, and without either the flow continues at
		// once.
		postAdPending = true;
		if (videoAdReady)
		{
			UnityAds.show(this, "video", new UnityAdsShowOptions(), adShowListener);
			return;
		}
		if (interstitialAd != null)
			interstitialAd.show(this);
		else
			resumeAfterAd();
	}

	/** Khởi chạy game cuối cùng với saveSlot. */
	private void startGameDirect()
	{
		// Unlike launchGame, no ad check is made and lastGamePath is not saved again.
		if (EmulatorSettings.lastGamePath != null && gameReady)
		{
			Intent intent = new Intent(this, NDSEmuActivity.class);
			intent.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
			intent.putExtra("LOADSLOT", saveSlot);
			startActivityForResult(intent, 6);
		}
	}

	/** Sao lưu save states vào thư mục backup theo ngày (thư mục hệ thống hoặc thư mục ROM scoped storage). */
	@SuppressLint("Range")
	private void backupSaveStates()
	{
		Date date = new Date();
		// Backups go into a folder named after the current date as eight digits, month first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy", Locale.US);

		String message = "";

		if (isUpdateUser) {
			// Update users: the dated folder sits inside savestates itself, so listFiles also
			// returns that folder, which the .dss filter passes over.
			String backupPath = EmulatorSettings.systemPath + "/savestates/" + dateFormat.format(date);

			final File saveStatesDir = new File(EmulatorSettings.systemPath + "/savestates");
			File backupDir = new File(backupPath);
			if (!backupDir.exists()) backupDir.mkdir();
			File saveFiles[] = saveStatesDir.listFiles();

			// listFiles returns null when savestates is missing or unreadable.
			if (saveFiles == null) {
				showMessage("Savestate not found!", "Savestate not found. Please make some savestates then try again!.");
				return;
			}

			Log.d("Files", "SS Size: " + saveFiles.length);
			for (File file : saveFiles) {
				Log.d("Files", "FileName:" + file.getName());
				if(file.getName().endsWith(".dss") )
				{
					copySaveFile(file, backupDir.getAbsolutePath());
				}
			}

			message = "Backup completed. Please open " + backupPath + " for more details.";
		} else {
			String uriTree = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getString("_RomFolderPath", null);
			if(uriTree == null)
			{
				showMessage("Error", "Can not read Rom Folder data. Please use the \"reScan\" or \"change Rom Folder\" feature and try again.");
				return;
			}

			// New users: the backup lands in the picked tree under backup/<date>, reusing an
			// existing backup folder.
			DocumentFile root = DocumentFile.fromTreeUri(appContext, Uri.parse(uriTree));
			// Create subfolder if not exist
			DocumentFile backupFolder = root.findFile("backup");
			backupFolder = backupFolder == null? root.createDirectory("backup") : backupFolder;

			// Create date subfolder
			backupFolder = backupFolder.createDirectory(dateFormat.format(date));

			Log.d("Files", "curBakFolder path: " + backupFolder.getName());

			//Get all files
			File saveFiles[] = new File(EmulatorSettings.systemPath + "/savestates").listFiles();
			if (saveFiles == null || saveFiles.length == 0) {
				showMessage("Savestate not found!", "Savestate not found. Please make some savestates then try again!.");
				return;
			}

			Log.d("Files", "SS Size: " + saveFiles.length);
			for (File file : saveFiles) {
				Log.d("Files", "FileName:" + file.getName());
				if(file.getName().endsWith(".dss") )
				{
					// Each .dss file gets a new document in the dated folder and is copied into it
					// through copyDocument with backup true.
					DocumentFile backupFile = backupFolder.createFile("document/text", file.getName());
					copyDocument(file, backupFile, true);
				}
			}
			// The completion message derives the plain path of the backup folder from the tree
			// URI, as the guide text does.
			String realPath = getRealPath(uriTree.replace("%3A", ":")) + "/backup";
			File realBakFolder = new File(realPath);

			message = "Backup completed. Open " + realBakFolder.getAbsolutePath().
					replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Internal Storage") + " for more details.";
		}
		showMessage("Backup completed!", message);
	}

	/** Khôi phục save states từ thư mục restore vào systemPath/savestates. */
	private void restoreSaveStates()
	{
		if (isUpdateUser) {
			// Update users: .dss files in restore/ are copied into savestates, overwriting states
			// of the same name and leaving the sources in place.
			final File restoreDir = new File(EmulatorSettings.systemPath + "/restore/");
			if (!restoreDir.exists()) restoreDir.mkdir();

			File restoreFiles[] = restoreDir.listFiles();
			if (restoreFiles.length == 0) {
				showMessage("Savestate not found", "Savestate not found. Please copy your savesatate files to "
						+ restoreDir.getAbsolutePath()
						+ " then try again!.");
				return;
			}

			Log.d("Files", "SS Size: " + restoreFiles.length);
			String saveStatesPath = EmulatorSettings.systemPath + "/savestates/";
			for (File file : restoreFiles) {
				Log.d("Files", "FileName:" + file.getName());
				if(file.getName().endsWith(".dss") )
				{
					copySaveFile(file, saveStatesPath);
				}
			}
		} else {
			String uriTree = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getString("_RomFolderPath", null);
			if(uriTree == null)
			{
				showMessage("Error", "Can not read Rom Folder data. Please use the \"reScan\" or \"change Rom Folder\" feature and try again.");
				return;
			}

			// New users: the restore folder is looked up in the picked tree and created when
			// missing, so the first run finds it empty and reports that.
			DocumentFile root = DocumentFile.fromTreeUri(appContext, Uri.parse(uriTree));
			// Check folder
			DocumentFile restoreFolder = root.findFile("restore");
			restoreFolder = restoreFolder == null? root.createDirectory("restore") : restoreFolder;
			DocumentFile[] files = restoreFolder.listFiles();

			if(files.length == 0)
			{
				showMessage("Error", "Savestate files not found. Please copy all your savestate to "
				+ new File(getRealPath(uriTree.replace("%3A", ":")) + "/restore").getAbsolutePath()
						.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "/Internal Storage") +
				" then try again!.");
				return;
			}
			String saveStatesPath = EmulatorSettings.systemPath + "/savestates/";
			Log.w("Dev_chk", "iSSFolder org = " + saveStatesPath);
			// With an empty systemPath the path would be "/savestates/", so the internal FreeDS
			// folder is used instead.
			if(saveStatesPath.equals("/savestates/"))
			{
				saveStatesPath = internalFilesRoot + "/FreeDS/savestates/";
			}
			File saveStatesDir = new File(saveStatesPath);
			Log.w("Dev_chk", "chkSSF.exists() = " + saveStatesDir.exists());
			if(!saveStatesDir.exists())
				saveStatesDir.mkdir();
			Log.w("Dev_chk", "iSSFolder = " + saveStatesPath);
			for(DocumentFile file : files) {
				if (file.getName().endsWith(".dss")) {
					// copyDocument with backup false copies the document into the local file.
					copyDocument(new File(saveStatesPath + file.getName()), file, false);
				}
			}
		}
		showMessage("Restore completed", "Restore completed. Open your game and enjoy it!");
	}

	/**
	 * Xin quyền READ/WRITE external và RECORD_AUDIO (nếu bật), rồi gọi requestNextPermission().
	 */
	private void checkPermissions()
	{
		// The storage pair goes into one request, code 0, when either permission is missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			PermissionRequest request = new PermissionRequest();
			request.permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			request.rationale = getString(R.string.perm_stor_rationale);
			request.requestCode = 0;
			pendingPermissions.add(request);
		}
		// A disabled microphone is switched on when no cheat version is stored yet, and when the
		// stored version is 202007, which is then moved to 202008 so this happens once.
		if (!EmulatorSettings.micEnabled)
		{
			int usrVer = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getInt("_UsrCheatVer", 0);
			if (usrVer == 0)
			{
				EmulatorSettings.micEnabled = true;
			}
			else if (usrVer == 202007)
			{
				EmulatorSettings.micEnabled = true;
				saveUsrCheatVer(202008);
			}
		}

		// The microphone request, code 1, is queued only when the setting is on after that step.
		if (EmulatorSettings.micEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			PermissionRequest request = new PermissionRequest();
			request.permissions = new String[]{Manifest.permission.RECORD_AUDIO};
			request.rationale = getString(R.string.perm_mic_rationale);
			request.requestCode = 1;
			pendingPermissions.add(request);
		}

		// Starts the queue; with nothing queued it goes straight to startAfterPermissions.
		requestNextPermission();
	}

	/**
	 * Sau khi xử lý quyền: init native (NDS) và khởi tạo thư mục hệ thống.
	 */
	private void startAfterPermissions()
	{
		getIntent();
		// The shortcut check runs once on non-TV devices, and the flag is saved at once.
		if (!isTv && !EmulatorSettings.shortcutInfoShown)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
			}
			EmulatorSettings.shortcutInfoShown = true;
			EmulatorSettings.saveSettings(getApplicationContext());
		}

		SaveStateLoader.init(this);

		try
		{
			PackageManager packageManager = getPackageManager();
			if (packageManager != null)
			{
				PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
				if (packageInfo != null)
				{
					int versionCode = packageInfo.versionCode;
				}
			}
		} catch (Exception e)
		{

		}
		// The native call comes before setupFiles and before gameReady is set, so no game can
		// start ahead of it.
		NLoadJNI.ndkded(this, 103, android.os.Build.VERSION.SDK_INT, NLoadJNI.ready);

		setupFiles();
		gameReady = true;
		// A "change game" request opens the ROM list instead of the intent's game; the flag is
		// cleared before use, so the next run of this method falls back to the intent's game.
		if (changeGameRequested) { changeGameRequested = false; showRomList(); } else launchGame(intentGamePath, -1);
	}

	public void loadInterstitial(){

		// One interstitial is held at a time; a load is requested only while none is.
		if(interstitialAd == null){
			AdRequest theAd = new AdRequest.Builder().build();
			InterstitialAd.load(MainActivity.this, adUnitId, theAd, new InterstitialAdLoadCallback(){
				@Override
				public void onAdLoaded(InterstitialAd loadedAd){
					interstitialAd = loadedAd;

					// Dismissal clears the ad, requests the next one and resumes the flow; a
					// failed show also clears and resumes but loads nothing new.
					interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
					{
						@Override
						public void onAdDismissedFullScreenContent(){
							interstitialAd = null;
							loadInterstitial();
							resumeAfterAd();
						}
						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError){
							interstitialAd = null;
							resumeAfterAd();
						}
					});

					// The loading dialog is closed as soon as an ad is ready.
					if (currentDialog != null)
					{
						try
						{
							currentDialog.dismiss();

						} catch (java.lang.IllegalArgumentException e)
						{
							e.printStackTrace();
						}
					}

					// A pending request calls NLoadJNI.kpmihwx and then runs showAdThenStart,
					// which shows the video if one is ready and this interstitial otherwise;
					// without one, a nonzero adState shows this ad at once unless a video is
					// ready.
					if (pendingAdOnLoad)
					{
						pendingAdOnLoad = false;
						NLoadJNI.kpmihwx();
						showAdThenStart();
					}
					else if (adState != 0 && interstitialAd != null && !videoAdReady)
					{
						interstitialAd.show(MainActivity.this);
					}
				}

				@Override
				public void onAdFailedToLoad(LoadAdError error)
				{
					// A failed load clears the ad and closes the loading dialog.
					interstitialAd = null;

					if (currentDialog != null || currentDialog.isShowing())
					{
						try
						{
							currentDialog.dismiss();

						} catch (java.lang.IllegalArgumentException e)
						{
							e.printStackTrace();
						}
					}

					// Error code 3 keeps the flow local: with adState nonzero the video is shown
					// if ready, otherwise the flow resumes, and with adState zero nothing more
					// happens; every other code goes to showNetworkError.
					if (error.getCode() == 3)
					{
						if (adState != 0)
						{
							if (!videoAdReady)
							{
								resumeAfterAd();
								return;
							}
							UnityAds.show(MainActivity.this, "video", new UnityAdsShowOptions(), adShowListener);
						}
					} else
						showNetworkError();
				}
			});
		}
	}

	public void showLoadingDialog(int msg)
	{
		// While adState is nonzero the dialog is built on dialogContext instead of this activity.
		Context curContext = (adState == 0) ? MainActivity.this : dialogContext;
		AlertDialog dialog = currentDialog;
		// The previous dialog is dismissed first, so currentDialog tracks a single dialog, which
		// the ad callbacks later dismiss.
		if (dialog != null)
		{
			try
			{
				dialog.dismiss();

			} catch (java.lang.IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		dialogBuilder = null;
		currentDialog = null;
		dialogBuilder = new AlertDialog.Builder(curContext);
		dialogBuilder
			.setMessage("Please wait... Now loading ...");

		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	@SuppressLint("ResourceType")
	public void showGdprDialog(final boolean needFinish)
	{
		// The text is linkified and shown in a TextView with LinkMovementMethod so the link in it
		// can be tapped.
		SpannableString link = new SpannableString( "Your agreement is required about Service terms and privacy policy to use this app. Click this link for more detail: http://blog.example/2017/03/privacy-policy.html");
		Linkify.addLinks( link, Linkify.WEB_URLS );

		TextView textView = new TextView( MainActivity.this );

		textView.setText( link );
		textView.setMovementMethod( LinkMovementMethod.getInstance() );

		// Not cancelable: agreeing stores "_GDPRAgreed"; disagreeing finishes at once when
		// needFinish is true, as from onCreate, or asks again through confirmExit, as from the
		// exit button.
		new AlertDialog.Builder(MainActivity.this)
			.setTitle("Privacy policy (GDPR)")
			.setCancelable(false)
			.setView( textView )
			.setPositiveButton("I read and agree!", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						saveGdprAgreed(true);
						dialog.dismiss();
					}
				})
			.setNegativeButton("I disagree", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if (needFinish)
							finishActivity();
						else
							confirmExit();
					}
				})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}
	/**
	 * One queued request: the permissions asked for together, the rationale shown when the system
	 * asks for one, and the code that onRequestPermissionsResult switches on.
	 */
	private class PermissionRequest
	{
		String[] permissions;
		String rationale;
		int requestCode;
	}

	/** Handler định kỳ (1s) để thử hiện quảng cáo khi adState != 0 và retryAdPending. */
	class AdHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Each raised retryAdPending gets one attempt: the flag is cleared before the loading
			// dialog and the ad are tried, and with nothing loaded a load is requested, whose
			// callback shows the ad if adState is still nonzero.
			if (adState != 0 && retryAdPending)
			{
				retryAdPending = false;

				showLoadingDialog(1);
				if (videoAdReady)
				{
					UnityAds.show(MainActivity.this, "video", new UnityAdsShowOptions(), adShowListener);
				}
				else if (interstitialAd != null)
				{
					interstitialAd.show(MainActivity.this);
				}
				else
				{
					loadInterstitial();
				}
			}
			// Reschedules itself every 1000 ms; onCreate sends the first message and onDestroy
			// removes the pending one.
			adHandler.sendMessageDelayed(new Message(), 1000);

		}
	}

	/** Kiểm tra file/thư mục ẩn (tên bắt đầu bằng "."). */
	boolean isHiddenFile(File file)
	{
		return file.getName().startsWith(".");
	}

	public void showRomList()
	{
		// Opening the list hides the banner and clears circleMenu, so a later banner load keeps it
		// hidden.
		if(adView != null){
			adView.setVisibility(View.INVISIBLE);
			circleMenu = false;
		}

		String romListPath ;
		if (isUpdateUser)
			romListPath = externalRoot + "/FreeDS/romlist.txt";
		else
			romListPath = internalFilesRoot + "/FreeDS/romlist.txt";

		File romListFile = new File(romListPath);

		AlertDialog.Builder dlg;
		// Update users get the cached list or, without one, a prompt that leads to a full storage
		// scan.
		if (isUpdateUser)
		{
			if(romListFile.exists())
			{
				showCachedRomList();
			}else {
				dlg = new AlertDialog.Builder(this)
						.setTitle("Rom list not found!")
						.setMessage("FreeDS will scan your sdcard to find roms. It'll take a few seconds to scan. Please kill all File Explorer (File Manager) app before tap OK button.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								rescanRoms();
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert);
				dlg.show();
			}
		}
		else{
			// New users without a cache rescan the picked tree when one is stored, or are walked
			// through picking a folder with request code 90; an existing cache is shown directly.
			if(!romListFile.exists())
			{
				String uriTree = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getString("_RomFolderPath", null);
				if(uriTree != null) {
				rescanRoms();
			}else
			{
				SpannableString message = new SpannableString(
					"Due to new system update requires, FreeDS can't scan all files like the previous version. Please follow these steps before tab OK.\n"
						+"- Create a subfolder right at the root of storage (e.g: Internal Storage\\NDSRom or Internal Storage\\Download\\NDSRom).\n"
						+"- Copy all NDS rom into the newly created subfolder.\n"
						+"- Back to the app, Tab ok button below.\n"
						+"- Select the NDSRom folder, Tap \"Use this folder\"\n"
						+"- Grant permission for app to access files in the folder.\n"
						+"Click this link for more detail: https://blog.example/2022/09/fast-ds-emulator-freeds-setup-data.html"
				);

				Linkify.addLinks(message, Linkify.WEB_URLS);

				TextView textView = new TextView(this);
				textView.setText(message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());

				dlg = new AlertDialog.Builder(this).setTitle("Importance!")
						.setView(textView)

						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								openFolderPicker(90);
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert);
				dlg.show();
			}
			}else
			{
				showCachedRomList();
			}
		}
	}

	public void openFolderPicker(int requestCode){
		// Opens the system document-tree picker; onActivityResult handles codes 90, 91 and 92 and
		// turns the returned grant into a persistent one.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, requestCode);
	}

	public void loadSaveFile(String path){
		// The chosen file becomes slot 10 of the current game: "/roms/Game.nds" maps to systemPath
		// + "/savestates/Game_10.dss".
		String targetFileName = EmulatorSettings.systemPath + "/savestates" + EmulatorSettings.lastGamePath.substring(EmulatorSettings.lastGamePath.lastIndexOf("/"), EmulatorSettings.lastGamePath.lastIndexOf(".")) + "_" ;
		targetFileName = targetFileName + "10" + ".dss";
		File saveFile = new File(path);

		byte[] saveData = new byte[(int) saveFile.length()];

		// A file that cannot be read whole is not written as the save.
		try (RandomAccessFile in = new RandomAccessFile(saveFile, "r")) {
			in.readFully(saveData);
		} catch (IOException e){ return; }

		// A recognised state is stored with its header patched; anything else is written
		// unchanged, and either way an earlier slot 10 is replaced.
		byte[] patched = replaceMagic(saveData, "FreeNDS".getBytes());

		try{
			if(patched != null){
				FileOutputStream out = new FileOutputStream(targetFileName);
				out.write(patched);
				out.close();
			}
			else {
				FileOutputStream out = new FileOutputStream(targetFileName);
				out.write(saveData);
				out.close();
			}
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		// The launch goes through launchGame, so a pending game ad can come first.
		launchGame(EmulatorSettings.lastGamePath, 10);
	}

	boolean isSymlinkLoop(File dir)
	{
		// A directory counts as a loop whenever its absolute and canonical paths differ, which
		// includes a symbolic link anywhere in the path; an exception also counts as a loop, so
		// the folder is skipped.
		boolean loop = true;
		try {
			if(dir.getAbsolutePath().equals(dir.getCanonicalPath()))
				loop = false;
		}
		catch(Exception e){}
		return loop;
	}

	public void setupAds()
	{
		// adView must already be assigned; onCreate calls this after findViewById.
		adView.loadAd(new AdRequest.Builder().build());

		loadInterstitial();

		// With adState zero only a loading dialog appears; otherwise retryAdPending lets AdHandler
		// attempt the ad on its next tick.
		if(adState == 0)
		{
			showLoadingDialog(0);
		}
		else{
			showLoadingDialog(1);
			retryAdPending = true;
		}
	}

	boolean isSystemPath(File dir)
	{
		String[] systemPaths = { "/system" , "/data", "/root", "/proc", "/dev", "/sys", "/cache", "/config", "/sbin", "/acct", "/d", "/etc", "/proc", "/preload", "/vendor" };

		try {
			// Matching is exact, so "/system" is rejected but "/system/app" or "/data/media" are
			// not; an exception rejects the folder.
			String curPath = dir.getAbsolutePath();

			for(String s : systemPaths)
			{
				if(curPath.equals(s))
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			return true;
		}
	}


	public void resumeAfterAd()
	{
		// Checked in order: a pending game ad wins, then a pending restart or slot load, then
		// adState; the first that applies clears its own flag and returns.
		if (gameAdPending) {
			gameAdPending = false;
			startGameDirect();
			return;
		}
		if (postAdPending)
		{
			postAdPending = false;
			if (restartRequested)
			{
				restartRequested = false;
				launchGameFresh();
			}
			else if (loadRequested)
			{
				loadRequested = false;
				launchSlot(loadSlot);
			}
			return;
		}
		// adState 1, 2 and 3 each reset it to 0 before calling into NLoadJNI: 1 and 2 pass 8 to
		// jmbezgpru, 2 also calls bvqxhmdtijn(0), and 3 passes pendingSlot and then resets it to
		// -1. Other values are left alone.
		if (adState == 1)
		{
			adState = 0;
			NLoadJNI.jmbezgpru(8);
		}
		else
		{
			if (adState == 2)
			{
				adState = 0;
				NLoadJNI.jmbezgpru(8);
				NLoadJNI.bvqxhmdtijn(0);
			}
			else
			{
				if (adState == 3)
				{
					adState = 0;
					NLoadJNI.jmbezgpru(pendingSlot);
					pendingSlot = -1;
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A null from keyMapper.filter swallows the event by reporting it handled; otherwise the
		// possibly remapped event continues normally.
		KeyEvent mapped = keyMapper.filter(event);
		if (mapped != null)
			return super.dispatchKeyEvent(mapped);
		return true;
	}

	/**
	 * Reassigned by showSaveStateDialog and checkSavestate, each call replacing the reference to
	 * the previous dialog.
	 */
	public static Dialog savestateDialog;

	public void showSaveStateDialog()
	{
		savestateDialog = new Dialog(this);
		savestateDialog.setContentView(R.layout.savestatelist);

		savestateDialog.setTitle("Select Save State: ");
		ListView sslistView = (ListView) savestateDialog.findViewById(R.id.sslistView);

		SaveSelectAdapter ssAdapter = new SaveSelectAdapter(this, saveStateAdapter);
		sslistView.setAdapter(ssAdapter);
		// A row tap is forwarded as a click on the row view itself.
		sslistView.setOnItemClickListener((parent, row, position, id) -> row.performClick());

		savestateDialog.show();
	}


	// Rewrites the headers of all found save states, then shows the selection dialog
	public void prepareSaveStates()
	{
		for (int i = 0; i < saveStateAdapter.getCount(); i++)
		{
			try
			{
				// A file that fails is logged and the rest are still patched.
				patchSaveHeader(saveStateAdapter.getItem(i));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		showSaveStateDialog();
	}

	public void showNetworkError()
	{
		// The first call only sets networkErrorShown; dialogs appear from the second call on,
		// replacing one still showing.
		if (!networkErrorShown)
			networkErrorShown = true;
		else
		{
			Context curContext = (adState == 0) ? MainActivity.this : dialogContext;
			if (networkErrorDialog != null && networkErrorDialog.isShowing())
			{
				networkErrorDialog.dismiss();
			}
			networkErrorBuilder = null;
			networkErrorDialog = null;
			networkErrorBuilder = new AlertDialog.Builder(curContext)
					.setTitle("No network connection!")
					.setCancelable(false)
					.setMessage("No network connection. Please turn on your network and try again!")
					.setPositiveButton("Retry", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();

								// Retry closes the dialog and sets adState to 0, which stops
								// AdHandler's attempts; it requests no new ad.
								adState = 0;
							}

						}).setIcon(android.R.drawable.ic_dialog_alert);
			networkErrorDialog = networkErrorBuilder.create();
			networkErrorDialog.show();
		}
	}

	public void checkSavestate()
	{
		savestateDialog = new Dialog(this);
		savestateDialog.setContentView(R.layout.savestatelist);
		savestateDialog.setTitle("Select Save State: ");
		ListView ssListView = (ListView) savestateDialog.findViewById(R.id.sslistView);
		SaveLoadAdapter ssAdapter = new SaveLoadAdapter(this, saveStateAdapter);
		ssListView.setAdapter(ssAdapter);
		ssListView.setOnItemClickListener((parent, row, position, id) -> row.performClick());
		savestateDialog.show();
		final AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage("Checking savestate...")
				.setCancelable(false)
				.create();
		// The wait dialog sits on top of the list and closes itself after 3000 ms through a timer
		// ticking every 100 ms; it is not cancelable, so the timer is its only way out.
		alert.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(final DialogInterface dialog) {
					new CountDownTimer(3000, 100) {
						@Override
						public void onTick(long millisUntilFinished) {
						}
						@Override
						public void onFinish() {
							if (((AlertDialog) dialog).isShowing()) {
								dialog.dismiss();
							}
						}
					}.start();
				}
			});
		alert.show();
	}

	public void launchGameFresh()
	{
		// -1 starts without a save state, through launchGame so a pending game ad still applies.
		launchGame(EmulatorSettings.lastGamePath, -1);
	}

	@SuppressLint("ResourceType")
	private void showRomNotFound()
	{
		// OK rescans, and "Change Rom Folder" opens the picker with code 90, which saves the new
		// tree and rescans.
		new AlertDialog.Builder(this).setTitle("NDS Rom not found!")
				.setMessage("File not found. Please rescan your sdcard to update rom list.")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rescanRoms();
					}
				}).setNegativeButton("Change Rom Folder", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openFolderPicker(90);
						}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	// user loads game after selecting from rom list. The user
	// can now be queried if they want to load any compatible save states or
	// start the game from scratch
	@SuppressLint("ResourceType")
	public void loadSelectedGame()
	{
		int usrVer = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getInt("_UsrCheatVer", 0);
		// usrcheat.dat is replaced when the stored version differs from CHEAT_CURRENT, and the
		// version is stored right after so this happens once.
		if (usrVer != CHEAT_CURRENT)
		{
			copyUsrCheat();
			saveUsrCheatVer(CHEAT_CURRENT);
		}

		saveStateAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		EmulatorSettings.lastGamePath = selectedRomPath;
		// tag gets the four-character code at offset 0x0C of the ROM, or "ZZZZ" if it cannot be
		// read.
		EmulatorSettings.tag = readGameCode();
		EmulatorSettings.saveLastGamePath(instance);
		// Same naming as findLatestSaveState: "/roms/Game.nds" gives ".../savestates//Game_", to
		// which the slot number and ".dss" are appended.
		String targetFile = EmulatorSettings.systemPath + "/savestates/" + EmulatorSettings.lastGamePath.substring(EmulatorSettings.lastGamePath.lastIndexOf("/"), EmulatorSettings.lastGamePath.lastIndexOf(".")) + "_";
		loadSlot = -1;
		File stateFile0 = new File(targetFile + "0.dss");
		File stateFile1 = new File(targetFile + "1.dss");
		File stateFile2 = new File(targetFile + "2.dss");
		File stateFile3 = new File(targetFile + "3.dss");
		File stateFile4 = new File(targetFile + "4.dss");
		File stateFile5 = new File(targetFile + "5.dss");
		File stateFile6 = new File(targetFile + "6.dss");
		File stateFile7 = new File(targetFile + "7.dss");
		File stateFile8 = new File(targetFile + "8.dss");
		File stateFile9 = new File(targetFile + "9.dss");

		if (stateFile0.exists())
		{
			saveStateAdapter.add(stateFile0.getPath());
		}

		if (stateFile1.exists())
		{
			saveStateAdapter.add(stateFile1.getPath());
		}

		if (stateFile2.exists())
		{
			saveStateAdapter.add(stateFile2.getPath());
		}

		if (stateFile3.exists())
		{
			saveStateAdapter.add(stateFile3.getPath());
		}

		if (stateFile4.exists())
		{
			saveStateAdapter.add(stateFile4.getPath());
		}

		if (stateFile5.exists())
		{
			saveStateAdapter.add(stateFile5.getPath());
		}

		if (stateFile6.exists())
		{
			saveStateAdapter.add(stateFile6.getPath());
		}

		if (stateFile7.exists())
		{
			saveStateAdapter.add(stateFile7.getPath());
		}

		if (stateFile8.exists())
		{
			saveStateAdapter.add(stateFile8.getPath());
		}

		// Slot 9 is listed only when NLoadJNI.xpfupxapwnacq() returns something other than 9.
		if (NLoadJNI.xpfupxapwnacq() != 9 && stateFile9.exists())
		{
			saveStateAdapter.add(stateFile9.getPath());
		}

		AlertDialog.Builder dlg;
		// States found in slots 0 to 9: their headers are patched and the user picks between
		// choosing one, which opens checkSavestate, and starting over after an ad.
		if (saveStateAdapter.getCount() > 0)
		{
			int i;
			for (i = 0; i < saveStateAdapter.getCount(); i++)
			{
				try
				{
					patchSaveHeader(saveStateAdapter.getItem(i));
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			dlg = new AlertDialog.Builder(this).setTitle("Found save state!").setMessage("Do you want to load save state?").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					checkSavestate();
				}
			})
			.setNegativeButton("Start over", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					restartRequested = true;
					showAdThenStart();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert);
		}
		else
		{
			// No slot state: other save states are looked for in subfolders of savestates; the
			// title span covers the 20 characters of "Savestate not found!".
			scanSaveStateFolders();
			if (saveStateAdapter.getCount() > 0)
			{
				ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
				SpannableStringBuilder ssbuilder = new SpannableStringBuilder("Savestate not found!");
				ssbuilder.setSpan(fgcspan, 0, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				dlg = new AlertDialog.Builder(this)
					.setTitle(ssbuilder)
								   .setIcon(android.R.drawable.ic_dialog_alert)
								   .setMessage(R.string.str_ss_not_found)
								   .setPositiveButton("Load file", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							prepareSaveStates();
						}
					}
				)

				.setNegativeButton("Start over", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						launchGameFresh();
					}
				});
			}
			else
			{
				// Nothing found anywhere: the game starts with loadSlot, reset to -1 above, so no
				// state is loaded.
				launchGame(EmulatorSettings.lastGamePath, loadSlot);
				return;
			}
		}
		dlg.show();
	}

	public void scanSaveStateFolders()
	{
		// romNameAdapter is reset so duplicate checks start fresh; results go into
		// saveStateAdapter, which loadSelectedGame has just emptied.
		romNameAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		String[] folderList = { EmulatorSettings.systemPath + "/savestates"};

		for (int i = 0; i < folderList.length; i++)
		{
			if (folderList[i] == null)
				continue;
			File curFile = new File(folderList[i]);
			if (!curFile.isDirectory() || isSystemPath(curFile) || isSymlinkLoop(curFile) || isHiddenFile(curFile))
				continue;
			File[] files = curFile.listFiles();

			try
			{
				// Only subdirectories of savestates are walked, so the slot files lying directly
				// in it are not collected again; a dated backup folder inside it, for example, is.
				for (File f : files)
				{
					if (f.isDirectory() && f.canRead() && f.canExecute())
					{
						scanSaveStates(f, 8);
					}
				}
			} catch (Exception exc)
			{
			}
		}
	}

	/**
	 * Filesystem counterpart of scanRomsRecursive: same depth rule and name-based duplicate skip,
	 * but matching files are listed in place through addRomFile.
	 */
	private void scanRomFiles(File dir, int maxDepth)
	{
		if (maxDepth != 0)
		{
			File[] files = dir.listFiles();
			try
			{
				for (File f : files)
				{
					if (f.isDirectory() && f.canRead() && f.canExecute())
					{
						scanRomFiles(f, maxDepth - 1);
					}
					else if (f.isFile()
							&& (f.getName().toLowerCase(Locale.US).endsWith(romExtension)
							|| f.getName().toLowerCase(Locale.US).endsWith(".zip")
							|| f.getName().toLowerCase(Locale.US).endsWith(".7z")))
					{
						if (romNameAdapter.getCount() <= 0)
						{
							romNameAdapter.add(f.getName());
						}
						else
						{
							boolean exist = false;
							for (int idx = 0; idx < romNameAdapter.getCount(); idx++)
							{
								if (f.getName().equals(romNameAdapter.getItem(idx)))
								{
									exist = true;
								}
							}
							if (exist)
								continue;
							romNameAdapter.add(f.getName());
						}
						addRomFile(f);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void buildRomList()
	{
		// New users: the stored tree URI is the only root.
		if(isUpdateUser == false) {
			romNameAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
			String uriTree = appContext.getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).getString("_RomFolderPath", null);

			File newRomFolder = new File(uriTree);

			try
			{
				if(newRomFolder.listFiles().length > 0) {
					for (File file : newRomFolder.listFiles())
					{
						if(file.isFile())
						{
							if(file.getName().endsWith(".nds")) {
								file.delete();
							}
						}
					}
				}
			}catch (NullPointerException e){e.printStackTrace();}

			String[] folderList = { uriTree };

			for (int i = 0; i < folderList.length; i++)
			{
				if (folderList[i] == null)
					continue;

				DocumentFile[] documents;
				// Top-level folders of the tree are scanned eight levels deep, and top-level ROM
				// files are copied in through addRomIfValid with the same duplicate rule.
				documents = DocumentFile.fromTreeUri(appContext, Uri.parse(uriTree)).listFiles();

				try{
					for (DocumentFile f : documents)
					{
						if(f.isDirectory() && f.canRead())
							scanRomsRecursive(f, 8);
						else if (f.isFile() && ( f.getName().toLowerCase(Locale.US).endsWith(romExtension) || f.getName().toLowerCase(Locale.US).endsWith(".zip") || f.getName().toLowerCase(Locale.US).endsWith(".7z")))
						{
							if(romNameAdapter.getCount() <= 0)
							{
								romNameAdapter.add(f.getName());
							}else
							{
								boolean exist = false;
								for(int j=0;j<romNameAdapter.getCount();j++) {
									if (f.getName().equals(romNameAdapter.getItem(j))) {
										exist = true;
									}
								}
								if(exist) continue;
								else {
									romNameAdapter.add(f.getName());
								}
							}

							addRomIfValid(f);
						}

					}
				} catch(Exception e) {e.printStackTrace();}
			}
		}
		else {
			// Update users: a fixed list of likely storage roots is walked. Null, non-directory,
			// system, symlinked and hidden roots are skipped, and since romNameAdapter spans all
			// roots, a ROM reachable through two mount points is listed once.
			romNameAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
			String[] folderList = {externalStorageRoot, secondaryStorage, "/storage/", "/mnt/",
					"/removable/", "/Removable/", "/data/", "/sdcard", "/Sdcard",
					"/sdcard0", "/media_rw", "/sdcard1", "/extsdcard",
					"/Extsdcard",
					"/external_sd", "/External_sd",
					"/microsd", "/Microsd",
					"/emmc",
					"/ext_sd", "/Ext_sd", "/sdext"};

			for (int i = 0; i < folderList.length; i++)
			{
				if (folderList[i] == null)
					continue;
				File curFile = new File(folderList[i]);
				if (!curFile.isDirectory() || isSystemPath(curFile) || isSymlinkLoop(curFile) || isHiddenFile(curFile))
					continue;
				File[] files = curFile.listFiles();
				try
				{
					for (File f : files)
					{
						if (f.isDirectory() && f.canRead() && f.canExecute())
						{
							scanRomFiles(f, 8);
						} else if (f.isFile()
								&& (f.getName().toLowerCase(Locale.US).endsWith(romExtension)
								|| f.getName().toLowerCase(Locale.US).endsWith(".zip")
								|| f.getName().toLowerCase(Locale.US).endsWith(".7z")))
						{
							if (romNameAdapter.getCount() <= 0)
							{
								romNameAdapter.add(f.getName());
								addRomFile(f);
							} else
							{
								boolean exist = false;
								for (int idx = 0; idx < romNameAdapter.getCount(); idx++)
								{
									if (f.getName().equals(romNameAdapter.getItem(idx)))
									{
										exist = true;
									}
								}
								if (exist)
									continue;
								else
								{
									romNameAdapter.add(f.getName());
									addRomFile(f);
								}
							}
						}
					}
				} catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
		}
	}

	/** Where rescanRoms writes romlist.txt, whatever systemPath is (RomPathPicker reads it there). */
	public String romListPath()
	{
		return (isUpdateUser ? externalRoot : internalFilesRoot) + "/FreeDS/romlist.txt";
	}

	// Rebuilds the rom list from scan and saves it to a file
	// for easy access later
	private void rescanRoms()
	{
		String romListPath = romListPath();

		AlertDialog.Builder listRom = new AlertDialog.Builder(this);

		// The cache is deleted before the scan, so a scan that finds nothing leaves no romlist.txt
		// behind and the next showRomList starts over.
		romAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		File romListFile = new File(romListPath);
		if (romListFile.exists())
		{
			romListFile.delete();
			romListFile = new File(romListPath);
		}
		buildRomList();
		if (romAdapter.getCount() > 0)
		{
			try {
				FileOutputStream out = new FileOutputStream(romListFile);
				OutputStreamWriter osw = new OutputStreamWriter(out);
				for (int i = 0; i < romAdapter.getCount(); i++)
				{
					osw.write(romAdapter.getItem(i) + "\n");
				}

				osw.close();
				// The cache is written first, then RomScanActivity is started with code 17, whose
				// return leads to IconCacheActivity; the list dialog below is shown as well.
				startActivityForResult(new Intent(this, RomScanActivity.class), 17);
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			listRom.setTitle("Found " + romAdapter.getCount() + " rom(s)");
			listRom.setPositiveButton("Rescan", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						rescanRoms();
					}
				});
			listRom.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
			listRom.setNeutralButton("Change Rom Folder", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openFolderPicker(90);
					}
				});
			listRom.setAdapter(romAdapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						selectedRomPath = romAdapter.getItem(which);
						File f = new File(selectedRomPath);

						if(f.exists())
						{
							loadSelectedGame();
						}
						else {
							showRomNotFound();
						}
					}
				});
			listRom.create();
			listRom.show();
		}
		else
		{
			AlertDialog.Builder builder;
			// Nothing found: new users are guided to pick a folder with code 90, update users to
			// choose a file by hand through pickRomFile.
			if(isUpdateUser == false) {
				SpannableString message = new SpannableString(
					"Auto scan has failed. Please follow these steps then try again: .\n"
						+"- Open a File Manager app on your device (e.g: Google Files, File Manager, Astro...)\n"
						+"- Create a subfolder right at the root of storage (e.g: Internal Storage\\NDSRom or Internal Storage\\Download\\NDSRom).\n"
						+"- Copy all NDS rom into the newly created subfolder.\n"
						+"- Back to the app, Tab ok button below.\n"
						+"- Select the NDSROM folder, Tap \"Use this folder\"\n"
						+"- Grant permission for app to access files in the folder. \n"
			            +"Click this link for more detail: https://blog.example/2022/09/fast-ds-emulator-freeds-setup-data.html"
				);

				Linkify.addLinks(message, Linkify.WEB_URLS);

				TextView textView = new TextView(this);
				textView.setText(message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());

				builder = new AlertDialog.Builder(this)
						.setTitle("NDS Rom not found!")
						.setCancelable(false)
						.setView(textView)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
									openFolderPicker(90);
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert);
				builder.show();
			}else
			{
				builder = new AlertDialog.Builder(this)
						.setTitle("NDS Rom not found!")
						.setCancelable(false)
						.setMessage("Auto scan has failed. You will need to manually select file. Tap OK to continue.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									pickRomFile();

								}
							})
						.setIcon(android.R.drawable.ic_dialog_alert);
				builder.show();
			}
		}
	}

	@Override
	@SuppressLint("WrongConstant")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 90 && resultCode == Activity.RESULT_OK)
		{
			if(data != null) {
				data.getData();
			}
			Uri uri = data.getData();
			// Only the read and write grant bits of the returned intent are kept, and
			// takePersistableUriPermission keeps access to the tree across restarts; a
			// SecurityException is logged and the URI saved anyway.
			int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				appContext.getContentResolver().takePersistableUriPermission(uri, takeFlags);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Storing the tree URI also points "_SystemPath" at the internal FreeDS folder; commit
			// writes both before the rescan reads the URI back.
			editor.putString("_RomFolderPath", uri.toString());
			editor.putString("_SystemPath", internalFilesRoot + "/FreeDS");
			editor.commit();

			rescanRoms();
		}
		// Code 92 comes from the backup button: the same storage as 90 plus the reselection flag,
		// without a rescan.
		if(requestCode == 92 && resultCode == Activity.RESULT_OK){
			if(data != null) {
				data.getData();
			}
			Uri uri = data.getData();
			int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				appContext.getContentResolver().takePersistableUriPermission(uri, takeFlags);
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("_RomFolderPath", uri.toString());
			editor.putString("_SystemPath", internalFilesRoot + "/FreeDS");
			editor.putBoolean("_isReselRomFol", true);
			editor.apply();

		}
		// Code 91 records the picked tree as the old root and then copies the app's external
		// FreeDS folder into internal storage.
		if (requestCode == 91 && resultCode == Activity.RESULT_OK)
		{
			Uri treeUri = null;
			if (data != null)
			{
				treeUri = data.getData();
			}


			SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("_OldRootFolderPath", treeUri.toString());
			editor.commit();
			try
			{
				moveFolderToNewLocation();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Code 22 closes this activity whatever the result.
		if (requestCode == 22)
		{
			finish();
		}
		else
		{
			// For every other code the highlight of the current menuIndex is drawn again on the
			// buttons.
			if (menuIndex >= 0 && menuIndex < menuButtons.length)
			{
				for (int idx = 0; idx < menuButtons.length; idx++)
					menuButtons[idx].setPressed(idx == menuIndex);
			}
			if (requestCode == 2)
			{
				// Code 2 launches the game and slot passed back in the result extras when the
				// result code is 0x1005.
				if (resultCode == 0x1005 && data != null)
				{
					String gamePath = data.getExtras().getString("GAMEPATH");
					int saveSlot = data.getExtras().getInt("LOADSLOT");
					launchGame(gamePath, saveSlot);
				}
			}
			else if (requestCode == 8)
			{
				launchGame(EmulatorSettings.lastGamePath, -1);
			}
			else if (requestCode == 17)
			{
				// After a rescan, settings are saved when basePath is set and IconCacheActivity
				// runs with code 19.
				if (EmulatorSettings.basePath != null)
					EmulatorSettings.saveSettings(getApplicationContext());
				Intent intent = new Intent(this, IconCacheActivity.class);
				intent.putExtra("BASEPATH", EmulatorSettings.basePath);
				startActivityForResult(intent, 19);
			}
			else if (requestCode == 5)
			{
				EmulatorSettings.saveSettings(getApplicationContext());
			}
			else if (requestCode == 6 || requestCode == 19)
			{
				// From the game (6) or the icon cache (19): 0x1009 cancels the notification and
				// closes the menu; 0x1011 shows a one-time reload notice, which with autosaveMode
				// 1 only informs and otherwise offers to switch autosaveMode to 1.
				if (resultCode == 0x1009)
				{
					cancelNotification();
					finish();
				}
				else if (resultCode == 0x1011 && !EmulatorSettings.restartInfoShown)
				{
					EmulatorSettings.restartInfoShown = true;
					EmulatorSettings.saveSettings(getApplicationContext());
					runOnUiThread((EmulatorSettings.autosaveMode == 1) ? new Runnable()
						{
							@Override
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setMessage(MainActivity.this.getResources().getString(R.string.err_reload)).setCancelable(false).setNeutralButton(MainActivity.this.getResources().getString(R.string.menu_close), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						} : new Runnable()
						{
							@Override
							public void run()
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setMessage(MainActivity.this.getResources().getString(R.string.err_reload_auto)).setCancelable(false).setPositiveButton(MainActivity.this.getResources().getString(R.string.menu_yes), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												EmulatorSettings.autosaveMode = 1;
												EmulatorSettings.saveSettings(MainActivity.this.getApplicationContext());
												dialog.dismiss();
											}
										}).setNegativeButton(MainActivity.this.getResources().getString(R.string.menu_no), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						});
				}
			}
			else if (requestCode == 20)
			{
				loadUserFolders();
			}
		}
	}

	/**
	 * These helpers use commit, so the value is on disk when they return; onCreate reads
	 * "_UsrType" back right after writing it.
	 */
	private void saveStringPref(String key, String value)
	{
		SharedPreferences.Editor editor = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void saveBooleanPref(String key, boolean value)
	{
		SharedPreferences.Editor editor = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private void saveGdprAgreed(boolean agreed)
	{
		SharedPreferences.Editor editor = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE).edit();
		editor.putBoolean("_GDPRAgreed", agreed);
		editor.commit();
	}

	private void saveMenuStyle(int style)
	{
		EmulatorSettings.menuStyle = style;
		SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("_MenuStyle", style);
		editor.commit();
	}

	private void saveUsrCheatVer(int version)
	{
		SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("_UsrCheatVer", version);
		editor.commit();
	}


	/**
	 * Đọc game code 4 ký tự từ ROM (offset 0x0C).
	 * @return Chuỗi 4 ký tự hoặc "ZZZZ" nếu lỗi
	 */
	public static String readGameCode()
	{
		// Pre-filled so a short read leaves known bytes. The four bytes at offset 0x0C are decoded
		// as ASCII, so bytes 'A', 'B', 'C', 'D' give "ABCD"; "ZZZZ" is returned when the file
		// cannot be opened or read.
		byte[] codeBytes = {1, 2, 3, 4};
		RandomAccessFile romFile = null;
		try
		{
			romFile = new RandomAccessFile(EmulatorSettings.lastGamePath, "r");
		}
		catch (FileNotFoundException e)

		{
			e.printStackTrace();
			return "ZZZZ";
		}
		String codeResult;
		try
		{
			romFile.seek(0x0C);
			romFile.read(codeBytes);
			codeResult = new String(codeBytes, "ASCII");
			romFile.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			return "ZZZZ";
		}
		return codeResult.substring(0, 4);
	}

	@Override
	@SuppressLint("ResourceType")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Full-screen flags are set and the title feature requested before setContentView, which
		// requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// instance and appContext are set first because later steps and dialogs use them.
		instance = this;
		appContext = this;

		externalRoot =Environment.getExternalStorageDirectory().getAbsolutePath();
		// getExternalFilesDir can return null when shared storage is unavailable, and this line
		// relies on it not doing so.
		externalFilesRoot = appContext.getExternalFilesDir(null).getAbsolutePath();
		internalFilesRoot = appContext.getFilesDir().getAbsolutePath();

		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		this.getWindow().setStatusBarColor(Color.WHITE);

		// Update system version
		boolean rootMoved = false;
		SharedPreferences preferences = getSharedPreferences("_FreeDS_", MODE_PRIVATE);
		int usrCheatVer = preferences.getInt("_UsrCheatVer", 0);
		String userType = preferences.getString("_UsrType", null );
		boolean folderMoved = preferences.getBoolean("_FolderMoved", false);

		// A stored new-user type that has not been moved yet gets the external FreeDS folder
		// copied into internal storage once; success stores the flag and the new system path.
		if(userType != null)
		{
			if (userType.equals("NewUsr") && !folderMoved) {
				try {
					moveFolderToNewLocation();
					saveBooleanPref("_FolderMoved", true);
					saveStringPref("_SystemPath", internalFilesRoot + "/FreeDS");
					rootMoved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Lần đầu chạy app: xác định là user mới hay cập nhật (đã có cheat = user cũ).
			if(usrCheatVer == 0)
			{
				isUpdateUser = false;
				saveStringPref("_UsrType", "NewUsr");
			}
			else{
				isUpdateUser = true;
				saveStringPref("_UsrType", "UpdateUsr");
			}
		}

		// Read back after the writes above; saveStringPref commits through the same preferences
		// file, so a value is set here.
		isUpdateUser = preferences.getString("_UsrType", null).equals("UpdateUsr");

		// An update user whose shared-storage FreeDS folder is gone is treated as new from now on.
		if(!(new File(externalRoot + "/FreeDS").exists()) && isUpdateUser)
		{
			saveStringPref("_UsrType", "NewUsr");
			isUpdateUser = false;
		}

		// After a move, the ROM list is rebuilt when a tree URI is already stored.
		if(rootMoved && preferences.getString("_RomFolderPath", null) != null)
		{
			rescanRoms();
		}

		adHandler = new AdHandler();
		// Starts the one-second AdHandler loop; onDestroy removes its pending message.
		adHandler.sendMessageDelayed(new Message(), 1000);

		// Notification channels exist from Android O on, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.freends_channel_name);
			String channelDesc = getString(R.string.freeNDS_channel_desc);
			NotificationChannel channel = new NotificationChannel("freends_channel", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(channelDesc);
			NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationMgr.createNotificationChannel(channel);
		}

		// Initialises Unity Ads with this activity as listener; onInitializationComplete then
		// requests the video.
		UnityAds.initialize(this, unityGameId, false, this);

		isTv = DeviceUtils.isTelevision(this);
		gameReady = false;

		DeviceUtils.ScreenMetrics screenMetrics = DeviceUtils.getScreenMetrics(this);

		EmulatorSettings.loadSettings(getApplicationContext());

		intentGamePath = getIntentGamePath();
		// Looked up before the layout exists; used below only on TV.
		initialSlot = findLatestSaveState(EmulatorSettings.lastGamePath);

		if (isTv)
			setTheme(R.style.AppTvTheme);
		rootLayout = buildButtonLayout(screenMetrics.width, screenMetrics.height);
		// A failed inflate finishes the activity.
		if (rootLayout == null)
			finish();
		else {
			setContentView(rootLayout);

			if ((initialSlot >= 0) && isTv) {
				int[] saveShotPixels = new int[256 * 192];
				NLoadJNI.iXjEURevqgxwAwJmNEEGCDXcKV(SaveStateActivity.savePath(EmulatorSettings.lastGamePath, initialSlot), saveShotPixels);
				Bitmap shotBitmap = Bitmap.createBitmap(saveShotPixels, 256, 192, Bitmap.Config.ARGB_8888);
			}

			rootLayout.setKeepScreenOn(true);
			rootLayout.setFocusableInTouchMode(true);
			rootLayout.setOnKeyListener(this);

			this.newGameButton.setVisibility(View.VISIBLE);
			this.optionsButton.setVisibility(View.VISIBLE);
			this.exitButton.setVisibility(View.VISIBLE);

			if (intentGamePath != null)
				rootLayout.setBackgroundColor(Color.BLACK);

			// The controller, key filter and permission chain are set up only when the native
			// library loaded; otherwise a warning dialog with a button that does nothing is shown
			// on Android M and later.
			if (!NLoadJNI.loadFailed)
			{
				if (EmulatorSettings.controllerDetected || isTv)
				{
					// Controllers and TV start with a highlighted entry: 0, or 1 when options is
					// disabled.
					menuIndex = (!optionsButton.isEnabled() ? 1: 0);
					moveMenuSelection(0);
				}
				handler = new Handler();
				controller = Controller.getInstance(getApplicationContext());
				// Controller events are delivered on handler only after
				// ControllerBinder.bindController accepts the controller.
				if (controller != null && ControllerBinder.bindController(controller, getApplicationContext()))
					controller.setListener(this, handler);
				stickMoved = false;
				keyMapper = KeyEventFilter.getInstance();
				checkPermissions();
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					new AlertDialog.Builder(this)
						.setTitle("Warning... Warning...")
						.setMessage("Cannot load library. Please reinstall Free NDS, sorry for any inconvenience caused!")
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
		}


		// Permits disk and network access on the main thread, where this class copies files and
		// scans folders.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		adView=(AdView) findViewById(R.id.adView);

		adView.setVisibility(View.INVISIBLE);

		// The banner follows circleMenu each time an ad loads; a failed load leaves it as it is.
		adView.setAdListener( new AdListener() {
            @Override
            public void onAdLoaded() {
                if(circleMenu){
                    adView.setVisibility(View.VISIBLE);
                }
                else{
                    adView.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        });

		// Runs after adView is assigned, since setupAds loads the banner into it.
		setupAds();


		if (!isGdprAgreed())
		{
			showGdprDialog(true);
		}

		SharedPreferences shPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
		int menuStyle = shPref.getInt("_MenuStyle", 0);

		// A stored style of 0 means none was chosen yet, so the style dialog opens with the banner
		// hidden; any other stored value sets circleMenu and shows the banner.
		if (menuStyle == 0){
			circleMenu = false;
			showMenuStyleDialog();
			if(adView.getVisibility() == View.VISIBLE) adView.setVisibility(View.INVISIBLE);
		}else {
			circleMenu = true;
			if(adView.getVisibility() == View.INVISIBLE) adView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing pending messages ends the AdHandler loop; the controller is then released and
		// settings saved last.
		adHandler.removeCallbacksAndMessages(null);

		if (controller != null) {
			controller.exit();
			controller = null;
		}
		EmulatorSettings.saveSettings(getApplicationContext());
	}

	private boolean isGdprAgreed()
	{
		SharedPreferences sharedPref = getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
		return sharedPref.getBoolean("_GDPRAgreed", false);
	}

	@Override
	public void onInitializationComplete()
	{
		// The first video load starts once the SDK is ready; adLoadListener then sets
		// videoAdReady.
		UnityAds.load("video", adLoadListener);
	}

	@Override
	public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message)
	{
	}

	// Handles button presses supplied by Android
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		int action = event.getAction();
		int keyId = event.getKeyCode();
		try
		{
			Thread.sleep(1);
		} catch (InterruptedException exc)
		{
		}
		// Down events: the D-pad keys or keyMap entries 14 and 12 move the highlight, Enter, A or
		// entry 2 clicks the highlighted button, and Back, B or entry 3 finishes. From -1, the
		// first down press only picks the start entry (0, or 1 when options is disabled), while
		// the first up press picks it and then moves up, landing on 3.
		if (action == KeyEvent.ACTION_DOWN)
		{
			int[] keyMap = EmulatorSettings.currentKeyMap;
			if (keyId == KeyEvent.KEYCODE_DPAD_DOWN || keyId == keyMap[14])
			{
				if (menuIndex != -1)
					moveMenuSelection(1);
				else
				{
					menuIndex = (!optionsButton.isEnabled() ? 1: 0);
					moveMenuSelection(0);
				}
			}
			else if (keyId == KeyEvent.KEYCODE_DPAD_UP || keyId == keyMap[12])
			{
				if (menuIndex == -1)
					menuIndex = (!optionsButton.isEnabled() ? 1: 0);
				moveMenuSelection(-1);
			}
			else if (keyId == KeyEvent.KEYCODE_ENTER || keyId == keyMap[2] || keyId == KeyEvent.KEYCODE_BUTTON_A)
			{
				// The bounds check keeps a click from running while nothing is highlighted.
				if (menuIndex >= 0 && menuIndex <= 3)
				{
					menuButtons[menuIndex].performClick();
				}
			}
			else if (keyId == KeyEvent.KEYCODE_BACK || keyId == keyMap[3] || keyId == KeyEvent.KEYCODE_BUTTON_B)
			{
				finish();
				return false;
			}
			else
				return false;
		}
		else if (action == KeyEvent.ACTION_UP)
		{
			// Up events: releases of the mapped menu keys and of A, B and X are consumed; other
			// keys go on.
			int[] keyMap = EmulatorSettings.currentKeyMap;
			if (keyId != keyMap[14]
					&& keyId != keyMap[12]
					&& keyId != keyMap[3]
					&& keyId != keyMap[2]
					&& keyId != KeyEvent.KEYCODE_BUTTON_B
					&& keyId != KeyEvent.KEYCODE_BUTTON_A
					&& keyId != KeyEvent.KEYCODE_BUTTON_X)
			{
				return false;
			}
		}
		else
			return false;
		return true;

	}

	// Handles controller Key events
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent keyEvent)
	{
		int action = keyEvent.getAction();
		// Controller keys mirror onKey with the fixed D-pad, A and B codes and no key map; B
		// finishes the activity.
		if (action == KeyEvent.ACTION_DOWN)
		{
			int keyCode = keyEvent.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				if (menuIndex == -1)
					menuIndex = (!optionsButton.isEnabled() ? 1: 0);
				moveMenuSelection(-1);
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				if (menuIndex != -1)
					moveMenuSelection(1);
				else
				{
					menuIndex = (!optionsButton.isEnabled() ? 1: 0);
					moveMenuSelection(0);
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_BUTTON_A)
			{
				if (menuIndex >= 0 && menuIndex <= 3)
				{
					DeviceUtils.debugLog("Pressing button " + menuIndex);
					menuButtons[menuIndex].performClick();
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
			{
				finish();
			}
		}
	}



	@Override
	public void onLowMemory()
	{
		// Warns once per process unless disabled; Close finishes the activity and "Don't show
		// again" sets the settings flag that suppresses the warning.
		if (lowMemWarned || EmulatorSettings.lowMemWarningDisabled)
			return;
		lowMemWarned = true;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(MainActivity.this.getResources().getString(R.string.err_lowmem)).setCancelable(false).setPositiveButton("Close", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
								MainActivity.this.finish();
							}
						}).setNegativeButton("Don't show again", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								EmulatorSettings.lowMemWarningDisabled = true;
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});
	}

	// Handles controller motion events: the vertical stick axis moves the menu selection
	@Override
	public void onMotionEvent(final MotionEvent motionEvent)
	{
		final float SWITCH_WEIGHT = 0.5f;
		// Events are ignored unless controller.getState(4) returns 1.
		if (controller != null && controller.getState(4) != 1)
			return;
		float stickY = motionEvent.getAxisValue(MotionEvent.AXIS_Y);
		// Past ±0.5 the stick moves the selection once, then stickMoved blocks further moves until
		// the stick returns inside the dead zone. For example, readings 0.8, 0.9, 0.2, 0.7 move
		// down, do nothing, reset, and move down again.
		if (stickY > SWITCH_WEIGHT)
		{
			if (stickMoved)
				return;
			if (menuIndex != -1)
				moveMenuSelection(1);
			else
			{
				menuIndex = (!optionsButton.isEnabled() ? 1: 0);
				moveMenuSelection(0);
			}
		}
		else if (stickY < -SWITCH_WEIGHT)
		{
			// Move selection up
			if (stickMoved)
				return;
			if (menuIndex == -1)
				menuIndex = (!optionsButton.isEnabled() ? 1: 0);
			moveMenuSelection(-1);
		}
		else
		{
			stickMoved = false;
			return;
		}
		stickMoved = true;
	}

	@Override
	public void onPause()
	{
		// The controller is paused before the activity itself, and onResume resumes it before the
		// activity.
		if (controller != null)
			controller.onPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Storage needs both grants; a refusal shows a closing error dialog and stops the
			// chain, so startAfterPermissions does not run.
			case 0:
				if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)
				{
					String errorMsg = getString(R.string.perm_stor_error);
					showErrorDialog(errorMsg, true);
					return;
				}
				break;
			case 1:
				// A refused microphone is turned off in the saved settings, and the chain resumes
				// only when the warning's OK is tapped.
				if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
				{
					EmulatorSettings.micEnabled = false;
					EmulatorSettings.saveSettings(getApplicationContext());
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(MainActivity.this.getResources().getString(R.string.perm_mic_warn)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int id)
										{
											requestNextPermission();
											dialog.cancel();
										}
									});
							builder.create().show();
						}
					});
					return;
				}
				break;
			// Unknown codes end here without advancing the queue.
			default:
				return;
		}
		requestNextPermission();
	}

	@Override
	public void onResume()
	{
		if (controller != null)
			controller.onResume();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStateEvent(StateEvent stateEvent)
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
