package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.selnoto.emu.freends.ui.hitarea.ControllerBinder;

/**
 * Drives a menu screen by keys and by the gamepad: the D-pad moves the focus through the views of
 * the id groups in their order, skipping disabled ones; A or Enter clicks the focused view; B or
 * Back asks the owner to exit.
 */
public class GamepadController implements ControllerListener {
	private final Activity owner;
	private final int[][] idGroups;
	private final ExitListener exitListener;
	private Controller controller;
	/** Index into the ids of all groups in order; -1 until the first move. */
	private int focusIndex = -1;

	public GamepadController(Activity owner, int[][] idGroups, ExitListener exitListener) {
		this.owner = owner;
		this.idGroups = idGroups;
		this.exitListener = exitListener;
		controller = Controller.getInstance(owner.getApplicationContext());
		if (ControllerBinder.bindController(controller, owner.getApplicationContext()))
			controller.setListener(this, new Handler());
	}

	private View viewAt(int index) {
		for (int[] group : idGroups) {
			if (index < group.length) return owner.findViewById(group[index]);
			index -= group.length;
		}
		return null;
	}

	private void moveFocus(int step) {
		int count = 0;
		for (int[] group : idGroups) count += group.length;
		for (int i = 1; i <= count; i++) {
			int index = ((focusIndex < 0 && step < 0 ? 0 : focusIndex) + step * i + count * i) % count;
			View v = viewAt(index);
			if (v != null && v.isEnabled() && v.getVisibility() == View.VISIBLE) {
				focusIndex = index;
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				return;
			}
		}
	}

	public boolean handleKeyDown(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveFocus(-1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveFocus(1);
			return true;
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return false;
	}

	/** Clicks and exit act on release, so the key's up event does not reach the next screen. */
	public boolean handleKeyUp(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			View v = focusIndex < 0 ? null : viewAt(focusIndex);
			if (v != null && v.isEnabled()) v.performClick();
			return true;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BACK:
			exitListener.onExit();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		if (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN) handleKeyDown(event.getKeyCode());
		else handleKeyUp(event.getKeyCode());
	}

	@Override
	public void onMotionEvent(MotionEvent event) {}

	@Override
	public void onStateEvent(StateEvent event) {}

	public void pause() { controller.onPause(); }

	public void resume() { controller.onResume(); }

	public void release() { controller.exit(); }
}
