/*
 * Holds the emulator's settings in static fields that the whole app shares, and moves them between
 * those fields, Android SharedPreferences and binary layout files under the config directory.
 * loadSettings fills the fields, sets prefsName and finally sets initialized, which saveSettings
 * checks before writing, so loadSettings has to run first. setLastGamePath records the running
 * game, moves it to the front of the recent list and, when given a Context, reloads per-game
 * overrides into the active* copies before passing packFlags() to NLoadJNI.qadvctsmmwh. Per-game
 * preferences are keyed by parts of lastGamePath, and layout files are chosen by mode id and game
 * base name.
 */
package com.selnoto.emu.freends.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.WindowManager;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.ui.DeviceUtils;
import com.selnoto.free.dsemulatorv6.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every member is static, so all callers read and write one shared copy of each setting.
 */
public class EmulatorSettings
{
	/**
	 * In this class it is only ever pointed at a row of keyMaps or at emptyKeyMap, never at a
	 * copy, so writes through it change the stored map itself.
	 */
	public static int[] currentKeyMap;
	/**
	 * Three ints saved and loaded as _ExtraFuncs_0 to _ExtraFuncs_2, with 0 when a key is missing.
	 */
	public static int[] extraFuncs = new int[3];
	/**
	 * Builds the same path that saveLayoutConfig writes and reports whether that file exists. For
	 * example, modeId 1 with "/roms/abc.nds" checks LC_1_abc.dat. Any exception gives false, such
	 * as when lastGamePath has no '.' after its last '/' and substring throws.
	 */
	public static boolean hasLayoutConfig(int modeId, boolean allowGameSpecific)
	{
    	try {
    		String path  = getConfigDir()+"/config/LC_"+modeId;
        	// The game suffix is added only when a path containing '/' is known; otherwise only
        	// the generic LC_<modeId>.dat is checked.
        	if(allowGameSpecific && lastGamePath != null && lastGamePath.contains("/")) { 
        		// Takes the text between the last '/' and the last '.', so "/sd/games/foo.v1.nds"
        		// gives "foo.v1".
        		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
        		path += "_"+name;
        	}
    	
        	path += ".dat";
        	
	    	File f = new File(path);
	    	if(f.exists()) return true;
        	return false;
    	} catch(Exception e) {return false;}
	}
	
	/**
	 * Deletes getConfigDir()/config/LC_<modeId>_<game>.dat, where saveLayoutConfig writes it. Any
	 * error, including having no current game, is ignored.
	 */
	public static void deleteLayoutConfig(int modeId)
	{
		try {
    		String path  = getConfigDir()+"/config/LC_"+modeId;
    		
    		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
    		path += "_"+name; 
        
    		path += ".dat";
    	
    		// File.delete returns false instead of throwing when the file is absent, so deleting a
    		// layout that was never saved is not treated as an error.
    		new File(path).delete();
		} catch(Exception e) {}
	}
	
	/**
	 * Newest-first list of game paths. setLastGamePath moves the chosen path to index 0,
	 * loadSettings rebuilds the list from the ';'-joined _RecentGamePaths value and keeps only
	 * files that exist, and saveSettings joins it back together.
	 */
	private static List<String> recentGamePaths = new ArrayList<String>();
	
	public static String lastRomPathPure = "";
	/**
	 * When non-null, loadSettings and saveSettings use the preferences file "_FreeDS_" plus this
	 * value for most keys, and getConfigDir returns userSystemPath if that is also set.
	 */
	public static String currentUser;
	/**
	 * Set only at the end of loadSettings when it has a context. saveSettings does nothing before
	 * then, so default field values cannot overwrite stored ones before those are read.
	 */
	public static boolean initialized;
	/**
	 * Root for backgrounds, shaders and config/threads.cfg. It is read from the shared "_FreeDS_"
	 * file, never from a per-user one.
	 */
	public static String systemPath;
	/**
	 * The current game. Its file name keys touch mode, screen swap, slot and layout preferences,
	 * and its base name keys per-game overrides and layout files.
	 */
	public static String lastGamePath;
	public static String tag;
	public static String lastDriveAccount;
	public static long customClock = 0;
	
	/**
	 * These are loaded with default 0, but saveSettings writes the fixed values 1, 2 and 2 instead
	 * of these fields, so after one save they read back as those constants.
	 */
	public static int biosVersion = 0;
	public static int shaderVersion = 0;
	public static int defaultConfigVersion = 0;
	
	public static String virtualPadSkinFolder;
	
	/**
	 * These initializers only hold until loadSettings runs. It replaces each one with the stored
	 * value or its own default, and the two can differ: autoTrim starts true but loads as false
	 * when unset, and disableMapped starts true but loads as false.
	 */
	public static boolean soundEnabled = true;
	public static boolean micEnabled = true;
	public static boolean showFps;
	public static boolean debugFlag;
	public static boolean hapticFeedback;
	public static boolean noDiagonals;
	public static boolean analogTouch;
	public static boolean analogTriggers = true;
	public static boolean threaded3D;
	public static boolean touchThrough;
	public static boolean fastForwardToggle;
	public static boolean cheatsEnabled = true;
	public static boolean zipCaching = true;
	public static boolean preloadRoms;
	public static boolean autoCheckDrive;
	public static boolean overwriteNeedsConfirm;
	public static boolean loadNeedsConfirm;
	public static boolean shortcutAutoResume;
	public static boolean backupInSavestates = true;
	public static boolean ignoreGamecardLimit;
	public static boolean autoTrim = true;
	public static boolean lowMemWarningDisabled;
	public static boolean glUse16Bit;
	public static boolean useLowResTextures;
	public static boolean fpsTransparent = true;
	public static boolean smartEdit = true;
	
	/**
	 * loadSettings defaults differ from these initializers: dpadModifier and buttonModifier load
	 * as 1.6 and analogDeadzone as 0.05 when never saved.
	 */
	public static float controllerAlpha = 0.45f; 
	public static float dpadModifier = 2.0f;
	public static float buttonModifier = 2.0f;
	public static boolean fixMainEngineScreen;
	public static boolean showFfwdIndicator = true;
	public static float analogDeadzone = 0.01f;
	/**
	 * Derived in loadSettings from cpuCount (1, 2 or 3 threads) or from config/threads.cfg.
	 * packFlags masks it to 4 bits at bits 16 to 19.
	 */
	public static int threadCount;
	public static int ffwdSpeed;
	public static int audioLatency;
	/**
	 * Effective latency for the running game, taken from audioLatency or a per-game override.
	 * packFlags reads this one, not audioLatency.
	 */
	public static int activeAudioLatency;
	
	public static int frameskipType = 0;
	public static int frameskipValue = 4;
	public static boolean frameskipSafe;
	public static int lastRomlistType = 1;
	public static int analogStickMode;
	public static int menuButtonPos;
	public static int autosaveMode;
	public static boolean showMore;
	public static int defaultLayout;
	public static int firmwareLanguage = 1;
	public static int firmwareColor = 0;
	public static int firmwareBdayMonth = 0;
	public static int firmwareBdayDay = 0;
	public static boolean customClockEnable;
	public static boolean rtcSystemTime;
	public static String firmwareNick = "";
	public static int slot2Type = 0;
	public static int appliedSlot2Type = 0;
	public static int autoFireSpeed;
	public static String basePath = "/";
	public static String deviceName;
	public static boolean controllerDetected;
	/**
	 * Stays -1 unless ControllerDetector supplies key codes during loadSettings.
	 */
	public static int detectedPadIndex;
	public static boolean deviceMapLoaded;
	public static int volume;
	/**
	 * Counted once in the static initializer from /sys/devices/system/cpu entries. 0 means none
	 * were found, which loadSettings treats like a single core.
	 */
	public static int cpuCount;
	public static int cpuLoad = 0;
	public static int menuStyle;
	/**
	 * Preferences file used for per-game keys. loadSettings sets it to "_FreeDS_" or
	 * "_FreeDS_<user>", so per-game getters and setters use the per-user file only after
	 * loadSettings has run.
	 */
	private static String prefsName = "_FreeDS_";
	/**
	 * Holds the int given to setSpeedMultiplier, widened to float.
	 */
	public static float speedMultiplier;
	public static String currentFx;
	public static String userSystemPath;
	public static boolean disableMapped = true;
	public static boolean disableBackButton = true;
	
