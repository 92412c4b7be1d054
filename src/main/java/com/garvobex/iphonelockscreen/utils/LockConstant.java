/*
 * Shared string constants. Every one except more_app is final and equal to its own name, so a key
 * can be read either from the constant or from its text.
 */
package com.garvobex.iphonelockscreen.utils;

public class LockConstant {
    public static final String first_open_app = "first_open_app";

    public static final String sb_24h_time = "sb_24h_time";

    public static final String sb_simple_password = "sb_simple_password";
    public static final String sb_unlock_sound = "sb_unlock_sound";
    public static final String sb_battery_percentage = "sb_battery_percentage";
    public static final String sb_music_control = "sb_music_control";
    public static final String sb_vibration = "sb_vibration";
    public static final String sb_themeX = "sb_themeX";
    public static final String sb_theme8 = "sb_theme8";
    public static final String sb_hide_content = "sb_hide_content";
    public static final String sb_unlock_password = "sb_unlock_password";
    public static final String sb_enable_screen_lock = "sb_enable_screen_lock";
    public static final String wallpaper_name = "wallpaper_name";
    
    public static final String mypref = "mypref";
    public static final String password = "password";
    public static final String slide_unlock_text = "slide_unlock_text";
    public static final String swipe_unlock_text = "swipe_unlock_text";
    public static final String sim_name = "sim_name";

    public static final String is_change_gallery_img = "is_change_gallery_img";
    public static final String is_apple_wallpaper = "is_apple_wallpaper";

    public static final String open_app_time = "open_app_time";
    /**
     * Not final, unlike the rest, so it can be reassigned at run time.
     */
    public static String more_app = "https://play.google.com/store/apps/developer?id=Example+Studio";
}
