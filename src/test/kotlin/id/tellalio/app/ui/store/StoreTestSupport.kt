package id.tellalio.app.ui.store

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import id.tellalio.app.TellaLioApp
import id.tellalio.app.cloud.awaitStartupSession
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.stub.CloudStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

val app: TellaLioApp get() = RuntimeEnvironment.getApplication() as TellaLioApp

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

/** Every TextView's text under [view], buttons included. */
fun texts(view: View): List<String> = view.allViews().filterIsInstance<TextView>().map { it.text.toString() }

fun click(root: View, text: String) {
    root.allViews().filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialogView(): View = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView

/** Runs the main looper until [condition] holds; the screens' work runs on the app's executors. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Lets the repository work already queued (and the UI work it posts) finish. */
fun settle() = repeat(3) {
    app.ioExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T> await(start: ((CloudResult<T>) -> Unit) -> Unit): T {
    val answer = LinkedBlockingQueue<CloudResult<T>>()
    start { answer.offer(it) }
    return when (val result = answer.poll(20, TimeUnit.SECONDS)) {
        is CloudResult.Success -> result.value
        else -> error("no success: $result")
    }
}

/** A verified owner account with its store on the stand-in server, for this installation. */
fun registerOwner(password: String = "rahasia-toko-1"): String {
    CloudStandIn.ensureStarted()
    awaitStartupSession(app)
    AppPreferences(app).legalAcceptedBundleVersion = AppPreferences.LEGAL_BUNDLE_VERSION
    val email = "pemilik-${UUID.randomUUID()}@contoh.id"
    await { app.storeRepository.registerAccount("Rina", email, password, it) }
    await { app.storeRepository.verifyAccountEmail(CloudStandIn.mailCode(email)!!, it) }
    await { app.storeRepository.refreshStore(it) }
    return email
}
