package com.selnoto.emu.freends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnoto.emu.freends.ui.SaveStateActivity;
import com.selnoto.main.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The "Select Save State" rows of the current game's slot files (savestates/<game>_<slot>.dss):
 * the slot and its date; a tap loads that slot after the ad step.
 */
public class SaveLoadAdapter extends BaseAdapter
{
	protected final MainActivity activity;
	private final ArrayAdapter<String> paths;

	public SaveLoadAdapter(MainActivity activity, ArrayAdapter<String> paths)
	{
		this.activity = activity;
		this.paths = paths;
	}

	@Override
	public int getCount()
	{
		return paths.getCount();
	}

	@Override
	public String getItem(int position)
	{
		return paths.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
		final String path = getItem(position);
		File file = new File(path);
		((TextView) row.findViewById(android.R.id.text1)).setText(label(file));
		((TextView) row.findViewById(android.R.id.text2)).setText(
				new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified())));
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.savestateDialog.dismiss();
				pick(path);
			}
		});
		return row;
	}

	/** The save-state screen's name for the slot n of <game>_<n>.dss. */
	protected String label(File file)
	{
		return SaveStateActivity.slotLabel(slot(file.getName()));
	}

	protected void pick(String path)
	{
		MainActivity.loadSlot = slot(new File(path).getName());
		MainActivity.loadSlotAfterAd(activity);
	}

	private static int slot(String name)
	{
		return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')));
	}
}
