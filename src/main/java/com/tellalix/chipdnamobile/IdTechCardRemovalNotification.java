/*
 * The CardRemovalNotification TMS setting for ID TECH readers. Its format is not known from the
 * code, so the text is kept as given; empty text gives CardRemovalNotificationFormatError.
 */
package com.tellalix.chipdnamobile;

class IdTechCardRemovalNotification {
    private final String notification;

    IdTechCardRemovalNotification(String notification) throws ConfigurationException {
        if (notification == null || notification.isEmpty()) {
            throw new ConfigurationException(ConfigurationErrorCode.CardRemovalNotificationFormatError);
        }
        this.notification = notification;
    }
}
