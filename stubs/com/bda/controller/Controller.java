/*
 * Stand-in for the hardware gamepad SDK's controller (com.bda.controller), a device that cannot be
 * had here. No controller service exists on this machine, so init() answers that none is bound and
 * getState answers 0 for every state; the listener is only kept until exit().
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	private ControllerListener listener;
	private Handler handler;
	private boolean paused;

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	/** True when the controller service is bound; none is installed here. */
	public boolean init() {
		return false;
	}

	/** The value of a controller state; 0 while no controller is connected. */
	public int getState(int state) {
		return 0;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public void exit() {
		listener = null;
		handler = null;
	}
}
