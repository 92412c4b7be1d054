/*
 * Serializable record of one posted notification: its id, source package, title, description and
 * post time, so it can travel through Java serialization.
 */
package com.garvobex.iphonelockscreen.model;

import java.io.Serializable;

public class LockScreenNotificationItem implements Serializable {
    public String id;
    public String title;
    public String des;
    /**
     * Boxed Long, so a missing post time can be null.
     */
    public Long post_time;
    public String package_name;

    public LockScreenNotificationItem(String id, String package_name, String title, String des, Long post_time) {
        this.id = id;
        this.package_name = package_name;
        this.title = title;
        this.des = des;
        this.post_time = post_time;
    }
}
