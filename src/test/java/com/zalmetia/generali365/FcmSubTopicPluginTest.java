package com.zalmetia.generali365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

public class FcmSubTopicPluginTest extends AppTest {

    private JSONObject fcm(String methodName, String options) throws Exception {
        return call("FcmSubTopic", methodName, options);
    }

    private static String status(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getString("permissionStatus");
    }

    private void setAllFilesAccess(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void isNotificationEnabledFollowsTheAppsNotificationState() throws Exception {
        assertTrue(fcm("isNotificationEnabled", "{}").getJSONObject("data").getBoolean("isNotificationEnabled"));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(fcm("isNotificationEnabled", "{}").getJSONObject("data").getBoolean("isNotificationEnabled"));
    }

    @Test
    public void topicOperationsReachFirebaseMessaging() throws Exception {
        assertTrue(fcm("subscribeToTopic", "{topic: 'news'}").getBoolean("success"));
        assertTrue(waitForTopicQueue("S!news,"));
        assertTrue(fcm("unSubscribeToTopic", "{topic: 'news'}").getBoolean("success"));
        assertTrue(waitForTopicQueue("S!news,U!news,"));
    }

    private boolean waitForTopicQueue(String expected) throws Exception {
        // firebase-messaging queues the operation on its own executor; no FCM server takes it off here.
        for (int i = 0; i < 300; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (expected.equals(activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", ""))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
