/*
 * Shows a busy screen with the ROM-scan message while a background thread asks RomPathPicker for
 * the ROM folder, then closes itself.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

import java.io.File;

public class RomScanActivity extends Activity {

    // thread to fetch the rom folder in background
    private void fetchRomFolder() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String romFolder = RomPathPicker.getRomFolder();

                    if (romFolder != null) {
                        File folder = new File(romFolder);

                        // Only an existing folder replaces EmulatorSettings.basePath; a null
                        // result, a missing folder or an exception leaves the previous path in
                        // place.
                        if (folder.exists())
                            EmulatorSettings.basePath = folder.getAbsolutePath();
                    }
                } catch (Exception ex) {
                    // catch all the exceptions to prevent hard-crash
                }

                // finish runs on every path, including after an exception, so the busy screen
                // never stays open.
                finish();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.busy_activity);

        ((TextView) findViewById(R.id.tw_busymsg)).setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
        ((TextView) findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.menu_romscan));

        fetchRomFolder();

    }
}
