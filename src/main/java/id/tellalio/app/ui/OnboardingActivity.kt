/*
 * Runs the first-run onboarding screen. It sends users with no explicit language to the language
 * picker, requires current legal acceptance, and then offers an owner path and a staff path. The
 * owner path is a chain of modal dialogs: register or log in with email and password or a Google
 * token, verify the email if needed, then name the store or pick one. The staff path joins a store
 * with an invite code, typed in or returned by a QR scanner activity. Every repository callback is
 * re-posted with runOnUiThread. Each successful path ends in complete(), which re-checks legal
 * acceptance, marks the session completed and opens HomeActivity.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.lookup.AccountSession
import id.tellalio.app.lookup.AccountStoreChoice
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.GoogleSignInHelper
import id.tellalio.app.util.AppLocaleManager
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.AppSessionState
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.actionCard
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.dp
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.roundedDrawable
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.styledInput
import id.tellalio.app.util.titleText

/**
 * Each dialog's inputs are locals of the method that builds it. The only state that lasts between
 * calls is the application reference and the single deferred legal action.
 */
class OnboardingActivity : BaseActivity() {

    /**
     * Assigned first thing in onCreate. Every repository call goes through it, so nothing may
     * reach the repository before onCreate runs.
     */
    private lateinit var app: TellaLioApp
    /**
     * A single slot, not a queue. A second ensureLegalThen call before LegalActivity returns
     * overwrites the first action, so only the latest one can run.
     */
    private var pendingAfterLegal: (() -> Unit)? = null

