package com.selnoto.emu.freends.ui;

/**
 * Callback a controller uses to ask its owner to exit.
 */
public interface ExitListener {

    /**
     * The target method to call when <code>controller</code> calls
     * for an exit.
     */
    void onExit();

}
