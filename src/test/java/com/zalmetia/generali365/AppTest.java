package com.zalmetia.generali365;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does and calls its plugins as the web layer does: a JSON message posted to
 * the WebView's androidBridge, the answer read back from the JavaScript the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    private int callbackId;

    @Before
    public void startApp() {
        // What a device has and Robolectric doesn't: a WebView package, external storage, and the
        // manifest's FirebaseInitProvider run before the app starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowEnvironment.addExternalDir("sdcard");
        // Each test is a new process on a device: Firebase's process-wide singletons start empty.
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.callStaticMethod(getClass().getClassLoader(), "com.google.firebase.messaging.TopicsStore", "clearCaches");
        // The authority is the application id followed by .firebaseinitprovider, as the manifest
        // merger names it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zalmetia.generali365.firebaseinitprovider");
        // setup() runs create, start, resume and visible, so the bridge and its WebView exist
        // before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the call and returns its answer, or null while it has none. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        // The callbackId rises by one each call, so answer() can tell this call's reply from an
        // earlier one's.
        String message = new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString();
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
        // Null means the plugin is still waiting, for example on a settings screen or a permission
        // dialog; answer() reads it later.
        return answer();
    }

    /** Lets the plugin thread and the main looper run, then reads the last call's answer, if any. */
    protected JSONObject answer() throws Exception {
        HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        // Plugin methods run on the bridge's handler thread; idling it first lets what it then
        // posts to the main looper run too.
        shadowOf(plugins.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        // The reply is JSON wrapped in a JavaScript call: f({...}) gives {...}, between the first
        // '(' and the last ')'.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // A reply left over from an earlier call counts as no answer.
        return answer.getString("callbackId").equals(String.valueOf(callbackId)) ? answer : null;
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }
}
