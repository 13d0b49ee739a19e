/*
 * Resolves the lowercase role the app acts on, accepting only owner, manager or staff and falling
 * back to a default otherwise. While developerMode returns false, effectiveRole takes the
 * server-role branch.
 */
package id.tellalio.app.util

import android.content.Context

object RolePolicy {
    private const val PREFS = "tellalio_onboarding"
    private const val KEY_DEVELOPER_MODE = "developer_mode"
    private const val KEY_ROLE = "selected_role"
    private val validRoles = setOf("owner", "manager", "staff")

    fun developerMode(context: Context): Boolean = false

    fun selectedDeveloperRole(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored "Manager" becomes "manager"; a missing or unknown value gives "owner".
        return prefs.getString(KEY_ROLE, "owner")?.lowercase()?.takeIf { it in validRoles } ?: "owner"
    }

    fun effectiveRole(context: Context, serverRole: String?): String {
        return if (developerMode(context)) {
            selectedDeveloperRole(context)
        } else {
            // A null or unrecognised server role falls back to the lowest role, so "admin" gives
            // "staff".
            serverRole?.lowercase()?.takeIf { it in validRoles } ?: "staff"
        }
    }
}
