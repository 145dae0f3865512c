/*
 * Checks that KeyEventFilter's shared instance rewrites the keys of a stored key map into d-pad,
 * Enter and Back codes. The map is stored in preferences and loaded into EmulatorSettings before
 * the first filter call. Mapped keys keep their action, unmapped keys come back as the very same
 * object, and keys that already carry a target code pass through unchanged.
 */
package com.selnoto.emu.freends.ui.hitarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.KeyEvent;

import com.selnoto.emu.freends.layout.EmulatorSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyEventFilterTest {

	/**
	 * Asserts that filtering keeps the down or up action and returns only the new key code.
	 */
	private static int filtered(int keyCode, int action) {
		KeyEvent out = KeyEventFilter.getInstance().filter(new KeyEvent(action, keyCode));
		assertEquals(action, out.getAction());
		return out.getKeyCode();
	}

	@Test
	public void mappedDpadAndFaceKeysBecomeScreenKeysOthersPass() {
		Context context = RuntimeEnvironment.getApplication();
		// key map 0 as the settings store it: W A S D on the d-pad, J on B, K on A
		context.getSharedPreferences("_FreeDS_", 0).edit().putInt("_KeyMapId", 0)
				.putInt("_KeyMapConfigs_0_12", KeyEvent.KEYCODE_W).putInt("_KeyMapConfigs_0_13", KeyEvent.KEYCODE_D)
				.putInt("_KeyMapConfigs_0_14", KeyEvent.KEYCODE_S).putInt("_KeyMapConfigs_0_15", KeyEvent.KEYCODE_A)
				.putInt("_KeyMapConfigs_0_2", KeyEvent.KEYCODE_J).putInt("_KeyMapConfigs_0_3", KeyEvent.KEYCODE_K).commit();
		EmulatorSettings.loadSettings(context);

		assertEquals(KeyEvent.KEYCODE_DPAD_UP, filtered(KeyEvent.KEYCODE_W, KeyEvent.ACTION_DOWN));
		assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, filtered(KeyEvent.KEYCODE_D, KeyEvent.ACTION_UP));
		assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, filtered(KeyEvent.KEYCODE_S, KeyEvent.ACTION_DOWN));
		assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, filtered(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN));
		// J, stored in config slot 2, becomes Enter; K, in slot 3, becomes Back.
		assertEquals(KeyEvent.KEYCODE_ENTER, filtered(KeyEvent.KEYCODE_J, KeyEvent.ACTION_DOWN));
		assertEquals(KeyEvent.KEYCODE_BACK, filtered(KeyEvent.KEYCODE_K, KeyEvent.ACTION_UP));
		KeyEvent other = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);
		// assertSame shows that an unmapped key is returned as the same KeyEvent, not a copy.
		assertSame(other, KeyEventFilter.getInstance().filter(other));
		// A key that is already a d-pad code stays as it is.
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, filtered(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN));
	}
}
