package com.selnoto.emu.freends.layout;

import android.content.Context;

import com.selnoto.emu.freends.NLoadJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Checks a ROM before it starts. A start is marked in the cache folder until the game screen
 * reports its first frame, so a ROM whose last start never got there starts in failsafe mode.
 */
public class SaveStateLoader
{
	public enum LoadResult
	{
		READY, READY_FAILSAFE, NO_SPACE, FAILED
	}

	/** Where packed ROMs unpack; it also holds the start marker. */
	private static File cacheDir;

	public static void init(Context context)
	{
		cacheDir = context.getApplicationContext().getCacheDir();
	}

	/**
	 * FAILED for a missing file or one that is no ROM; NO_SPACE for a packed ROM larger than the
	 * free space of the cache folder; READY_FAILSAFE when the last start of this ROM did not reach
	 * its first frame; else READY. READY and READY_FAILSAFE mark this start.
	 */
	public static LoadResult checkRom(Context context, String gamePath)
	{
		if (cacheDir == null)
			init(context);
		if (gamePath == null || !new File(gamePath).isFile() || !NLoadJNI.xzxgcfhey(gamePath))
			return LoadResult.FAILED;
		String lower = gamePath.toLowerCase(Locale.US);
		if ((lower.endsWith(".zip") || lower.endsWith(".7z")) && new File(gamePath).length() > cacheDir.getUsableSpace())
			return LoadResult.NO_SPACE;
		File marker = new File(cacheDir, "starting");
		boolean failedBefore = false;
		try
		{
			failedBefore = marker.exists() && gamePath.equals(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
			cacheDir.mkdirs();
			FileOutputStream out = new FileOutputStream(marker);
			out.write(gamePath.getBytes(StandardCharsets.UTF_8));
			out.close();
		} catch (Exception e)
		{
		}
		return failedBefore ? LoadResult.READY_FAILSAFE : LoadResult.READY;
	}

	/** The game screen drew the first frame of the started ROM: the start succeeded. */
	public static void firstFrame()
	{
		if (cacheDir != null)
			new File(cacheDir, "starting").delete();
	}
}
