/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each user notification event.
 */
package com.tellalix.chipdnamobile;

public interface IUserNotificationListener {
    void onUserNotification(Parameters parameters);
}
