/*
 * Capacitor plugin that lets the web layer subscribe to Firebase messaging topics, check and
 * request storage, notification and exact-alarm permissions, write a base64 PDF to the cache or
 * the public Downloads folder, and render a cached PDF's first page to a base64 PNG. Requests that
 * need a system screen or prompt first store the call in pendingPermissionCall and set the plugin
 * as MainActivity.shared.permissionResolveHandler, then launch one of MainActivity's launchers.
 * MainActivity's callbacks then call onResult, which resolves the stored call with a
 * PERMISSION_GRANTED or PERMISSION_DENIED string. PDF paths pass a canonical-path check against
 * their target directory before the file is written or read. writePdf with useCache true writes to
 * the same cache path that convertPdf later reads.
 */
package com.zalmetia.generali365;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "FcmSubTopic")
public class FcmSubTopicPlugin extends Plugin implements PermissionResolveHandler {
    /**
     * Request code passed to requestPermissions and matched in
     * MainActivity.onRequestPermissionsResult, which routes the answer back through onResult.
     */
    static final int STORAGE_PERMISSION_CODE = 101;
    /**
     * Call waiting for a permission answer. There is one slot only, so a second request started
     * before the first is answered replaces it, and onResult resolves the newer call.
     */
    PluginCall pendingPermissionCall;

    @PluginMethod
    public void subscribeToTopic(PluginCall call) {
        String topic = call.getString("topic");
        // The subscription runs asynchronously in the returned task, which is not observed, so the
        // call resolves at once whether or not the subscription later succeeds.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        call.resolve();
    }

    @PluginMethod
    public void unSubscribeToTopic(PluginCall call) {
        String topic = call.getString("topic");
        // As with subscribing, the unsubscribe task is started and the call resolves without
        // waiting for it.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        call.resolve();
    }

    @PluginMethod
    public void isNotificationEnabled(PluginCall call) {
        // The isNotificationEnabled key carries whatever NotificationsUtils reports for the app
        // context.
        boolean isNotificationEnabled = NotificationsUtils.isNotificationEnabled(getContext());
        JSObject response = new JSObject();
        response.put("isNotificationEnabled", isNotificationEnabled);
        call.resolve(response);
    }

