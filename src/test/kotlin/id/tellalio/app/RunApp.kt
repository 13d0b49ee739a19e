package id.tellalio.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.tellalio.stub.CloudStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app the way its launcher does (README): `mvn -q test -Dtest=RunApp`. The stand-in cloud
 * runs on 127.0.0.1, the manifest's launcher activity starts, the screen it leads to is printed
 * and, where Robolectric's native graphics runs, saved as target/screen.png.
 */
@RunWith(RunApp.Runner::class)
class RunApp {
    // Robolectric ships native graphics for Linux x86_64 and macOS only.
    class Runner(type: Class<*>) : RobolectricTestRunner(type.also {
        if (native) System.setProperty("robolectric.graphicsMode", "NATIVE")
    })

    @Test
    fun run() {
        CloudStandIn.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // Follows the screens the launcher hands over to, as the device would.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val root = activity!!.window.decorView
        println("${activity.javaClass.simpleName}:")
        printTexts(root)
        if (native) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screen.png")
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) (view.text.ifEmpty { view.hint ?: "" }).takeIf { it.isNotBlank() }?.let { println("  $it") }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        val native = System.getProperty("os.name").startsWith("Mac") ||
            (System.getProperty("os.name") == "Linux" && System.getProperty("os.arch") in setOf("amd64", "x86_64"))
    }
}
