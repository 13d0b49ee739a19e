package id.tellalio.app.cloud

import android.os.Looper
import id.tellalio.app.TellaLioApp
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * TellaLioApp.onCreate prepares the cloud session as the first task of its lookup executor: it creates this
 * installation's id and secret and registers them. A test that calls the cloud before that task ends races it
 * through another CatalogInstallationStore, and the two can write different ids or secrets (the account then sits
 * on the other installation: "account_required"; or the server refuses the second secret). No user acts that
 * fast, so server-backed tests wait here first.
 */
fun awaitStartupSession(app: TellaLioApp) {
    val lookups = app.executor("lookupExecutor") as ThreadPoolExecutor
    repeat(1500) { if (lookups.completedTaskCount > 0) return else Thread.sleep(20) }
    throw AssertionError("the app's startup task did not end")
}

/**
 * Lets the app's queued I/O and sync work end (each of those executors runs one task at a time, in order), so none
 * of it still uses this installation's files when a test swaps them for another installation's: a sync pass left
 * running would register an installation of its own.
 */
fun awaitBackgroundWork(app: TellaLioApp) = repeat(2) {
    shadowOf(Looper.getMainLooper()).idle()
    app.ioExecutor.submit {}.get(30, TimeUnit.SECONDS)
    app.executor("syncExecutor").submit {}.get(30, TimeUnit.SECONDS)
}

private fun TellaLioApp.executor(field: String) =
    TellaLioApp::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as ExecutorService
