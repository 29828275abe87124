/*
 * Bridges JavaScript requests from a Capacitor web layer to native Android features: Google
 * sign-in through Credential Manager, and a set of named actions that each become a system Intent.
 * For each action, execute picks a builder that checks the arguments and either returns an Intent
 * or rejects the call and returns null. Fire-and-forget actions resolve as soon as the activity
 * starts. Camera, contact, file-pick and file-save actions wait for a matching activity callback,
 * which settles the call instead. Data that must outlive the round trip sits in the call's own
 * data or, for camera captures, in a map keyed by callback id.
 */
package app.jalvonia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Exposed to JavaScript under the plugin name AndroidActions; only methods marked as plugin
 * methods are callable from the web side.
 */
@CapacitorPlugin(name = "AndroidActions")
public class AndroidActionsPlugin extends Plugin {
    private static final java.util.regex.Pattern EMAIL_PATTERN =
        java.util.regex.Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    private static final java.util.regex.Pattern MIME_TYPE_PATTERN =
        java.util.regex.Pattern.compile("^[A-Za-z0-9!#$&^_.+*-]+/[A-Za-z0-9!#$&^_.+*-]+$");
    /**
     * Upper bound, in characters, for every required and optional text argument read through
     * requiredText and optionalText.
     */
    private static final int MAX_TEXT_LENGTH = 4000;
    /**
     * Limit for file content to save, counted in Java chars; the UTF-8 bytes written later can be
     * more than this count.
     */
    private static final int MAX_FILE_CONTENT_LENGTH = 1_000_000;

    /**
     * Temp photo files waiting for the camera to return, keyed by the call's callback id. Entries
     * are added in captureIntent and removed either in cameraResult or in execute's
     * ActivityNotFoundException handler.
     */
    private final Map<String, File> pendingCaptureFiles = new HashMap<>();

