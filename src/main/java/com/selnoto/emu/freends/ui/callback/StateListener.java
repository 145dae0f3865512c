package com.selnoto.emu.freends.ui.callback;

/**
 * Receives state events such as begin, save, load and index changes, plus toggles for sound,
 * vibration, looping, fullscreen and mute.
 */
public interface StateListener 
{
	public void onBegin();
	public void onEnd();
	public void onResume();
	public void onPause();
	public void onSave();
	public void onLoad();
	public void onReset();
	public void onStop();
	public void onIndexChanged(int index);
	public void onDismiss();
	
	public void setSoundEnabled(boolean enabled);
    public void setVibration(boolean enable);
    public void setLooping(boolean enable);
    public void setFullscreen(boolean enable);
    public void setMuted(boolean enable);
}
