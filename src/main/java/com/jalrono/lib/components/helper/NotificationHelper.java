/*
 * An eager singleton with no state that hands each change straight to PushWrapper. The instance
 * exists from class load, so getInstance never returns null.
 */
package com.jalrono.lib.components.helper;

/**
 * Marketing notifications go through the push service: turning them off is push do-not-disturb.
 */
public class NotificationHelper {

    private static final NotificationHelper instance = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return instance;
    }

    /** The settings screen passes the negated new value of its checkbox, i.e. do-not-disturb. */
    public void updateMarketingNotifications(boolean doNotDisturb) {
        PushWrapper.getInstance().setDoNotDisturb(doNotDisturb);
    }
}
