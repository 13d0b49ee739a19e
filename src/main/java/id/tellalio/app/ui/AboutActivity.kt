/*
 * Builds the About screen in code, with no layout file: a scroll view holds one vertical column
 * with a header row, a tagline, six feature cards from paired title and body strings, a creator
 * card, a language button and a centered footer. buildUi assembles the whole tree once from
 * onCreate, while section and full supply the cards and the full-width, top-spaced layout
 * parameters that most children use.
 */
package id.tellalio.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import id.tellalio.app.R
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.titleText

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    private fun buildUi(): android.widget.ScrollView {
        val scrollView = android.widget.ScrollView(this).apply {
            setBackgroundColor(BrandColors.canvas)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }

        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            // Width 0 with weight 1 gives the title all the row space left after the back button,
            // so a long title wraps instead of pushing the button aside.
            addView(titleText(getString(R.string.about_title), 23f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(10)
            })
        })

        // full(9) passes 9 to dp for the top margin; the first card uses 16 to stand apart from
        // the header, and later cards use 10.
        root.addView(mutedText(getString(R.string.about_tagline), 13f), full(9))

        root.addView(section(R.string.about_physical_title, R.string.about_physical_body), full(16))
        root.addView(section(R.string.about_catalog_title, R.string.about_catalog_body), full(10))
        root.addView(section(R.string.about_multi_phone_title, R.string.about_multi_phone_body), full(10))
        root.addView(section(R.string.about_stocktake_title, R.string.about_stocktake_body), full(10))
        root.addView(section(R.string.about_pos_title, R.string.about_pos_body), full(10))
        root.addView(section(R.string.about_field_title, R.string.about_field_body), full(10))

        root.addView(sectionCard().apply {
            addView(titleText(getString(R.string.about_creator_title), 18f))
            addView(bodyText(getString(R.string.about_creator_by), 14f).apply {
                setTextColor(BrandColors.greenDark)
            }, full(8))
            addView(bodyText(getString(R.string.about_creator_body), 13f), full(7))
        }, full(10))

        // The later language change; the first run reaches LanguageActivity from onboarding.
        root.addView(secondaryButton(getString(R.string.about_language_button)) {
            // LanguageActivity opens on top of this screen, which stays underneath and shows again
            // when the user goes back.
            startActivity(Intent(this, LanguageActivity::class.java))
        }, full(10))

        root.addView(mutedText("TellaLio 0.3.1  •  by studio.example", 11f).apply {
            gravity = Gravity.CENTER
        }, full(22))

        // A ScrollView takes a single direct child, so every row goes into root, which is added
        // here after it is filled.
        scrollView.addView(root)
        return scrollView
    }

    private fun section(titleRes: Int, bodyRes: Int): LinearLayout {
        return sectionCard().apply {
            addView(titleText(getString(titleRes), 17f))
            // The body gets a top margin of dp(8) below its title.
            addView(bodyText(getString(bodyRes), 13f), full(8))
        }
    }

    /**
     * The default of 0 passes 0 to dp for the top margin.
     */
    private fun full(top: Int = 0): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(top)
        }
    }
}
