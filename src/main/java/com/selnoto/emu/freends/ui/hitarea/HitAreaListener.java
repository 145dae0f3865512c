package com.selnoto.emu.freends.ui.hitarea;

/**
 * What the on-screen pad asks of the game screen: core input, the auto-fire mask, the menu, screen
 * swaps, quick save and load, fast-forward and the save-state screen.
 */
public interface HitAreaListener {
	public void openStatesToSave();
	public void openMenu();
	public void setInput(int keys, int touch);
	public void swapScreens();
	public void quickLoad();
	public void quickSave();
	public void swapScreensAndSave();
	public void openStatesToLoad();
	public void setAutoFireMask(int mask);
	public void setFastForward(boolean enable);
}
