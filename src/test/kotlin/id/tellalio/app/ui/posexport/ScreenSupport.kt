package id.tellalio.app.ui.posexport

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import id.tellalio.app.TellaLioApp
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Test stand-in for the MediaStore Downloads provider: each saved file lands in the cache dir under its display name. */
class DownloadsStandIn : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun getType(uri: Uri): String? = null
}

val app: TellaLioApp get() = RuntimeEnvironment.getApplication() as TellaLioApp

/** Lets queued IO work and the UI callbacks it posts run to the end. */
fun settle() = repeat(4) {
    app.ioExecutor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.views(): List<View> {
    fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView)
}

fun Activity.button(text: Int): Button? = views().filterIsInstance<Button>().firstOrNull { it.text.toString() == getString(text) }

fun Activity.click(text: Int) {
    button(text)!!.performClick()
    settle()
}

fun Activity.shownText(): String = views().filterIsInstance<TextView>().joinToString("\n") { it.text }
