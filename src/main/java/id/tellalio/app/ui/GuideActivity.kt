package id.tellalio.app.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import id.tellalio.app.R
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.titleText

/** Static usage guide, one card per topic, laid out like AboutActivity. */
class GuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    private fun buildUi(): ScrollView {
        val scrollView = ScrollView(this).apply { setBackgroundColor(BrandColors.canvas) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(titleText(getString(R.string.guide_title), 23f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(10)
            })
        })
        root.addView(mutedText(getString(R.string.guide_intro), 13f), full(9))
        listOf(
            R.string.guide_new_store_title to R.string.guide_new_store_body,
            R.string.guide_existing_pos_title to R.string.guide_existing_pos_body,
            R.string.guide_pos_warning_title to R.string.guide_pos_warning_body,
            R.string.guide_scan_title to R.string.guide_scan_body,
            R.string.guide_packaging_title to R.string.guide_packaging_body,
            R.string.guide_stocktake_title to R.string.guide_stocktake_body,
            R.string.guide_team_title to R.string.guide_team_body,
            R.string.guide_backup_title to R.string.guide_backup_body,
            R.string.guide_reset_title to R.string.guide_reset_body,
            R.string.guide_test_title to R.string.guide_test_body,
            R.string.guide_example_title to R.string.guide_example_body,
            R.string.guide_troubleshooting_title to R.string.guide_troubleshooting_body,
        ).forEachIndexed { index, (title, body) ->
            root.addView(sectionCard().apply {
                addView(titleText(getString(title), 17f))
                addView(bodyText(getString(body), 13f), full(8))
            }, full(if (index == 0) 16 else 10))
        }
        scrollView.addView(root)
        return scrollView
    }

    private fun full(top: Int = 0) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(top)
    }
}
