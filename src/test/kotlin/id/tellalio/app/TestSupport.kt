package id.tellalio.app

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.stub.CloudStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Support code the tests share. */
val app: TellaLioApp get() = RuntimeEnvironment.getApplication() as TellaLioApp

/** This view and every view under it, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

/** The text of every TextView on the screen, one a line. */
fun Activity.shownText(): String = window.decorView.allViews().filterIsInstance<TextView>().joinToString("\n") { it.text }

/** Lets the app's queued IO work and the UI work it posts run to the end. */
fun settle() = repeat(4) {
    app.ioExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper, its clock moving on, until [condition] holds; the screens' work runs on the app's executors. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(10)
    }
}

/** The first answer [start] hands its callback (on the app's executors or the main looper) that [accept] takes. */
fun <T> await(accept: (T) -> Boolean = { true }, start: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var value: T? = null
    start { if (latch.count > 0 && accept(it)) { value = it; latch.countDown() } }
    repeat(600) {
        if (latch.await(50, TimeUnit.MILLISECONDS)) return value!!
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("no answer")
}

fun <T> ok(start: ((CloudResult<T>) -> Unit) -> Unit): T = when (val result = await(start = start)) {
    is CloudResult.Success -> result.value
    is CloudResult.Failure -> throw AssertionError("${result.code}: ${result.message}")
}

/**
 * TellaLioApp.onCreate prepares the cloud session as the first task of its lookup executor: it creates this
 * installation's id and secret and registers them. A test that calls the cloud before that task ends races it
 * through another CatalogInstallationStore, and the two can write different ids or secrets (the account then sits
 * on the other installation: "account_required"; or the server refuses the second secret). No user acts that
 * fast, so server-backed tests wait here first.
 */
fun awaitStartupSession() {
    val lookups = app.executor("lookupExecutor") as ThreadPoolExecutor
    repeat(1500) { if (lookups.completedTaskCount > 0) return else Thread.sleep(20) }
    throw AssertionError("the app's startup task did not end")
}

/**
 * Lets the app's queued I/O and sync work end (each of those executors runs one task at a time, in order), so none
 * of it still uses this installation's files when a test swaps them for another installation's: a sync pass left
 * running would register an installation of its own.
 */
fun awaitBackgroundWork() = repeat(2) {
    shadowOf(Looper.getMainLooper()).idle()
    app.ioExecutor.submit {}.get(30, TimeUnit.SECONDS)
    app.executor("syncExecutor").submit {}.get(30, TimeUnit.SECONDS)
}

private fun TellaLioApp.executor(field: String) =
    TellaLioApp::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as ExecutorService

/** The stand-in cloud up, and a validated network: Robolectric's has none, so the app would think it is offline. */
fun goOnline() {
    CloudStandIn.ensureStarted()
    awaitStartupSession()
    val manager = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** A verified owner account ("Rina") with its store on the stand-in server, for this installation; returns its e-mail. */
fun registerOwner(password: String = "rahasia-toko-1"): String {
    CloudStandIn.ensureStarted()
    awaitStartupSession()
    AppPreferences(app).legalAcceptedBundleVersion = AppPreferences.LEGAL_BUNDLE_VERSION
    val email = "pemilik-${UUID.randomUUID()}@contoh.id"
    ok { app.storeRepository.registerAccount("Rina", email, password, it) }
    ok { app.storeRepository.verifyAccountEmail(CloudStandIn.mailCode(email)!!, it) }
    ok { app.storeRepository.refreshStore(it) }
    return email
}

/** Puts [code] before the camera: the device stand-in reads its frames from this picture. */
fun showToCamera(code: String, format: BarcodeFormat = BarcodeFormat.EAN_13) {
    val (width, height) = if (format == BarcodeFormat.QR_CODE) 320 to 320 else 480 to 240
    val matrix = MultiFormatWriter().encode(code, format, width, height)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
    ImageIO.write(image, "png", file)
    System.setProperty("tellalio.cameraFrameImage", file.path)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
}

private const val SPREADSHEET_NS = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""

/** An XLSX file: the workbook listing [sheets] (name to the rows' XML), their relationships, and [parts] as given. */
fun xlsx(sheets: List<Pair<String, String>>, parts: Map<String, String> = emptyMap()): ByteArray {
    val all = mapOf(
        "xl/workbook.xml" to "<workbook $SPREADSHEET_NS xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>" +
            sheets.indices.joinToString("") { "<sheet name=\"${sheets[it].first}\" sheetId=\"${it + 1}\" r:id=\"rId${it + 1}\"/>" } + "</sheets></workbook>",
        "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
            sheets.indices.joinToString("") { "<Relationship Id=\"rId${it + 1}\" Type=\"worksheet\" Target=\"worksheets/sheet${it + 1}.xml\"/>" } + "</Relationships>",
    ) + sheets.mapIndexed { index, (_, rows) -> "xl/worksheets/sheet${index + 1}.xml" to "<worksheet $SPREADSHEET_NS><sheetData>$rows</sheetData></worksheet>" } + parts
    return ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> all.forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()) } }
    }.toByteArray()
}

/** The files saved in MediaStore Downloads, oldest first, copied out, with their display names. */
fun downloads(): List<Pair<File, String>> =
    app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("_id", "_display_name"), null, null, "_id")!!.use { c ->
        buildList {
            while (c.moveToNext()) {
                val file = File.createTempFile("export", null)
                app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))!!
                    .use { input -> file.outputStream().use { input.copyTo(it) } }
                add(file to c.getString(1))
            }
        }
    }
