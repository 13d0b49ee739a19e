/*
 * Wraps a private shared-preferences file, the same one AppLocaleManager uses for the language
 * tag, in typed properties. Each getter falls back to a built-in default when its key is missing,
 * so a fresh install reads every setting at its default. Setters write through apply, which
 * updates memory at once and disk later. Before storing, setters clamp numbers at zero, trim or
 * cap text, and turn closed-set strings outside their allowed values into a sentinel. The primary
 * POS value is paired with an explicit-choice flag, and legal acceptance is judged by comparing a
 * stored version against a constant.
 */
package id.tellalio.app.util

import android.content.Context
import android.content.SharedPreferences
import id.tellalio.app.scan.ScannerSensitivity

/** Lightweight SharedPreferences-backed settings. */
class AppPreferences(context: Context) {
    /**
     * Taking applicationContext means this instance keeps no reference to the passed-in context,
     * such as an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** Play a short confirmation sound after a successful scan. */
    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND, value).apply()

    /** Vibrate briefly after a successful scan. */
    var vibrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATION, true)
        set(value) = prefs.edit().putBoolean(KEY_VIBRATION, value).apply()

    /** Scan detection sensitivity preference. */
    var scannerSensitivity: ScannerSensitivity
        get() = ScannerSensitivity.fromWireValue(prefs.getString(KEY_SCANNER_SENSITIVITY, null))
        set(value) = prefs.edit().putString(KEY_SCANNER_SENSITIVITY, value.wireValue).apply()

    /** Prefix that marks a barcode as a variable-weight code (e.g. "22"). */
    var variableWeightPrefix: String
        get() = prefs.getString(KEY_VW_PREFIX, "") ?: ""
        set(value) = prefs.edit().putString(KEY_VW_PREFIX, value.trim()).apply()

    /** Default unit name applied to new products. */
    var defaultUnit: String
        get() = prefs.getString(KEY_DEFAULT_UNIT, "pcs") ?: "pcs"
        set(value) = prefs.edit().putString(KEY_DEFAULT_UNIT, value.trim().ifBlank { "pcs" }).apply()

    /** Optional initial stock seed for new products; never negative. */
    var defaultInitialStock: Float
        get() = prefs.getFloat(KEY_DEFAULT_INITIAL_STOCK, 1000f)
        set(value) = prefs.edit().putFloat(KEY_DEFAULT_INITIAL_STOCK, value.coerceAtLeast(0f)).apply()

    /** User explicitly enabled the optional initial-stock carrier. Default OFF. */
    var defaultInitialStockEnabled: Boolean
        get() = prefs.getBoolean(KEY_DEFAULT_INITIAL_STOCK_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_DEFAULT_INITIAL_STOCK_ENABLED, value).apply()

    /** Optional minimum stock seed for new products; never negative. */
    var defaultMinimumStock: Float
        get() = prefs.getFloat(KEY_DEFAULT_MINIMUM_STOCK, 5f)
        set(value) = prefs.edit().putFloat(KEY_DEFAULT_MINIMUM_STOCK, value.coerceAtLeast(0f)).apply()

    /** User explicitly enabled the optional minimum-stock carrier. Default OFF. */
    var defaultMinimumStockEnabled: Boolean
        get() = prefs.getBoolean(KEY_DEFAULT_MINIMUM_STOCK_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_DEFAULT_MINIMUM_STOCK_ENABLED, value).apply()

    /** Default Auto mode for stock opname. */
    var stocktakeAutoMode: Boolean
        get() = prefs.getBoolean(KEY_STOCKTAKE_AUTO_MODE, true)
        set(value) = prefs.edit().putBoolean(KEY_STOCKTAKE_AUTO_MODE, value).apply()

    /** Warehouse code used when stock is initialized with the product. */
    var defaultWarehouseCode: String
        get() = prefs.getString(KEY_DEFAULT_WAREHOUSE_CODE, "UTM") ?: "UTM"
        set(value) = prefs.edit().putString(KEY_DEFAULT_WAREHOUSE_CODE, value.trim()).apply()

    /** Store-specific primary selling workflow; setting it marks the choice as explicit. */
    var primaryPos: String
        get() = prefs.getString(KEY_PRIMARY_POS, "Universal") ?: "Universal"
        set(value) = prefs.edit().putString(KEY_PRIMARY_POS, value).putBoolean(KEY_PRIMARY_POS_EXPLICIT, true).apply()

    /**
     * True only after primaryPos has been set since the last clearPrimaryPosPreference; primaryPos
     * alone cannot tell, because it returns "Universal" both when unset and when set to that
     * value.
     */
    val hasPrimaryPosPreference: Boolean
        get() = prefs.getBoolean(KEY_PRIMARY_POS_EXPLICIT, false)

    /**
     * Removes both keys in one edit so the value and its flag never disagree; afterwards
     * primaryPos reads "Universal" and hasPrimaryPosPreference reads false.
     */
    fun clearPrimaryPosPreference() {
        prefs.edit().remove(KEY_PRIMARY_POS).remove(KEY_PRIMARY_POS_EXPLICIT).apply()
    }

    /**
     * Holds "all_devices", "this_device" or "unset", and the getter returns "unset" when nothing
     * is stored.
     */
    var exportSourcePreference: String
        get() = prefs.getString(KEY_EXPORT_SOURCE, "unset") ?: "unset"
        set(value) {
            // Any other input, including different casing such as "This_Device", is stored as
            // "unset", which also overwrites an earlier valid choice.
            prefs.edit().putString(
                KEY_EXPORT_SOURCE,
                value.takeIf { it == "all_devices" || it == "this_device" } ?: "unset",
            ).apply()
        }

    /**
     * Holds "uses_pos", "no_pos" or "unknown", and reads "unknown" when nothing is stored.
     */
    var storeWorkflowChoice: String
        get() = prefs.getString(KEY_STORE_WORKFLOW_CHOICE, "unknown") ?: "unknown"
        set(value) {
            // An unrecognised string is written as "unknown" rather than ignored, so it replaces a
            // previous answer.
            prefs.edit().putString(
                KEY_STORE_WORKFLOW_CHOICE,
                value.takeIf { it == "uses_pos" || it == "no_pos" } ?: "unknown",
            ).apply()
        }

    /** Explicit owner opt-out. Defaults to on. */
    var autoSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SYNC_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_SYNC_ENABLED, value).apply()

    /**
     * Off by default; this class stores it independently of autoSyncEnabled.
     */
    var wifiOnlySync: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY_SYNC, false)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY_SYNC, value).apply()

    /**
     * Off by default and stored as given.
     */
    var posSnapshotSyncPending: Boolean
        get() = prefs.getBoolean(KEY_POS_SNAPSHOT_SYNC_PENDING, false)
        set(value) = prefs.edit().putBoolean(KEY_POS_SNAPSHOT_SYNC_PENDING, value).apply()

    /**
     * Negative values are clamped to 0, the same value returned when unset, so a stored negative
     * and a missing value read alike.
     */
    var posSnapshotNextAttemptAt: Long
        get() = prefs.getLong(KEY_POS_SNAPSHOT_NEXT_ATTEMPT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_POS_SNAPSHOT_NEXT_ATTEMPT_AT, value.coerceAtLeast(0L)).apply()

    /**
     * Names longer than 240 characters keep only their first 240; an unset value reads as an empty
     * string.
     */
    var lastStockImportFileName: String
        get() = prefs.getString(KEY_LAST_STOCK_IMPORT_FILE_NAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_STOCK_IMPORT_FILE_NAME, value.take(240)).apply()

    /**
     * Clamped at 0 like posSnapshotNextAttemptAt, and 0 when unset.
     */
    var lastStockImportAt: Long
        get() = prefs.getLong(KEY_LAST_STOCK_IMPORT_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_STOCK_IMPORT_AT, value.coerceAtLeast(0L)).apply()

    /**
     * Stored trimmed, so " abc " reads back as "abc"; empty when unset.
     */
    var posCatalogStoreUuid: String
        get() = prefs.getString(KEY_POS_CATALOG_STORE_UUID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_POS_CATALOG_STORE_UUID, value.trim()).apply()

    /**
     * Reads -1 when unset; unlike the other Long fields, the setter stores any value, negatives
     * included.
     */
    var posCatalogRevision: Long
        get() = prefs.getLong(KEY_POS_CATALOG_REVISION, -1L)
        set(value) = prefs.edit().putLong(KEY_POS_CATALOG_REVISION, value).apply()

    /** Whether a review is still required after a backup restore. */
    var restoreReviewRequired: Boolean
        get() = prefs.getBoolean(KEY_RESTORE_REVIEW_REQUIRED, false)
        set(value) = prefs.edit().putBoolean(KEY_RESTORE_REVIEW_REQUIRED, value).apply()

    /** Whether the owner accepted the export safety warning. */
    var exportSafetyWarningAccepted: Boolean
        get() = prefs.getBoolean(KEY_EXPORT_SAFETY_WARNING_ACCEPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_EXPORT_SAFETY_WARNING_ACCEPTED, value).apply()

    /**
     * Stored verbatim and empty when unset, so isLegalCurrent is false until a version is written.
     */
    var legalAcceptedBundleVersion: String
        get() = prefs.getString(KEY_LEGAL_ACCEPTED_BUNDLE_VERSION, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LEGAL_ACCEPTED_BUNDLE_VERSION, value).apply()

    /**
     * Independent flag; writing legalAcceptedBundleVersion does not change it.
     */
    var legalAcceptancePending: Boolean
        get() = prefs.getBoolean(KEY_LEGAL_ACCEPTANCE_PENDING, false)
        set(value) = prefs.edit().putBoolean(KEY_LEGAL_ACCEPTANCE_PENDING, value).apply()

    /**
     * Exact string comparison with LEGAL_BUNDLE_VERSION, so changing that constant makes every
     * earlier acceptance read as not current.
     */
    fun isLegalCurrent(): Boolean =
        legalAcceptedBundleVersion == LEGAL_BUNDLE_VERSION

    /**
     * The key strings are the stored identifiers; renaming one leaves existing values unreachable,
     * and its getter then returns the default.
     */
    companion object {
        const val LEGAL_BUNDLE_VERSION = "2026-08-25.1"
        /**
         * Equals AppLocaleManager's PREFS, so both share one file, and a new key here must not
         * reuse "language_tag".
         */
        private const val NAME = "tellalio_settings"
        private const val KEY_SOUND = "sound_enabled"
        private const val KEY_VIBRATION = "vibration_enabled"
        private const val KEY_SCANNER_SENSITIVITY = "scanner_sensitivity"
        private const val KEY_VW_PREFIX = "variable_weight_prefix"
        private const val KEY_DEFAULT_UNIT = "default_unit"
        private const val KEY_DEFAULT_INITIAL_STOCK = "default_initial_stock"
        private const val KEY_DEFAULT_INITIAL_STOCK_ENABLED = "default_initial_stock_enabled"
        private const val KEY_DEFAULT_MINIMUM_STOCK = "default_minimum_stock"
        private const val KEY_DEFAULT_MINIMUM_STOCK_ENABLED = "default_minimum_stock_enabled"
        private const val KEY_STOCKTAKE_AUTO_MODE = "stocktake_auto_mode"
        private const val KEY_DEFAULT_WAREHOUSE_CODE = "default_warehouse_code"
        private const val KEY_PRIMARY_POS = "primary_pos"
        private const val KEY_PRIMARY_POS_EXPLICIT = "primary_pos_explicit"
        private const val KEY_EXPORT_SOURCE = "export_source"
        private const val KEY_STORE_WORKFLOW_CHOICE = "store_workflow_choice"
        private const val KEY_AUTO_SYNC_ENABLED = "auto_sync_enabled"
        private const val KEY_WIFI_ONLY_SYNC = "wifi_only_sync"
        private const val KEY_POS_SNAPSHOT_SYNC_PENDING = "pos_snapshot_sync_pending"
        private const val KEY_POS_SNAPSHOT_NEXT_ATTEMPT_AT = "pos_snapshot_next_attempt_at"
        private const val KEY_LAST_STOCK_IMPORT_FILE_NAME = "last_stock_import_file_name"
        private const val KEY_LAST_STOCK_IMPORT_AT = "last_stock_import_at"
        private const val KEY_POS_CATALOG_STORE_UUID = "pos_catalog_store_uuid"
        private const val KEY_POS_CATALOG_REVISION = "pos_catalog_revision"
        private const val KEY_RESTORE_REVIEW_REQUIRED = "restore_review_required"
        private const val KEY_EXPORT_SAFETY_WARNING_ACCEPTED = "export_safety_warning_accepted"
        private const val KEY_LEGAL_ACCEPTED_BUNDLE_VERSION = "legal_accepted_bundle_version"
        private const val KEY_LEGAL_ACCEPTANCE_PENDING = "legal_acceptance_pending"
    }
}
