package com.zalmetia.generali365;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Reads the notification state that the user set for this app.
 */
class NotificationsUtils {

    /**
     * True when the app may post notifications, false when the user turned them off.
     */
    static boolean isNotificationEnabled(Context context) {
        // Reads the app-wide switch only; a single channel turned off does not change it.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
