package com.selnoto.emu.freends.ui.callback;

/**
 * What the radial menu asks of the game screen: its sectors' actions, a changed touch mode, the
 * debug flag and sound, and the corners held for the mic and fast-forward or let go to switch the
 * touch screen.
 */
public interface StateListener 
{
	public void openStatesToSave();
	public void exitGame();
	public void quickSave();
	public void swapScreens();
	public void close();
	public void quickLoad();
	public void resetGame();
	public void openStatesToLoad();
	public void onTouchModeChanged(int mode);
	public void openGameMenu();
	
	public void holdMic(boolean held);
    public void holdFastForward(boolean held);
    public void setDebugFlag(boolean enable);
    public void setSoundEnabled(boolean enable);
    public void toggleTouchScreen(boolean held);
}
