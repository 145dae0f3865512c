/*
 * Base for touch regions; each subclass defines its shape through contains.
 */
package com.selnoto.emu.freends.ui.hitarea;

public abstract class HitArea {

	public abstract boolean contains(int x, int y);
}
