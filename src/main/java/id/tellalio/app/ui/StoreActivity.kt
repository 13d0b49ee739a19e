/*
 * Shows the cached store snapshot at once, then fetches a fresh one and, only on success, fills
 * the device list. Each successful change (rename, avatar upload or removal, join, reset) hands
 * its returned snapshot to render. Render clears and rebuilds the whole screen and reassigns
 * statusText, avatarImage and devicesBox, so later callbacks write into the newest views. Buttons
 * for owners and managers depend on the role read from the last rendered snapshot, so they appear
 * only once a snapshot exists. Dialogs share one card layout.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.StoreDevice
import id.tellalio.app.data.StoreSnapshot
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.StoreJoinCode
import id.tellalio.app.util.BackupArchive
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.RolePolicy
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dangerButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.styledInput
import id.tellalio.app.util.titleText
import java.io.ByteArrayOutputStream

/**
 * The store's identity and limits, rename and avatar, invitations, joining another store, the
 * device list with revoke, and the owner's data reset. Network work runs through StoreRepository,
 * whose callbacks arrive on its executor, so every result is posted to the UI thread.
 */
class StoreActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var root: LinearLayout
    /**
     * Reassigned by every render. The refresh failure branch writes here, which is why render must
     * run before any refresh result arrives.
     */
    private lateinit var statusText: TextView
    /**
     * Recreated hidden by every render. It becomes visible only through showAvatar.
     */
    private lateinit var avatarImage: ImageView
    /**
     * Recreated by every render with a placeholder hint, so callers that render and want the
     * device list must call loadDevices afterwards.
     */
    private lateinit var devicesBox: LinearLayout
    /**
     * Last snapshot passed to render. While it is null, owner and manager controls stay hidden and
     * showResetVerify returns without opening a dialog.
     */
    private var store: StoreSnapshot? = null

    /**
     * Registered as a field so the contract is in place before the activity starts. A cancelled
     * pick delivers a null uri and nothing happens.
     */
    private val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadAvatar(uri)
    }

    /**
     * Joins only when the scanner returns RESULT_OK together with a nonblank "store_invite_code"
     * extra. It passes no dialog because none is open in that path.
     */
    private val qrLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val code = result.data?.getStringExtra("store_invite_code")
        if (result.resultCode == RESULT_OK && !code.isNullOrBlank()) joinWithCode(code, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(BrandColors.canvas)
            addView(root)
        })
        // Rendering the cached snapshot first gives an immediate screen, possibly with a null
        // snapshot, and creates the views that refresh's callback updates.
        render(app.storeRepository.cachedStore(), getString(R.string.store_refreshing))
        refresh()
    }

    private fun refresh() {
        // On success this re-renders and then loads devices. On failure it keeps the current
        // cards, including any owner buttons, and only rewrites the status line and the device
        // box.
        app.storeRepository.refreshStore { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> {
                        render(result.value, getString(R.string.store_synced))
                        loadDevices()
                    }
                    is CloudResult.Failure -> {
                        statusText.text = getString(R.string.store_offline_format, result.message)
                        devicesBox.removeAllViews()
                        devicesBox.addView(mutedText(getString(R.string.store_devices_online_help), 12f))
                    }
                }
            }
        }
    }

    /**
     * Role of the current device in the last snapshot, resolved through RolePolicy. With no
     * snapshot, null is passed on.
     */
    private fun role(): String = RolePolicy.effectiveRole(this, store?.currentDeviceRole)

    /**
     * Any role string other than "owner" or "manager", including unknown ones, is shown with the
     * staff label.
     */
    private fun roleLabel(role: String): String = getString(
        when (role) {
            "owner" -> R.string.role_owner
            "manager" -> R.string.role_manager
            else -> R.string.role_staff
        },
    )

    /**
     * Records the snapshot first, so role() below and every later action read this one. It then
     * rebuilds every card from nothing.
     */
    private fun render(snapshot: StoreSnapshot?, status: String) {
        store = snapshot
        val role = role()
        val isOwner = role == "owner"
        root.removeAllViews()
        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(titleText(getString(R.string.store_title), 23f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
        })
        root.addView(mutedText(getString(R.string.store_desc), 13f), full(9))

        root.addView(sectionCard().apply {
            addView(horizontalRow().apply {
                avatarImage = ImageView(this@StoreActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = getString(R.string.store_avatar_content_description)
                    visibility = View.GONE
                }
                addView(avatarImage, LinearLayout.LayoutParams(dp(56), dp(56)).apply { rightMargin = dp(12) })
                addView(LinearLayout(this@StoreActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    // A blank name shows the unnamed text. A missing snapshot shows the preparing
                    // text instead.
                    addView(titleText(snapshot?.name?.ifBlank { getString(R.string.store_unnamed) } ?: getString(R.string.store_preparing), 19f))
                    if (snapshot != null) {
                        // For example, 3 active devices with maxDevices 5 gives "3/5". With a null
                        // maxDevices it gives just "3".
                        val devices = snapshot.activeDevices.toString() + snapshot.maxDevices?.let { "/$it" }.orEmpty()
                        // The trial quota suffix appears only when maxProducts is set, formatted
                        // with productsUsed and that limit. Otherwise it is empty.
                        val quota = snapshot.maxProducts?.let { getString(R.string.store_trial_quota_suffix, snapshot.productsUsed, it) }.orEmpty()
                        addView(mutedText(getString(R.string.store_info_format, devices, snapshot.plan) + quota, 12f), full(5))
                    }
                    addView(bodyText(
                        if (snapshot == null) getString(R.string.store_current_access_preparing)
                        else getString(R.string.store_current_access, roleLabel(role)),
                        13f,
                    ), full(5))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            statusText = mutedText(status, 12f).also { addView(it, full(10)) }
            addView(mutedText(getString(R.string.store_limit_by_plan), 12f), full(4))
            // Rename and avatar controls exist only for an owner with a loaded snapshot.
            if (snapshot != null && isOwner) {
                addView(secondaryButton(getString(R.string.store_rename_button)) { showRename() }, full(12))
                addView(bodyText(getString(R.string.store_avatar_title), 13f), full(12))
                addView(horizontalRow().apply {
                    addView(secondaryButton(getString(R.string.store_avatar_choose)) { avatarPicker.launch("image/*") }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // The remove button follows the same avatarVersion > 0 test that loadAvatar
                    // uses to decide whether an avatar exists.
                    if (snapshot.avatarVersion > 0) {
                        addView(dangerButton(getString(R.string.store_avatar_remove)) { confirmRemoveAvatar() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
                    }
                }, full(6))
            }
        }, full(16))

        root.addView(sectionCard().apply {
            addView(titleText(getString(R.string.store_connect_title), 17f))
            addView(bodyText(getString(R.string.store_connect_desc), 13f), full(8))
            // Creating invitations needs owner or manager. Entering or scanning a code is offered
            // to every role, even before a snapshot exists.
            if (snapshot != null && (isOwner || role == "manager")) {
                addView(primaryButton(getString(R.string.store_add_invite)) { showInvite() }, full(12))
            }
            addView(secondaryButton(getString(R.string.store_enter_invite)) { showJoin() }, full(8))
            addView(secondaryButton(getString(R.string.store_scan_invite)) {
                qrLauncher.launch(Intent(this@StoreActivity, JoinStoreQrActivity::class.java))
            }, full(8))
        }, full(10))

        root.addView(sectionCard().apply {
            addView(titleText(getString(R.string.store_devices_title), 17f))
            addView(bodyText(getString(R.string.store_devices_desc), 13f), full(8))
            devicesBox = LinearLayout(this@StoreActivity).apply { orientation = LinearLayout.VERTICAL }
            devicesBox.addView(mutedText(getString(R.string.store_devices_online_help), 12f))
            addView(devicesBox, full(10))
        }, full(10))

        if (snapshot != null) {
            root.addView(sectionCard().apply {
                // The reset card appears only with a snapshot. Non-owners see a note instead of
                // the button.
                if (isOwner) addView(dangerButton(getString(R.string.store_reset_button)) { showResetVerify() })
                else addView(mutedText(getString(R.string.store_reset_owner_only), 12f))
            }, full(10))
            // Runs on every render that has a snapshot, so each re-render fetches the avatar
            // again.
            loadAvatar(snapshot)
        }
    }

    private fun loadAvatar(snapshot: StoreSnapshot) {
        if (snapshot.avatarVersion <= 0) return
        // Decoding happens on the repository's callback thread, and only the finished bitmap is
        // posted to the UI. A failure, missing bytes, or undecodable data leave the avatar hidden
        // without any message.
        app.storeRepository.fetchStoreAvatar { result ->
            val bytes = (result as? CloudResult.Success)?.value?.second ?: return@fetchStoreAvatar
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@fetchStoreAvatar
            runOnUiThread { showAvatar(bitmap) }
        }
    }

    private fun showAvatar(bitmap: Bitmap) {
        avatarImage.setImageBitmap(bitmap)
        avatarImage.visibility = View.VISIBLE
    }

    /**
     * Clears the box before adding rows. An empty list shows the no-devices text. Each row after
     * the first gets a 10 dp top margin, and a failure restores the online hint.
     */
    private fun loadDevices() {
        app.storeRepository.devices { result ->
            runOnUiThread {
                devicesBox.removeAllViews()
                when (result) {
                    is CloudResult.Success -> {
                        if (result.value.isEmpty()) devicesBox.addView(mutedText(getString(R.string.store_no_devices), 12f))
                        result.value.forEachIndexed { index, device -> devicesBox.addView(deviceRow(device), full(if (index == 0) 0 else 10)) }
                    }
                    is CloudResult.Failure -> devicesBox.addView(mutedText(getString(R.string.store_devices_online_help), 12f))
                }
            }
        }
    }

    /**
     * A null or blank device name falls back to the generic label, and the current device gets a
     * marker appended. Status "active" is shown as the registered label; any other status is shown
     * as received.
     */
    private fun deviceRow(device: StoreDevice): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val name = device.deviceName?.takeIf(String::isNotBlank) ?: getString(R.string.store_generic_device)
        val label = if (device.thisDevice) "$name • ${getString(R.string.store_device_this)}" else name
        addView(bodyText(label, 14f).apply { setTypeface(typeface, android.graphics.Typeface.BOLD) })
        addView(mutedText(getString(R.string.store_device_meta, roleLabel(device.role), device.appVersion, if (device.status == "active") getString(R.string.store_device_registered) else device.status), 12f), full(3))
        device.lastSeenAt?.let { addView(mutedText(getString(R.string.store_last_online, it), 12f), full(2)) }
        // Revoking is offered only to the owner, and only for other devices whose status is
        // "active". The current device never gets the button.
        if (!device.thisDevice && device.status == "active" && role() == "owner") {
            addView(dangerButton(getString(R.string.store_revoke_action)) { confirmRevoke(device, name) }, full(6))
        }
    }

    /**
     * After the revoke call, whether it succeeded or failed, refresh re-renders the screen and
     * reloads devices. A failure also shows its message.
     */
    private fun confirmRevoke(device: StoreDevice, name: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.store_revoke_title))
            .setMessage(getString(R.string.store_revoke_desc, name))
            .setPositiveButton(getString(R.string.store_revoke_device)) { _, _ ->
                app.storeRepository.revokeDevice(device.installationId) { result ->
                    runOnUiThread {
                        if (result is CloudResult.Failure) toast(result.message)
                        refresh()
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * The input is prefilled with the current name. The dialog closes only on success, so after a
     * failure the typed name stays for a retry.
     */
    private fun showRename() {
        val content = dialogCard(R.string.store_rename_title, R.string.store_rename_desc)
        val input = styledInput(getString(R.string.placeholder_store_name)).apply { setText(store?.name.orEmpty()) }
        content.addView(input, full(12))
        // The dialog is built before the save button is added because the button's click handler
        // needs the dialog reference to dismiss it.
        val dialog = brandedDialog(content)
        content.addView(primaryButton(getString(R.string.save)) {
            val name = input.text.toString().trim()
            // A name that is blank after trimming sets a field error and sends no request.
            if (name.isBlank()) { input.error = getString(R.string.validation_store_name_required); return@primaryButton }
            toast(getString(R.string.store_rename_saving))
            app.storeRepository.renameStore(name) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> {
                            dialog.dismiss()
                            toast(getString(R.string.store_rename_saved))
                            render(result.value, getString(R.string.store_synced))
                            loadDevices()
                        }
                        is CloudResult.Failure -> toast(result.message)
                    }
                }
            }
        }, full(12))
        dialog.show()
    }

    /** Decodes the picked image, scales it to at most 512 px and uploads it as JPEG bytes. */
    private fun uploadAvatar(uri: Uri) {
        toast(getString(R.string.store_avatar_preparing))
        app.ioExecutor.execute {
            // Runs on ioExecutor, off the UI thread. Both a failing openInputStream and data
            // BitmapFactory cannot decode end up as null here.
            val bitmap = runCatching { contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
            if (bitmap == null) {
                runOnUiThread { toast(getString(R.string.store_avatar_invalid)) }
                return@execute
            }
            // For example, 2048×1536 gives scale 0.25 and a 512×384 result, while 300×200 keeps
            // scale 1, so images are never enlarged. The maxOf(1, …) keeps very thin images at
            // least 1 px: 4000×3 gives a height of 0.384, which becomes 0 and then 1.
            val scale = minOf(1f, 512f / maxOf(bitmap.width, bitmap.height))
            val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
            // The image is compressed as JPEG at quality 85, and these bytes are what gets
            // uploaded.
            val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            app.storeRepository.uploadStoreAvatar(bytes) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> {
                            toast(getString(R.string.store_avatar_saved))
                            render(result.value, getString(R.string.store_synced))
                            // render has just replaced avatarImage with a hidden one, so the local
                            // bitmap is shown at once. A loadAvatar started by render may replace
                            // it when its fetch returns.
                            showAvatar(scaled)
                            loadDevices()
                        }
                        is CloudResult.Failure -> toast(result.message)
                    }
                }
            }
        }
    }

    /**
     * On success the rebuilt screen starts with a hidden avatar, and it stays hidden when the
     * returned snapshot's avatarVersion is not positive.
     */
    private fun confirmRemoveAvatar() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.store_avatar_remove_title))
            .setMessage(getString(R.string.store_avatar_remove_message))
            .setPositiveButton(getString(R.string.store_avatar_remove)) { _, _ ->
                app.storeRepository.removeStoreAvatar { result ->
                    runOnUiThread {
                        when (result) {
                            is CloudResult.Success -> { render(result.value, getString(R.string.store_synced)); loadDevices() }
                            is CloudResult.Failure -> toast(result.message)
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Staff invitations are offered to anyone who reaches this dialog, but manager invitations
     * only to the owner. Success closes this dialog and opens the one showing the code.
     */
    private fun showInvite() {
        val content = dialogCard(R.string.invite_title, R.string.invite_desc)
        val dialog = brandedDialog(content)
        // Each press adds another progress line to the card. A failure shows a toast and leaves
        // the dialog open for another try.
        val create = { role: String ->
            content.addView(mutedText(getString(R.string.invite_creating), 12f), full(10))
            app.storeRepository.createJoinCode(role) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> { dialog.dismiss(); showInviteReady(result.value) }
                        is CloudResult.Failure -> toast(result.message)
                    }
                }
            }
        }
        content.addView(primaryButton(getString(R.string.invite_staff)) { create("staff") }, full(12))
        if (role() == "owner") content.addView(secondaryButton(getString(R.string.invite_manager)) { create("manager") }, full(8))
        dialog.show()
    }

    private fun showInviteReady(invite: StoreJoinCode) {
        val content = dialogCard(R.string.invite_ready_title, R.string.invite_ready_desc)
        // The code is selectable so it can be copied by hand as well as with the copy button.
        content.addView(titleText(invite.code, 26f).apply { gravity = android.view.Gravity.CENTER; setTextIsSelectable(true) }, full(12))
        content.addView(ImageView(this).apply {
            // Size is dp(220) in pixels, matching the view's layout size, so the QR bitmap is not
            // rescaled.
            setImageBitmap(qrBitmap(invite.code, dp(220)))
            contentDescription = getString(R.string.invite_qr_content_description)
        }, LinearLayout.LayoutParams(dp(220), dp(220)).apply { topMargin = dp(10); gravity = android.view.Gravity.CENTER_HORIZONTAL })
        content.addView(mutedText(getString(R.string.invite_meta, roleLabel(invite.role), invite.expiresInMinutes), 12f), full(8))
        content.addView(horizontalRow().apply {
            addView(secondaryButton(getString(R.string.invite_copy)) {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(getString(R.string.invite_title), invite.code))
                toast(getString(R.string.invite_copied))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(primaryButton(getString(R.string.invite_share)) {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_share_text, invite.store.name, invite.code))
                startActivity(Intent.createChooser(send, getString(R.string.invite_share_chooser)))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
        }, full(12))
        brandedDialog(content).show()
    }

    /** The invitation code itself is the QR payload; JoinStoreQrActivity hands it back as read. */
    private fun qrBitmap(text: String, size: Int): Bitmap {
        // The matrix is indexed as (x, y) and pixels are filled row by row: with size 3, index 5
        // maps to x 2, y 1.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /**
     * A code that is blank after trimming sets a field error. Otherwise the join runs with this
     * dialog, so it closes on success.
     */
    private fun showJoin() {
        val content = dialogCard(R.string.store_enter_invite, R.string.store_join_dialog_desc)
        val input = styledInput(getString(R.string.placeholder_invite_code))
        content.addView(input, full(12))
        val dialog = brandedDialog(content)
        content.addView(primaryButton(getString(R.string.join_button)) {
            val code = input.text.toString().trim()
            if (code.isBlank()) { input.error = getString(R.string.validation_invite_required); return@primaryButton }
            joinWithCode(code, dialog)
        }, full(12))
        dialog.show()
    }

    /**
     * The dialog is null when the code came from the QR scanner. On success the returned snapshot
     * is shown with the refreshing status, and refresh then fetches the store and its devices. On
     * failure a toast appears and any dialog stays open.
     */
    private fun joinWithCode(code: String, dialog: AlertDialog?) {
        toast(getString(R.string.store_joining))
        app.storeRepository.joinStore(code) { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> {
                        dialog?.dismiss()
                        toast(getString(R.string.store_join_success))
                        render(result.value, getString(R.string.store_refreshing))
                        refresh()
                    }
                    is CloudResult.Failure -> toast(result.message)
                }
            }
        }
    }

    /** Name confirmation and password (or Google) first, then a local backup, then the reset. */
    private fun showResetVerify() {
        // Without a loaded snapshot, nothing opens.
        val storeName = store?.name ?: return
        val content = dialogCard(R.string.store_reset_verify_title, R.string.store_reset_verify_message)
        val nameInput = styledInput(getString(R.string.store_reset_name_hint))
        val passwordInput = styledInput(getString(R.string.placeholder_password)).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        content.addView(nameInput, full(12))
        content.addView(passwordInput, full(8))
        content.addView(mutedText(getString(R.string.account_google_reauth_note), 12f), full(6))
        val dialog = brandedDialog(content)
        content.addView(dangerButton(getString(R.string.store_reset_confirm)) {
            val typedName = nameInput.text.toString().trim()
            // Both sides are trimmed and then compared exactly, including letter case. A mismatch
            // stops here, before any reauthentication.
            if (typedName != storeName.trim()) { nameInput.error = getString(R.string.store_reset_name_mismatch); return@dangerButton }
            val password = passwordInput.text.toString()
            // When withReauth runs this block, the verify dialog closes and the backup step
            // follows. It receives the typed name (equal to the stored name after trimming), the
            // password and the token given to the block.
            withReauth(this, app, password) { googleIdToken ->
                dialog.dismiss()
                confirmBackupThenReset(typedName, password, googleIdToken)
            }
        }, full(12))
        dialog.show()
    }

    /**
     * The reset request is sent only after BackupArchive.save succeeds. A failed backup shows its
     * message and stops, and Cancel does nothing.
     */
    private fun confirmBackupThenReset(storeName: String, password: String, googleIdToken: String?) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.store_reset_backup_title))
            .setMessage(getString(R.string.store_reset_backup_message))
            .setPositiveButton(getString(R.string.store_reset_create_backup)) { _, _ ->
                toast(getString(R.string.store_reset_backup_progress))
                app.ioExecutor.execute {
                    // runCatching turns any exception from the backup into a failure result
                    // reported on the UI thread, rather than an error on the executor thread.
                    val backup = runCatching { BackupArchive.save(this) }
                    runOnUiThread {
                        backup.onFailure { toast(getString(R.string.store_reset_backup_failed, it.message.orEmpty())) }
                        backup.onSuccess { saved ->
                            toast(getString(R.string.store_reset_backup_saved, saved.relativeFolder))
                            // Called from the UI thread inside onSuccess; its own result is posted
                            // back again before the screen is re-rendered.
                            app.storeRepository.resetStoreData(storeName, password, googleIdToken) { result ->
                                runOnUiThread {
                                    when (result) {
                                        is CloudResult.Success -> {
                                            toast(getString(R.string.store_reset_success))
                                            render(result.value, getString(R.string.store_synced))
                                            loadDevices()
                                        }
                                        is CloudResult.Failure -> toast(result.message)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Shared dialog body: title and description, with callers appending inputs and buttons before
     * or after wrapping it in brandedDialog.
     */
    private fun dialogCard(titleRes: Int, descRes: Int): LinearLayout = sectionCard().apply {
        addView(titleText(getString(titleRes), 20f))
        addView(bodyText(getString(descRes), 13f), full(8))
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Full-width, wrap-height params with the top margin given in dp (default 0); a new instance
     * is made per call because each view needs its own.
     */
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(top)
    }
}
