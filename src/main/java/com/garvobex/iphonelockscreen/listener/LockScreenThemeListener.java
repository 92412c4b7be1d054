package com.garvobex.iphonelockscreen.listener;

import com.garvobex.iphonelockscreen.view.IosThemeXOSView;

/**
 * Callbacks for switching between IosThemeXOSView.LockViewMode values, opening settings, reporting
 * a password result, opening a notification by id, and updating Wi-Fi state.
 */
public interface LockScreenThemeListener {

    void changeView(IosThemeXOSView.LockViewMode viewMode);

    void openSettingActivity();

    void enterPassWord(boolean isEnterCorrectPass);

    void openNotification(String notificationId, boolean isShowNotificationFromActionView);

    void updateWifi(Boolean enable);
}
