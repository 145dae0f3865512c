/*
 * Tests whether a touch point falls inside a circle, edge included.
 */
package com.selnoto.emu.freends.ui.hitarea;

public class CircleHitArea extends HitArea {

	private int radiusSquared;
	private int centerX, centerY;

	public CircleHitArea(int centerX, int centerY, int radius) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusSquared = radius * radius;
	}

	@Override
	public boolean contains(int x, int y) {
		int dx = x - centerX;
		int dy = y - centerY;
		// Squared distances avoid a square root; center (10,10) with radius 5 accepts (13,14),
		// since 9+16=25.
		if (dx * dx + dy * dy <= radiusSquared) {
			return true;
		} else {
			return false;
		}
	}
}
