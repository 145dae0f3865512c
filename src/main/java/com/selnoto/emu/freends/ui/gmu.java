/*
 * An in-game menu activity opens over the emulator and reports the user's choice back through
 * result codes: 4098 after a layout pick, 4102 after a game load, 4103 for back, reset and some
 * save-state returns, and 4105 after exit. Clicks and gamepad keys both end in onClick. Keys pass
 * first through KeyEventFilter and then GamepadController, which takes the same button ids and
 * calls finishWithResult on exit. Submenus are started for results, and onActivityResult uses the
 * request code to decide whether the menu closes, reappears or stays. Emulator state is changed
 * through NLoadJNI calls and shared statics on EmulatorSettings and MainActivity.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnoto.emu.cheateditor.CheatActivity;
import com.selnoto.emu.freends.NDSEmuActivity;
import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.SaveStateLoader;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.free.dsemulatorv6.R;
import com.selnoto.main.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class gmu extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Index from 0 to 4 into markerIds, matching the ML_ constants. It is loaded from
	 * EmulatorSettings in onCreate and saved again in selectLayout.
	 */
	private int selectedLayout;

	/**
	 * When true, a return from request 21 leaves the menu open. Request 16 sets it, while
	 * onCreate, the exit item and the layout dialog clear it.
	 */
	private boolean layoutChangePending;
	
	
	/**
	 * These values index markerIds, so their order must match that array: ML_p11 = 2 selects
	 * R.id.gm_layout_marker_p11.
	 */
	private static final int ML_ls11 = 0;
	private static final int ML_lsx1 = 1;
	private static final int ML_p11 = 2;
	private static final int ML_lsas = 3;
	private static final int ML_lsfs = 4;
	
	/**
	 * True on television devices. It is only passed to LayoutAdapter to choose the list shown in
	 * the layout dialog.
	 */
	private boolean useAltLayout;
	
	private static final int[] markerIds = {R.id.gm_layout_marker_ls11, R.id.gm_layout_marker_lsx1, 
		R.id.gm_layout_marker_p11, R.id.gm_layout_marker_lsas, R.id.gm_layout_marker_lsfs};
	
	// Application context.
	private Context appContext;	

	
	private GamepadController controller;
	private KeyEventFilter keyFilter;
	
	
	/**
	 * A single row of 16 focusable ids handed to GamepadController. btn_gm_back is not in it, so
	 * the back item can be reached only by touch or click.
	 */
	private static final int[][] buttonIds = {
			{
				R.id.btn_gm_changegame, R.id.btn_gm_loadstate, R.id.btn_gm_savestate, 
				R.id.btn_gm_managestate, R.id.btn_gm_cheats, R.id.btn_gm_owncheats, R.id.btn_gm_reset, R.id.btn_gm_settings,
				R.id.btn_gm_layout, R.id.btn_gm_help, R.id.btn_gm_exit,
				R.id.gm_layout_ls11, R.id.gm_layout_lsx1, R.id.gm_layout_lsas, R.id.gm_layout_lsfs,
				R.id.gm_layout_p11
			}
		};
	
	AdView adView;
	
	
	// ------------------------------------------------------------
	// function for returning to the main activity
	// ------------------------------------------------------------
	private void finishWithResult() {
		// Hands the original intent back with code 4103, the same code that reset and request 12
		// produce.
		setResult(4103, getIntent());
		finish();
	}
	
	
	// ------------------------------------------------------------
	// displays the layout marker on the correct option
	// ------------------------------------------------------------
	private void showLayoutMarker(int layout) {
		// Turn off markers first.
		for (int i = 0; i < markerIds.length; i++) {
			// Hides all five markers before one is shown, so at most one stays visible. A layout
			// outside 0 to 4 would throw on the lookup that follows.
			findViewById(markerIds[i]).setVisibility(View.INVISIBLE);	
		}
		
		// Turn on the correct one.
		findViewById(markerIds[layout]).setVisibility(View.VISIBLE);
	}
	
	// ------------------------------------------------------------
	// selects a new screen layout
	// ------------------------------------------------------------
	private void selectLayout(int newLayout) {
		// The choice is saved before finishing, so the caller can read the new layout when it
		// handles 4098.
		selectedLayout = newLayout;
		EmulatorSettings.saveScreenLayout(getApplicationContext(), selectedLayout);
		showLayoutMarker(selectedLayout);
		
		setResult(4098); // Signal for the screen relayout.
		finish();
	}
	
	
	// ------------------------------------------------------------
	// Trap key events and pass them through the key filter.
	// ------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Filter the key event first; a null result consumes it.
		KeyEvent filtered = keyFilter.filter(ev);
		// A null result from the filter swallows the key: returning true stops any other view or
		// handler from seeing it.
		if (filtered != null) {
			return super.dispatchKeyEvent(filtered);
		}
		else {
			return true;
		}
	}
	
	// ------------------------------------------------------------
	// process a menu action.
	// ------------------------------------------------------------
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		// Request codes: 2 is a game load, 3 the save-state menu, 16 the layout editor, 21 the
		// saving wait screen and 5 settings. No case handles 15, used by both cheat screens, so
		// their return leaves the menu as it is.
		switch (aRequestCode){
		case 2:
			// Only result 0x1005 (4101) with data loads a game. Any other result drops into case 3
			// below, because the break sits inside this if.
			if (aResultCode == 0x1005 && aData != null) {
					
					String gamePath = aData.getExtras().getString("GAMEPATH");
					int loadSlot = aData.getExtras().getInt("LOADSLOT");
					
					// Send NDS firmware settings.
					int nativeLanguage = (EmulatorSettings.firmwareLanguage & 0xFF) |
										 ((EmulatorSettings.firmwareColor & 0xFF) << 8) | 
									     ((EmulatorSettings.firmwareBdayMonth & 0xFF) << 16) | 
									     ((EmulatorSettings.firmwareBdayDay & 0xFF) << 24);
		
					// Each firmware field is masked to 8 bits and packed into its own byte. For
					// example, language 1, colour 2, month 3 and day 4 give 0x04030201.
					NLoadJNI.pwccdgglyssbxpxjvgq(EmulatorSettings.firmwareNick, nativeLanguage);
					
					// Apply the configured slot-2 type.
					EmulatorSettings.appliedSlot2Type = EmulatorSettings.activeSlot2Type;
					
					// Check the ROM before loading.
					SaveStateLoader.LoadResult result = SaveStateLoader.checkRom(this, gamePath);
					
					// -1 is passed when no custom clock applies. A custom clock is used only when
					// it is enabled and nonzero.
					long useClock = -1;
					if (EmulatorSettings.customClockEnable && EmulatorSettings.customClock!=0) {
						useClock = EmulatorSettings.customClock;
					}
					
					// READY and READY_FAILSAFE differ only in the third argument. The last game
					// path is stored only when the native load returns true, but the menu closes
					// with 4102 either way.
					if (result == SaveStateLoader.LoadResult.READY) {
						// Started.
						if ( NLoadJNI.drqviumzid(gamePath, loadSlot, false, useClock) ) {
							EmulatorSettings.setLastGamePath(gamePath, this.getApplicationContext());
						}
						setResult(4102, getIntent());
						finish();
					}
					else if (result == SaveStateLoader.LoadResult.READY_FAILSAFE) {
						// Failsafe.
						if ( NLoadJNI.drqviumzid(gamePath, loadSlot, true, useClock) ) {
							EmulatorSettings.setLastGamePath(gamePath, this.getApplicationContext());
						}
						setResult(4102, getIntent());
						finish();
					}
					else if (result == SaveStateLoader.LoadResult.NO_SPACE) {
						// The menu stays open after a ROM check failure: only a toast is shown
						// before the break.
						runOnUiThread(new Runnable() {
							@Override
							public void run(){
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_nospace), Toast.LENGTH_LONG).show();
							}
						});
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run(){
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_romgeneral), Toast.LENGTH_LONG).show();
							}
						});
					}
				break;
			}
			// Any other result is handled like the save state menu.
			
		case 3:
			// A 4102 return stores the chosen slot and flags a pending ad retry on MainActivity.
			// It then finishes without setting a result here.
			if (aResultCode == 4102 && aData != null) {
				MainActivity.pendingSlot = aData.getExtras().getInt("LOADSLOT");
				MainActivity.adState = 3;
				MainActivity.retryAdPending = true;
				finish();
			}
			else if (aResultCode == 4103) {
				setResult(4103, getIntent());
				finish();
			}
			else {
				// Undoes the setVisible(false) that onClick applies before opening the save-state
				// menu.
				setVisible(true);	
			}
			break;
		
		// Request 16 sets the flag and falls into the check below, so a layout editor return
		// always keeps the menu open.
		case 16:
			layoutChangePending = true;
			// Fall through.
		case 21:
			// A plain request 21 return closes the menu with 4105, the same result as an exit that
			// needs no waiting.
			if (!layoutChangePending) {
				setResult(4105, getIntent());

				finish();  // close the menu (don't keep it open)
			}
			break;
			
		case 12:
			setResult(4103, getIntent());
			finish();
			break;
			
		// Settings are applied whatever result SettingsActivity returns. The packed flags go to
		// native code first, then they are saved.
		case 5:
			// Send the packed settings flags.
			NLoadJNI.qadvctsmmwh(EmulatorSettings.packFlags());
			
			// Save settings
			EmulatorSettings.saveSettings(getApplicationContext());
			
			// Adjust autosave.
			switch (EmulatorSettings.autosaveMode) {
			// The autosave interval is given in seconds: mode 2 gives 5 * 60 = 300. Modes 0 and 1
			// send 0, and any other mode sends nothing.
			case 0:
			case 1:
				// No autosave...
				NLoadJNI.nlgxmazhnfowfsgojny( 0 );
				break;
			case 2:
				// 5 Minutes
				NLoadJNI.nlgxmazhnfowfsgojny( 5 * 60 );
				break;
			case 3:
				// 15 Minutes
				NLoadJNI.nlgxmazhnfowfsgojny( 15 * 60 );
				break;
			case 4:
				// 30 Minutes
				NLoadJNI.nlgxmazhnfowfsgojny( 30 * 60 );
				break;
			}
			break;
		}
		
	}
	
	
	
	// ------------------------------------------------------------
	// Onclick event - called when the user clicks a menu item.
	// ------------------------------------------------------------
	@Override
	public void onClick(View v) {
		Intent i;
		
		// See which item was selected.
		switch (v.getId()) {
		// Touchpad layout options.
			case R.id.gm_layout_p11:
				selectLayout(ML_p11);
				break;
			case R.id.gm_layout_lsas:
				selectLayout(ML_lsas);
				break;
			case R.id.gm_layout_lsfs:
				selectLayout(ML_lsfs);
				break;
			case R.id.gm_layout_ls11:
				selectLayout(ML_ls11);
				break;
			case R.id.gm_layout_lsx1:
				selectLayout(ML_lsx1);
				break;
		// Other options.
			case R.id.btn_gm_back:
				finishWithResult();
				break;
			// Saves settings, then closes the emulator activity and recreates MainActivity through
			// their static instances. It sets changeGameRequested and finishes this menu without a
			// result.
			case R.id.btn_gm_changegame:				
				EmulatorSettings.saveSettings(this);
				NDSEmuActivity.instance.finish();
				MainActivity.instance.recreate();

				MainActivity.changeGameRequested = true;
				finish();

				break;
			case R.id.btn_gm_help:
				Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.example.app"));
				startActivity(intent);
				break;
	
			case R.id.btn_gm_settings:
				i = new Intent(this, SettingsActivity.class);
				// Its return is handled by case 5, which pushes and saves the settings.
				startActivityForResult(i, 5);
				break;
			case R.id.btn_gm_layout:
				// The index of the chosen dialog row becomes the "LAYOUT" extra. The flag is
				// cleared before the editor returns, and case 16 sets it again.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.gm_layout_hdr)
					.setSingleChoiceItems(new LayoutAdapter(this, useAltLayout), -1, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(gmu.this, LayoutEditor.class);
							i.putExtra("LAYOUT", which);
							startActivityForResult(i, 16);
							layoutChangePending = false;

							dialog.dismiss();
						}
					});

				AlertDialog dialog = builder.create();
				dialog.show();
				break;
	
			case R.id.btn_gm_cheats:
				// Both cheat screens use request 15, which onActivityResult ignores.
				startActivityForResult(new Intent(this, CheatActivity.class), 15);
				break;
			case R.id.btn_gm_owncheats:
				startActivityForResult(new Intent(this, CheatsActivity.class), 15);
				break;
	
			case R.id.btn_gm_exit:
				// Settings are saved and the menu root hidden before the native check. If the
				// check returns true, the menu waits for SavingBusyActivity (request 21) to close
				// it; otherwise it closes at once with 4105.
				EmulatorSettings.saveSettings(getApplicationContext());
				findViewById(R.id.game_menu_root).setVisibility(View.INVISIBLE);
				// An earlier layout editor result must not keep the hidden menu open after request 21.
				layoutChangePending = false;
				if (NLoadJNI.gengfihm())
					startActivityForResult(new Intent(gmu.this, SavingBusyActivity.class), 21);
				else {
					setResult(4105, getIntent());
				
					finish();
				}

				break;
	
			// SAVEMENUTYPE is 0 for load, 1 for save and 2 for manage. The menu is hidden until
			// case 3 makes it visible again or finishes.
			case R.id.btn_gm_loadstate:
				i = new Intent(this, SaveStateActivity.class);
				i.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
				i.putExtra("SAVEMENUTYPE", 0);
				startActivityForResult(i, 3);
				setVisible(false);
				break;
			case R.id.btn_gm_savestate:
				i = new Intent(this, SaveStateActivity.class);
				i.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
				i.putExtra("SAVEMENUTYPE", 1);
				startActivityForResult(i, 3);
				setVisible(false);
				break;
			case R.id.btn_gm_managestate:
				i = new Intent(this, SaveStateActivity.class);
				i.putExtra("GAMEPATH", EmulatorSettings.lastGamePath);
				i.putExtra("SAVEMENUTYPE", 2);
				startActivityForResult(i, 3);
				setVisible(false);
				break;
				
				
			// Reset button.
			case R.id.btn_gm_reset:
				// Reset asks for confirmation first. On yes it resends the firmware values and the
				// slot-2 type before the native call, then closes with 4103.
				AlertDialog.Builder resetBuilder = new AlertDialog.Builder(this);
				resetBuilder.setMessage( getResources().getString(R.string.menu_reset_confirm) )
					.setCancelable(false)
					.setPositiveButton( getResources().getString(R.string.menu_yes), new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Send NDS firmware settings.
						int nativeLanguage = (EmulatorSettings.firmwareLanguage & 0xFF) |
											 ((EmulatorSettings.firmwareColor & 0xFF) << 8) | 
										     ((EmulatorSettings.firmwareBdayMonth & 0xFF) << 16) | 
										     ((EmulatorSettings.firmwareBdayDay & 0xFF) << 24);								
						NLoadJNI.pwccdgglyssbxpxjvgq(EmulatorSettings.firmwareNick, nativeLanguage);
						
						// Apply the configured slot-2 type.
						EmulatorSettings.appliedSlot2Type = EmulatorSettings.activeSlot2Type;
						
						NLoadJNI.kpmihwx();
						setResult(4103, getIntent());
						finish();
						dialog.cancel();
					}
				}).setNegativeButton( getResources().getString(R.string.menu_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	
				AlertDialog resetDialog = resetBuilder.create();
				resetDialog.show();
				break;
		}
	}

	
	// ------------------------------------------------------------
	// Called when the activity is created.
	// ------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set full-screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// This must be set before any layout dialog is built, because LayoutAdapter reads it.
		useAltLayout = DeviceUtils.isTelevision(this);
		
		// Set the menu layout.
		setContentView(R.layout.game_menu);

		// The ad view is destroyed again in onDestroy.
		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);


		ViewGroup fontLayout = (ViewGroup)findViewById(R.id.game_menu_root);
		
		// Set typeface for contents.
		TypefaceUtil.applyTypeface( TypefaceUtil.getTypeface(getApplicationContext()), fontLayout );

		// Lets the root take focus in touch mode, so key navigation still has a focused view.
		fontLayout.setFocusableInTouchMode(true);
		
		appContext = getApplicationContext();
		
		
		// The stored layout picks which marker shows when the menu opens.
		selectedLayout = EmulatorSettings.getScreenLayout(getApplicationContext());
		showLayoutMarker(selectedLayout);
		
		
        ((TextView) findViewById(R.id.btn_gm_changegame)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_loadstate)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_savestate)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_managestate)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_cheats)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_owncheats)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_reset)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_settings)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_layout)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_help)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_gm_exit)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.gm_layout_ls11)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.gm_layout_lsx1)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.gm_layout_p11)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.gm_layout_lsas)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.gm_layout_lsfs)).setOnClickListener(this);
        
        ((LinearLayout) findViewById(R.id.btn_gm_back)).setOnClickListener(this);
        
        // Default disabled options.
        if (MainActivity.findLatestSaveState(EmulatorSettings.lastGamePath) < 0) {
        	((TextView) findViewById(R.id.btn_gm_loadstate)).setEnabled(false);
        	((TextView) findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(R.color.item_big_disabled));
        }
        else {
        	((TextView) findViewById(R.id.btn_gm_loadstate)).setEnabled(true);
        	((TextView) findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(R.color.item_big));
        }

            // The gamepad exit path closes the menu the same way as the back item, with 4103.
            controller = new GamepadController(this, buttonIds, new ExitListener() {

                @Override
                public void onExit() {
                    finishWithResult();
                }
            });
            
            // dispatchKeyEvent dereferences keyFilter, so it must be set here before any key
            // arrives.
            keyFilter = KeyEventFilter.getInstance();

            // Starts each menu instance with no pending layout edit.
            layoutChangePending = false;
		
		
	}
	

	@Override
	public void onDestroy() {
		// Releases the gamepad controller and the ad view before the activity is torn down.
		controller.release();
		adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key code is read from the event, not from the parameter, and the controller's return
		// value decides whether the key was consumed.
		return controller.handleKeyDown(event.getKeyCode());
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return controller.handleKeyUp(event.getKeyCode());
	}

	@Override
	public void onPause() {
		// The controller is paused and resumed along with the activity's lifecycle.
		controller.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		controller.resume();
		super.onResume();
	}

	/**
	 * Recolours a pressed button and restores the colour on release. Returning false in every case
	 * lets the touch go on to normal click handling. Other actions, such as cancel, leave the
	 * pressed colour in place.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Store reference to new button.
		Button newButton = (Button)v;
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				newButton.setTextColor(0xFFFF6600);
				return false;
			case MotionEvent.ACTION_UP:
				newButton.setTextColor(0xFFFFFFFE);
				return false;
		}
		return false;
	}
}
