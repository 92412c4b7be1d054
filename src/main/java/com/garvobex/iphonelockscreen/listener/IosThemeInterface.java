package com.garvobex.iphonelockscreen.listener;

/**
 * Settings hooks a theme view implements. The service pushes each preference through these when it
 * builds the view, or later when that value changes.
 */
public interface IosThemeInterface {
    void setCurrentPassWord(String passWord);

    void setMusicControlValue(boolean isEnable);

    void setSwipeUnLockText(String text);

    void setSlideUnLockText(String text);

    void setIOSWallPaper(String path, boolean isDefault);

    void setUnlockAfterClickNotification(boolean isEnable);

    void setNotificationValue(boolean isEnable);

    void setPassCodeValue(boolean isEnable);

    void setVibrationValue(boolean isEnable);

    void setUnLockSoundValue(boolean isEnable);

    void set24HourFormat(boolean isEnable);

    void setBatteryPercentage(boolean isEnable);

    void setSimText(String text);

    /**
     * Boxed so that null can be passed; the service passes null after every settings pass.
     */
    void changeWifiState(Boolean isEnable);

    /**
     * Unregisters the view's receivers and observers. The service calls this when it discards the
     * view, on a theme switch or when it is destroyed.
     */
    void release();

}