    /**
     * Requests a Google ID token through Android Credential Manager.
     */
    @PluginMethod
    public void signInWithGoogle(PluginCall call) {
        // A missing id becomes "" and fails the pattern below, so an unset configuration is
        // rejected before Credential Manager is ever contacted.
        String serverClientId = call.getString("serverClientId", "").trim();
        if (!serverClientId.matches("^[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com$")) {
            call.reject("Google sign-in is not configured correctly.");
            return;
        }

        // Offering all device accounts rather than only previously authorized ones, with
        // auto-select off, means the user always picks an account in the system sheet.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .setAutoSelectEnabled(false)
            .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build();

        CredentialManager credentialManager = CredentialManager.create(getContext());
        Executor mainExecutor = ContextCompat.getMainExecutor(getContext());

        // The result arrives later on the main thread through the callback below; the plugin call
        // stays open until one of its branches resolves or rejects it.
        credentialManager.getCredentialAsync(
            getContext(),
            request,
            null,
            mainExecutor,
            new CredentialManagerCallback<>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    // Only a custom credential whose type is the Google ID token type can be
                    // parsed by createFrom below; any other credential is rejected.
                    Credential credential = result.getCredential();
                    if (!(credential instanceof CustomCredential)
                        || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                        call.reject("Google returned an unsupported sign-in credential.");
                        return;
                    }

                    try {
                        GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                        JSObject response = new JSObject();
                        response.put("idToken", googleCredential.getIdToken());
                        response.put("email", googleCredential.getId());
                        call.resolve(response);
                    } catch (Exception error) {
                        call.reject("Could not read the Google sign-in credential.", error);
                    }
                }

                @Override
                public void onError(GetCredentialException error) {
                    // A user dismissing the sheet is reported as a normal result with cancelled
                    // true, so the web side can tell it apart from a real failure.
                    if (error instanceof GetCredentialCancellationException) {
                        JSObject response = new JSObject();
                        response.put("cancelled", true);
                        call.resolve(response);
                        return;
                    }

                    Log.e("BudsAuth", "Native Google sign-in failed.", error);
                    call.reject("Google sign-in could not be completed.", error);
                }
            }
        );
    }

    @PluginMethod
    public void execute(PluginCall call) {
        // A missing args object becomes an empty one, so each builder reports the specific missing
        // key rather than failing on null.
        String name = call.getString("name", "").trim();
        JSObject args = call.getObject("args", new JSObject());

        try {
            Intent intent;
            // Each builder either returns an Intent or has already rejected the call and returned
            // null. Actions that need a result start for a result and return here, leaving the
            // matching activity callback to settle the call.
            switch (name) {
                case "android_open_maps":
                    intent = mapsIntent(args, call);
                    break;
                case "android_draft_email":
                    intent = emailIntent(args, call);
                    break;
                case "android_dial":
                    intent = dialIntent(args, call);
                    break;
                case "android_draft_sms":
                    intent = smsIntent(args, call);
                    break;
                case "android_set_timer":
                    intent = timerIntent(args, call);
                    break;
                case "android_set_alarm":
                    intent = alarmIntent(args, call);
                    break;
                case "android_share":
                    intent = shareIntent(args, call);
                    // The chooser title comes from the call data that shareIntent stores, and is
                    // "" when no title was given.
                    if (intent != null) {
                        intent = Intent.createChooser(intent, call.getData().optString("android_share_title", ""));
                    }
                    break;
                // The callback id that captureIntent used as its map key is the one cameraResult
                // later uses to find the temp file.
                case "android_capture_photo":
                    intent = captureIntent(call);
                    if (intent != null) {
                        startActivityForResult(call, intent, "cameraResult");
                        return;
                    }
                    break;
                // Takes no arguments; the picked contact's URI is returned by contactResult.
                case "android_pick_contact":
                    startActivityForResult(call, new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), "contactResult");
                    return;
                case "android_pick_file":
                    intent = filePickerIntent(args, call);
                    if (intent != null) {
                        startActivityForResult(call, intent, "filePickerResult");
                        return;
                    }
                    break;
                case "android_save_file":
                    intent = saveFileIntent(args, call);
                    if (intent != null) {
                        startActivityForResult(call, intent, "saveFileResult");
                        return;
                    }
                    break;
                case "android_create_calendar_event":
                    intent = calendarIntent(args, call);
                    break;
                case "android_open_settings":
                    intent = settingsIntent(args, call);
                    break;
                default:
                    call.reject("This Android action is not supported.");
                    return;
            }
            // A null here means a builder already rejected the call, so resolving as well would
            // settle it twice.
            if (intent == null) {
                return;
            }
            // Success only means another app's screen was opened; the handoff message says what
            // did not happen yet.
            getActivity().startActivity(intent);
            JSObject result = new JSObject();
            result.put("status", "handed_off");
            result.put("message", handoffMessage(name, args));
            call.resolve(result);
        } catch (ActivityNotFoundException error) {
            // A camera that could not be started never reaches cameraResult, so its file goes here.
            deleteCapture(pendingCaptureFiles.remove(call.getCallbackId()));
            call.reject("No Android app is available to handle this action.");
        } catch (IOException error) {
            call.reject("Could not prepare the Android action.");
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage() == null ? "The action details are invalid." : error.getMessage());
        }
    }

    private Intent mapsIntent(JSObject args, PluginCall call) {
        String query = requiredText(args, "query", call);
        if (query == null) return null;
        // The 0,0 coordinates with a q parameter ask the maps app to search for the encoded text
        // rather than go to a fixed point.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(query));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * The address is encoded into a mailto URI with ACTION_SENDTO, so only apps that handle mailto
     * are offered, and the user still has to send the draft.
     */
    private Intent emailIntent(JSObject args, PluginCall call) {
        String to = requiredText(args, "to", call);
        if (to == null) return null;
        if (!EMAIL_PATTERN.matcher(to).matches()) {
            call.reject("Enter a valid email address.");
            return null;
        }
        String subject = optionalText(args, "subject", call);
        String body = optionalText(args, "body", call);
        // optionalText returns "" for an absent value and null only after it has rejected, so a
        // null here means the call is already settled.
        if (subject == null || body == null) return null;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    private Intent dialIntent(JSObject args, PluginCall call) {
        String number = requiredText(args, "phone_number", call);
        if (number == null) return null;
        // Allow formatting characters but never open a system call without requiring user
        // approval in Android's call screen.
        if (!number.matches("[+0-9().\\-\\s]{3,30}") || number.replaceAll("\\D", "").length() < 3) {
            call.reject("Enter a valid phone number.");
            return null;
        }
        // By this point the number has 3 to 30 allowed characters and at least 3 digits; "(12)3"
        // passes, while "+()-" fails the digit count even though its characters are allowed.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
    }

    private Intent timerIntent(JSObject args, PluginCall call) {
        Long rawSeconds = requiredLong(args, "duration_seconds", call);
        if (rawSeconds == null) return null;
        // requiredLong already rejects zero and negatives, so together this gives the 1 to 86400
        // second range the message states; 86400 is 24*60*60 and fits in the int passed below.
        if (rawSeconds > 24 * 60 * 60) {
            call.reject("Timer duration must be between 1 and 86400 seconds.");
            return null;
        }
        String label = optionalText(args, "label", call);
        if (label == null) return null;
        Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, rawSeconds.intValue())
            // Require Android's own confirmation rather than starting an invisible timer.
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false);
        if (!TextUtils.isEmpty(label)) {
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, label);
        }
        return intent;
    }

    private Intent alarmIntent(JSObject args, PluginCall call) {
        // Bounds are inclusive, so hour 23 and minute 59 pass while 24 or 60 are rejected.
        Integer hour = requiredInt(args, "hour", 0, 23, call);
        if (hour == null) return null;
        Integer minute = requiredInt(args, "minute", 0, 59, call);
        if (minute == null) return null;
        String label = optionalText(args, "label", call);
        if (label == null) return null;
        // Match the timer behavior by leaving the final commitment in Android's visible UI.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour.intValue())
            .putExtra(AlarmClock.EXTRA_MINUTES, minute.intValue())
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false);
        if (!TextUtils.isEmpty(label)) {
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, label);
        }
        return intent;
    }

    private Intent smsIntent(JSObject args, PluginCall call) {
        String number = requiredText(args, "phone_number", call);
        if (number == null) return null;
        // Uses the same phone rules as dialIntent; unlike email, the body is required, so an SMS
        // draft always has text.
        if (!number.matches("[+0-9().\\-\\s]{3,30}") || number.replaceAll("\\D", "").length() < 3) {
            call.reject("Enter a valid phone number.");
            return null;
        }
        String body = requiredText(args, "body", call);
        if (body == null) return null;
        // The smsto scheme with ACTION_SENDTO opens a messaging app with the recipient filled in;
        // the body goes in the sms_body extra.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
            .putExtra("sms_body", body);
    }

    private Intent captureIntent(PluginCall call) throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is created in the app cache before the camera starts, so the camera app writes
        // into a file this app owns and hands out through FileProvider.
        File target = File.createTempFile("buds-capture-", ".jpg", getContext().getCacheDir());
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", target);
        // Registered before the Intent is returned so both cameraResult and execute's error path
        // can find the file by callback id.
        pendingCaptureFiles.put(call.getCallbackId(), target);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Grant on both modern (ClipData) and older implementations.
        intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "Buds photo", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private Intent filePickerIntent(JSObject args, PluginCall call) {
        String mimeType = optionalText(args, "mime_type", call);
        if (mimeType == null) return null;
        // With no mime_type given, any type is allowed; a supplied type must still match the MIME
        // pattern.
        if (mimeType.isEmpty()) mimeType = "*/*";
        if (!MIME_TYPE_PATTERN.matcher(mimeType).matches()) {
            call.reject("Enter a valid file MIME type.");
            return null;
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private Intent saveFileIntent(JSObject args, PluginCall call) {
        String fileName = requiredText(args, "file_name", call);
        if (fileName == null) return null;
        // Only a plain name is passed on as the suggested title; "notes.txt" passes, while
        // "a/b.txt", "..\x" and ".." are rejected.
        if (fileName.contains("/") || fileName.contains("\\") || fileName.equals(".") || fileName.equals("..")) {
            call.reject("File name must not include a path.");
            return null;
        }
        String content = requiredContent(args, "content", call);
        if (content == null) return null;
        String mimeType = optionalText(args, "mime_type", call);
        if (mimeType == null) return null;
        if (mimeType.isEmpty()) mimeType = "text/plain";
        if (!MIME_TYPE_PATTERN.matcher(mimeType).matches()) {
            call.reject("Enter a valid file MIME type.");
            return null;
        }
        // The content cannot travel in the Intent, so it is kept in this call's data and read back
        // by saveFileResult once the user has chosen where to save.
        call.getData().put("android_file_content", content);
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, fileName);
    }

    private Intent shareIntent(JSObject args, PluginCall call) {
        String text = requiredText(args, "text", call);
        if (text == null) return null;
        String title = optionalText(args, "title", call);
        if (title == null) return null;
        // Stored in the call data so execute can use it as the chooser title after this returns.
        call.getData().put("android_share_title", title);
        return new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Unlike requiredText, the content is neither trimmed nor checked for blankness, so whitespace
     * and an empty string are saved exactly as given.
     */
    private String requiredContent(JSObject args, String key, PluginCall call) {
        Object value = args.opt(key);
        if (!(value instanceof String)) {
            call.reject("Missing or invalid action detail: " + key + ".");
            return null;
        }
        String content = (String) value;
        if (content.length() > MAX_FILE_CONTENT_LENGTH) {
            call.reject("File content must be " + MAX_FILE_CONTENT_LENGTH + " characters or fewer.");
            return null;
        }
        return content;
    }

    private Intent calendarIntent(JSObject args, PluginCall call) {
        String title = requiredText(args, "title", call);
        if (title == null) return null;
        Long start = requiredLong(args, "start_time_ms", call);
        if (start == null) return null;
        Long end = requiredLong(args, "end_time_ms", call);
        if (end == null) return null;
        // The end must be strictly after the start, so a zero-length event with equal times is
        // rejected.
        if (end <= start) {
            call.reject("Calendar event start and end times are invalid.");
            return null;
        }
        String description = optionalText(args, "description", call);
        String location = optionalText(args, "location", call);
        if (description == null || location == null) return null;
        // Times are epoch milliseconds passed straight through as the begin and end extras;
        // description and location are added only when non-empty.
        Intent intent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        if (!TextUtils.isEmpty(description)) intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        if (!TextUtils.isEmpty(location)) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        return intent;
    }

    private Intent settingsIntent(JSObject args, PluginCall call) {
        String screen = requiredText(args, "screen", call);
        if (screen == null) return null;
        String action;
        Uri uri = null;
        // Matching is case-insensitive, so "WiFi" and "wifi" both open Wi-Fi settings.
        switch (screen.toLowerCase()) {
            case "bluetooth":
                action = Settings.ACTION_BLUETOOTH_SETTINGS;
                break;
            case "wifi":
                action = Settings.ACTION_WIFI_SETTINGS;
                break;
            case "location":
                action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
                break;
            case "app":
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                // The app-details screen needs a package URI naming this app, which is why only
                // this case sets uri.
                uri = Uri.fromParts("package", getContext().getPackageName(), null);
                break;
            case "main":
                action = Settings.ACTION_SETTINGS;
                break;
            default:
                call.reject("Settings screen must be main, wifi, bluetooth, location, or app.");
                return null;
        }
        return uri == null ? new Intent(action) : new Intent(action, uri);
    }

    @ActivityCallback
    private void cameraResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // The entry is removed first, on every path, so the map never keeps a file after its call
        // has returned.
        File pendingFile = pendingCaptureFiles.remove(call.getCallbackId());
        // A cancelled capture resolves with status cancelled rather than rejecting, and its empty
        // temp file is deleted.
        if (result.getResultCode() != Activity.RESULT_OK || pendingFile == null) {
            deleteCapture(pendingFile);
            resolveResult(call, "cancelled", "Photo capture was cancelled.");
            return;
        }
        try {
            // Some camera apps can report success without writing, so an existing file that is
            // zero bytes is treated as a failure and removed.
            if (!pendingFile.exists() || pendingFile.length() == 0L) {
                deleteCapture(pendingFile);
                call.reject("The camera returned without saving a photo.");
                return;
            }
            // On success the file is kept in the cache and returned as a content URI, not as a
            // file path.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                pendingFile
            );
            JSObject payload = actionResult("captured", "Captured a photo and saved it temporarily in Buds.");
            payload.put("uri", uri.toString());
            call.resolve(payload);
        } catch (Exception error) {
            deleteCapture(pendingFile);
            call.reject("Could not verify the captured photo.");
        }
    }

    @ActivityCallback
    private void contactResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Only the contact URI is returned; no contact fields are read here.
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            resolveResult(call, "cancelled", "Contact selection was cancelled.");
            return;
        }
        JSObject payload = actionResult("selected", "A contact was selected.");
        payload.put("uri", uri.toString());
        call.resolve(payload);
    }

    @ActivityCallback
    private void filePickerResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            resolveResult(call, "cancelled", "File selection was cancelled.");
            return;
        }
        JSObject payload = actionResult("selected", "A file was selected.");
        payload.put("uri", uri.toString());
        // The name is looked up through the content resolver; if it cannot be read, the payload
        // keeps the generic message and has no fileName.
        String displayName = getDisplayName(uri);
        if (displayName != null) {
            // A display name is useful but optional; do not read or return file contents.
            payload.put("fileName", displayName);
            payload.put("message", "Selected file: " + displayName);
        }
        call.resolve(payload);
    }

    @ActivityCallback
    private void saveFileResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            resolveResult(call, "cancelled", "File saving was cancelled.");
            return;
        }
        // This is the content saveFileIntent put into the call data before the picker opened.
        String content = call.getData().optString("android_file_content", null);
        if (content == null) {
            call.reject("File content was not available to save.");
            return;
        }
        // The "w" mode opens the chosen document for writing; try-with-resources closes the stream
        // on both the success and the error path.
        try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "w")) {
            // openOutputStream can return null for some providers, so that case goes to the same
            // rejection as a write failure.
            if (output == null) throw new IOException("Could not open selected file.");
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (IOException error) {
            call.reject("Could not save the file: " + error.getMessage());
            return;
        }
        JSObject payload = actionResult("saved", "Saved the file you chose.");
        payload.put("uri", uri.toString());
        call.resolve(payload);
    }

    /**
     * Accepts null, so callers can pass a map lookup directly; a failed delete is only logged,
     * never reported to the caller.
     */
    private void deleteCapture(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w("AndroidActionsPlugin", "Could not remove cancelled camera capture file.");
        }
    }

    private String getDisplayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver()
            .query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // A null cursor or a query with no rows gives no name rather than an error.
            if (cursor == null || !cursor.moveToFirst()) return null;
            int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex returns -1 when the provider omits the column, which is treated as no
            // name.
            return column < 0 ? null : cursor.getString(column);
        } catch (SecurityException error) {
            // Metadata is optional; the selected content URI itself can still be used.
            Log.w("AndroidActionsPlugin", "Could not read selected file name.", error);
            return null;
        }
    }

    /**
     * Used for cancelled outcomes, which resolve with a status rather than reject.
     */
    private void resolveResult(PluginCall call, String status, String message) {
        call.resolve(actionResult(status, message));
    }

    /**
     * Every action response carries status and message; callers add uri, fileName or a replacement
     * message on top.
     */
    private JSObject actionResult(String status, String message) {
        JSObject payload = new JSObject();
        payload.put("status", status);
        payload.put("message", message);
        return payload;
    }

    /**
     * Applies the shared MAX_TEXT_LENGTH limit.
     */
    private String requiredText(JSObject args, String key, PluginCall call) {
        return requiredText(args, key, call, MAX_TEXT_LENGTH);
    }

    /**
     * Returns the trimmed value, or null after rejecting. Blank input counts as missing, and the
     * length limit applies after trimming, so surrounding spaces do not count against it.
     */
    private String requiredText(JSObject args, String key, PluginCall call, int maxLength) {
        String value = args.getString(key);
        if (value == null || value.trim().isEmpty()) {
            call.reject("Missing required action detail: " + key + ".");
            return null;
        }
        String trimmed = value.trim();
        // For example, with the 4000 limit, 4000 letters padded with spaces still pass, but 4001
        // letters fail.
        if (trimmed.length() > maxLength) {
            call.reject("Action details are too long.");
            return null;
        }
        return trimmed;
    }

    /**
     * Three outcomes: "" when the key is absent, the trimmed text when valid, or null after
     * rejecting, so callers must treat null as already settled.
     */
    private String optionalText(JSObject args, String key, PluginCall call) {
        Object value = args.opt(key);
        // An absent key becomes "" so callers can tell a missing value apart from a rejected one.
        if (value == null) return "";
        if (!(value instanceof String)) {
            call.reject("Action detail " + key + " must be text.");
            return null;
        }
        String text = (String) value;
        // The limit is checked before trimming here, unlike requiredText, so padding does count
        // toward the 4000 characters.
        if (text.length() > MAX_TEXT_LENGTH) {
            call.reject("Action details must be " + MAX_TEXT_LENGTH + " characters or fewer.");
            return null;
        }
        return text.trim();
    }

    /**
     * Accepts any Number that is finite, whole and positive, for example 90.0 but not 90.5 or 0;
     * the upper bound equals 2^53 − 1, the largest value up to which a double holds every integer
     * exactly.
     */
    private Long requiredLong(JSObject args, String key, PluginCall call) {
        Object value = args.opt(key);
        if (!(value instanceof Number)) {
            call.reject("Missing or invalid action detail: " + key + ".");
            return null;
        }
        Number number = (Number) value;
        double asDouble = number.doubleValue();
        if (!Double.isFinite(asDouble)
                || asDouble != Math.rint(asDouble)
                || asDouble <= 0
                || asDouble > 9_007_199_254_740_991D) {
            call.reject("Invalid action detail: " + key + ".");
            return null;
        }
        return number.longValue();
    }

    /**
     * Same whole-number checks as requiredLong, but with inclusive bounds given by the caller, and
     * the result narrowed to int.
     */
    private Integer requiredInt(JSObject args, String key, int min, int max, PluginCall call) {
        Object value = args.opt(key);
        if (!(value instanceof Number)) {
            call.reject("Missing or invalid action detail: " + key + ".");
            return null;
        }
        Number number = (Number) value;
        double asDouble = number.doubleValue();
        if (!Double.isFinite(asDouble)
                || asDouble != Math.rint(asDouble)
                || asDouble < min
                || asDouble > max) {
            call.reject("Action detail " + key + " must be between " + min + " and " + max + ".");
            return null;
        }
        return number.intValue();
    }

    /**
     * Each message says only that a screen was opened, since the plugin cannot tell whether the
     * user finished the action there.
     */
    private String handoffMessage(String name, JSObject args) {
        switch (name) {
            case "android_open_maps":
                return "Opened a maps app with the requested search.";
            case "android_draft_email":
                return "Opened an email draft; it was not sent.";
            case "android_dial":
                return "Opened the dialer with the number ready; no call was placed.";
            case "android_draft_sms":
                return "Opened an SMS draft; it was not sent.";
            case "android_set_timer":
                return "Opened Android's timer screen; the timer is not confirmed as set.";
            case "android_set_alarm":
                return "Opened Android's alarm screen; the alarm is not confirmed as set.";
            case "android_share":
                return "Opened Android's share chooser; the text was not shared yet.";
            case "android_create_calendar_event":
                return "Opened the calendar event editor; the event is not confirmed as saved.";
            case "android_open_settings":
                return "Opened the requested Android settings screen.";
            default:
                return "Handed off the action to Android.";
        }
    }
}
