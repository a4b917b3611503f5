// Stand-in for the push service SDK's push manager: keeps the notification factory.
package com.urbanairship.push;

import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class PushManager {

    private DefaultNotificationFactory notificationFactory;

    public void setNotificationFactory(DefaultNotificationFactory notificationFactory) {
        this.notificationFactory = notificationFactory;
    }
}
