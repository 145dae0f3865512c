package com.selnoto.emu.freends.ui.hitarea;

/**
 * Callbacks for a hit area: lifecycle, pointer position, press and release, and keys.
 */
public interface HitAreaListener {
	public void onStart();
	public void onCancel();
	public void onPointer(int x, int y);
	public void onReset();
	public void onPause();
	public void onResume();
	public void onPress();
	public void onRelease();
	public void onKey(int keyCode);
	public void setActive(boolean enable);
}
