/*
 * Stand-in for the hardware gamepad SDK's controller (com.bda.controller), a device that cannot be
 * had here: a controller that is there. init() binds to it; setListener keeps the listener and its
 * Handler. The device is played by connect, disconnect, press and move, as a controller would send
 * its state, key and motion events to the app it is connected to: each event reaches every bound
 * listener of that app through its Handler, not while that controller is paused and not after
 * exit(). getState answers the connected controller's state values, 0 while none is connected.
 */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Controller {
	/** Controllers bound by init() and not exited. */
	private static final List<Controller> bound = new ArrayList<Controller>();
	/** The state values of the connected controller; deviceApp is the app it talks to, null while none is connected. */
	private static final Map<Integer, Integer> states = new HashMap<Integer, Integer>();
	private static Context deviceApp;

	private final Context app;
	private ControllerListener listener;
	private Handler handler;
	private boolean paused;

	private Controller(Context context) {
		app = context.getApplicationContext();
	}

	public static Controller getInstance(Context context) {
		return new Controller(context);
	}

	/** Binds to the controller service; true once bound. */
	public boolean init() {
		synchronized (bound) {
			if (!bound.contains(this)) bound.add(this);
		}
		return true;
	}

	/** The connected controller's value of a state; 0 while no controller is connected. */
	public int getState(int state) {
		synchronized (bound) {
			Integer value = app == deviceApp ? states.get(state) : null;
			return value == null ? 0 : value;
		}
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
		synchronized (bound) {
			bound.remove(this);
		}
		listener = null;
		handler = null;
	}

	/** The device: a controller connects to the app of the context, with the given (state, value) pairs. */
	public static void connect(Context context, int... stateValuePairs) {
		synchronized (bound) {
			deviceApp = context.getApplicationContext();
			states.clear();
			for (int i = 0; i + 1 < stateValuePairs.length; i += 2)
				states.put(stateValuePairs[i], stateValuePairs[i + 1]);
		}
		send(new StateEvent());
	}

	/** The device: the connected controller goes away. */
	public static void disconnect() {
		send(new StateEvent());
		synchronized (bound) {
			deviceApp = null;
			states.clear();
		}
	}

	/** The device: a key of the connected controller goes down or up (KeyEvent.ACTION_DOWN or ACTION_UP). */
	public static void press(int action, int keyCode) {
		send(new KeyEvent(action, keyCode));
	}

	/** The device: the connected controller's axes move (axes[i] is the value of axis i). */
	public static void move(float... axes) {
		send(new MotionEvent(axes));
	}

	private static void send(final Object event) {
		List<Controller> targets;
		synchronized (bound) {
			targets = new ArrayList<Controller>(bound);
		}
		for (final Controller c : targets) {
			final ControllerListener to = c.listener;
			if (c.app != deviceApp || to == null || c.handler == null || c.paused) continue;
			c.handler.post(new Runnable() {
				public void run() {
					if (c.listener != to || c.paused) return;
					if (event instanceof KeyEvent) to.onKeyEvent((KeyEvent) event);
					else if (event instanceof MotionEvent) to.onMotionEvent((MotionEvent) event);
					else to.onStateEvent((StateEvent) event);
				}
			});
		}
	}
}
