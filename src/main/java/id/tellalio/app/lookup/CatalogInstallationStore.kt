/*
 * Persists this installation's id, secret, token, registration fingerprint and store snapshot as
 * small files under the no-backup directory, which keeps them out of Android auto backup. The id
 * and secret getters create and save a value on first use. The token and store snapshot are
 * returned only if well-formed. Every public call holds one lock, and every write goes through
 * writeAtomic's temp-file-then-rename step.
 */
package id.tellalio.app.lookup

import android.content.Context
import id.tellalio.app.data.StoreSnapshot
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class CatalogInstallationStore(context: Context) {
    private val directory = File(context.noBackupFilesDir, "catalog_api")
    private val installationIdFile = File(directory, "installation_id.txt")
    private val tokenFile = File(directory, "installation_token.txt")
    private val secretFile = File(directory, "installation_secret.txt")
    private val storeFile = File(directory, "store_state.json")
    private val registrationFile = File(directory, "registration_fingerprint.txt")
    /**
     * The lock belongs to each instance, so callers using separate instances of this class are not
     * serialized against each other.
     */
    private val lock = Any()

    fun installationId(): String = synchronized(lock) {
        // isUuid rejects corrupt or non-canonical content, which is then replaced by a freshly
        // saved id, so the result is always a parseable UUID string.
        readText(installationIdFile)?.takeIf(::isUuid) ?: UUID.randomUUID().toString().also {
            writeAtomic(installationIdFile, it)
        }
    }

    fun token(): String? = synchronized(lock) {
        // Returns null when the token is absent, lacks the fixed prefix or is shorter than 32
        // characters. saveToken enforces the same rule.
        readText(tokenFile)?.takeIf { it.startsWith("s2ci_") && it.length >= 32 }
    }

    fun installationSecret(): String = synchronized(lock) {
        // Any stored value that is not exactly 64 lowercase hex characters is discarded and
        // regenerated.
        readText(secretFile)?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }
            ?: buildString {
                // Two dash-free UUIDs give 64 hex characters.
                repeat(2) {
                    append(UUID.randomUUID().toString().replace("-", ""))
                }
            }.also { writeAtomic(secretFile, it) }
    }

    fun saveToken(token: String) = synchronized(lock) {
        // A token in the wrong format throws IllegalArgumentException before anything is written.
        require(token.startsWith("s2ci_") && token.length >= 32) { "Invalid installation token" }
        writeAtomic(tokenFile, token)
    }

    fun clearToken() = synchronized(lock) { if (tokenFile.exists()) tokenFile.delete() }

    /**
     * Returned as stored, apart from trimming, with no format check.
     */
    fun registrationFingerprint(): String? = synchronized(lock) { readText(registrationFile) }

    fun saveRegistrationFingerprint(value: String) = synchronized(lock) {
        writeAtomic(registrationFile, value)
    }

    fun storeSnapshot(): StoreSnapshot? = synchronized(lock) {
        val raw = readText(storeFile) ?: return null
        // Unparseable JSON, or a missing store_id, store_uuid or name, makes the whole snapshot
        // null. Other keys fall back to defaults.
        runCatching {
            val value = JSONObject(raw)
            StoreSnapshot(
                storeId = value.getLong("store_id"),
                storeUuid = value.getString("store_uuid"),
                name = value.getString("name"),
                avatarVersion = value.optLong("avatar_version", 0L),
                status = value.optString("status", "active"),
                currentDeviceRole = value.optString("current_device_role", "staff"),
                activeDevices = value.optInt("active_devices", 1),
                maxDevices = if (value.has("max_devices") && !value.isNull("max_devices")) value.getInt("max_devices") else null,
                dataGeneration = value.optLong("data_generation", 1L),
                plan = value.optString("plan", "none"),
                productsUsed = value.optInt("products_used", 0),
                maxProducts = if (value.has("max_products") && !value.isNull("max_products")) value.getInt("max_products") else null,
            )
        }.getOrNull()
    }

    fun saveStoreSnapshot(snapshot: StoreSnapshot) = synchronized(lock) {
        val payload = JSONObject()
            .put("store_id", snapshot.storeId)
            .put("store_uuid", snapshot.storeUuid)
            .put("name", snapshot.name)
            .put("avatar_version", snapshot.avatarVersion)
            .put("status", snapshot.status)
            .put("current_device_role", snapshot.currentDeviceRole)
            .put("active_devices", snapshot.activeDevices)
            .put("max_devices", snapshot.maxDevices ?: JSONObject.NULL)
            .put("data_generation", snapshot.dataGeneration)
            .put("plan", snapshot.plan)
            .put("products_used", snapshot.productsUsed)
            .put("max_products", snapshot.maxProducts ?: JSONObject.NULL)
        // Null limits are written as JSON null, which storeSnapshot reads back as null.
        writeAtomic(storeFile, payload.toString())
    }

    fun clearStoreSnapshot() = synchronized(lock) {
        if (storeFile.exists()) storeFile.delete()
    }

    private fun readText(file: File): String? =
        runCatching { if (file.isFile) file.readText(Charsets.UTF_8).trim() else null }.getOrNull()

    private fun writeAtomic(target: File, value: String) {
        // Creates the directory on first write, since no other method here creates it.
        directory.mkdirs()
        val temp = File(directory, "${target.name}.tmp")
        temp.writeText(value, Charsets.UTF_8)
        // A rename within the same directory replaces the whole file in one step. If the rename
        // fails, the value is written directly and the temp file is removed.
        if (!temp.renameTo(target)) {
            target.writeText(value, Charsets.UTF_8)
            temp.delete()
        }
    }

    private fun isUuid(value: String): Boolean =
        runCatching { UUID.fromString(value).toString() == value.lowercase(Locale.ROOT) }.getOrDefault(false)
}
