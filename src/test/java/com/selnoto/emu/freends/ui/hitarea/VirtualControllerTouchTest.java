/*
 * Feeds synthetic touches to a VirtualController set up the way the game screen does it: the
 * layout first, then the pad, then the viewport of the touch screen. Each touch reaches the
 * listener's setInput as a key bitmask and a packed touch position, which the anonymous listener
 * records in keys and touch. The test holds A with one pointer and the touch screen with a second,
 * then releases them in reverse order.
 */
package com.selnoto.emu.freends.ui.hitarea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnoto.emu.freends.ScreenRenderer;
import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.emu.freends.layout.Rect2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtualControllerTouchTest {
	/**
	 * Starting at -1 makes a missing setInput call show up as a failed assertion.
	 */
	private int keys = -1, touch = -1;

	/**
	 * Only setInput records anything; the other callbacks are empty because this test does not
	 * trigger them.
	 */
	private final HitAreaListener listener = new HitAreaListener() {
		public void setInput(int k, int t) { keys = k; touch = t; }
		public void openStatesToSave() {}
		public void openMenu() {}
		public void swapScreens() {}
		public void quickLoad() {}
		public void quickSave() {}
		public void swapScreensAndSave() {}
		public void openStatesToLoad() {}
		public void setAutoFireMask(int mask) {}
		public void setFastForward(boolean enable) {}
	};

	/**
	 * Bounds carries the touch: left is the action, right and top are x and y, and bottom is the
	 * pointer index.
	 */
	private static Bounds touch(int action, int x, int y, int pointer) {
		Bounds b = new Bounds();
		b.left = action; b.right = x; b.top = y; b.bottom = pointer;
		return b;
	}

	@Test
	public void buttonAndScreenTouchesReachTheListenerAndReleaseClearsThem() {
		Context context = RuntimeEnvironment.getApplication();
		EmulatorSettings.loadSettings(context);
		// the game screen's order: layout for the surface, pad, then the touch screen's viewport
		ScreenRenderer renderer = new ScreenRenderer(context, 1280, 720, true);
		renderer.loadLayout(0, true);
		VirtualController pad = new VirtualController(listener);
		pad.configure(context, 0, 1248, 1280, 720, renderer.getLayout(), false, 0);
		Rect2 screen = renderer.getQuads().bottomRect;
		// The viewport is the bottom screen rectangle from the renderer, so screen touches are
		// measured relative to it.
		pad.setViewport(screen.left, screen.top, screen.width, screen.height, false);

		// the face cluster is centred on touchRect's corner; A sits one button right of it
		Rect2 face = renderer.getLayout().touchRect;
		int ax = face.left + face.width / 3, ay = face.top;
		pad.onTouchEvent(touch(0, ax, ay, 0));
		// Pressing A alone gives key bits 16 and no touch.
		assertEquals(16, keys);
		assertEquals(0, touch);

		int sx = screen.left + screen.width / 4, sy = screen.top + screen.height / 2;
		pad.onTouchEvent(touch(0, sx, sy, 1));
		// The top bit is added while the screen is touched, and A stays held.
		assertEquals(16 | 0x80000000, keys);
		// Touch packs one coordinate in the high 16 bits and the other in the low 16; a point a
		// quarter across and halfway down gives 64 and about 96, and the low half may be one off.
		assertEquals(64, touch >>> 16);
		assertTrue(Math.abs((touch & 0xffff) - 96) <= 1);

		// Action 2 releases pointer 1, which clears the touch while A stays pressed; releasing
		// pointer 0 then clears the keys.
		pad.onTouchEvent(touch(2, sx, sy, 1));
		assertEquals(16, keys);
		assertEquals(0, touch);
		pad.onTouchEvent(touch(2, ax, ay, 0));
		assertEquals(0, keys);
		assertEquals(0, touch);
	}
}
