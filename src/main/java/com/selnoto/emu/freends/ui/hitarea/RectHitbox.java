/*
 * An axis-aligned rectangle hit area given by its edge coordinates; a point lying on any edge
 * counts as inside.
 */
package com.selnoto.emu.freends.ui.hitarea;

public class RectHitbox extends HitArea {

	private int left, top, right, bottom;

	public RectHitbox(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public boolean contains(int x, int y) {
		// All edges are inclusive, as in RectCircleHitArea.
		return x >= left && x <= right && y >= top && y <= bottom;
	}
}
