package id.tellalio.app.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.roundedDrawable
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.titleText

/**
 * Terms and privacy. Read-only from Home and Settings; with "require_acceptance" it asks for
 * acceptance, stores it locally, sends it to the store's cloud (left pending for TellaLioApp to
 * retry when offline) and returns RESULT_OK. Backing out leaves RESULT_CANCELED.
 */
class LegalActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var preferences: AppPreferences
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        preferences = AppPreferences(this)
        setContentView(buildUi(intent.getBooleanExtra("require_acceptance", false)))
    }

    private fun buildUi(requireAcceptance: Boolean): ScrollView {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(titleText(getString(R.string.legal_title), 23f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
        })
        root.addView(mutedText(getString(R.string.legal_intro), 13f), full(9))
        root.addView(mutedText(getString(R.string.legal_version, AppPreferences.LEGAL_BUNDLE_VERSION), 12f), full(6))
        statusText = bodyText(getString(if (preferences.isLegalCurrent()) R.string.legal_status_accepted else R.string.legal_status_not_accepted), 13f)
            .apply { setTextColor(if (preferences.isLegalCurrent()) BrandColors.greenDark else BrandColors.warning) }
        root.addView(statusText, full(6))
        listOf(
            R.string.legal_terms_title to R.string.legal_terms_body,
            R.string.legal_privacy_title to R.string.legal_privacy_body,
            R.string.legal_catalog_title to R.string.legal_catalog_body,
            R.string.legal_pos_title to R.string.legal_pos_body,
            R.string.legal_deletion_title to R.string.legal_deletion_body,
            R.string.legal_external_title to R.string.legal_external_body,
        ).forEach { (title, body) ->
            root.addView(sectionCard().apply {
                addView(titleText(getString(title), 16f))
                addView(bodyText(getString(body), 13f), full(7))
            }, full(10))
        }
        if (requireAcceptance) root.addView(acceptanceCard(), full(14))
        return ScrollView(this).apply {
            setBackgroundColor(BrandColors.canvas)
            addView(root)
        }
    }

    private fun acceptanceCard(): LinearLayout = sectionCard().apply {
        background = roundedDrawable(BrandColors.greenSoft, 16, BrandColors.green)
        addView(titleText(getString(R.string.legal_acceptance_title), 17f))
        addView(bodyText(getString(R.string.legal_acceptance_body), 13f), full(7))
        addView(mutedText(getString(R.string.legal_required_message), 12f), full(7))
        val checkBox = CheckBox(context).apply {
            text = getString(R.string.legal_accept_checkbox)
            setTextColor(BrandColors.ink)
        }
        addView(checkBox, full(10))
        addView(primaryButton(getString(R.string.legal_accept_button)) {
            if (!checkBox.isChecked) {
                Toast.makeText(this@LegalActivity, getString(R.string.legal_check_required), Toast.LENGTH_SHORT).show()
                return@primaryButton
            }
            accept()
        }, full(12))
    }

    private fun accept() {
        statusText.text = getString(R.string.legal_saving)
        // Stored first: the onboarding result check and the request body both read it.
        preferences.legalAcceptedBundleVersion = AppPreferences.LEGAL_BUNDLE_VERSION
        app.storeRepository.acceptCurrentLegalPolicy { result ->
            runOnUiThread {
                val sent = result is CloudResult.Success
                preferences.legalAcceptancePending = !sent
                Toast.makeText(this, getString(if (sent) R.string.legal_saved else R.string.legal_saved_offline), Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    private fun full(top: Int) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(top)
    }
}
