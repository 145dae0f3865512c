package com.selnoto.emu.freends.ui;

import com.selnoto.main.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** Finds the ROM folder from the ROM list the main menu writes. */
public class RomPathPicker
{
	/** The folder of the first ROM listed in the romlist.txt MainActivity.rescanRoms writes; null when none is listed. */
	public static String getRomFolder()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(MainActivity.instance.romListPath())))
		{
			String rom = reader.readLine();
			return rom == null || rom.isEmpty() ? null : new File(rom).getParent();
		} catch (Exception e)
		{
			return null;
		}
	}
}
