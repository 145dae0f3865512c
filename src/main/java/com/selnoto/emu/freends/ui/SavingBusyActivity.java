/*
 * Shows a saving-busy screen and, on a background thread, polls NLoadJNI.gengfihm every 50 ms
 * until it returns false, then closes itself.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.selnoto.emu.freends.NLoadJNI;
import com.selnoto.free.dsemulatorv6.R;

public class SavingBusyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.busy_activity);

        ((TextView)findViewById(R.id.tw_busymsg)).setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
        ((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.menu_saving_busy));
		
		new Thread(new Runnable() {
			public void run() {
				
				while (NLoadJNI.gengfihm()) {					
					try {
						// An interrupted sleep is ignored and the loop simply polls again, so only
						// gengfihm returning false ends the wait.
						Thread.sleep(50);
					} catch (InterruptedException e) {						
					}
				}
				
				finish();
			}
		}).start();
	}
}
