/*
 * Requests a Sign in with Google credential through the Credential Manager for the given activity
 * and reports the resulting ID token, or a failure, through one callback. signIn checks the client
 * ID first, then builds a request holding a single Google option and waits for the answer
 * asynchronously. Results and errors are delivered on the activity's main thread.
 */
package id.tellalio.app.lookup

import android.app.Activity
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class GoogleSignInHelper(
    private val activity: Activity,
) {
    fun signIn(webClientId: String, callback: (Result<String>) -> Unit) {
        val normalizedClientId = webClientId.trim()
        // A blank or whitespace-only ID fails at once without starting any sign-in UI, and the
        // callback still gets a result.
        if (normalizedClientId.isBlank()) {
            callback(Result.failure(IllegalStateException("Google Web Client ID belum dikonfigurasi.")))
            return
        }
        val credentialManager = CredentialManager.create(activity)
        val googleOption = GetSignInWithGoogleOption.Builder(normalizedClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()
        // Results are dispatched through the main executor, so callers may update UI directly
        // inside the callback.
        credentialManager.getCredentialAsync(
            activity,
            request,
            CancellationSignal(),
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        // createFrom may throw on malformed credential data; runCatching turns
                        // that into a failed Result instead of a crash.
                        callback(runCatching { GoogleIdTokenCredential.createFrom(credential.data).idToken })
                        return
                    }
                    // Any other credential type is reported as a failure rather than silently
                    // dropped.
                    callback(Result.failure(IllegalStateException("Respons Login Google tidak dikenali.")))
                }

                override fun onError(error: GetCredentialException) {
                    callback(Result.failure(error))
                }
            },
        )
    }
}
