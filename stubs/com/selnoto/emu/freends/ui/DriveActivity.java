/*
 * Stand-in for the cloud drive of the save-state screen and its sign-in (an online service that
 * cannot be had here). "The drive" is the folder <systemPath>/drive/; no account is asked for.
 * Extras GAMEPATH and SLOT name the game and the slot. DRIVEACTION (byte) 1 copies the slot's .dss
 * to the drive (result 4111), 2 copies it back into the slot's .dss (result 4110), 0 tells which
 * slots of the game the drive holds (result 4108 with AVAILSLOTS, boolean[10]). A failed copy
 * answers RESULT_CANCELED.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selnoto.emu.freends.layout.EmulatorSettings;

import java.io.File;

public class DriveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		String gamePath = request.getStringExtra("GAMEPATH");
		File drive = new File(EmulatorSettings.systemPath + "/drive");
		drive.mkdirs();
		File local = new File(SaveStateActivity.savePath(gamePath, request.getIntExtra("SLOT", 0)));
		File remote = new File(drive, local.getName());
		switch (request.getByteExtra("DRIVEACTION", (byte) 0)) {
			case 1:
				if (DeviceUtils.copyFile(local, remote)) setResult(4111);
				break;
			case 2:
				local.getParentFile().mkdirs();
				if (DeviceUtils.copyFile(remote, local)) setResult(4110);
				break;
			default:
				boolean[] available = new boolean[10];
				for (int slot = 0; slot < available.length; slot++)
					available[slot] = new File(drive, new File(SaveStateActivity.savePath(gamePath, slot)).getName()).exists();
				setResult(4108, new Intent().putExtra("AVAILSLOTS", available));
		}
		finish();
	}
}
