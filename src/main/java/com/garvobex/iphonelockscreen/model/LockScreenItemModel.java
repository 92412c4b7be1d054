/*
 * Holds one row of a lock-screen list: either a notification entry with id, icon, package name,
 * elapsed-time text, title and description, or a category header marked by isCategory that carries
 * only a category label.
 */
package com.garvobex.iphonelockscreen.model;

import android.graphics.drawable.Drawable;

public class LockScreenItemModel {

    public String category;

    public String title;
    public String des;

    public Drawable package_icon;
    public String package_name;
    public String time_eslapte;
    public String id = "";
    public boolean isCategory = false;

    /**
     * Builds a notification row; isCategory stays false and category stays null.
     */
    public LockScreenItemModel(String id, Drawable package_icon, String package_name, String time_eslapte, String title, String des) {
        this.id = id;
        this.package_icon = package_icon;
        this.package_name = package_name;
        this.time_eslapte = time_eslapte;
        this.title = title;
        this.des = des;
    }

    /**
     * Builds a header row; the notification fields stay null, except id, which keeps its
     * empty-string default.
     */
    public LockScreenItemModel(boolean isCategory, String category) {
        this.isCategory = isCategory;
        this.category = category;
    }
}