    /**
     * Resolves at once when storage access is already held. Otherwise it opens the app's all-files
     * access screen on API 31 and above, or the runtime storage prompt below that, and leaves the
     * call pending until onResult answers it.
     */
    @PluginMethod
    public void askPermission(PluginCall call) {
        // check if permission is already granted
        boolean permissionStatus = isGrantedPermissionWRITE_EXTERNAL_STORAGE(MainActivity.shared);
        if (permissionStatus) {
            JSObject response = new JSObject();
            response.put("permissionStatus", "PERMISSION_GRANTED");
            call.resolve(response);
        } else{
            // Uses the same API 31 boundary as isGrantedPermissionWRITE_EXTERNAL_STORAGE, so the
            // request matches the access that was checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", MainActivity.shared.getPackageName(), null);
                    intent.setData(uri);
                    // Stored before launching because the launcher's callback answers through
                    // permissionResolveHandler, and onResult resolves this field.
                    this.pendingPermissionCall = call;
                    MainActivity.shared.permissionResolveHandler = this;
                    MainActivity.shared.storageActivityResultLauncher.launch(intent);
                } catch (Exception ex) {
                    // If the package-specific intent cannot be launched, the general all-files
                    // access settings screen is opened instead.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    MainActivity.shared.storageActivityResultLauncher.launch(intent);
                }
            } else {
                // MainActivity.onRequestPermissionsResult answers this request through onResult.
                this.pendingPermissionCall = call;
                MainActivity.shared.permissionResolveHandler = this;
                ActivityCompat.requestPermissions(MainActivity.shared, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
                        STORAGE_PERMISSION_CODE);
            }
        }
    }

    @PluginMethod
    public void askPermissionExactAlarm(PluginCall call) {
        // Branches by API level. Above 33 the exact-alarm setting is requested, at exactly 33 the
        // POST_NOTIFICATIONS permission is checked or requested, and below 33 the call is answered
        // granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            AlarmManager alarmManager = ContextCompat.getSystemService(MainActivity.shared, AlarmManager.class);
            // Nothing is launched when exact alarms are already allowed or no AlarmManager is
            // available: the call is answered granted at once.
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                Uri uri = Uri.fromParts("package", MainActivity.shared.getPackageName(), null);
                intent.setData(uri);
                this.pendingPermissionCall = call;
                MainActivity.shared.permissionResolveHandler = this;
                // The exact-alarm launcher's callback rereads canScheduleExactAlarms rather than
                // using the activity result code.
                MainActivity.shared.exactAlarmActivityResultLauncher.launch(intent);
            } else {
                JSObject response = new JSObject();
                response.put("permissionStatus", "PERMISSION_GRANTED");
                call.resolve(response);
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.shared, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                JSObject response = new JSObject();
                response.put("permissionStatus", "PERMISSION_GRANTED");
                call.resolve(response);
            } else {
                // A prompt is launched only when the system does not suggest showing a rationale
                // first; otherwise the call is answered denied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.shared, Manifest.permission.POST_NOTIFICATIONS)) {
                    JSObject response = new JSObject();
                    response.put("permissionStatus", "PERMISSION_DENIED");
                    call.resolve(response);
                } else {
                    this.pendingPermissionCall = call;
                    MainActivity.shared.permissionResolveHandler = this;
                    MainActivity.shared.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        } else{
            JSObject response = new JSObject();
            response.put("permissionStatus", "PERMISSION_GRANTED");
            call.resolve(response);
        }
    }

    /**
     * Requests POST_NOTIFICATIONS on API 33 and above, with the same granted, rationale-denied and
     * prompt outcomes as the API 33 branch of askPermissionExactAlarm. Earlier levels have no such
     * runtime permission, so they answer granted.
     */
    @PluginMethod
    public void askPermissionPostNotification(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.shared, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                JSObject response = new JSObject();
                response.put("permissionStatus", "PERMISSION_GRANTED");
                call.resolve(response);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.shared, Manifest.permission.POST_NOTIFICATIONS)) {
                    JSObject response = new JSObject();
                    response.put("permissionStatus", "PERMISSION_DENIED");
                    call.resolve(response);
                } else {
                    this.pendingPermissionCall = call;
                    MainActivity.shared.permissionResolveHandler = this;
                    MainActivity.shared.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        } else{
            JSObject response = new JSObject();
            response.put("permissionStatus", "PERMISSION_GRANTED");
            call.resolve(response);
        }
    }

    /**
     * Only reads state and never launches anything. Unlike askPermissionExactAlarm, a missing
     * AlarmManager above API 33 is reported as denied here.
     */
    @PluginMethod
    public void checkPermissionExactAlarm(PluginCall call) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            AlarmManager alarmManager = ContextCompat.getSystemService(MainActivity.shared, AlarmManager.class);
            if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
                JSObject response = new JSObject();
                response.put("permissionStatus", "PERMISSION_GRANTED");
                call.resolve(response);
            } else{
                JSObject response = new JSObject();
                response.put("permissionStatus", "PERMISSION_DENIED");
                call.resolve(response);
            }
        } else{
            JSObject response = new JSObject();
            response.put("permissionStatus", "PERMISSION_GRANTED");
            call.resolve(response);
        }
    }

    /**
     * Writes the decoded PDF, and rejects the call when the write fails.
     */
    @PluginMethod
    public void writePdf(PluginCall call) {
        String base64 = call.getString("base64");
        String fileName = call.getString("fileName");
        Boolean useCache = call.getBoolean("useCache");
        // getReportPath inside this call creates the target directory when it is absent, even if
        // the name is then rejected.
        if (getFileFromBase64AndSaveInSDCard(base64, fileName, useCache).fileStatus) {
            call.resolve();
        } else {
            call.reject("Unable to write " + fileName);
        }
    }

    @PluginMethod
    public void convertPdf(PluginCall call) {
        try {
            String fileName = call.getString("fileName");
            // getCacheDir ends in a slash, so the name is appended directly: report.pdf gives
            // <cache>/Gen365/report.pdf, the same path writePdf uses with useCache true.
            String path = getCacheDir(this.getContext()) + fileName;
            File file = new File(path);
            // A name such as ../other.pdf canonicalizes to <cache>/other.pdf, which lacks the
            // <cache>/Gen365/ prefix, so the call is rejected before the file is opened.
            if (!isInsideDir(new File(getCacheDir(this.getContext())), file)) {
                call.reject("Invalid file name");
                return;
            }
            file.setReadable(true);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(descriptor);

            // Create a bitmap with 900x900 dimensions
            Bitmap image = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);

            // Only the first page is rendered. With a null clip and transform the page fills the
            // whole square bitmap, so non-square pages are stretched to 900 by 900.
            PdfRenderer.Page currentPage = pdfRenderer.openPage(0);
            currentPage.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            currentPage.close();
            // Closing the renderer closes the descriptor too.
            pdfRenderer.close();

            // Convert the bitmap to a base64 string
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // DEFAULT wraps the encoded text into lines.
            String base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);

            // for security delete file pdf in cache
            file.delete();

            JSObject response = new JSObject();
            response.put("base64", base64);
            call.resolve(response);
        } catch (IOException ex) {
            // I/O failures, such as a file missing from the cache, reject the call.
            call.reject(ex.getMessage());
        }
    }

    /**
     * Result of a PDF write: the path that was attempted and whether the bytes were written.
     * filePath is set on failure as well.
     */
    public static class GetFilePathAndStatus {
        public String filePath;
        public boolean fileStatus;
    }

    /**
     * Decodes base64PDF and overwrites the file at getReportPath(name, useCache), checking the
     * path against the target directory first. Any IOException, including a rejected name or a
     * failed write, yields fileStatus false instead of propagating.
     */
    public GetFilePathAndStatus getFileFromBase64AndSaveInSDCard(String base64PDF, String name, Boolean useCache) {
        GetFilePathAndStatus objStatus = new GetFilePathAndStatus();
        String filepath = getReportPath(name, useCache);
        try {
            File baseDir = new File(useCache ? getCacheDir(this.getContext()) : getStorageDir());
            if (!isInsideDir(baseDir, new File(filepath))) {
                throw new IOException("File name outside target directory: " + name);
            }
            byte[] pdfAsBytes = Base64.decode(base64PDF, Base64.NO_WRAP);
            // Append is false, so an existing file of the same name is replaced.
            // Try-with-resources closes the stream even when the write throws.
            try (FileOutputStream osf = new FileOutputStream(filepath, false)) {
                osf.write(pdfAsBytes);
                osf.flush();
            }
            objStatus.fileStatus = true;
            objStatus.filePath = filepath;
        } catch (IOException e) {
            e.printStackTrace();
            objStatus.fileStatus = false;
            objStatus.filePath = filepath;
        }

        return objStatus;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve .. and symlinks. The trailing separator makes the test stop at a
        // directory boundary: with base /c/Gen365/, the sibling /c/Gen365x/a.pdf fails. The
        // directory itself, whose canonical path has no trailing separator, also does not count as
        // inside.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the app cache directory plus Gen365/ with a trailing slash, which convertPdf relies
     * on when it appends the file name.
     */
    static String getCacheDir(Context context) {
        return context.getCacheDir() + "/Gen365/";
    }

    static String getStorageDir() {
        // Concatenating with an empty string turns the Downloads File into its path string.
        return "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Picks the target directory and creates it, with any parents, if it is missing. Returns its
     * absolute path joined to name with a slash. The mkdirs result is not checked, so a failure
     * shows up only when the file is opened.
     */
    public String getReportPath(String name, Boolean useCache) {
        File dir;
        if (useCache) {
            dir = new File(getCacheDir(this.getContext()));
        } else {
            dir = new File(getStorageDir());
        }
        // create the directory if it doesn't exist already
        if (!dir.exists())
            dir.mkdirs();

        // build the file path
        return dir.getAbsolutePath() + "/" + name;
    }

    /**
     * Below API 31 only the write permission is checked, although askPermission requests both read
     * and write there.
     */
    public static boolean isGrantedPermissionWRITE_EXTERNAL_STORAGE(Activity activity) {
        // From API 31 the check is all-files access, the access that askPermission asks for there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Environment.isExternalStorageManager();
        } else {
            int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onResult(String result) {
        JSObject response = new JSObject();
        response.put("permissionStatus", result);
        this.pendingPermissionCall.resolve(response);
    }

}
