/*
 * Immutable record holding version fields, a mandatory flag, an APK URL and optional notes.
 */
package id.tellalio.app.lookup

data class AppUpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val minimumVersionCode: Int,
    val mandatory: Boolean,
    val apkUrl: String,
    val notes: String? = null,
)
