package id.tellalio.app.ui.store

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.tellalio.app.R
import id.tellalio.app.ui.AboutActivity
import id.tellalio.app.ui.GuideActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideAboutTest {
    @Test
    fun guideAndAboutShowTheirSections() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val guideTexts = texts(guide.window.decorView)
        listOf(R.string.guide_title, R.string.guide_new_store_title, R.string.guide_troubleshooting_body)
            .forEach { assertTrue(guide.getString(it) in guideTexts) }
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val aboutTexts = texts(about.window.decorView)
        listOf(R.string.about_title, R.string.about_pos_title, R.string.about_creator_by)
            .forEach { assertTrue(about.getString(it) in aboutTexts) }
    }
}

/** Every TextView's text under [view], buttons included. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
