/*
 * Checks that app startup publishes the started activity as MainActivity.shared, registers the
 * FcmSubTopic and FirebaseAnalytics plugins and creates a high-importance notification channel,
 * and that the analytics plugin answers a call through the bridge.
 */
package com.zalmetia.generali365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithBridgePluginsAndChannel() {
        // setup() runs the activity through resume, so the shared reference must already point at
        // this same instance.
        assertSame(activity, MainActivity.shared);
        assertNotNull(activity.getBridge().getPlugin("FcmSubTopic"));
        assertNotNull(activity.getBridge().getPlugin("FirebaseAnalytics"));
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("high_importance_channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void firebaseAnalyticsAnswersThroughTheBridge() throws Exception {
        assertTrue(call("FirebaseAnalytics", "setUserId", "{userId: 'user-1'}").getBoolean("success"));
    }
}
