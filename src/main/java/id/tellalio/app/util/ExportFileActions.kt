/*
 * Shows a dialog after an export whose buttons open the file, share it or, on Android 10 and
 * later, open the folder it was saved in. Each button builds an intent from the given uri and MIME
 * type and hands it to startOrTell, which starts it or tells the user with a toast when that
 * fails. The folder button passes no message on its first try, so that a failure there falls
 * through quietly to the Downloads list.
 */
package id.tellalio.app.util

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.widget.LinearLayout
import android.widget.Toast
import id.tellalio.app.R

/** After an export: a dialog to open the file, share it or open its folder. */
fun showExportFileActions(activity: Activity, uri: Uri, mimeType: String, label: String, relativeFolder: String) {
    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0)
        addView(activity.bodyText(activity.getString(R.string.export_ready_message, label)))
        addView(activity.mutedText(activity.getString(R.string.export_ready_location, relativeFolder)).apply {
            setPadding(0, activity.dp(8), 0, activity.dp(12))
        })
        addView(activity.primaryButton(activity.getString(R.string.export_open_file)) {
            // The read grant lets the viewing app read the content uri, which it could not open by
            // itself.
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startOrTell(activity, intent, R.string.export_no_open_app)
        })
        addView(activity.secondaryButton(activity.getString(R.string.export_share_send)) {
            val send = Intent(Intent.ACTION_SEND).setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.export_share_subject, label))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startOrTell(activity, Intent.createChooser(send, activity.getString(R.string.export_share_chooser)), R.string.export_no_share_app)
        })
        // Below Android 10 the file stays in the app's own storage, which has no folder to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) addView(activity.secondaryButton(activity.getString(R.string.export_open_folder)) {
            // The system file manager shows the folder itself; without one, the Downloads list.
            val folder = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$relativeFolder")
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(folder, DocumentsContract.Document.MIME_TYPE_DIR)
            // A null message keeps ActivityNotFoundException silent so the Downloads list is tried
            // next, while a SecurityException still shows its toast before that fallback.
            if (!startOrTell(activity, intent, null)) {
                startOrTell(activity, Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), R.string.export_no_open_app)
            }
        })
    }
    // The only dialog button is Done, with no listener, so it just dismisses. The buttons in the
    // layout start their activity and leave the dialog open.
    AlertDialog.Builder(activity)
        .setTitle(R.string.export_ready_title)
        .setView(layout)
        .setNegativeButton(R.string.export_done, null)
        .show()
}

/**
 * Returns true once the activity starts. Only these two exceptions are caught: a missing app
 * toasts missingMessage when one is given, and a refused permission always toasts the generic
 * failure. Either way it returns false.
 */
private fun startOrTell(activity: Activity, intent: Intent, missingMessage: Int?): Boolean = try {
    activity.startActivity(intent)
    true
} catch (_: ActivityNotFoundException) {
    if (missingMessage != null) Toast.makeText(activity, missingMessage, Toast.LENGTH_LONG).show()
    false
} catch (_: SecurityException) {
    Toast.makeText(activity, R.string.export_file_open_failed, Toast.LENGTH_LONG).show()
    false
}
