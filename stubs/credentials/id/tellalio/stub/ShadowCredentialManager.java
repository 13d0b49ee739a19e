/*
 * Stand-in for the device's credential service (android.credentials.CredentialManager), which
 * androidx.credentials asks for the Google account (lookup/GoogleSignInHelper.kt). Robolectric has no
 * such service and leaves the request unanswered; this one answers as a phone without a Google account
 * does: no credential. Registered for runs and tests in src/test/resources/robolectric.properties.
 */
package id.tellalio.stub;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)));
    }
}
