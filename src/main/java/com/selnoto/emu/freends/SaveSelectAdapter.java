package com.selnoto.emu.freends;

import android.widget.ArrayAdapter;

import com.selnoto.main.MainActivity;

import java.io.File;

/**
 * The "Select Save State" rows of .dss files found in subfolders of savestates (any game): the
 * folder and file name and its date; a tap copies the file to slot 10 and starts the game.
 */
public class SaveSelectAdapter extends SaveLoadAdapter
{
	public SaveSelectAdapter(MainActivity activity, ArrayAdapter<String> paths)
	{
		super(activity, paths);
	}

	@Override
	protected String label(File file)
	{
		return file.getParentFile().getName() + "/" + file.getName();
	}

	@Override
	protected void pick(String path)
	{
		activity.loadSaveFile(path);
	}
}
