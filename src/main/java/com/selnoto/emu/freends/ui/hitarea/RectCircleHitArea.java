/*
 * Accepts a point only if it lies in both a rectangle and a circle, with every edge inclusive,
 * giving shapes such as a clipped disc.
 */
package com.selnoto.emu.freends.ui.hitarea;

public class RectCircleHitArea extends HitArea {
	
	private int radiusSquared;
	private int centerX, centerY;
	private int left, right, top, bottom;
	
	public RectCircleHitArea(int left, int top, int right, int bottom, int centerX, int centerY, int radius) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusSquared = radius * radius;
	}
	
	@Override
	public boolean contains(int x, int y) {
		int dx = x - centerX;
		int dy = y - centerY;
		// Rectangle 0..10 by 0..10 and a circle at (0,0) of radius 10: (8,8) fails, since 128 >
		// 100.
		if ((x >= left && x <= right) &&
			(y >= top && y <= bottom) &&
			dx * dx + dy * dy <= radiusSquared) {
				return true;
		} else {
			return false;
		}
	}
}
