package app.jalvonia.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.core.content.FileProvider;

import app.jalvonia.app.MainActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device, not a real one: what Robolectric lacks for the app to run. It installs a WebView
 * package and a service worker controller that does nothing, so that Capacitor's bridge starts; it turns off the
 * framework credential service and installs the Google sign-in stand-in with one Google account; and it plays the
 * other apps that answer the plugin's activities: the camera, the contacts app and the documents app.
 * It starts MainActivity as Android's launcher would and talks to the bridge as the web layer does. Its main is the
 * app's start under Robolectric: one web-layer message per line from the file named by -Dcalls, each reply printed.
 */
public class Device {
    public static final Account GOOGLE_ACCOUNT = new Account("jordan.lee@gmail.com", "com.google");
    /** The contacts app's one contact. */
    public static final Uri CONTACT = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1);
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private Looper pluginLooper;

    /** Sets the device up; the app is started after it with launch(). */
    public Device() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "133.0.6943.137";
        ShadowWebView.setCurrentWebViewPackage(webView);

        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo signIn = new ServiceInfo();
        signIn.packageName = context.getPackageName();
        signIn.name = GoogleSignInStandIn.class.getName();
        signIn.metaData = new Bundle();
        signIn.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", signIn.name);
        shadowOf(context.getPackageManager()).addOrUpdateService(signIn);
        shadowOf(AccountManager.get(context)).addAccount(GOOGLE_ACCOUNT);

        Robolectric.setupContentProvider(DocumentsStandIn.class, DocumentsStandIn.AUTHORITY);
        try (OutputStream notes = context.getContentResolver().openOutputStream(DocumentsStandIn.create("notes.txt"))) {
            notes.write("Buy oat milk.\n".getBytes());
        }
        // FileProvider keeps the roots it read from the manifest in a static cache, which outlives one app.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Launches MainActivity as Android's launcher does. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            Field thread = Bridge.class.getDeclaredField("handlerThread");
            thread.setAccessible(true);
            pluginLooper = ((HandlerThread) thread.get(activity.getBridge())).getLooper();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        run();
        return activity;
    }

    /** Posts a message to the bridge as the web layer does, then runs Capacitor's plugin thread and the main thread. */
    public void post(String message) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message);
        run();
    }

    /** Posts a message, lets the other apps answer what the plugin started for a result, and returns the reply. */
    public JSONObject call(String message) throws Exception {
        post(message);
        IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent data = answer(started.intent);
            shadowOf(activity).receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            run();
        }
        return reply(new JSONObject(message).getString("callbackId"));
    }

    /** The bridge's reply to the web layer for this callback id, or null while there is none. */
    public JSONObject reply(String callbackId) throws JSONException {
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(REPLY_PREFIX)) return null;
        JSONObject reply = new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1));
        return callbackId.equals(reply.optString("callbackId")) ? reply : null;
    }

    /** What the other app does with an activity started for a result: the result's data, or null for cancelled. */
    private Intent answer(Intent intent) throws Exception {
        switch (String.valueOf(intent.getAction())) {
            case MediaStore.ACTION_IMAGE_CAPTURE:
                Bitmap photo = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
                photo.eraseColor(Color.rgb(40, 120, 200));
                try (OutputStream output = context.getContentResolver()
                        .openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
                return new Intent();
            case Intent.ACTION_PICK:
                return ContactsContract.Contacts.CONTENT_URI.equals(intent.getData()) ? new Intent().setData(CONTACT) : null;
            case Intent.ACTION_OPEN_DOCUMENT:
                Uri document = DocumentsStandIn.find(intent.getType());
                return document == null ? null : new Intent().setData(document);
            case Intent.ACTION_CREATE_DOCUMENT:
                return new Intent().setData(DocumentsStandIn.create(intent.getStringExtra(Intent.EXTRA_TITLE)));
            default:
                return null;
        }
    }

    /** Runs Capacitor's plugin thread and the main thread until both are idle. */
    public void run() {
        for (int round = 0; round < 2; round++) {
            shadowOf(pluginLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An intent as the start prints it: action, data, type and extras. */
    public static JSONObject describe(Intent intent) throws JSONException {
        JSONObject description = new JSONObject()
            .put("action", intent.getAction())
            .put("data", intent.getDataString())
            .put("type", intent.getType());
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Object described = value instanceof Intent ? describe((Intent) value) : JSONObject.wrap(value);
                extras.put(key, described == null ? String.valueOf(value) : described);
            }
        }
        return description.put("extras", extras);
    }

    /** The app's start under Robolectric: see README.md. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Console {
        @Test
        public void run() throws Exception {
            Device device = new Device();
            MainActivity activity = device.launch();
            BufferedReader input = new BufferedReader(new FileReader(System.getProperty("calls")));
            for (String line; (line = input.readLine()) != null; ) {
                if (line.isBlank()) continue;
                JSONObject reply = device.call(line);
                for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("intent: " + describe(intent));
                }
                System.out.println("reply: " + reply);
                JSONObject data = reply == null ? null : reply.optJSONObject("data");
                String uri = data == null ? "" : data.optString("uri");
                if (uri.startsWith("content://" + DocumentsStandIn.AUTHORITY)) {
                    File file = DocumentsStandIn.file(Uri.parse(uri));
                    System.out.println("document: " + file + " (" + file.length() + " bytes)");
                }
            }
        }
    }

    /** Capacitor's bridge asks for a service worker controller, which only a WebView provider gives. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Gives null where Android's controller gives a settings object for service
                    // workers.
                    return null;
                }

                // The client is dropped, where Android's controller hands it service worker
                // requests.
                @Override
                public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {
                }
            };
        }
    }
}
