package com.garvobex.iphonelockscreen.listener;

/**
 * Callbacks a lock view makes into its host: unlocking, vertical dragging of the overlay, and
 * flashlight control.
 */
public interface LockScreenServiceListener {

    void unLockScreen();

    void moveWindow(float y);

    void endMoveEvent(boolean needUnlock);

    boolean checkFlashLightAction();

    boolean isFlashLightOn();

    void flashLightOn();

    void flashLightOff();
}
