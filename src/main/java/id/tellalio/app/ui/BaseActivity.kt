package id.tellalio.app.ui

import android.content.Context
import androidx.activity.ComponentActivity
import id.tellalio.app.util.AppLocaleManager

open class BaseActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping before resources load makes every subclass's strings follow the app locale.
        super.attachBaseContext(AppLocaleManager.wrap(newBase))
    }
}
