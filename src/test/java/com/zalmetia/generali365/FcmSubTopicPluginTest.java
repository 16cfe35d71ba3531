/*
 * Drives the FcmSubTopic plugin through the same bridge path that web code uses and checks each
 * answer it sends back. Calls that open a settings screen or a permission dialog first return
 * null, meaning pending; the test then feeds Robolectric a result and reads the resolved answer
 * with answer(). The helpers set the app-op, alarm and permission state the plugin reads, so each
 * case shows that the answer follows the device state, not the screen's result code. The file
 * tests write base64 PDFs to cache or Downloads, render one to PNG and reject paths that leave the
 * folder, and the topic tests watch the Firebase queue kept in shared preferences.
 */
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class FcmSubTopicPluginTest extends AppTest {

    /**
     * Returns null while the call is pending, for instance while a settings screen or permission
     * dialog it opened is still open.
     */
    private JSONObject fcm(String methodName, String options) throws Exception {
        return call("FcmSubTopic", methodName, options);
    }

    /**
     * Throws on a null answer, so passing a still-pending call here fails the test.
     */
    private static String status(JSONObject answer) throws Exception {
        return answer.getJSONObject("data").getString("permissionStatus");
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package; a disallowed app
     * gets MODE_ERRORED.
     */
    private void setAllFilesAccess(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void isNotificationEnabledFollowsTheAppsNotificationState() throws Exception {
        // Robolectric starts with notifications enabled; switching them off on the shadow
        // NotificationManager must flip the answer.
        assertTrue(fcm("isNotificationEnabled", "{}").getJSONObject("data").getBoolean("isNotificationEnabled"));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(fcm("isNotificationEnabled", "{}").getJSONObject("data").getBoolean("isNotificationEnabled"));
    }

    @Test
    public void askPermissionAnswersByTheAllFilesAccessHeld() throws Exception {
        // Without access the call stays pending and opens the all-files settings screen for a
        // result.
        setAllFilesAccess(false);
        assertNull(fcm("askPermission", "{}"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        // A canceled result while access is still errored resolves the pending call as denied.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("PERMISSION_DENIED", status(answer()));

        assertNull(fcm("askPermission", "{}"));
        // Access is granted before the screen returns, so this call resolves as granted: the
        // answer follows the access held.
        setAllFilesAccess(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("PERMISSION_GRANTED", status(answer()));

        // With access already held the answer comes at once and no screen is started.
        assertEquals("PERMISSION_GRANTED", status(fcm("askPermission", "{}")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void askPermissionOnAndroid11And12() throws Exception {
        setAllFilesAccess(true);
        // SDK_INT is a static field shared by the whole test process, so the finally block
        // restores it for the tests that follow.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Android 12 and 12L: the all-files access that the settings screen gives counts.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 31);
            assertEquals("PERMISSION_GRANTED", status(fcm("askPermission", "{}")));
            // Android 11: the storage permissions are asked for, and the answer is the write permission's.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
            assertNull(fcm("askPermission", "{}"));
            // Results match the requested permissions by position: the first is denied, the second
            // granted, and the call resolves as denied.
            answerLastPermissionRequest(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
            assertEquals("PERMISSION_DENIED", status(answer()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void askPermissionPostNotificationAnswersTheUsersChoice() throws Exception {
        assertNull(fcm("askPermissionPostNotification", "{}"));
        deliverPermissionResult(PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_DENIED", status(answer()));

        assertNull(fcm("askPermissionPostNotification", "{}"));
        // The app-level grant is set before the result is delivered, so a later check finds the
        // permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        deliverPermissionResult(PackageManager.PERMISSION_GRANTED);
        assertEquals("PERMISSION_GRANTED", status(answer()));

        // Already granted: answered immediately, with no pending null.
        assertEquals("PERMISSION_GRANTED", status(fcm("askPermissionPostNotification", "{}")));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied and rationale flagged, the call answers denied at once; a
        // pending null would make status throw.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("PERMISSION_DENIED", status(fcm("askPermissionPostNotification", "{}")));
    }

    private void deliverPermissionResult(int result) {
        // Checks that exactly one permission, POST_NOTIFICATIONS, was requested before answering.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerLastPermissionRequest(result);
    }

    private void answerLastPermissionRequest(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Builds the result intent of Android's permission request: the requested names and one
        // result code for each, paired by position.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity routes a result whose who starts with "@android:requestPermissions:" to its
        // permission-result callback under the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void checkPermissionExactAlarmFollowsTheAlarmManager() throws Exception {
        // No screen is involved: each call reads the alarm manager state directly.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("PERMISSION_DENIED", status(fcm("checkPermissionExactAlarm", "{}")));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("PERMISSION_GRANTED", status(fcm("checkPermissionExactAlarm", "{}")));
    }

    @Test
    public void askPermissionExactAlarmAnswersTheExactAlarmState() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        setAllFilesAccess(false);
        // Exact alarms are off, so the call stays pending and opens the exact-alarm settings
        // screen; all-files access is off and still does not decide the answer.
        assertNull(fcm("askPermissionExactAlarm", "{}"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.intent.getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Even a canceled result resolves as granted once exact alarms are allowed, since the
        // answer reads the alarm state.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("PERMISSION_GRANTED", status(answer()));

        assertEquals("PERMISSION_GRANTED", status(fcm("askPermissionExactAlarm", "{}")));
    }

    @Test
    public void askNotificationPermissionOpensTheExactAlarmSettingsAndAsksToNotify() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Called on the activity directly, so the result delivered below reaches no bridge call.
        activity.askNotificationPermission();
        // No plugin call waits for this answer.
        deliverPermissionResult(PackageManager.PERMISSION_GRANTED);
        // Started activities pop in order: the permission request's intent first, then the
        // exact-alarm settings screen opened because exact alarms were off.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void writePdfStoresTheBytesInsideTheChosenFolder() throws Exception {
        // Not a full PDF: writePdf must store the decoded bytes unchanged.
        byte[] pdf = "%PDF-1.4 test".getBytes();
        String base64 = Base64.encodeToString(pdf, Base64.NO_WRAP);
        assertTrue(fcm("writePdf", "{base64: '" + base64 + "', fileName: 'a.pdf', useCache: true}").getBoolean("success"));
        // With useCache true the file lands in the Gen365 folder under the cache directory.
        assertArrayEquals(pdf, Files.readAllBytes(new File(activity.getCacheDir(), "Gen365/a.pdf").toPath()));
        assertTrue(fcm("writePdf", "{base64: '" + base64 + "', fileName: 'b.pdf', useCache: false}").getBoolean("success"));
        // With useCache false it lands in the public Downloads directory, which exists because
        // AppTest added an external directory.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals(pdf, Files.readAllBytes(new File(downloads, "b.pdf").toPath()));

        // A name climbing out of the folder fails, and nothing is written to the cache directory
        // one level up.
        assertFalse(fcm("writePdf", "{base64: '" + base64 + "', fileName: '../x.pdf', useCache: true}").getBoolean("success"));
        assertFalse(new File(activity.getCacheDir(), "x.pdf").exists());
    }

    @Test
    public void convertPdfRendersPageZeroAndDeletesThePdf() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // A 200 by 100 point page with its left half, x 0 to 100, filled black and its right
            // half blank.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            document.save(pdf);
        }
        String base64 = Base64.encodeToString(pdf.toByteArray(), Base64.NO_WRAP);
        fcm("writePdf", "{base64: '" + base64 + "', fileName: 'page.pdf', useCache: true}");

        byte[] png = Base64.decode(fcm("convertPdf", "{fileName: 'page.pdf'}").getJSONObject("data").getString("base64"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The PNG is 900 by 900 whatever the page's shape, so each axis scales on its own: pixel x
        // 300 maps to page x 300/900*200 ≈ 66.7, inside the fill, x 700 to about 155.6, outside
        // it, and y 450 maps to 50 for both.
        assertEquals(900, image.getWidth());
        assertEquals(900, image.getHeight());
        assertEquals(Color.BLACK, image.getPixel(300, 450));
        // Blank page area stays transparent, alpha 0.
        assertEquals(0, Color.alpha(image.getPixel(700, 450)));
        // Converting deletes the source PDF from the cache folder.
        assertFalse(new File(activity.getCacheDir(), "Gen365/page.pdf").exists());

        // A path that leaves the folder is rejected with an error message rather than a success
        // flag.
        JSONObject rejected = fcm("convertPdf", "{fileName: '../x.pdf'}");
        assertEquals("Invalid file name", rejected.getJSONObject("error").getString("message"));
        // The first conversion deleted page.pdf, so converting it again fails.
        assertFalse(fcm("convertPdf", "{fileName: 'page.pdf'}").getBoolean("success"));
    }

    @Test
    public void topicOperationsReachFirebaseMessaging() throws Exception {
        assertTrue(fcm("subscribeToTopic", "{topic: 'news'}").getBoolean("success"));
        // Subscribing appends "S!news," to the queue and unsubscribing appends "U!news,", so the
        // queue keeps both in call order.
        assertTrue(waitForTopicQueue("S!news,"));
        assertTrue(fcm("unSubscribeToTopic", "{topic: 'news'}").getBoolean("success"));
        assertTrue(waitForTopicQueue("S!news,U!news,"));
    }

    private boolean waitForTopicQueue(String expected) throws Exception {
        // firebase-messaging queues the operation on its own executor; no FCM server takes it off here.
        for (int i = 0; i < 300; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The queue string sits in the "com.google.android.gms.appid" preferences under
            // "topic_operation_queue"; the empty default means nothing is queued yet.
            if (expected.equals(activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                    .getString("topic_operation_queue", ""))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
