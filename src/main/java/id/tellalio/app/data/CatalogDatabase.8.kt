package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class CatalogDatabase private constructor(
    context: Context
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    private fun retryQueueNow(table: String) {
        val values = ContentValues().apply {
            put(COLUMN_STATE, "PENDING")
            put(COLUMN_NEXT_ATTEMPT_AT, 0L)
            putNull(COLUMN_LAST_ERROR)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }
        // Only rows in FAILED are reset. A next_attempt_at of 0 makes them due at once, and the
        // old error is cleared. Rows in any other state are left as they are.
        writableDatabase.update(table, values, "$COLUMN_STATE = 'FAILED'", null)
    }

    /**
     * Runs a full WAL checkpoint so that committed writes are copied into the main database file.
     */
    fun checkpoint() {
        writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
    }

    /**
     * Passing includeId = false leaves the id column out of the values entirely.
     */
    private fun Product.toValues(includeId: Boolean = true): ContentValues = ContentValues().apply {
        if (includeId) put(COLUMN_ID, id)
        put(COLUMN_BARCODE, barcode)
        // Text fields are trimmed, and a blank result is stored as NULL. For example, "  " becomes
        // NULL and " Tea " becomes "Tea". sourceLicense and globalCatalogId are stored exactly as
        // given.
        putNullable(COLUMN_ITEM_CODE, itemCode?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_NAME, name?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_BRAND, brand?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_MANUFACTURER, manufacturer?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_VARIANT, variant?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_CATEGORY, category?.trim()?.takeIf(String::isNotBlank))
        put(COLUMN_SOURCE, source)
        putNullable(COLUMN_SOURCE_LICENSE, sourceLicense)
        put(COLUMN_CONFIDENCE, confidence)
        put(COLUMN_STATUS, status.name)
        putNullable(COLUMN_PURCHASE_PRICE, purchasePrice)
        putNullable(COLUMN_SALE_PRICE, salePrice)
        putNullable(COLUMN_STOCK, stock)
        putNullable(COLUMN_STOCK_MINIMUM, minimumStock)
        putNullable(COLUMN_UNIT, unit?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_NOTES, notes?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_EVIDENCE_PHOTO_PATH, evidencePhotoPath?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_GLOBAL_CATALOG_ID, globalCatalogId)
        put(COLUMN_PRODUCT_GROUP_UUID, productGroupUuid)
        putNullable(COLUMN_RELATED_BARCODE, relatedBarcode?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_PACKAGE_LABEL, packageLabel?.trim()?.takeIf(String::isNotBlank))
        putNullable(COLUMN_UNIT_DIMENSION, unitDimension?.wireValue)
        // Unit strings are also lowercased with Locale.ROOT, so "KG " is stored as "kg" whatever
        // the device locale is.
        putNullable(COLUMN_BASE_UNIT, baseUnit?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf(String::isNotBlank))
        put(COLUMN_CONVERSION_TO_BASE, conversionToBase)
        putNullable(COLUMN_NET_CONTENT_VALUE, netContentValue)
        putNullable(COLUMN_NET_CONTENT_UNIT, netContentUnit?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf(String::isNotBlank))
        putNullable(COLUMN_EXTERNAL_POS_ID, externalPosId?.trim()?.takeIf(String::isNotBlank))
        put(COLUMN_CREATED_AT, createdAt)
        put(COLUMN_UPDATED_AT, updatedAt)
    }

    /**
     * barcode, source, confidence and status must be non-null, or the !! throws. status must match
     * a ProductStatus name exactly, or valueOf throws. The newer columns are read through the
     * *Optional helpers, so cursors without them still map. In that case conversionToBase defaults
     * to 1.0, and a missing productGroupUuid gets a fresh random value on every read.
     */
    private fun Cursor.toProduct(): Product = Product(
        id = long(COLUMN_ID),
        barcode = string(COLUMN_BARCODE)!!,
        itemCode = string(COLUMN_ITEM_CODE),
        name = string(COLUMN_NAME),
        brand = string(COLUMN_BRAND),
        manufacturer = string(COLUMN_MANUFACTURER),
        variant = string(COLUMN_VARIANT),
        category = string(COLUMN_CATEGORY),
        source = string(COLUMN_SOURCE)!!,
        sourceLicense = string(COLUMN_SOURCE_LICENSE),
        confidence = string(COLUMN_CONFIDENCE)!!,
        status = ProductStatus.valueOf(string(COLUMN_STATUS)!!),
        purchasePrice = nullableDouble(COLUMN_PURCHASE_PRICE),
        salePrice = nullableDouble(COLUMN_SALE_PRICE),
        stock = nullableDouble(COLUMN_STOCK),
        minimumStock = nullableDouble(COLUMN_STOCK_MINIMUM),
        unit = string(COLUMN_UNIT),
        notes = string(COLUMN_NOTES),
        evidencePhotoPath = string(COLUMN_EVIDENCE_PHOTO_PATH),
        globalCatalogId = nullableLongOptional(COLUMN_GLOBAL_CATALOG_ID),
        productGroupUuid = stringOptional(COLUMN_PRODUCT_GROUP_UUID) ?: java.util.UUID.randomUUID().toString(),
        relatedBarcode = stringOptional(COLUMN_RELATED_BARCODE),
        packageLabel = stringOptional(COLUMN_PACKAGE_LABEL),
        unitDimension = UnitDimension.fromWire(stringOptional(COLUMN_UNIT_DIMENSION)),
        baseUnit = stringOptional(COLUMN_BASE_UNIT),
        conversionToBase = nullableDoubleOptional(COLUMN_CONVERSION_TO_BASE) ?: 1.0,
        netContentValue = nullableDoubleOptional(COLUMN_NET_CONTENT_VALUE),
        netContentUnit = stringOptional(COLUMN_NET_CONTENT_UNIT),
        externalPosId = stringOptional(COLUMN_EXTERNAL_POS_ID),
        createdAt = long(COLUMN_CREATED_AT),
        updatedAt = long(COLUMN_UPDATED_AT)
    )

    // Reads one row of an imported POS inventory snapshot.
    private fun Cursor.toPosInventorySnapshotRow(): PosInventorySnapshotRow =
        PosInventorySnapshotRow(
            barcode = string("barcode")!!,
            systemQuantity = getDouble(getColumnIndexOrThrow("system_quantity")),
            itemCode = stringOptional("item_code"),
            externalPosId = stringOptional("external_pos_id"),
            unit = stringOptional("unit"),
            importedAt = long("imported_at")
        )

    private fun Cursor.index(name: String): Int = getColumnIndexOrThrow(name)
    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
     * cursor.
     */
    private fun Cursor.string(name: String): String? = if (isNull(index(name))) null else getString(index(name))
    private fun Cursor.long(name: String): Long = getLong(index(name))
    private fun Cursor.int(name: String): Int = getInt(index(name))
    private fun Cursor.nullableDouble(name: String): Double? = if (isNull(index(name))) null else getDouble(index(name))

    // Columns that are missing from the cursor read as null.
    private fun Cursor.stringOptional(name: String): String? {
        // getColumnIndex returns -1 for an absent column. That case is treated the same as a NULL
        // value.
        val idx = getColumnIndex(name)
        return if (idx < 0 || isNull(idx)) null else getString(idx)
    }

    private fun Cursor.nullableDoubleOptional(name: String): Double? {
        val idx = getColumnIndex(name)
        return if (idx < 0 || isNull(idx)) null else getDouble(idx)
    }

    private fun Cursor.nullableLongOptional(name: String): Long? {
        val idx = getColumnIndex(name)
        return if (idx < 0 || isNull(idx)) null else getLong(idx)
    }

    /**
     * An explicit putNull makes an update clear the column. If the key were left out, the old
     * value would remain.
     */
    private fun ContentValues.putNullable(key: String, value: String?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putNullable(key: String, value: Double?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putNullable(key: String, value: Long?) {
        if (value == null) putNull(key) else put(key, value)
    }

    /**
     * If the query returns no row, the result is 0, which cannot be told apart from a real 0.
     */
    private fun SQLiteDatabase.scalarInt(sql: String): Int =
        rawQuery(sql, null).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    private fun SQLiteDatabase.scalarInt(sql: String, args: Array<String>): Int =
        rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    private fun SQLiteDatabase.scalarLong(sql: String): Long =
        rawQuery(sql, null).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    companion object {
        const val DATABASE_NAME = "tellalio.db"
        /**
         * Raising this number makes SQLiteOpenHelper run onUpgrade the next time the database is
         * opened.
         */
        const val DATABASE_VERSION = 3
        const val COLUMN_ID = "id"
        const val COLUMN_BARCODE = "barcode"
        const val COLUMN_ITEM_CODE = "item_code"
        const val COLUMN_NAME = "name"
        const val COLUMN_BRAND = "brand"
        const val COLUMN_MANUFACTURER = "manufacturer"
        const val COLUMN_VARIANT = "variant"
        const val COLUMN_CATEGORY = "category"
        const val COLUMN_SOURCE = "source"
        const val COLUMN_SOURCE_LICENSE = "source_license"
        const val COLUMN_CONFIDENCE = "confidence"
        const val COLUMN_STATUS = "status"
        const val COLUMN_PURCHASE_PRICE = "purchase_price"
        const val COLUMN_SALE_PRICE = "sale_price"
        const val COLUMN_STOCK = "stock"
        const val COLUMN_STOCK_MINIMUM = "stock_minimum"
        const val COLUMN_UNIT = "unit"
        const val COLUMN_NOTES = "notes"
        const val COLUMN_EVIDENCE_PHOTO_PATH = "evidence_photo_path"
        const val COLUMN_GLOBAL_CATALOG_ID = "global_catalog_id"
        const val COLUMN_PRODUCT_GROUP_UUID = "product_group_uuid"

        const val COLUMN_RELATED_BARCODE = "related_barcode"
        const val COLUMN_PACKAGE_LABEL = "package_label"
        const val COLUMN_UNIT_DIMENSION = "unit_dimension"
        const val COLUMN_BASE_UNIT = "base_unit"
        const val COLUMN_CONVERSION_TO_BASE = "conversion_to_base"
        const val COLUMN_NET_CONTENT_VALUE = "net_content_value"
        const val COLUMN_NET_CONTENT_UNIT = "net_content_unit"
        const val COLUMN_EXTERNAL_POS_ID = "external_pos_id"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"

        /**
         * These columns belong to the queue tables passed to retryQueueNow, not to the product
         * columns above.
         */
        const val COLUMN_NEXT_ATTEMPT_AT = "next_attempt_at"
        const val COLUMN_LAST_ERROR = "last_error"
        const val COLUMN_STATE = "state"
    }
}
