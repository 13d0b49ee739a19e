/*
 * Connects the Android app to its catalog and store server, sending and receiving JSON over HTTPS.
 * The calls cover barcode lookups, catalog contributions, accounts, store profile and devices,
 * store catalog sync, POS comparison and stock imports, stocktakes, and sync reporting. Each
 * authenticated call goes through authenticatedRequest: ensureToken supplies a bearer token,
 * registering the installation when the saved token does not match the current fingerprint;
 * rawRequest adds headers; and a 401 causes one retry with a fresh token. exchange turns transport
 * errors into a status 599 response, so callers only branch on status codes, while a null response
 * means there is no HTTPS base URL or no token. The token, the fingerprint and the cached store
 * snapshot live in installationStore, and many store calls overwrite that snapshot with the
 * server's copy.
 */
package id.tellalio.app.lookup

import android.content.Context
import android.os.Build
import android.util.Base64
import id.tellalio.app.BuildConfig
import id.tellalio.app.data.CatalogSyncMutation
import id.tellalio.app.data.CloudSyncStats
import id.tellalio.app.data.PosCatalogImportRow
import id.tellalio.app.data.PosCatalogImportSummary
import id.tellalio.app.data.PosCatalogMapping
import id.tellalio.app.data.StocktakeCountMutation
import id.tellalio.app.data.StocktakeServerLine
import id.tellalio.app.data.StocktakeSession
import id.tellalio.app.data.StoreCatalogRemoteItem
import id.tellalio.app.data.StoreCatalogSyncMutation
import id.tellalio.app.data.StoreDevice
import id.tellalio.app.data.StorePosCatalogMeta
import id.tellalio.app.data.StorePosCatalogSnapshot
import id.tellalio.app.data.StoreSnapshot
import id.tellalio.app.data.UnitDimension
import id.tellalio.app.util.AppLocaleManager
import id.tellalio.app.util.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal class CatalogApiClient(
    private val context: Context,
    private val baseUrl: String,
    private val installationStore: CatalogInstallationStore = CatalogInstallationStore(context),
    private val connectTimeoutMs: Int = 2_800,
    private val readTimeoutMs: Int = 5_000
) {
    /**
     * Serialises the check-then-replace of the access token, so two threads that both see a
     * missing or rejected token do not register twice or clear a token another thread just saved.
     */
    private val sessionLock = Any()
    /**
     * Returns true only when the base URL is HTTPS and ensureToken yields a token. That token may
     * be a fresh registration, a cached token whose fingerprint still matches, or the previous
     * token kept after a failed registration. So true does not prove the server accepted the
     * token. installationId() is called first and its result is discarded.
     */
    fun prepareSession(): Boolean {
        installationStore.installationId()
        return isSecureBaseUrl() && ensureToken() != null
    }

    /**
     * Uses the unauthenticated path, so it works before any registration. The server answers ok
     * and enabled flags. Either flag missing or false yields Success(null), meaning no update is
     * offered, rather than a failure.
     */
    fun fetchAppUpdate(): CloudResult<AppUpdateInfo?> {
        val response = publicRequest(method = "GET", path = "/app/update.json", payload = null)
            ?: return CloudResult.Failure("Belum dapat memeriksa pembaruan.")
        // Every non-200 status gets the same message, including the synthetic 599 from exchange
        // for network errors.
        if (response.code != 200) return CloudResult.Failure("Belum dapat memeriksa pembaruan.")
        return runCatching {
            val root = JSONObject(response.body)
            if (!root.optBoolean("ok") || !root.optBoolean("enabled")) {
                return@runCatching CloudResult.Success(null)
            }
            // optInt falls back to 0 when the field is missing or not numeric. The check below
            // then turns 0 into an incomplete-info failure.
            val versionCode = root.optInt("version_code", 0)
            val versionName = root.optString("version_name", "").trim()
            // A negative minimum from the server is clamped to 0. For example, -5 becomes 0, so no
            // installed version is ever below the minimum.
            val minimumVersionCode = root.optInt("minimum_version_code", 0).coerceAtLeast(0)
            val apkUrl = root.optString("apk_url", "").trim()
            if (versionCode <= 0 || versionName.isBlank() || !apkUrl.startsWith("https://")) {
                return@runCatching CloudResult.Failure("Informasi pembaruan server belum lengkap.")
            }
            CloudResult.Success(
                AppUpdateInfo(
                    versionName = versionName.take(32),
                    versionCode = versionCode,
                    minimumVersionCode = minimumVersionCode,
                    mandatory = root.optBoolean("mandatory", false),
                    apkUrl = apkUrl,
                    notes = clean(root.optString("notes", ""))?.take(500)
                )
            )
        }.getOrElse {
            // Covers a body that is not a JSON object. The catch-all runCatching also catches any
            // other exception raised while building the result.
            CloudResult.Failure("Informasi pembaruan tidak dapat dibaca.")
        }
    }

    /**
     * Reads only the locally cached snapshot and makes no network call. It returns whatever the
     * last store-returning call or registration saved, or null after clearLocalAccountSession.
     */
    fun cachedStoreSnapshot(): StoreSnapshot? = installationStore.storeSnapshot()

    /**
     * The HTTPS check is repeated here so that a missing or insecure URL gives a non-retryable
     * error. Without it, authenticatedRequest would return null and the call would be reported as
     * a retryable registration problem.
     */
    fun lookup(barcode: String): LookupResult {
        if (!isSecureBaseUrl()) {
            return error(barcode, "Alamat katalog online belum aman atau belum dikonfigurasi.", retryable = false)
        }
        val response = authenticatedRequest(
            method = "GET",
            path = "/v1/products/${encode(barcode)}",
            payload = null
        ) ?: return registrationError(barcode)
        // Status codes are tested in order. 599 from a network error falls into the 500..599 range
        // and is retryable. In the final branch, retryable is true only for codes above 599, since
        // everything from 500 to 599 was handled earlier.
        return when (response.code) {
            200 -> parseLookup(barcode, response.body)
            403 -> error(barcode, "Akses katalog online belum aktif untuk toko ini.", retryable = false)
            422 -> error(barcode, "Barcode ditolak oleh katalog online.", retryable = false)
            429 -> error(barcode, "Katalog online sedang sibuk; coba lagi nanti.", retryable = true)
            in 500..599 -> error(barcode, "Katalog online sementara tidak tersedia.", retryable = true)
            else -> error(
                barcode = barcode,
                message = "Layanan katalog online memberi respons ${response.code}.",
                retryable = response.code >= 500
            )
        }
    }

    /**
     * An empty or missing response (null) is reported as a session problem. Any non-200 status
     * yields a failure carrying that status number, and parsing is left to parseCatalogStats.
     */
    fun fetchCatalogStats(): ServerCatalogStatsOutcome {
        val response = authenticatedRequest("GET", "/v1/catalog/stats", null)
            ?: return ServerCatalogStatsOutcome.Failure("Belum dapat membuka sesi layanan online.")
        if (response.code != 200) {
            return ServerCatalogStatsOutcome.Failure("Layanan katalog online memberi respons ${response.code}.")
        }
        return parseCatalogStats(response.body)
    }

    /**
     * An empty list returns Success at once, without obtaining a token or touching the network.
     * Each mutation becomes one JSON object keyed by client_mutation_id, so the results can be
     * matched back to local rows.
     */
    fun submitContributions(items: List<CatalogSyncMutation>): ContributionBatchOutcome {
        if (items.isEmpty()) return ContributionBatchOutcome.Success(emptyList())
        val payload = JSONObject().put("contributions", JSONArray().also { array ->
            items.forEach { item ->
                array.put(JSONObject().apply {
                    put("client_mutation_id", item.clientMutationId)
                    put("barcode", item.barcode)
                    put("mutation_type", item.mutationType.wireValue)
                    put("name", item.name)
                    // The String overload of putNullable sends JSON null for both null and blank
                    // text, so every optional key is always present in the object, either with a
                    // value or as null.
                    putNullable("brand", item.brand)
                    putNullable("manufacturer", item.manufacturer)
                    putNullable("variant", item.variant)
                    putNullable("category", item.category)
                    putNullable("unit", item.unit)
                    putNullable("package_label", item.packageLabel)
                    putNullable("unit_dimension", item.unitDimension?.wireValue)
                    putNullable("base_unit", item.baseUnit)
                    putNullable("conversion_to_base", item.conversionToBase)
                    putNullable("net_content_value", item.netContentValue)
                    putNullable("net_content_unit", item.netContentUnit)
                    putNullable("local_source", item.localSource)
                    putNullable("local_confidence", item.localConfidence)
                    putNullable("source_license", item.sourceLicense)
                    // evidence_present is sent as a plain value and is never null.
                    put("evidence_present", item.evidencePresent)
                })
            }
        })
        // No session (no HTTPS URL or no token) counts as retryable, so the caller can keep the
        // queued mutations and try again later.
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/catalog/contributions/batch",
            payload = payload
        ) ?: return ContributionBatchOutcome.RetryableFailure("Belum dapat membuka sesi layanan online.")
        // 403 and any status not listed are permanent failures, so the caller should stop retrying
        // them. 429, the 500..599 range including network errors, and a missing session are
        // retryable. Only 200 is parsed for per-item results.
        return when (response.code) {
            200 -> parseContributionResponse(response.body)
            403 -> ContributionBatchOutcome.PermanentFailure(
                "Akses kontribusi katalog belum aktif."
            )
            429 -> ContributionBatchOutcome.RetryableFailure(
                "Layanan online membatasi sinkronisasi sementara."
            )
            in 500..599 -> ContributionBatchOutcome.RetryableFailure(
                "Server Katalog online sementara tidak tersedia."
            )
            else -> ContributionBatchOutcome.PermanentFailure(
                "Layanan katalog online memberi respons ${response.code}."
            )
        }
    }

    /**
     * A public endpoint, because the sign-in screen needs this before any account exists. If the
     * "google" object is missing, getJSONObject throws and the catch turns it into a failure.
     * Inside the object, enabled defaults to false and web_client_id to an empty string.
     */
    fun googleAuthConfig(): CloudResult<GoogleAuthConfig> {
        val response = publicRequest("GET", "/v1/auth/providers", null)
            ?: return CloudResult.Failure("Belum dapat memeriksa konfigurasi Login Google.")
        // toFailure picks the message from the server's error code, the locale and the HTTP
        // status, and sets the retryable flag.
        if (response.code != 200) return response.toFailure()
        return try {
            val google = JSONObject(response.body).getJSONObject("google")
            CloudResult.Success(
                GoogleAuthConfig(
                    enabled = google.optBoolean("enabled", false),
                    webClientId = google.optString("web_client_id", "")
                )
            )
        } catch (_: Throwable) {
            CloudResult.Failure("Konfigurasi Login Google tidak dapat dibaca.")
        }
    }

    /**
     * Account calls are sent under the installation's bearer token, so the server ties the
     * signed-in account to this installation. The payload also carries the local legal-acceptance
     * state added by applyCurrentLegalAcceptance.
     */
    fun loginGoogle(idToken: String): CloudResult<AccountSession> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/google",
            payload = applyCurrentLegalAcceptance(JSONObject().put("id_token", idToken))
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke Login Google.")
        return if (response.code == 200) parseAccountSession(response.body) else response.toFailure()
    }

    /**
     * Sends both the Google ID token and the existing account password, so the two identities are
     * joined in one request. Legal acceptance fields are added the same way as in loginGoogle.
     */
    fun linkGoogle(idToken: String, password: String): CloudResult<AccountSession> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/google/link",
            payload = applyCurrentLegalAcceptance(JSONObject()
                .put("id_token", idToken)
                .put("password", password))
        ) ?: return CloudResult.Failure("Belum dapat menghubungkan akun Google.")
        return if (response.code == 200) parseAccountSession(response.body) else response.toFailure()
    }

    /**
     * Display name and email are trimmed, but the password is sent exactly as typed. The current
     * app locale is included. Any 2xx status is accepted here, whereas the login calls require
     * exactly 200.
     */
    fun registerAccount(
        displayName: String,
        email: String,
        password: String
    ): CloudResult<AccountSession> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/register",
            payload = applyCurrentLegalAcceptance(JSONObject()
                .put("display_name", displayName.trim())
                .put("email", email.trim())
                .put("password", password)
                .put("locale", AppLocaleManager.current(context)))
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke layanan akun.")
        return if (response.code in 200..299) {
            parseAccountSession(response.body)
        } else {
            response.toFailure()
        }
    }

    /**
     * Only a 200 status yields a session. A wrong password comes back as an error response, and
     * toFailure maps it by error code.
     */
    fun loginAccount(email: String, password: String): CloudResult<AccountSession> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/login",
            payload = applyCurrentLegalAcceptance(JSONObject()
                .put("email", email.trim())
                .put("password", password))
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke layanan akun.")
        return if (response.code == 200) parseAccountSession(response.body) else response.toFailure()
    }

    /**
     * The verification code is trimmed, so stray spaces from pasting do not fail the match. On
     * success the server returns the full account session, which is parsed the same way as after
     * login.
     */
    fun verifyAccountEmail(code: String): CloudResult<AccountSession> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/email/verify",
            payload = JSONObject().put("code", code.trim())
        ) ?: return CloudResult.Failure("Belum dapat memverifikasi email.")
        return if (response.code == 200) parseAccountSession(response.body) else response.toFailure()
    }

    /**
     * The response body is ignored, and a 200 status alone counts as success. The locale is sent
     * with the request.
     */
    fun resendAccountVerification(): CloudResult<Unit> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/email/resend",
            payload = JSONObject().put("locale", AppLocaleManager.current(context))
        ) ?: return CloudResult.Failure("Belum dapat mengirim ulang kode verifikasi.")
        return if (response.code == 200) {
            CloudResult.Success(Unit)
        } else {
            response.toFailure()
        }
    }

    /**
     * Sends the trimmed email and the locale. A 200 status is treated as success whatever the body
     * says.
     */
    fun requestPasswordReset(email: String): CloudResult<Unit> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/password/forgot",
            payload = JSONObject()
                .put("email", email.trim())
                .put("locale", AppLocaleManager.current(context))
        ) ?: return CloudResult.Failure("Belum dapat meminta reset kata sandi.")
        return if (response.code == 200) {
            CloudResult.Success(Unit)
        } else {
            response.toFailure()
        }
    }

    /**
     * Email and code are trimmed, and the new password is sent as typed. Success carries no data,
     * so callers must log in again to get a session.
     */
    fun resetPassword(
        email: String,
        code: String,
        password: String
    ): CloudResult<Unit> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/password/reset",
            payload = JSONObject()
                .put("email", email.trim())
                .put("code", code.trim())
                .put("password", password)
        ) ?: return CloudResult.Failure("Belum dapat mengatur ulang kata sandi.")
        return if (response.code == 200) {
            CloudResult.Success(Unit)
        } else {
            response.toFailure()
        }
    }

    /**
     * Success(null) means the server answered but no account is attached to this installation,
     * either because the key is absent or its value is JSON null. A malformed account or store
     * entry makes parseAccountSessionRoot throw, and the catch reports it as unreadable.
     */
    fun currentAccount(): CloudResult<AccountSession?> {
        val response = authenticatedRequest("GET", "/v1/account", null)
            ?: return CloudResult.Failure("Belum dapat terhubung ke layanan akun.")
        if (response.code != 200) return response.toFailure()
        return try {
            val root = JSONObject(response.body)
            if (!root.has("account") || root.isNull("account")) {
                CloudResult.Success(null)
            } else {
                CloudResult.Success(parseAccountSessionRoot(root))
            }
        } catch (_: Throwable) {
            CloudResult.Failure("Data akun tidak dapat dibaca.")
        }
    }

    /**
     * Always declares acceptance, with the same bundle version for terms, privacy and catalog
     * contribution, plus the locale and app version. The method stores nothing locally itself. A
     * null response only produces a failure carrying a message.
     */
    fun acceptCurrentLegalPolicy(): CloudResult<Unit> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/legal/accept",
            payload = JSONObject()
                .put("legal_accepted", true)
                .put("terms_version", AppPreferences.LEGAL_BUNDLE_VERSION)
                .put("privacy_version", AppPreferences.LEGAL_BUNDLE_VERSION)
                .put(
                    "catalog_contribution_version",
                    AppPreferences.LEGAL_BUNDLE_VERSION
                )
                .put("locale", AppLocaleManager.current(context))
                .put("app_version", BuildConfig.VERSION_NAME)
        ) ?: return CloudResult.Failure(
            "Persetujuan disimpan di HP dan akan dikirim saat online."
        )
        return if (response.code == 200) {
            CloudResult.Success(Unit)
        } else {
            response.toFailure()
        }
    }

    /**
     * The local token and snapshot are cleared only after the server confirms with 200. On any
     * failure the installation stays signed in locally.
     */
    fun logoutAccount(): CloudResult<Unit> {
        val response = authenticatedRequest("POST", "/v1/account/logout", JSONObject())
            ?: return CloudResult.Failure("Belum dapat keluar dari akun.")
        if (response.code != 200) return response.toFailure()
        clearLocalAccountSession()
        return CloudResult.Success(Unit)
    }

    /**
     * Sent as a DELETE with a JSON body. The Google ID token is added only when it is non-blank,
     * so password accounts omit the key entirely. The local session is cleared only after a 200
     * response.
     */
    fun deletePersonalAccount(
        confirmation: String,
        password: String,
        deleteOwnedStore: Boolean,
        storeNameConfirmation: String,
        googleIdToken: String? = null
    ): CloudResult<Unit> {
        val payload = JSONObject()
            .put("confirmation", confirmation)
            .put("password", password)
            .put("delete_owned_store", deleteOwnedStore)
            .put("store_name_confirmation", storeNameConfirmation)
        googleIdToken?.takeIf(String::isNotBlank)?.let { payload.put("google_id_token", it) }
        val response = authenticatedRequest(
            method = "DELETE",
            path = "/v1/account",
            payload = payload
        ) ?: return CloudResult.Failure("Belum dapat menghapus akun.")
        if (response.code != 200) return response.toFailure()
        clearLocalAccountSession()
        return CloudResult.Success(Unit)
    }

    /**
     * backup_created is always sent as true. After a 200 response, the store snapshot from the
     * server replaces the cached one. If that body cannot be parsed, the failure message says the
     * server already processed the reset, and the old snapshot stays cached.
     */
    fun resetStoreData(
        storeNameConfirmation: String,
        password: String,
        googleIdToken: String? = null
    ): CloudResult<StoreSnapshot> {
        val payload = JSONObject()
            .put("backup_created", true)
            .put("store_name_confirmation", storeNameConfirmation)
            .put("password", password)
        googleIdToken?.takeIf(String::isNotBlank)?.let { payload.put("google_id_token", it) }
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/store/reset-data",
            payload = payload
        ) ?: return CloudResult.Failure(
            "Belum dapat mengosongkan data toko. Tidak ada data yang diubah."
        )
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Data toko sudah diproses, tetapi status server tidak dapat dibaca.")
        }
    }

    /**
     * Removes the token together with the snapshot. The next authenticatedRequest then finds no
     * token and registers the installation again, without sending a previous_access_token.
     */
    fun clearLocalAccountSession() {
        installationStore.clearToken()
        installationStore.clearStoreSnapshot()
    }

    /**
     * On success the selected store's snapshot replaces the cache, so later requests send that
     * store's data generation header.
     */
    fun selectAccountStore(storeId: Long): CloudResult<StoreSnapshot> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/account/select-store",
            payload = JSONObject().put("store_id", storeId)
        ) ?: return CloudResult.Failure("Belum dapat menghubungkan perangkat ke toko.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Data toko akun tidak dapat dibaca.")
        }
    }

    /**
     * Each of the store calls that follow uses the same pattern: parse the "store" object, save
     * it, then return it. If parsing fails, nothing is saved and the previous snapshot remains.
     */
    fun fetchStore(): CloudResult<StoreSnapshot> {
        val response = authenticatedRequest("GET", "/v1/store", null)
            ?: return CloudResult.Failure("Belum dapat terhubung ke ruang toko online.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Data ruang toko online tidak dapat dibaca.")
        }
    }

    /**
     * The new name is trimmed before sending. The returned snapshot, not the input, becomes the
     * cached name.
     */
    fun renameStore(name: String): CloudResult<StoreSnapshot> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/store/profile",
            payload = JSONObject().put("name", name.trim())
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke ruang toko online.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Perubahan nama toko tidak dapat dibaca.")
        }
    }

    /**
     * Empty bytes are rejected before any request is made. NO_WRAP encodes the image as a single
     * Base64 line with no line breaks inside the JSON string.
     */
    fun uploadStoreAvatar(bytes: ByteArray): CloudResult<StoreSnapshot> {
        if (bytes.isEmpty()) return CloudResult.Failure("Foto profil toko kosong.")
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/store/avatar",
            payload = JSONObject().put(
                "image_base64",
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            )
        ) ?: return CloudResult.Failure("Belum dapat mengunggah foto profil toko.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Data toko setelah foto diubah tidak dapat dibaca.")
        }
    }

    /**
     * Sent as a DELETE without a body. The store snapshot that comes back, and its avatar version,
     * replace the cached one.
     */
    fun removeStoreAvatar(): CloudResult<StoreSnapshot> {
        val response = authenticatedRequest("DELETE", "/v1/store/avatar", null)
            ?: return CloudResult.Failure("Belum dapat menghapus foto profil toko.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Data toko setelah foto dihapus tidak dapat dibaca.")
        }
    }

    /**
     * Returns the avatar version paired with the decoded bytes. The bytes are null when the server
     * sends a blank image, for example version 0 with no image. Base64 that cannot be decoded
     * throws inside runCatching and becomes a failure.
     */
    fun fetchStoreAvatar(): CloudResult<Pair<Long, ByteArray?>> {
        val response = authenticatedRequest("GET", "/v1/store/avatar", null)
            ?: return CloudResult.Failure("Belum dapat mengambil foto profil toko.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val root = JSONObject(response.body)
            val version = root.optLong("avatar_version", 0L)
            val image = root.optString("image_base64", "").trim()
            CloudResult.Success(
                version to image.takeIf { it.isNotBlank() }
                    ?.let { Base64.decode(it, Base64.DEFAULT) }
            )
        }.getOrElse {
            CloudResult.Failure("Foto profil toko tidak dapat dibaca.")
        }
    }

    /**
     * Accepts any 2xx status. The code itself is required, and getString throws if it is missing.
     * If role or expiry are missing, they fall back to staff and 30 minutes. The store snapshot in
     * the same response is cached before the result is returned.
     */
    fun createStoreJoinCode(role: String = "staff"): CloudResult<StoreJoinCode> {
        val response = authenticatedRequest(
            "POST",
            "/v1/store/join-code",
            JSONObject().put("role", role)
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke ruang toko online.")
        if (response.code !in 200..299) return response.toFailure()
        return runCatching {
            val root = JSONObject(response.body)
            val snapshot = parseStore(root.getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(
                StoreJoinCode(
                    code = root.getString("code"),
                    role = root.optString("role", "staff"),
                    expiresInMinutes = root.optInt("expires_in_minutes", 30),
                    store = snapshot
                )
            )
        }.getOrElse {
            CloudResult.Failure("Kode untuk menghubungkan HP tidak dapat dibaca.")
        }
    }

    /**
     * The code is trimmed. On success the cached snapshot is replaced by the joined store's
     * snapshot, so this device switches to that store's data generation.
     */
    fun joinStore(code: String): CloudResult<StoreSnapshot> {
        val response = authenticatedRequest(
            "POST",
            "/v1/store/join",
            JSONObject().put("code", code.trim())
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke ruang toko online.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val snapshot = parseStore(JSONObject(response.body).getJSONObject("store"))
            installationStore.saveStoreSnapshot(snapshot)
            CloudResult.Success(snapshot)
        }.getOrElse {
            CloudResult.Failure("Data toko tujuan tidak dapat dibaca.")
        }
    }

    /**
     * A missing devices array yields an empty list. A single row without installation_id makes
     * getLong throw, and the whole list is then reported as unreadable rather than partly
     * returned.
     */
    fun fetchStoreDevices(): CloudResult<List<StoreDevice>> {
        val response = authenticatedRequest("GET", "/v1/store/devices", null)
            ?: return CloudResult.Failure("Belum dapat terhubung ke ruang toko online.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val array = JSONObject(response.body).optJSONArray("devices") ?: JSONArray()
            CloudResult.Success(
                buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        val row = array.getJSONObject(index)
                        add(
                            StoreDevice(
                                installationId = row.getLong("installation_id"),
                                deviceName = clean(row.optString("device_name", "")),
                                role = row.optString("store_role", "staff"),
                                appVersion = row.optString("app_version", ""),
                                status = row.optString("status", "active"),
                                lastSeenAt = clean(row.optString("last_seen_at", "")),
                                thisDevice = row.optBoolean("this_device", false)
                            )
                        )
                    }
                }
            )
        }.getOrElse {
            CloudResult.Failure("Daftar perangkat tidak dapat dibaca.")
        }
    }

    /**
     * The installation id is a Long, so it is placed into the path as digits without encoding.
     * Success means only that the status was 200.
     */
    fun revokeStoreDevice(installationId: Long): CloudResult<Unit> {
        val response = authenticatedRequest(
            "POST",
            "/v1/store/devices/$installationId/revoke",
            JSONObject()
        ) ?: return CloudResult.Failure("Belum dapat terhubung ke ruang toko online.")
        return if (response.code == 200) CloudResult.Success(Unit) else response.toFailure()
    }

    /**
     * Returns the sync_request_id only when the directive's type is retry_failed. No directive or
     * any other type gives Success(null). If a retry_failed directive lacks the id, getLong throws
     * and the call fails.
     */
    fun pollSyncDirective(): CloudResult<Long?> {
        val response = authenticatedRequest("POST", "/v1/store/sync-control/poll", JSONObject())
            ?: return CloudResult.Failure("Belum dapat memeriksa perintah sinkronisasi server.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val directive = JSONObject(response.body).optJSONObject("directive")
            CloudResult.Success(
                directive?.takeIf { it.optString("type") == "retry_failed" }
                    ?.getLong("sync_request_id")
            )
        }.getOrElse {
            CloudResult.Failure("Perintah sinkronisasi server tidak dapat dibaca.")
        }
    }

    /**
     * Reports pending, failed and synced counts for the three sync queues: global catalog, store
     * catalog and stocktake. A null or blank last error is sent as JSON null.
     */
    fun reportSyncState(
        stats: CloudSyncStats,
        lastError: String?,
        syncRequestId: Long?
    ): CloudResult<Unit> {
        val payload = JSONObject()
            .put("global_pending", stats.globalCatalog.pending)
            .put("global_failed", stats.globalCatalog.failed)
            .put("global_synced", stats.globalCatalog.synced)
            .put("store_pending", stats.storeCatalog.pending)
            .put("store_failed", stats.storeCatalog.failed)
            .put("store_synced", stats.storeCatalog.synced)
            .put("stocktake_pending", stats.stocktake.pending)
            .put("stocktake_failed", stats.stocktake.failed)
            .put("stocktake_synced", stats.stocktake.synced)
        payload.putNullable("last_error", lastError)
        // The request id is included only when the caller is answering a directive from
        // pollSyncDirective. Otherwise the key is omitted rather than sent as null.
        if (syncRequestId != null) payload.put("sync_request_id", syncRequestId)
        val response = authenticatedRequest("POST", "/v1/store/sync-control/report", payload)
            ?: return CloudResult.Failure("Belum dapat melaporkan status sinkronisasi.")
        return if (response.code == 200) CloudResult.Success(Unit) else response.toFailure()
    }

    /**
     * An empty list returns Success without a request. Unlike the optional fields, operation,
     * barcode, product_group_uuid, name and conversion_to_base are always sent as plain values.
     */
    fun submitStoreCatalog(
        items: List<StoreCatalogSyncMutation>
    ): CloudResult<List<StoreCatalogBatchItemResult>> {
        if (items.isEmpty()) return CloudResult.Success(emptyList())
        val payload = JSONObject().put("items", JSONArray().also { array ->
            items.forEach { item ->
                array.put(JSONObject().apply {
                    put("client_mutation_id", item.clientMutationId)
                    put("operation", item.operation)
                    put("barcode", item.barcode)
                    put("product_group_uuid", item.productGroupUuid)
                    putNullable("related_barcode", item.relatedBarcode)
                    putNullable("item_code", item.itemCode)
                    put("name", item.name)
                    putNullable("brand", item.brand)
                    putNullable("manufacturer", item.manufacturer)
                    putNullable("category", item.category)
                    putNullable("notes", item.notes)
                    putNullable("source", item.source)
                    putNullable("global_catalog_id", item.globalCatalogId)
                    putNullable("package_label", item.packageLabel)
                    putNullable("unit_code", item.unitCode)
                    putNullable("unit_dimension", item.unitDimension?.wireValue)
                    putNullable("base_unit", item.baseUnit)
                    put("conversion_to_base", item.conversionToBase)
                    putNullable("net_content_value", item.netContentValue)
                    putNullable("net_content_unit", item.netContentUnit)
                    putNullable("external_pos_id", item.externalPosId)
                })
            }
        })
        val response = authenticatedRequest(
            "POST",
            "/v1/store/catalog/batch",
            payload
        ) ?: return CloudResult.Failure("Belum dapat membuka ruang toko online.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            // A missing results array gives an empty list. The caller then has no per-item result
            // for any mutation and must treat them as unconfirmed.
            val array = JSONObject(response.body).optJSONArray("results") ?: JSONArray()
            CloudResult.Success(
                buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        val row = array.getJSONObject(index)
                        add(
                            StoreCatalogBatchItemResult(
                                clientMutationId = row.optString("client_mutation_id", ""),
                                ok = row.optBoolean("ok"),
                                status = clean(row.optString("status", "")),
                                storeProductId = row.takeIf { !it.isNull("store_product_id") }
                                    ?.getLong("store_product_id"),
                                message = clean(row.optString("message", ""))
                                    ?: clean(row.optString("error", ""))
                            )
                        )
                    }
                }
            )
        }.getOrElse {
            CloudResult.Failure("Respons sinkronisasi katalog toko tidak dapat dibaca.")
        }
    }

    /**
     * Downloads the whole store catalog page by page into one list. Any failed or unreadable page
     * discards what was already collected and returns a failure, so callers never receive a
     * partial catalog as success.
     */
    fun fetchStoreCatalog(limit: Int = 100_000): CloudResult<List<StoreCatalogRemoteItem>> {
        // A limit of 0 or less becomes 1, and anything above 100000 becomes 100000. Pages hold at
        // most 5000 rows, and the initial list capacity is capped at 8192 so a large limit does
        // not allocate up front.
        val target = limit.coerceIn(1, 100_000)
        val pageSize = minOf(5_000, target)
        val output = ArrayList<StoreCatalogRemoteItem>(minOf(target, 8_192))
        var offset = 0
        while (output.size < target) {
            // Asks only for what is still missing. For example, a limit of 12000 requests 5000,
            // 5000 and then 2000. If the third page returns 1500, the loop stops at 11500 rows.
            val currentLimit = minOf(pageSize, target - output.size)
            val response = authenticatedRequest(
                "GET",
                "/v1/store/catalog?limit=$currentLimit&offset=$offset",
                null
            ) ?: return CloudResult.Failure("Belum dapat terhubung ke katalog toko.")
            if (response.code != 200) return response.toFailure()
            val pageCount = runCatching {
                val root = JSONObject(response.body)
                // Any page that carries a store object also refreshes the cached snapshot, which
                // changes the data generation header for the following page requests.
                root.optJSONObject("store")?.let { installationStore.saveStoreSnapshot(parseStore(it)) }
                val rows = root.optJSONArray("items") ?: JSONArray()
                for (index in 0 until rows.length()) output += parseStoreCatalogItem(rows.getJSONObject(index))
                rows.length()
            }.getOrElse {
                // getOrElse is inline, so this return leaves fetchStoreCatalog itself, not just
                // the lambda.
                return CloudResult.Failure("Katalog gabungan toko tidak dapat dibaca.")
            }
            // A short page means the server has no more rows.
            if (pageCount < currentLimit) break
            // The offset moves by the rows actually received, not by the requested limit.
            offset += pageCount
        }
        return CloudResult.Success(output)
    }

    /**
     * Publishes POS comparison rows in three steps: open an import session, send batches of 400
     * rows, then finalize. The session UUID from the summary names the import on the server. Any
     * failure stops before finalize, so the server's earlier comparison data is not replaced.
     */
    fun publishStorePosCatalog(
        summary: PosCatalogImportSummary,
        items: List<PosCatalogImportRow>
    ): CloudResult<StorePosCatalogMeta> {
        // An empty import is refused here, so it cannot overwrite server data with nothing.
        if (items.isEmpty()) return CloudResult.Failure("Data pembanding katalog kosong.")
        val sessionId = summary.sessionUuid
        val start = JSONObject()
            .put("session_uuid", sessionId)
            .put("file_name", summary.fileName)
            .put("source_label", summary.sourceLabel)
            .put("total_rows", items.size)
            .put("imported_at_ms", summary.importedAt)
        val startResponse = authenticatedRequest(
            "POST",
            "/v1/store/pos/catalog/imports",
            start
        ) ?: return CloudResult.Failure(
            "Data pembanding tersimpan di HP, tetapi belum dapat dikirim ke ruang toko."
        )
        // Opening the session accepts any 2xx status.
        if (startResponse.code !in 200..299) return startResponse.toFailure()
        // If the start response cannot be parsed, started is null and the upload simply continues.
        // Only an explicit already_finalized status skips the batches.
        val started = runCatching { JSONObject(startResponse.body) }.getOrNull()
        if (started?.optString("status") == "already_finalized") {
            // A session that is already finalized returns its meta from the start response, so
            // publishing the same session again sends no rows.
            return parseStorePosCatalogMeta(startResponse.body)
        }
        var rejected = 0
        var accepted = 0
        // 1000 rows become chunks of 400, 400 and 200, sent in order. Counters add up across
        // chunks from each row's ok flag.
        items.chunked(400).forEach { chunk ->
            val path = "/v1/store/pos/catalog/imports/${encode(sessionId)}/batch"
            val payload = JSONObject().put("items", JSONArray().also { array ->
                chunk.forEach { item ->
                    array.put(JSONObject().apply {
                        put("barcode", item.barcode)
                        put("item_code", item.itemCode)
                        putNullable("name", item.name)
                        putNullable("brand", item.brand)
                        putNullable("manufacturer", item.manufacturer)
                        putNullable("category", item.category)
                        putNullable("unit", item.unit)
                        putNullable("external_pos_id", item.externalPosId)
                    })
                }
            })
            val response = authenticatedRequest("POST", path, payload)
                ?: return CloudResult.Failure(
                    "Pengiriman data pembanding terhenti. Data lokal tetap aman."
                )
            // Any non-200 batch aborts the publish, even after earlier chunks succeeded. The
            // session is then left unfinalized.
            if (response.code != 200) return response.toFailure()
            runCatching {
                val array = JSONObject(response.body).optJSONArray("results") ?: JSONArray()
                for (index in 0 until array.length()) {
                    if (array.getJSONObject(index).optBoolean("ok")) accepted++ else rejected++
                }
            }.getOrElse {
                return CloudResult.Failure(
                    "Respons sinkronisasi data pembanding tidak dapat dibaca."
                )
            }
        }
        // Only finalize when every row was accepted, so the previous server data stays intact otherwise.
        if (rejected > 0 || accepted != items.size) {
            // Also fails when the server returned fewer results than rows sent. For example, 1000
            // rows with 998 ok results and none rejected gives accepted 998, so the message
            // reports 0 rejected while still refusing to finalize.
            return CloudResult.Failure(
                "$rejected baris data pembanding ditolak. Data server sebelumnya tidak diubah."
            )
        }
        val finalized = authenticatedRequest(
            "POST",
            "/v1/store/pos/catalog/imports/${encode(sessionId)}/finalize",
            JSONObject()
        ) ?: return CloudResult.Failure(
            "Semua baris terkirim, tetapi sinkronisasi belum dapat diselesaikan."
        )
        // Only a 200 status on finalize counts as success. The meta then comes from the finalize
        // response body.
        if (finalized.code != 200) return finalized.toFailure()
        return parseStorePosCatalogMeta(finalized.body)
    }

    /**
     * Returns the server's revision and row count for the store's POS comparison data. A 200 body
     * is parsed by parseStorePosCatalogMeta.
     */
    fun fetchStorePosCatalogMeta(): CloudResult<StorePosCatalogMeta> {
        val response = authenticatedRequest("GET", "/v1/store/pos/catalog/meta", null)
            ?: return CloudResult.Failure("Belum dapat memeriksa data pembanding toko.")
        if (response.code != 200) return response.toFailure()
        return parseStorePosCatalogMeta(response.body)
    }

    /**
     * Reads the meta first and uses its row count as the exact number of rows to download. The
     * result is a failure when that count exceeds the limit, or when the rows received do not add
     * up to it.
     */
    fun fetchStorePosCatalog(limit: Int = 100_000): CloudResult<StorePosCatalogSnapshot> {
        // A meta failure is returned unchanged, so the caller sees the original message and
        // retryable flag.
        val expected = when (val meta = fetchStorePosCatalogMeta()) {
            is CloudResult.Success -> meta.value
            is CloudResult.Failure -> return meta
        }
        if (expected.rows > limit) {
            return CloudResult.Failure(
                "Data pembanding toko berisi ${expected.rows} barang dan melebihi batas sinkronisasi $limit."
            )
        }
        // Zero rows returns an empty snapshot at once, with no page requests.
        if (expected.rows == 0) {
            return CloudResult.Success(StorePosCatalogSnapshot(expected, emptyList()))
        }
        val rows = ArrayList<PosCatalogMapping>(expected.rows)
        var offset = 0
        while (rows.size < expected.rows) {
            val response = authenticatedRequest(
                "GET",
                "/v1/store/pos/catalog?limit=${minOf(5000, expected.rows - rows.size)}&offset=$offset",
                null
            ) ?: return CloudResult.Failure("Pengambilan data pembanding toko terhenti.")
            if (response.code != 200) return response.toFailure()
            val count = runCatching {
                val array = JSONObject(response.body).optJSONArray("items") ?: JSONArray()
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // session_uuid, barcode and item_code are required, and getString throws if
                    // any is missing, which fails the whole download. Other text fields pass
                    // through clean, and imported_at_ms defaults to 0.
                    rows += PosCatalogMapping(
                        sessionUuid = item.getString("session_uuid"),
                        barcode = item.getString("barcode"),
                        itemCode = item.getString("item_code"),
                        name = clean(item.optString("name", "")),
                        brand = clean(item.optString("brand", "")),
                        manufacturer = clean(item.optString("manufacturer", "")),
                        category = clean(item.optString("category", "")),
                        unit = clean(item.optString("unit", "")),
                        externalPosId = clean(item.optString("external_pos_id", "")),
                        importedAt = item.optLong("imported_at_ms", 0L)
                    )
                }
                array.length()
            }.getOrElse {
                return CloudResult.Failure("Data pembanding toko tidak dapat dibaca.")
            }
            // An empty page ends the loop even when fewer rows than expected have arrived. This
            // prevents an endless loop when the server holds fewer rows than the meta said.
            if (count == 0) break
            offset += count
        }
        // Catches rows added or removed between the meta call and the paging. It also catches
        // pages that returned more rows than requested.
        if (rows.size != expected.rows) {
            return CloudResult.Failure(
                "Data pembanding toko berubah saat disinkronkan. Coba sinkronkan kembali."
            )
        }
        return CloudResult.Success(StorePosCatalogSnapshot(expected, rows))
    }

    /**
     * Removes one import session by its URL-encoded UUID and returns the meta the server reports
     * afterwards.
     */
    fun deleteStorePosCatalogImport(sessionUuid: String): CloudResult<StorePosCatalogMeta> {
        val response = authenticatedRequest(
            "DELETE",
            "/v1/store/pos/catalog/imports/${encode(sessionUuid)}",
            null
        ) ?: return CloudResult.Failure("Belum dapat menghapus data pembanding dari ruang toko.")
        if (response.code != 200) return response.toFailure()
        return parseStorePosCatalogMeta(response.body)
    }

    /**
     * revision defaults to 0. rows defaults to 0 and is clamped, so a negative count from the
     * server becomes 0.
     */
    private fun parseStorePosCatalogMeta(body: String): CloudResult<StorePosCatalogMeta> {
        return runCatching {
            val root = JSONObject(body)
            CloudResult.Success(
                StorePosCatalogMeta(
                    revision = root.optLong("revision", 0L),
                    rows = root.optInt("rows", 0).coerceAtLeast(0)
                )
            )
        }.getOrElse { CloudResult.Failure("Status data pembanding toko tidak dapat dibaca.") }
    }

    /**
     * Uploads POS stock quantities as one snapshot in batches of 400, then finalizes. The previous
     * server snapshot is replaced only when every row was accepted. An empty list returns zero
     * stats at once without any request, which leaves the server's snapshot untouched.
     */
    fun importPosInventory(
        items: List<PosInventoryImportRow>
    ): CloudResult<PosInventoryImportOutcome> {
        if (items.isEmpty()) {
            return CloudResult.Success(
                PosInventoryImportOutcome(
                    0,
                    0,
                    PosInventoryImportStats(rows = 0, matched = 0, lastImportedAt = null)
                )
            )
        }

        // A new random id on each call ties this call's batches together. A retried import
        // therefore starts a fresh snapshot and never resumes an abandoned one.
        val snapshotId = UUID.randomUUID().toString()
        var rejected = 0
        var uploaded = 0
        items.chunked(400).forEach { chunk ->
            val payload = JSONObject()
                .put("snapshot_id", snapshotId)
                .put("items", JSONArray().also { array ->
                    chunk.forEach { item ->
                        array.put(JSONObject().apply {
                            put("barcode", item.barcode)
                            // system_quantity is always sent. The other fields use putNullable, so
                            // blank values go as JSON null.
                            put("system_quantity", item.systemQuantity)
                            putNullable("item_code", item.itemCode)
                            putNullable("external_pos_id", item.externalPosId)
                            putNullable("unit", item.unit)
                            putNullable("name", item.name)
                            putNullable("brand", item.brand)
                            putNullable("manufacturer", item.manufacturer)
                            putNullable("category", item.category)
                        })
                    }
                })
            val response = authenticatedRequest(
                "POST",
                "/v1/store/pos/inventory/snapshot/batch",
                payload
            ) ?: return CloudResult.Failure(
                "Belum dapat mengirim stok POS ke ruang toko. Data stok sebelumnya tetap aman."
            )
            // A non-200 batch stops the import. Rows already sent stay in an unfinalized snapshot
            // that this client never finalizes.
            if (response.code != 200) return response.toFailure()
            runCatching {
                val array = JSONObject(response.body).optJSONArray("results") ?: JSONArray()
                for (index in 0 until array.length()) {
                    if (array.getJSONObject(index).optBoolean("ok")) uploaded++ else rejected++
                }
            }.getOrElse {
                return CloudResult.Failure(
                    "Respons impor stok POS tidak dapat dibaca. Data stok sebelumnya tetap aman."
                )
            }
        }

        // A partial snapshot is never finalized, so the previous stock comparison stays in use.
        if (rejected > 0 || uploaded != items.size) {
            return CloudResult.Failure(
                "$rejected baris stok POS ditolak. Impor dibatalkan agar pembanding stok sebelumnya tidak terganti sebagian."
            )
        }

        val finalized = authenticatedRequest(
            "POST",
            "/v1/store/pos/inventory/snapshot/finalize",
            JSONObject().put("snapshot_id", snapshotId)
        ) ?: return CloudResult.Failure(
            "Snapshot sudah terkirim, tetapi belum dapat diselesaikan. Stok POS sebelumnya tetap dipakai."
        )
        // Only a 200 status finalizes. The stats come from result.stats in the response, and
        // missing objects fall back to zero counts.
        if (finalized.code != 200) return finalized.toFailure()
        return runCatching {
            val result = JSONObject(finalized.body).optJSONObject("result") ?: JSONObject()
            val stats = result.optJSONObject("stats") ?: JSONObject()
            CloudResult.Success(
                PosInventoryImportOutcome(
                    uploaded,
                    0,
                    PosInventoryImportStats(
                        rows = stats.optInt("rows", 0),
                        matched = stats.optInt("matched", 0),
                        lastImportedAt = clean(stats.optString("last_imported_at", ""))
                    )
                )
            )
        }.getOrElse {
            CloudResult.Failure(
                "Snapshot stok POS selesai, tetapi status ruang toko tidak dapat dibaca."
            )
        }
    }

    /**
     * Returns rows, matched and last import time for the current stock snapshot. A missing stats
     * object yields zeros and a null time rather than a failure.
     */
    fun fetchPosInventoryStats(): CloudResult<PosInventoryImportStats> {
        val response = authenticatedRequest("GET", "/v1/store/pos/inventory/stats", null)
            ?: return CloudResult.Failure("Belum dapat mengambil status stok POS.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val stats = JSONObject(response.body).optJSONObject("stats") ?: JSONObject()
            CloudResult.Success(
                PosInventoryImportStats(
                    rows = stats.optInt("rows", 0),
                    matched = stats.optInt("matched", 0),
                    lastImportedAt = clean(stats.optString("last_imported_at", ""))
                )
            )
        }.getOrElse { CloudResult.Failure("Status stok POS tidak dapat dibaca.") }
    }

    /**
     * Accepts any 2xx status. The response body is not read.
     */
    fun clearPosInventory(): CloudResult<Unit> {
        val response = authenticatedRequest(
            method = "POST",
            path = "/v1/store/pos/inventory/clear",
            payload = JSONObject()
        ) ?: return CloudResult.Failure("Belum dapat menghapus snapshot stok POS di ruang toko.")
        return if (response.code in 200..299) CloudResult.Success(Unit) else response.toFailure()
    }

    /**
     * Sends the client's own session UUID and name, and returns the session as the server stored
     * it. Any 2xx status is accepted.
     */
    fun createStocktake(session: StocktakeSession): CloudResult<StocktakeSession> {
        val response = authenticatedRequest(
            "POST",
            "/v1/store/stocktakes",
            JSONObject()
                .put("session_uuid", session.sessionUuid)
                .put("name", session.name)
        ) ?: return CloudResult.Failure("Belum dapat membuat sesi stok opname di ruang toko.")
        if (response.code !in 200..299) return response.toFailure()
        return runCatching {
            CloudResult.Success(
                parseStocktakeSession(JSONObject(response.body).getJSONObject("session"))
            )
        }.getOrElse { CloudResult.Failure("Sesi stok opname online tidak dapat dibaca.") }
    }

    /**
     * The status filter defaults to open and is encoded into the query string. A missing sessions
     * array gives an empty list.
     */
    fun fetchStocktakeSessions(status: String = "open"): CloudResult<List<StocktakeSession>> {
        val response = authenticatedRequest(
            "GET",
            "/v1/store/stocktakes?status=${encode(status)}",
            null
        ) ?: return CloudResult.Failure("Belum dapat mengambil sesi stok opname.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val array = JSONObject(response.body).optJSONArray("sessions") ?: JSONArray()
            CloudResult.Success(
                buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        add(parseStocktakeSession(array.getJSONObject(index)))
                    }
                }
            )
        }.getOrElse {
            CloudResult.Failure("Daftar stok opname tidak dapat dibaca.")
        }
    }

    /**
     * Sends all counts for one session in a single request, with no chunking. Results are matched
     * back by client_mutation_id. An empty list returns Success without a request.
     */
    fun submitStocktakeCounts(
        sessionUuid: String,
        items: List<StocktakeCountMutation>
    ): CloudResult<List<StocktakeCountBatchItemResult>> {
        if (items.isEmpty()) return CloudResult.Success(emptyList())
        val response = authenticatedRequest(
            "POST",
            "/v1/store/stocktakes/${encode(sessionUuid)}/counts/batch",
            JSONObject().put("counts", JSONArray().also { array ->
                items.forEach { item ->
                    array.put(JSONObject().apply {
                        put("client_mutation_id", item.clientMutationId)
                        put("barcode", item.barcode)
                        put("quantity", item.quantity)
                        putNullable("unit_code", item.unitCode)
                        put("conversion_to_base", item.conversionToBase)
                        putNullable("note", item.note)
                        put("counted_at", item.countedAt)
                    })
                }
            })
        ) ?: return CloudResult.Failure("Belum dapat menyinkronkan hitungan stok.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val array = JSONObject(response.body).optJSONArray("results") ?: JSONArray()
            CloudResult.Success(
                buildList(array.length()) {
                    for (index in 0 until array.length()) {
                        val row = array.getJSONObject(index)
                        add(
                            StocktakeCountBatchItemResult(
                                clientMutationId = row.optString("client_mutation_id", ""),
                                ok = row.optBoolean("ok"),
                                status = clean(row.optString("status", "")),
                                message = clean(row.optString("message", ""))
                                    ?: clean(row.optString("error", ""))
                            )
                        )
                    }
                }
            )
        }.getOrElse {
            CloudResult.Failure("Respons sinkronisasi stok opname tidak dapat dibaca.")
        }
    }

    /**
     * Returns the session and one line per product. store_product_id goes through nullableLong, so
     * 0 or a negative id becomes null. system_quantity and difference are null when missing or not
     * finite. physical_quantity defaults to 0.0.
     */
    fun fetchStocktakeSummary(sessionUuid: String): CloudResult<StocktakeSummary> {
        val response = authenticatedRequest(
            "GET",
            "/v1/store/stocktakes/${encode(sessionUuid)}/summary",
            null
        ) ?: return CloudResult.Failure("Belum dapat mengambil rekap stok opname.")
        if (response.code != 200) return response.toFailure()
        return runCatching {
            val root = JSONObject(response.body)
            val session = parseStocktakeSession(root.getJSONObject("session"))
            val array = root.optJSONArray("items") ?: JSONArray()
            CloudResult.Success(
                StocktakeSummary(
                    session = session,
                    items = buildList(array.length()) {
                        for (index in 0 until array.length()) {
                            val row = array.getJSONObject(index)
                            add(
                                StocktakeServerLine(
                                    storeProductId = row.nullableLong("store_product_id"),
                                    itemCode = clean(row.optString("item_code", "")),
                                    barcode = row.optString("barcode", ""),
                                    name = row.optString("name", ""),
                                    brand = clean(row.optString("brand", "")),
                                    baseUnit = clean(row.optString("base_unit", "")),
                                    physicalQuantity = row.optDouble("physical_quantity", 0.0),
                                    countEntries = row.optInt("count_entries", 0),
                                    deviceCount = row.optInt("device_count", 0),
                                    systemQuantity = row.nullableDouble("system_quantity"),
                                    difference = row.nullableDouble("difference")
                                )
                            )
                        }
                    }
                )
            )
        }.getOrElse { CloudResult.Failure("Rekap stok opname tidak dapat dibaca.") }
    }

    /**
     * The server's session state after closing is returned through the shared parser, which needs
     * a session object in the body.
     */
    fun closeStocktake(sessionUuid: String): CloudResult<StocktakeSession> {
        val response = authenticatedRequest(
            "POST",
            "/v1/store/stocktakes/${encode(sessionUuid)}/close",
            JSONObject()
        ) ?: return CloudResult.Failure("Belum dapat menutup sesi stok opname.")
        if (response.code != 200) return response.toFailure()
        return parseStocktakeSessionResponse(response.body, "Status sesi online tidak dapat dibaca.")
    }

    /**
     * Same flow as closeStocktake, against the reopen endpoint, with the same failure message when
     * the session cannot be read.
     */
    fun reopenStocktake(sessionUuid: String): CloudResult<StocktakeSession> {
        val response = authenticatedRequest(
            "POST",
            "/v1/store/stocktakes/${encode(sessionUuid)}/reopen",
            JSONObject()
        ) ?: return CloudResult.Failure("Belum dapat membuka kembali sesi stok opname.")
        if (response.code != 200) return response.toFailure()
        return parseStocktakeSessionResponse(response.body, "Status sesi online tidak dapat dibaca.")
    }

    /**
     * Shared by close and reopen. A missing session object makes getJSONObject throw, which
     * becomes the supplied failure message.
     */
    private fun parseStocktakeSessionResponse(
        body: String,
        failureMessage: String
    ): CloudResult<StocktakeSession> = runCatching {
        CloudResult.Success(parseStocktakeSession(JSONObject(body).getJSONObject("session")))
    }.getOrElse { CloudResult.Failure(failureMessage) }

    /**
     * Sends no token and no store generation header. It returns null only when the base URL is not
     * HTTPS. Network errors still come back as a 599 response from exchange.
     */
    private fun publicRequest(
        method: String,
        path: String,
        payload: JSONObject?
    ): HttpResponse? {
        if (!isSecureBaseUrl()) return null
        return open(URL("$baseUrl$path")).run {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            exchange(this, payload)
        }
    }

    /**
     * Returns null when there is no HTTPS URL or no token could be obtained, both before and after
     * a refresh. Any status other than 401, including 599, is returned as is. A second 401 after
     * the refresh is also returned, so callers map it through toFailure.
     */
    private fun authenticatedRequest(
        method: String,
        path: String,
        payload: JSONObject?
    ): HttpResponse? {
        if (!isSecureBaseUrl()) return null
        val token = ensureToken() ?: return null
        val response = rawRequest(method, path, payload, token)
        // For example, token A gets a 401. If the store still holds A, it is cleared, and
        // ensureToken registers afresh without a previous token. If another thread already saved
        // token B with a matching fingerprint, B is kept and the request is retried with B.
        if (response.code != 401) return response
        // Token was rejected: drop it unless another thread already replaced it, then retry once.
        synchronized(sessionLock) {
            if (installationStore.token() == token) installationStore.clearToken()
        }
        // If re-registration fails after the token was cleared, no previous token is left to fall
        // back on, so this returns null and the caller reports a session failure.
        val newToken = ensureToken() ?: return null
        return rawRequest(method, path, payload, newToken)
    }

    /**
     * Always sends the bearer token. It adds the cached snapshot's data generation as a header
     * only when a snapshot is cached, so the header is absent after clearLocalAccountSession.
     */
    private fun rawRequest(
        method: String,
        path: String,
        payload: JSONObject?,
        token: String
    ): HttpResponse {
        val connection = open(URL("$baseUrl$path")).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            installationStore.storeSnapshot()?.let { snapshot ->
                setRequestProperty(
                    "X-Store-Data-Generation",
                    snapshot.dataGeneration.toString()
                )
            }
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        return exchange(connection, payload)
    }

    /**
     * Writes the payload as UTF-8, then reads the status and body. Any exception, such as a
     * timeout, refused connection or unreadable stream, becomes status 599 with the exception
     * message or a fixed text as the body. The connection is disconnected on every path.
     */
    private fun exchange(connection: HttpURLConnection, payload: JSONObject?): HttpResponse {
        return try {
            if (payload != null) {
                connection.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }
            val code = connection.responseCode
            HttpResponse(code, readBody(connection, code))
        } catch (error: Exception) {
            // 599 lies inside the 500..599 range that callers treat as retryable. In the
            // non-English locale, toFailure shows this body as the message.
            HttpResponse(599, error.message ?: "Network error")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fast path without the lock: a saved token counts only when the saved fingerprint equals the
     * current one. Any change to app version, version code or device label therefore forces a new
     * registration on the next call.
     */
    private fun ensureToken(): String? {
        val fingerprint = registrationFingerprint()
        val cached = installationStore.token()?.takeIf { installationStore.registrationFingerprint() == fingerprint }
        if (cached != null) return cached

        synchronized(sessionLock) {
            // Checked again under the lock, because another thread may have registered while this
            // one waited.
            val lockedToken = installationStore.token()
                ?.takeIf { installationStore.registrationFingerprint() == fingerprint }
            if (lockedToken != null) return lockedToken
            // After an app update, the mismatched token is still sent as previous_access_token. If
            // registration fails, that old token is returned and used as is. A fresh install with
            // no token gets null.
            val previousToken = installationStore.token()
            // Keep the previous token if registration fails.
            return registerInstallation(fingerprint, previousToken) ?: previousToken
        }
    }

    /**
     * Only reached through ensureToken, whose callers check for HTTPS first. It sends the
     * installation id, its secret, app version and device label. On success it saves the token,
     * the current fingerprint and, when present, the store snapshot. Any failure returns null and
     * saves nothing.
     */
    private fun registerInstallation(
        fingerprint: String,
        previousToken: String? = installationStore.token()
    ): String? {
        val url = URL("$baseUrl/v1/installations/register")
        val payload = JSONObject()
            .put("installation_id", installationStore.installationId())
            .put("platform", "android")
            .put("package_name", "id.tellalio.app")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("app_version_code", BuildConfig.VERSION_CODE)
            .put("installation_secret", installationStore.installationSecret())
        if (!previousToken.isNullOrBlank()) {
            payload.put("previous_access_token", previousToken)
        }
        payload.put("device_name", deviceLabel())
        val body = payload.toString()

        return open(url).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            try {
                outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val code = responseCode
                val responseBody = readBody(this, code)
                // Returning from run still runs the finally block, so the connection is closed on
                // every early exit.
                if (code !in 200..299) return@run null
                val root = JSONObject(responseBody)
                if (!root.optBoolean("ok")) return@run null
                val accessToken = root.optString("access_token", "").trim()
                // A token without the expected prefix or shorter than 32 characters is treated as
                // a failed registration. Nothing is saved, and ensureToken falls back to the
                // previous token.
                if (!accessToken.startsWith("s2ci_") || accessToken.length < 32) {
                    return@run null
                }
                installationStore.saveToken(accessToken)
                installationStore.saveRegistrationFingerprint(fingerprint)
                // runCatching swallows a store object that cannot be parsed, so the token and
                // fingerprint stay saved even when the snapshot is unreadable.
                root.optJSONObject("store")?.runCatching {
                    installationStore.saveStoreSnapshot(parseStore(this))
                }
                accessToken
            } catch (_: Exception) {
                null
            } finally {
                disconnect()
            }
        }
    }

    /**
     * A body whose ok flag is false is a retryable error. A false found flag, a missing product
     * object, or a blank or literal null name all give NotFound, so a nameless record is never
     * returned as found.
     */
    private fun parseLookup(barcode: String, body: String): LookupResult {
        val root = JSONObject(body)
        if (!root.optBoolean("ok")) return error(barcode, "Respons katalog online tidak valid.", retryable = true)
        if (!root.optBoolean("found")) return LookupResult.NotFound(barcode, SOURCE)
        val product = root.optJSONObject("product")
            ?: return LookupResult.NotFound(barcode, SOURCE)
        val name = clean(product.optString("name", ""))
            ?: return LookupResult.NotFound(barcode, SOURCE)
        return LookupResult.Found(
            barcode = barcode,
            name = name,
            brand = clean(product.optString("brand", "")),
            manufacturer = clean(product.optString("manufacturer", "")),
            variant = clean(product.optString("variant", "")),
            category = clean(product.optString("category", "")),
            source = SOURCE,
            sourceLicense = clean(product.optString("source_license", "")),
            confidence = clean(product.optString("confidence", "")) ?: "catalog-data",
            globalCatalogId = product.nullableLong("catalog_product_id"),
            packageLabel = clean(product.optString("package_label", "")),
            unit = clean(product.optString("unit", "")),
            unitDimension = UnitDimension.fromWire(clean(product.optString("unit_dimension", ""))),
            baseUnit = clean(product.optString("base_unit", "")),
            conversionToBase = product.nullableDouble("conversion_to_base"),
            netContentValue = product.nullableDouble("net_content_value"),
            netContentUnit = clean(product.optString("net_content_unit", ""))
        )
    }

    /**
     * A false or missing ok flag is retryable, as is a body that cannot be parsed. Entries in
     * results that are not JSON objects are skipped, so the result list may be shorter than the
     * batch sent.
     */
    private fun parseContributionResponse(body: String): ContributionBatchOutcome {
        return try {
            val root = JSONObject(body)
            if (!root.optBoolean("ok")) {
                return ContributionBatchOutcome.RetryableFailure(
                    "Respons sinkronisasi tidak valid."
                )
            }
            val array = root.optJSONArray("results") ?: JSONArray()
            ContributionBatchOutcome.Success(buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        ContributionItemResult(
                            clientMutationId = item.optString("client_mutation_id", ""),
                            ok = item.optBoolean("ok"),
                            status = clean(item.optString("status", "")),
                            catalogVerificationStatus = clean(
                                item.optString("catalog_verification_status", "")
                            ),
                            error = clean(item.optString("error", "")),
                            message = clean(item.optString("message", ""))
                        )
                    )
                }
            })
        } catch (_: Throwable) {
            ContributionBatchOutcome.RetryableFailure("Respons sinkronisasi tidak dapat dibaca.")
        }
    }

    /**
     * All three nested objects are required, and a missing one throws into the catch. Counts
     * inside them default to 0.
     */
    private fun parseCatalogStats(body: String): ServerCatalogStatsOutcome {
        return try {
            val stats = JSONObject(body).optJSONObject("stats")
                ?: throw IllegalStateException("stats missing")
            val catalog = stats.optJSONObject("catalog_products")
                ?: throw IllegalStateException("products missing")
            val contributions = stats.optJSONObject("contributions")
                ?: throw IllegalStateException("contributions missing")
            ServerCatalogStatsOutcome.Success(
                ServerCatalogStats(
                    totalProducts = catalog.optInt("total", 0),
                    provisionalProducts = catalog.optInt("provisional", 0),
                    verifiedProducts = catalog.optInt("verified", 0),
                    disputedProducts = catalog.optInt("disputed", 0),
                    totalContributions = contributions.optInt("total", 0),
                    pendingContributions = contributions.optInt("pending", 0),
                    todayContributions = contributions.optInt("today", 0)
                )
            )
        } catch (_: Throwable) {
            ServerCatalogStatsOutcome.Failure("Statistik server tidak dapat dibaca.")
        }
    }

    /**
     * Wraps parseAccountSessionRoot so that any missing required field becomes a failure instead
     * of an exception.
     */
    private fun parseAccountSession(body: String): CloudResult<AccountSession> {
        return try {
            CloudResult.Success(parseAccountSessionRoot(JSONObject(body)))
        } catch (_: Throwable) {
            CloudResult.Failure("Respons akun tidak dapat dibaca.")
        }
    }

    /**
     * account_id and email are required. The account parts of the body default to an empty display
     * name, unverified email and the password provider.
     */
    private fun parseAccountSessionRoot(root: JSONObject): AccountSession {
        val account = root.getJSONObject("account")
        val profile = AccountProfile(
            accountId = account.getLong("account_id"),
            email = account.getString("email"),
            displayName = account.optString("display_name", ""),
            emailVerified = account.optBoolean("email_verified", false),
            authProvider = account.optString("auth_provider", "password")
        )
        val array = root.optJSONArray("stores") ?: JSONArray()
        // Each store needs store_id, store_uuid and name, or the whole session fails to parse.
        // max_devices and max_products are null when absent or JSON null, and are otherwise read
        // as integers.
        val stores = buildList(array.length()) {
            for (index in 0 until array.length()) {
                val row = array.getJSONObject(index)
                add(
                    AccountStoreChoice(
                        storeId = row.getLong("store_id"),
                        storeUuid = row.getString("store_uuid"),
                        name = row.getString("name"),
                        role = row.optString("role", "staff"),
                        activeDevices = row.optInt("active_devices", 0),
                        maxDevices = row.takeIf { !it.isNull("max_devices") }
                            ?.getInt("max_devices"),
                        plan = row.optString("plan", "none"),
                        productsUsed = row.optInt("products_used", 0),
                        maxProducts = row.takeIf { !it.isNull("max_products") }
                            ?.getInt("max_products")
                    )
                )
            }
        }
        return AccountSession(
            account = profile,
            stores = stores,
            verificationSent = if (root.has("verification_sent")) {
                root.optBoolean("verification_sent")
            } else {
                null
            },
            verificationDeliveryError = root.optString("verification_delivery_error", "")
                .ifBlank { null },
            googleNewAccount = root.optBoolean("google_new_account", false)
        )
    }

    /**
     * store_id, store_uuid and name are required, and getters throw without them. data_generation
     * defaults to 1 and active_devices to 1. The device and product limits are null when absent or
     * JSON null.
     */
    private fun parseStore(json: JSONObject): StoreSnapshot {
        return StoreSnapshot(
            storeId = json.getLong("store_id"),
            storeUuid = json.getString("store_uuid"),
            name = json.getString("name"),
            dataGeneration = json.optLong("data_generation", 1L),
            avatarVersion = json.optLong("avatar_version", 0L),
            status = json.optString("status", "active"),
            currentDeviceRole = json.optString("current_device_role", "staff"),
            activeDevices = json.optInt("active_devices", 1),
            maxDevices = json.takeIf { !it.isNull("max_devices") }?.getInt("max_devices"),
            plan = json.optString("plan", "none"),
            productsUsed = json.optInt("products_used", 0),
            maxProducts = json.takeIf { !it.isNull("max_products") }?.getInt("max_products")
        )
    }

    /**
     * Id, UUID, barcode and name are required. conversion_to_base defaults to 1.0.
     * global_catalog_id becomes null for missing, null or non-positive values.
     */
    private fun parseStoreCatalogItem(row: JSONObject): StoreCatalogRemoteItem =
        StoreCatalogRemoteItem(
            storeProductId = row.getLong("store_product_id"),
            storeProductUuid = row.getString("store_product_uuid"),
            globalCatalogId = row.nullableLong("global_catalog_id"),
            itemCode = clean(row.optString("item_code", "")),
            barcode = row.getString("barcode"),
            name = row.getString("name"),
            brand = clean(row.optString("brand", "")),
            manufacturer = clean(row.optString("manufacturer", "")),
            category = clean(row.optString("category", "")),
            notes = clean(row.optString("notes", "")),
            unitDimension = UnitDimension.fromWire(clean(row.optString("unit_dimension", ""))),
            baseUnit = clean(row.optString("base_unit", "")),
            packageLabel = clean(row.optString("package_label", "")),
            unitCode = clean(row.optString("unit_code", "")),
            conversionToBase = row.optDouble("conversion_to_base", 1.0),
            netContentValue = row.nullableDouble("net_content_value"),
            netContentUnit = clean(row.optString("net_content_unit", "")),
            externalPosId = clean(row.optString("external_pos_id", ""))
        )

    /**
     * A missing or unparseable opened_at becomes the current time through parseServerTime.
     * closed_at stays null when blank or the literal null, so an open session has no close time.
     */
    private fun parseStocktakeSession(row: JSONObject): StocktakeSession = StocktakeSession(
        sessionUuid = row.getString("session_uuid"),
        name = row.getString("name"),
        status = row.optString("status", "open"),
        openedAt = parseServerTime(row.optString("opened_at", "")),
        closedAt = clean(row.optString("closed_at", ""))?.let(::parseServerTime),
        countEntries = row.optInt("count_entries", 0),
        deviceCount = row.optInt("device_count", 0)
    )

    /**
     * Builds a failure from the response. The server error code is always passed on. The retryable
     * flag is set for 429 and for any status of 500 or above, which includes the synthetic 599.
     * The message is chosen by locale.
     */
    private fun HttpResponse.toFailure(): CloudResult.Failure {
        val detail = runCatching {
            // optString returns an empty string for a missing key, and takeIf then turns it into
            // null. A body that is not JSON, or has no error object, leaves both parts null.
            val error = JSONObject(body).optJSONObject("error") ?: return@runCatching null
            error.optString("code")?.takeIf(String::isNotBlank) to
                error.optString("message")?.takeIf(String::isNotBlank)
        }.getOrNull()
        val errorCode = detail?.first
        val serverMessage = detail?.second
        // In English, known error codes get fixed English text. In any other locale mapped is
        // always null, and the server's message is preferred instead.
        val english = AppLocaleManager.current(context) == AppLocaleManager.ENGLISH
        val mapped = if (english) {
            when (errorCode) {
                "invalid_account_email" -> "Invalid email address."
                "invalid_account_password" -> "Password must be at least 10 characters."
                "account_email_exists" -> "This email is already registered. Please sign in."
                "account_login_failed" -> "Email or password does not match."
                "account_google_identity_conflict" ->
                    "This account is already linked to a different Google identity."
                "account_google_link_required" ->
                    "This email already has a TellaLio account. Confirm your password once to link Google."
                "account_google_link_failed" -> "The TellaLio account password does not match."
                "google_login_disabled" -> "Google Sign-In is not enabled yet."
                "google_verification_unavailable" ->
                    "Google could not verify the sign-in session. Try again."
                "verification_resend_too_soon" ->
                    "Wait 60 seconds before requesting another code."
                "verification_code_invalid" -> "The verification code does not match."
                "verification_code_expired" ->
                    "The verification code has expired. Request a new code."
                "email_verification_required" -> "Verify your email before using this account."
                "store_product_limit_reached" -> "The store has reached its product limit."
                "store_device_limit_reached" -> "The store has reached its active-device limit."
                "password_reset_invalid" -> "The reset code is invalid or has expired."
                else -> null
            }
        } else {
            null
        }
        // The when branches are tested in order, so 599 gets its own network message before the
        // general 500..599 text.
        val fallback = if (english) {
            when (code) {
                401 -> "The app session needs to be refreshed."
                403 -> "Access to this feature is not active."
                404 -> "The requested store data was not found."
                409 -> "This request conflicts with the current data state."
                422 -> "The submitted data is not valid yet."
                429 -> "The server is temporarily limiting requests. Try again shortly."
                599 -> "The server cannot be reached."
                in 500..599 -> "The server is temporarily unavailable."
                else -> "The server returned HTTP $code."
            }
        } else {
            when (code) {
                401 -> "Sesi aplikasi perlu diperbarui."
                403 -> "Akses untuk fitur ini belum aktif."
                404 -> "Data tidak ditemukan di ruang toko."
                409 -> "Permintaan bertentangan dengan kondisi data saat ini."
                422 -> "Data yang dikirim belum valid."
                429 -> "Server sedang membatasi permintaan. Coba sebentar lagi."
                // In the non-English locale, a network error shows the exception message that
                // exchange stored as the body, unless it is blank.
                599 -> body.ifBlank { "Server tidak dapat dihubungi." }
                in 500..599 -> "Server sementara tidak tersedia."
                else -> "Server mengembalikan HTTP $code."
            }
        }
        // In English the server's own message is not shown, since it is not localized.
        return CloudResult.Failure(
            message = mapped ?: if (english) fallback else serverMessage ?: fallback,
            retryable = code == 429 || code >= 500,
            code = errorCode
        )
    }

    /**
     * Every connection, public or authenticated, gets the configured timeouts, caching turned off
     * and a User-Agent carrying the app version name.
     */
    private fun open(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection)
        .apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            useCaches = false
            setRequestProperty(
                "User-Agent",
                "TellaLio/${BuildConfig.VERSION_NAME}"
            )
        }

    @Throws(IOException::class)
    private fun readBody(connection: HttpURLConnection, code: Int): String {
        // Error statuses carry their body on the error stream, which may be null. That case yields
        // an empty body rather than an exception. The body is always decoded as UTF-8, whatever
        // the response's charset header says.
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        } ?: return ""
        return stream.bufferedReader(StandardCharsets.UTF_8).use(BufferedReader::readText)
    }

    /**
     * Blank text is sent as JSON null, like a real null, so the server never receives empty
     * strings for optional fields.
     */
    private fun JSONObject.putNullable(name: String, value: String?) {
        if (value.isNullOrBlank()) put(name, JSONObject.NULL) else put(name, value)
    }

    private fun JSONObject.putNullable(name: String, value: Long?) {
        if (value == null) put(name, JSONObject.NULL) else put(name, value)
    }

    private fun JSONObject.putNullable(name: String, value: Double?) {
        if (value == null) put(name, JSONObject.NULL) else put(name, value)
    }

    /**
     * Changes the given object and returns it. legal_accepted always reflects the local
     * preference. The version, app version and locale fields are added only when the stored
     * acceptance is current.
     */
    private fun applyCurrentLegalAcceptance(payload: JSONObject): JSONObject {
        val legalCurrent = AppPreferences(context).isLegalCurrent()
        payload.put("legal_accepted", legalCurrent)
        if (legalCurrent) {
            payload
                .put("terms_version", AppPreferences.LEGAL_BUNDLE_VERSION)
                .put("privacy_version", AppPreferences.LEGAL_BUNDLE_VERSION)
                .put(
                    "catalog_contribution_version",
                    AppPreferences.LEGAL_BUNDLE_VERSION
                )
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("locale", AppLocaleManager.current(context))
        }
        return payload
    }

    /**
     * Trims the text and treats empty text and the literal text null as absent. optString yields
     * that literal text for a JSON null value, so the check is needed.
     */
    private fun clean(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Missing keys, JSON null and non-positive numbers all become null. For example,
     * store_product_id 0 gives null, and so does a non-numeric string, because optLong then
     * returns 0.
     */
    private fun JSONObject.nullableLong(key: String): Long? {
        if (!has(key) || isNull(key)) return null
        return optLong(key).takeIf { it > 0L }
    }

    /**
     * Missing keys and JSON null give null. optDouble returns NaN for non-numeric values, and
     * isFinite turns NaN or infinity into null.
     */
    private fun JSONObject.nullableDouble(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        return optDouble(key).takeIf { it.isFinite() }
    }

    /**
     * Tries the patterns in order with strict parsing in UTC: a numeric offset, a literal Z
     * suffix, then a space-separated form read as UTC. The first match wins. Empty or unmatched
     * text falls back to the current time instead of failing.
     */
    private fun parseServerTime(value: String): Long {
        val source = value.trim()
        if (source.isEmpty()) return System.currentTimeMillis()
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss"
        )
        patterns.forEach { pattern ->
            runCatching {
                // A new formatter for each attempt, so no SimpleDateFormat instance is shared
                // between threads.
                SimpleDateFormat(pattern, Locale.US)
                    .apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    .parse(source)
                    ?.time
            }.getOrNull()?.let { return it }
        }
        return System.currentTimeMillis()
    }

    /**
     * Form encoding for path segments and query values. A space becomes a plus sign and a slash
     * becomes %2F.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * A plain case-sensitive prefix test. An upper-case scheme would count as insecure.
     */
    private fun isSecureBaseUrl(): Boolean = baseUrl.startsWith("https://")

    /**
     * Manufacturer and model are trimmed, blanks are dropped and duplicates removed. If the
     * manufacturer is X and the model is also X, the label is "X · Release". With nothing left it
     * becomes "Android". The result is cut to 120 characters.
     */
    private fun deviceLabel(): String {
        val device = listOf(Build.MANUFACTURER, Build.MODEL)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android" }
        return "$device · Release".take(120)
    }

    /**
     * The parts are joined with a pipe. Changing the contract constant, the version name or code,
     * or the device label changes the fingerprint, and ensureToken then registers again.
     */
    private fun registrationFingerprint(): String = listOf(
        REGISTRATION_CONTRACT,
        "id.tellalio.app",
        BuildConfig.VERSION_NAME,
        BuildConfig.VERSION_CODE.toString(),
        deviceLabel()
    ).joinToString("|")

    /**
     * Retryable, because a missing session is expected to clear once registration succeeds.
     */
    private fun registrationError(barcode: String): LookupResult.Error = error(
        barcode = barcode,
        message = "Belum dapat membuka sesi layanan online. Barcode tetap tersimpan lokal.",
        retryable = true
    )

    /**
     * Tags every lookup error with the same source label used for Found and NotFound results.
     */
    private fun error(
        barcode: String,
        message: String,
        retryable: Boolean
    ): LookupResult.Error = LookupResult.Error(barcode, SOURCE, message, retryable)

    /**
     * The code may be a real HTTP status or the synthetic 599. The body is the response text, the
     * error stream text, an empty string, or an exception message.
     */
    private data class HttpResponse(val code: Int, val body: String)

    companion object {
        const val SOURCE = "TellaLio Catalog"
        // Part of registrationFingerprint. Changing it forces every installation to register again
        // on its next request.
        private const val REGISTRATION_CONTRACT = "registration-v3"
    }
}
