/*
 * Applies a choice from the filter dialog. Items 0 to 4 set EmulatorSettings.currentFx to a filter
 * name and update the matching label on the settings screen.
 */
package com.selnoto.emu.freends.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

class FilterSelectListener implements DialogInterface.OnClickListener
{
	/**
	 * Used only to find the filter label in the settings layout.
	 */
	final SettingsActivity activity;
	
	FilterSelectListener(SettingsActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog,
			final int item)
	{
		// The dialog's item order must match these cases; any index outside 0–4 changes nothing.
		switch (item)
		{
			case 0: 
				EmulatorSettings.currentFx = "None";
				((TextView)activity
								.findViewById(R.id.set_selection_filter))
								.setText(R.string.set_fnone);
				break;
			case 1: 
				EmulatorSettings.currentFx = "Linear";
				((TextView)activity
								.findViewById(R.id.set_selection_filter))
								.setText(R.string.set_flinear);
				break;
			case 2:
				EmulatorSettings.currentFx = "Scale2X";
				((TextView)activity
								.findViewById(R.id.set_selection_filter))
								.setText(R.string.set_fs2x);
				break;
			case 3:
				EmulatorSettings.currentFx = "HQ2X";
				((TextView)activity
								.findViewById(R.id.set_selection_filter))
								.setText(R.string.set_fh2x);
				break;
			case 4:
				EmulatorSettings.currentFx = "Quilez";
				((TextView)activity
								.findViewById(R.id.set_selection_filter))
								.setText(R.string.set_fquilez);
				break;
		}
	}

}
