/*
 * Tests SettingsActivity: saving scanner and stock options to AppPreferences, backing up and
 * restoring the catalog, logging out and deleting the account. Every screen opens after
 * CloudStandIn is started and the startup session has been awaited. The signed-in variant first
 * registers an owner and marks onboarding complete, so the account section has an account to show.
 * Waits use labelled waitUntil calls because the results arrive from other threads.
 */
package id.tellalio.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import id.tellalio.app.R
import id.tellalio.app.allViews
import id.tellalio.app.app
import id.tellalio.app.awaitStartupSession
import id.tellalio.app.downloads
import id.tellalio.app.registerOwner
import id.tellalio.app.waitUntil
import id.tellalio.app.scan.ScannerSensitivity
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.AppSessionState
import id.tellalio.stub.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun openSettings(): SettingsActivity {
        CloudStandIn.ensureStarted()
        awaitStartupSession()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /** Settings of a registered owner, once the account is shown. */
    private fun openSettingsSignedIn(): SettingsActivity {
        // Registers through the shared top-level registerOwner, then marks the session completed
        // as owner.
        registerOwner()
        AppSessionState.markCompleted(app, "owner", false)
        return openSettings().also { settings ->
            waitUntil("account shown") { texts(settings.window.decorView).any { "Rina" in it } }
        }
    }

    /**
     * Matches an EditText by its current text or its hint, so a field can be found by the value it
     * shows.
     */
    private fun SettingsActivity.input(text: String) =
        window.decorView.allViews().filterIsInstance<EditText>().first { it.text.toString() == text || it.hint?.toString() == text }

    @Test
    fun settingsAreSavedForTheScanScreensAndABadWeightPrefixIsRefused() {
        val settings = openSettings()
        val root = settings.window.decorView
        val prefix = settings.input(settings.getString(R.string.settings_weight_prefix_hint))
        // A prefix of "31" is refused with an error, and the stored prefix stays empty.
        prefix.setText("31")
        click(root, settings.getString(R.string.settings_save))
        assertEquals(settings.getString(R.string.settings_weight_prefix_invalid), prefix.error)
        assertEquals("", AppPreferences(app).variableWeightPrefix)

        prefix.setText("21")
        // This field is found by the value "1000" it shows before the edit.
        settings.input("1000").setText("250")
        // Each click flips a checkbox, and both end up unchecked, as the asserts show.
        root.allViews().filterIsInstance<CheckBox>().first { it.text == settings.getString(R.string.settings_beep) }.performClick()
        root.allViews().filterIsInstance<CheckBox>().first { it.text == settings.getString(R.string.settings_stocktake_auto) }.performClick()
        // Position 2 of the first spinner is saved as ScannerSensitivity.ACCURATE.
        root.allViews().filterIsInstance<Spinner>().first().setSelection(2)
        click(root, settings.getString(R.string.settings_save))
        val saved = AppPreferences(app)
        assertEquals("21", saved.variableWeightPrefix)
        assertEquals(ScannerSensitivity.ACCURATE, saved.scannerSensitivity)
        assertEquals(250f, saved.defaultInitialStock)
        assertFalse(saved.soundEnabled)
        assertFalse(saved.stocktakeAutoMode)
    }

    @Test
    fun restoredBackupBringsTheOldProductsBack() {
        app.repository.saveManualUnknown("8990000000017", "Keripik Singkong 200 g")
        val settings = openSettings()
        click(settings.window.decorView, settings.getString(R.string.export_backup_button))
        // A dialog appears once the backup is written, and that is the signal to read Downloads.
        waitUntil("backup written") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val backup = downloads().single().first

        // The catalog is cleared and a different product is saved, so the restore's effect can be
        // seen.
        app.repository.clearCatalog()
        app.repository.saveManualUnknown("8990000000024", "Sabun Cuci 400 ml")
        click(settings.window.decorView, settings.getString(R.string.settings_backup_restore))
        // Answers the restore's file request with the backup file.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup)))
        // The restore first asks for confirmation with the hold note.
        waitUntil("restore asked") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() == settings.getString(R.string.settings_restore_hold_note) } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Read on the IO thread, after the restore's own work; the database is closed while it is swapped.
        waitUntil("restored") { runCatching { app.ioExecutor.submit<List<String>> { app.repository.all().map { it.barcode } }.get() }.getOrNull() == listOf("8990000000017") }
        // Only the backed-up barcode remains, and the restore sets a review flag that the next
        // save of settings clears.
        assertTrue(AppPreferences(app).restoreReviewRequired)
        click(settings.window.decorView, settings.getString(R.string.settings_save))
        assertFalse(AppPreferences(app).restoreReviewRequired)
    }

    @Test
    fun logoutEndsAtOnboarding() {
        val settings = openSettingsSignedIn()
        click(settings.window.decorView, settings.getString(R.string.account_logout_button))
        // Logout is confirmed in a dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("left settings") { settings.isFinishing }
        // Logout ends at onboarding with the session reset and no cached store.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        assertFalse(AppSessionState.isCompleted(app))
        assertNull(app.storeRepository.cachedStore())
    }

    @Test
    fun accountDeletionTakesOnlyTheWordHapus() {
        val settings = openSettingsSignedIn()
        click(settings.window.decorView, settings.getString(R.string.account_delete_action))
        val dialog = latestDialogView()
        // Finds a dialog field by the string resource of its hint.
        val field = { hint: Int -> dialog.allViews().filterIsInstance<EditText>().first { it.hint?.toString() == settings.getString(hint) } }
        field(R.string.placeholder_password).setText("rahasia-toko-1")
        dialog.allViews().filterIsInstance<CheckBox>().single().isChecked = true
        // The store name is taken from the cached store, so it matches exactly.
        field(R.string.account_delete_store_name).setText(app.storeRepository.cachedStore()!!.name)
        // Any word other than HAPUS is refused with a toast, and the screen stays open.
        field(R.string.account_delete_type_delete).setText("TIDAK")
        click(dialog, settings.getString(R.string.account_delete_action))
        waitUntil("word refused") { ShadowToast.getTextOfLatestToast() == "Ketik HAPUS untuk menghapus akun." }
        assertFalse(settings.isFinishing)

        // With HAPUS the deletion goes through, and the screen finishes into onboarding.
        field(R.string.account_delete_type_delete).setText("HAPUS")
        click(dialog, settings.getString(R.string.account_delete_action))
        waitUntil("account deleted") { settings.isFinishing }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
