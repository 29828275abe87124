package app.jalvonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.util.Base64;

import app.jalvonia.app.stubs.Device;
import app.jalvonia.app.stubs.GoogleSignInStandIn;

import org.json.JSONObject;
import org.junit.Test;

/** signInWithGoogle through androidx.credentials, answered by the Google sign-in stand-in. */
public class SignInTest extends BridgeTest {
    private static final String CLIENT_ID = "123456789012-abc.apps.googleusercontent.com";

    private JSONObject signIn(String serverClientId) throws Exception {
        return device.call(message("signInWithGoogle", new JSONObject().put("serverClientId", serverClientId)));
    }

    @Test
    public void signInResolvesTheAccountsIdToken() throws Exception {
        // Spaces around the client id are trimmed before use, as the token's audience below shows.
        JSONObject result = resolved(signIn(" " + CLIENT_ID + " "));
        assertEquals(Device.GOOGLE_ACCOUNT.name, result.getString("email"));
        // The claims are the token's second dot-separated part, in URL-safe Base64.
        String claims = new String(Base64.decode(result.getString("idToken").split("\\.")[1], Base64.URL_SAFE));
        assertEquals(CLIENT_ID, new JSONObject(claims).getString("aud"));
    }

    @Test
    public void dismissedPickerResolvesCancelled() throws Exception {
        // The picker is dismissed, and the call resolves with cancelled rather than rejecting.
        GoogleSignInStandIn.dismissNextPicker();
        assertTrue(resolved(signIn(CLIENT_ID)).getBoolean("cancelled"));
    }

    @Test
    public void malformedClientIdIsRejected() throws Exception {
        // A client id without its numeric prefix counts as a setup error.
        assertEquals("Google sign-in is not configured correctly.", rejected(signIn("abc.apps.googleusercontent.com")));
    }

    @Test
    public void noGoogleAccountFailsTheSignIn() throws Exception {
        // With no account on the device, the sign-in fails with the general message.
        shadowOf(AccountManager.get(activity)).removeAllAccounts();
        assertEquals("Google sign-in could not be completed.", rejected(signIn(CLIENT_ID)));
    }
}
