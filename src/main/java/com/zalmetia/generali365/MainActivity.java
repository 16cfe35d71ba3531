/*
 * Capacitor host activity that registers the FcmSubTopic and Firebase Analytics plugins, creates a
 * high-importance notification channel, and holds the activity-result launchers the plugin uses
 * for storage, exact-alarm and notification permission requests. The running instance is published
 * in the static shared field so plugin code can reach those launchers. Each callback reports
 * PERMISSION_GRANTED or PERMISSION_DENIED through permissionResolveHandler, which the plugin sets
 * to itself before launching. When isEnablePenTest is set, onCreate also runs a root-file check, a
 * Play Integrity token request and a package-name check, and the root and package checks close the
 * app through a non-cancelable dialog.
 */
package com.zalmetia.generali365;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.io.File;
import java.security.SecureRandom;

public class MainActivity extends BridgeActivity {

  /**
   * Last instance whose onCreate ran. Plugin methods reach the launchers and the package name
   * through it.
   */
  static MainActivity shared;
  /**
   * Receiver for the next permission answer. The plugin sets it just before each launch, and it
   * stays in place afterwards.
   */
  PermissionResolveHandler permissionResolveHandler;

  private static final String EXPECTED_SIGNATURE = "01 FC DB 65 38 13 44 FC F5 A8 B3 3E E7 51 50 33 B6 21 85 AA 37 72 98 FA C1 E1 DD 66 6D AB 48 D9";
  private static final String PACKAGE_NAME_PROD = "com.zalmetia.generali365";
  private static final String PACKAGE_NAME_UAT = "com.zalmetia.generali365.uat";
  private static final String PACKAGE_NAME_SIT = "com.zalmetia.generali365.qc";
  private static final String TAG = "MainActivity";
  private static final Boolean isEnablePenTest = false;

