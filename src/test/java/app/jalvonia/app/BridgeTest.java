/*
 * Shared setup for the bridge tests: each test gets a fresh Device and a launched MainActivity,
 * then builds web-layer messages and reads the replies. The helpers split on the reply's success
 * flag, so a test states what it expects and gets back the data or the error message.
 */
package app.jalvonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.jalvonia.app.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on the device stand-in and talks to AndroidActions through the bridge, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected Device device;
    protected MainActivity activity;
    /**
     * Numbers the calls within one test; it starts again at zero because JUnit builds a new
     * instance for each test.
     */
    private int callbackId;

    @Before
    public void launch() throws Exception {
        device = new Device();
        activity = device.launch();
    }

    protected String message(String method, JSONObject options) throws Exception {
        // The same fields the web layer sends: callback id, plugin, method and options.
        return new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", "AndroidActions")
            .put("methodName", method).put("options", options).toString();
    }

    protected String executeMessage(String name, String args) throws Exception {
        return message("execute", new JSONObject().put("name", name).put("args", new JSONObject(args)));
    }

    /** The data of a resolved execute call. */
    protected JSONObject execute(String name, String args) throws Exception {
        return resolved(device.call(executeMessage(name, args)));
    }

    /** The message of a rejected execute call. */
    protected String rejection(String name, String args) throws Exception {
        return rejected(device.call(executeMessage(name, args)));
    }

    protected static JSONObject resolved(JSONObject reply) throws Exception {
        // The whole reply is the failure message, so an unexpected rejection shows its error.
        assertTrue(String.valueOf(reply), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    protected static String rejected(JSONObject reply) throws Exception {
        assertEquals(String.valueOf(reply), false, reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** The intent the app handed to another app, checking that the call resolved as handed off. */
    protected Intent handedOff(String name, String args) throws Exception {
        assertEquals("handed_off", execute(name, args).getString("status"));
        // Handed-off activities are started without a result, so Device.call leaves them in the
        // started queue for this read.
        return shadowOf(activity).getNextStartedActivity();
    }
}
