/*
 * Keeps onboarding completion, the chosen role and a developer-mode flag in their own preferences
 * file, apart from the settings file. markCompleted writes all three in one edit, and
 * clearForLogout sets completion back to false and removes the other two.
 */
package id.tellalio.app.util

import android.content.Context

/** Local onboarding workflow state. */
object AppSessionState {
    private const val PREFS = "tellalio_onboarding"
    private const val KEY_DONE = "completed"
    private const val KEY_ROLE = "selected_role"
    private const val KEY_DEVELOPER_MODE = "developer_mode"

    fun isCompleted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)

    /**
     * Lowercasing means "Owner" and "owner" are stored alike.
     */
    fun markCompleted(context: Context, role: String, developerMode: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DONE, true)
            .putString(KEY_ROLE, role.lowercase())
            .putBoolean(KEY_DEVELOPER_MODE, developerMode)
            .apply()
    }

    /** Resets onboarding completion and clears the stored role and developer mode. */
    fun clearForLogout(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DONE, false)
            .remove(KEY_ROLE)
            .remove(KEY_DEVELOPER_MODE)
            .apply()
    }
}
