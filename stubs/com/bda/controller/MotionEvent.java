/*
 * Stand-in for the hardware gamepad SDK's motion event (com.bda.controller): the stick axes of a
 * controller. Its axis constants equal android.view.MotionEvent's.
 */
package com.bda.controller;

public class MotionEvent {
	public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
	public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;

	private final float[] axes;

	/** axes[i] is the value of axis i; axes it does not hold read 0. */
	public MotionEvent(float... axes) {
		this.axes = axes;
	}

	public float getAxisValue(int axis) {
		return axis >= 0 && axis < axes.length ? axes[axis] : 0f;
	}
}