    /**
     * Takes the stored action into a local and clears the slot before deciding, so a given action
     * runs at most once, even when the legal screen is declined.
     */
    private val legalLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val action = pendingAfterLegal
        // Clearing before invoking matters because the action may itself call ensureLegalThen, as
        // complete() does. Its new pending action must not be wiped afterwards.
        pendingAfterLegal = null
        // Needs both an OK result and a stored acceptance. An OK result without a current
        // preference still drops the action.
        if (result.resultCode == RESULT_OK && AppPreferences(this).isLegalCurrent()) {
            action?.invoke()
        }
        // Jika user belum menerima versi syarat, jangan lanjut ke halaman utama.
    }

    /**
     * The scanner returns the code under "store_invite_code". A cancelled scan or a blank code
     * does nothing and leaves the user on the onboarding cards.
     */
    private val qrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val code = result.data?.getStringExtra("store_invite_code")
        // Passes null because the staff dialog was dismissed before the scanner launched, so no
        // dialog is left to close on success.
        if (result.resultCode == RESULT_OK && !code.isNullOrBlank()) joinWithCode(code, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cast to the concrete application class, which is what supplies storeRepository.
        app = application as TellaLioApp

        // Bahasa pertama dipilih manual sebelum T&C.
        if (!AppLocaleManager.hasExplicitSelection(this)) {
            // Only a user who has not completed onboarding is sent to the picker. This activity
            // finishes without building any UI, so the picker is responsible for coming back here.
            if (!AppSessionState.isCompleted(this)) {
                startActivity(Intent(this, LanguageActivity::class.java).putExtra("first_run", true))
                finish()
                return
            }
            // A returning user who never chose a language explicitly keeps the current locale,
            // recorded as their choice, so they are never routed to the picker again.
            AppLocaleManager.rememberCurrent(this)
        }

        // Built before the legal and completion checks, so a screen already exists behind
        // LegalActivity or during the brief hand-off to home.
        setContentView(buildUi())

        if (!AppPreferences(this).isLegalCurrent()) {
            // After acceptance, a completed user goes home. A user who has not completed
            // onboarding just returns to the onboarding cards, because the action does nothing for
            // them.
            ensureLegalThen { if (AppSessionState.isCompleted(this)) openHome() }
            return
        }
        // Legal is already current and onboarding is done, so the cards are skipped.
        if (AppSessionState.isCompleted(this)) {
            openHome()
            return
        }
    }

    /**
     * Both path cards wrap their dialogs in ensureLegalThen. A user who declined the terms at
     * startup is asked again on tapping a card.
     */
    private fun buildUi(): ScrollView {
        val root = ScrollView(this).apply { setBackgroundColor(BrandColors.canvas) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(32), dp(20), dp(30))
        }

        col.addView(titleText(getString(R.string.onboarding_title), 27f))
        col.addView(bodyText(getString(R.string.onboarding_subtitle), 14f), full(top = 8))

        // The first apply replaces the card's background with the soft green rounded shape. The
        // second fills it with the title and description.
        col.addView(sectionCard().apply {
            background = roundedDrawable(BrandColors.greenSoft, 16, BrandColors.line)
        }.apply {
            addView(titleText(getString(R.string.prelogin_store_owner_title), 16f))
            addView(bodyText(getString(R.string.prelogin_store_owner_desc), 12f), full(top = 6))
        }, full(top = 18))

        // The two cards differ only in text, tag and target. Owner opens the account setup dialog,
        // and team opens the invite-code dialog.
        col.addView(actionCard(
            getString(R.string.owner_path),
            getString(R.string.owner_path_desc),
            null,
            "OWNER"
        ) { ensureLegalThen { showOwnerSetup() } }, full(top = 22))
        col.addView(actionCard(
            getString(R.string.staff_path),
            getString(R.string.staff_path_desc),
            null,
            "TEAM"
        ) { ensureLegalThen { showStaffJoin() } }, full(top = 12))

        col.addView(mutedText("TellaLio by studio.example", 11f).apply { gravity = Gravity.CENTER }, full(top = 28))

        root.addView(col)
        return root
    }

    private fun developerAccessGate() {
        ensureLegalThen { showDeveloperAccess() }
    }

    private fun showDeveloperAccess() {}

    private fun enterDeveloperMode(role: String) {}

    /**
     * Offers register, login and Google sign-in. The Google button stays inert until the server's
     * Google configuration arrives.
     */
    private fun showOwnerSetup() {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.owner_setup_title), 20f))
            addView(bodyText(getString(R.string.owner_setup_desc), 13f), full(top = 8))
        }
        // Declared before the buttons because their click lambdas close the dialog. Those lambdas
        // only run after the assignment a few lines below.
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.register_new_account)) {
            dialog.dismiss()
            showOwnerRegister()
        }, full(top = 14))
        content.addView(secondaryButton(getString(R.string.have_account)) {
            dialog.dismiss()
            showOwnerLogin()
        }, full(top = 8))
        // The no-op listener and the dimmed, disabled state hold until a usable configuration
        // replaces the listener. On a bad or failed configuration it never becomes clickable.
        val googleButton = secondaryButton(getString(R.string.google_signin_loading)) {}.apply {
            isEnabled = false
            alpha = 0.55f
        }
        content.addView(googleButton, full(top = 8))
        val googleStatus = mutedText(getString(R.string.google_signin_checking), 11f)
        content.addView(googleStatus, full(top = 7))
        dialog = brandedDialog(content)
        dialog.show()

        // Asynchronous. The user may already have chosen register or login and closed this dialog
        // by the time the result arrives.
        app.storeRepository.googleAuthConfig { result ->
            runOnUiThread {
                // A late result for a dismissed dialog is dropped instead of changing views that
                // are no longer shown.
                if (!dialog.isShowing) return@runOnUiThread
                when (result) {
                    is CloudResult.Success -> {
                        val config = result.value
                        // Needs both the enabled flag and a non-blank web client id. Either one
                        // missing leaves the button disabled with the unavailable text.
                        if (config.enabled && config.webClientId.isNotBlank()) {
                            googleButton.text = getString(R.string.google_signin_button)
                            googleButton.isEnabled = true
                            googleButton.alpha = 1f
                            googleButton.setOnClickListener {
                                dialog.dismiss()
                                startGoogleSignIn(config.webClientId)
                            }
                            googleStatus.text = getString(R.string.google_signin_store_name_note)
                        } else {
                            googleButton.text = getString(R.string.google_signin_unavailable)
                            googleStatus.text = getString(R.string.google_signin_admin_required)
                        }
                    }
                    is CloudResult.Failure -> {
                        googleButton.text = getString(R.string.google_signin_unavailable)
                        // On failure the server's own message replaces the status line, and the
                        // button stays disabled.
                        googleStatus.text = result.message
                    }
                }
            }
        }
    }

    /**
     * Shows a toast right away, then waits for the helper's Result carrying an id token. A failure
     * without a message falls back to the generic failure string.
     */
    private fun startGoogleSignIn(webClientId: String) {
        Toast.makeText(this, getString(R.string.google_signin_starting), Toast.LENGTH_SHORT).show()
        GoogleSignInHelper(this).signIn(webClientId) { signInResult ->
            runOnUiThread {
                signInResult.onSuccess { idToken ->
                    loginWithGoogleToken(idToken)
                }.onFailure { error ->
                    val message = error.message ?: getString(R.string.google_signin_failed)
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Exchanges the Google id token for an account session.
     */
    private fun loginWithGoogleToken(idToken: String) {
        app.storeRepository.loginGoogle(idToken) { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> handleGoogleSession(result.value)
                    is CloudResult.Failure -> {
                        // The one failure handled specially. The same id token is kept and the
                        // user is asked for the existing account's password to link it. Every
                        // other failure only shows a toast.
                        if (result.code == "account_google_link_required") {
                            showGoogleLinkDialog(idToken)
                        } else {
                            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * A newly created Google account still needs its store named. An existing account goes through
     * store selection and the verification check.
     */
    private fun handleGoogleSession(session: AccountSession) {
        if (session.googleNewAccount) {
            showGoogleStoreName(session)
        } else {
            chooseAccountStore(session)
        }
    }

    /**
     * Asks a new Google account for a store name and applies it with renameStore.
     */
    private fun showGoogleStoreName(session: AccountSession) {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.google_complete_store_title), 20f))
            addView(bodyText(getString(R.string.google_complete_store_desc, session.account.email), 13f), full(top = 8))
        }
        val nameInput = styledInput(getString(R.string.placeholder_store_name), true)
        content.addView(nameInput, full(top = 14))
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.google_create_store_button)) {
            // Trimmed first, so a name of only spaces counts as blank and is rejected locally
            // without a network call.
            val storeName = nameInput.text.toString().trim()
            if (storeName.isBlank()) {
                nameInput.error = getString(R.string.validation_store_name_required)
                return@primaryButton
            }
            // On failure the dialog stays open for another try. On success the role is fixed as
            // "owner" instead of coming from the server.
            app.storeRepository.renameStore(storeName) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> { dialog.dismiss(); complete("owner") }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        content.addView(secondaryButton(getString(R.string.cancel)) { dialog.dismiss() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.show()
    }

    /**
     * Links the Google identity to an existing password account.
     */
    private fun showGoogleLinkDialog(idToken: String) {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.google_link_title), 20f))
            addView(bodyText(getString(R.string.google_link_desc), 13f), full(top = 8))
        }
        val passwordInput = styledInput(getString(R.string.placeholder_password), true)
        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        content.addView(passwordInput, full(top = 14))
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.google_link_button)) {
            // Not trimmed, unlike the other fields, so leading and trailing spaces are sent as
            // part of the password. Only an all-blank value is rejected.
            val password = passwordInput.text.toString()
            if (password.isBlank()) {
                passwordInput.error = getString(R.string.validation_password_required)
                return@primaryButton
            }
            // The returned session goes through chooseAccountStore, which also routes an
            // unverified email to the verification dialog.
            app.storeRepository.linkGoogle(idToken, password) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> { dialog.dismiss(); chooseAccountStore(result.value) }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        content.addView(secondaryButton(getString(R.string.cancel)) { dialog.dismiss() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.show()
    }

    /**
     * Registers a new owner account with name, email and password.
     */
    private fun showOwnerRegister() {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.register_owner_title), 20f))
            addView(bodyText(getString(R.string.register_owner_desc), 13f), full(top = 8))
        }
        val nameInput = styledInput(getString(R.string.placeholder_owner_name), true)
        val emailInput = styledInput(getString(R.string.placeholder_email), true)
        emailInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val passwordInput = styledInput(getString(R.string.placeholder_password_register), true)
        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val storeInput = styledInput(getString(R.string.placeholder_store_name), true)
        content.addView(nameInput, full(top = 14))
        content.addView(emailInput, full(top = 8))
        content.addView(passwordInput, full(top = 8))
        content.addView(storeInput, full(top = 8))

        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.register_and_verify)) {
            val name = nameInput.text.toString().trim()
            val email = emailInput.text.toString().trim()
            val password = passwordInput.text.toString()
            val storeName = storeInput.text.toString().trim()
            // The checks run in a fixed order: name, email, password, store name. Each one returns
            // at its first failure, so one tap flags one field. A blank name with a bad email
            // marks only the name.
            if (name.isBlank()) { nameInput.error = getString(R.string.validation_name_required); return@primaryButton }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { emailInput.error = getString(R.string.validation_email_invalid); return@primaryButton }
            // Length is counted on the untrimmed text with a minimum of 10. "abcdefghi" (9
            // characters) is rejected, and "abcdefghij" (10) passes.
            if (password.length < 10) { passwordInput.error = getString(R.string.validation_password_min); return@primaryButton }
            if (storeName.isBlank()) { storeInput.error = getString(R.string.validation_store_name_required); return@primaryButton }
            // The store name is not part of the registration request. It is applied afterwards by
            // finishOwnerRegistration, once the email is verified.
            app.storeRepository.registerAccount(name, email, password) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> {
                            dialog.dismiss()
                            // An already verified account renames the store immediately. Otherwise
                            // the rename is deferred until the verification code succeeds.
                            if (result.value.account.emailVerified) {
                                finishOwnerRegistration(storeName)
                            } else {
                                showEmailVerification(result.value, wantedStoreName = storeName) { finishOwnerRegistration(storeName) }
                            }
                        }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        content.addView(secondaryButton(getString(R.string.have_account)) { dialog.dismiss(); showOwnerLogin() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.show()
    }

    /**
     * Runs after the register or verification dialog has been dismissed. On failure only a toast
     * is shown and no dialog stays open.
     */
    private fun finishOwnerRegistration(storeName: String) {
        app.storeRepository.renameStore(storeName) { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> complete("owner")
                    is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Logs in with email and password.
     */
    private fun showOwnerLogin() {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.login_title), 20f))
            addView(bodyText(getString(R.string.login_desc), 13f), full(top = 8))
        }
        val emailInput = styledInput(getString(R.string.placeholder_email), true)
        emailInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val passwordInput = styledInput(getString(R.string.placeholder_password), true)
        passwordInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        content.addView(emailInput, full(top = 14))
        content.addView(passwordInput, full(top = 8))
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.login_button)) {
            val email = emailInput.text.toString().trim()
            val password = passwordInput.text.toString()
            // The email must match Android's address pattern. The password only needs to be
            // non-blank here; the 10-character minimum applies only to new passwords.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { emailInput.error = getString(R.string.validation_email_invalid); return@primaryButton }
            if (password.isBlank()) { passwordInput.error = getString(R.string.validation_password_required); return@primaryButton }
            app.storeRepository.loginAccount(email, password) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> {
                            dialog.dismiss()
                            // An unverified login passes through the verification dialog.
                            // chooseAccountStore then receives the session returned by
                            // verification, not the one from login.
                            if (result.value.account.emailVerified) chooseAccountStore(result.value)
                            else showEmailVerification(result.value, wantedStoreName = null) { chooseAccountStore(it) }
                        }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        // Carries whatever is in the email field, even if empty or invalid. The next dialog
        // prefills it and runs its own validation.
        content.addView(secondaryButton(getString(R.string.forgot_password)) {
            val email = emailInput.text.toString().trim()
            dialog.dismiss()
            showForgotPassword(email)
        }, full(top = 8))
        content.addView(secondaryButton(getString(R.string.register_new_account)) { dialog.dismiss(); showOwnerRegister() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.show()
    }

    /**
     * Collects the six-digit code sent to the session's email and passes the refreshed session to
     * onVerified.
     */
    private fun showEmailVerification(session: AccountSession, @Suppress("UNUSED_PARAMETER") wantedStoreName: String?, onVerified: (AccountSession) -> Unit) {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.verify_email_title), 20f))
            addView(bodyText(getString(R.string.verify_email_desc, session.account.email), 13f), full(top = 8))
            // Only a note is shown when delivery failed. The error text itself is not displayed.
            if (!session.verificationDeliveryError.isNullOrBlank()) {
                addView(mutedText(getString(R.string.verify_email_delivery_problem), 11f), full(top = 7))
            }
        }
        val codeInput = styledInput(getString(R.string.placeholder_verification_code), true, true)
        content.addView(codeInput, full(top = 14))
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.verify_button)) {
            val code = codeInput.text.toString().trim()
            // The whole trimmed input must be exactly six digits. "12345" and "1234567" are both
            // rejected before any request.
            if (!code.matches(Regex("\\d{6}"))) { codeInput.error = getString(R.string.validation_code_6_digits); return@primaryButton }
            app.storeRepository.verifyAccountEmail(code) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> { dialog.dismiss(); onVerified(result.value) }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        // Resending leaves the dialog open so the new code can be typed in. Success only shows a
        // toast.
        content.addView(secondaryButton(getString(R.string.resend_code)) {
            app.storeRepository.resendAccountVerification { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> Toast.makeText(this, getString(R.string.code_resent), Toast.LENGTH_LONG).show()
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 8))
        content.addView(secondaryButton(getString(R.string.cancel)) { dialog.dismiss() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.setOnCancelListener { }
        dialog.show()
    }

    /**
     * Requests a reset code for an email, starting from the text carried over from login.
     */
    private fun showForgotPassword(initialEmail: String) {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.forgot_password_title), 20f))
            addView(bodyText(getString(R.string.forgot_password_desc), 13f), full(top = 8))
        }
        val emailInput = styledInput(getString(R.string.placeholder_email), true).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(initialEmail)
        }
        content.addView(emailInput, full(top = 14))
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.send_reset_code)) {
            val email = emailInput.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailInput.error = getString(R.string.validation_email_invalid)
                return@primaryButton
            }
            app.storeRepository.requestPasswordReset(email) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> { dialog.dismiss(); showResetPassword(email) }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        content.addView(secondaryButton(getString(R.string.cancel)) { dialog.dismiss() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.show()
    }

    /**
     * Takes the reset code and a new password for the given email.
     */
    private fun showResetPassword(email: String) {
        val content = sectionCard().apply {
            addView(titleText(getString(R.string.reset_password_title), 20f))
            addView(bodyText(getString(R.string.reset_password_desc, email), 13f), full(top = 8))
        }
        val codeInput = styledInput(getString(R.string.placeholder_reset_code), true, true)
        val passwordInput = styledInput(getString(R.string.placeholder_new_password), true).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        content.addView(codeInput, full(top = 14))
        content.addView(passwordInput, full(top = 8))
        lateinit var dialog: AlertDialog
        content.addView(primaryButton(getString(R.string.reset_password_button)) {
            val code = codeInput.text.toString().trim()
            val password = passwordInput.text.toString()
            // Uses the same six-digit rule as email verification and the same 10-character minimum
            // as registration.
            if (!code.matches(Regex("\\d{6}"))) {
                codeInput.error = getString(R.string.validation_code_6_digits)
                return@primaryButton
            }
            if (password.length < 10) {
                passwordInput.error = getString(R.string.validation_password_min)
                return@primaryButton
            }
            app.storeRepository.resetPassword(email, code, password) { result ->
                runOnUiThread {
                    when (result) {
                        is CloudResult.Success -> {
                            dialog.dismiss()
                            Toast.makeText(this, getString(R.string.password_reset_success), Toast.LENGTH_LONG).show()
                            // Goes back to the login dialog. Its fields start empty, so the email
                            // is not prefilled.
                            showOwnerLogin()
                        }
                        is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, full(top = 14))
        content.addView(secondaryButton(getString(R.string.cancel)) { dialog.dismiss() }, full(top = 8))
        dialog = brandedDialog(content)
        dialog.show()
    }

    /**
     * The order matters: verification first, then the store count. No stores shows a toast and
     * stops, and exactly one store is selected without a picker.
     */
    private fun chooseAccountStore(session: AccountSession) {
        if (!session.account.emailVerified) {
            showEmailVerification(session, wantedStoreName = null) { chooseAccountStore(it) }
            return
        }
        if (session.stores.isEmpty()) {
            Toast.makeText(this, getString(R.string.account_no_store), Toast.LENGTH_LONG).show()
            return
        }
        if (session.stores.size == 1) {
            selectAccountStore(session.stores.first())
            return
        }
        // Builds one label per store in the same order as session.stores, so a picker index maps
        // straight back to its store.
        val labels = session.stores.map { store ->
            val role = when (store.role.lowercase()) {
                "owner" -> getString(R.string.role_owner)
                "manager" -> getString(R.string.role_manager)
                else -> getString(R.string.role_staff)
            }
            // The usage part appears only when maxProducts is set. With 12 used and a limit of 50
            // the label reads "name — role • 12/50 unit". With a null limit it is just "name —
            // role".
            val usage = store.maxProducts?.let { limit -> " • ${store.productsUsed}/$limit ${getString(R.string.products_unit)}" }.orEmpty()
            "${store.name} — $role$usage"
        }.toTypedArray()
        // Cancel only closes the picker, leaving the user on the onboarding cards.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.choose_store))
            .setItems(labels) { _, index -> selectAccountStore(session.stores[index]) }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * The role passed to complete() is whatever the server reports for this device. The register
     * and new-Google paths hardcode "owner" instead.
     */
    private fun selectAccountStore(store: AccountStoreChoice) {
        app.storeRepository.selectAccountStore(store.storeId) { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> complete(result.value.currentDeviceRole)
                    is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Offers a QR scan or a typed invite code for joining a store.
     */
    private fun showStaffJoin() {
        val content = sectionCard()
        lateinit var dialog: AlertDialog
        content.addView(titleText(getString(R.string.join_store_title), 20f))
        content.addView(bodyText(getString(R.string.join_store_desc), 13f), full(top = 8))
        content.addView(primaryButton(getString(R.string.scan_invite_qr)) {
            // The dialog closes before the scanner opens. The scan result arrives through
            // qrLauncher, not through this dialog.
            dialog.dismiss()
            qrLauncher.launch(Intent(this, JoinStoreQrActivity::class.java))
        }, full(top = 14))
        content.addView(bodyText(getString(R.string.or_enter_code), 12f), full(top = 12))
        val codeInput = styledInput(getString(R.string.placeholder_invite_code), true)
        content.addView(codeInput, full(top = 8))
        // Assigned before the join button is added. This works because the dialog holds the
        // content view, so the button added afterwards still appears in it.
        dialog = brandedDialog(content)
        content.addView(primaryButton(getString(R.string.join_button)) {
            val code = codeInput.text.toString().trim()
            if (code.isBlank()) {
                codeInput.error = getString(R.string.validation_invite_required)
                return@primaryButton
            }
            // The dialog is passed along so it closes only on success. A failed code leaves it
            // open with the typed text intact.
            joinWithCode(code, dialog)
        }, full(top = 14))
        dialog.show()
    }

    /**
     * Sends the invite code to the repository. The dialog is null when the code came from the
     * scanner.
     */
    private fun joinWithCode(code: String, dialog: AlertDialog?) {
        app.storeRepository.joinStore(code) { result ->
            runOnUiThread {
                when (result) {
                    is CloudResult.Success -> { dialog?.dismiss(); complete(result.value.currentDeviceRole) }
                    is CloudResult.Failure -> Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Reached after asynchronous network calls, so legal acceptance is checked again. If it is not
     * current, this method defers itself and runs again after acceptance, when the check passes.
     */
    private fun complete(role: String, developerMode: Boolean = false) {
        if (!AppPreferences(this).isLegalCurrent()) {
            ensureLegalThen { complete(role, developerMode) }
            return
        }
        // The completed state and role are stored before navigating, so the startup check in
        // onCreate sends later launches straight home.
        AppSessionState.markCompleted(this, role, false)
        openHome()
    }

    /**
     * Runs the action at once when acceptance is current. Otherwise it parks the action and opens
     * LegalActivity, requiring acceptance; legalLauncher decides whether the action runs.
     */
    private fun ensureLegalThen(action: () -> Unit) {
        if (AppPreferences(this).isLegalCurrent()) {
            action()
            return
        }
        pendingAfterLegal = action
        legalLauncher.launch(Intent(this, LegalActivity::class.java).putExtra("require_acceptance", true))
    }

    private fun openHome() {
        // CLEAR_TOP removes activities stacked above an existing HomeActivity in the task.
        // Finishing here keeps Back from returning to onboarding.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Full width and wrapped height, with the top margin converted from dp. full(top = 8) gives an
     * 8 dp gap, and the default gives none.
     */
    private fun full(top: Int = 0) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(top)
    }
}
