/*
 * Stand-in for the hardware gamepad SDK's listener interface (com.bda.controller): the callbacks a
 * connected controller delivers (here the device played by Controller's static methods).
 */
package com.bda.controller;

public interface ControllerListener {
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
