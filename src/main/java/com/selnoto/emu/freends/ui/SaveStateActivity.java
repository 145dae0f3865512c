/*
 * Shows one game's save states as a list and lets the user load, save or manage them, depending on
 * the menu type in the launching intent. onCreate reads the intent and calls setupList, which
 * builds rows through listSaveSlots and loadSaveSlot, binds a SaveSlotAdapter and installs one
 * click handler per mode. The handlers share saveExists, iFreeSlot, selectedSlot and onDrive,
 * which must stay in step with the files in the config savestates directory whenever a slot is
 * written, copied or deleted. In manage mode a second ViewAnimator page shows one slot's details
 * and action buttons. Drive transfers go through DriveActivity, and their results return in
 * onActivityResult keyed by request codes 9 to 12. Controller and key input are turned into key
 * events that move through the list and the buttons.
 */
package com.selnoto.emu.freends.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.BiosChecker;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;
import com.selnoto.emu.freends.ui.hitarea.KeyEventFilter;
import com.selnoto.free.dsemulatorv6.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own buttons, to touch events on buttons and, through ControllerListener, to a
 * game controller.
 */
public class SaveStateActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ControllerListener
{
	/**
	 * Order of the detail-page buttons; focusIndex indexes this array and moveFocusNext and
	 * moveFocusPrevious step through it.
	 */
	private static final int slotButtonIds[] =
	{
		R.id.btn_state_play,
		R.id.btn_state_copy,
		R.id.btn_state_delete,
		R.id.btn_state_download,
		R.id.btn_state_upload
	};
	private Controller mController;
	/**
	 * Cached result of BiosChecker.checkBios, shared by all instances; -1 means not yet checked.
	 * Its bit values 2 and 1 are matched against a state file's flags in isCompatible.
	 */
	private static int iBiosFlags = -1;
	private KeyEventFilter keyMapper;
	/**
	 * One list row, read from a state file by loadSaveSlot or made up for the free slot or for a
	 * slot that exists only on the drive.
	 */
	private class SaveSlot
	{
		String dateText;
		/**
		 * 0–7 are the numbered slots, 8 the quick save and 9 the autosave, as slotLabel names
		 * them.
		 */
		int slot;
		/**
		 * Seconds of play; getView shows it as hh:mm:ss, so 3725 becomes 01:02:05.
		 */
		long playTime;
		/**
		 * False marks a file that is too short or whose stored length doesn't match; getView draws
		 * it as corrupted and the load handler ignores it.
		 */
		boolean valid;
		long fileSize;
		String path;
		String label;
		/**
		 * Milliseconds since the epoch; SlotComparator sorts on it, newest first.
		 */
		long modifiedTime;
		/**
		 * The word read at offset 52 of the state file.
		 */
		int flags;
		String version;
		Bitmap topImage;
		Bitmap bottomImage;
	}
	private boolean boAxisHeld, tvMode;
	/**
	 * menuType holds SAVEMENUTYPE; focusIndex is -1 until a detail button is focused with the
	 * D-pad.
	 */
	private int selectedSlot, focusIndex, menuType;
	/**
	 * Indexed by slot number 0–9; true when that slot's file exists on disk.
	 */
	private boolean[] saveExists = new boolean[10];
	private ListView slotList;
	private ViewAnimator vAnim;
	private String gamePath;
	/**
	 * Lowest numbered slot 0–7 with no file, or -1 when all eight exist; slots 8 and 9 are never
	 * chosen.
	 */
	private int iFreeSlot;
	/**
	 * Which slots the drive holds, one flag per slot (10), cleared whenever the manage list is
	 * set up and before each request-11 result is applied.
	 */
	private boolean[] onDrive = new boolean[10];
	/**
	 * Set when the manage list is built; when false, updateDetailPanel disables both drive
	 * buttons.
	 */
	private boolean networkConnected = false;
	/**
	 * Orders rows newest first, but puts the free slot's row before any row whose time differs
	 * from it.
	 */
	private final class SlotComparator implements Comparator
	{
		/**
		 * Equal times give 0, even for the free slot. Example: times 100 and 200 with neither slot
		 * free give 1 for (100, 200), so the newer row comes first.
		 */
		public int compareSlots(SaveSlot lhs, SaveSlot rhs)
		{
			int returnVal = -1;

			if (lhs.modifiedTime == rhs.modifiedTime)
				returnVal = 0;
			else
			{
				if (lhs.slot == iFreeSlot)
					return -1;

				if (rhs.slot == iFreeSlot)
					return 1;

				if (lhs.modifiedTime < rhs.modifiedTime)
					returnVal = 1;
			}

			return returnVal;
		}

		@Override
		public int compare(Object lhs, Object rhs)
		{
			SaveSlot lhss = (SaveSlot) lhs;
			SaveSlot rhss = (SaveSlot) rhs;
			return compareSlots(lhss, rhss);
		}
	}
	/**
	 * Backs the ListView with the list from listSaveSlots and changes it in place, so adds re-sort
	 * and removals notify the view.
	 */
	private class SaveSlotAdapter extends BaseAdapter
	{
		class ViewHolder
		{
			TextView dateView;
			TextView slotView;
			TextView infoView;
			ImageView bottomImage;
			ImageView topImage;
			ImageView driveView;
		}
		private LayoutInflater inflater;
		private List<SaveSlot> slots;
		private boolean tvMode;
		public SaveSlotAdapter(Context ctx, List<SaveSlot> slots, boolean tvMode)
		{
			// creates the layout inflater
			this.inflater = LayoutInflater.from(ctx);
			this.slots = slots;
			this.tvMode = tvMode;
		}

		/**
		 * Linear search by slot number; returns null when no row has it.
		 */
		public SaveSlot findSlot(int slot)
		{
			SaveSlot found = null;
			for (SaveSlot row : slots)
				if (row.slot == slot)
				{
					found = row;
					break;
				}

			return found;
		}

		public void sortSlots()
		{
			Collections.sort(slots, new SlotComparator());
		}

		/**
		 * Re-sorts after every add, so a copied or downloaded row lands in time order.
		 */
		public void addSlot(SaveSlot slot)
		{
			slots.add(slot);
			Collections.sort(slots, new SlotComparator());
			notifyDataSetChanged();
		}

		/**
		 * Removes the first row with that slot number; the view is notified even when none
		 * matched.
		 */
		public void removeSlot(int slotNum)
		{
			SaveSlot found = null;
			for (SaveSlot row : slots)
			{
				if (row.slot == slotNum)
				{
					found = row;
					break;
				}
			}

			if (found != null)
				slots.remove(found);

			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return slots.size();
		}

