/*
 * Defines the Room row for one catalog change tied to a barcode and, optionally, an existing
 * product id, along with its sync bookkeeping. The product columns hold the change itself. The
 * state, attemptCount, nextAttemptAt, lastError and server columns record delivery attempts and
 * their outcome, and syncedAt stays null until something sets it.
 */
package id.tellalio.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique client_mutation_id index makes an insert of a second row with the same id fail,
 * unless the insert replaces or ignores conflicts. The composite indexes serve lookups by state
 * with next_attempt_at, and by barcode with state.
 */
@Entity(
    tableName = "catalog_sync_mutations",
    indices = [
        Index(value = ["client_mutation_id"], unique = true),
        Index(value = ["state", "next_attempt_at"]),
        Index(value = ["barcode", "state"]),
    ],
)
/**
 * An id of 0 lets Room assign the key on insert. createdAt and updatedAt take the clock time when
 * the object is built, and copy() keeps them unless they are passed in.
 */
data class CatalogSyncMutation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "client_mutation_id") val clientMutationId: String,
    @ColumnInfo(name = "product_id") val productId: Long?,
    val barcode: String,
    @ColumnInfo(name = "mutation_type") val mutationType: CatalogMutationType,
    val name: String,
    val brand: String?,
    val manufacturer: String?,
    val variant: String?,
    val category: String?,
    val unit: String?,
    @ColumnInfo(name = "package_label") val packageLabel: String?,
    @ColumnInfo(name = "unit_dimension") val unitDimension: UnitDimension?,
    @ColumnInfo(name = "base_unit") val baseUnit: String?,
    @ColumnInfo(name = "conversion_to_base") val conversionToBase: Double?,
    @ColumnInfo(name = "net_content_value") val netContentValue: Double?,
    @ColumnInfo(name = "net_content_unit") val netContentUnit: String?,
    @ColumnInfo(name = "local_source") val localSource: String?,
    @ColumnInfo(name = "local_confidence") val localConfidence: String?,
    @ColumnInfo(name = "source_license") val sourceLicense: String?,
    @ColumnInfo(name = "evidence_present") val evidencePresent: Boolean,
    val state: CatalogSyncState = CatalogSyncState.PENDING,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "next_attempt_at") val nextAttemptAt: Long = 0L,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "server_status") val serverStatus: String? = null,
    @ColumnInfo(name = "server_product_status") val serverProductStatus: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "synced_at") val syncedAt: Long? = null,
)
