/*
 * Builds a cache of ROM icons under the system path's icon_cache folder. onCreate scans the base
 * path for .nds, .zip, .7z and .rar files. It keeps those that NLoadJNI.xzxgcfhey accepts and
 * whose cached icon is missing or not full size. It then shows a busy screen while a worker thread
 * writes the icon files and finishes the activity. With nothing to cache, or on any error, the
 * activity closes at once.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IconCacheActivity extends Activity{

	private List<File> listCacheableFiles(File directory){
		try{
			List<File> romFiles = new ArrayList<File>();
			File[] fileList = directory.listFiles();

			String cacheFolder = EmulatorSettings.systemPath + "/icon_cache";

			File dir = new File(cacheFolder);
			// Creates the cache folder so the later icon writes have somewhere to go.
			if(!dir.exists())
				dir.mkdirs();

			for(File file:fileList){
				String filename = file.getName();
				// Extensions are matched case-insensitively, but the icon name keeps the file's
				// original case.
				filename = filename.toLowerCase(Locale.getDefault());
				if(   filename.endsWith(".nds")
				   || filename.endsWith(".zip")
				   || filename.endsWith(".7z")
				   || filename.endsWith(".rar")
				) {
					if(NLoadJNI.xzxgcfhey(file.getAbsolutePath())) {
						String icoName = file.getName().substring(0, file.getName().lastIndexOf("."));
						icoName = icoName + ".ico";
						File icon = new File(cacheFolder + "/" + icoName);

						// 1344 bytes is 16 ints (64) + 1024 + 256, exactly what generateIconsAsync
						// writes. A file of that size is skipped; any other size is regenerated.
						if(icon.exists() && icon.length() == 1344)
							continue;

						romFiles.add(file);
					}
				}
			}
			return romFiles;
		}catch(Exception e){
		}

		// Any failure makes the method return null, which onCreate treats as nothing to do.
		return null;
	}

	private void generateIconsAsync(final List<File> files){
		Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						String cacheFolder = EmulatorSettings.systemPath + "/icon_cache";
						// The buffers are reused for every file and written only when the native
						// call returns true.
						int[] iconArray = new int[16];
						byte[] iconData = new byte[1024];
						byte[] iconPal = new byte[256];

						for(File file:files) {
							String icoName = file.getName().substring(0, file.getName().lastIndexOf(".")) + ".ico";
							File icon = new File(cacheFolder + "/" + icoName);
							if(NLoadJNI.rmswtnozwduamu(file.getAbsolutePath(), iconArray, iconData, iconPal)) {
								// writeInt stores each value as four big-endian bytes;
								// try-with-resources closes the file even if a write fails.
								try (DataOutputStream iconStream = new DataOutputStream(new FileOutputStream(icon))) {
									for(int i = 0; i < iconArray.length; i++) {
										iconStream.writeInt(iconArray[i]);
									}
									iconStream.write(iconData);
									iconStream.write(iconPal);
									iconStream.flush();
								}
							}
						}
					}catch(Exception e){
					}
					// Runs even after an exception, which also skips the remaining files.
					finish();
				}
			});
		worker.start();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			boolean abort = false;
			if(EmulatorSettings.basePath == null) {
				abort = true;
			} else {
				File basepath = new File(EmulatorSettings.basePath);

				if(!basepath.exists() || !basepath.isDirectory()) {
					abort = true;
				} else {
					List<File> cacheableFiles = listCacheableFiles(basepath);
					// A null or empty list closes the activity without ever showing the busy
					// layout.
					if(cacheableFiles == null || cacheableFiles.size() <= 0) {
						abort = true;
					} else {
						setContentView(R.layout.busy_activity);
						((TextView) findViewById(R.id.tw_busymsg)).setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
						((TextView) findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.menu_iconcache));
						generateIconsAsync(cacheableFiles);
					}
				}
			}
			if(abort) {
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}
}
