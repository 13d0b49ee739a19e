/*
 * Opens the guide and about screens under Robolectric, checks that a few section strings are among
 * their TextViews, and checks that the about screen's language button starts LanguageActivity.
 */
package id.tellalio.app.ui

import id.tellalio.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideAboutTest {
    @Test
    fun guideAndAboutShowTheirSectionsAndAboutOpensTheLanguageChoice() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val guideTexts = texts(guide.window.decorView)
        listOf(R.string.guide_title, R.string.guide_new_store_title, R.string.guide_troubleshooting_body)
            .forEach { assertTrue(guide.getString(it) in guideTexts) }
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val aboutTexts = texts(about.window.decorView)
        listOf(R.string.about_title, R.string.about_pos_title, R.string.about_creator_by)
            .forEach { assertTrue(about.getString(it) in aboutTexts) }
        // This click matches Buttons only and idles the main looper once, so the start is recorded
        // before it is read.
        click(about.window.decorView, about.getString(R.string.about_language_button))
        assertEquals(LanguageActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
    }
}
