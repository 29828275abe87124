/*
 * Checks the detail rules of AndroidActions through the exact message each rejection carries, and
 * how calls resolve when the started app cancels or returns nothing. Rejections go through
 * BridgeTest.rejection, whose Device.call answers any activity started for a result. The result
 * cases instead use the answer helper below, which answers the started activity with a chosen
 * result code rather than letting Device play the app. The photo cases also watch the cache
 * folder, where a capture file exists while the camera is open and must be gone afterwards.
 */
package app.jalvonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The rules that AndroidActions' jobs rest on: their details, and the answers of the apps they start. */
public class ActionRulesTest extends BridgeTest {
    /**
     * One character over the 4000-character limit that the messages below name.
     */
    private static final String LONG_TEXT = "x".repeat(4001);

    @Test
    public void textDetailsMustBePresentShortAndText() throws Exception {
        assertEquals("Missing required action detail: query.", rejection("android_open_maps", "{}"));
        assertEquals("Missing required action detail: query.", rejection("android_open_maps", "{query: '   '}"));
        // The same over-long text gives a different message per action: maps says too long, while
        // the email body names the 4000 limit.
        assertEquals("Action details are too long.", rejection("android_open_maps", "{query: '" + LONG_TEXT + "'}"));
        assertEquals("Action detail title must be text.", rejection("android_share", "{text: 'a', title: 7}"));
        assertEquals("Action details must be 4000 characters or fewer.",
            rejection("android_draft_email", "{to: 'a@b.co', body: '" + LONG_TEXT + "'}"));
        assertEquals("Missing or invalid action detail: content.",
            rejection("android_save_file", "{file_name: 'a.txt', content: 5}"));
    }

    @Test
    public void numbersMustBeWholeAndInRange() throws Exception {
        // The text '60' gets the missing-or-invalid message, while 1.5 and 0 below get the shorter
        // invalid one.
        assertEquals("Missing or invalid action detail: duration_seconds.", rejection("android_set_timer", "{duration_seconds: '60'}"));
        assertEquals("Invalid action detail: duration_seconds.", rejection("android_set_timer", "{duration_seconds: 1.5}"));
        assertEquals("Invalid action detail: duration_seconds.", rejection("android_set_timer", "{duration_seconds: 0}"));
        // 86400 seconds is one day, so 86401 is the first value past the upper end.
        assertEquals("Timer duration must be between 1 and 86400 seconds.", rejection("android_set_timer", "{duration_seconds: 86401}"));
        assertEquals("Action detail hour must be between 0 and 23.", rejection("android_set_alarm", "{hour: 24, minute: 0}"));
        assertEquals("Action detail minute must be between 0 and 59.", rejection("android_set_alarm", "{hour: 7, minute: -1}"));
        // An end equal to its start is refused.
        assertEquals("Calendar event start and end times are invalid.",
            rejection("android_create_calendar_event", "{title: 'a', start_time_ms: 2000, end_time_ms: 2000}"));
    }

    @Test
    public void addressesNumbersTypesAndNamesAreChecked() throws Exception {
        // ana@example has no dot in its domain and is refused.
        assertEquals("Enter a valid email address.", rejection("android_draft_email", "{to: 'ana@example'}"));
        assertEquals("Enter a valid phone number.", rejection("android_dial", "{phone_number: '(1)'}"));
        assertEquals("Enter a valid phone number.", rejection("android_draft_sms", "{phone_number: '555; rm', body: 'a'}"));
        assertEquals("Enter a valid file MIME type.", rejection("android_pick_file", "{mime_type: 'text'}"));
        assertEquals("File name must not include a path.", rejection("android_save_file", "{file_name: 'a/b.txt', content: ''}"));
        assertEquals("File name must not include a path.", rejection("android_save_file", "{file_name: '..', content: ''}"));
        assertEquals("Settings screen must be main, wifi, bluetooth, location, or app.",
            rejection("android_open_settings", "{screen: 'battery'}"));
    }

    @Test
    public void cancelledActivitiesResolveCancelled() throws Exception {
        String[][] actions = {
            { "android_capture_photo", "{}", "Photo capture was cancelled." },
            { "android_pick_contact", "{}", "Contact selection was cancelled." },
            { "android_pick_file", "{}", "File selection was cancelled." },
            { "android_save_file", "{file_name: 'a.txt', content: 'a'}", "File saving was cancelled." },
        };
        for (String[] action : actions) {
            String message = executeMessage(action[0], action[1]);
            JSONObject result = resolved(answer(message, Activity.RESULT_CANCELED));
            assertEquals(action[0], "cancelled", result.getString("status"));
            assertEquals(action[2], result.getString("message"));
        }
        // Cancelling the camera must leave no capture file behind in the cache folder.
        assertEquals(0, captures().length);
    }

    @Test
    public void cameraThatSavesNothingIsRejectedAndItsFileRemoved() throws Exception {
        String message = executeMessage("android_capture_photo", "{}");
        // RESULT_OK with nothing written to the capture file is treated as failure, not success.
        assertEquals("The camera returned without saving a photo.", rejected(answer(message, Activity.RESULT_OK)));
        assertEquals(0, captures().length);
    }

    @Test
    public void photoCaptureWithNoCameraIsRejectedAndItsFileRemoved() throws Exception {
        // With activity checks on, Robolectric throws when no installed app resolves an intent, as
        // on a device without a camera app.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("No Android app is available to handle this action.", rejection("android_capture_photo", "{}"));
        assertEquals(0, captures().length);
    }

    /** Posts the call, then answers the activity it started with this result code and no data. */
    private JSONObject answer(String message, int resultCode) throws Exception {
        // The call goes through post, not device.call, so the started activity stays unanswered
        // until this helper answers it.
        device.post(message);
        String callbackId = new JSONObject(message).getString("callbackId");
        // No reply yet: the call stays open while the other app's activity runs.
        assertNull(device.reply(callbackId));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // For the camera only, the capture file must exist while it is open, which gives the later
        // empty-folder checks their meaning.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) assertEquals(1, captures().length);
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        device.run();
        return device.reply(callbackId);
    }

    private File[] captures() {
        // Capture files are those in the cache folder with this name prefix; a null listing fails
        // the test.
        File[] files = activity.getCacheDir().listFiles((folder, name) -> name.startsWith("buds-capture-"));
        assertTrue(files != null);
        return files;
    }
}
