/*
 * Edits one cheat through native NLoadJNI calls, and the "CheatMode" intent extra picks the case.
 * A value of 1 opens an empty, editable form for a new custom cheat. Any other value loads an
 * existing cheat by "CheatID" and shows it read-only, so only its enabled flag can change or the
 * cheat can be deleted. In custom mode, Save parses the typed text into pairs of 32-bit values
 * before handing them to native code. Game controller input is turned into Enter, Back and D-pad
 * keystrokes so the form can be driven without touch.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.free.dsemulatorv6.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheatEditActivity extends Activity implements View.OnClickListener, ControllerListener {
	private EditText cheatNameField;
	private EditText cheatCodeField;
	/**
	 * Stays -1 for a new custom cheat and is set from "CheatID" only in regular mode.
	 */
	private int cheatId;
	private Controller controller = null;
	/**
	 * Latch set when the analog stick leaves the centre, so one deflection yields one D-pad
	 * keystroke. It is cleared only when both axes are back within ±0.5.
	 */
	private boolean axisHeld;
	private KeyEventFilter keyFilter;

	/**
	 * 1 means a custom cheat; every other value is handled as a regular cheat.
	 */
	private int cheatMode;

	private String readCheatName(int cheatId){
		// Any exception from the native read or the String construction yields an empty name
		// instead of failing onCreate.
		try {
			return new String(NLoadJNI.gTMUxHVxAkocuXLuRT(cheatId));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns a flat list in which each even index and the next odd index form one code line. Line
	 * breaks and runs of spaces collapse to single spaces, so "0201f2c4\n  00000063" becomes two
	 * tokens, 0x0201F2C4 and 99. An odd token count throws NumberFormatException, and so does
	 * blank input, which splits into one empty token. A token that is not hex after stripping
	 * non-alphanumerics also throws.
	 */
	private List<Integer> parseCheatCodes(String cheatCodes) {
		List<Integer> cheatCodeList = new ArrayList<Integer>();
		String cheatCodeString = cheatCodes.replace("\n", " ");
		cheatCodeString = cheatCodeString.replace("\r", " ");
		cheatCodeString = cheatCodeString.replace("  "," ");
		while(cheatCodeString.contains("  "))
			cheatCodeString = cheatCodeString.replace("  "," ");

		cheatCodeString = cheatCodeString.trim();
		String[] cheatArray = cheatCodeString.split(" ");
		if(cheatArray.length % 2 != 0)
			throw new NumberFormatException("Invalid cheat format");

		for(String cheat:cheatArray){
			cheat = cheat.replaceAll("[^A-Za-z0-9]", "");
			// Parsed as a long so eight-digit values above 7FFFFFFF are accepted, and intValue
			// keeps the low 32 bits: "FFFFFFFF" becomes -1. More than 16 hex digits throws.
			Long val = Long.valueOf(cheat, 16);
			int intVal = val.intValue();
			cheatCodeList.add(intVal);
		}

		return cheatCodeList;
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	private void showToast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, duration).show();
			}
		});
	}

	public boolean dispatchKeyEvent(KeyEvent event){
		// The filter may swallow an event by returning null; the event is then reported as handled
		// and never reaches the views.
		event = keyFilter.filter(event);
		return event != null ? super.dispatchKeyEvent(event) : true;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.btn_cheat_save){
			CheckBox cb = (CheckBox)findViewById(R.id.cb_custom_cheat_enable);
			boolean cheatEnabled = cb.isChecked();
			// For a regular cheat only the enabled flag is written back, keyed by cheatId.
			if(cheatMode != 1) { // Regular Cheat
				NLoadJNI.uMmRuLAhXRTImpMeRUWld(cheatId,cheatEnabled);
				finish();
			} else { // Custom Cheat
				try{
					List<Integer> cheatCodes = parseCheatCodes(cheatCodeField.getText().toString());
					// Reading i + 1 stays in range because parseCheatCodes rejects odd counts.
					for(int i = 0; i < cheatCodes.size();i+=2) {
						DeviceUtils.debugLog(String.format("%08X %08X",cheatCodes.get(i), cheatCodes.get(i + 1)));
					}

					int[] cheatCodeArray = new int[cheatCodes.size()];
					for(int i = 0; i < cheatCodes.size();i++) {
						cheatCodeArray[i] = cheatCodes.get(i);
					}

					// Only a negative result from this native call leads to saving. Otherwise a
					// warning dialog appears, and its OK closes the activity without saving.
					if(NLoadJNI.cXwhCWzuDOZpSTT(cheatCodeArray, cheatCodeArray.length) < 0) {
						// The cheats folder under the config dir is created before the native save
						// is attempted.
						String configDir = EmulatorSettings.getConfigDir();
						File dir = new File(configDir + "/cheats");
						if (!dir.exists())
							dir.mkdirs();

						int saveResult = NLoadJNI.wksVupVUbbfkwR(cheatNameField.getText().toString(),
																  cheatCodeArray,
																  cheatCodeArray.length,
																  cheatEnabled);
						// 0 closes the activity, while 1 and 2 show error toasts and leave the
						// form open for correction. Any other value does nothing.
						switch(saveResult) {
							case 0:
								finish();
								break;
							case 1:
								showToast(getResources().getString(R.string.gm_custom_error_add), Toast.LENGTH_LONG);
								break;
							case 2:
								showToast(getResources().getString(R.string.gm_custom_error_save),Toast.LENGTH_LONG);
								break;
							default: break;
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getResources().getString(R.string.gm_custom_warning)).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} catch (Exception e) {
					// Parse errors and native failures land here; the form stays open with an
					// invalid-code toast.
					DeviceUtils.debugLog(e.getMessage());
					showToast(getResources().getString(R.string.gm_custom_invalid),Toast.LENGTH_LONG);
				}
			}
		} else if(viewId == R.id.btn_cheat_delete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// setCancelable(false) forces a choice. Yes passes cheatId to
			// NLoadJNI.sprGdJEXUqItcjOCZ and closes the activity; No only dismisses the dialog.
			builder.setMessage(getResources().getString(R.string.gm_cheats_delete_confirm)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NLoadJNI.sprGdJEXUqItcjOCZ(cheatId); // Delete Cheat
						finish();
						dialog.cancel();
					}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if(viewId == R.id.btn_cheat_edit_back) {
			finish();
		}
	}

	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// An instance restored while settings are uninitialized closes at once and reports result
		// code 4113 to the caller.
		if(!EmulatorSettings.initialized&&instance!=null){
			setResult(4113);
			finish();
			return;
		}
		// setTheme must run before setContentView for the theme to reach the inflated layout.
		if(DeviceUtils.isTelevision(this))
			setTheme(R.style.AppTvTheme);

		setContentView(R.layout.cheat_edit);
		ViewGroup layout = (ViewGroup) findViewById(R.id.cheat_edit_root);
		TypefaceUtil.applyTypeface(TypefaceUtil.getTypeface(getApplicationContext()), layout);
		findViewById(R.id.btn_cheat_edit_back).setOnClickListener(this);
		findViewById(R.id.btn_cheat_save).setOnClickListener(this);
		cheatNameField = (EditText)findViewById(R.id.cheat_name);
		cheatCodeField = (EditText)findViewById(R.id.cheat_code);
		cheatCodeField.setTypeface(Typeface.MONOSPACE);
		Bundle extras = getIntent().getExtras();
		// Extras are read without a null check, so the launching intent must carry them.
		cheatMode = extras.getInt("CheatMode");
		cheatId = -1;

		// A new custom cheat keeps cheatId -1, hides Delete and starts unchecked.
		if(cheatMode == 1) {// Custom Cheat
			((TextView)findViewById(R.id.cheat_edit_title)).setText(R.string.gm_cheats_add);
			findViewById(R.id.btn_cheat_delete).setVisibility(View.INVISIBLE);
			((CheckBox)findViewById(R.id.cb_custom_cheat_enable)).setChecked(false); // Disabled by default
			cheatNameField.setEnabled(true);
			cheatCodeField.setEnabled(true);
		}else { // Regular Cheat
			((TextView)findViewById(R.id.cheat_edit_title)).setText(R.string.gm_cheats_edit);
			findViewById(R.id.btn_cheat_delete).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_cheat_delete).setOnClickListener(this);
			cheatId = extras.getInt("CheatID");
			String cheatNameString = readCheatName(cheatId);
			// The native array is read as consecutive pairs, one "%08X %08X" line per pair, with
			// newlines only between lines. This is the same format parseCheatCodes accepts, and an
			// odd-length array would overrun at i + 1.
			int[] cheatDataArray = NLoadJNI.jfONtmRAYpODRLSGWV(cheatId);
			cheatNameField.setText(cheatNameString);
			((CheckBox)findViewById(R.id.cb_custom_cheat_enable)).setChecked(NLoadJNI.mcvPwDDczXNTOvVHbPcom(cheatId));

			if(cheatDataArray != null){
				for(int i = 0; i < cheatDataArray.length; i+=2) {
					cheatCodeField.append(String.format("%08X %08X", cheatDataArray[i], cheatDataArray[i+1]));
					if(i < cheatDataArray.length - 2)
						cheatCodeField.append("\n");
				}
			}

			// Regular cheats are read-only: the fields cannot take focus, the text is grey and the
			// soft keyboard stays hidden.
			cheatNameField.setFocusable(false);
			cheatNameField.setClickable(true);
			cheatNameField.setLongClickable(false);
			cheatCodeField.setFocusable(false);
			cheatCodeField.setClickable(true);
			cheatCodeField.setLongClickable(false);
			cheatNameField.setTextColor(Color.GRAY);
			cheatCodeField.setTextColor(Color.GRAY);
			cheatNameField.setInputType(0);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// The listener uses a Handler created here on the main thread, so controller callbacks
		// arrive on that thread.
		controller = Controller.getInstance(getApplicationContext());
		if (controller != null && ControllerBinder.bindController(controller, getApplicationContext())) {
			controller.setListener(this, new Handler());
		}
		axisHeld = false;
		keyFilter = KeyEventFilter.getInstance();
	}

	public void onDestroy() {
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	/* Controller Listener */

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent ev) {
		int action = ev.getAction();
		boolean down;
		if (action == KeyEvent.ACTION_DOWN) {
			down = true;
		} else {
			down = false;
		}
		int keyCode = ev.getKeyCode();

		int key = -1;
		// A maps to Enter and D-pad keys pass through. B goes straight to dispatchKeyEvent as Back
		// with the same down or up action, so it also passes through the key filter.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:		// controller button A
				key = KeyEvent.KEYCODE_ENTER;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:		// controller button B
				dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				key = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				key = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				key = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			default:
				break;
		}
		// Only presses are injected, and sendKeyDownUpSync sends a full down-up pair, so one press
		// yields one keystroke. It runs on a new thread because Instrumentation refuses
		// synchronous key injection from the main thread.
		if (key != -1 && down) {
			try {
				final int nkey = key;
				new Thread()	{
					public void run() {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync((byte)nkey);
					}
				}.start();
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public void onMotionEvent(MotionEvent ev) {
		int key = -1;

		float x = ev.getAxisValue(MotionEvent.AXIS_X);
		float y = ev.getAxisValue(MotionEvent.AXIS_Y);

		// Y is tested before X, so a diagonal such as x=0.8, y=0.6 gives Down. While the latch is
		// set, sliding from up to right without passing the centre sends nothing.
		if (y > 0.5f) {
			if (!axisHeld) {
				key = KeyEvent.KEYCODE_DPAD_DOWN;
				axisHeld = true;
			}
		} else if (y < -0.5f) {
			if (!axisHeld) {
				key = KeyEvent.KEYCODE_DPAD_UP;
				axisHeld = true;
			}
		} else if (x > 0.5f) {
			if (!axisHeld) {
				key = KeyEvent.KEYCODE_DPAD_RIGHT;
				axisHeld = true;
			}
		} else if (x < -0.5f) {
			if (!axisHeld) {
				key = KeyEvent.KEYCODE_DPAD_LEFT;
				axisHeld = true;
			}
		} else {
			axisHeld = false;
		}
		if(key != -1) {
			try {
				final int nkey = key;
				new Thread()	{
					public void run() {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync((byte)nkey);
					}
				}.start();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Controller state changes are ignored.
	 */
	@Override
	public void onStateEvent(StateEvent ev) {
	}

	@Override
	public void onPause() {
		// Controller
		if (controller != null)	{
			controller.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Controller
		if (controller != null)	{
			controller.onResume();
		}
		super.onResume();
	}
}
