/*
 * Plain holder for four edge coordinates; no ordering is enforced.
 */
package com.selnoto.emu.freends.ui.hitarea;

public class Bounds {
	public int left, right, top, bottom;
}
