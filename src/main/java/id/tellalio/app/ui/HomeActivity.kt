/*
 * Builds the home screen in code as one scrolling column of cards and sends taps on them to other
 * activities. Each resume reloads local product stats on the I/O executor, refreshes the store
 * snapshot and the app update check through the store repository, and requests a sync; every async
 * callback returns through runOnUiThread before it touches a view. The label fields and
 * currentRole are shared state that renderStatsLine joins into one line, so the refreshers may
 * finish in any order. The effective role decides whether the POS import card shows, and a saved
 * workflow choice swaps the question card for the recent-activity line. The store avatar comes
 * from a file cached under filesDir, keyed by store uuid and avatar version, or else is fetched;
 * store initials on a name-derived colour show until a bitmap decodes.
 */
package id.tellalio.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import id.tellalio.app.BuildConfig
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.StoreSnapshot
import id.tellalio.app.lookup.AppUpdateInfo
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.RolePolicy
import id.tellalio.app.util.actionCard
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.roundedDrawable
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.titleText

import java.io.File
import java.util.Locale

class HomeActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var preferences: AppPreferences
    private lateinit var storeText: TextView
    private lateinit var statsText: TextView
    private lateinit var updateCard: LinearLayout
    private lateinit var updateTitle: TextView
    private lateinit var updateDescription: TextView
    /**
     * These views are nullable because buildUi assigns them; the renderers return early or no-op
     * through safe calls while they are still null.
     */
    private var posImportCard: View? = null
    private var storeStatusCard: View? = null
    private var workflowChoiceCard: LinearLayout? = null
    private var recentActivityText: TextView? = null
    private var storeAvatarImage: ImageView? = null
    private var storeAvatarInitials: TextView? = null
    /**
     * Holds the role after RolePolicy.effectiveRole has mapped it; it stays empty until
     * applyRoleUi runs, and renderStatsLine reads it.
     */
    private var currentRole = ""
    /**
     * Each label stays empty until its refresher fills it, and blank entries are dropped when the
     * stats line is joined.
     */
    private var localStatsLabel = ""
    private var deviceStatsLabel = ""
    private var planStatsLabel = ""
    /**
     * Uuid of the store whose identity was last rendered; the avatar fetch callback compares
     * against it so that a late response for a store no longer shown is dropped.
     */
    private var renderedStoreUuid: String? = null
    /**
     * Set only when renderAppUpdate finds a newer versionCode; openPendingUpdate returns silently
     * while it is null.
     */
    private var pendingUpdate: AppUpdateInfo? = null
    /**
     * Stops repeated resumes from stacking update checks; it is cleared on the UI thread whether
     * the check succeeds or fails.
     */
    private var updateCheckInFlight = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen has to be installed before super.onCreate so that it can take
        // over the starting theme.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        preferences = AppPreferences(this)
        // The view tree is built once here, and the refreshers called from onResume only update
        // existing views.
        setContentView(buildUi())
    }

    override fun onResume() {
        super.onResume()
        // The three refreshers run independently; each writes its own state and then re-renders,
        // so their order of completion does not matter.
        refreshLocalStats()
        refreshStore()
        refreshAppUpdate()
        app.syncManager.requestSync()
    }

    private fun buildUi(): ScrollView {
        val scroll = ScrollView(this).apply { setBackgroundColor(BrandColors.canvas) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(28))
        }
        // The title column takes weight 1, which pushes the two icon buttons to the right edge.
        root.addView(horizontalRow().apply {
            addView(LinearLayout(this@HomeActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleText("Scan2Catalog", 27f))
                addView(mutedText(getString(R.string.home_tagline), 12f))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(headerIcon(R.drawable.ic_home_guide, R.string.home_guide_title) {
                startActivity(Intent(this@HomeActivity, GuideActivity::class.java))
            })
            addView(headerIcon(R.drawable.ic_home_settings, R.string.home_settings_title) {
                startActivity(Intent(this@HomeActivity, SettingsActivity::class.java))
            })
        })
        storeStatusCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), dp(13), dp(15), dp(13))
            background = roundedDrawable(BrandColors.greenSoft, 14)
            addView(horizontalRow().apply {
                // This frame stacks the initials and the image at the same 50dp size;
                // renderHomeAvatarFallback and showHomeAvatarBitmap keep exactly one of them
                // visible.
                addView(FrameLayout(this@HomeActivity).apply {
                    storeAvatarInitials = TextView(this@HomeActivity).apply {
                        // Default initials, the same ones storeInitials returns for a blank name.
                        text = "S2"
                        gravity = Gravity.CENTER
                        textSize = 16f
                        setTextColor(Color.WHITE)
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                        background = roundedDrawable(BrandColors.green, 40)
                    }
                    addView(
                        storeAvatarInitials,
                        FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER),
                    )
                    storeAvatarImage = ImageView(this@HomeActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // The image starts hidden so that the initials show until a bitmap has
                        // been decoded.
                        visibility = View.GONE
                        clipToOutline = true
                        // Clips the store avatar to a circle.
                        outlineProvider = object : ViewOutlineProvider() {
                            override fun getOutline(view: View, outline: Outline) {
                                // The oval reads the view's current size, so the clip follows the
                                // laid-out 50dp bounds.
                                outline.setOval(0, 0, view.width, view.height)
                            }
                        }
                    }
                    addView(storeAvatarImage, FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(50), dp(50)))
                addView(LinearLayout(this@HomeActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    storeText = bodyText(getString(R.string.home_store_preparing), 14f).apply {
                        setTextColor(BrandColors.greenDark)
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                    }
                    // Starts empty and is filled by renderStatsLine.
                    statsText = mutedText("", 12f)
                    addView(storeText)
                    addView(statsText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(12) })
            })
            setOnClickListener {
                startActivity(Intent(this@HomeActivity, StoreActivity::class.java))
            }
        }
        root.addView(storeStatusCard, full(18))

        root.addView(sectionCard().apply {
            addView(titleText(getString(R.string.home_workflow_question), 17f))
            addView(
                bodyText(getString(R.string.home_workflow_question_desc), 12f),
                full(6),
            )
            // Both buttons take weight 1 and split the row evenly; either tap saves the choice,
            // and renderWorkflowChoice then hides this card.
            addView(horizontalRow().apply {
                addView(
                    primaryButton(getString(R.string.home_workflow_uses_pos)) {
                        saveWorkflowChoice("uses_pos")
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    secondaryButton(getString(R.string.home_workflow_no_pos)) {
                        saveWorkflowChoice("no_pos")
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) },
                )
            }, full(10))
        }.also { workflowChoiceCard = it }, full(12))

        // Shows the "none" text until refreshLocalStats finds a product. It has to exist before
        // renderWorkflowChoice runs, because that call toggles this view together with the
        // question card.
        recentActivityText = mutedText(getString(R.string.home_recent_none), 11f)
            .also { root.addView(it, full(7)) }
        renderWorkflowChoice()

        // Stays hidden until renderAppUpdate receives a version newer than the installed one.
        updateCard = sectionCard().apply {
            visibility = View.GONE
            background = roundedDrawable(BrandColors.greenSoft, 16, BrandColors.green)
            updateTitle = titleText(getString(R.string.update_available_title), 17f)
                .apply { setTextColor(BrandColors.greenDark) }
            updateDescription = bodyText("", 13f)
            addView(updateTitle)
            addView(updateDescription, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
            addView(
                primaryButton(getString(R.string.update_download)) { openPendingUpdate() },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(11) },
            )
        }
        root.addView(updateCard, full(12))

        // Starts hidden; applyRoleUi at the end of buildUi shows it for an owner or manager.
        posImportCard = actionCard(
            getString(R.string.home_pos_import_title),
            getString(R.string.home_pos_import_desc),
            R.drawable.ic_home_import,
            "CSV",
        ) {
            startActivity(Intent(this, PosImportActivity::class.java))
        }.also { card ->
            card.visibility = View.GONE
            root.addView(card, full(14))
        }

        root.addView(
            actionCard(
                getString(R.string.home_catalog_scan_title),
                getString(R.string.home_catalog_scan_desc),
                R.drawable.ic_home_scan,
                "SCAN",
            ) { startActivity(Intent(this, ScanActivity::class.java)) },
            full(14),
        )
        root.addView(
            actionCard(
                getString(R.string.home_stocktake_title),
                getString(R.string.home_stocktake_desc),
                R.drawable.ic_home_stocktake,
                "MULTI-HP",
            ) { startActivity(Intent(this, StocktakeActivity::class.java)) },
            full(12),
        )
        root.addView(
            actionCard(
                getString(R.string.home_catalog_title),
                getString(R.string.home_catalog_desc),
                R.drawable.ic_home_catalog,
            ) { startActivity(Intent(this, CatalogActivity::class.java)) },
            full(12),
        )
        root.addView(
            actionCard(
                getString(R.string.home_export_title),
                getString(R.string.home_export_desc),
                R.drawable.ic_home_export,
            ) { startActivity(Intent(this, ExportActivity::class.java)) },
            full(12),
        )
        root.addView(
            actionCard(
                getString(R.string.home_about_title),
                getString(R.string.home_about_desc),
                R.drawable.ic_home_info,
                "INFO",
            ) { startActivity(Intent(this, AboutActivity::class.java)) },
            full(12),
        )
        root.addView(
            bodyText(getString(R.string.home_legal_title), 12f).apply {
                gravity = Gravity.CENTER
                setTextColor(BrandColors.greenDark)
                setPadding(dp(12), dp(12), dp(12), dp(8))
                setOnClickListener {
                    startActivity(Intent(this@HomeActivity, LegalActivity::class.java))
                }
            },
            full(8),
        )
        root.addView(
            mutedText("TellaLio 0.3.1  •  by devstudio.example", 11f).apply {
                gravity = Gravity.CENTER
            },
            full(22),
        )
        scroll.addView(root)
        // Applies the cached role before any network reply so that the import card is already
        // right on first draw. storeStatusCard is assigned by this point, so the null guard in
        // applyRoleUi passes.
        applyRoleUi(app.storeRepository.cachedStore()?.currentDeviceRole)
        return scroll
    }

    private fun refreshAppUpdate() {
        if (updateCheckInFlight) return
        updateCheckInFlight = true
        // A Failure result only clears the in-flight flag, which leaves any card already shown
        // unchanged.
        app.storeRepository.checkForAppUpdate { result ->
            runOnUiThread {
                updateCheckInFlight = false
                when (result) {
                    is CloudResult.Success -> renderAppUpdate(result.value)
                    is CloudResult.Failure -> Unit
                }
            }
        }
    }

    private fun renderAppUpdate(info: AppUpdateInfo?) {
        if (!::updateCard.isInitialized) return
        // Hides the card when there is no info or the remote versionCode is not above the
        // installed one; a remote 12 against an installed 12 stays hidden.
        if (info == null || info.versionCode <= BuildConfig.VERSION_CODE) {
            pendingUpdate = null
            updateCard.visibility = View.GONE
            return
        }
        pendingUpdate = info
        // The update counts as required if it is flagged mandatory or the installed code is below
        // a positive minimum. Installed 10 with minimum 11 is required, while a minimum of 0 skips
        // that test.
        val required = info.mandatory ||
            (info.minimumVersionCode > 0 && BuildConfig.VERSION_CODE < info.minimumVersionCode)
        updateTitle.setText(if (required) R.string.update_required_title else R.string.update_available_title)
        val baseText = getString(
            if (required) R.string.update_required_desc else R.string.update_available_desc,
            info.versionName,
        )
        // Release notes are merged through the format string only when they are non-blank;
        // otherwise the base text stands alone.
        updateDescription.text = info.notes
            ?.takeIf { it.isNotBlank() }
            ?.let { getString(R.string.update_notes_format, baseText, it) }
            ?: baseText
        updateCard.visibility = View.VISIBLE
    }

    private fun openPendingUpdate() {
        val update = pendingUpdate ?: return
        val opened = runCatching {
            // Only https URIs are launched. Any other scheme, or an exception from parsing or from
            // startActivity, turns into false and shows the toast.
            val uri = Uri.parse(update.apkUrl).takeIf { it.scheme == "https" } ?: return@runCatching false
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        }.getOrDefault(false)
        if (!opened) Toast.makeText(this, getString(R.string.update_open_failed), Toast.LENGTH_LONG).show()
    }

    private fun refreshLocalStats() {
        // Repository reads run on the I/O executor, and views are touched only inside
        // runOnUiThread.
        app.ioExecutor.execute {
            val stats = app.repository.stats()
            // Picks the product with the largest updatedAt; an empty repository gives null and the
            // "none" text.
            val lastProduct = app.repository.all().maxByOrNull { it.updatedAt }
            runOnUiThread {
                localStatsLabel = getString(R.string.home_local_stats, stats.total, stats.unknown)
                recentActivityText?.text = lastProduct?.let { product ->
                    val ago = DateUtils.getRelativeTimeSpanString(
                        product.updatedAt,
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS,
                    )
                    // Falls back to the barcode when the product has no name.
                    getString(R.string.home_recent_product, ago, product.name ?: product.barcode)
                } ?: getString(R.string.home_recent_none)
                renderStatsLine()
            }
        }
    }

    private fun refreshStore() {
        // Renders the cached snapshot first so that the last known store appears at once, and the
        // network result overwrites it later.
        app.storeRepository.cachedStore()?.let(::applyStoreIdentity)
        app.storeRepository.refreshStore { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> {
                        val store = result.value
                        applyStoreIdentity(store)
                        deviceStatsLabel = getString(
                            R.string.home_registered_devices,
                            store.activeDevices.toString() + store.maxDevices?.let { "/$it" }.orEmpty(),
                        )
                        // Filled only when maxProducts is non-null; otherwise it stays empty and
                        // drops out of the stats line.
                        planStatsLabel = store.maxProducts?.let {
                            getString(R.string.home_trial_products, store.productsUsed, it)
                        }.orEmpty()
                        renderStatsLine()
                    }
                    is CloudResult.Failure -> {
                        // A failure keeps any cached identity already on screen; the fallback name
                        // and a null role appear only when there is no cache.
                        if (app.storeRepository.cachedStore() == null) {
                            applyStoreIdentity(getString(R.string.home_fallback_store), null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the uuid before rendering so that the avatar callback's store check matches this
     * snapshot.
     */
    private fun applyStoreIdentity(store: StoreSnapshot) {
        renderedStoreUuid = store.storeUuid
        applyStoreIdentity(store.name, store.currentDeviceRole)
        renderHomeStoreAvatar(store)
    }

    /**
     * Maps the raw role through RolePolicy, adds the " ›" suffix to the name and resets the avatar
     * to initials before applying the role UI.
     */
    private fun applyStoreIdentity(name: String, currentRole: String?) {
        val effectiveRole = RolePolicy.effectiveRole(this, currentRole)
        storeText.text = "$name  ›"
        renderHomeAvatarFallback(name)
        applyRoleUi(effectiveRole)
    }

    private fun renderHomeStoreAvatar(store: StoreSnapshot) {
        // Always resets to initials first. An avatarVersion of zero or below means no avatar, so
        // the initials stay.
        renderHomeAvatarFallback(store.name)
        if (store.avatarVersion <= 0) return
        val cached = avatarCacheFile(store.storeUuid, store.avatarVersion)
        // A missing file or a decode failure gives null here and falls through to the network
        // fetch.
        val cachedBitmap = runCatching {
            cached.takeIf(File::isFile)?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }.getOrNull()
        if (cachedBitmap != null) { showHomeAvatarBitmap(cachedBitmap); return }
        app.storeRepository.fetchStoreAvatar { result ->
            runOnUiThread {
                if (result !is CloudResult.Success) return@runOnUiThread
                val (version, bytes) = result.value
                // Drops a non-positive version, null bytes, or a reply that arrives after a
                // different store has been rendered.
                if (version <= 0 || bytes == null || renderedStoreUuid != store.storeUuid) return@runOnUiThread
                // Write failures are swallowed, and the bitmap is still decoded from the bytes in
                // memory. The file is named with the version the fetch returned.
                runCatching {
                    val file = avatarCacheFile(store.storeUuid, version)
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                }
                // decodeByteArray returns null for bytes it cannot decode, which leaves the
                // initials showing.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let(::showHomeAvatarBitmap)
            }
        }
    }

    private fun renderHomeAvatarFallback(name: String) {
        // Both views are needed, so nothing happens before buildUi has created them.
        val initials = storeAvatarInitials ?: return
        val image = storeAvatarImage ?: return
        initials.text = storeInitials(name)
        initials.background = roundedDrawable(storeAvatarColor(name), 40)
        initials.visibility = View.VISIBLE
        image.visibility = View.GONE
        // Clears the old bitmap so that a previous store's image does not linger behind the hidden
        // view.
        image.setImageDrawable(null)
    }

    private fun showHomeAvatarBitmap(bitmap: Bitmap) {
        storeAvatarImage?.setImageBitmap(bitmap)
        storeAvatarImage?.visibility = View.VISIBLE
        storeAvatarInitials?.visibility = View.GONE
    }

    /**
     * Gives one file per store and version; uuid "abc" at version 3 maps to
     * store_avatars/abc_3.jpg under filesDir.
     */
    private fun avatarCacheFile(storeUuid: String, version: Long): File =
        File(File(filesDir, "store_avatars"), "${storeUuid}_$version.jpg")

    private fun storeInitials(name: String): String {
        // Splits on runs of whitespace. A blank name leaves no parts and gives "S2", "shop" gives
        // "SH", and "green corner shop" gives "GC", all uppercased in the default locale.
        val parts = name.trim().split(Regex("\\s+")).filter(String::isNotBlank)
        return when {
            parts.isEmpty() -> "S2"
            parts.size == 1 -> parts.first().take(2).uppercase(Locale.getDefault())
            else -> (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.getDefault())
        }
    }

    private fun storeAvatarColor(name: String): Int {
        val colors = intArrayOf(
            Color.parseColor("#176B45"),
            Color.parseColor("#356A8A"),
            Color.parseColor("#7A5B45"),
            Color.parseColor("#5D6B3C"),
            Color.parseColor("#6B568A"),
            Color.parseColor("#8A5D68"),
        )
        // Masking off the sign bit keeps the index non-negative. A hash of -7 becomes 2147483641,
        // and 2147483641 % 6 is 1, so the same name always gets the same colour.
        return colors[(name.hashCode() and Int.MAX_VALUE) % colors.size]
    }

    private fun applyRoleUi(currentRole: String?) {
        // Calls made before buildUi has assigned the status card do nothing.
        if (storeStatusCard == null) return
        val effectiveRole = RolePolicy.effectiveRole(this, currentRole)
        this.currentRole = effectiveRole
        // Only owner and manager see the import card; any other effective role, including an empty
        // one, hides it.
        val canImport = effectiveRole == "owner" || effectiveRole == "manager"
        posImportCard?.visibility = if (canImport) View.VISIBLE else View.GONE
        // The status card stays clickable at full opacity whatever the role is.
        storeStatusCard?.apply {
            isClickable = true
            alpha = 1f
        }
        renderStatsLine()
    }

    private fun renderStatsLine() {
        // Staff never see the trial product count.
        val isStaff = currentRole == "staff"
        val trialStats = if (isStaff) "" else planStatsLabel
        // An unrecognised role adds no role label.
        val roleLabel = when (currentRole) {
            "owner" -> getString(R.string.role_owner)
            "manager" -> getString(R.string.role_manager)
            "staff" -> getString(R.string.role_staff)
            else -> ""
        }
        val roleStats = roleLabel.takeIf(String::isNotBlank)
            ?.let { getString(R.string.home_current_role, it) }
            .orEmpty()
        // With only the role and local stats set, the other two are blank and get filtered out,
        // leaving "role • local".
        statsText.text = listOf(roleStats, localStatsLabel, deviceStatsLabel, trialStats)
            .filter(String::isNotBlank)
            .joinToString(" • ")
    }

    /**
     * Once the stored value is no longer "unknown", the question card stays hidden on later
     * launches as well.
     */
    private fun saveWorkflowChoice(choice: String) {
        preferences.storeWorkflowChoice = choice
        renderWorkflowChoice()
    }

    private fun renderWorkflowChoice() {
        val choice = preferences.storeWorkflowChoice
        // The two views are always in opposite states, so exactly one of them shows.
        workflowChoiceCard?.visibility = if (choice == "unknown") View.VISIBLE else View.GONE
        recentActivityText?.visibility = if (choice == "unknown") View.GONE else View.VISIBLE
    }

    /**
     * The 48dp minimum keeps a usable touch target, and the title string doubles as the content
     * description for accessibility.
     */
    private fun headerIcon(
        iconRes: Int,
        titleRes: Int,
        onClick: () -> Unit,
    ): ImageButton =
        ImageButton(this).apply {
            setImageResource(iconRes)
            contentDescription = getString(titleRes)
            setColorFilter(BrandColors.greenDark)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            minimumWidth = dp(48)
            minimumHeight = dp(48)
            setOnClickListener { onClick() }
        }

    /**
     * top is given in dp and converted here.
     */
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }
}
