/*
 * End-to-end Robolectric tests walk the onboarding screens as a user would, against CloudStandIn,
 * which is started before each test. Flows are chained by starting each next activity from the
 * Intent the previous one recorded. Screens opened for a result have their outcome handed back
 * with receiveResult. Views are found by the text they show, and waitUntil polls while cloud
 * answers arrive on other threads. Each test instance has its own e-mail account, and
 * newInstallation drops the device-side session and files so the same account can sign in again as
 * if from another phone.
 */
package id.tellalio.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import id.tellalio.app.R
import id.tellalio.app.allViews
import id.tellalio.app.app
import id.tellalio.app.await
import id.tellalio.app.awaitBackgroundWork
import id.tellalio.app.awaitStartupSession
import id.tellalio.app.showToCamera
import id.tellalio.app.waitUntil
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.AppLocaleManager
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.AppSessionState
import id.tellalio.stub.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** First run, password reset, Google sign-in and Home through the screens, against the stand-in cloud on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    /**
     * Shorthand for string resources, formatted with args, in the app's current locale.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * nanoTime makes the address unique per test instance, so a registration never collides with
     * an account left on the shared server by an earlier test.
     */
    private val email = "owner${System.nanoTime()}@toko.example"
    /**
     * Label of the Home store tile, matched exactly, including the two spaces and the arrow.
     */
    private val storeCard = "Toko Maju  ›"

    @Before
    fun server() {
        // Starts the server if it isn't running, then waits for the app's startup session so it
        // doesn't race the test's first screen.
        CloudStandIn.ensureStarted()
        awaitStartupSession()
    }

    @Test
    fun firstRunGoesThroughLanguageTermsAndEmailCodeToHome() {
        val launcher = start<OnboardingActivity>()
        // The first launch goes to the language screen with first_run set.
        val language = start<LanguageActivity>(launcher.next().also { assertTrue(it.getBooleanExtra("first_run", false)) })
        click(language.root(), s(R.string.language_continue))
        assertTrue(AppLocaleManager.hasExplicitSelection(app))

        val onboarding = start<OnboardingActivity>(language.next())
        // The terms screen is opened for a result. The test starts that screen itself and later
        // hands RESULT_OK back to onboarding.
        val legalIntent = onboarding.nextForResult()
        val legal = start<LegalActivity>(legalIntent)
        click(legal.root(), s(R.string.legal_accept_button))
        // Accepting before ticking the checkbox is refused with a toast.
        assertEquals(s(R.string.legal_check_required), ShadowToast.getTextOfLatestToast())
        legal.root().find<CheckBox>()!!.performClick()
        click(legal.root(), s(R.string.legal_accept_button))
        waitUntil { legal.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(legal).resultCode)
        assertEquals(AppPreferences.LEGAL_BUNDLE_VERSION, AppPreferences(app).legalAcceptedBundleVersion)
        assertFalse(AppPreferences(app).legalAcceptancePending)
        // Robolectric doesn't deliver the result on its own, so it is passed to onboarding here.
        shadowOf(onboarding).receiveResult(legalIntent, Activity.RESULT_OK, null)

        // wrongCodeFirst also checks that a bad verification code is refused before the real one
        // is accepted.
        val home = registerOwner(onboarding, wrongCodeFirst = true)
        waitUntil { home.root().has(storeCard) }
        assertTrue(AppSessionState.isCompleted(app))
    }

    @Test
    fun ownerLogsInOnAnotherInstallationAndResetsAForgottenPassword() {
        acceptLanguageAndTerms()
        // start() without an Intent builds OnboardingActivity from the inferred type.
        registerOwner(start())
        newInstallation()
        val onboarding = start<OnboardingActivity>()
        openLogin(onboarding)
        login("rahasia-toko-1")
        assertEquals(HomeActivity::class.java.name, onboarding.next().component!!.className)

        newInstallation()
        val again = start<OnboardingActivity>()
        openLogin(again)
        // A wrong password is refused, and the login dialog then offers the forgotten-password
        // path.
        refused { login("salah-sandi-123") }
        click(dialog(), s(R.string.forgot_password))
        // The reset dialog is prefilled with the e-mail typed for login.
        assertEquals(email, dialog().find<EditText>()!!.text.toString())
        click(dialog(), s(R.string.send_reset_code))
        waitUntil { dialogShows(s(R.string.reset_password_title)) }
        // The reset code is read from the server's mail record for this address.
        type(dialog(), s(R.string.placeholder_reset_code), CloudStandIn.mailCode(email))
        type(dialog(), s(R.string.placeholder_new_password), "sandi-baru-12345")
        click(dialog(), s(R.string.reset_password_button))
        waitUntil { dialogShows(s(R.string.login_title)) }
        assertEquals(s(R.string.password_reset_success), ShadowToast.getTextOfLatestToast())
        // After the reset the old password no longer works.
        refused { login("rahasia-toko-1") }
        login("sandi-baru-12345")
        assertEquals(HomeActivity::class.java.name, again.next().component!!.className)
    }

    @Test
    fun staffJoinsWithATypedCodeOrAScannedQr() {
        acceptLanguageAndTerms()
        registerOwner(start())
        // Two separate codes, one to type and one to scan, are created while the owner is still
        // signed in.
        val typed = inviteCode()
        val scanned = inviteCode()

        newInstallation()
        val onboarding = start<OnboardingActivity>()
        click(onboarding.root(), s(R.string.staff_path))
        click(dialog(), s(R.string.join_button))
        // An empty code is refused on the field itself.
        assertEquals(s(R.string.validation_invite_required), dialog().find<EditText>()!!.error)
        type(dialog(), s(R.string.placeholder_invite_code), "SALAH-123")
        refused { click(dialog(), s(R.string.join_button)) }
        type(dialog(), s(R.string.placeholder_invite_code), typed)
        click(dialog(), s(R.string.join_button))
        val home = start<HomeActivity>(onboarding.next())
        waitUntil { home.root().has(storeCard) }
        // Staff see their role on Home and no POS import tile.
        assertTrue(home.root().has(s(R.string.home_current_role, s(R.string.role_staff)), partial = true))
        assertFalse(home.root().has(s(R.string.home_pos_import_title)))

        newInstallation()
        // Hands the invite code to showToCamera as a QR code before the scanner screen starts.
        showToCamera(scanned, BarcodeFormat.QR_CODE)
        val second = start<OnboardingActivity>()
        click(second.root(), s(R.string.staff_path))
        click(dialog(), s(R.string.scan_invite_qr))
        val qrIntent = second.nextForResult()
        val qr = start<JoinStoreQrActivity>(qrIntent)
        waitUntil { qr.isFinishing }
        // Clearing the property right after the scanner finishes keeps the frame out of later
        // tests.
        System.clearProperty("tellalio.cameraFrameImage")
        val result = shadowOf(qr).resultIntent
        // The scanner returns the invite code as a result extra, which is then handed to
        // onboarding.
        assertEquals(scanned, result.getStringExtra("store_invite_code"))
        shadowOf(second).receiveResult(qrIntent, Activity.RESULT_OK, result)
        assertEquals(HomeActivity::class.java.name, second.next().component!!.className)
    }

    @Test
    fun googleSignInEndsInItsMessage() {
        acceptLanguageAndTerms()
        val onboarding = start<OnboardingActivity>()
        click(onboarding.root(), s(R.string.owner_path))
        waitUntil { dialogShows(s(R.string.google_signin_store_name_note)) }
        // The sign-in service of a phone with no Google account answers with no credential.
        click(dialog(), s(R.string.google_signin_button))
        waitUntil { ShadowToast.getTextOfLatestToast() == s(R.string.google_signin_failed) }
    }

    @Test
    fun completedOnboardingGoesStraightHomeWhoseTilesOpenTheirScreens() {
        acceptLanguageAndTerms()
        registerOwner(start())
        // Makes the server announce an update whose version text is "0.4.0". The finally block
        // clears the property even if the wait fails.
        System.setProperty("tellalio.stub.update", "60 0.4.0")
        val home = try {
            // Onboarding is already completed, so it goes straight on to Home.
            start<HomeActivity>(start<OnboardingActivity>().next()).also { home ->
                waitUntil { home.root().has(s(R.string.update_available_title)) && home.root().has(storeCard) }
            }
        } finally {
            System.clearProperty("tellalio.stub.update")
        }
        assertTrue(home.root().has(s(R.string.update_available_desc, "0.4.0"), partial = true))
        // The owner role and the two zero local stats are joined by a bullet in one TextView.
        assertTrue(home.root().has(s(R.string.home_current_role, s(R.string.role_owner)) + " • " + s(R.string.home_local_stats, 0, 0), partial = true))
        click(home.root(), s(R.string.update_download))
        // The download button opens the update with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, home.next().action)
        click(home.root(), s(R.string.home_workflow_uses_pos))
        // Choosing the POS workflow is stored as "uses_pos".
        assertEquals("uses_pos", AppPreferences(app).storeWorkflowChoice)
        mapOf(
            s(R.string.home_guide_title) to "GuideActivity",
            s(R.string.home_settings_title) to "SettingsActivity",
            storeCard to "StoreActivity",
            s(R.string.home_pos_import_title) to "PosImportActivity",
            s(R.string.home_catalog_scan_title) to "ScanActivity",
            s(R.string.home_stocktake_title) to "StocktakeActivity",
            s(R.string.home_catalog_title) to "CatalogActivity",
            s(R.string.home_export_title) to "ExportActivity",
            s(R.string.home_about_title) to "AboutActivity",
            s(R.string.home_legal_title) to "LegalActivity",
        ).forEach { (label, screen) ->
            click(home.root(), label)
            // The label is the assertion's message, so a failure names the tile that opened the
            // wrong screen.
            assertEquals(label, "id.tellalio.app.ui.$screen", home.next().component!!.className)
        }
    }

    // ---- the user's steps ----

    private fun acceptLanguageAndTerms() {
        // Skips the language and terms screens by storing their outcomes directly.
        AppLocaleManager.set(app, AppLocaleManager.INDONESIAN)
        AppPreferences(app).legalAcceptedBundleVersion = AppPreferences.LEGAL_BUNDLE_VERSION
    }

    /** Registers the owner of "Toko Maju" with the e-mail code and returns the Home screen it opens. */
    private fun registerOwner(onboarding: OnboardingActivity, wrongCodeFirst: Boolean = false): HomeActivity {
        click(onboarding.root(), s(R.string.owner_path))
        click(dialog(), s(R.string.register_new_account))
        type(dialog(), s(R.string.placeholder_owner_name), "Rina")
        type(dialog(), s(R.string.placeholder_email), email)
        type(dialog(), s(R.string.placeholder_password_register), "rahasia-toko-1")
        type(dialog(), s(R.string.placeholder_store_name), "Toko Maju")
        click(dialog(), s(R.string.register_and_verify))
        waitUntil { dialogShows(s(R.string.verify_email_title)) }
        // !! fails if the server recorded no code for this e-mail.
        val code = CloudStandIn.mailCode(email)!!
        if (wrongCodeFirst) {
            // Picks a code that must differ from the real one: "111111" when the real code is
            // "000000", otherwise "000000".
            type(dialog(), s(R.string.placeholder_verification_code), if (code == "000000") "111111" else "000000")
            refused { click(dialog(), s(R.string.verify_button)) }
        }
        type(dialog(), s(R.string.placeholder_verification_code), code)
        click(dialog(), s(R.string.verify_button))
        // Verification starts Home on another thread, so next() waits for that start.
        return start(onboarding.next())
    }

    private fun openLogin(onboarding: OnboardingActivity) {
        click(onboarding.root(), s(R.string.owner_path))
        click(dialog(), s(R.string.have_account))
    }

    private fun login(password: String) {
        type(dialog(), s(R.string.placeholder_email), email)
        type(dialog(), s(R.string.placeholder_password), password)
        click(dialog(), s(R.string.login_button))
    }

    /** The cloud answers with a message, the dialog stays open and onboarding is not complete. */
    private fun refused(action: () -> Unit) {
        // Counting toasts first makes the wait look for a new toast, not one left over from an
        // earlier step.
        val toasts = ShadowToast.shownToastCount()
        action()
        waitUntil { ShadowToast.shownToastCount() > toasts }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(AppSessionState.isCompleted(app))
    }

    /**
     * await turns the callback into a return value. A refusal from the cloud fails the cast to
     * Success.
     */
    private fun inviteCode(): String =
        await { done -> app.storeRepository.createJoinCode("staff") { done((it as CloudResult.Success).value.code) } }

    /** The cloud sees another device: a new installation, with no finished onboarding. */
    private fun newInstallation() {
        // Drains main-looper and background work first, so it finishes against the old
        // installation.
        idle(30)
        awaitBackgroundWork()
        File(app.noBackupFilesDir, "catalog_api").deleteRecursively()
        AppSessionState.clearForLogout(app)
    }

    // ---- screen plumbing ----

    private inline fun <reified T : Activity> start(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The activity this one started, once the async work that starts it has finished. */
    private fun Activity.next(): Intent {
        var intent: Intent? = null
        // Polls the shadow's queue and keeps the first non-null start. Each read removes that
        // entry from the queue.
        waitUntil { shadowOf(this).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /**
     * The for-result start is also recorded as a plain start. That copy is consumed too, so next()
     * returns the activity started after it.
     */
    private fun Activity.nextForResult(): Intent =
        shadowOf(this).nextStartedActivityForResult.intent.also { shadowOf(this).nextStartedActivity }

    private fun Activity.root(): View = window.decorView
    /**
     * The latest AlertDialog's window; this throws if no dialog has been shown.
     */
    private fun dialog(): View = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView
    private fun dialogShows(text: String) = ShadowAlertDialog.getLatestAlertDialog().isShowing && dialog().has(text)

    /**
     * Finds an EditText by its hint. !! fails when none matches.
     */
    private fun type(root: View, hint: String, value: String?) = root.find<EditText> { it.hint?.toString() == hint }!!.setText(value)

    private fun click(root: View, text: String) {
        // Matches a shown view by its text or its content description.
        var view = root.find<View> { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text) }
        assertNotNull("no \"$text\"", view)
        // Climbs to the nearest clickable ancestor, so a label inside a clickable container can be
        // named.
        while (!view!!.isClickable) view = view.parent as View
        view.performClick()
        // One idle round runs the click's main-thread follow-up.
        idle(1)
    }

    /**
     * partial matches a substring, for texts that combine several values.
     */
    private fun View.has(text: String, partial: Boolean = false) =
        find<TextView> { it.isShown && (if (partial) it.text.contains(text) else it.text.toString() == text) } != null

    private inline fun <reified V : View> View.find(match: (V) -> Boolean = { true }): V? = allViews().filterIsInstance<V>().firstOrNull(match)

    /**
     * Each round runs the queued main-looper tasks, then sleeps 10 ms so other threads can post
     * more. 30 rounds give them about 300 ms.
     */
    private fun idle(rounds: Int) = repeat(rounds) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}
