/*
 * Calls each AndroidActions action through the bridge and checks the intent it hands to another
 * app, or, for actions that wait for an answer, the data it resolves with once Device has played
 * that app. Hand-off actions are read through BridgeTest.handedOff, which also checks the
 * handed_off status. Photo, contact, file pick and file save go through execute, whose Device.call
 * answers the activity started for a result, after which the test reads that activity from the
 * queue of started ones.
 */
package app.jalvonia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import app.jalvonia.app.stubs.Device;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** Each job of AndroidActions, called through the bridge of the started app. */
public class AndroidActionsPluginTest extends BridgeTest {
    @Test
    public void appStartsWithAndroidActionsRegistered() {
        // The bridge knows the plugin under the name AndroidActions, the pluginId every message
        // uses.
        assertTrue(activity.getBridge().getPlugin("AndroidActions").getInstance() instanceof AndroidActionsPlugin);
    }

    @Test
    public void dialHandsOffTheNumber() throws Exception {
        Intent intent = handedOff("android_dial", "{phone_number: '+1 555 0100'}");
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The number reaches the dialler as typed, with its plus sign and spaces kept.
        assertEquals(Uri.fromParts("tel", "+1 555 0100", null), intent.getData());
    }

    @Test
    public void unknownActionIsRejected() throws Exception {
        assertEquals("This Android action is not supported.", rejection("android_teleport", "{}"));
    }

    @Test
    public void openMapsSearchesTheQuery() throws Exception {
        Intent intent = handedOff("android_open_maps", "{query: 'cafe & bakery'}");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The query is percent-encoded into a geo uri: the spaces become %20 and the ampersand
        // %26, so it cannot split the q parameter.
        assertEquals("geo:0,0?q=cafe%20%26%20bakery", intent.getDataString());
    }

    @Test
    public void draftEmailFillsTheDraft() throws Exception {
        Intent intent = handedOff("android_draft_email", "{to: 'ana@example.com', subject: ' Hi ', body: 'See you'}");
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The address is encoded too, the @ becoming %40.
        assertEquals("mailto:ana%40example.com", intent.getDataString());
        // The subject ' Hi ' arrives trimmed.
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void draftSmsFillsTheDraft() throws Exception {
        Intent intent = handedOff("android_draft_sms", "{phone_number: '555-0100', body: 'On my way'}");
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals(Uri.fromParts("smsto", "555-0100", null), intent.getData());
        // The body travels in the plain string extra sms_body, not in EXTRA_TEXT.
        assertEquals("On my way", intent.getStringExtra("sms_body"));
    }

    @Test
    public void setTimerAsksAndroidToConfirm() throws Exception {
        Intent intent = handedOff("android_set_timer", "{duration_seconds: 90, label: 'Tea'}");
        assertEquals(AlarmClock.ACTION_SET_TIMER, intent.getAction());
        // EXTRA_LENGTH is in seconds, so 90 passes through unchanged.
        assertEquals(90, intent.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
        assertEquals("Tea", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // The default here is true, so false proves the plugin set EXTRA_SKIP_UI to false and the
        // clock app shows its own screen.
        assertFalse(intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true));
    }

    @Test
    public void setAlarmAsksAndroidToConfirm() throws Exception {
        Intent intent = handedOff("android_set_alarm", "{hour: 6, minute: 45}");
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.getAction());
        assertEquals(6, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertFalse(intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true));
        // Without a label in the details, no message extra is set at all.
        assertFalse(intent.hasExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void shareOpensAChooserWithTheTitle() throws Exception {
        Intent chooser = handedOff("android_share", "{text: 'Look at this', title: 'Share the note'}");
        // The send intent is wrapped in a chooser, so the user picks the app each time.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the note", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The inner send intent is read from the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void capturePhotoReturnsThePhotoTheCameraWrote() throws Exception {
        // Device.call answers the camera by writing a small JPEG to the uri the plugin passed as
        // EXTRA_OUTPUT.
        JSONObject result = execute("android_capture_photo", "{}");
        assertEquals("captured", result.getString("status"));
        Uri uri = Uri.parse(result.getString("uri"));
        // The photo uri comes from the app's FileProvider, whose authority is the package name
        // plus .fileprovider.
        assertEquals("app.jalvonia.app.fileprovider", uri.getAuthority());
        byte[] start = new byte[2];
        try (InputStream photo = activity.getContentResolver().openInputStream(uri)) {
            // Opening the uri through the content resolver proves it reaches the file the camera
            // wrote.
            assertEquals(2, photo.read(start));
        }
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, start);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The uri resolved to the web layer is the same one handed to the camera.
        assertEquals(uri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
    }

    @Test
    public void pickContactReturnsTheContact() throws Exception {
        JSONObject result = execute("android_pick_contact", "{}");
        assertEquals("selected", result.getString("status"));
        // The resolved uri is the one Device's contacts app returned, as a string.
        assertEquals(Device.CONTACT.toString(), result.getString("uri"));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
    }

    @Test
    public void pickFileReturnsTheDocumentAndItsName() throws Exception {
        JSONObject result = execute("android_pick_file", "{mime_type: 'text/*'}");
        assertEquals("selected", result.getString("status"));
        // The name comes from the display name column DocumentsStandIn reports for the picked
        // document, seeded as notes.txt by Device.
        assertEquals("notes.txt", result.getString("fileName"));
        assertEquals("Selected file: notes.txt", result.getString("message"));
        try (InputStream document = activity.getContentResolver().openInputStream(Uri.parse(result.getString("uri")))) {
            assertEquals("Buy oat milk.\n", new String(document.readAllBytes(), StandardCharsets.UTF_8));
        }
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The requested MIME type is passed on as the picker's type filter.
        assertEquals("text/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    }

    @Test
    public void saveFileWritesTheContentToTheChosenDocument() throws Exception {
        // The doubled backslash leaves \n in the JSON text, which JSON parsing turns into
        // newlines.
        JSONObject result = execute("android_save_file", "{file_name: 'list.txt', content: 'eggs\\nflour\\n'}");
        assertEquals("saved", result.getString("status"));
        try (InputStream document = activity.getContentResolver().openInputStream(Uri.parse(result.getString("uri")))) {
            assertEquals("eggs\nflour\n", new String(document.readAllBytes(), StandardCharsets.UTF_8));
        }
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The file name is offered to the document creator as its suggested title.
        assertEquals("list.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void createCalendarEventOpensTheEditor() throws Exception {
        Intent intent = handedOff("android_create_calendar_event",
            "{title: 'Review', start_time_ms: 1800000000000, end_time_ms: 1800003600000, location: 'Room 4'}");
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("Review", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1800000000000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1800003600000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Room 4", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // No description in the details gives no description extra.
        assertFalse(intent.hasExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void openSettingsOpensTheScreen() throws Exception {
        Intent app = handedOff("android_open_settings", "{screen: 'app'}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        // The app screen points at this package's own details page.
        assertEquals(Uri.fromParts("package", "app.jalvonia.app", null), app.getData());
        // WiFi in mixed case still reaches the Wi-Fi screen, so screen names are matched without
        // regard to case.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, handedOff("android_open_settings", "{screen: 'WiFi'}").getAction());
    }
}