  /**
   * The launchers are created in field initializers because registerForActivityResult must run
   * before the activity is started.
   */
  public ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {

          // The result code is ignored and the current all-files access state is read instead. The
          // plugin launches this only on API 31 and above, so the else branch applies only if it
          // is launched below API 30.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
              shared.permissionResolveHandler.onResult("PERMISSION_GRANTED");
            } else {
              shared.permissionResolveHandler.onResult("PERMISSION_DENIED");
            }
          }else{
            shared.permissionResolveHandler.onResult("PERMISSION_GRANTED");
          }
        }
      });

  /**
   * Reports whether exact alarms may be scheduled once the exact-alarm settings screen returns.
   */
  public ActivityResultLauncher<Intent> exactAlarmActivityResultLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
          // Reads the current exact-alarm state instead of the result code. canScheduleExactAlarms
          // needs API 31, and the plugin launches this only above API 33.
          if (ContextCompat.getSystemService(shared, AlarmManager.class).canScheduleExactAlarms()) {
            shared.permissionResolveHandler.onResult("PERMISSION_GRANTED");
          } else {
            shared.permissionResolveHandler.onResult("PERMISSION_DENIED");
          }
        }
      });

  public ActivityResultLauncher<String> requestPermissionLauncher =
          registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
              // askNotificationPermission asks with no plugin call waiting for the answer.
              if (shared.permissionResolveHandler == null) {
                return;
              }
              if (isGranted) {
                // FCM SDK (and your app) can post notifications.
                shared.permissionResolveHandler.onResult("PERMISSION_GRANTED");
              } else {
                shared.permissionResolveHandler.onResult("PERMISSION_DENIED");
              }
            }
          });

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Register plugins
    this.registerPlugin(FcmSubTopicPlugin.class);
    // Plugins are registered before super.onCreate, where BridgeActivity builds the bridge from
    // the registered list.
    this.registerPlugin(FirebaseAnalytics.class);

    // Create channel to show notifications.
    String channelId  = "high_importance_channel";
    String channelName = "High Importance Notifications";
    // Channels exist only from API 26. Creating one with an existing id does not change its
    // importance, so running this on every onCreate is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(channelId,
              channelName, NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.enableLights(true);
      notificationChannel.enableVibration(true);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(notificationChannel);
    }

    // Assigned before super.onCreate so that shared is set before the bridge and its plugins
    // start.
    shared = this;

    super.onCreate(savedInstanceState);

    if(isEnablePenTest){
      /**
     * Check root android
     */
    if (isDeviceRooted()) {
      showAlertDialog("Tampering Detected", "Application not support rooted device. The app will now close.");
      // Returning skips the integrity and package checks, and the activity closes when the
      // dialog's OK is pressed.
      return;
    }

    /**
     * Check android integrity
     */
    checkPlayIntegrity((generateNonce(50)));

    /**
     * Check change package name
     */
    Context context = getApplicationContext();

    boolean isSIT = isHackedChangedPackageName(context, PACKAGE_NAME_SIT);

    boolean isUAT = isHackedChangedPackageName(context, PACKAGE_NAME_UAT);

    boolean isProd = isHackedChangedPackageName(context, PACKAGE_NAME_PROD);
    // Each check is true when the running package differs from that name, so all three hold only
    // when the package matches none of the SIT, UAT or production names.
    if (isSIT && isUAT && isProd) {
      showAlertDialog("Tampering Detected", "Application not support rooted device. The app will now close.");
    }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Keeps the superclass handling of permission results for the other request codes.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The plugin's storage request below API 31 is answered by the write permission, the first asked.
    if (requestCode == FcmSubTopicPlugin.STORAGE_PERMISSION_CODE) {
      // An empty grantResults, as when the request is interrupted, counts as denied.
      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      permissionResolveHandler.onResult(granted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
    }
  }

  /**
   * Asks with no plugin call waiting for the answer. Above API 33 it opens the exact-alarm
   * settings screen when exact alarms are not allowed, without awaiting a result. From API 33 it
   * prompts for POST_NOTIFICATIONS unless a rationale is suggested, so on API 34 and above both
   * can happen in one call.
   */
  public void askNotificationPermission() {
    // This is only necessary for API level >= 33 (TIRAMISU)
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
      AlarmManager alarmManager = ContextCompat.getSystemService(this, AlarmManager.class);
      if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
              PackageManager.PERMISSION_GRANTED) {
        // FCM SDK (and your app) can post notifications.
      } else {
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
          // No rationale UI is shown; the permission is not requested here.
        } else {
          // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
      }
    }
  }

  /**
   * Reports the device as rooted when any listed su path exists, stopping at the first match. Only
   * file existence is checked.
   */
  private boolean isDeviceRooted() {
    // common su binary locations on rooted devices
    String[] filePaths = {
        "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
        "/data/local/su"
    };

    for (String path : filePaths) {
      if (new File(path).exists()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Encodes random bytes URL-safe with no padding or line breaks. 50 bytes give 67 characters: 16
   * full 3-byte groups make 64, and the last 2 bytes make 3.
   */
  private String generateNonce(int length) {
    byte[] nonceBytes = new byte[length];
    SecureRandom random = new SecureRandom();
    random.nextBytes(nonceBytes);
    return Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * Requests a Play Integrity token for the nonce. Both outcomes are only logged, and the token is
   * not used further here.
   */
  private void checkPlayIntegrity(String nonce) {
    IntegrityManager integrityManager = IntegrityManagerFactory.create(this);

    IntegrityTokenRequest request = IntegrityTokenRequest.builder()
        .setNonce(nonce)
        .build();

    integrityManager.requestIntegrityToken(request)
        .addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
          @Override
          public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
            Log.i(TAG, "Play Integrity API token received");
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            Log.e(TAG, "Failed to get Play Integrity API response", e);
          }
        });
  }

  private void showAlertDialog(String title, String message) {
    // Not cancelable, so the dialog can be left only through OK, which finishes the activity.
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            MainActivity.this.finish();
          }
        })
        .setCancelable(false)
        .show();
  }

  /**
   * Returns true when the running package name differs from myPackageName.
   */
  public boolean isHackedChangedPackageName(Context context, String myPackageName) {
    String packageName = context.getPackageName();
    return !packageName.equals(myPackageName);
  }

}
