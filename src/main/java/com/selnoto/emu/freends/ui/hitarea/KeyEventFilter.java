package com.selnoto.emu.freends.ui.hitarea;

import android.view.KeyEvent;

import com.selnoto.emu.freends.layout.EmulatorSettings;

/**
 * Lets the screens be driven by a mapped controller: a key that currentKeyMap assigns to the
 * D-pad reaches them as that D-pad key, the one for B as Enter (confirm) and the one for A as Back,
 * the keys the screens already take. Every other key passes unchanged.
 */
public class KeyEventFilter {
	private static KeyEventFilter instance;
	/** currentKeyMap indexes: Up, Right, Down, Left, B, A. */
	private static final int[] MAPPED = {12, 13, 14, 15, 2, 3};
	private static final int[] SCREEN_KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK};

	public static KeyEventFilter getInstance() {
		if (instance == null) instance = new KeyEventFilter();
		return instance;
	}

	/** The event the screen should see. */
	public KeyEvent filter(KeyEvent event) {
		int[] keyMap = EmulatorSettings.currentKeyMap;
		if (keyMap == null) return event;
		for (int i = 0; i < MAPPED.length; i++) {
			if (event.getKeyCode() == keyMap[MAPPED[i]]) {
				return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), SCREEN_KEYS[i],
						event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
						event.getFlags(), event.getSource());
			}
		}
		return event;
	}
}
