/*
 * Sets the locale for each screen that extends BaseActivity by wrapping its base context with
 * AppLocaleManager as it attaches. It also builds that screen's dialogs around a given view.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.activity.ComponentActivity
import id.tellalio.app.util.AppLocaleManager

open class BaseActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocaleManager.wrap(newBase))
    }
}

/** The dialog style of the onboarding, store and settings screens. */
internal fun BaseActivity.brandedDialog(content: View): AlertDialog {
    return AlertDialog.Builder(this)
        .setView(content)
        .create()
        .apply {
            // A transparent window lets the content view's own background show in place of the
            // default dialog frame.
            setOnShowListener { window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        }
}
