/*
 * Lists the emulator's cheats, lets the user toggle, add, edit or clear them, and accepts input
 * from touch, TV remotes and a bound game controller. Each entry is a snapshot built from NLoadJNI
 * calls: a count, then an enabled flag and a name per index. Any change goes straight to NLoadJNI
 * and then the whole list is rebuilt. Changes also set cheatsChanged, which onDestroy reads to
 * make one final native call. Controller keys and stick moves become Android key events, so the
 * ListView's own focus handling does the navigation.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.free.dsemulatorv6.R;

import java.util.ArrayList;
import java.util.List;

public class CheatsActivity extends Activity implements android.view.View.OnClickListener, ControllerListener {

	/**
	 * Snapshot of one cheat: index is its position in the native list and is what toggle and edit
	 * calls use; name and enabled are copied at load time and go stale until the list is reloaded.
	 */
	private class CheatEntry {
		String name;
		int index;
		boolean enabled;
	}
		
	// Cheat Adapter (used to display ListView from Cheat-ArrayList)
	private final class CheatListAdapter extends BaseAdapter {
		private List<CheatEntry> entries;
		private Context context;
		private LayoutInflater inflater;
		
		// member variable used to save selected position
		private int selectedPosition;

		/**
		 * selectedPosition starts at -1, meaning no selection; refreshList builds a new adapter,
		 * so the TV-mode selection is lost after every reload.
		 */
		public CheatListAdapter(Context c, ListView v, List<CheatEntry> entries) {
			inflater = LayoutInflater.from(c);
			this.entries = entries;
			context = c;
			
			selectedPosition = -1;
		}
		
		/**
		 * Returns null while selectedPosition is -1; only the TV-mode item-selected listener ever
		 * sets a position.
		 */
		public Object getSelectedItem() {			
			if (selectedPosition>=0)
				return getItem(selectedPosition);			
			
			return null;
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;			
		}

		@Override
		public int getCount() {
			return entries == null ? 0 : entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries == null ? null : entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are inflated only when the ListView has no recycled view; the holder kept in
			// the tag avoids repeated findViewById lookups while scrolling.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cheat_custom_item, null);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tw_cheatname);
				holder.nameView.setTypeface(TypefaceUtil.getTypeface(context));
				holder.enabledView = (ImageView) convertView.findViewById(R.id.iv_cheatenabled);
				convertView.setTag(holder);				
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Text and icon are set on every call because a recycled row still shows the previous
			// row's values.
			holder.nameView.setText(entries.get(position).name);
						
			// draw a checkbox according to value						
			int id = entries.get(position).enabled ? R.drawable.cheat_1 : R.drawable.cheat_0;
			holder.enabledView.setBackgroundResource(id);

			return convertView;
		}

		private class ViewHolder {
			public TextView nameView;
			public ImageView enabledView;
		}
	}
	
	
	private Controller controller;
	/**
	 * Latch for the analog stick: set when a direction fires, cleared only when the stick returns
	 * inside the dead zone.
	 */
	private boolean dpadHeld;
	/**
	 * Set by every toggle, clear or editor return; read once in onDestroy.
	 */
	private boolean cheatsChanged;
	private KeyEventFilter keyRemapper;
	private boolean isTvMode;
    
	private ListView cheatList;
	
	/**
	 * Any exception from the native call yields an empty name, so a bad entry still shows as a
	 * blank row instead of aborting the load.
	 */
	private final String readCheatName(int id) {
		String name = "";
		try {
			name = new String(NLoadJNI.gTMUxHVxAkocuXLuRT(id));
		} catch (Exception e) {}
		return name;
	}

	/**
	 * Builds one entry per native index from 0 to count-1; with a count of 3 it makes entries 0, 1
	 * and 2, and with a count of 0 it returns an empty list.
	 */
	private final ArrayList<CheatEntry> loadCheatEntries() {
		
		final int cheats = NLoadJNI.pREGsfwVWOhrIMEowdJ();		
		ArrayList<CheatEntry> l = new ArrayList<CheatEntry>();		
		
		for (int i=0;i<cheats;i++) {
			CheatEntry c = new CheatEntry();
			c.index = i;
			c.enabled = NLoadJNI.mcvPwDDczXNTOvVHbPcom(i);
			c.name = readCheatName(i);						
			l.add(c);
		}
		
		return l;
	}
	
	/**
	 * A null selection opens the editor for a new cheat (mode 1, id 0, request 1); otherwise it
	 * edits selected.index (mode 2, request 2).
	 */
	private void openCheatEditor(CheatEntry selected) {
		
		Intent intent = new Intent(this, CheatEditActivity.class);		
		if (selected != null) {			
			intent.putExtra("CheatMode", 2);
			intent.putExtra("CheatID", selected.index);			
			startActivityForResult(intent,2);
		} else {
			intent.putExtra("CheatMode", 1);
			intent.putExtra("CheatID", 0);
			startActivityForResult(intent,1);	
		} 
	}
	
	/**
	 * Turns off each enabled cheat; the list is refreshed and marked changed only when at least
	 * one was on, so pressing it with all cheats off changes nothing.
	 */
	private void deselectAll() {
		// get number of cheats
		int checked = 0;
		final int cheats = NLoadJNI.pREGsfwVWOhrIMEowdJ();		

		for (int i=0;i<cheats;i++) {
			// get status of cheat
			if (NLoadJNI.mcvPwDDczXNTOvVHbPcom(i)) {
				// uncheck cheat
				NLoadJNI.uMmRuLAhXRTImpMeRUWld(i,false);
				checked++;
			}
		}

		if (checked>0) {
			cheatsChanged = true;
			refreshList();
		}

	}

	/**
	 * Rereads all entries from native state and swaps in a fresh adapter instead of patching the
	 * old one.
	 */
	private void refreshList() {
		
		cheatList = (ListView)findViewById(R.id.cheatpicker);
		ArrayList<CheatEntry> l = loadCheatEntries();
		CheatListAdapter adapter = new CheatListAdapter(this, cheatList, l);		
		cheatList.setAdapter(adapter);		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		
		// A null result from the filter means it consumed the event, so it is reported as handled
		// and not passed on.
		ev = keyRemapper.filter(ev);
		
		if (ev == null)
			return true;		
		else 
			return super.dispatchKeyEvent(ev);
	}
		
	/**
	 * Request and result codes are not checked, so even a cancelled editor marks the list as
	 * changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The editor may have added, changed or deleted a cheat.
		cheatsChanged = true;
		refreshList();		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

			case R.id.btn_cheats_deselect_all:
				deselectAll();			
				break;

			case R.id.btn_cheats_add:
				openCheatEditor(null);												
				break;

			case R.id.btn_cheats_back:
				finish();
				break;				
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// When the activity is recreated from saved state while EmulatorSettings is not
		// initialized, it returns result 0x1011 to its caller and closes before any native call.
		if (!EmulatorSettings.initialized && savedInstanceState != null) {
			this.setResult(0x1011);
			finish();
			return;
		}
		
		isTvMode = DeviceUtils.isTelevision(this);

		// The theme is applied before setContentView so that the inflated layout uses it.
		if (isTvMode) { 
			this.setTheme(R.style.AppTvTheme);
		}
		
		setContentView(R.layout.cheats_custom);
                
        ViewGroup parentLayout = (ViewGroup)findViewById(R.id.cheats_root);       
        TypefaceUtil.applyTypeface(TypefaceUtil.getTypeface(getApplicationContext()), parentLayout);
		
		cheatsChanged = false;
		
		// Generate ListView from ArrayList
		cheatList = (ListView) findViewById(R.id.cheatpicker);	
		ArrayList<CheatEntry> l = loadCheatEntries();			
		final CheatListAdapter adapter = new CheatListAdapter(this, cheatList, l);		
		cheatList.setAdapter(adapter);
		
		// A tap sends the inverse of the snapshot's enabled flag, then reloads so the icon shows
		// the new native state.
		cheatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CheatListAdapter ada = (CheatListAdapter)parent.getAdapter();
				CheatEntry entry = (CheatEntry)ada.getItem(position);

				NLoadJNI.uMmRuLAhXRTImpMeRUWld(entry.index, !entry.enabled);
				cheatsChanged = true;

				refreshList();

			}
		});

		// Returning true consumes the long press, so the item click (toggle) does not also fire.
		cheatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				CheatListAdapter ada = (CheatListAdapter)parent.getAdapter();
				CheatEntry entry = (CheatEntry)ada.getItem(position);

				openCheatEditor(entry);

				return true;
			}
		});	
		
		
		// On TV only the selection is tracked for the key menu in onKeyDown, and the deselect and
		// add buttons get no listener; touch devices use those buttons instead.
		if (isTvMode) {
			
			cheatList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
					CheatListAdapter ada = (CheatListAdapter)parent.getAdapter();
					ada.setSelectedPosition(position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			
		} else {
			findViewById(R.id.btn_cheats_deselect_all).setOnClickListener(this);
			findViewById(R.id.btn_cheats_add).setOnClickListener(this);			
		}
		
		findViewById(R.id.btn_cheats_back).setOnClickListener(this);		
		
		/// Initialize controller
		controller = Controller.getInstance(this.getApplicationContext());
		// The short-circuit avoids binding a null controller; the listener is attached only when
		// binding succeeds.
		boolean controllerInit = controller != null && ControllerBinder.bindController(controller,this.getApplicationContext());
		if (controllerInit) {		
			controller.setListener(this, new Handler());
		}
		
		dpadHeld = false;		
		keyRemapper = KeyEventFilter.getInstance();
	}

	@Override
	public void onDestroy() {
		
		// stop controller service on exit		
		if (controller!=null)
			controller.exit();

		// Many edits in one visit collapse into this single call at exit.
		if (cheatsChanged == true)
			NLoadJNI.cjxqgepptvvi(true);

		super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		int key = event.getKeyCode();
		
		// Button X or the key stored in EmulatorSettings.currentKeyMap[1] opens the cheat menu,
		// but only in TV mode.
		if (isTvMode && (key == KeyEvent.KEYCODE_BUTTON_X || key == EmulatorSettings.currentKeyMap[1])) {
			
			final CheatListAdapter adapter = (CheatListAdapter)cheatList.getAdapter();
			final CheatEntry selected = (CheatEntry)adapter.getSelectedItem();
			final String[] items = getResources().getStringArray(R.array.set_cheat_menu_tv);
			// The menu shrinks to fit the state: with no cheats only items[0]; with 3 cheats and
			// none selected items[0] and items[1]; with a selection, the whole array.
			final String[] actions = adapter.getCount()==0 ? new String[] { items[0] } : selected==null ? new String[] { items[0], items[1] } : items;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);		
			builder.setTitle(R.string.gm_cheats_menu_header).setItems(actions, new DialogInterface.OnClickListener() {
		           
		    	public void onClick(DialogInterface dialog, int which) {
            
		    			// The positions line up with the shortened arrays: 0 adds, 1 clears all, 2
		    			// edits the selected cheat.
		    			if (which==0)
		    				openCheatEditor(null);
		    			else if (which==1)
		    				deselectAll();
		    			else if (which==2)
		    				openCheatEditor(selected);
		    			
		    			dialog.dismiss();
		        	}});

			builder.create().show();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/// Controller Part <start>	
	public void onKeyEvent(com.bda.controller.KeyEvent ev) {
		
		// get and translate action and key-code
		final int action = ev.getAction() == KeyEvent.ACTION_DOWN ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;

		int key = ev.getKeyCode();
		
		// B becomes Back and is sent through dispatchKeyEvent (and so the key filter) on both down
		// and up; A becomes Enter; the d-pad passes unchanged; any other key is dropped as -1.
		switch (key) {
			case KeyEvent.KEYCODE_BUTTON_B:
				key = KeyEvent.KEYCODE_BACK;
				final KeyEvent b = new KeyEvent(action, key);			
				dispatchKeyEvent(b);
				return;			
			case KeyEvent.KEYCODE_BUTTON_A:
				key = KeyEvent.KEYCODE_ENTER;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:				
			case KeyEvent.KEYCODE_DPAD_LEFT:				
			case KeyEvent.KEYCODE_DPAD_RIGHT:				
			case KeyEvent.KEYCODE_DPAD_UP:
				break;
			default:
				key = -1;
				break;
		}
		
		// emulate android key input
		if (key != -1 && action == KeyEvent.ACTION_DOWN) {
			final int keyToSend = key;

			try {
		
				(new Thread() {
					public void run() {
						(new Instrumentation()).sendKeyDownUpSync((byte) keyToSend);
					}
				}).start();

			} catch (Exception ex) {
			}
		}
	}

	public void onMotionEvent(MotionEvent event) {
	
		// exit, if the controller is not connected
		if (controller != null && controller.getState(4) != 1)
			return;
		
		final float x = event.getAxisValue(MotionEvent.AXIS_X);
		final float y = event.getAxisValue(MotionEvent.AXIS_Y);

		int key = -1;
		
		// The Y axis is checked first, so x=0.8, y=0.7 gives DPAD_DOWN; positive y means down.
		// Each push fires one key until the stick comes back within ±0.5 on both axes.
		if (y > 0.5) {
			if (!dpadHeld) {
				key = KeyEvent.KEYCODE_DPAD_DOWN;
				dpadHeld = true;
			}
		} else if (y < -0.5) {
			if (!dpadHeld) {
				key = KeyEvent.KEYCODE_DPAD_UP;
				dpadHeld = true;
			}
		} else if (x > 0.5) {
			if (!dpadHeld) {
				key = KeyEvent.KEYCODE_DPAD_RIGHT;
				dpadHeld = true;
			}
		} else if (x < -0.5) {
			if (!dpadHeld) {
				key = KeyEvent.KEYCODE_DPAD_LEFT;
				dpadHeld = true;
			}
		} else {
			dpadHeld = false;
		}
		
		// emulate android key input
		if (key != -1) {
			final int keyToSend = key;

			try {
		
				(new Thread() {
					public void run() {
						(new Instrumentation()).sendKeyDownUpSync((byte) keyToSend);
					}
				}).start();

			} catch (Exception ex) {
			}
		}
	}

    // state events are ignored
    public void onStateEvent(StateEvent arg0) {}
	/// Controller Part <end>
    
	@Override
	public void onPause() {
		// listener callback pause
		if (controller!=null)
			controller.onPause();		
		super.onPause();
	}

	@Override
	public void onResume() {
		// listener callback resume
		if (controller!=null)
			controller.onResume();		
		super.onResume();
	}	
}
