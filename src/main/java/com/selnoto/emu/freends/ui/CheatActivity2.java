/*
 * Shows the emulator core's cheats as an expandable list of folders and lets the user switch them
 * on and off by touch, TV remote or a bda game controller. buildCheatList reads folders and cheats
 * through NLoadJNI into CheatGroup and CheatItem objects, and CheatAdapter renders them. Each
 * toggle or expansion change is written straight back through NLoadJNI and recorded in
 * cheatsChanged or groupsChanged, which onDestroy reads to choose its final NLoadJNI call.
 * Controller stick and button input becomes standard key presses injected on worker threads, and
 * every key event passes through KeyEventFilter before normal dispatch.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

public class CheatActivity2 extends Activity implements View.OnClickListener, ControllerListener {

	private KeyEventFilter keyFilter;
	private Controller controller;
	/**
	 * Chooses the TV theme, white rather than black arrow icons, and whether deselect-all comes
	 * from the X button or the on-screen button.
	 */
	private boolean isTv;
	/**
	 * Both flags are cleared only in onCreate, so once set they stay set for the rest of the
	 * activity's life.
	 */
	private boolean cheatsChanged, groupsChanged;
 
	/**
	 * Any exception from the native call gives an empty name, so one bad entry cannot stop
	 * buildCheatList from building the rest.
	 */
	private final String getGroupName(int i) {
		try {
			return new String(NLoadJNI.tvuznhxtenumkgqxue(i));
		}
		catch (Exception e) {
			return "";
		}
	}

	private final String getGroupNote(int i) {
		try {
			return new String(NLoadJNI.nrlswhzjjywrqilxiy(i));
		}
		catch (Exception e) {
			return "";
		}
	}

	private final String getCheatName(int i) {
		try {
			return new String(NLoadJNI.zexidbwvipyu(i));
		}
		catch (Exception e) {
			return "";
		}
	}
	
	private final String getCheatNote(int i) {
		try {
			return new String(NLoadJNI.txqctqvuedge(i));
		}
		catch (Exception e) {
			return "";
		}
	}
		
		/**
		 * Makes one CheatGroup per core folder, then sorts each cheat into the folder whose index
		 * the core reports. Example with two folders and cheat parents 0, -1, 1, 5: folder 0 gets
		 * cheat 0, folder 1 gets cheat 2, and cheats 1 and 3 go to an extra assorted group with
		 * index 2.
		 */
		private final ArrayList<CheatGroup> buildCheatList() {
		int cheatIndex = 0;
		int groupIndex = 0;
			ArrayList<CheatGroup> groups = new ArrayList<CheatGroup>();
			ArrayList<CheatItem> assortedCheats = new ArrayList<CheatItem>();
			CheatGroup group, assortedGroup;

			int groupCount = NLoadJNI.sxwgvvhptqlechlgper();

		for (groupIndex = 0; groupIndex < groupCount; groupIndex++) {
			group = new CheatGroup();
				group.index = groupIndex;
			group.cheats = new ArrayList<CheatItem>();
			group.expanded = NLoadJNI.tlmpkdphxzrywbefrgstab(groupIndex);
			group.assorted = false;
			group.multi = NLoadJNI.xkyamuwfrokrewlwppaezbjbw(groupIndex);
			group.name = getGroupName(groupIndex);
			group.note = getGroupNote(groupIndex);

				if (!group.multi) // ensure the group notes indicate how this cheat can be turned on
					{
						if (group.note == null)
							group.note = "";
						// The suffix makes the note at least three characters long, so
						// getGroupView always shows it for single-choice folders, even when the
						// name lookup failed and gave an empty note.
						group.note += " - " + this.getResources().getString(R.string.gm_cheats_single);
					}
				// Inserting at groupIndex while counting up is the same as appending, so each real
				// folder's list position equals its group.index.
				groups.add(groupIndex, group);
				}

			int cheatCount = NLoadJNI.etazgniqrbizx();

			for (cheatIndex = 0; cheatIndex < cheatCount; cheatIndex++) { 
				CheatItem item = new CheatItem();
				item.enabled = NLoadJNI.bggoodpqstngdnu(cheatIndex);
			item.name = getCheatName(cheatIndex);
			item.note = getCheatNote(cheatIndex);
			item.index = cheatIndex;

				int cheatParentIndex = NLoadJNI.ruarrhfpomkdzzbp(cheatIndex);
			// Any parent index outside 0..groupCount-1, negative or too large, sends the cheat to
			// the assorted list rather than throwing.
			if (cheatParentIndex >= 0 && cheatParentIndex < groupCount)
				groups.get(cheatParentIndex).cheats.add(item);
			else
				assortedCheats.add(item);
				}

		// The assorted group exists only when some cheat had no valid folder; it is always last,
		// starts collapsed and allows several enabled cheats.
		if (assortedCheats.size() > 0) {
				assortedGroup = new CheatGroup();
				assortedGroup.index = groupCount;
				assortedGroup.cheats = assortedCheats;
				assortedGroup.expanded = false;
				assortedGroup.multi = true;
				assortedGroup.assorted = true;
				assortedGroup.name = this.getResources().getString(R.string.gm_cheats_assorted);
				assortedGroup.note = null;
				groups.add(groupCount, assortedGroup);
				}
			return groups;
		}
		
	private void showToast(final String msg, final int duration) {
		// Posting to the UI thread lets callers show a toast from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, duration).show();
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
 {
		// A null result from the filter means the event is swallowed: it is reported as handled
		// and never reaches the views.
		KeyEvent remappedEvent = keyFilter.filter(event);
		if (remappedEvent == null)
			return true;
		return super.dispatchKeyEvent(remappedEvent);
	}

	@Override
	public void onClick(View view) {

		ExpandableListView explv;
		CheatAdapter adapter;

		switch (view.getId()) {
			case R.id.btn_cheats_back:
			this.finish();
				break;
			case R.id.btn_cheats_deselect_all:

			int i;
			int groupCount;
			int cheatCount = NLoadJNI.etazgniqrbizx();

			// Clears every enabled cheat in the core, not only those in loaded rows.
			for (i = 0; i < cheatCount; i++) if (NLoadJNI.bggoodpqstngdnu(i)) {
						NLoadJNI.dbwwzebiluayiup(i, false);
				cheatsChanged = true;
					}

			// Because cheatsChanged is sticky, this rebuild also runs when an earlier toggle set
			// it, even if no cheat was enabled just now; all folders are collapsed in the core
			// first.
			if (cheatsChanged) {
				groupCount = NLoadJNI.sxwgvvhptqlechlgper();
				for (i = 0; i < groupCount; i++)
							NLoadJNI.rmbihaycvgzooedwcyvdef(i, false);

					explv = (ExpandableListView) findViewById(R.id.cheatpicker);
					// A fresh adapter built from the core replaces the old objects, whose enabled
					// and expanded fields are now stale.
					adapter = new CheatAdapter(this, explv, buildCheatList());
					explv.setAdapter (adapter);
				explv.setGroupIndicator(null);
					adapter.syncExpansion();
				}
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ExpandableListView explv;
		CheatAdapter adapter;

		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// ~ Check emulation is running
			if (!EmulatorSettings.initialized && savedInstanceState != null) {
				// Leaves with result code 4113 when the activity is being re-created from saved
				// state while EmulatorSettings is not initialized.
				this.setResult(4113);
				this.finish();
				return;
			}

		isTv = DeviceUtils.isTelevision(this);
		if (isTv) {
			// The theme has to be set before setContentView inflates the layout, or the views
			// would not pick it up.
			this.setTheme(R.style.AppTvTheme);
		} 
		this.setContentView(R.layout.cheats);
		ViewGroup container = (ViewGroup) findViewById(R.id.cheats_root);
		TypefaceUtil.applyTypeface(TypefaceUtil.getTypeface(this.getApplicationContext()), container);
		cheatsChanged = false;
		groupsChanged = false;

		explv = (ExpandableListView) findViewById(R.id.cheatpicker);
		adapter = new CheatAdapter(this, explv, buildCheatList());
		explv.setAdapter (adapter);
		explv.setGroupIndicator(null); // hide the group indicator arrow
		// restore folder state (expanded or collapsed)
		adapter.syncExpansion();

		explv.setOnGroupClickListener (new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				ImageView iv;
				CheatGroup group = (CheatGroup) ((CheatAdapter)parent.getExpandableListAdapter()).getGroup(groupPosition);
				// The list has not toggled yet, so the new state is the opposite of the current
				// one; returning false below lets the list do the expand or collapse itself.
				group.expanded = !explv.isGroupExpanded(groupPosition);
				// Assorted groups have no core folder, so their expansion is kept only in the Java
				// object.
				if (!group.assorted)
									NLoadJNI.rmbihaycvgzooedwcyvdef(group.index, group.expanded);
				groupsChanged = true;

				iv = (ImageView) view.findViewById(R.id.iv_expandicon);
				iv.setBackgroundResource(isTv ? 
						(group.expanded ? R.drawable.ic_expand_less_white_18dp  : R.drawable.ic_expand_more_white_18dp): 
							(group.expanded ? R.drawable.ic_expand_less_black_18dp  : R.drawable.ic_expand_more_black_18dp) 
								);
				return false;
			}
		});

		explv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				
				CheatAdapter adapter = (CheatAdapter)parent.getExpandableListAdapter();
				
				CheatItem  cheat = (CheatItem)adapter.getChild(groupPosition, childPosition);

				CheatGroup group = (CheatGroup)adapter.getGroup(groupPosition);
				int cheatsDisabled = 0;
				ImageView iv;

				// Example: A is enabled in a single-choice folder and B is clicked; A is switched
				// off with a toast and B is switched on. Clicking B again only turns B off,
				// leaving no cheat enabled.
				if (!group.multi) {
					// this is a group that only allows one enabled cheat at a time. walk the list and disable them all except for the cheat being selected.
					for (CheatItem c : group.cheats) {
						if (!c.equals(cheat)) {
							if (c.enabled) {
								c.enabled = false;
								NLoadJNI.dbwwzebiluayiup(c.index, false);
								cheatsDisabled++;
								}
							}
				}
						if (cheatsDisabled > 0) {
							showToast(CheatActivity2.this.getResources().getString(R.string.gm_cheats_ondisabled), Toast.LENGTH_LONG);
						}
					}

			// toggle this cheat that was clicked.
				cheat.enabled = !cheat.enabled;
				// Each change is sent to the core at once rather than saved up until the activity
				// closes.
				NLoadJNI.dbwwzebiluayiup(cheat.index, cheat.enabled);
				cheatsChanged = true;

				iv = (ImageView) view.findViewById(R.id.iv_cheatenabled);
				iv.setBackgroundResource(cheat.enabled ? R.drawable.cheat_1: R.drawable.cheat_0);
				// Redraws the other rows too, so cheats switched off in the loop above show their
				// new icon.
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		// add listeners to back and deselect all buttons
		findViewById(R.id.btn_cheats_back).setOnClickListener(this);
		// The deselect-all button gets no listener in TV mode, where onKeyDown handles deselect
		// instead.
		if (!isTv)
			findViewById(R.id.btn_cheats_deselect_all).setOnClickListener(this);

		controller = Controller.getInstance(getApplicationContext());
		if (controller != null) {
			// The listener is set only when binding succeeds; the Handler is made here, so
			// controller callbacks run on the main thread.
			if (ControllerBinder.bindController(controller, getApplicationContext())) {
				controller.setListener(this, new Handler());
			}
		}
		axisLatched = false;
		keyFilter = KeyEventFilter.getInstance();
	}
	
	/**
	 * cheatsChanged wins: the core gets true if any cheat was toggled, false if only folder
	 * expansion changed, and no call when neither happened.
	 */
	@Override
	public void onDestroy() {
		// ~ Shut down controller support. 
		if (controller != null)
			controller.exit();
		// ~ Flush cheat data if cheat had been changed
		if (cheatsChanged)
			NLoadJNI.cjxqgepptvvi(true);
		else if (groupsChanged)
			NLoadJNI.cjxqgepptvvi(false);
		super.onDestroy();
	}
	// Pause controller support
	@Override
	public void onPause()
 {
		// Controller support
		if (controller != null) controller.onPause();
			super.onPause();
	}
	// Resume controller support
	@Override
	public void onResume()
 {
		// Controller support
		if (controller != null) controller.onResume();
			super.onResume();
	}

	/**
	 * Set once a stick direction has produced a key press, and cleared only when both axes fall
	 * back within plus or minus 0.5, so holding the stick sends a single press.
	 */
	private boolean axisLatched;

	@Override
	public void onStateEvent (StateEvent event) {
		// Nothing to do here
	}
	
	/**
	 * Events are ignored unless a controller exists and controller.getState(4) reports 1.
	 */
	@Override
	public void onMotionEvent(MotionEvent event)
 {
	 // send axis events as down stroke once
			if (controller != null &&
					controller.getState(4) != 1)
				return;

	 // Vertical is checked before horizontal: axes (0.7, 0.9) give DPAD_DOWN. Moving straight from
	 // down to right sends nothing until the stick first returns to the centre.
	 float axisX0 = event.getAxisValue(MotionEvent.AXIS_X);
	 float axisY0 = event.getAxisValue(MotionEvent.AXIS_Y);
	 int keycode = -1;
	 if (axisY0 > 0.5f) { // Down key
	  if (!axisLatched) {keycode = KeyEvent.KEYCODE_DPAD_DOWN; axisLatched = true;}
	 } else if (axisY0 < -0.5f) { // Up key
	  if (!axisLatched) {keycode = KeyEvent.KEYCODE_DPAD_UP; axisLatched = true;}
	 } else if (axisX0 > 0.5f) { // Right key
	  if (!axisLatched) {keycode = KeyEvent.KEYCODE_DPAD_RIGHT; axisLatched = true;}
	 } else if (axisX0 < -0.5f) { // Left Key
	  if (!axisLatched) {keycode = KeyEvent.KEYCODE_DPAD_LEFT; axisLatched = true;}
	 } else {
	  axisLatched = false;
	 } 
	 if (keycode != -1) {
				try {
					final int key = keycode;
					// Instrumentation's synchronous key methods refuse to run on the main thread,
					// where these callbacks arrive, so the press goes through a new thread.
					Thread tr = new Thread() {
						@Override
						public void run() {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync((byte)key);
						}
					};
					tr.start();
				} catch (java.lang.SecurityException e) {
				} catch (Exception e) {
				}
	   }
	 }
	
	/**
	 * Maps controller buttons to Android key codes; unmapped buttons become -1 and are dropped.
	 */
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event)
 {
		int action;
		if (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN) {
			action = KeyEvent.ACTION_DOWN;
		} else {
			action = KeyEvent.ACTION_UP;
		}
		// remap controller keys to usual android keys 
		int keycode = event.getKeyCode();
		switch (keycode) {
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_UP:
				keycode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_DOWN:
				keycode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_LEFT:
				keycode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_DPAD_RIGHT:
			keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			case com.bda.controller.KeyEvent.KEYCODE_BUTTON_A:
			keycode = KeyEvent.KEYCODE_ENTER;
			break;
		case com.bda.controller.KeyEvent.KEYCODE_BUTTON_B:
			// B goes through this activity's own dispatchKeyEvent as a BACK event for both down
			// and up, so it passes the key filter and normal back handling.
			this.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
			return;
			default:
				keycode = -1;
		}
		// send the key to android as a TV remote event
		if (keycode != -1 && action == KeyEvent.ACTION_DOWN) {
				// sendKeyDownUpSync sends both down and up itself, so only the controller's down
				// action triggers it; otherwise every press would be injected twice.
				try {
					final int key = keycode;
					Thread tr = new Thread() {
						@Override
						public void run() {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync((byte)key);
						}
					};
					tr.start();
				} catch (java.lang.SecurityException e) {
				} catch (Exception e) {
		}
			}
		}

	/**
	 * In TV mode the X button or the key in EmulatorSettings.currentKeyMap[1] deselects all
	 * cheats; other keys take the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
 {
		final int key = event.getKeyCode();
		boolean consumed = true;
		// In TV mode the X button deselects all cheats
		if (this.isTv && (key == KeyEvent.KEYCODE_BUTTON_X || key == EmulatorSettings.currentKeyMap[1])) {
			int i;
			int groupCount;
			int cheatCount = NLoadJNI.etazgniqrbizx();

			for (i = 0; i < cheatCount; i++) {
				if (NLoadJNI.bggoodpqstngdnu(i)) {
					NLoadJNI.dbwwzebiluayiup(i, false);
					cheatsChanged = true;
				}
			}
			// If nothing was enabled and cheatsChanged was still false, the list is left as it is
			// but the key is still reported as consumed.
			if (cheatsChanged) {
				groupCount = NLoadJNI.sxwgvvhptqlechlgper();
				for (i = 0; i < groupCount; i++)
					NLoadJNI.rmbihaycvgzooedwcyvdef(i, false);
				ExpandableListView explv = (ExpandableListView) findViewById(R.id.cheatpicker);
				CheatAdapter adapter = new CheatAdapter(this, explv,
						buildCheatList());
				explv.setAdapter(adapter);
				explv.setGroupIndicator(null);
				adapter.syncExpansion();
				return true;
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Keeps a reference to the list view so syncExpansion can push each group's expanded field
	 * into it.
	 */
	private final class CheatAdapter extends BaseExpandableListAdapter {

		private List<CheatGroup> groups;
		private LayoutInflater inflater;
		private ExpandableListView listView;
		private Context context;

		public CheatAdapter (Context context, ExpandableListView lv, List<CheatGroup> groups) {
			inflater = LayoutInflater.from(context);
			this.groups = groups;
			listView = lv;
			this.context = context;
		}

		/**
		 * Must run after the adapter is set on the list; it makes the on-screen expansion match
		 * the state read from the core.
		 */
		public void syncExpansion() {
			for (int i = 0; i < this.getGroupCount(); i++) {
				if (groups.get(i).expanded)
					listView.expandGroup(i);
				else
					listView.collapseGroup(i);
			}
		}
	 
		/**
		 * A general purpose view holder.
		 * Useful to avoid the high cost of calling findViewById().
		 */
		private class ViewHolder {
			/** The view representing the title in the application group or child item. */
			public TextView title;
			public TextView note;
			/**
			 * Holds the enabled indicator in cheat rows and the expand arrow in folder rows.
			 */
			public ImageView icon;
		}

		@Override
		public Object getChild (int groupPosition, int childPosition) {
			return groups.get(groupPosition).cheats.get(childPosition);
		}

		@Override
		public long getChildId (int groupPosition, int childPosition) {
			// Ids are plain positions; with hasStableIds true they stay valid only because the
			// lists are never reordered, and each rebuild comes with a new adapter.
			return childPosition;
		}

		@Override
		public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			CheatItem item = groups.get(groupPosition).cheats.get(childPosition);

			ViewHolder holder;

				// A recycled view already carries its holder in its tag, so lookups and typeface
				// setup happen only when a row is first inflated.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.cheat_item, null);
				holder = new ViewHolder();			
				holder.title = (TextView) convertView.findViewById(R.id.tw_cheatname);
				holder.note = (TextView) convertView.findViewById(R.id.tw_cheatnote);
				holder.title.setTypeface(TypefaceUtil.getTypeface(context));
				holder.note.setTypeface(TypefaceUtil.getTypeface(context));
					holder.icon = (ImageView) convertView.findViewById(R.id.iv_cheatenabled);
				convertView.setTag(holder);
				} else {
				 holder = (ViewHolder) convertView.getTag ();}
				holder.title.setText(item.name);			
				holder.note.setText(item.note);
		
					int resId;
					resId = item.enabled ? R.drawable.cheat_1: R.drawable.cheat_0;
							holder.icon.setBackgroundResource(resId);
			return convertView;
		}

			@Override
			public int getChildrenCount(int groupPosition) {
				return(groups.get(groupPosition).cheats.size());
			}

			@Override
			public Object getGroup(int groupPosition) {
				return(groups.get(groupPosition));
			}

			@Override
			public int getGroupCount() {
				return groups.size();
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
		}

			@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			CheatGroup group = groups.get(groupPosition);

					 ViewHolder holder;

			if (convertView == null) {
					convertView = inflater.inflate(R.layout.cheat_folder, null);

						holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.tw_cheatfolder);
				holder.note = (TextView) convertView.findViewById(R.id.tw_cheatfoldernote);

				holder.title.setTypeface(TypefaceUtil.getTypeface(context));
				holder.note.setTypeface(TypefaceUtil.getTypeface(context));

						holder.icon = (ImageView) convertView.findViewById(R.id.iv_expandicon);

				convertView.setTag (holder);
					}
					else {
						 holder = (ViewHolder) convertView.getTag ();
					}
					holder.title.setText(group.name);
					holder.note.setText("");
					// Notes of one character or less are shown as blank, and the text is cleared
					// first so a recycled row keeps no old note.
					if (group.note != null && group.note.length() > 1) 
						holder.note.setText(group.note);

					int icon = isTv ? 
							(group.expanded ? R.drawable.ic_expand_less_white_18dp  : R.drawable.ic_expand_more_white_18dp): 
								(group.expanded ? R.drawable.ic_expand_less_black_18dp  : R.drawable.ic_expand_more_black_18dp) ;
					holder.icon.setBackgroundResource(icon);
			return convertView;
			}
		
			@Override
			public boolean hasStableIds() {
				return true;
			}
		
			@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
			}

		} // end of class CheatAdapter

	/**
	 * name and note are shown in the folder row; cheats keeps the core's order.
	 */
	private class CheatGroup {
		public String name;
		public String note;
		public List<CheatItem> cheats;
		public boolean expanded;
		public boolean multi; // true if several cheats of this group may be enabled at once
		public boolean assorted; // collects cheats without a valid folder; its state is not written to the core
		int index; // the index the core uses for this folder.
	}

	private class CheatItem {
		String name;
		String note;
		boolean enabled;
		/**
		 * The core's index for this cheat, used for every enable or disable call.
		 */
		int index;
	}
	
}
