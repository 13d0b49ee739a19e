package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * Built on the application context so the helper holds no reference to an activity.
 */
class CatalogDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    init {
        // This must be set before the first database open to take effect, so it sits in init.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off on each new connection. Every CASCADE and SET NULL clause
        // below depends on this, and onConfigure runs on each open before onCreate or onUpgrade.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE products (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                barcode TEXT NOT NULL UNIQUE,
                item_code TEXT,
                name TEXT,
                brand TEXT,
                manufacturer TEXT,
                variant TEXT,
                category TEXT,
                source TEXT NOT NULL,
                source_license TEXT,
                confidence TEXT NOT NULL,
                status TEXT NOT NULL,
                purchase_price REAL,
                sale_price REAL,
                stock REAL,
                stock_minimum REAL,
                unit TEXT,
                notes TEXT,
                evidence_photo_path TEXT,
                global_catalog_id INTEGER,
                product_group_uuid TEXT NOT NULL,
                related_barcode TEXT,
                package_label TEXT,
                unit_dimension TEXT,
                base_unit TEXT,
                conversion_to_base REAL NOT NULL DEFAULT 1,
                net_content_value REAL,
                net_content_unit TEXT,
                external_pos_id TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // A unique index allows many NULL item_code values, since SQLite treats NULLs as distinct.
        db.execSQL("CREATE UNIQUE INDEX idx_products_item_code ON products(item_code)")
        // The index helps only queries that compare name under NOCASE collation.
        db.execSQL("CREATE INDEX idx_products_name ON products(name COLLATE NOCASE)")
        db.execSQL("CREATE INDEX idx_products_status ON products(status)")
        db.execSQL(
            """
            CREATE TABLE lookup_cache (
                barcode TEXT PRIMARY KEY,
                name TEXT,
                brand TEXT,
                manufacturer TEXT,
                variant TEXT,
                category TEXT,
                source TEXT NOT NULL,
                source_license TEXT,
                confidence TEXT NOT NULL,
                found INTEGER NOT NULL,
                cached_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE counters (
                key TEXT PRIMARY KEY,
                value INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // Only a fresh install seeds this row. onUpgrade never inserts into counters.
        db.execSQL("INSERT INTO counters(key, value) VALUES('duplicate_scans', 0)")
        // These helpers use IF NOT EXISTS, so onCreate and onUpgrade can share them.
        createSyncQueueTable(db)
        createStoreCatalogSyncQueueTable(db)
        createStocktakeTables(db)
        createPosInventorySnapshotTable(db)
        createPosCatalogImportTables(db)
        createStorePosCatalogCacheTable(db)
    }

    /**
     * The steps are cumulative and run in version order, so a database several versions behind
     * replays every later step. A new DB_VERSION needs a new step here and the same schema change
     * in onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE products ADD COLUMN manufacturer TEXT")
            db.execSQL("ALTER TABLE lookup_cache ADD COLUMN manufacturer TEXT")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE products ADD COLUMN item_code TEXT")
            // Every existing row gets a code before the unique index below is built. If two ids
            // produced the same code, CREATE UNIQUE INDEX would fail and abort the upgrade.
            db.rawQuery("SELECT id FROM products ORDER BY id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val productId = cursor.getLong(0)
                    val values = ContentValues().apply {
                        put("item_code", ItemCodeGenerator.fromId(productId))
                    }
                    db.update("products", values, "id = ?", arrayOf(productId.toString()))
                }
            }
            db.execSQL("CREATE UNIQUE INDEX idx_products_item_code ON products(item_code)")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE products ADD COLUMN stock_minimum REAL")
        }
        if (oldVersion < 5) {
            // TRIM also catches units made only of spaces. Rows that already have a unit keep it.
            db.update(
                "products",
                ContentValues().apply { put("unit", "pcs") },
                "unit IS NULL OR TRIM(unit) = ''",
                null
            )
        }
        if (oldVersion < 6) {
            migrateObviousCompanyBrands(db, "products")
            migrateObviousCompanyBrands(db, "lookup_cache")
        }
        if (oldVersion < 7) {
            migrateLegacyItemCodes(db)
        }
        if (oldVersion < 8) {
            // This regenerates item_code for every product, replacing whatever the step above
            // wrote.
            migrateAllItemCodesToCompactFormat(db)
        }
        // createSyncQueueTable already includes source_license, so only a table created at version
        // 9 lacks it. Adding it after a fresh create would fail as a duplicate column.
        if (oldVersion < 9) {
            createSyncQueueTable(db)
        } else if (oldVersion < 10) {
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN source_license TEXT")
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE products ADD COLUMN global_catalog_id INTEGER")
            // ALTER TABLE cannot add a NOT NULL column without a default, so this is nullable on
            // upgraded databases while onCreate declares it NOT NULL. The loop below fills it for
            // every existing row.
            db.execSQL("ALTER TABLE products ADD COLUMN product_group_uuid TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN related_barcode TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN package_label TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN unit_dimension TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN base_unit TEXT")
            // Existing rows take the default of 1 here. The loop below then overwrites it with
            // UnitCatalog.defaultConversion.
            db.execSQL("ALTER TABLE products ADD COLUMN conversion_to_base REAL NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE products ADD COLUMN net_content_value REAL")
            db.execSQL("ALTER TABLE products ADD COLUMN net_content_unit TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN external_pos_id TEXT")
            db.rawQuery("SELECT id, unit FROM products ORDER BY id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val productId = cursor.getLong(0)
                    val unit = if (cursor.isNull(1)) null else cursor.getString(1)
                    val dimension = UnitCatalog.dimensionFor(unit)
                    val values = ContentValues().apply {
                        // A fresh random UUID per row puts each existing product in its own group.
                        put("product_group_uuid", UUID.randomUUID().toString())
                        // When the unit maps to no dimension, unit_dimension and base_unit stay
                        // NULL, but conversion_to_base is still written.
                        dimension?.let { put("unit_dimension", it.wireValue) }
                        UnitCatalog.defaultBaseUnit(dimension)?.let { put("base_unit", it) }
                        put("conversion_to_base", UnitCatalog.defaultConversion(unit, dimension))
                    }
                    db.update("products", values, "id = ?", arrayOf(productId.toString()))
                }
            }
            createStoreCatalogSyncQueueTable(db)
            createStocktakeTables(db)
        }
        // Upgrades from below 9 get catalog_sync_queue from createSyncQueueTable, which already
        // has these six columns, and from 12 on they exist, so only 9 to 11 need them. Upgrading
        // from 10 adds source_license above and these six here.
        if (oldVersion in 9..11) {
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN package_label TEXT")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN unit_dimension TEXT")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN base_unit TEXT")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN conversion_to_base REAL")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN net_content_value REAL")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN net_content_unit TEXT")
        }
        if (oldVersion < 13) {
            createPosInventorySnapshotTable(db)
        }
        // Only mutation_type is matched, so POS_IMPORT rows in every state are removed, synced
        // ones included.
        if (oldVersion < 14) {
            // Drop queued POS import mutations.
            db.delete(
                "catalog_sync_queue",
                "mutation_type = ?",
                arrayOf(CatalogMutationType.POS_IMPORT.wireValue)
            )
        }
        if (oldVersion < 15) {
            createPosCatalogImportTables(db)
        }
        if (oldVersion < 16) {
            createStorePosCatalogCacheTable(db)
        }
    }

    /**
     * Keyed by barcode, so there is at most one snapshot row per barcode.
     */
    private fun createPosInventorySnapshotTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pos_inventory_snapshot (
                barcode TEXT PRIMARY KEY,
                system_quantity REAL NOT NULL,
                item_code TEXT,
                external_pos_id TEXT,
                unit TEXT,
                imported_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_pos_inventory_item_code " +
                "ON pos_inventory_snapshot(item_code)"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_pos_inventory_external_id " +
                "ON pos_inventory_snapshot(external_pos_id)"
        )
    }

    /**
     * Deleting an import session cascades to its rows and product changes, as long as foreign keys
     * are enabled in onConfigure.
     */
    private fun createPosCatalogImportTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pos_catalog_imports (
                session_uuid TEXT PRIMARY KEY,
                file_name TEXT NOT NULL,
                source_label TEXT NOT NULL,
                total_rows INTEGER NOT NULL,
                matched_products INTEGER NOT NULL,
                item_codes_updated INTEGER NOT NULL,
                details_filled INTEGER NOT NULL,
                waiting_for_scan INTEGER NOT NULL,
                failed_rows INTEGER NOT NULL DEFAULT 0,
                active INTEGER NOT NULL DEFAULT 1,
                imported_at INTEGER NOT NULL,
                deleted_at INTEGER
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_pos_catalog_imports_active " +
                "ON pos_catalog_imports(active, imported_at)"
        )
        // The key allows one row per barcode per session. A repeated barcode in the same import
        // violates it.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pos_catalog_import_rows (
                session_uuid TEXT NOT NULL,
                barcode TEXT NOT NULL,
                item_code TEXT NOT NULL,
                name TEXT,
                brand TEXT,
                manufacturer TEXT,
                category TEXT,
                unit TEXT,
                external_pos_id TEXT,
                imported_at INTEGER NOT NULL,
                PRIMARY KEY(session_uuid, barcode),
                FOREIGN KEY(session_uuid) REFERENCES pos_catalog_imports(session_uuid) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_pos_catalog_rows_barcode " +
                "ON pos_catalog_import_rows(barcode, imported_at)"
        )
        // Holds before and applied values per product per session. Rows are removed when either
        // the session or the product is deleted.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS pos_catalog_product_changes (
                session_uuid TEXT NOT NULL,
                product_id INTEGER NOT NULL,
                barcode TEXT NOT NULL,
                before_item_code TEXT,
                before_name TEXT,
                before_brand TEXT,
                before_manufacturer TEXT,
                before_category TEXT,
                before_unit TEXT,
                before_external_pos_id TEXT,
                applied_item_code TEXT,
                applied_name TEXT,
                applied_brand TEXT,
                applied_manufacturer TEXT,
                applied_category TEXT,
                applied_unit TEXT,
                applied_external_pos_id TEXT,
                PRIMARY KEY(session_uuid, product_id),
                FOREIGN KEY(session_uuid) REFERENCES pos_catalog_imports(session_uuid) ON DELETE CASCADE,
                FOREIGN KEY(product_id) REFERENCES products(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )
    }

    /**
     * Keyed by barcode alone, so this holds at most one entry per barcode across all sessions,
     * unlike pos_catalog_import_rows.
     */
    private fun createStorePosCatalogCacheTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS store_pos_catalog_cache (
                barcode TEXT PRIMARY KEY,
                session_uuid TEXT NOT NULL,
                item_code TEXT NOT NULL,
                name TEXT,
                brand TEXT,
                manufacturer TEXT,
                category TEXT,
                unit TEXT,
                external_pos_id TEXT,
                imported_at INTEGER NOT NULL,
                revision INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_store_pos_catalog_cache_item_code " +
                "ON store_pos_catalog_cache(item_code)"
        )
    }

    /**
     * product_id becomes NULL when its product is deleted, so queued mutations outlive the product
     * and keep barcode as their identity. The ready index follows state, then next_attempt_at,
     * then created_at.
     */
    private fun createSyncQueueTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS catalog_sync_queue (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_mutation_id TEXT NOT NULL UNIQUE,
                product_id INTEGER,
                barcode TEXT NOT NULL,
                mutation_type TEXT NOT NULL,
                name TEXT NOT NULL,
                brand TEXT,
                manufacturer TEXT,
                variant TEXT,
                category TEXT,
                unit TEXT,
                package_label TEXT,
                unit_dimension TEXT,
                base_unit TEXT,
                conversion_to_base REAL,
                net_content_value REAL,
                net_content_unit TEXT,
                local_source TEXT,
                local_confidence TEXT,
                source_license TEXT,
                evidence_present INTEGER NOT NULL DEFAULT 0,
                state TEXT NOT NULL DEFAULT 'PENDING',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                next_attempt_at INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                server_status TEXT,
                server_product_status TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                synced_at INTEGER,
                FOREIGN KEY(product_id) REFERENCES products(id) ON DELETE SET NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_sync_queue_ready ON catalog_sync_queue(state, next_attempt_at, created_at)"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_sync_queue_product ON catalog_sync_queue(product_id, state)"
        )
    }

    /**
     * Like catalog_sync_queue, rows survive product deletion with product_id set to NULL.
     */
    private fun createStoreCatalogSyncQueueTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS store_catalog_sync_queue (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_mutation_id TEXT NOT NULL UNIQUE,
                product_id INTEGER,
                operation TEXT NOT NULL DEFAULT 'upsert',
                barcode TEXT NOT NULL,
                product_group_uuid TEXT NOT NULL,
                related_barcode TEXT,
                item_code TEXT,
                name TEXT NOT NULL,
                brand TEXT,
                manufacturer TEXT,
                category TEXT,
                notes TEXT,
                source TEXT,
                global_catalog_id INTEGER,
                package_label TEXT,
                unit_code TEXT,
                unit_dimension TEXT,
                base_unit TEXT,
                conversion_to_base REAL NOT NULL DEFAULT 1,
                net_content_value REAL,
                net_content_unit TEXT,
                external_pos_id TEXT,
                state TEXT NOT NULL DEFAULT 'PENDING',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                next_attempt_at INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                server_status TEXT,
                server_product_id INTEGER,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                synced_at INTEGER,
                FOREIGN KEY(product_id) REFERENCES products(id) ON DELETE SET NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_store_sync_ready ON store_catalog_sync_queue(state, next_attempt_at, created_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_store_sync_product ON store_catalog_sync_queue(product_id, state)")
    }

    /**
     * session_uuid is UNIQUE because stocktake_counts references it as a foreign key parent key.
     * Deleting a session deletes its counts.
     */
    private fun createStocktakeTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS stocktake_sessions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                session_uuid TEXT NOT NULL UNIQUE,
                name TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'open',
                opened_at INTEGER NOT NULL,
                closed_at INTEGER,
                server_seen_at INTEGER,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stocktake_sessions_status ON stocktake_sessions(status, opened_at)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS stocktake_counts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                session_uuid TEXT NOT NULL,
                client_mutation_id TEXT NOT NULL UNIQUE,
                barcode TEXT NOT NULL,
                product_id INTEGER,
                quantity REAL NOT NULL,
                unit_code TEXT,
                conversion_to_base REAL NOT NULL DEFAULT 1,
                note TEXT,
                counted_at INTEGER NOT NULL,
                state TEXT NOT NULL DEFAULT 'PENDING',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                next_attempt_at INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                server_status TEXT,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                synced_at INTEGER,
                FOREIGN KEY(product_id) REFERENCES products(id) ON DELETE SET NULL,
                FOREIGN KEY(session_uuid) REFERENCES stocktake_sessions(session_uuid) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stocktake_counts_ready ON stocktake_counts(state, next_attempt_at, created_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stocktake_counts_session ON stocktake_counts(session_uuid, counted_at)")
    }

    /**
     * Selects only columns that existed at version 8. This runs before step 11 adds its columns,
     * so naming a later column here would fail on older databases.
     */
    private fun migrateAllItemCodesToCompactFormat(db: SQLiteDatabase) {
        db.rawQuery(
            "SELECT id, item_code, barcode, name, brand, manufacturer, variant, " +
                "category, source, source_license, confidence, status, purchase_price, " +
                "sale_price, stock, stock_minimum, unit, notes, evidence_photo_path, " +
                "created_at, updated_at FROM products ORDER BY id",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                val itemCode = ItemCodeGenerator.fromProduct(cursor.toProduct(), id)
                // The unique index on item_code is already in place, so a duplicate generated code
                // is rejected and the upgrade transaction fails.
                db.update(
                    "products",
                    ContentValues().apply { put("item_code", itemCode) },
                    "id = ?",
                    arrayOf(id.toString())
                )
            }
        }
    }

    companion object {
        const val DB_NAME = "tellalio.db"
        const val DB_VERSION = 16
        const val MIN_RESTORE_VERSION = 11
    }
}