	public static int rumbleDevice;
	public static boolean rumbleWarningDisabled;
	
	/**
	 * Result of the last loadPerGameConfig run from setLastGamePath: true when the game had at
	 * least one override key.
	 */
	public static boolean perGameConfig;
	/**
	 * The active* fields are the values in effect for the running game. syncActiveSettings copies
	 * the globals into them, loadPerGameConfig may then override them, and packFlags reads these
	 * copies rather than the globals.
	 */
	public static int activeFrameskipType = 0;
	public static int activeFrameskipValue = 4;
	public static int activeSlot2Type = 0;
	public static int activeCpuLoad = 0;
	/**
	 * null until syncActiveSettings first runs. getShaderPath replaces null with "Linear".
	 */
	public static String activeFx = null;
	public static boolean activeThreaded3D = false;
	public static boolean activeGlUse16Bit = false;
	public static boolean disableEdgeMarking = false;
	public static boolean activeDisableEdgeMarking = false;
	public static boolean activeFixMainEngineScreen = false;
	public static boolean activeFrameskipSafe = false;
	public static int extDisplayScreen;
	public static int extDisplayType;
	public static int extDisplayBorder;
	public static boolean hires3D = false;
	public static boolean activeHires3D = false;
	public static boolean disableMenuButton;
	public static boolean glThreadSleep = true;
	public static boolean luaEnabled = true;
	public static boolean singleScreenInfoShown;
	public static boolean gameMenuInfoShown;
	public static boolean shortcutInfoShown;
	public static boolean deviceInfoShown;
	public static boolean moveSystemDirInfoShown;
	/**
	 * Suffixes appended to the game base name. If any of them exists in prefsName,
	 * loadPerGameConfig treats the game as having overrides. _Slot2Type and _CpuLoad are read
	 * there but are not listed here, so on their own they do not cause overrides to load.
	 */
	private static final String[] configKeys =  new String[]
		 {	
			 "_FrameskipType",
			 "_FrameskipValue",
			 "_FrameskipSafe",
			 "_AudioLatency",
			 "_Threaded3D",
			 "_GlUse16Bit",
			 "_DisableEdgeMarking",
			 "_FixMainEngineScreen",
			 "_Hires3D",
			 "_CurrentFx"
		 };
	public static int rotationMode;
	
	/**
	 * Valid ids are 0 to 2, one for each row of keyMaps. Any other id, for example -1, selects
	 * emptyKeyMap. That map holds -1 entries, or the codes copied from a detected controller by
	 * loadSettings.
	 */
	public static void selectKeyMap(int id)
	{
		if(id < 0 || id >= 3) { 
			keyMapId = -1;
			currentKeyMap = emptyKeyMap;
		} else {
			keyMapId = id;
			currentKeyMap = keyMaps[keyMapId];
		}
	}
	
	/**
	 * Copies keys[start] up to keys[end-1] into the currently selected row. For example, start 4
	 * and end 8 replace entries 4 to 7, and start 0 and end 29 replace the whole map. keyMapId
	 * must already be 0 to 2, because it indexes keyMaps directly.
	 */
	public static void addKeyMapping(int[] keys, String device, int start, int end)
	{
		// end may equal keys.length because it is exclusive. keys must have exactly 29 entries,
		// the width of every map.
		if(keys == null || keys.length != 29 || start > end || start < 0 || end > keys.length){DeviceUtils.debugLog("addKeyMapping::invalid args");  return; }
		// A null name is stored as "<unknown device>", which isKeyMapDeviceConnected and
		// getRumbleVibrator never treat as a connected device.
		if(device == null) device = "<unknown device>";
		for(int i = start; i < end; i++) {
			keyMaps[keyMapId][i] = keys[i];
		}
		keyMapDevices[keyMapId] = device;
		
		// Points currentKeyMap at the row just written, in case it still referred to emptyKeyMap.
		currentKeyMap = keyMaps[keyMapId];
	}
	
	public static void setKeyMapDevice(String device)
	{
		// Does nothing when no map is selected (keyMapId -1).
		if(keyMapId < 0 || keyMapId >= keyMapDevices.length) return; 
		keyMapDevices[keyMapId] = device;
	}
	
	public static String getKeyMapDevice(int id)
	{
		// Returns null for ids outside 0 to 2, or for slots that have no stored device name.
		if(id < 0 || id >= keyMapDevices.length) return null;
		return keyMapDevices[id];
	}
	
	/**
	 * If the path is already first, the list does not change. Otherwise any older copy is removed
	 * and the path is inserted at index 0, so [b, a] with a becomes [a, b]. With a non-null
	 * context it then reloads per-game overrides and resends the packed flags. That step reads
	 * prefsName, so it belongs after loadSettings.
	 */
	public static void setLastGamePath(String lastGamePath, Context context) 
	{
		EmulatorSettings.lastGamePath = lastGamePath;
		if(recentGamePaths != null) {
			if(recentGamePaths.size() == 0) recentGamePaths.add(lastGamePath);
			else {
				if(!recentGamePaths.get(0).equals(lastGamePath)) {
					if(recentGamePaths.contains(lastGamePath)) recentGamePaths.remove(lastGamePath);
					recentGamePaths.add(0, lastGamePath);
				}
			}
			if(recentGamePaths.size() > 10)
			{
				for (int i = 10; i <= recentGamePaths.size(); i++) {
					recentGamePaths.remove(i);
				}
			}
		}
		
		if(context != null) {
			perGameConfig = loadPerGameConfig(context);
			// Passes the packFlags() word, which now reflects any per-game overrides just loaded,
			// to NLoadJNI.qadvctsmmwh.
			NLoadJNI.qadvctsmmwh(packFlags());
		}
	}
	
