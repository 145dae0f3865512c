/*
 * Shows one help text, whose string resource id comes from the "CONTEXTHELPID" extra, and closes
 * on any key press or on a tap on the help box.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selnoto.free.dsemulatorv6.R;

public class ContextHelpActivity extends Activity implements View.OnClickListener {
	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.context_help);
		((TextView) findViewById(R.id.ui_helphint)).setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
		TextView helpbox = (TextView) findViewById(R.id.ui_helpbox);
		helpbox.setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
		Bundle extras = getIntent().getExtras();
		// The extra must hold a valid string resource id, or getString throws.
		int helpId = extras.getInt("CONTEXTHELPID");
		helpbox.setText(getResources().getString(helpId));
		findViewById(R.id.help_box).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key-down closes the screen, and returning true stops further handling of that key.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
