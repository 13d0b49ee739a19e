/*
 * Shows the stocktake sessions, lets the user start a new one, and opens the scan or summary
 * screen for a chosen session. Every time the screen resumes, it reads the sessions stored in the
 * local database on the IO executor and also asks the store repository for the server's list. Both
 * results go through renderSessions, which rebuilds the list from scratch, so whichever result
 * arrives last is what stays on screen. A new session is first created in the database, then
 * published to the store, and then the scanner opens for it.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.StocktakeSession
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.styledInput
import id.tellalio.app.util.titleText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StocktakeActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    /**
     * Assigned in buildUi during onCreate, so it already exists when the loads started in onResume
     * render into it; only renderSessions changes its children.
     */
    private lateinit var sessionsBox: LinearLayout
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        setContentView(buildUi())
    }

    override fun onResume() {
        super.onResume()
        // Both loads run on every resume, so coming back from the scan screen also refreshes entry
        // counts; if the server does not answer, the local list shown here stays.
        loadLocal()
        refreshFromServer()
    }

    private fun buildUi(): ScrollView {
        val scroll = ScrollView(this).apply { setBackgroundColor(BrandColors.canvas) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(
                titleText("Stok Opname", 23f),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) }
            )
        })
        root.addView(bodyText(getString(R.string.stocktake_activity_desc), 13f), full(9))

        root.addView(primaryButton("+ Mulai stok opname baru", ::newSessionDialog), full(16))
        // Passing showFeedback adds a toast, but only when the refresh succeeds.
        root.addView(secondaryButton("Perbarui sesi dari toko") { refreshFromServer(showFeedback = true) }, full(8))

        root.addView(sectionCard().apply {
            addView(titleText("Sesi stok opname", 18f))
            addView(mutedText("Sesi terbuka dapat dipakai bersamaan oleh HP lain yang terhubung ke toko yang sama.", 12f), full(6))
            sessionsBox = LinearLayout(this@StocktakeActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(sessionsBox, full(10))
        }, full(14))
        statusText = mutedText("", 12f)
        root.addView(statusText, full(12))
        scroll.addView(root)
        return scroll
    }

    private fun newSessionDialog() {
        // The fallback name is built from today's date, formatted as day, short month and
        // four-digit year in the device locale.
        val defaultName = "Stok Opname ${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())}"
        // Declared before the card because the button lambdas refer to it; it is assigned further
        // down before show, so it is set by the time any button can be tapped.
        lateinit var dialog: AlertDialog
        val card = sectionCard().apply {
            addView(titleText("Sesi stok opname baru", 20f))
            addView(bodyText("Gunakan nama yang mudah dikenali oleh semua HP, misalnya Stok Opname Agustus.", 13f), full(8))
            val nameInput = styledInput("Nama sesi").apply {
                setText(defaultName)
                // Selecting the prefilled name lets the first keystroke replace it.
                selectAll()
            }
            addView(nameInput, full(12))
            addView(horizontalRow().apply {
                addView(
                    secondaryButton("Batal") { dialog.dismiss() },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    primaryButton("Mulai") {
                        // Empty or whitespace-only input falls back to the dated default name.
                        val name = nameInput.text.toString().trim().ifBlank { defaultName }
                        dialog.dismiss()
                        // The database insert runs off the main thread; the publish callback is
                        // empty, so the scanner opens whether or not publishing reaches the store.
                        app.ioExecutor.execute {
                            val session = app.database.createStocktakeSession(name)
                            app.storeRepository.publishStocktake(session) { }
                            runOnUiThread { openScanner(session) }
                        }
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(9) }
                )
            }, full(14))
        }
        dialog = AlertDialog.Builder(this).setView(card).create()
        // Clears the dialog window's own background, so only the card's styling shows around the
        // content.
        dialog.setOnShowListener { dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        dialog.show()
    }

    private fun loadLocal() {
        app.ioExecutor.execute {
            val sessions = app.database.listStocktakeSessions()
            runOnUiThread { renderSessions(sessions) }
        }
    }

    private fun refreshFromServer(showFeedback: Boolean = false) {
        // The status text is set right away, before the repository answers; the callback re-enters
        // the UI thread because the thread it runs on is not known here.
        statusText.text = getString(R.string.stocktake_searching_store_sessions)
        app.storeRepository.refreshStocktakes { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> {
                        renderSessions(result.value)
                        statusText.text = getString(R.string.stocktake_store_sessions_updated)
                        if (showFeedback) {
                            Toast.makeText(this, getString(R.string.stocktake_sessions_updated), Toast.LENGTH_SHORT).show()
                        }
                    }
                    is CloudResult.Failure -> statusText.text = getString(R.string.stocktake_offline_sessions)
                }
            }
        }
    }

    private fun renderSessions(sessions: List<StocktakeSession>) {
        // Clearing first keeps repeated renders from local and server results from stacking
        // duplicate cards.
        sessionsBox.removeAllViews()
        if (sessions.isEmpty()) {
            sessionsBox.addView(bodyText("Belum ada sesi. Tekan “Mulai stok opname baru” untuk mulai menghitung.", 13f))
            return
        }
        // One formatter serves every card in this render; it shows the open time down to the
        // minute.
        val formatter = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())
        sessions.forEachIndexed { index, session ->
            val card = sectionCard().apply {
                // Elevation is removed so these nested cards sit flat inside the outer section
                // card.
                elevation = 0f
                addView(horizontalRow().apply {
                    addView(
                        titleText(session.name, 16f),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    // The status badge reads BERJALAN in dark green for open sessions and SELESAI
                    // in the muted color for closed ones.
                    addView(bodyText(if (session.isOpen) "BERJALAN" else "SELESAI", 10f).apply {
                        setTextColor(if (session.isOpen) BrandColors.greenDark else BrandColors.muted)
                    })
                })
                // openedAt is passed to Date, so it is treated as epoch milliseconds and shown
                // next to the number of counted entries.
                addView(mutedText(getString(R.string.stocktake_opened_format, formatter.format(Date(session.openedAt)), session.countEntries), 11f), full(5))
                // Open sessions offer both continuing the count and a recap; closed sessions get
                // only a results button.
                if (session.isOpen) {
                    addView(primaryButton("Lanjut menghitung") { openScanner(session) }, full(10))
                    addView(secondaryButton("Lihat rekap") { openSummary(session) }, full(7))
                } else {
                    addView(secondaryButton("Lihat hasil") { openSummary(session) }, full(9))
                }
            }
            // The first card has no top margin and each later card is spaced 9dp, so the gap
            // appears only between cards.
            sessionsBox.addView(card, full(if (index == 0) 0 else 9))
        }
    }

    /**
     * The scan screen receives the session's UUID and name as extras; openSummary passes the same
     * two values.
     */
    private fun openScanner(session: StocktakeSession) {
        startActivity(Intent(this, StocktakeScanActivity::class.java).apply {
            putExtra(StocktakeScanActivity.EXTRA_SESSION_UUID, session.sessionUuid)
            putExtra(StocktakeScanActivity.EXTRA_SESSION_NAME, session.name)
        })
    }

    private fun openSummary(session: StocktakeSession) {
        startActivity(Intent(this, StocktakeSummaryActivity::class.java).apply {
            putExtra(StocktakeSummaryActivity.EXTRA_SESSION_UUID, session.sessionUuid)
            putExtra(StocktakeSummaryActivity.EXTRA_SESSION_NAME, session.name)
        })
    }

    /**
     * Layout params for a full-width, wrap-height child whose top margin is given in dp, for
     * example full(9) gives 9dp of space above the view.
     */
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }
}