		@Override
		public Object getItem(int position)
		{
			return slots.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, so ids change when rows are re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Looks up the child views once per inflated row and reuses them through the view's
			// tag.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.state_view, null);

				holder = new ViewHolder();
				holder.topImage = (ImageView) convertView.findViewById(R.id.save_img_top);
				holder.bottomImage = (ImageView) convertView.findViewById(R.id.save_img_bottom);
				holder.dateView = (TextView) convertView.findViewById(R.id.save_date);
				holder.slotView = (TextView) convertView.findViewById(R.id.save_slot);
				holder.infoView = (TextView) convertView.findViewById(R.id.save_info);
				holder.driveView = (ImageView) convertView.findViewById(R.id.save_slot_drive_avail);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			SaveSlot slot = slots.get(position);
			String infoText = "";
			if (slot.valid)
			{
				// In save mode the free slot's placeholder row shows an add icon and the new-save
				// text instead of thumbnails.
				if ((menuType == 1) && (slot.slot == iFreeSlot))
				{
					holder.topImage.setImageResource(R.drawable.ic_menu_add);
					holder.bottomImage.setVisibility(ImageView.INVISIBLE);
					infoText = getResources().getString(R.string.sm_newsave);
				}
				else
				{
					holder.topImage.setImageBitmap(slot.topImage);
					holder.bottomImage.setImageBitmap(slot.bottomImage);
					holder.bottomImage.setVisibility(ImageView.VISIBLE);

					// Zero play time leaves the info text empty.
					if (slot.playTime > 0)
					{
						infoText = String.format("%s: %02d:%02d:%02d\n",
							getResources().getString(R.string.sm_state_played),
							slot.playTime / 3600,
							(slot.playTime / 60) % 60,
							(slot.playTime % 60));
					}
				}

				// Manage mode only: adds the drive icon and the size and version lines.
				if (menuType == 2)
				{
					holder.driveView.setVisibility(ImageView.VISIBLE);
					// Slots of 10 or more have no onDrive entry, so they show the not-on-drive
					// icon.
					if ((slot.slot >= 10) || (!onDrive[slot.slot]))
						holder.driveView.setImageResource(R.drawable.m_drive_avail_0);
					else
						holder.driveView.setImageResource(R.drawable.m_drive_avail_1);

					// Size in MiB with two decimals; 3145728 bytes gives 3.00MB.
					infoText = infoText + String.format("%s: %2.2fMB\n",
						getResources().getString(R.string.sm_state_size),
						(double) slot.fileSize / (1024.0d * 1024.0d));

					if (slot.version != null)
					{
						infoText = infoText
								+ getResources().getString(R.string.sm_state_version)
								+ ": "
								+ slot.version;
					}
				}
				else
					holder.driveView.setVisibility(ImageView.INVISIBLE);
			}
			else
			{
				// corrupted save state
				holder.topImage.setImageResource(R.drawable.ic_delete);
				// A reused row may have a visible bottom image from an earlier slot, so it is
				// hidden explicitly here.
				holder.bottomImage.setVisibility(ImageView.INVISIBLE);
				infoText = getResources().getString(R.string.sm_state_corrupted);
			}

			holder.slotView.setText(slot.label);
			holder.dateView.setText(slot.dateText);
			holder.infoView.setText(infoText);

			return convertView;
		}
	}
	/**
	 * Builds a row from a state file. Defaults are set first, so a failed thumbnail or field read
	 * still leaves a usable row; both failures are ignored. Returns null only for a null file.
	 */
	private SaveSlot loadSaveSlot(File f, int slot)
	{
		if (f != null)
		{
			SaveSlot savedGame = new SaveSlot();
			Date lastModified = new Date(f.lastModified());
			savedGame.path = f.getAbsolutePath();
			savedGame.modifiedTime = f.lastModified();
			savedGame.label = slotLabel(slot);
			savedGame.slot = slot;
			savedGame.dateText = formatDate(lastModified);
			savedGame.fileSize = f.length();
			savedGame.playTime = 0;
			savedGame.flags = 0;
			savedGame.version = null;
			savedGame.topImage = null;
			savedGame.bottomImage = null;
			// A file of 68 bytes or less can't hold the fields read below, so it starts invalid;
			// the length check further down may override this.
			savedGame.valid = f.length() > 68;
			try
			{
				// Two screens of 256x192 pixels; the arrays handed to xfldmuylxzmmexdnxrvt become
				// the two bitmaps.
				int[] topPixels = new int[256 * 192], bottomPixels = new int[256 * 192];
				NLoadJNI.xfldmuylxzmmexdnxrvt(f.getAbsolutePath(), topPixels, bottomPixels);
				Bitmap topBitmap = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
				Bitmap bottomBitmap = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
				// Thumbnails are 64x48 dp. At density 2 that is 128x96, below 256x192, so both
				// images are scaled and the full-size bitmaps recycled; at density 4 it is 256x192
				// and the full-size bitmaps are kept.
				int width = (int) ((64.0f * this.getResources().getDisplayMetrics().density));
				int height = (int) ((48.0f * this.getResources().getDisplayMetrics().density));
				if ((width < 256) || (height < 192))
				{
					savedGame.topImage = Bitmap.createScaledBitmap(topBitmap, width, height, true);
					savedGame.bottomImage = Bitmap.createScaledBitmap(bottomBitmap, width, height, true);
					topBitmap.recycle();
					bottomBitmap.recycle();
				}
				else
				{
					savedGame.topImage = topBitmap;
					savedGame.bottomImage = bottomBitmap;
				}
			}
			catch (Exception e)
			{
			}

			// Reads the first 68 bytes: a flags word at offset 36, play time at 44, the row flags
			// at 52, a version word at 56 and a length word at 64.
			try (DataInputStream dis = new DataInputStream(new FileInputStream(f)))
			{
				int flags = 0;
				dis.skipBytes(36);
				flags = DeviceUtils.reverseBytes(dis.readInt());
				dis.skipBytes(4);
				// Flag value 32 says the play-time field is filled; otherwise playTime stays 0.
				if ((flags & 32) != 0)
					savedGame.playTime = DeviceUtils.reverseBytes(dis.readInt());
				else
					dis.skipBytes(4);

				dis.skipBytes(4);
				savedGame.flags = DeviceUtils.reverseBytes(dis.readInt());
				int versionWord = dis.readInt();
				StringBuilder versionString = null;
				if (versionWord != 0)
				{
					// version string formatting
					versionString = new StringBuilder();
					versionString.append("r");
					versionString.append((versionWord >>> 0) & 0xff);
					versionString.append(".");
					versionString.append((versionWord >>> 8) & 0xff);
					versionString.append(".");
					versionString.append((versionWord >>> 16) & 0xff);
					versionString.append(".");
					versionString.append((versionWord >>> 24) & 0xff);
					versionString.append("a");
					// emulator version string
					savedGame.version = versionString.toString();
				}
				dis.skipBytes(4);
				// With flag value 1 the length word must equal the file size minus 68; a 1068-byte
				// file needs a stored length of 1000.
				if ((flags & 1) != 0)
					savedGame.valid = ((DeviceUtils.reverseBytes(dis.readInt()) + 68) == savedGame.fileSize);
			}
			catch (Exception e)
			{
			}

			return savedGame;
		}
		else
			return null;
	}
	/**
	 * The substring keeps the slash before the file name and drops the extension, so gamePath
	 * /roms/Game.nds and slot 3 give <configDir>/savestates//Game_3.dss. gamePath must contain a
	 * slash before its last dot.
	 */
	public static final String savePath(String gamePath, int slot)
	{
		return EmulatorSettings.getConfigDir()
				+ "/savestates/"
				+ gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf(".")) + "_"
				+ slot + ".dss";
	}
	/**
	 * Local time from the Date getters, as zero-padded year-month-day and a 24-hour clock.
	 */
	private String formatDate(Date date)
	{
		return String.format("%04d-%02d-%02d %02d:%02d:%02d",
				date.getYear() + 1900,
				date.getMonth() + 1,
				date.getDate(),
				date.getHours(),
				date.getMinutes(),
				date.getSeconds()
		);
	}
	/**
	 * Resets saveExists and iFreeSlot, then loads the autosave, the quick save and slots 0–7 in
	 * that order, recording the first missing numbered slot as free. After sorting, save mode puts
	 * a placeholder row for that slot, stamped with the current time, at the front. A null
	 * gamePath gives an empty list.
	 */
	private List<SaveSlot> listSaveSlots(String gamePath)
	{
		List<SaveSlot> saveSlots = new ArrayList<SaveSlot>();
		iFreeSlot = -1;
		for (int slot = 0; slot < saveExists.length; slot++)
			saveExists[slot] = false;
		if (gamePath != null)
		{
			String prefix = EmulatorSettings.getConfigDir()
								+ "/savestates/"
								+ gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."))
								+ "_";
			File autosaveFile = new File(prefix + 9 + ".dss");
			int savingSlot = NLoadJNI.xpfupxapwnacq();
			// Slot 9 is left out of the list while it is being saved, even if its file exists.
			if ((savingSlot != 9) && (autosaveFile.exists()))
			{
				saveSlots.add(loadSaveSlot(autosaveFile, 9));
				saveExists[9] = true;
			}
			File quickSaveFile = new File(prefix + 8 + ".dss");
			if (quickSaveFile.exists())
			{
				saveSlots.add(loadSaveSlot(quickSaveFile, 8));
				saveExists[8] = true;
			}
			// Only the first gap counts; with files for 0, 1 and 3 the free slot is 2.
			for (int slot = 0; slot < 8; slot++)
			{
				File f = new File(prefix + slot + ".dss");
				if (f.exists())
				{
					saveSlots.add(loadSaveSlot(f, slot));
					saveExists[slot] = true;
				}
				else if (iFreeSlot < 0)
					iFreeSlot = slot;
			}

			if (saveSlots.size() > 0)
			{
				Collections.sort(saveSlots, new SlotComparator());
			}

			// The placeholder is valid and has an empty path; getView draws it with the add icon
			// because its slot equals iFreeSlot.
			if ((menuType == 1) && (iFreeSlot >= 0))
			{
				SaveSlot newSave = new SaveSlot();
				Date currDate = new Date();
				newSave.version = "pb1.6.4.1";
				newSave.dateText = formatDate(currDate);
				newSave.modifiedTime = currDate.getTime();
				newSave.slot = iFreeSlot;
				newSave.label = slotLabel(newSave.slot);
				newSave.playTime = 0;
				newSave.fileSize = 0;
				newSave.path = "";
				newSave.bottomImage = null;
				newSave.topImage = null;
				newSave.valid = true;
				newSave.flags = 0;
				saveSlots.add(0, newSave);
				getResources().getDrawable(R.drawable.ic_menu_add);
			}
		}
		
		return saveSlots;
	}
	/**
	 * Updates a row in place after the running game was saved to it: current time, new 64x48
	 * thumbnails from the arrays passed to ghazaxrdnemilgve, and valid set true. If the thumbnail
	 * step throws, the old images and validity stay. The list is then scrolled to the top and
	 * re-sorted, so the new save moves to the front.
	 */
	private void refreshSavedRow(SaveSlotAdapter adapter, SaveSlot slot)
	{
		Date currDate = new Date();
		slot.dateText = formatDate(currDate);
		slot.modifiedTime = currDate.getTime();
		try
		{
			int[] topPixels = new int[256 * 192], bottomPixels = new int[256 * 192];
			NLoadJNI.ghazaxrdnemilgve(topPixels, bottomPixels);
			Bitmap topBitmap = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
			Bitmap bottomBitmap = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
			slot.topImage = Bitmap.createScaledBitmap(topBitmap, 64, 48, true);
			slot.bottomImage = Bitmap.createScaledBitmap(bottomBitmap, 64, 48, true);
			topBitmap.recycle();
			bottomBitmap.recycle();
			slot.valid = true;
		}
		catch (Exception e)
		{
		}
		slotList.scrollTo(0, 0);
		adapter.sortSlots();
		adapter.notifyDataSetChanged();
		showToast(getResources().getString(R.string.sm_saveok), Toast.LENGTH_SHORT);
	}
	/**
	 * Looks for a file of the game in EmulatorSettings.lastGamePath, not this activity's gamePath;
	 * false when there is no config dir or no last game.
	 */
	public static boolean slotExists(int slot)
	{
		if (EmulatorSettings.getConfigDir() == null)
			return false;
		File saveFolder = new File(EmulatorSettings.getConfigDir() + "/savestates");
		if (saveFolder.exists() && (EmulatorSettings.lastGamePath != null))
		{
			String savePath = EmulatorSettings.lastGamePath.substring(EmulatorSettings.lastGamePath.lastIndexOf("/"),
																	EmulatorSettings.lastGamePath.lastIndexOf("."))
																	+ "_"
																	+ slot
																	+ ".dss";
			File f = new File(saveFolder.getAbsolutePath() + "/" + savePath);
			return f.exists();
		}
		else
			return false;
	}
	/**
	 * A file passes when its flags can be read and, for each BIOS flag bit (values 1 and 2) that
	 * is set, the file has the same bit. Example: iBiosFlags 3 and file flags 1 fail on bit value
	 * 2.
	 */
	public static boolean isCompatible(File f)
	{
		if (iBiosFlags < 0)
			iBiosFlags = BiosChecker.checkBios();

		int flags = readFlags(f);
		if (flags < 0)
			return false;
		else if ((iBiosFlags & 2) != 0)
			if ((flags & 2) == 0)
				return false;

		if ((iBiosFlags & 1) != 0)
			if ((flags & 1) == 0)
				return false;

		return true;
	}
	/**
	 * Returns bits 2 and 3 of the byte at offset 36 as 0–3, so byte 0x0C gives 3; -1 when the file
	 * can't be opened or skipped.
	 */
	private static int readFlags(File f)
	{
		int returnVal = -1;
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream(new FileInputStream(f));
			dis.skipBytes(36);
			returnVal = (dis.read() >>> 2) & 3;
		}
		catch (Exception e)
		{
			return -1;
		}
		try
		{
			dis.close();
		}
		catch (Exception e)
		{
		}

		return returnVal;
	}
	/**
	 * Loads only compatible states. The slot is stored as the last slot and returned to the caller
	 * as LOADSLOT with result 4102, after a confirm dialog when loadNeedsConfirm is set; otherwise
	 * a BIOS error toast is shown.
	 */
	private void loadGame(String savePath)
	{
		if (isCompatible(new File(savePath)))
		{
			if (EmulatorSettings.loadNeedsConfirm)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.ui_loadconfirm))
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
								getIntent().putExtra("LOADSLOT", selectedSlot);
								setResult(4102, getIntent());
								finish();
								dialog.cancel();
							}
						})
					.setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
				getIntent().putExtra("LOADSLOT", selectedSlot);
				setResult(4102, getIntent());
				finish();
			}
		}
		else
			showToast(getResources().getString(R.string.sm_bioserror), Toast.LENGTH_LONG);
	}

	/**
	 * Posts to the UI thread, so callers on any thread can use it.
	 */
	private void showToast(final String toast, final int toastLength)
	{
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), toast, toastLength).show();
			}
		});
	}
	/**
	 * True only for an active network that reports connected; any exception counts as offline.
	 */
	private boolean isNetworkConnected()
	{
		boolean returnVal = false;
		try
		{
			ConnectivityManager connectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null)
			{
				if (info.isConnected())
					returnVal = true;
			}
		}
		catch (Exception e)
		{
		}
		
		return returnVal;
	}
	/**
	 * Like slotExists, but the file must also pass isCompatible; lastGamePath must be set.
	 */
	public static boolean slotFileExists(int slot)
	{
		File saveFolder = new File(EmulatorSettings.getConfigDir() + "/savestates");
		if (saveFolder.exists())
		{
			String savePath = EmulatorSettings.lastGamePath.substring(EmulatorSettings.lastGamePath.lastIndexOf("/"),
				EmulatorSettings.lastGamePath.lastIndexOf("."))
				+ "_" + slot + ".dss";
			File f = new File(saveFolder.getAbsolutePath() + "/" + savePath);
			return (f.exists() && isCompatible(f));
		}
		else
			return false;
	}
	/**
	 * Copies the selected slot's file into the free slot and adds a row for it, reusing the
	 * source's thumbnails and header fields but stamping the current time. Nothing happens when
	 * the slot has no file; a toast reports when no slot is free.
	 */
	private void copySlot(int slot)
	{
		if (saveExists[slot])
		{
			if (iFreeSlot < 0)
			{
				showToast(getResources().getString(R.string.sm_sloterror), Toast.LENGTH_LONG);
				return;
			}
			else
			{
				SaveSlotAdapter adapter = (SaveSlotAdapter) slotList.getAdapter();
				// The source row is selectedSlot's; the only caller passes selectedSlot as slot,
				// so both name the same file.
				SaveSlot slotToCopy = adapter.findSlot(selectedSlot);
				SaveSlot destSlot = new SaveSlot();
				destSlot.slot = iFreeSlot;
				String prefix = EmulatorSettings.getConfigDir()
										+ "/savestates/"
										+ gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."))
										+ "_";
				destSlot.path = prefix + iFreeSlot + ".dss";
				destSlot.label = slotLabel(iFreeSlot);
				destSlot.bottomImage = slotToCopy.bottomImage;
				destSlot.topImage = slotToCopy.topImage;
				destSlot.playTime = slotToCopy.playTime;
				destSlot.fileSize = slotToCopy.fileSize;
				destSlot.version = slotToCopy.version;
				destSlot.valid = slotToCopy.valid;
				destSlot.flags = slotToCopy.flags;
				File src = new File(slotToCopy.path);
				File dst = new File(destSlot.path);
				if (DeviceUtils.copyFile(src, dst))
				{
					Date currDate = new Date();
					destSlot.dateText = formatDate(currDate);
					destSlot.modifiedTime = currDate.getTime();
					selectedSlot = iFreeSlot;
					EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
					saveExists[selectedSlot] = true;
					// The next free slot is searched only above the one just used, up to 7:
					// iFreeSlot 2, with slot 3 present and 4 missing, gives 4.
					int nextSlot = iFreeSlot + 1;
					iFreeSlot = -1;
					for (int i = nextSlot; i < 8; i++)
					{
						if (!new File(prefix + i + ".dss").exists())
						{
							iFreeSlot = i;
							break;
						}
					}
					// The row is added only after the file copy succeeds; on failure state and
					// list stay as they were.
					slotList.scrollTo(0, 0);
					adapter.addSlot(destSlot);
					showToast(getResources().getString(R.string.sm_copyok), Toast.LENGTH_SHORT);
				}
			}
		}
	}
	/**
	 * Asks DriveActivity, with action 0, which slots the drive holds; the answer arrives as
	 * request 11.
	 */
	private void checkDriveUpdate()
	{
		startActivityForResult(new Intent(this, DriveActivity.class).putExtra("DRIVEACTION", (byte)0).putExtra("GAMEPATH", gamePath), 11);
	}
	/**
	 * Deletes a slot file named after lastGamePath. On success it clears saveExists and makes the
	 * slot the free one when it is 0–7 and below the current free slot. Removing the row is left
	 * to the caller.
	 */
	private void deleteSlot(int slot)
	{
		if (saveExists[slot])
		{
			String savePath = EmulatorSettings.lastGamePath.substring(EmulatorSettings.lastGamePath.lastIndexOf("/"),
				EmulatorSettings.lastGamePath.lastIndexOf("."))
				+ "_" + slot + ".dss";
			File f = new File(EmulatorSettings.getConfigDir() + "/savestates/" + savePath);
			if (f.exists())
			{
				if (f.delete())
				{
					saveExists[slot] = false;
					showToast(getResources().getString(R.string.sm_deleteok), Toast.LENGTH_SHORT);
					if ((slot != 9) && (slot != 8) && ((iFreeSlot < 0) || (slot < iFreeSlot)))
					{
						iFreeSlot = slot;
					}
				}
			}
		}
	}
	/**
	 * 9 is the autosave and 8 the quick save; numbered slots are shown one-based, so slot 0 is
	 * "Slot 1".
	 */
	public static final String slotLabel(int slot)
	{
		String returnVal = null;

		if (slot == 9)
			returnVal = "Autosave";
		else if (slot == 8)
			returnVal = "Quick-Save";
		else
			returnVal = "Slot " + (slot + 1);

		return returnVal;
	}
	/**
	 * Saves the running game to selectedSlot. Runs before refreshSavedRow in both save paths, so
	 * saveExists and iFreeSlot already count the slot as used. When the free slot is consumed,
	 * the next unused slot above it among 0–7 becomes free.
	 */
	private void saveSelectedSlot()
	{
		EmulatorSettings.saveLastSlot(getApplicationContext(), selectedSlot);
		NLoadJNI.mjyyfodtn(selectedSlot, false);
		saveExists[selectedSlot] = true;
		if (selectedSlot == iFreeSlot)
		{
			String prefix = EmulatorSettings.getConfigDir()
									+ "/savestates/"
									+ gamePath.substring(gamePath.lastIndexOf("/"), gamePath.lastIndexOf("."))
									+ "_";
			int nextSlot = iFreeSlot + 1;
			iFreeSlot = -1;
			for (int i = nextSlot; i < 8; i++)
			{
				if (!new File(prefix + i + ".dss").exists())
				{
					iFreeSlot = i;
					break;
				}
			}
		}
		if (!EmulatorSettings.savestateWarningShown)
			EmulatorSettings.savestateWarningShown = true;
	}
	/**
	 * Sets the detail page's buttons, colors and images for selectedSlot. Drive buttons need a
	 * network; download also needs the slot on the drive, and upload a local file. Delete, copy
	 * and play need a local file, which also supplies the thumbnails; without one, both images are
	 * a black 4x4 placeholder.
	 */
	private void updateDetailPanel()
	{
		int iBtnTextEn = getResources().getColor(R.color.item_big);
		int iBtnTextDis = getResources().getColor(R.color.item_big_disabled);
		// The TV theme has its own enabled and disabled text colors.
		if (tvMode)
		{
			iBtnTextEn = getResources().getColor(R.color.item_big_tv);
			iBtnTextDis = getResources().getColor(R.color.item_big_disabled_tv);
		}
		if (networkConnected)
		{
			if (onDrive[selectedSlot])
			{
				findViewById(R.id.btn_state_download).setEnabled(true);
				((TextView)findViewById(R.id.btn_state_download)).setTextColor(iBtnTextEn);
				((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_1);
			}
			else
			{
				findViewById(R.id.btn_state_download).setEnabled(false);
				((TextView)findViewById(R.id.btn_state_download)).setTextColor(iBtnTextDis);
				((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
			}
			if (saveExists[selectedSlot])
			{
				findViewById(R.id.btn_state_upload).setEnabled(true);
				((TextView)findViewById(R.id.btn_state_upload)).setTextColor(iBtnTextEn);
			}
			else
			{
				findViewById(R.id.btn_state_upload).setEnabled(false);
				((TextView)findViewById(R.id.btn_state_upload)).setTextColor(iBtnTextDis);
			}
		}
		else
		{
			findViewById(R.id.btn_state_upload).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_upload)).setTextColor(iBtnTextDis);
			findViewById(R.id.btn_state_download).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_download)).setTextColor(iBtnTextDis);
			((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).setImageResource(R.drawable.m_drive_avail_0);
		}
		if (saveExists[selectedSlot])
		{
			findViewById(R.id.btn_state_delete).setEnabled(true);
			((TextView)findViewById(R.id.btn_state_delete)).setTextColor(iBtnTextEn);
			findViewById(R.id.btn_state_copy).setEnabled(true);
			((TextView)findViewById(R.id.btn_state_copy)).setTextColor(iBtnTextEn);
			findViewById(R.id.btn_state_play).setEnabled(true);
			((TextView)findViewById(R.id.btn_state_play)).setTextColor(iBtnTextEn);
			try
			{
				// Full-size 256x192 images for the detail page, not scaled down.
				int[] topPixels = new int[256 * 192], bottomPixels = new int[256 * 192];
				String savePath = savePath(gamePath, selectedSlot);
				NLoadJNI.xfldmuylxzmmexdnxrvt(savePath, topPixels, bottomPixels);
				Bitmap topBitmap = Bitmap.createBitmap(topPixels, 256, 192, Bitmap.Config.ARGB_8888);
				Bitmap bottomBitmap = Bitmap.createBitmap(bottomPixels, 256, 192, Bitmap.Config.ARGB_8888);
				((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(topBitmap);
				((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(bottomBitmap);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			findViewById(R.id.btn_state_delete).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_delete)).setTextColor(iBtnTextDis);
			findViewById(R.id.btn_state_copy).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_copy)).setTextColor(iBtnTextDis);
			findViewById(R.id.btn_state_play).setEnabled(false);
			((TextView)findViewById(R.id.btn_state_play)).setTextColor(iBtnTextDis);
			int[] emptyImage = new int[]
				{
					Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
					Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
					Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
					Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
				};
			Bitmap placeHolder = Bitmap.createBitmap(emptyImage, 4, 4, Bitmap.Config.ARGB_8888);
			((ImageView)findViewById(R.id.save_img_top_detail)).setImageBitmap(placeHolder);
			((ImageView)findViewById(R.id.save_img_bottom_detail)).setImageBitmap(placeHolder);
		}
	}
	/**
	 * Returns the animator to the list page with fade animations, builds the adapter and attaches
	 * the click handler for the current mode.
	 */
	private void setupList(int menuType)
	{
		Animation inAnim = null;
		Animation outAnim = null;

		vAnim = (ViewAnimator) findViewById(R.id.state_animator);
		inAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		outAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		vAnim.setInAnimation(inAnim);
		vAnim.setOutAnimation(outAnim);
		vAnim.setDisplayedChild(0);

		slotList = (ListView) findViewById(R.id.state_list);

		SaveSlotAdapter adapter = new SaveSlotAdapter(getApplicationContext(), listSaveSlots(gamePath), tvMode);
		slotList.setAdapter(adapter);

		// On API 21 and later, touch devices lift the selected row to elevation 4 and flatten all
		// other visible rows.
		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			if (!tvMode)
			{
				slotList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						for (int i = 0; i < slotList.getChildCount(); i++)
						{
							View listChild = slotList.getChildAt(i);
							if (listChild != null)
							{
								listChild.setElevation(0.0f);
							}
						}

						if (view != null)
						{
							view.setElevation(4.0f);
						}
					}

					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{
						for (int i = 0; i < slotList.getChildCount(); i++)
						{
							View listChild = slotList.getChildAt(i);
							if (listChild != null)
							{
								listChild.setElevation(0.0f);
							}
						}
					}
				});
			}
		}
		switch (this.menuType)
		{
			case 0:
				((TextView) findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.sm_load));
				findViewById(R.id.state_drive).setVisibility(View.INVISIBLE);
				slotList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						ListView slotList = (ListView) parent;
						SaveSlotAdapter adapter = (SaveSlotAdapter)slotList.getAdapter();
						SaveSlot slot = (SaveSlot)adapter.getItem(position);

						// Corrupted rows are ignored in load mode.
						if (slot.valid)
						{
							selectedSlot = slot.slot;
							loadGame(slot.path);
						}
					}
				});
				break;
			case 1:
				((TextView) findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.sm_save));
				findViewById(R.id.state_drive).setVisibility(View.INVISIBLE);
				slotList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						ListView slotList = (ListView) parent;
						final SaveSlotAdapter adapter = (SaveSlotAdapter)slotList.getAdapter();
						final SaveSlot slot = (SaveSlot)adapter.getItem(position);
						selectedSlot = slot.slot;
						// Asks before overwriting only when a file exists; the free slot's
						// placeholder row saves at once.
						if (EmulatorSettings.overwriteNeedsConfirm && saveExists[slot.slot])
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(SaveStateActivity.this);
							builder.setMessage(getResources().getString(R.string.ui_overwrite))
									.setCancelable(false)
									.setPositiveButton(getResources().getString(R.string.menu_yes), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// saveSelectedSlot runs before refreshSavedRow so
											// saveExists and iFreeSlot are updated before the list
											// re-sorts.
											saveSelectedSlot();
											refreshSavedRow(adapter, slot);
											dialog.cancel();
										}
									}).setNegativeButton(getResources().getString(R.string.menu_no), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
						else
						{
							saveSelectedSlot();
							refreshSavedRow(adapter, slot);
						}
					}
				});
				break;
			case 2:
				// Read once per list setup.
				networkConnected = isNetworkConnected();
				((TextView) findViewById(R.id.title_statemenu)).setText(getResources().getString(R.string.sm_manage));
				// Cleared so every drive icon starts as absent until request 11 returns.
				for (int i = 0; i < onDrive.length; i++)
					onDrive[i] = false;
				if (networkConnected)
				{
					findViewById(R.id.state_drive).setVisibility(View.VISIBLE);
					findViewById(R.id.btn_state_driveupdate).setOnClickListener(this);
					if (EmulatorSettings.autoCheckDrive)
						checkDriveUpdate();
				}
				else
					findViewById(R.id.state_drive).setVisibility(View.INVISIBLE);

				slotList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						ListView slotList = (ListView) parent;
						final SaveSlotAdapter adapter = (SaveSlotAdapter)slotList.getAdapter();
						final SaveSlot slot = (SaveSlot)adapter.getItem(position);
						
						// Valid rows open the detail page with the row's texts copied over;
						// invalid rows offer deletion instead.
						if (slot.valid)
						{
							selectedSlot = slot.slot;
							updateDetailPanel();
							CharSequence slotText = ((TextView) view.findViewById(R.id.save_slot)).getText();
							CharSequence dateText = ((TextView) view.findViewById(R.id.save_date)).getText();
							CharSequence infoText = ((TextView) view.findViewById(R.id.save_info)).getText();
							((TextView) findViewById(R.id.save_slot_detail)).setText(slotText);
							((TextView) findViewById(R.id.save_date_detail)).setText(dateText);
							((TextView) findViewById(R.id.save_info_detail)).setText(infoText);
							findViewById(R.id.state_drive).setVisibility(View.INVISIBLE);
							// Page 1, the detail panel, is shown 250 ms after the click.
							vAnim.postDelayed(new Runnable()
							{
								public void run()
								{
									vAnim.setDisplayedChild(1);
								}
							}, 250);
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(SaveStateActivity.this);
							builder.setMessage(getResources().getString(R.string.menu_del_confirm))
									.setCancelable(false)
									.setPositiveButton("Yes", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// Deletes the file first, then drops its row from the
											// list.
											deleteSlot(slot.slot);
											adapter.removeSlot(slot.slot);
											dialog.cancel();
										}
									})
									.setNegativeButton("No", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});

				// The detail-page buttons are only wired in manage mode.
				findViewById(R.id.btn_state_download).setOnClickListener(this);
				findViewById(R.id.btn_state_upload).setOnClickListener(this);
				findViewById(R.id.btn_state_delete).setOnClickListener(this);
				findViewById(R.id.btn_state_copy).setOnClickListener(this);
				findViewById(R.id.btn_state_play).setOnClickListener(this);
				break;
		}
	}
	/**
	 * Moves focusIndex forward, wrapping, to the next enabled detail button, trying each button
	 * once; if none is enabled it stays. From -1 it tries index 0, the play button, first. The
	 * focus shows as selection with elevation on API 21 and later, otherwise as pressed state.
	 */
	private void moveFocusNext()
	{
		int nextFocus = focusIndex + 1;
		for (int i = 0; i < slotButtonIds.length; i++)
		{
			if (nextFocus >= slotButtonIds.length)
				nextFocus = 0;

			View focusTest = findViewById(slotButtonIds[nextFocus]);
			if (focusTest != null)
			{
				if (focusTest.isEnabled())
				{
					focusIndex = nextFocus;
					break;
				}
			}
			nextFocus++;
		}
		for (int i = 0; i < slotButtonIds.length; i++)
		{
			View b = findViewById(slotButtonIds[i]);
			if (Build.VERSION.SDK_INT >= 21)
			{
				b.setSelected((i == focusIndex));
				b.setElevation((i == focusIndex) ? 4.0f : 0.0f);
			}
			else
			{
				b.setPressed((i == focusIndex));
			}
		}
	}
	/**
	 * Mirror of moveFocusNext going backward; from -1 it starts at the last button.
	 */
	public void moveFocusPrevious()
	{
		int nextFocus = focusIndex - 1;
		for (int i = 0; i < slotButtonIds.length; i++)
		{
			if (nextFocus < 0)
				nextFocus = slotButtonIds.length - 1;

			View focusTest = findViewById(slotButtonIds[nextFocus]);
			if (focusTest != null)
			{
				if (focusTest.isEnabled())
				{
					focusIndex = nextFocus;
					break;
				}
			}
			nextFocus--;
		}
		for (int i = 0; i < slotButtonIds.length; i++)
		{
			View b = findViewById(slotButtonIds[i]);
			if (Build.VERSION.SDK_INT >= 21)
			{
				b.setSelected((i == focusIndex));
				b.setElevation((i == focusIndex) ? 4.0f : 0.0f);
			}
			else
			{
				b.setPressed((i == focusIndex));
			}
		}
	}
	/**
	 * KeyEventFilter may remap the event or return null to swallow it, in which case the event is
	 * reported handled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		KeyEvent remapped = keyMapper.filter(event);
		if (remapped != null)
			return super.dispatchKeyEvent(remapped);
		else
			return true;
	}
	/**
	 * Request codes: 9 is upload, 10 download, 11 the drive listing and 12 the busy screen from
	 * onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 10:
				// After a download, rebuilds the slot's row from the new file, updates the detail
				// texts and re-inserts the row so it sorts by its new time.
				if (resultCode == 4110)
				{
					File stateFile = new File(savePath(gamePath, selectedSlot));
					if (!stateFile.exists())
						break;
		
					SaveSlotAdapter adapter = (SaveSlotAdapter)slotList.getAdapter();
					SaveSlot slot = loadSaveSlot(stateFile, selectedSlot);
					// Set before updateDetailPanel so delete, copy and play become enabled.
					saveExists[selectedSlot] = true;
					updateDetailPanel();
					((TextView) findViewById(R.id.save_date_detail)).setText(slot.dateText);
					String infoStr = "Played: " + (slot.playTime > 0 ?
											(slot.playTime / 3600) + ":"
											+ ((slot.playTime / 60) % 60) + ":"
											+ (slot.playTime % 60)
											: "00:00:00")
											+ String.format("\nSize: %2.2fMB", (double) slot.fileSize / (1024.0f * 1024.0f))
											+ "\nRecorded on: "
											+ slot.version;
		
					((TextView) findViewById(R.id.save_info_detail)).setText(infoStr);
					adapter.removeSlot(selectedSlot);
					adapter.addSlot(slot);
					adapter.notifyDataSetChanged();
				}
				break;
			case 11:
				// Cleared before the result is checked, so a failed or cancelled listing shows
				// every slot as absent.
				for (int i = 0; i < onDrive.length; i++)
					onDrive[i] = false;

				if ((data == null) || (resultCode != 4108))
					break;

				boolean[] availSlots = data.getExtras().getBooleanArray("AVAILSLOTS");
				// Needs exactly one entry per slot; any other length leaves all flags false.
				if ((availSlots != null) && (availSlots.length == onDrive.length))
				{
					SaveSlotAdapter adapter = (SaveSlotAdapter)slotList.getAdapter();
					for (int i = 0; i < onDrive.length; i++)
					{
						onDrive[i] = availSlots[i];
						if (onDrive[i])
						{
							// Slots that exist only on the drive get an empty row with time 0,
							// which sorts after the saved rows, and black placeholder images.
							if (!saveExists[i])
							{
								SaveSlot emptySlot = new SaveSlot();
								emptySlot.dateText = getResources().getString(R.string.sm_empty);
								emptySlot.modifiedTime = 0;
								emptySlot.playTime = 0;
								emptySlot.fileSize = 0;
								emptySlot.slot = i;
								emptySlot.label = slotLabel(i);
								emptySlot.path = "";
								emptySlot.valid = true;
								emptySlot.flags = 0;
								emptySlot.version = null;
								int[] emptyImage = new int[]
									{
										Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
										Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
										Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
										Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
									};
								emptySlot.topImage = Bitmap.createBitmap(emptyImage, 4, 4, Bitmap.Config.ARGB_8888);
								emptySlot.bottomImage = emptySlot.topImage;
								adapter.addSlot(emptySlot);
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
				break;
			case 9:
				// After an upload, the selected slot counts as on the drive.
				if (resultCode == 4111)
				{
					SaveSlotAdapter adapter = (SaveSlotAdapter) slotList.getAdapter();
					onDrive[selectedSlot] = true;
					((ImageView)findViewById(R.id.save_slot_drive_avail_detail)).
														setImageResource(R.drawable.m_drive_avail_1);
					adapter.notifyDataSetChanged();
				}
				break;
			case 12:
				// The busy screen has returned, so the list is built now.
				setupList(menuType);
				break;
		}
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back_statemenu:
				// Back on the list page closes the activity; on the detail page it returns to the
				// list and, in manage mode when online, shows the drive bar again.
				if (vAnim.getDisplayedChild() == 0)
					finish();
				else
				{
					if ((menuType == 2) && networkConnected)
						findViewById(R.id.state_drive).setVisibility(View.VISIBLE);

					vAnim.setDisplayedChild(0);
				}
				break;
			case R.id.btn_state_driveupdate:
				checkDriveUpdate();
				break;
			case R.id.btn_state_delete:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SaveStateActivity.this);
				builder.setMessage(getResources().getString(R.string.menu_del_confirm))
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								SaveSlotAdapter adapter = (SaveSlotAdapter) slotList.getAdapter();
								// selectedSlot is the slot shown on the detail page.
								deleteSlot(selectedSlot);
								adapter.removeSlot(selectedSlot);
								vAnim.setDisplayedChild(0);
								dialog.cancel();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
			case R.id.btn_state_copy:
				copySlot(selectedSlot);
				break;
			case R.id.btn_state_play:
				SaveSlotAdapter adapter = (SaveSlotAdapter) slotList.getAdapter();
				// findSlot returns null once the row is gone; nothing loads then.
				SaveSlot destSlot = adapter.findSlot(selectedSlot);
				if ((destSlot != null) && (destSlot.path != null))
					loadGame(destSlot.path);
				break;
			case R.id.btn_state_download:
			case R.id.btn_state_upload:
				// Upload and download share one intent: action 1 with request 9 for upload, action
				// 2 with request 10 for download.
				Intent driveRequest = new Intent(this, DriveActivity.class).putExtra("GAMEPATH", gamePath).putExtra("SLOT", selectedSlot);
				driveRequest.putExtra("DRIVEACTION", (byte)(v.getId() == R.id.btn_state_upload ? 1 : 2));
				startActivityForResult(driveRequest, v.getId() == R.id.btn_state_upload ? 9 : 10);
				break;
			default:
				break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// When restored without initialized settings, returns 4113 and finishes without building
		// the UI.
		if (!EmulatorSettings.initialized && savedInstanceState != null)
		{
			setResult(4113);
			finish();
		}
		else
		{
			tvMode = DeviceUtils.isTelevision(this);
			if (tvMode)
				setTheme(R.style.AppTvTheme);

			setContentView(R.layout.state_menu);
			iFreeSlot = -1;
			ViewGroup vg = (ViewGroup) findViewById(R.id.state_menu_root);
			TypefaceUtil.applyTypeface(TypefaceUtil.getTypeface(getApplicationContext()), vg);
			if (iBiosFlags < 0)
				iBiosFlags = BiosChecker.checkBios();

			Intent launchingIntent = getIntent();
			Bundle extras = launchingIntent.getExtras();
			// The launching intent must carry extras, or extras is null here. SAVEMENUTYPE selects
			// 0 = load, 1 = save, 2 = manage.
			menuType = extras.getInt("SAVEMENUTYPE");
			gamePath = extras.getString("GAMEPATH");

			LinearLayout goBackBtn = (LinearLayout) findViewById(R.id.btn_back_statemenu);
			goBackBtn.setOnClickListener(this);
			if (NLoadJNI.gengfihm())
			{
				// the list is set up once this activity returns (request 12)
				Intent busyScreen = new Intent(this, SavingBusyActivity.class);
				startActivityForResult(busyScreen, 12);
			}
			else
				setupList(menuType);

			// bind the game controller
			mController = Controller.getInstance(getApplicationContext());
			// The listener is set only when binding succeeds, but mController stays set either
			// way, so onPause, onResume and onDestroy still forward to it.
			if (mController != null)
			{
				if (ControllerBinder.bindController(mController, getApplicationContext()))
				{
					mController.setListener(this, new Handler());
				}
			}
			boAxisHeld = false;
			focusIndex = -1;
			keyMapper = KeyEventFilter.getInstance();
		}
	}
	@Override
	public void onDestroy()
	{
		if (mController != null)
			mController.exit();
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Uses the event's own key code in place of the parameter.
		keyCode = event.getKeyCode();

		// Page 0 is the list and page 1 the detail panel.
		if (vAnim.getDisplayedChild() == 0)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				finish();
				return true;
			}
			else if (tvMode)
			{
				// On TV, button X or the key mapped at index 1 checks the drive.
				if ((keyCode == KeyEvent.KEYCODE_BUTTON_X) || (keyCode == EmulatorSettings.currentKeyMap[1]))
				{
					checkDriveUpdate();
					return true;
				}
			}
		}
		else
		{
			// Enter or the mapped key clicks the focused detail button when it is enabled; the key
			// is consumed even when nothing is focused.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == EmulatorSettings.currentKeyMap[2]))
			{
				if ((focusIndex >= 0) && (focusIndex < slotButtonIds.length))
				{
					View focused = this.findViewById(slotButtonIds[focusIndex]);
					if ((focused != null) && focused.isEnabled())
						focused.performClick();
				}
				return true;
			}
			else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == EmulatorSettings.currentKeyMap[3]))
			{
				vAnim.setDisplayedChild(0);
				return true;
			}
			else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == EmulatorSettings.currentKeyMap[14]))
			{
				moveFocusNext();
				return true;
			}
			else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == EmulatorSettings.currentKeyMap[12]))
			{
				moveFocusPrevious();
				return true;
			}
		}

		return false;
	}
	/**
	 * Translates controller buttons: A becomes Enter, B is dispatched as Back at once, and D-pad
	 * keys pass through. Enter and D-pad keys are injected only on key-down, as a full down-up
	 * pair.
	 */
	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event)
	{
		int forwardedKey = -1;

		int keyAction = event.getAction() == KeyEvent.ACTION_DOWN ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BUTTON_A:
				forwardedKey = KeyEvent.KEYCODE_ENTER;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				dispatchKeyEvent(new KeyEvent(keyAction, KeyEvent.KEYCODE_BACK));
				return;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				forwardedKey = event.getKeyCode();
				break;
		}

		if ((forwardedKey != -1) && (keyAction == KeyEvent.ACTION_DOWN))
		{
			try
			{
				final int keyToSend = forwardedKey;
				// Runs on a new thread because Instrumentation's synchronous key sending can't be
				// called from the main thread.
				Thread injector = new Thread()
				{
					public void run()
					{
						Instrumentation instrumentation = new Instrumentation();
						// The key code is cast to byte; Enter and the D-pad codes used here fit in
						// it.
						instrumentation.sendKeyDownUpSync((byte) keyToSend);
					}
				};
				injector.start();
			}
			catch (Exception e)
			{
			}
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back releases are reported handled; all other releases go on.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
	}
	/**
	 * Turns the stick into one D-pad press per push: the first reading past 0.5 in a direction
	 * sends a key and sets boAxisHeld, and no more keys are sent until both axes return within
	 * ±0.5. Vertical wins over horizontal, so x 0.9 with y 0.6 sends down.
	 */
	@Override
	public void onMotionEvent(MotionEvent event)
	{
		if ((mController == null) || (mController.getState(4) == 1))
		{
			float x = event.getAxisValue(MotionEvent.AXIS_X);
			float y = event.getAxisValue(MotionEvent.AXIS_Y);
			int mappedKey = -1;
			if (y > 0.5f)
			{
				if (!boAxisHeld)
				{
					mappedKey = KeyEvent.KEYCODE_DPAD_DOWN;
					boAxisHeld = true;
				}
			}
			else if (y < -0.5f)
			{
				if (!boAxisHeld)
				{
					mappedKey = KeyEvent.KEYCODE_DPAD_UP;
					boAxisHeld = true;
				}
			}
			else if (x > 0.5f)
			{
				if (!boAxisHeld)
				{
					mappedKey = KeyEvent.KEYCODE_DPAD_RIGHT;
					boAxisHeld = true;
				}
			}
			else if (x < -0.5f)
			{
				if (!boAxisHeld)
				{
					mappedKey = KeyEvent.KEYCODE_DPAD_LEFT;
					boAxisHeld = true;
				}
			}
			else
			{
				boAxisHeld = false;
			}
			if (mappedKey != -1)
			{
				try
				{
					final byte keyToSend = (byte) mappedKey;
					Thread injector = new Thread()
					{
						public void run()
						{
							Instrumentation instrumentation = new Instrumentation();
							instrumentation.sendKeyDownUpSync(keyToSend);
						}
					};
					injector.start();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	@Override
	public void onPause()
	{
		// The controller is paused and resumed along with the activity.
		if (mController != null)
			mController.onPause();
		super.onPause();
	}
	@Override
	public void onResume()
	{
		if (mController != null)
			mController.onResume();
		super.onResume();
	}
	@Override
	public void onStateEvent(StateEvent arg0)
	{
	}
	/**
	 * Recolors enabled buttons on press and release; returning false lets the normal click still
	 * happen.
	 */
	@Override
	public boolean onTouch(View v, android.view.MotionEvent event)
	{
		// The cast requires this listener to be set only on Button views.
		Button b = ((Button) v);
		if (v.isEnabled())
		{
			switch (event.getAction())
			{
				case android.view.MotionEvent.ACTION_DOWN:
					b.setTextColor(0xFFFF6600);
					break;
				case android.view.MotionEvent.ACTION_UP:
					b.setTextColor(0xFFFFFFFE);
					break;
			}
		}
		return false;
	}
}
