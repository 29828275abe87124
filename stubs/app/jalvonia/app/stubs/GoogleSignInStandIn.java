/*
 * Handles Credential Manager calls without showing any UI: a Google ID token request gets a
 * credential at once, a create request always fails, and a clear request always succeeds.
 */
package app.jalvonia.app.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in provider, not Google's: a CredentialProvider that androidx.credentials finds through
 * the service that Device installs. It answers a Google ID token request with the device's first Google account.
 * The ID token is UNSIGNED (alg "none"): its claims are made from the request, with the server client id as audience,
 * and no server can verify it. Without a Google account it answers NoCredentialException.
 */
public class GoogleSignInStandIn implements CredentialProvider {
    private static boolean dismissNextPicker;

    private final Context context;

    public GoogleSignInStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: the next account picker is dismissed by the user. */
    public static void dismissNextPicker() {
        dismissNextPicker = true;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Uses accounts[0] directly, with no chooser, where Google's sign-in lets the user pick an
        // account.
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        GetGoogleIdOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetGoogleIdOption) option = (GetGoogleIdOption) candidate;
        }
        if (dismissNextPicker) {
            dismissNextPicker = false;
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("The account picker was dismissed.")));
        } else if (option == null || accounts.length == 0) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device.")));
        } else {
            try {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(accounts[0].name)
                    .setIdToken(idToken(accounts[0], option))
                    .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private static String idToken(Account account, GetGoogleIdOption option) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        // The sub claim is the account name's hash code written as an unsigned number, not the
        // Google account ID that real tokens carry.
        JSONObject claims = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.getServerClientId())
            .put("sub", Integer.toUnsignedString(account.name.hashCode()))
            .put("email", account.name)
            .put("email_verified", true)
            .put("iat", now)
            .put("exp", now + 3600)
            .putOpt("nonce", option.getNonce());
        return encode(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(claims) + ".";
    }

    private static String encode(JSONObject part) {
        return Base64.encodeToString(part.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Google sign-in creates no credentials.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
