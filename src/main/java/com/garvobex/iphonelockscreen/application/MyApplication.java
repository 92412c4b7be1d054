/*
 * At process start, before other components are created, asks FontUtil to set the bundled Roboto
 * font under the name SERIF.
 */
package com.garvobex.iphonelockscreen.application;

import android.app.Application;

import com.garvobex.iphonelockscreen.utils.FontUtil;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FontUtil.setFont(getApplicationContext(), "SERIF", "fonts/roboto_regular.ttf");
    }
}