	public static String[] getRecentGamePaths()
	{
		// Returns null rather than an empty array when the list is empty. Otherwise it returns a
		// new array in newest-first order.
		if(recentGamePaths == null || recentGamePaths.size() == 0) return null;
		String[] paths = new String[recentGamePaths.size()];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = recentGamePaths.get(i);
		}
		return paths;
	}
	
	public static String getBackgroundPath(String background)
	{
		if(background == null) return null;
		// Joins the name onto systemPath/backgrounds; the file itself is not checked.
		return systemPath + "/backgrounds/" + background;
	}
	
	public static void setSpeedMultiplier(int mult)
	{
		speedMultiplier = mult;
	}
	
	public static int getTouchMode(Context context)
	{
		// The key uses substring from the last '/', so it keeps the slash: "/roms/game.nds" gives
		// "_TouchMode_/game.nds". These keys differ from the base-name keys used by
		// loadPerGameConfig.
		if(context == null || lastGamePath == null || !lastGamePath.contains("/") ) return 0;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		return prefs.getInt("_TouchMode_"+name, 0);
	}
	
	/**
	 * Stores the mode and returns it, turning any value other than 1, 2 or 3 into 0; for example,
	 * 5 is saved and returned as 0. It returns 0 without saving when there is no context or no
	 * path containing '/'.
	 */
	public static int setTouchMode(Context context, int mode)
	{
		if(context == null || lastGamePath == null || !lastGamePath.contains("/")) return 0;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// The empty statement keeps a valid mode unchanged; only the else branch rewrites it.
		if(mode == 1 || mode == 2 || mode == 3) ;
		else mode = 0;
		
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		editor.putInt("_TouchMode_"+name, mode);
		
		// commit writes synchronously, so a following read in another process or after a restart
		// sees the value.
		editor.commit();
		return mode;
	}
	
	public static boolean getScreenSwap(Context context)
	{
		// Defaults to no swap when there is no game or no stored value.
		if(context == null || lastGamePath == null || !lastGamePath.contains("/") ) return false;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		return prefs.getBoolean("_ScreenSwap_"+name, false);
	}
	
	public static void saveScreenSwap(Context context, boolean swap)
	{
		if(context == null || lastGamePath == null || !lastGamePath.contains("/")) return;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		editor.putBoolean("_ScreenSwap_"+name, swap);
		editor.commit();
	}

	/**
	 * Keyed like the other per-game values, as "_LastSlot_" followed by the file name with its
	 * leading '/'.
	 */
	public static void saveLastSlot(Context context, int slot)
	{
		if(context == null || lastGamePath == null || !lastGamePath.contains("/")) return;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		
		editor.putInt("_LastSlot_"+name, slot);
		editor.commit();
	}
	
	public static int getScreenLayout(Context context)
	{
		// Falls back to defaultLayout both when no game is known and when the game has no stored
		// layout.
		if(context == null || lastGamePath == null || !lastGamePath.contains("/") ) return defaultLayout;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		return prefs.getInt("_ScreenLayout_"+name, defaultLayout);
	}
	
	
	public static void saveScreenLayout(Context context, int layout)
	{
		if(context == null || lastGamePath == null || !lastGamePath.contains("/") ) return;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/"));
		editor.putInt("_ScreenLayout_"+name, layout);
		editor.commit();
	}
	
	/**
	 * Fills quads, layout and bgInfo from LC_<modeId>_<game>.dat, falling back to LC_<modeId>.dat
	 * under getConfigDir(). For example, mode 0 and "/roms/game.nds" give "LC_0_game.dat". The
	 * method returns false when no file exists or a read fails. It also returns false when
	 * lastGamePath has no '.' after its last '/', even if only the generic file is wanted. layout
	 * must be non-null, and bgInfo is used only for version 7 files.
	 */
	public static boolean loadLayoutConfig(int modeId, ScreenQuads quads, LayoutState layout, boolean allowGameSpecific, TextureInfo bgInfo)
    {
    	// A null quads returns before any file is opened.
    	if(quads == null) return false;
    	DataInputStream in = null;
    	try {

    		String path  = getConfigDir()+"/config/LC_"+modeId;
        	// This throws when lastGamePath is null or has no '.', and the catch below turns that
        	// into false.
        	String name = lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
        	String path2 = path+"_"+name+".dat";
        	path += ".dat";
        	
        	int version = 1;
        	
        	// a game-specific layout takes precedence over the generic one
	    	File f = new File(path2);
        	// Without allowGameSpecific the generic file is used, even when a game file exists.
        	if(allowGameSpecific && f.exists()) {
        		in = new DataInputStream(new FileInputStream(f));
        	} else {
		    	// f is reassigned so that the length check below measures the file that was
		    	// actually opened.
		    	f = new File(path);
			    if(f.exists()) {
			    	in = new DataInputStream(new FileInputStream(f));
			    }
        	}
        	
	    	if(in == null) return false;
	    
			// files of the first format carry no version header
			if(f.length() > 50) version = in.readInt();
			// Layouts for mode 2 that are older than version 6 are refused, so this returns false
			// for them.
			if(modeId == 2 && version < 6) {
				try { in.close(); } catch(Exception e) {}
				return false;
			}
				
			// Fields are read in exactly the order saveLayoutConfig writes them. The version 1
			// body up to touchCrop is 8 shorts, 2 booleans and 16 shorts, which is 16 + 2 + 32 =
			// 50 bytes. That is why only files longer than 50 bytes are taken to start with an int
			// version.
			quads.topRect.left = in.readShort();          
			quads.topRect.top = in.readShort();          
			quads.topRect.width = in.readShort();          
			quads.topRect.height = in.readShort();          
			quads.bottomRect.left = in.readShort();       
			quads.bottomRect.top = in.readShort();       
			quads.bottomRect.width = in.readShort();       
			quads.bottomRect.height = in.readShort();  
			// The first boolean is read and discarded; saveLayoutConfig always writes false there.
			in.readBoolean();
			quads.dual = in.readBoolean(); 
				
			layout.mainRect.left  = in.readShort();
			layout.mainRect.top  = in.readShort();
			layout.mainRect.width  = in.readShort();
			layout.mainRect.height  = in.readShort();
			layout.touchRect.left = in.readShort();
			layout.touchRect.top = in.readShort();
			layout.touchRect.width = in.readShort();
			layout.touchRect.height = in.readShort();
			layout.mainCrop.left = in.readShort();
			layout.mainCrop.top = in.readShort();
			layout.mainCrop.width = in.readShort();
			layout.mainCrop.height = in.readShort();
			layout.touchCrop.left = in.readShort();
			layout.touchCrop.top = in.readShort();
			layout.touchCrop.width = in.readShort();
			layout.touchCrop.height = in.readShort();
			
			// Fields added in later versions are read only when the header version includes them.
			// Older files leave those fields in layout unchanged.
			if(version >= 3) {
				layout.mainScale.left  = in.readShort();
				layout.mainScale.top  = in.readShort();
				layout.mainScale.width  = in.readShort();
				layout.mainScale.height  = in.readShort();
				layout.touchScale.left  = in.readShort();
			    layout.touchScale.top  = in.readShort();
				layout.touchScale.width  = in.readShort();
				layout.touchScale.height  = in.readShort();
			}
			if(version >= 4)
			{
				// The enabled flags come in the saved order, with touchRect before mainRect;
				// swapping these lines would cross the flags of the two rects.
				layout.touchRect.enabled  = in.readBoolean();
				layout.mainRect.enabled   = in.readBoolean();
				layout.mainCrop.enabled   = in.readBoolean();
				layout.touchCrop.enabled  = in.readBoolean();
				layout.mainScale.enabled   = in.readBoolean();
				layout.touchScale.enabled  = in.readBoolean();
			}
			if(version >= 5)
			{
				// Version 5 adds all twelve shorts first, followed by the three enabled flags for
				// mainOffset, touchOffset and windowRect.
				layout.mainOffset.left = in.readShort();
				layout.mainOffset.top = in.readShort();
				layout.mainOffset.width = in.readShort();
				layout.mainOffset.height = in.readShort();
				layout.touchOffset.left = in.readShort();
				layout.touchOffset.top = in.readShort();
				layout.touchOffset.width = in.readShort();
				layout.touchOffset.height = in.readShort();
				layout.windowRect.left = in.readShort();
				layout.windowRect.top = in.readShort();
				layout.windowRect.width = in.readShort();
				layout.windowRect.height = in.readShort();
				
				layout.mainOffset.enabled   = in.readBoolean();
				layout.touchOffset.enabled  = in.readBoolean();
				layout.windowRect.enabled   = in.readBoolean();
			}
			if(version >= 6) {
				layout.fullscreen = in.readBoolean();
				layout.smoothing = in.readBoolean();
				layout.vsync = in.readBoolean();
				layout.rotated = in.readBoolean();
			}
			if(version >= 7) {
				// Reads a length-prefixed name. A length of zero or less leaves filePath null.
				// bgInfo must be non-null here; otherwise the exception makes the load return
				// false after quads and layout have already been partly filled.
				int len = in.readInt();
				bgInfo.filePath = null;
				if(len > 0) {
	    			byte[] buffer = new byte[len];
	        		in.readFully(buffer);
	        		// Decodes with the platform default charset, the same one getBytes() uses in
	        		// saveLayoutConfig.
	        		bgInfo.filePath = new String(buffer, 0, buffer.length);
	        		DeviceUtils.debugLog("Config:: loaded layout bg name '"+bgInfo.filePath+"'");
	        	}	
			}
			
			in.close();
			return true;
		} catch(Exception e) { return false;}
		finally { try { if(in != null) in.close(); } catch(IOException e) {} }
    }
	
	/**
	 * Writes the version 7 format: an int version, the same shorts and booleans loadLayoutConfig
	 * reads in the same order, then the background name as an int length followed by bytes. The
	 * target is LC_<modeId>.dat, or LC_<modeId>_<game>.dat with allowGameSpecific, and any
	 * existing file is replaced. Errors are swallowed. Because opening truncates the file, an
	 * exception part-way leaves only the bytes written so far.
	 */
	public static void saveLayoutConfig(int modeId, ScreenQuads quads, LayoutState layout, boolean allowGameSpecific,TextureInfo bgInfo)
    {
    	if(quads == null) return;
    	DataOutputStream out = null;
    	try {
    		
    		String path  = getConfigDir() + "/config/LC_"+modeId;

        	// Needs a lastGamePath with a '.' after its last '/'. Otherwise substring throws, the
        	// catch returns, and nothing is written.
        	if(allowGameSpecific) {
        		String name = lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
        		path += "_"+name; 
        	}
        
        	path += ".dat";

        	// FileOutputStream does not create parent directories, so the config directory must
        	// already exist.
        	out = new DataOutputStream(new FileOutputStream(path));
        		
	    	// This must equal the highest version branch in loadLayoutConfig, or newer fields
	    	// would be ignored on load.
	    	final int version = 7;
        
	    	out.writeInt(version);
        	
        	// The casts keep only the low 16 bits, so a value of 40000 would be stored and read
        	// back as -25536.
        	out.writeShort((short)quads.topRect.left); 
        	out.writeShort((short)quads.topRect.top);  
        	out.writeShort((short)quads.topRect.width);  
        	out.writeShort((short)quads.topRect.height);  
        	out.writeShort((short)quads.bottomRect.left);       
        	out.writeShort((short)quads.bottomRect.top);       
        	out.writeShort((short)quads.bottomRect.width);       
        	out.writeShort((short)quads.bottomRect.height);
        	// A placeholder slot that loadLayoutConfig reads and throws away.
        	out.writeBoolean(false);
        	out.writeBoolean(quads.dual);
        	
        	out.writeShort((short)layout.mainRect.left);
        	out.writeShort((short)layout.mainRect.top);
        	out.writeShort((short)layout.mainRect.width);
        	out.writeShort((short)layout.mainRect.height);
        	out.writeShort((short)layout.touchRect.left);
        	out.writeShort((short)layout.touchRect.top);
        	out.writeShort((short)layout.touchRect.width);
        	out.writeShort((short)layout.touchRect.height);       
            out.writeShort((short)layout.mainCrop.left);
            out.writeShort((short)layout.mainCrop.top);
            out.writeShort((short)layout.mainCrop.width);
            out.writeShort((short)layout.mainCrop.height);
            out.writeShort((short)layout.touchCrop.left);
            out.writeShort((short)layout.touchCrop.top);
            out.writeShort((short)layout.touchCrop.width);
            out.writeShort((short)layout.touchCrop.height);  
            
            out.writeShort((short)layout.mainScale.left);
        	out.writeShort((short)layout.mainScale.top);
        	out.writeShort((short)layout.mainScale.width);
        	out.writeShort((short)layout.mainScale.height);
        	out.writeShort((short)layout.touchScale.left);
        	out.writeShort((short)layout.touchScale.top);
        	out.writeShort((short)layout.touchScale.width);
        	out.writeShort((short)layout.touchScale.height);  
        	
        	out.writeBoolean(layout.touchRect.enabled);
        	out.writeBoolean(layout.mainRect.enabled);
        	out.writeBoolean(layout.mainCrop.enabled);
   
        	out.writeBoolean(layout.touchCrop.enabled);
        	out.writeBoolean(layout.mainScale.enabled);
        	out.writeBoolean(layout.touchScale.enabled);
        	
        	out.writeShort((short)layout.mainOffset.left);
        	out.writeShort((short)layout.mainOffset.top);
        	out.writeShort((short)layout.mainOffset.width);
        	out.writeShort((short)layout.mainOffset.height);
        	out.writeShort((short)layout.touchOffset.left);
        	out.writeShort((short)layout.touchOffset.top);
        	out.writeShort((short)layout.touchOffset.width);
        	out.writeShort((short)layout.touchOffset.height);  
        	
        	out.writeShort((short)layout.windowRect.left);
        	out.writeShort((short)layout.windowRect.top);
        	out.writeShort((short)layout.windowRect.width);
        	out.writeShort((short)layout.windowRect.height);
        	
        	out.writeBoolean(layout.mainOffset.enabled);      
        	out.writeBoolean(layout.touchOffset.enabled);
        	out.writeBoolean(layout.windowRect.enabled);
        
    	
        	out.writeBoolean(layout.fullscreen);
        	out.writeBoolean(layout.smoothing);
        	out.writeBoolean(layout.vsync);
        	out.writeBoolean(layout.rotated);
        	
        	// A null or empty name is written as length 0, which loadLayoutConfig reads back as a
        	// null filePath.
        	byte[] buffer = null;
			if(bgInfo != null && bgInfo.filePath != null && bgInfo.filePath.length() > 0) {
				buffer = bgInfo.filePath.getBytes();
			}
			if(buffer == null || buffer.length <= 0) out.writeInt(0);
			else {
				out.writeInt(buffer.length);
				out.write(buffer);
			}
			
        	out.close();
    	} catch(Exception e) {return;}	
    	finally { try { if(out != null) out.close(); } catch(IOException e) {} }
    }
	
	
	/**
	 * Compares the selected map's stored device name with the names of the input devices currently
	 * attached. Returns false when no map is selected, no name is stored, or the name is "<unknown
	 * device>".
	 */
	public static boolean isKeyMapDeviceConnected()
	{
		if(keyMapId < 0 || keyMapDevices == null || keyMapDevices.length <= keyMapId) return false;
		if(keyMapDevices[keyMapId] == null)return false;
		String currentDevice = keyMapDevices[keyMapId];
		int[] devices;
		try {
			if(currentDevice.equals("<unknown device>")) return false;
			devices = InputDevice.getDeviceIds();
		} catch(Exception e) {return false;}
		for(int id : devices)
		{
			if(currentDevice.equals(InputDevice.getDevice(id).getName()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any other value returns the vibrator of the input device whose name matches the selected key
	 * map's device, or null when none matches. loadSettings defaults the value to 1 on televisions
	 * and 2 elsewhere.
	 */
	public static Vibrator getRumbleVibrator(Context context)
	{
		// 0: no rumble, 2: the device's own vibrator, otherwise the mapped controller's
		if(rumbleDevice == 0) return null;
		
		if(rumbleDevice == 2) {
			// context must be non-null on this branch.
			return (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		try{
			if(keyMapId < 0 || keyMapDevices == null || keyMapDevices.length <= keyMapId) return null;
			if(keyMapDevices[keyMapId] == null)return null;
			String currentDevice = keyMapDevices[keyMapId];
			if(currentDevice.equals("<unknown device>")) return null;
			int[] devices = InputDevice.getDeviceIds();
			for(int id : devices)
			{
				InputDevice dev = InputDevice.getDevice(id);
				if(currentDevice.equals(dev.getName()))
				{
					return dev.getVibrator();
				}
			}
		} catch(Exception e) {return null;}
		return null;
	
	}
	
	/**
	 * Reads the user from the separate "_FreeDS_User_" file. Returns null when no user is stored
	 * or no context is given.
	 */
	public static String getCurrentUser(Context context)
	{
		if(context == null) return null;
		SharedPreferences prefs = context.getSharedPreferences("_FreeDS_User_", Context.MODE_PRIVATE);
		
		return prefs.getString("_CurrentUser", null);
	}
	
	public static String getBackgroundDir()
	{
		return systemPath + "/backgrounds";
	}
	
	/**
	 * Matches .png, .jpg, .jpeg, .bmp and .dbg names case-insensitively. Returns null when the
	 * backgrounds directory is missing, and the order of the array is whatever listFiles gives.
	 */
	public static File[] listBackgrounds()
	{
		File dir = new File(systemPath + "/backgrounds");
		if(!dir.exists() || !dir.isDirectory()) return null;
		
		FileFilter filter = new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				try{
					if(file == null) return false;
					String fname = file.getName().toLowerCase();
					if(fname.endsWith(".png") || fname.endsWith(".jpg") || fname.endsWith(".jpeg") || fname.endsWith(".bmp") || fname.endsWith(".dbg")) return true;
					else return false;
				} catch(Exception  e) {return false;}
			}
		};
		
		return dir.listFiles(filter);
	}
	
	/**
	 * Returns shader names without ".dfx", sorted, so "Linear.dfx" becomes "Linear". Returns null
	 * when there are none, or when the directory is missing: listFiles then returns null, the loop
	 * throws, and the catch handles it.
	 */
	public static String[] listShaders()
	{
		try {
			ArrayList<String> names = new ArrayList<String>();
			File[] files = new File(systemPath + "/shaders").listFiles();
			for(File file : files) {
				if(file.isFile() && file.getName().endsWith(".dfx")) {
					String name = file.getName();
					names.add(name.substring(0, name.lastIndexOf('.')));
				}
			}
			if(names.size() == 0) return null;
			Collections.sort(names);
			String[] result = new String[names.size()];
			for(int i = 0; i < result.length; i++) {
				result[i] = names.get(i);
			}
			return result;
		} catch(Exception e) {return null;}
	}
	
	/**
	 * userSystemPath is used only when both a user and a user path are set; otherwise the shared
	 * systemPath is used.
	 */
	public static String getConfigDir()
	{
		if(currentUser != null && userSystemPath != null) return userSystemPath;
		return systemPath;
	}
	
	/**
	 * Also has a side effect: a null activeFx is set to "Linear", so the returned path always
	 * names a file.
	 */
	public static String getShaderPath()
	{
		if(activeFx == null ) activeFx = "Linear";
		return systemPath + "/shaders/" + activeFx + ".dfx";
	}
	
	/**
	 * Device name for each of the three key map slots; null when unset.
	 */
	public static String keyMapDevices[] = new String[3];
	/**
	 * -1 means no map is selected; 0 to 2 select a row of keyMaps.
	 */
	public static int keyMapId = -1;
	/**
	 * Three maps of 29 entries each, where -1 marks an unmapped entry. The static initializer sets
	 * this, and loadSettings uses it as the default.
	 */
	private static int[][] keyMaps = new int[3][29];
	/**
	 * Used when no map is selected. Every entry is -1 unless loadSettings copies in codes from a
	 * detected controller.
	 */
	private static int[] emptyKeyMap = new int[29];
	/**
	 * App-wide keys, namely the system path and the one-time info flags, always go to "_FreeDS_".
	 * When a user is set, those are committed first and the rest go to "_FreeDS_<user>"; otherwise
	 * everything lands in "_FreeDS_". Apart from the noted exceptions, this mirrors loadSettings
	 * key for key.
	 */
	public static void saveSettings(Context context)
    {
    	if(context == null || !initialized) return;
    	
    	SharedPreferences prefs = context.getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putString("_SystemPath", systemPath);
    	editor.putBoolean("_First_SingleScreenShown", singleScreenInfoShown);
    	editor.putBoolean("_First_GameMenuInfoShown", gameMenuInfoShown);
    	editor.putBoolean("_First_ShortcutInfoShown", shortcutInfoShown);
    	editor.putBoolean("_First_DeviceInfoShown", deviceInfoShown);
    	editor.putBoolean("_First_MoveSystemDirInfoShown", moveSystemDirInfoShown);
    	editor.putBoolean("_First_DeviceDetect", firstDeviceDetect);
    	editor.putBoolean("_First_SavestateWarningShown", savestateWarningShown);
    	editor.putBoolean("_First_RestartInfoShown", restartInfoShown);
    	editor.putBoolean("_First_OverrideInfoShown", overrideInfoShown);
    	
    	// The commit before switching files is needed, because the first editor is dropped once it
    	// is replaced.
    	if(currentUser != null) { editor.commit(); prefs = context.getSharedPreferences("_FreeDS_"+currentUser, Context.MODE_PRIVATE); editor = prefs.edit(); }
    	
    	editor.putString("_BasePath", basePath);
    	editor.putString("_LastGamePath", lastGamePath);
    	editor.putString("_VirtualPadSkinFolder", virtualPadSkinFolder);
    	editor.putString("_LastGoogleDriveAccount", lastDriveAccount);
    	editor.putString("_CurrentFx", currentFx);
    	
    	editor.putBoolean("_SoundEnabled", soundEnabled);
    	editor.putBoolean("_MicEnabled", micEnabled);
    	editor.putBoolean("_ShowFPS", showFps );
    	editor.putBoolean("_HapticFeedback", hapticFeedback);
    	editor.putBoolean("_TouchThrough", touchThrough);
    	editor.putBoolean("_DisableMapped", disableMapped);
    	editor.putBoolean("_ShowMore", showMore);
    	editor.putBoolean("_DisableBackButton", disableBackButton);
    	editor.putBoolean("_DisableMenuButton", disableMenuButton);
    	editor.putBoolean("_Threaded3D", threaded3D);
    	editor.putBoolean("_AutoCheckDrive", autoCheckDrive);
    	editor.putBoolean("_OverwriteNeedsConfirm", overwriteNeedsConfirm);
    	editor.putBoolean("_LoadNeedsConfirm", loadNeedsConfirm);
    	editor.putBoolean("_CheatsEnabled", cheatsEnabled);
    	editor.putBoolean("_ZipCaching", zipCaching);
    	editor.putBoolean("_PreloadRoms", preloadRoms);
    	editor.putBoolean("_ShortcutAutoResume", shortcutAutoResume);
    	editor.putBoolean("_BackupInSavestates", backupInSavestates);
    	editor.putBoolean("_IgnoreGamecardLimit", ignoreGamecardLimit);
    	editor.putBoolean("_AutoTrim", autoTrim);
    	editor.putBoolean("_AnalogTouch", analogTouch);
    	editor.putBoolean("_AnalogTriggers", analogTriggers);
    	editor.putBoolean("_NoDiagonals", noDiagonals);
    	editor.putBoolean("_FastForwardToggle", fastForwardToggle);
    	editor.putBoolean("_LowMemWarningDisabled", lowMemWarningDisabled);
    	editor.putBoolean("_GlUse16Bit", glUse16Bit);
    	editor.putBoolean("_UseLowResTextures", useLowResTextures);
    	editor.putBoolean("_FpsTransparent", fpsTransparent);
    	editor.putBoolean("_SmartEdit", smartEdit);
    	editor.putBoolean("_ShowFfwdIndicator", showFfwdIndicator);
    	editor.putBoolean("_FixMainEngineScreen", fixMainEngineScreen);
    	editor.putBoolean("_CustomClockEnable", customClockEnable);
    	editor.putBoolean("_RtcSystemTime", rtcSystemTime);
    	editor.putBoolean("_DisableEdgeMarking", disableEdgeMarking);
    	editor.putBoolean("_FrameskipSafe", frameskipSafe);
    	editor.putBoolean("_Hires3D", hires3D);
    	editor.putBoolean("_GlThreadSleep", glThreadSleep);
    	editor.putBoolean("_LuaEnabled", luaEnabled);
    	editor.putFloat("_ControllerAlpha",controllerAlpha);
    	editor.putFloat("_DpadModifier", dpadModifier);
    	editor.putFloat("_ButtonModifier", buttonModifier);
    	editor.putFloat("_AnalogDeadzone", analogDeadzone);
    	editor.putLong("_CustomClock", customClock);
    	
    	// Fixed values rather than biosVersion, shaderVersion and defaultConfigVersion, so a save
    	// marks these as current.
    	editor.putInt("_BiosVersion", 1);
    	editor.putInt("_ShaderVersion", 2);
    	editor.putInt("_DefaultConfigVersion", 2);
    	
    	editor.putInt("_FrameskipType", frameskipType);
    	editor.putInt("_FrameskipValue", frameskipValue);
    	editor.putInt("_LastRomlistType", lastRomlistType);
    	// Only the low two bits are kept, so 5 would be saved as 1.
    	editor.putInt("_AudioLatency", audioLatency & 3);
    	editor.putInt("_AnalogStickMode", analogStickMode);
    	editor.putInt("_FfwdSpeed", ffwdSpeed);
    	editor.putInt("_MenuButtonPos", menuButtonPos);
    	editor.putInt("_AutosaveMode", autosaveMode);
    	editor.putInt("_DefaultLayout", defaultLayout);
    	editor.putInt("_ExtDisplayType", extDisplayType);
    	editor.putInt("_ExtDisplayScreen", extDisplayScreen);
    	editor.putInt("_ExtDisplayBorder", extDisplayBorder);
    	editor.putInt("_AutoFireSpeed", autoFireSpeed);
    	editor.putInt("_MicLevel", micLevel);
    	editor.putInt("_RotationMode", rotationMode);
    	editor.putInt("_Volume", volume);
    	editor.putInt("_FirmwareLanguage", firmwareLanguage);
    	editor.putInt("_FirmwareColor", firmwareColor);
    	editor.putInt("_FirmwareBdayMonth", firmwareBdayMonth);
    	editor.putInt("_FirmwareBdayDay", firmwareBdayDay);
    	editor.putString("_FirmwareNick", firmwareNick); 
    	editor.putInt("_Slot2Type", slot2Type);
    	editor.putInt("_RumbleDev", rumbleDevice);
    	editor.putBoolean("_RumbleWarningDisabled", rumbleWarningDisabled);
    	editor.putInt("_KeyMapId", keyMapId);
    	// Keys look like _KeyMapConfigs_1_7 for row 1, entry 7, and _KeyMapDevices_1 for that
    	// row's device.
    	for(int j = 0; j < 3; j++) {
    		for(int i = 0; i < 29; i++) {
    			editor.putInt("_KeyMapConfigs_"+j+"_"+i, keyMaps[j][i]);
    		}
    		editor.putString("_KeyMapDevices_"+j, keyMapDevices[j]);
    	}
    	for(int i = 0; i < 3; i++) {
    		editor.putInt("_ExtraFuncs_"+i, extraFuncs[i]);
    	}
    	editor.putInt("_CpuLoad", cpuLoad);
    	// Joins the paths with ';' and drops the trailing separator, so [a, b] is saved as "a;b".
    	// An empty list is saved as "".
    	String paths = "";
    	if(recentGamePaths != null && recentGamePaths.size() > 0) {
    		for(String s : recentGamePaths)
    		{
    			paths += s + ";";
    		}
    		paths = paths.substring(0, paths.length() - 1);
    	}
    	editor.putString("_RecentGamePaths", paths);
    	editor.putInt("_MenuStyle", menuStyle);
    	editor.commit();
	}
	
	/**
	 * Saved and loaded with default 1; packFlags keeps two bits of it at bits 37 and 38.
	 */
	public static int micLevel;
	
	/**
	 * Stays true until the first loadSettings with a context finishes. It is then cleared, and
	 * saveSettings stores the cleared value.
	 */
	public static boolean firstDeviceDetect = true;
	/**
	 * Reads every setting with defaults for missing keys, then derives values that are not stored
	 * directly: low-res textures, thread count, the active copies and the controller mapping. With
	 * a null context only currentUser changes, to null. initialized and prefsName are set only on
	 * the context path.
	 */
	@SuppressLint("InlinedApi")
	public static void loadSettings(Context context)
    {
		currentUser = getCurrentUser(context);
    	if(context != null) {
    		String name = "_FreeDS_";
    		SharedPreferences prefs = context.getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);  
    		// null on a first run. The threads.cfg lookup below is then skipped.
    		systemPath = prefs.getString("_SystemPath", null); 
    		
    		singleScreenInfoShown = prefs.getBoolean("_First_SingleScreenShown", false);
    		gameMenuInfoShown = prefs.getBoolean("_First_GameMenuInfoShown", false);
    		shortcutInfoShown = prefs.getBoolean("_First_ShortcutInfoShown", false);
    		deviceInfoShown = prefs.getBoolean("_First_DeviceInfoShown", false);
    		moveSystemDirInfoShown = prefs.getBoolean("_First_MoveSystemDirInfoShown", false);
    		firstDeviceDetect = prefs.getBoolean("_First_DeviceDetect", true);
    		savestateWarningShown = prefs.getBoolean("_First_SavestateWarningShown", false);
    		restartInfoShown = prefs.getBoolean("_First_RestartInfoShown", false);
    		overrideInfoShown = prefs.getBoolean("_First_OverrideInfoShown", false);
    		
    		if(currentUser !=  null) { 
    			
    			prefs = context.getSharedPreferences("_FreeDS_"+currentUser, Context.MODE_PRIVATE); 
    			name = "_FreeDS_"+currentUser;
    		}
    		// prefsName follows the same choice of file, so per-game keys end up in the per-user
    		// file when a user is set.
    		prefsName = name;
    		
    		basePath = prefs.getString("_BasePath", "/");
    		lastGamePath = prefs.getString("_LastGamePath", null);
    		virtualPadSkinFolder = prefs.getString("_VirtualPadSkinFolder", null);
    		lastDriveAccount = prefs.getString("_LastGoogleDriveAccount", null);
    		currentFx = prefs.getString("_CurrentFx", "Linear");
    		
    		soundEnabled = prefs.getBoolean("_SoundEnabled", true);
    		micEnabled = prefs.getBoolean("_MicEnabled", true);
    		showFps = prefs.getBoolean("_ShowFPS", false);
    		// Reset on every load and never saved.
    		debugFlag = false;
    		hapticFeedback = prefs.getBoolean("_HapticFeedback", false);
    		touchThrough = prefs.getBoolean("_TouchThrough", false);
    		disableMapped = prefs.getBoolean("_DisableMapped", false);
    		showMore = prefs.getBoolean("_ShowMore", true); 
    		disableBackButton = prefs.getBoolean("_DisableBackButton", true);
    		disableMenuButton = prefs.getBoolean("_DisableMenuButton", false);
    		threaded3D = prefs.getBoolean("_Threaded3D", false);
    		autoCheckDrive = prefs.getBoolean("_AutoCheckDrive", false);
    		overwriteNeedsConfirm = prefs.getBoolean("_OverwriteNeedsConfirm", true);
    		loadNeedsConfirm = prefs.getBoolean("_LoadNeedsConfirm", false);
    		zipCaching = prefs.getBoolean("_ZipCaching", true);
    		preloadRoms = prefs.getBoolean("_PreloadRoms", false);
    		cheatsEnabled = prefs.getBoolean("_CheatsEnabled", true); 
    		shortcutAutoResume = prefs.getBoolean("_ShortcutAutoResume", true);
    		backupInSavestates = prefs.getBoolean("_BackupInSavestates", true); 
    		ignoreGamecardLimit = prefs.getBoolean("_IgnoreGamecardLimit", false); 
    		autoTrim = prefs.getBoolean("_AutoTrim", false); 
    		lowMemWarningDisabled = prefs.getBoolean("_LowMemWarningDisabled", false); 
    		glUse16Bit = prefs.getBoolean("_GlUse16Bit", false); 
    		fpsTransparent = prefs.getBoolean("_FpsTransparent", true); 
    		noDiagonals = prefs.getBoolean("_NoDiagonals", false);
    		fastForwardToggle = prefs.getBoolean("_FastForwardToggle", true);
    		smartEdit = prefs.getBoolean("_SmartEdit", true);
    		showFfwdIndicator = prefs.getBoolean("_ShowFfwdIndicator", true);
    		fixMainEngineScreen = prefs.getBoolean("_FixMainEngineScreen", false);
    		customClockEnable = prefs.getBoolean("_CustomClockEnable", false);
    		rtcSystemTime = prefs.getBoolean("_RtcSystemTime", false);
    		disableEdgeMarking = prefs.getBoolean("_DisableEdgeMarking", false);
    		frameskipSafe = prefs.getBoolean ("_FrameskipSafe", false);
    		hires3D = prefs.getBoolean ("_Hires3D", false);
    		glThreadSleep = prefs.getBoolean ("_GlThreadSleep", true);
    		luaEnabled = prefs.getBoolean ("_LuaEnabled", true);
    		// Below API level 12 both analog options are forced off, whatever is stored.
    		if(Build.VERSION.SDK_INT >= 12)
    		{
    			analogTouch = prefs.getBoolean("_AnalogTouch", false);
    			analogTriggers = prefs.getBoolean("_AnalogTriggers", true);
    		} else {
    			analogTouch = false;
    			analogTriggers = false;
    		}
    		controllerAlpha = prefs.getFloat("_ControllerAlpha", 0.45f);
    		dpadModifier = prefs.getFloat("_DpadModifier", 1.6f);
    		buttonModifier = prefs.getFloat("_ButtonModifier", 1.6f);
    		analogDeadzone = prefs.getFloat("_AnalogDeadzone", 0.05f);
    		
    		biosVersion = prefs.getInt("_BiosVersion", 0);
        	shaderVersion = prefs.getInt("_ShaderVersion", 0);
        	defaultConfigVersion = prefs.getInt("_DefaultConfigVersion", 0);  
        	
        	frameskipType = prefs.getInt("_FrameskipType", 0);
        	frameskipValue = prefs.getInt("_FrameskipValue", 4);
        	lastRomlistType = prefs.getInt("_LastRomlistType", 1);
        	audioLatency = prefs.getInt("_AudioLatency", 3);
        	customClock = prefs.getLong("_CustomClock", 0);
        	ffwdSpeed = prefs.getInt("_FfwdSpeed", 2);
        	analogStickMode = prefs.getInt("_AnalogStickMode", -1);
        	menuButtonPos = prefs.getInt("_MenuButtonPos", 0);
        	autosaveMode = prefs.getInt("_AutosaveMode", 0);
        	defaultLayout = prefs.getInt("_DefaultLayout", 0);
    		extDisplayType = prefs.getInt("_ExtDisplayType", 0);
    		extDisplayScreen = prefs.getInt("_ExtDisplayScreen", 0);
    		extDisplayBorder = prefs.getInt("_ExtDisplayBorder", 5);
        	autoFireSpeed = prefs.getInt("_AutoFireSpeed", 2);
        	micLevel = prefs.getInt("_MicLevel", 1);
        	rotationMode = prefs.getInt("_RotationMode", 0);
        	volume = prefs.getInt("_Volume", 10);
        	firmwareLanguage = prefs.getInt("_FirmwareLanguage", 1);
        	firmwareColor = prefs.getInt("_FirmwareColor", 0);
        	firmwareBdayMonth= prefs.getInt("_FirmwareBdayMonth", 6);
        	firmwareBdayDay = prefs.getInt("_FirmwareBdayDay", 6);
        	firmwareNick = prefs.getString("_FirmwareNick","FreeNDS"); 
        	slot2Type = prefs.getInt("_Slot2Type", 0);
        	menuStyle = prefs.getInt("_MenuStyle", 0);
        	// Default is 1 on televisions and 2 on other devices, as decided by
        	// DeviceUtils.isTelevision.
        	rumbleDevice = prefs.getInt("_RumbleDev", DeviceUtils.isTelevision(context) ? 1 : 2);
        	rumbleWarningDisabled = prefs.getBoolean("_RumbleWarningDisabled", false);
        	// getString can still return null if a null was stored, so this keeps the nickname
        	// non-null.
        	if(firmwareNick == null) firmwareNick =  "FreeNDS";	
        	keyMapId = prefs.getInt("_KeyMapId", -1);
    		// A stored id outside 0 to 2 is treated as no selection.
    		if(keyMapId < 0 || keyMapId >= 3) keyMapId = -1;
    		for(int j = 0; j < 3; j++) {
    			for(int i = 0; i < 29; i++) {
    				// Missing entries load as -1, meaning unmapped.
    				keyMaps[j][i] = prefs.getInt("_KeyMapConfigs_"+j+"_"+i, -1);
    			}
    			keyMapDevices[j] = prefs.getString("_KeyMapDevices_"+j, null);
    		}
    		currentKeyMap = emptyKeyMap;
    		if(keyMapId >= 0 && keyMapId < 3) {
    			currentKeyMap = keyMaps[keyMapId];
    			DeviceUtils.debugLog("Using controller device: "+keyMapDevices[keyMapId]);
    		}
    		for(int i = 0; i < 3; i++) {
    			extraFuncs[i] = prefs.getInt("_ExtraFuncs_"+i, 0);
    		}
    		cpuLoad = prefs.getInt("_CpuLoad", 0);
    		// When never saved, the choice comes from the display. It is true on a single core or
    		// when the longer side is at most 800 px. For example, 1280x720 with 4 cores gives max
    		// 1280 and false, and 800x480 gives true.
    		if(prefs.contains("_UseLowResTextures")) useLowResTextures = prefs.getBoolean("_UseLowResTextures", true);
    		else {
    			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    			DisplayMetrics metrics = new DisplayMetrics();
    			windowManager.getDefaultDisplay().getMetrics(metrics);
    			
    			int w = metrics.widthPixels;
    			int h = metrics.heightPixels;
    			
    			// max becomes the longer side, whether the display is held in portrait or
    			// landscape.
    			int max = w;
    			if(w <= h) max = h;
    			
    			if(cpuCount <= 1 || max <= 800) useLowResTextures = true;
    			else useLowResTextures = false;		
    		}
    		
    		// Restores at most the first 10 stored paths and skips files that no longer exist,
    		// keeping the order. pos counts the kept entries, so "a;b;c" with b missing gives [a,
    		// c].
    		String paths = prefs.getString("_RecentGamePaths", "");
    		recentGamePaths.clear();
    		if(paths != null && paths.length() > 0) {
    			if(paths.contains(";")) {
    				String[] files = paths.split(";");
    				int pos = 0;
    				for(int i = 0; i < 10; i++) {
    					if(i < files.length) {
    						if(new File(files[i]).exists()){
    							recentGamePaths.add(pos, files[i]);
    							pos++;
    						}
    						
    					}
    				}
    			} else {
    				// A value with no ';' is a single path.
    				if(new File(paths).exists()) recentGamePaths.add(0, paths);
    			}
    		}  
    		
    		// One core gives 1 thread, two or three cores give 2, and four or more give 3.
    		threadCount = 1;
    		if(cpuCount >= 4) threadCount = 3;
    		else if(cpuCount >= 2) threadCount = 2;
    		if(systemPath != null) {
    			try {
    				File f = new File(systemPath+"/config/threads.cfg");
    				if(f.exists()) {
    					FileInputStream in = new FileInputStream(f);
        				// Only the first byte is read, as an ASCII digit: "6" gives 6 and "12"
        				// gives 1. A non-digit gives a value outside 1 to 8, which is ignored.
        				int c = in.read() - '0';
        				in.close();
        				if(c > 0 && c <= 8) threadCount = c;
    				}
    			} catch(Exception e) {}
    		}
    		// Resets the active copies to the globals; per-game overrides are applied later, by
    		// setLastGamePath.
    		syncActiveSettings();
    		deviceName = context.getResources().getString(R.string.set_none);
    		controllerDetected = false;
    		deviceMapLoaded = false;
    		detectedPadIndex = -1;
    		// When ControllerDetector reports a device, its key codes are copied into emptyKeyMap,
    		// so games with no selected map use them. getKeyCodes must then return at least 29
    		// entries.
    		if(ControllerDetector.isPresent())
    		{
    			deviceName = ControllerDetector.getName();
    			int[] keys = ControllerDetector.getKeyCodes();
    			if(keys != null) {
    				for(int i = 0; i < emptyKeyMap.length; i++) {
        				emptyKeyMap[i] = keys[i];
        			}
        			deviceMapLoaded = true;
        			detectedPadIndex = ControllerDetector.getDeviceIndex();
    			}
    			// detect runs only on the first load with a context, because firstDeviceDetect is
    			// cleared just below.
    			if(firstDeviceDetect) ControllerDetector.detect(context);
    			
    			controllerDetected = ControllerDetector.hasAnalogInput();
    			// When ControllerDetector.hasAnalogInput is true, showMore is turned off whatever
    			// was stored.
    			if(controllerDetected) showMore = false;
    			DeviceUtils.debugLog(deviceName+" detected..");
    		}
    		firstDeviceDetect = false;
    		initialized = true;
    	}
    }
	
	/**
	 * Always writes to "_FreeDS_". When a user is set, loadSettings reads _LastGamePath from
	 * "_FreeDS_<user>" instead.
	 */
	public static void saveLastGamePath(Context context) {
		if(context == null || lastGamePath == null || !lastGamePath.contains("/") ) return;
		SharedPreferences prefs = context.getSharedPreferences("_FreeDS_", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("_LastGamePath", lastGamePath);
    	editor.commit();
	}
	
	/**
	 * These one-time flags are stored in the shared "_FreeDS_" file, like the other _First_ keys.
	 */
	public static boolean savestateWarningShown;
	public static boolean restartInfoShown;
	public static boolean overrideInfoShown;
	
	// packs the settings into the bit layout the native core expects
	public static long packFlags()
	{
		// Bit layout: 0-3 frameskip value, 5 upward frameskip type, 8-9 audio latency, 12-15
		// fast-forward speed, 16-19 thread count, 23-31 options, 32-34 autofire, 35-36 options,
		// 37-38 mic level, 39-42 options, 43-46 slot 2 type, 47 safe frameskip, 48 preload. For
		// example, value 4, type 1, latency 3, speed 2 and 3 threads give
		// 0x4|0x20|0x300|0x2000|0x30000 = 0x32324 before any option bits.
		long flags = 0;
		
		flags |= activeFrameskipValue & 0xF;
		flags |= (activeFrameskipType << 5);
		flags |= ((activeAudioLatency) & 3) << 8;
		flags |= (ffwdSpeed & 15) << 12;
		flags |= (threadCount & 15) << 16;
		
		// The cast to long comes before the shift, because an int shift by 32 or more wraps
		// around, and a shift by 32 would act like a shift by 0.
		flags |= ((long)autoFireSpeed & 7) << 32;
		flags |= ((long)micLevel & 3) << 37;
		flags |= ((long)activeSlot2Type & 15) << 43;
		
		// This uses 1L because the int 1 << 31 is negative and would sign-extend into bits 32 to
		// 63 when OR-ed into the long. Bits 23 to 30 stay positive as ints.
		if(soundEnabled) flags |= (1L << 31);
		if(showFps) flags |= 1 << 30;
		if(debugFlag) flags |= 1 << 29;
		if(activeThreaded3D) flags |= 1 << 28;
		if(cheatsEnabled) flags |= 1 << 27;
		if(micEnabled) flags |= 1 << 26;
		if(backupInSavestates) flags |= 1 << 25;
		if(ignoreGamecardLimit) flags |= 1 << 24;
		if(activeGlUse16Bit) flags |= 1 << 23;
		if(autoTrim)flags |= 1L << 36;
		if(activeFixMainEngineScreen) flags |= 1L << 35;
		if(rtcSystemTime) flags |= 1L << 39;
		if(activeDisableEdgeMarking) flags |= 1L << 40;
		if(activeHires3D) flags |= 1L << 41;
		if(luaEnabled) flags |= 1L << 42;
		if(activeFrameskipSafe) flags |= 1L << 47;
		
		if(preloadRoms) flags |= 1L << 48;
		
		return flags;
	}
	
	/**
	 * Overwrites every active* field with its global value and drops any per-game overrides.
	 * activeFx becomes null if currentFx is null.
	 */
	public static void syncActiveSettings()
	{
		EmulatorSettings.activeFrameskipType = EmulatorSettings.frameskipType;
		activeFrameskipValue = EmulatorSettings.frameskipValue;
		activeFrameskipSafe = frameskipSafe;
		activeAudioLatency = EmulatorSettings.audioLatency;
		activeSlot2Type = EmulatorSettings.slot2Type;
		activeFx = EmulatorSettings.currentFx;
		activeThreaded3D = EmulatorSettings.threaded3D;
		activeGlUse16Bit = EmulatorSettings.glUse16Bit;
		activeDisableEdgeMarking = EmulatorSettings.disableEdgeMarking;
		activeFixMainEngineScreen = EmulatorSettings.fixMainEngineScreen;
		activeHires3D = EmulatorSettings.hires3D;
		activeCpuLoad = EmulatorSettings.cpuLoad;
	}
	
	/**
	 * "/roms/game.nds" gives "game". A name with its only '.' at index 0, such as ".nds", is kept
	 * whole because lastIndexOf must be above 0. A path without '/' uses the whole string.
	 */
	private static String getGameBaseName()
	{
		if(lastGamePath != null) {
			String name = new String(EmulatorSettings.lastGamePath);
			if(name.contains("/")) {
				name = name.substring(name.lastIndexOf("/") + 1);
			}
			
			if(name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
			return name;
		} else return null;
	}

	/**
	 * Starts from the globals, then reads keys made of the base name plus a suffix, such as
	 * "game_FrameskipType". Any missing key falls back to its global value. Returns false with the
	 * globals in place when there is no context or game, or when no configKeys suffix is present.
	 */
	private static boolean loadPerGameConfig(Context context)
	{
		syncActiveSettings();
		
		if(context == null || lastGamePath == null) return false;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);  
		
		boolean loaded = false;
		String name = getGameBaseName();
		
        for(String s : configKeys)
        {
        	// One matching suffix is enough to load every override.
        	if(prefs.contains(name+s)) { loaded = true; break; }
        }
        if(loaded) {
        	activeFrameskipType = prefs.getInt(name+"_FrameskipType", frameskipType);
    		activeFrameskipValue = prefs.getInt(name+"_FrameskipValue", frameskipValue);
    		activeFrameskipSafe = prefs.getBoolean(name+"_FrameskipSafe", frameskipSafe);
    		activeAudioLatency = prefs.getInt(name+"_AudioLatency", audioLatency);
    		activeSlot2Type = prefs.getInt(name+"_Slot2Type", slot2Type);
    		activeCpuLoad = prefs.getInt(name+"_CpuLoad", cpuLoad);
    		activeThreaded3D = prefs.getBoolean(name+"_Threaded3D", threaded3D);
    		activeGlUse16Bit = prefs.getBoolean(name+"_GlUse16Bit", glUse16Bit);
    		activeDisableEdgeMarking = prefs.getBoolean(name+"_DisableEdgeMarking", disableEdgeMarking);
    		activeFixMainEngineScreen = prefs.getBoolean(name+"_FixMainEngineScreen", fixMainEngineScreen);
    		activeHires3D = prefs.getBoolean(name+"_Hires3D", hires3D);
    		activeFx = prefs.getString(name+"_CurrentFx", currentFx);
    		DeviceUtils.debugLog("Loaded per-game config for '"+name+"'");
        	return true;
        } else return false;
	}
	
	static {
		// Marks every entry of emptyKeyMap and of all three keyMaps as -1 (unmapped) before any
		// settings are loaded.
		for(int i = 0; i < emptyKeyMap.length; i++) {
			emptyKeyMap[i] = -1;
		}
		for(int j = 0; j < 3; j++) {
			for(int i = 0; i < 29; i++) {
				keyMaps[j][i] = -1;
			}
			keyMapDevices[j] = null;
		}
		
		// count the CPU cores the kernel lists
		cpuCount = 0;
		// Counts cpu0, cpu1 and so on until the first missing entry, so cpu0 to cpu7 give 8. If
		// cpu0 is absent the count stays 0.
		try {
			while(true) {
				File f = new File("/sys/devices/system/cpu/cpu"+cpuCount);
				if (f.exists()) {cpuCount++; continue;} 
				else break;
			}
		} catch(Exception e){}
	}
}
