/*
 * Keeps the app's local SQLite store: the product catalog, a barcode lookup cache, a scan counter,
 * three outbound sync queues, an imported POS inventory snapshot, POS catalog import sessions that
 * can be undone, and a cached store-wide POS catalog. Callers read and write products through the
 * public methods. POS imports and snapshot merges rewrite products and then queue them into
 * store_catalog_sync_queue through enqueueStoreCatalogProduct. Sync workers fetch due rows with
 * the ready* methods, record each send with a mark*Attempt call, and finish it with mark*Success
 * or mark*Failure. onCreate builds the newest schema in one pass, while onUpgrade reaches the same
 * shape step by step from any older version. Multi-step writes run inside one SQLite transaction
 * on the helper's shared writable connection, so a failure in the middle rolls back every step.
 */
package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import id.tellalio.app.lookup.PosInventoryImportRow
import java.util.UUID

/**
 * The helper is built on the application context, so it does not hold on to an Activity or another
 * shorter-lived context for as long as the helper lives.
 */
class CatalogDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    init {
        // Write-ahead logging lets readers keep reading while a write transaction is open;
        // checkpoint() copies the log back into the main file on request.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * onConfigure runs each time a connection opens, before onCreate or onUpgrade, so every ON
     * DELETE CASCADE and SET NULL rule below is enforced on every connection.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLite leaves foreign keys off by default; without this call, deleting a product or an
        // import session would leave dependent rows untouched.
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Runs only when no database file exists yet and creates the version 16 schema directly, so
     * every table and column here must match what onUpgrade produces from older versions.
     */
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
        // SQLite treats NULLs as distinct in a unique index, so any number of products may lack an
        // item code, but two equal non-null codes are rejected; insertProduct's CONFLICT_IGNORE
        // then returns -1 instead of inserting.
        db.execSQL("CREATE UNIQUE INDEX idx_products_item_code ON products(item_code)")
        // The index compares names without regard to case, matching the case-insensitive way names
        // are searched and sorted.
        db.execSQL("CREATE INDEX idx_products_name ON products(name COLLATE NOCASE)")
        // Supports the status filter in listProducts and the per-status counts in stats().
        db.execSQL("CREATE INDEX idx_products_status ON products(status)")
        // barcode is the primary key, so putCache's CONFLICT_REPLACE overwrites the older entry
        // for the same barcode instead of adding a second one.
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
        // The seed row is required: incrementDuplicateScan and the reset methods only UPDATE this
        // key, so without it they would change nothing and stats() would keep reading 0.
        db.execSQL("INSERT INTO counters(key, value) VALUES('duplicate_scans', 0)")
        // Each of these helpers uses CREATE ... IF NOT EXISTS, so onUpgrade can call the same
        // helpers without failing on tables that already exist.
        createSyncQueueTable(db)
        createStoreCatalogSyncQueueTable(db)
        createStocktakeTables(db)
        createPosInventorySnapshotTable(db)
        createPosCatalogImportTables(db)
        createStorePosCatalogCacheTable(db)
    }

    /**
     * Every block tests oldVersion rather than matching one version, so a database several
     * versions behind runs each later step in order; SQLiteOpenHelper calls this inside a
     * transaction, so an exception in any step rolls back the whole upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // Both tables gain the column, so brands can later be moved into it by the version 6
            // step.
            db.execSQL("ALTER TABLE products ADD COLUMN manufacturer TEXT")
            db.execSQL("ALTER TABLE lookup_cache ADD COLUMN manufacturer TEXT")
        }
        if (oldVersion < 3) {
            // The column is added, filled for every existing row in id order, and only then
            // indexed; creating the unique index fails if any two backfilled codes are equal.
            db.execSQL("ALTER TABLE products ADD COLUMN item_code TEXT")
            db.rawQuery("SELECT id FROM products ORDER BY id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val productId = cursor.getLong(0)
                    val values = ContentValues().apply {
                        // The code comes only from the row id, as no other product field is read
                        // in this step.
                        put("item_code", ItemCodeGenerator.fromId(productId))
                    }
                    db.update("products", values, "id = ?", arrayOf(productId.toString()))
                }
            }
            db.execSQL("CREATE UNIQUE INDEX idx_products_item_code ON products(item_code)")
        }
        if (oldVersion < 4) {
            // Existing rows get NULL here, meaning no minimum stock was set.
            db.execSQL("ALTER TABLE products ADD COLUMN stock_minimum REAL")
        }
        if (oldVersion < 5) {
            // Rows whose unit is NULL, empty or only spaces get the unit "pcs"; rows with a real
            // unit are left alone.
            db.update(
                "products",
                ContentValues().apply { put("unit", "pcs") },
                "unit IS NULL OR TRIM(unit) = ''",
                null
            )
        }
        if (oldVersion < 6) {
            // Runs on both tables because both carry brand and manufacturer columns since version
            // 2.
            migrateObviousCompanyBrands(db, "products")
            migrateObviousCompanyBrands(db, "lookup_cache")
        }
        if (oldVersion < 7) {
            // A database below version 7 also runs the version 8 step next, which recomputes every
            // code again after this one.
            migrateLegacyItemCodes(db)
        }
        if (oldVersion < 8) {
            // Unlike the legacy step, this rewrites the code of every product, including codes
            // typed in by hand.
            migrateAllItemCodesToCompactFormat(db)
        }
        if (oldVersion < 9) {
            // A database below version 9 gets the queue in its current full shape, so it skips
            // both the source_license step and the 9..11 column step below; only a version 9
            // database takes the else branch.
            createSyncQueueTable(db)
        } else if (oldVersion < 10) {
            // Example: a version 9 database takes this branch, while a version 10 database already
            // has the column and skips it, and both then pass through the 9..11 block.
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN source_license TEXT")
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE products ADD COLUMN global_catalog_id INTEGER")
            // ALTER TABLE cannot add a NOT NULL column without a default, so on upgraded databases
            // this column stays nullable, while onCreate declares it NOT NULL; the loop below
            // fills it for every existing row.
            db.execSQL("ALTER TABLE products ADD COLUMN product_group_uuid TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN related_barcode TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN package_label TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN unit_dimension TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN base_unit TEXT")
            // The default of 1 makes every existing row valid at once; the loop below then
            // overwrites it with a value derived from the row's unit.
            db.execSQL("ALTER TABLE products ADD COLUMN conversion_to_base REAL NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE products ADD COLUMN net_content_value REAL")
            db.execSQL("ALTER TABLE products ADD COLUMN net_content_unit TEXT")
            db.execSQL("ALTER TABLE products ADD COLUMN external_pos_id TEXT")
            // Each product gets its own new group UUID, so no two existing products share a group
            // until they are linked later.
            db.rawQuery("SELECT id, unit FROM products ORDER BY id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val productId = cursor.getLong(0)
                    val unit = if (cursor.isNull(1)) null else cursor.getString(1)
                    // When the unit has no known dimension, the null skips both the dimension and
                    // base-unit columns, which stay NULL, while a conversion is still written.
                    val dimension = UnitCatalog.dimensionFor(unit)
                    val values = ContentValues().apply {
                        put("product_group_uuid", UUID.randomUUID().toString())
                        dimension?.let { put("unit_dimension", it.wireValue) }
                        UnitCatalog.defaultBaseUnit(dimension)?.let { put("base_unit", it) }
                        put("conversion_to_base", UnitCatalog.defaultConversion(unit, dimension))
                    }
                    db.update("products", values, "id = ?", arrayOf(productId.toString()))
                }
            }
            // Both tables are first created at version 11; a database that is already at 11 or
            // above skips this.
            createStoreCatalogSyncQueueTable(db)
            createStocktakeTables(db)
        }
        // Only databases whose queue was created before these columns existed need them; for
        // example, a version 8 database created the full table above and is outside this range.
        if (oldVersion in 9..11) {
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN package_label TEXT")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN unit_dimension TEXT")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN base_unit TEXT")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN conversion_to_base REAL")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN net_content_value REAL")
            db.execSQL("ALTER TABLE catalog_sync_queue ADD COLUMN net_content_unit TEXT")
        }
        if (oldVersion < 13) {
            // The helper uses IF NOT EXISTS, so the step is harmless if the table is already
            // present.
            createPosInventorySnapshotTable(db)
        }
        if (oldVersion < 14) {
            // Drop queued POS import mutations.
            db.delete(
                "catalog_sync_queue",
                "mutation_type = ?",
                arrayOf(CatalogMutationType.POS_IMPORT.wireValue)
            )
        }
        if (oldVersion < 15) {
            // Creates the import sessions, their rows and the per-product change records in one
            // step.
            createPosCatalogImportTables(db)
        }
        if (oldVersion < 16) {
            // Adds the store-wide POS catalog cache that replaceStorePosCatalogCache fills.
            createStorePosCatalogCacheTable(db)
        }
    }

    /**
     * The snapshot holds one row per trimmed barcode, so two input rows with the same barcode
     * collide on the primary key when the snapshot is replaced; the two secondary indexes serve
     * queries by item code and by external POS id.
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
     * An import session owns its rows and its product change records; deleting a session row
     * cascades to both, and deleting a product removes its change records through the products
     * foreign key.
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
        // Matches the shape of latestPosCatalogImport: filter on active, newest imported_at first.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_pos_catalog_imports_active " +
                "ON pos_catalog_imports(active, imported_at)"
        )
        // The composite key (session_uuid, barcode) means a barcode repeated within one import
        // file makes insertOrThrow throw, which rolls back the whole import.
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
        // Matches latestLocalPosCatalogMapping, which looks up one barcode and takes the newest
        // imported_at.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_pos_catalog_rows_barcode " +
                "ON pos_catalog_import_rows(barcode, imported_at)"
        )
        // Holds one before/applied pair for each field the import touched, per product and
        // session; deleteLatestPosCatalogImport reads these pairs to put back the earlier values.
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
     * Keeps one row per barcode; every row written by one replaceStorePosCatalogCache call carries
     * the same revision from the snapshot's meta data.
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
     * ON DELETE SET NULL keeps a queued mutation alive after its product is deleted, with its
     * barcode and name still present; client_mutation_id is unique per row.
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
        // Column order follows readySyncMutations: equality on state, range on next_attempt_at,
        // ordered by created_at.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_sync_queue_ready ON catalog_sync_queue(state, next_attempt_at, created_at)"
        )
        // Serves enqueueCatalogContribution's lookup of the newest open mutation for one product.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_sync_queue_product ON catalog_sync_queue(product_id, state)"
        )
    }

    /**
     * Rows default to the upsert operation; enqueueStoreCatalogDeletion writes delete rows with
     * product_id set to NULL.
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
        // Same ready-queue shape as the catalog queue, used by readyStoreCatalogMutations.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_store_sync_ready ON store_catalog_sync_queue(state, next_attempt_at, created_at)")
        // Serves enqueueStoreCatalogProduct's search for an open mutation of the same product.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_store_sync_product ON store_catalog_sync_queue(product_id, state)")
    }

    /**
     * Counts belong to a session by UUID and are cascade-deleted with it; a deleted product only
     * clears the count's product_id, so the barcode and quantity stay.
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
        // Serves listing sessions filtered by status and ordered by opening time.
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
        // Serves readyStocktakeCounts, which works like the other two queues.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stocktake_counts_ready ON stocktake_counts(state, next_attempt_at, created_at)")
        // Serves per-session queries such as counting, undo lookup and the local summary.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stocktake_counts_session ON stocktake_counts(session_uuid, counted_at)")
    }

    /**
     * The SELECT lists only columns that exist at version 8; toProduct reads the later columns
     * through the optional getters, which return null or defaults when a column is absent from the
     * cursor.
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
                // fromProduct receives both the product data and the row id and returns the new
                // code for that row.
                val itemCode = ItemCodeGenerator.fromProduct(cursor.toProduct(), id)
                db.update(
                    "products",
                    ContentValues().apply { put("item_code", itemCode) },
                    "id = ?",
                    arrayOf(id.toString())
                )
            }
        }
    }

    /**
     * Gives a generated code to rows with no code or with a legacy automatic one; codes that are
     * neither are kept as they are.
     */
    private fun migrateLegacyItemCodes(db: SQLiteDatabase) {
        db.rawQuery(
            "SELECT id, item_code, barcode, name, brand, manufacturer, variant, category, " +
                "source, source_license, confidence, status, purchase_price, sale_price, " +
                "stock, stock_minimum, unit, notes, evidence_photo_path, created_at, updated_at " +
                "FROM products ORDER BY id",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                val currentCode = if (cursor.isNull(cursor.getColumnIndexOrThrow("item_code"))) {
                    null
                } else {
                    cursor.getString(cursor.getColumnIndexOrThrow("item_code"))
                }
                // Example: a stored code recognised as a legacy automatic code, or a blank code,
                // continues to generation; any other non-blank code is skipped.
                if (!currentCode.isNullOrBlank() && !ItemCodeGenerator.isLegacyAutoCode(currentCode)) continue
                val product = cursor.toProduct()
                // Products with neither name nor brand keep their current code, even if it is
                // blank or legacy.
                if (product.name.isNullOrBlank() && product.brand.isNullOrBlank()) continue
                val generated = ItemCodeGenerator.fromProduct(product, id)
                // A failing update, for example on the unique item-code index, is swallowed, so
                // that row keeps its old code and the loop goes on with the next row.
                runCatching {
                    db.update(
                        "products",
                        ContentValues().apply { put("item_code", generated) },
                        "id = ?",
                        arrayOf(id.toString()),
                    )
                }
            }
        }
    }

    /**
     * Moves a brand into manufacturer when the brand reads as a company name with a legal-form
     * prefix or suffix, but only where manufacturer is still empty.
     */
    private fun migrateObviousCompanyBrands(db: SQLiteDatabase, table: String) {
        // Every pattern is matched against the upper-cased, trimmed brand; the parentheses from
        // joinToString keep the OR group together under the outer ANDs.
        val legalSuffixPredicate = listOf(
            "UPPER(TRIM(brand)) LIKE 'PT %'",
            "UPPER(TRIM(brand)) LIKE 'PT.%'",
            "UPPER(TRIM(brand)) LIKE 'CV %'",
            "UPPER(TRIM(brand)) LIKE 'CV.%'",
            "UPPER(TRIM(brand)) LIKE 'UD %'",
            "UPPER(TRIM(brand)) LIKE 'UD.%'",
            "UPPER(TRIM(brand)) LIKE '% TBK'",
            "UPPER(TRIM(brand)) LIKE '% TBK.'",
            "UPPER(TRIM(brand)) LIKE '% LTD'",
            "UPPER(TRIM(brand)) LIKE '% LTD.'",
            "UPPER(TRIM(brand)) LIKE '% LIMITED'",
            "UPPER(TRIM(brand)) LIKE '% LLC'",
            "UPPER(TRIM(brand)) LIKE '% INC'",
            "UPPER(TRIM(brand)) LIKE '% INC.'",
            "UPPER(TRIM(brand)) LIKE '% CORPORATION'",
            "UPPER(TRIM(brand)) LIKE '% COMPANY'",
            "UPPER(TRIM(brand)) LIKE '% GMBH'",
            "UPPER(TRIM(brand)) LIKE '% PTE LTD'",
            "UPPER(TRIM(brand)) LIKE '% SDN BHD'",
        ).joinToString(prefix = "(", separator = " OR ", postfix = ")")

        // SQLite evaluates the SET expressions on the row's old values, so manufacturer receives
        // the original brand before brand becomes NULL; for example, a brand stored as "Xyz Ltd."
        // upper-cases to "XYZ LTD.", matches '% LTD.', and moves across unchanged.
        db.execSQL(
            "UPDATE $table " +
                "SET manufacturer = brand, brand = NULL " +
                "WHERE brand IS NOT NULL AND TRIM(brand) <> '' " +
                "AND (manufacturer IS NULL OR TRIM(manufacturer) = '') " +
                "AND $legalSuffixPredicate",
        )
    }

    /**
     * The barcode is matched exactly as given, with no trimming, and the limit of 1 agrees with
     * the unique barcode column.
     */
    fun findProduct(barcode: String): Product? =
        readableDatabase.query(
            "products", null, "barcode = ?", arrayOf(barcode), null, null, null, "1",
        ).use { if (it.moveToFirst()) it.toProduct() else null }

    /**
     * Matches the stored code exactly or with leading zeros ignored on both sides; when several
     * rows match, the most recently updated one wins.
     */
    fun findProductByItemCode(itemCode: String): Product? {
        val cleanCode = itemCode.trim()
        if (cleanCode.isEmpty()) return null
        // Example: input "00042" becomes "42", which finds a stored "042" because LTRIM('042',
        // '0') is also "42"; an input of only zeros becomes "0".
        val normalizedNumeric = cleanCode.trimStart('0').ifBlank { "0" }
        return readableDatabase.rawQuery(
            "SELECT * FROM products WHERE item_code = ? OR LTRIM(item_code, '0') = ? ORDER BY updated_at DESC LIMIT 1",
            arrayOf(cleanCode, normalizedNumeric),
        ).use { if (it.moveToFirst()) it.toProduct() else null }
    }

    fun insertProduct(product: Product): Long {
        val writable = writableDatabase
        // With CONFLICT_IGNORE, a duplicate barcode or item code returns -1 and writes nothing, so
        // no exception reaches the caller.
        val productId = writable.insertWithOnConflict(
            "products",
            null,
            product.toValues(includeId = false),
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // Non-positive ids are returned unchanged and signal that nothing was inserted.
        if (productId <= 0L) return productId

        // The code has to be generated after the insert because fromProduct needs the new row id.
        if (product.itemCode.isNullOrBlank()) {
            val generatedCode = ItemCodeGenerator.fromProduct(product, productId)
            writable.update(
                "products",
                ContentValues().apply { put("item_code", generatedCode) },
                "id = ?",
                arrayOf(productId.toString()),
            )
        }
        return productId
    }

    /**
     * Every column except id is rewritten from the product, and updatedAt is replaced with the
     * current time whatever the caller set; true means a row with this id existed.
     */
    fun updateProduct(product: Product): Boolean =
        writableDatabase.update(
            "products",
            product.copy(updatedAt = System.currentTimeMillis()).toValues(includeId = false),
            "id = ?",
            arrayOf(product.id.toString()),
        ) > 0

    /**
     * Foreign keys make the delete reach further: sync-queue and stocktake rows lose their
     * product_id, and POS import change records for the product are deleted.
     */
    fun deleteProduct(id: Long): Boolean = writableDatabase.delete(
        "products", "id = ?", arrayOf(id.toString()),
    ) > 0

    /**
     * Looks the product up by row id; null when no such row exists.
     */
    fun getProduct(id: Long): Product? =
        readableDatabase.query(
            "products", null, "id = ?", arrayOf(id.toString()), null, null, null, "1",
        ).use { if (it.moveToFirst()) it.toProduct() else null }

    /**
     * A blank query adds no text filter, and a null status adds no status filter; with neither,
     * every product is returned, newest update first.
     */
    fun listProducts(query: String = "", status: ProductStatus? = null): List<Product> {
        val selection = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (query.isNotBlank()) {
            // Example: query " abc " with status RECOGNIZED gives this five-column OR group joined
            // to "status = ?" with AND, bound to five copies of "%abc%" followed by "RECOGNIZED".
            selection += "(item_code LIKE ? OR barcode LIKE ? OR name LIKE ? " +
                "OR brand LIKE ? OR manufacturer LIKE ?)"
            val needle = "%${query.trim()}%"
            // The five placeholders in the OR group each need their own copy of the needle.
            repeat(5) { args += needle }
        }
        status?.let {
            selection += "status = ?"
            args += it.name
        }

        return readableDatabase.query(
            "products",
            null,
            if (selection.isEmpty()) null else selection.joinToString(" AND "),
            if (args.isEmpty()) null else args.toTypedArray(),
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            buildList(cursor.count) {
                // The list is sized from the cursor's row count before reading.
                while (cursor.moveToNext()) add(cursor.toProduct())
            }
        }
    }

    /**
     * Same as listProducts with no text and no status filter.
     */
    fun allProducts(): List<Product> = listProducts()

    /**
     * Each number comes from its own query; the status literals must equal the ProductStatus names
     * that toValues stores.
     */
    fun stats(): CatalogStats {
        val db = readableDatabase
        return CatalogStats(
            total = scalarInt(db, "SELECT COUNT(*) FROM products"),
            recognized = scalarInt(db, "SELECT COUNT(*) FROM products WHERE status='RECOGNIZED'"),
            unknown = scalarInt(db, "SELECT COUNT(*) FROM products WHERE status='UNKNOWN'"),
            duplicateScans = scalarLong(db, "SELECT value FROM counters WHERE key='duplicate_scans'"),
        )
    }

    /**
     * Only the seeded duplicate_scans row is touched, so the count grows by one per call.
     */
    fun incrementDuplicateScan() {
        writableDatabase.execSQL(
            "UPDATE counters SET value = value + 1 WHERE key='duplicate_scans'",
        )
    }

    /**
     * Replaces the local snapshot in one SQLite transaction. A failed
     * import leaves the previous snapshot intact.
     */
    fun replacePosInventorySnapshot(rows: List<PosInventorySnapshotRow>): LocalPosInventoryStats {
        // All rows share one importedAt value, so localPosInventoryStats reports a single import
        // time for the whole snapshot.
        val writable = writableDatabase
        val importedAt = System.currentTimeMillis()
        writable.beginTransaction()
        try {
            // The delete and the inserts share the transaction, so readers never see an empty or
            // half-filled snapshot after a commit.
            writable.delete("pos_inventory_snapshot", null, null)
            rows.forEach { row ->
                val inserted = writable.insertWithOnConflict(
                    "pos_inventory_snapshot",
                    null,
                    ContentValues().apply {
                        // Barcodes are stored trimmed, and findPosInventorySnapshot trims its
                        // input the same way, so lookups line up.
                        put("barcode", row.barcode.trim())
                        put("system_quantity", row.systemQuantity)
                        // Blank optional values become NULL instead of empty strings.
                        putNullable("item_code", row.itemCode?.trim()?.takeIf(String::isNotBlank))
                        putNullable(
                            "external_pos_id",
                            row.externalPosId?.trim()?.takeIf(String::isNotBlank),
                        )
                        putNullable("unit", row.unit?.trim()?.takeIf(String::isNotBlank))
                        put("imported_at", importedAt)
                    },
                    SQLiteDatabase.CONFLICT_ABORT,
                )
                // A -1 result raises an error, which skips setTransactionSuccessful, so
                // endTransaction rolls back the delete as well.
                if (inserted == -1L) {
                    error("Snapshot POS gagal disimpan untuk barcode ${row.barcode}.")
                }
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        // The statistics are read after the commit, so they describe the new snapshot.
        return localPosInventoryStats()
    }

    /**
     * Removes the whole snapshot in one statement, outside any transaction.
     */
    fun clearPosInventorySnapshot() {
        writableDatabase.delete("pos_inventory_snapshot", null, null)
    }

    /**
     * The input is trimmed to match how barcodes were stored; null when the barcode is not in the
     * snapshot.
     */
    fun findPosInventorySnapshot(barcode: String): PosInventorySnapshotRow? =
        readableDatabase.query(
            "pos_inventory_snapshot",
            null,
            "barcode = ?",
            arrayOf(barcode.trim()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toPosInventorySnapshotRow() else null
        }

    /**
     * Returns the whole snapshot sorted by barcode; an empty table gives an empty list.
     */
    fun allPosInventorySnapshot(): List<PosInventorySnapshotRow> =
        readableDatabase.query(
            "pos_inventory_snapshot",
            null,
            null,
            null,
            null,
            null,
            "barcode ASC",
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) add(cursor.toPosInventorySnapshotRow())
            }
        }

    /**
     * An aggregate over an empty table still returns one row, with COUNT 0 and NULL for SUM and
     * MAX, which is why columns 1 and 2 are checked for NULL below.
     */
    fun localPosInventoryStats(): LocalPosInventoryStats =
        readableDatabase.rawQuery(
            """
            SELECT COUNT(*) AS rows_count,
                   SUM(CASE WHEN EXISTS (
                       SELECT 1 FROM products p WHERE p.barcode = pos_inventory_snapshot.barcode
                   ) THEN 1 ELSE 0 END) AS matched_count,
                   MAX(imported_at) AS last_imported_at
            FROM pos_inventory_snapshot
            """.trimIndent(),
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                LocalPosInventoryStats(rows = 0, matched = 0, lastImportedAt = null)
            } else {
                // Example: three snapshot rows of which two barcodes exist in products give rows =
                // 3 and matched = 2, with the shared import time as lastImportedAt.
                LocalPosInventoryStats(
                    rows = cursor.getInt(0),
                    matched = if (cursor.isNull(1)) 0 else cursor.getInt(1),
                    lastImportedAt = if (cursor.isNull(2)) null else cursor.getLong(2),
                )
            }
        }

    /**
     * Merges POS snapshot data into existing products with a matching barcode
     * and returns how many products were updated.
     */
    fun applyPosSnapshotMappingsToExistingProducts(): Int {
        // Each product is handled on its own, without a shared transaction, so products updated
        // before a later failure stay updated.
        var changed = 0
        // This costs one snapshot lookup per product in the catalog.
        allProducts().forEach { product ->
            val snapshot = findPosInventorySnapshot(product.barcode) ?: return@forEach
            // Whether and how snapshot fields enter the product is decided by
            // PosInventoryMappingPolicy; an equal result means nothing changed, and the product is
            // skipped.
            val merged = PosInventoryMappingPolicy.merge(product, snapshot)
            if (merged == product) return@forEach

            val saved = runCatching {
                // The product is read again after a successful update to pick up the stamped
                // updatedAt, falling back to merged if the row vanished; a false update or an
                // exception yields null and skips the product without counting it.
                if (updateProduct(merged)) getProduct(product.id) ?: merged else null
            }.getOrNull() ?: return@forEach
            // Unnamed products are counted as changed but not queued, since the store queue needs
            // a name.
            if (!saved.name.isNullOrBlank()) enqueueStoreCatalogProduct(saved)
            changed++
        }
        return changed
    }

    /**
     * Records one import session with all its rows and applies each row to the product with the
     * same barcode, in a single transaction; any failure rolls back the session, its rows and
     * every product change.
     */
    fun importPosCatalog(
        fileName: String,
        sourceLabel: String,
        rows: List<PosCatalogImportRow>,
    ): PosCatalogImportSummary {
        // An empty list throws IllegalArgumentException before anything is written.
        require(rows.isNotEmpty()) { "File katalog POS tidak memiliki baris valid." }
        val database = writableDatabase
        val sessionUuid = UUID.randomUUID().toString()
        val importedAt = System.currentTimeMillis()
        var matched = 0
        var updated = 0
        var details = 0
        val changed = mutableListOf<Product>()
        database.beginTransaction()
        try {
            // The session row is written first with zero counters, because the row and change
            // inserts below reference it through foreign keys; the counters are filled in at the
            // end.
            check(
                database.insertOrThrow(
                    "pos_catalog_imports",
                    null,
                    ContentValues().apply {
                        put("session_uuid", sessionUuid)
                        // The file name and label are cut to 240 and 80 characters; the returned
                        // summary uses the same cut values.
                        put("file_name", fileName.take(240))
                        put("source_label", sourceLabel.take(80))
                        put("total_rows", rows.size)
                        put("matched_products", 0)
                        put("item_codes_updated", 0)
                        put("details_filled", 0)
                        // Every row starts as waiting for a scan; the final update subtracts the
                        // matched ones.
                        put("waiting_for_scan", rows.size)
                        put("failed_rows", 0)
                        put("active", 1)
                        put("imported_at", importedAt)
                    },
                ) > 0L,
            )
            // Each row is stored whether or not a product matches, so unmatched barcodes remain
            // available through latestPosCatalogMapping.
            rows.forEach { row ->
                database.insertOrThrow(
                    "pos_catalog_import_rows",
                    null,
                    ContentValues().apply {
                        put("session_uuid", sessionUuid)
                        put("barcode", row.barcode.trim())
                        put("item_code", row.itemCode.trim())
                        putNullable("name", row.name?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("brand", row.brand?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("manufacturer", row.manufacturer?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("category", row.category?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("unit", row.unit?.trim()?.takeIf { it.isNotBlank() })
                        putNullable(
                            "external_pos_id",
                            row.externalPosId?.trim()?.takeIf { it.isNotBlank() },
                        )
                        put("imported_at", importedAt)
                    },
                )
                // A row with no product under its trimmed barcode contributes nothing further and
                // counts as waiting for a scan.
                val product = findProduct(row.barcode.trim()) ?: return@forEach
                matched += 1
                // Optional fields are handed over untrimmed; how they are combined with the
                // product is left to PosCatalogMappingPolicy.
                val mapping = PosCatalogMapping(
                    sessionUuid = sessionUuid,
                    barcode = row.barcode.trim(),
                    itemCode = row.itemCode.trim(),
                    name = row.name,
                    brand = row.brand,
                    manufacturer = row.manufacturer,
                    category = row.category,
                    unit = row.unit,
                    externalPosId = row.externalPosId,
                    importedAt = importedAt,
                )
                // This updatedAt is what the change record sees; updateProduct later stamps its
                // own current time on the saved row.
                val merged = PosCatalogMappingPolicy.merge(product, mapping).copy(
                    updatedAt = importedAt,
                )
                // The item-code counter compares trimmed values, so "A1 " to "A1" does not count.
                // In the detail count, a product with a blank name and brand "X" that ends with
                // name "Y" and brand "X" adds 1.
                if (product.itemCode?.trim() != merged.itemCode?.trim()) updated += 1
                // Count fields that were empty before and got filled by the merge.
                details += listOf(
                    product.name to merged.name,
                    product.brand to merged.brand,
                    product.manufacturer to merged.manufacturer,
                    product.category to merged.category,
                    product.unit to merged.unit,
                ).count { (before, after) ->
                    before.isNullOrBlank() && !after.isNullOrBlank()
                }
                // The before and applied values are recorded in the same transaction as the
                // product update, so deleteLatestPosCatalogImport can compare against exactly what
                // this import wrote.
                database.insertOrThrow(
                    "pos_catalog_product_changes",
                    null,
                    ContentValues().apply {
                        put("session_uuid", sessionUuid)
                        put("product_id", product.id)
                        put("barcode", product.barcode)
                        putNullable("before_item_code", product.itemCode)
                        putNullable("before_name", product.name)
                        putNullable("before_brand", product.brand)
                        putNullable("before_manufacturer", product.manufacturer)
                        putNullable("before_category", product.category)
                        putNullable("before_unit", product.unit)
                        putNullable("before_external_pos_id", product.externalPosId)
                        putNullable("applied_item_code", merged.itemCode)
                        putNullable("applied_name", merged.name)
                        putNullable("applied_brand", merged.brand)
                        putNullable("applied_manufacturer", merged.manufacturer)
                        putNullable("applied_category", merged.category)
                        putNullable("applied_unit", merged.unit)
                        putNullable("applied_external_pos_id", merged.externalPosId)
                    },
                )
                // A false update throws, which aborts the loop and rolls back the whole import.
                check(updateProduct(merged)) {
                    "Produk ${row.barcode} gagal diperbarui."
                }
                // The merged products are kept so they can be queued once the transaction has
                // committed.
                changed += merged
            }
            // Example: 10 rows with 4 matches leave waiting_for_scan at 6.
            database.update(
                "pos_catalog_imports",
                ContentValues().apply {
                    put("matched_products", matched)
                    put("item_codes_updated", updated)
                    put("details_filled", details)
                    put("waiting_for_scan", rows.size - matched)
                },
                "session_uuid = ?",
                arrayOf(sessionUuid),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Queueing runs after endTransaction, so only committed product changes are sent; unnamed
        // products are left out.
        changed.asSequence()
            .filter { !it.name.isNullOrBlank() }
            .forEach { enqueueStoreCatalogProduct(it) }
        // The preview holds at most the first eight input rows, in input order.
        return PosCatalogImportSummary(
            sessionUuid,
            fileName.take(240),
            sourceLabel.take(80),
            importedAt,
            rows.size,
            matched,
            updated,
            details,
            rows.size - matched,
            0,
            false,
            rows.take(8),
        )
    }

    /**
     * Both sources are read for the barcode, and PosCatalogMappingPolicy.newest decides which one,
     * if any, is returned.
     */
    fun latestPosCatalogMapping(barcode: String): PosCatalogMapping? {
        val local = latestLocalPosCatalogMapping(barcode)
        val store = storePosCatalogMapping(barcode)
        return PosCatalogMappingPolicy.newest(local, store)
    }

    /**
     * Only rows from active sessions count, so rows of an undone import are ignored; among the
     * rest, the newest import wins.
     */
    private fun latestLocalPosCatalogMapping(barcode: String): PosCatalogMapping? {
        readableDatabase.rawQuery(
            """
            SELECT r.session_uuid, r.barcode, r.item_code, r.name, r.brand, r.manufacturer,
                   r.category, r.unit, r.external_pos_id, r.imported_at
            FROM pos_catalog_import_rows r
            INNER JOIN pos_catalog_imports i ON i.session_uuid = r.session_uuid
            WHERE i.active = 1 AND r.barcode = ?
            ORDER BY r.imported_at DESC LIMIT 1
            """.trimIndent(),
            arrayOf(barcode.trim()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Values are read by position, in the order of the SELECT list.
            return PosCatalogMapping(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.stringOrNull(3),
                cursor.stringOrNull(4),
                cursor.stringOrNull(5),
                cursor.stringOrNull(6),
                cursor.stringOrNull(7),
                cursor.stringOrNull(8),
                cursor.getLong(9),
            )
        }
    }

    /**
     * The cache holds at most one row per barcode, so the limit of 1 picks that row.
     */
    private fun storePosCatalogMapping(barcode: String): PosCatalogMapping? {
        readableDatabase.query(
            "store_pos_catalog_cache",
            null,
            "barcode = ?",
            arrayOf(barcode.trim()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PosCatalogMapping(
                cursor.getString(cursor.getColumnIndexOrThrow("session_uuid")),
                cursor.getString(cursor.getColumnIndexOrThrow("barcode")),
                cursor.getString(cursor.getColumnIndexOrThrow("item_code")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("name")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("brand")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("manufacturer")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("category")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("unit")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("external_pos_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("imported_at")),
            )
        }
    }

    /**
     * The delete and all inserts share one transaction; a duplicate barcode makes insertOrThrow
     * throw, and the previous cache stays as it was.
     */
    fun replaceStorePosCatalogCache(snapshot: StorePosCatalogSnapshot) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            database.delete("store_pos_catalog_cache", null, null)
            snapshot.rows.forEach { row ->
                database.insertOrThrow(
                    "store_pos_catalog_cache",
                    null,
                    ContentValues().apply {
                        put("barcode", row.barcode.trim())
                        put("session_uuid", row.sessionUuid)
                        put("item_code", row.itemCode.trim())
                        putNullable("name", row.name?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("brand", row.brand?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("manufacturer", row.manufacturer?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("category", row.category?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("unit", row.unit?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("external_pos_id", row.externalPosId?.trim()?.takeIf { it.isNotBlank() })
                        put("imported_at", row.importedAt)
                        // Every row gets the revision of the snapshot as a whole.
                        put("revision", snapshot.meta.revision)
                    },
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Empties the store cache in one statement; local import sessions are not touched.
     */
    fun clearStorePosCatalogCache() {
        writableDatabase.delete("store_pos_catalog_cache", null, null)
    }

    /**
     * Combines barcodes from active local import sessions and from the store cache; the set drops
     * barcodes that appear in both.
     */
    fun activePosCatalogBarcodes(): Set<String> = buildSet {
        readableDatabase.rawQuery(
            """SELECT DISTINCT r.barcode FROM pos_catalog_import_rows r
               INNER JOIN pos_catalog_imports i ON i.session_uuid = r.session_uuid WHERE i.active = 1""",
            null,
        ).use { while (it.moveToNext()) add(it.getString(0)) }
        readableDatabase.query(
            "store_pos_catalog_cache",
            arrayOf("barcode"),
            null,
            null,
            null,
            null,
            null,
        ).use { while (it.moveToNext()) add(it.getString(0)) }
    }

    /**
     * Returns the newest active import, so after deleteLatestPosCatalogImport the next older
     * active session becomes the latest.
     */
    fun latestPosCatalogImport(): PosCatalogImportSummary? {
        readableDatabase.rawQuery(
            "SELECT session_uuid, file_name, source_label, imported_at, total_rows,\n" +
                "                      matched_products, item_codes_updated, details_filled, waiting_for_scan, failed_rows, active\n" +
                "               FROM pos_catalog_imports WHERE active = 1 ORDER BY imported_at DESC LIMIT 1",
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // session_uuid is the table's primary key and is declared NOT NULL, so the non-null
            // assertion holds for rows read here.
            val sessionUuid = cursor.getString(0)!!
            return PosCatalogImportSummary(
                sessionUuid,
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getInt(4),
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getInt(8),
                cursor.getInt(9),
                cursor.getInt(10) == 1,
                // Only a short preview of the rows is attached to the summary.
                posCatalogImportRows(sessionUuid, 8)
            )
        }
    }

    /**
     * The limit is clamped to 1..50000, so 0 or a negative value still returns one row; rows come
     * sorted by barcode.
     */
    fun posCatalogImportRows(sessionUuid: String, limit: Int = 1000): List<PosCatalogImportRow> {
        val list = ArrayList<PosCatalogImportRow>()
        readableDatabase.query(
            "pos_catalog_import_rows",
            null,
            "session_uuid = ?",
            arrayOf(sessionUuid),
            null,
            null,
            "barcode ASC",
            limit.coerceIn(1, 50000).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += PosCatalogImportRow(
                    cursor.getString(cursor.getColumnIndexOrThrow("barcode")),
                    cursor.getString(cursor.getColumnIndexOrThrow("item_code")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("name")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("brand")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("manufacturer")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("category")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("unit")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("external_pos_id"))
                )
            }
        }
        return list
    }

    /**
     * Undoes the newest active import: product fields that still hold the imported values get
     * their earlier values back, and the session is marked inactive rather than deleted, so its
     * rows and change records remain stored.
     */
    fun deleteLatestPosCatalogImport(): PosCatalogImportSummary? {
        val summary = latestPosCatalogImport() ?: return null
        val db = writableDatabase
        val restored = ArrayList<Product>()
        db.beginTransaction()
        try {
            db.query(
                "pos_catalog_product_changes",
                null,
                "session_uuid = ?",
                arrayOf(summary.sessionUuid),
                null,
                null,
                null
            ).use { cursor ->
                // Reverts a field only while it still holds the value the import applied.
                fun restore(column: String, current: String?): String? {
                    // Example: applied name "Soap", current name "Soap " compares equal after
                    // trimming, so the earlier name returns; if the user has since renamed it
                    // "Hand Soap", the current name is kept.
                    if (sameText(current, cursor.stringOrNull(cursor.getColumnIndexOrThrow("applied_$column")))) {
                        return cursor.stringOrNull(cursor.getColumnIndexOrThrow("before_$column"))
                    }
                    return current
                }
                while (cursor.moveToNext()) {
                    // A product deleted since the import has no row to restore and is skipped.
                    val product = getProduct(cursor.getLong(cursor.getColumnIndexOrThrow("product_id"))) ?: continue
                    val restoredProduct = product.copy(
                        itemCode = restore("item_code", product.itemCode),
                        name = restore("name", product.name),
                        brand = restore("brand", product.brand),
                        manufacturer = restore("manufacturer", product.manufacturer),
                        category = restore("category", product.category),
                        unit = restore("unit", product.unit),
                        externalPosId = restore("external_pos_id", product.externalPosId),
                        updatedAt = System.currentTimeMillis()
                    )
                    // Only products whose update hits a row are queued again for the store.
                    if (updateProduct(restoredProduct)) {
                        restored += restoredProduct
                    }
                }
            }
            // Setting active to 0 removes the session from every query that filters on active = 1.
            val values = ContentValues().apply {
                put("active", 0)
                put("deleted_at", System.currentTimeMillis())
            }
            db.update("pos_catalog_imports", values, "session_uuid = ?", arrayOf(summary.sessionUuid))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Queueing happens after commit, and unnamed products are left out because the store queue
        // needs a name.
        restored.filter { !it.name.isNullOrBlank() }.forEach { enqueueStoreCatalogProduct(it) }
        return summary.copy(active = false)
    }

    /**
     * A negative index, as getColumnIndex returns for a missing column, reads as null just like a
     * NULL value.
     */
    private fun Cursor.stringOrNull(index: Int): String? {
        if (index >= 0 && !isNull(index)) {
            return getString(index)
        }
        return null
    }

    /**
     * NULL, empty and whitespace-only values count as equal, and surrounding spaces are ignored;
     * for example, null and "  " compare as the same.
     */
    private fun sameText(a: String?, b: String?): Boolean {
        return (a?.trim() ?: "") == (b?.trim() ?: "")
    }

    /**
     * With a product id, sums snapshot quantities over every product in the same group, each
     * converted to the base unit; otherwise, or when that sum is NULL, returns the plain snapshot
     * quantity of this barcode without conversion.
     */
    fun posSystemQuantityBase(productId: Long?, barcode: String): Double? {
        if (productId != null) {
            // Example: a group with a carton barcode (conversion 12) at 2 in the snapshot and a
            // single barcode (conversion 1) at 5 sums to 2 × 12 + 5 = 29; a group without snapshot
            // rows gives a NULL SUM.
            readableDatabase.rawQuery(
                "SELECT SUM(pi.system_quantity * COALESCE(p.conversion_to_base, 1.0))\n" +
                    "FROM products seed\n" +
                    "INNER JOIN products p ON p.product_group_uuid = seed.product_group_uuid\n" +
                    "INNER JOIN pos_inventory_snapshot pi ON pi.barcode = p.barcode\n" +
                    "WHERE seed.id = ?",
                arrayOf(productId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getDouble(0)
                }
            }
        }
        return findPosInventorySnapshot(barcode)?.systemQuantity
    }

    /**
     * Clears catalog, cache, queues, stocktakes and the snapshot in one transaction, and resets
     * the counter instead of deleting it; POS import sessions and the store cache are not deleted
     * here, though product change records go with their products by cascade.
     */
    fun clearCatalogData() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Deleting products first sets product_id to NULL in the queues through foreign keys,
            // just before those rows are deleted as well.
            db.delete("products", null, null)
            db.delete("lookup_cache", null, null)
            db.delete("catalog_sync_queue", null, null)
            db.delete("store_catalog_sync_queue", null, null)
            db.delete("stocktake_counts", null, null)
            db.delete("stocktake_sessions", null, null)
            db.delete("pos_inventory_snapshot", null, null)
            // The counter row is reset rather than deleted, so incrementDuplicateScan keeps
            // working afterwards.
            db.execSQL("UPDATE counters SET value = 0 WHERE key='duplicate_scans'")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Clears every operational table, including import sessions and the store cache, in one
     * transaction; child tables go before their parents, and the counter row is kept at zero.
     */
    fun resetStoreOperationalData() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("stocktake_counts", null, null)
            db.delete("stocktake_sessions", null, null)
            db.delete("pos_catalog_product_changes", null, null)
            db.delete("pos_catalog_import_rows", null, null)
            db.delete("pos_catalog_imports", null, null)
            db.delete("pos_inventory_snapshot", null, null)
            db.delete("store_pos_catalog_cache", null, null)
            db.delete("store_catalog_sync_queue", null, null)
            db.delete("catalog_sync_queue", null, null)
            db.delete("products", null, null)
            db.delete("lookup_cache", null, null)
            db.execSQL("UPDATE counters SET value = 0 WHERE key='duplicate_scans'")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the cached entry only if it is no older than maxAgeMs; a stale or missing entry
     * gives null.
     */
    fun getCache(barcode: String, maxAgeMs: Long): LookupCacheEntry? {
        // Example: at now = 1,000,000 with maxAgeMs = 60,000, the cutoff is 940,000, and entries
        // cached at or after it qualify; the cutoff is bound as text, which SQLite compares
        // numerically against the INTEGER column.
        val oldest = System.currentTimeMillis() - maxAgeMs
        readableDatabase.query(
            "lookup_cache",
            null,
            "barcode = ? AND cached_at >= ?",
            arrayOf(barcode, oldest.toString()),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return LookupCacheEntry(
                barcode = cursor.string("barcode")!!,
                name = cursor.string("name"),
                brand = cursor.string("brand"),
                manufacturer = cursor.string("manufacturer"),
                variant = cursor.string("variant"),
                category = cursor.string("category"),
                source = cursor.string("source")!!,
                sourceLicense = cursor.string("source_license"),
                confidence = cursor.string("confidence")!!,
                found = cursor.int("found") == 1,
                cachedAt = cursor.long("cached_at")
            )
        }
    }

    /**
     * Writes or overwrites the entry for this barcode, including negative results where found is
     * false.
     */
    fun putCache(entry: LookupCacheEntry) {
        val values = ContentValues()
        values.put("barcode", entry.barcode)
        values.putNullable("name", entry.name)
        values.putNullable("brand", entry.brand)
        values.putNullable("manufacturer", entry.manufacturer)
        values.putNullable("variant", entry.variant)
        values.putNullable("category", entry.category)
        values.put("source", entry.source)
        values.putNullable("source_license", entry.sourceLicense)
        values.put("confidence", entry.confidence)
        values.put("found", if (entry.found) 1 else 0)
        values.put("cached_at", entry.cachedAt)
        writableDatabase.insertWithOnConflict("lookup_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns every entry newest first, with no age filter.
     */
    fun listCache(): List<LookupCacheEntry> {
        val list = mutableListOf<LookupCacheEntry>()
        readableDatabase.query("lookup_cache", null, null, null, null, null, "cached_at DESC").use { cursor ->
            while (cursor.moveToNext()) {
                list += LookupCacheEntry(
                    barcode = cursor.string("barcode")!!,
                    name = cursor.string("name"),
                    brand = cursor.string("brand"),
                    manufacturer = cursor.string("manufacturer"),
                    variant = cursor.string("variant"),
                    category = cursor.string("category"),
                    source = cursor.string("source")!!,
                    sourceLicense = cursor.string("source_license"),
                    confidence = cursor.string("confidence")!!,
                    found = cursor.int("found") == 1,
                    cachedAt = cursor.long("cached_at")
                )
            }
        }
        return list
    }

    /**
     * Queues a catalog contribution for a named product, or returns null when the trimmed name is
     * empty; the newest open mutation is reused only if it was never attempted.
     */
    fun enqueueCatalogContribution(product: Product, mutationType: CatalogMutationType): CatalogSyncMutation? {
        val name = product.name?.trim()
        if (name.isNullOrEmpty()) return null
        val db = writableDatabase
        val now = System.currentTimeMillis()
        // Example: a PENDING row with attempt_count 0 is overwritten and keeps its client id and
        // created_at; a FAILED row with attempt_count 2 stays as it is, and a new row is added
        // below.
        db.query(
            "catalog_sync_queue",
            arrayOf("id", "client_mutation_id", "attempt_count"),
            "product_id = ? AND state IN ('PENDING','FAILED')",
            arrayOf(product.id.toString()),
            null,
            null,
            "created_at DESC",
            "1"
        ).use { cursor ->
            // An open mutation that was never attempted is rewritten in place.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")) == 0) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                // Reusing the client id means the server sees the rewritten contents under the
                // same identity as the original mutation.
                val clientMutationId = cursor.getString(cursor.getColumnIndexOrThrow("client_mutation_id"))!!
                // syncValues covers the product fields, and the lines below clear all delivery
                // state so the row looks freshly queued; created_at is left untouched, so the row
                // keeps its place in the queue.
                val values = syncValues(product, mutationType, clientMutationId, now)
                values.put("state", "PENDING")
                values.put("attempt_count", 0)
                values.put("next_attempt_at", 0L)
                values.putNull("last_error")
                values.putNull("server_status")
                values.putNull("server_product_status")
                values.put("updated_at", now)
                values.putNull("synced_at")
                db.update("catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
                return getSyncMutation(id)
            }
        }
        // A new row gets a new client id and starts due at once with no attempts.
        val clientMutationId = UUID.randomUUID().toString()
        val values = syncValues(product, mutationType, clientMutationId, now)
        values.put("state", "PENDING")
        values.put("attempt_count", 0)
        values.put("next_attempt_at", 0L)
        values.put("created_at", now)
        values.put("updated_at", now)
        return getSyncMutation(db.insertOrThrow("catalog_sync_queue", null, values))
    }

    /**
     * Queues a contribution built from a POS import row without a local product; a row with no
     * name returns null.
     */
    fun enqueuePosImportContribution(item: PosInventoryImportRow): CatalogSyncMutation? {
        val name = item.name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val brand = item.brand?.trim()?.takeIf { it.isNotEmpty() }
        // An identical import that is already queued is returned instead of queuing it again.
        readableDatabase.rawQuery(
            "SELECT id FROM catalog_sync_queue " +
                "WHERE barcode = ? AND mutation_type = ? AND name = ? AND COALESCE(brand, '') = ? " +
                "ORDER BY created_at DESC LIMIT 1",
            arrayOf(item.barcode.trim(), CatalogMutationType.POS_IMPORT.wireValue, name, brand.orEmpty()),
        ).use { cursor ->
            if (cursor.moveToFirst()) return getSyncMutation(cursor.getLong(0))
        }
        // Fields that a POS row does not carry are stored as NULL, and the fixed source and
        // confidence markers set these rows apart from product-based contributions.
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("client_mutation_id", UUID.randomUUID().toString())
            putNull("product_id")
            put("barcode", item.barcode.trim())
            put("mutation_type", CatalogMutationType.POS_IMPORT.wireValue)
            put("name", name)
            putNullable("brand", brand)
            putNullable("manufacturer", item.manufacturer?.trim()?.takeIf { it.isNotEmpty() })
            putNull("variant")
            putNullable("category", item.category?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("unit", item.unit?.trim()?.takeIf { it.isNotEmpty() })
            putNull("package_label")
            putNull("unit_dimension")
            putNull("base_unit")
            putNull("conversion_to_base")
            putNull("net_content_value")
            putNull("net_content_unit")
            put("local_source", "pos_import")
            put("local_confidence", "pos_candidate")
            putNull("source_license")
            put("evidence_present", 0)
            put("state", CatalogSyncState.PENDING.name)
            put("attempt_count", 0)
            put("next_attempt_at", 0L)
            put("created_at", now)
            put("updated_at", now)
        }
        return getSyncMutation(writableDatabase.insertOrThrow("catalog_sync_queue", null, values))
    }

    /**
     * The limit is clamped to 1..50; due PENDING and FAILED rows come oldest first, and permanent
     * failures never come due because their next_attempt_at is Long.MAX_VALUE.
     */
    fun readySyncMutations(now: Long = System.currentTimeMillis(), limit: Int = 25): List<CatalogSyncMutation> {
        val safeLimit = limit.coerceIn(1, 50).toString()
        val output = mutableListOf<CatalogSyncMutation>()
        readableDatabase.query(
            "catalog_sync_queue",
            null,
            "state IN ('PENDING','FAILED') AND next_attempt_at <= ?",
            arrayOf(now.toString()),
            null,
            null,
            "created_at ASC",
            safeLimit,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                output += cursor.toSyncMutation()
            }
        }
        return output
    }

    /**
     * Raises attempt_count and pushes next_attempt_at for every id in one transaction; once
     * attempt_count is above zero, enqueueCatalogContribution adds a new row instead of rewriting
     * that one.
     */
    fun markSyncAttempt(ids: List<Long>, nextAttemptAt: Long) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { id ->
                db.execSQL(
                    "UPDATE catalog_sync_queue SET attempt_count = attempt_count + 1, next_attempt_at = ?, updated_at = ? WHERE id = ?",
                    arrayOf(nextAttemptAt, System.currentTimeMillis(), id),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Marks the row delivered and stores the server's reply; purgeSyncedMutations later removes it
     * by synced_at.
     */
    fun markSyncSuccess(id: Long, serverStatus: String?, serverProductStatus: String?) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("state", "SYNCED")
            put("next_attempt_at", 0L)
            putNull("last_error")
            putNullable("server_status", serverStatus)
            putNullable("server_product_status", serverProductStatus)
            put("updated_at", now)
            put("synced_at", now)
        }
        writableDatabase.update("catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * attempt_count is not changed here; it only grows through markSyncAttempt.
     */
    fun markSyncFailure(id: Long, message: String, retryAt: Long, permanent: Boolean = false) {
        val values = ContentValues().apply {
            put("state", "FAILED")
            // A permanent failure is never picked up again by readySyncMutations.
            put("next_attempt_at", if (permanent) Long.MAX_VALUE else retryAt)
            // Error text is cut to 500 characters before it is stored.
            put("last_error", message.take(500))
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Counts the catalog queue rows in each of the three states.
     */
    fun syncStats(): CatalogSyncStats {
        val db = readableDatabase
        return CatalogSyncStats(
            scalarInt(db, "SELECT COUNT(*) FROM catalog_sync_queue WHERE state='PENDING'"),
            scalarInt(db, "SELECT COUNT(*) FROM catalog_sync_queue WHERE state='FAILED'"),
            scalarInt(db, "SELECT COUNT(*) FROM catalog_sync_queue WHERE state='SYNCED'"),
        )
    }

    /**
     * Returns the newest rows in any state, with the limit clamped to 1..100.
     */
    fun recentSyncMutations(limit: Int = 20): List<CatalogSyncMutation> {
        val safeLimit = limit.coerceIn(1, 100).toString()
        return readableDatabase.query(
            "catalog_sync_queue", null, null, null, null, null, 
            "created_at DESC", safeLimit
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toSyncMutation())
            }
        }
    }
    
    /**
     * Every FAILED row, permanent ones included, becomes PENDING and due at once; attempt counts
     * are kept.
     */
    fun retryFailedSyncNow() {
        val values = ContentValues().apply {
            put("state", CatalogSyncState.PENDING.name)
            put("next_attempt_at", 0L)
            putNull("last_error")
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("catalog_sync_queue", values, "state = 'FAILED'", null)
    }

    /**
     * The default age is 30 days, 2,592,000,000 ms; only SYNCED rows with a sync time older than
     * the cutoff are deleted.
     */
    fun purgeSyncedMutations(olderThanMs: Long = 30L * 24 * 60 * 60 * 1000) {
        val cutoff = System.currentTimeMillis() - olderThanMs
        writableDatabase.delete(
            "catalog_sync_queue",
            "state = 'SYNCED' AND synced_at IS NOT NULL AND synced_at < ?",
            arrayOf(cutoff.toString()),
        )
    }


    /**
     * Reads back one queue row by id; enqueue methods use it to return the row as stored.
     */
    private fun getSyncMutation(id: Long): CatalogSyncMutation? = readableDatabase.query(
        "catalog_sync_queue", null, "id = ?", arrayOf(id.toString()), null, null, null, "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toSyncMutation() else null }

    /**
     * Builds the product columns of a catalog queue row; callers must have checked that the name
     * is non-blank, because it is asserted non-null; state and timestamps other than updated_at
     * are set by the caller.
     */
    private fun syncValues(product: Product, mutationType: CatalogMutationType, clientId: String, now: Long) =
        ContentValues().apply {
            put("client_mutation_id", clientId)
            // Unsaved products with an id of zero or below are queued without a product link.
            if (product.id > 0) put("product_id", product.id) else putNull("product_id")
            put("barcode", product.barcode.trim())
            put("mutation_type", mutationType.wireValue)
            put("name", product.name!!.trim())
            putNullable("brand", product.brand?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("manufacturer", product.manufacturer?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("variant", product.variant?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("category", product.category?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("unit", product.unit?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("package_label", product.packageLabel?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("unit_dimension", product.unitDimension?.wireValue)
            putNullable("base_unit", product.baseUnit?.trim()?.takeIf { it.isNotEmpty() })
            // Non-positive conversions are stored as NULL, so 0.0 becomes NULL, and net content
            // values of zero or below are dropped the same way.
            if (product.conversionToBase > 0.0) put("conversion_to_base", product.conversionToBase) else putNull("conversion_to_base")
            product.netContentValue?.takeIf { it > 0.0 }?.let { put("net_content_value", it) } ?: putNull("net_content_value")
            putNullable("net_content_unit", product.netContentUnit?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("local_source", product.source.trim().takeIf { it.isNotEmpty() })
            putNullable("local_confidence", product.confidence.trim().takeIf { it.isNotEmpty() })
            putNullable("source_license", product.sourceLicense?.trim()?.takeIf { it.isNotEmpty() })
            // Only whether an evidence photo path exists is queued, not the path itself.
            put("evidence_present", if (product.evidencePhotoPath.isNullOrBlank()) 0 else 1)
            put("updated_at", now)
        }

    /**
     * An unknown mutation_type falls back to MANUAL_IDENTIFICATION, and an unreadable state falls
     * back to PENDING, so a bad stored value does not break reading.
     */
    private fun Cursor.toSyncMutation(): CatalogSyncMutation = CatalogSyncMutation(
        id = long("id"),
        clientMutationId = string("client_mutation_id")!!,
        productId = if (isNull(index("product_id"))) null else long("product_id"),
        barcode = string("barcode")!!,
        mutationType = CatalogMutationType.entries.firstOrNull { it.wireValue == string("mutation_type") }
            ?: CatalogMutationType.MANUAL_IDENTIFICATION,
        name = string("name")!!,
        brand = string("brand"),
        manufacturer = string("manufacturer"),
        variant = string("variant"),
        category = string("category"),
        unit = string("unit"),
        packageLabel = string("package_label"),
        unitDimension = UnitDimension.fromWire(string("unit_dimension")),
        baseUnit = string("base_unit"),
        conversionToBase = nullableDouble("conversion_to_base"),
        netContentValue = nullableDouble("net_content_value"),
        netContentUnit = string("net_content_unit"),
        localSource = string("local_source"),
        localConfidence = string("local_confidence"),
        sourceLicense = string("source_license"),
        evidencePresent = int("evidence_present") == 1,
        state = runCatching { CatalogSyncState.valueOf(string("state")!!) }.getOrDefault(CatalogSyncState.PENDING),
        attemptCount = int("attempt_count"),
        nextAttemptAt = long("next_attempt_at"),
        lastError = string("last_error"),
        serverStatus = string("server_status"),
        serverProductStatus = string("server_product_status"),
        createdAt = long("created_at"),
        updatedAt = long("updated_at"),
        syncedAt = if (isNull(index("synced_at"))) null else long("synced_at"),
    )

    /**
     * Needs a saved, named product; the lookup and the write share one transaction so two calls
     * cannot both add a row for the same product.
     */
    fun enqueueStoreCatalogProduct(product: Product): StoreCatalogSyncMutation? {
        if (product.id <= 0L || product.name.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        return writableDatabase.run {
            beginTransaction()
            try {
                // Reuse an unsent mutation for this product instead of queueing a second one.
                val pending = rawQuery(
                    "SELECT id, client_mutation_id, created_at FROM store_catalog_sync_queue " +
                        "WHERE product_id = ? AND state IN ('PENDING','FAILED') ORDER BY created_at DESC LIMIT 1",
                    arrayOf(product.id.toString())
                ).use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getLong(2)) else null }
                if (pending != null) {
                    // The reused row keeps its client id and original created_at, and becomes due
                    // again; its attempt_count is not reset, unlike the catalog queue's reuse
                    // path.
                    val values = storeSyncValues(product, pending.second, pending.third, now)
                    values.put("state", "PENDING")
                    values.put("next_attempt_at", 0L)
                    values.putNull("last_error")
                    update("store_catalog_sync_queue", values, "id = ?", arrayOf(pending.first.toString()))
                    setTransactionSuccessful()
                    return@run getStoreSyncMutation(pending.first)
                }
                val clientId = UUID.randomUUID().toString()
                val values = storeSyncValues(product, clientId, now, now)
                values.put("state", "PENDING")
                values.put("attempt_count", 0)
                values.put("next_attempt_at", 0L)
                val id = insertOrThrow("store_catalog_sync_queue", null, values)
                setTransactionSuccessful()
                getStoreSyncMutation(id)
            } finally { endTransaction() }
        }
    }

    /**
     * Always adds a new delete row; product_id is NULL so the row survives the product's deletion
     * and is never picked up by enqueueStoreCatalogProduct's reuse lookup.
     */
    fun enqueueStoreCatalogDeletion(product: Product): StoreCatalogSyncMutation? {
        if (product.name.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        val clientId = UUID.randomUUID().toString()
        // storeSyncValues fills product_id and sets the operation to upsert; both are overridden
        // on the next lines.
        val values = storeSyncValues(product, clientId, now, now)
        values.putNull("product_id")
        values.put("operation", "delete")
        values.put("state", "PENDING")
        values.put("attempt_count", 0)
        values.put("next_attempt_at", 0L)
        return getStoreSyncMutation(writableDatabase.insertOrThrow("store_catalog_sync_queue", null, values))
    }


    /**
     * The limit is clamped to 1..50, and due rows are returned oldest first, as in the catalog
     * queue.
     */
    fun readyStoreCatalogMutations(
        now: Long = System.currentTimeMillis(),
        limit: Int = 25
    ): List<StoreCatalogSyncMutation> = readableDatabase.query(
        "store_catalog_sync_queue",
        null,
        "state IN ('PENDING','FAILED') AND next_attempt_at <= ?",
        arrayOf(now.toString()),
        null,
        null,
        "created_at ASC",
        limit.coerceIn(1, 50).toString()
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.toStoreSyncMutation()) }
    }

    /**
     * Delegates to the shared attempt bookkeeping for the store queue.
     */
    fun markStoreSyncAttempt(ids: List<Long>, nextAttemptAt: Long) =
        markQueueAttempt("store_catalog_sync_queue", ids, nextAttemptAt)

    /**
     * Also records the id the server assigned to the product, if it sent one.
     */
    fun markStoreSyncSuccess(id: Long, serverStatus: String?, serverProductId: Long?) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("state", "SYNCED")
            put("next_attempt_at", 0L)
            putNull("last_error")
            putNullable("server_status", serverStatus)
            putNullable("server_product_id", serverProductId)
            put("updated_at", now)
            put("synced_at", now)
        }
        writableDatabase.update("store_catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Same failure handling as markSyncFailure, applied to the store queue.
     */
    fun markStoreSyncFailure(id: Long, message: String, retryAt: Long, permanent: Boolean = false) =
        markQueueFailure("store_catalog_sync_queue", id, message, retryAt, permanent)

    fun storeSyncStats(): CatalogSyncStats = queueStats("store_catalog_sync_queue")

    fun retryFailedStoreSyncNow() = retryQueueNow("store_catalog_sync_queue")

    /**
     * The default age is 30 days; only SYNCED rows with a sync time before the cutoff are removed.
     */
    fun purgeSyncedStoreMutations(olderThanMs: Long = 30L * 24 * 60 * 60 * 1000) {
        val cutoff = System.currentTimeMillis() - olderThanMs
        writableDatabase.delete(
            "store_catalog_sync_queue",
            "state = 'SYNCED' AND synced_at IS NOT NULL AND synced_at < ?",
            arrayOf(cutoff.toString())
        )
    }

    /**
     * A blank name is replaced by a fixed default label; serverSeenAt stays null for a session
     * created on this device.
     */
    fun createStocktakeSession(name: String): StocktakeSession {
        val now = System.currentTimeMillis()
        val session = StocktakeSession(UUID.randomUUID().toString(), name.trim().ifBlank { "Stok Opname" }, openedAt = now)
        upsertStocktakeSession(session, serverSeenAt = null)
        return session
    }

    /**
     * Inserts the session if it is new and then refreshes its changeable columns; opened_at and
     * created_at keep the values from the first insert. The default serverSeenAt of now suits
     * sessions received from the server.
     */
    fun upsertStocktakeSession(session: StocktakeSession, serverSeenAt: Long? = System.currentTimeMillis()) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("session_uuid", session.sessionUuid)
            put("name", session.name)
            put("status", session.status)
            put("opened_at", session.openedAt)
            putNullable("closed_at", session.closedAt)
            putNullable("server_seen_at", serverSeenAt)
            put("created_at", session.openedAt)
            put("updated_at", now)
        }
        // Insert if new, then refresh the mutable columns of the existing row.
        writableDatabase.insertWithOnConflict("stocktake_sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        val update = ContentValues().apply {
            put("name", session.name)
            put("status", session.status)
            putNullable("closed_at", session.closedAt)
            putNullable("server_seen_at", serverSeenAt)
            put("updated_at", now)
        }
        writableDatabase.update("stocktake_sessions", update, "session_uuid = ?", arrayOf(session.sessionUuid))
    }

    fun listStocktakeSessions(status: String? = null): List<StocktakeSession> {
        // A null status and the literal "all" both return sessions of every status, newest first.
        val filter = if (status == null || status == "all") null else "status = ?"
        val args = if (status == null || status == "all") null else arrayOf(status)
        return readableDatabase.query("stocktake_sessions", null, filter, args, null, null, "opened_at DESC")
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val sessionUuid = cursor.string("session_uuid")!!
                        // This runs one COUNT query per session row. The uuid is inlined with single
                        // quotes doubled so it stays inside the SQL string literal.
                        val count = scalarInt(
                            readableDatabase,
                            "SELECT COUNT(*) FROM stocktake_counts WHERE session_uuid = '${sessionUuid.replace("'", "''")}'"
                        )
                        add(
                            StocktakeSession(
                                sessionUuid = sessionUuid,
                                name = cursor.string("name")!!,
                                status = cursor.string("status")!!,
                                openedAt = cursor.long("opened_at"),
                                closedAt = if (cursor.isNull(cursor.index("closed_at"))) null else cursor.long("closed_at"),
                                count
                            )
                        )
                    }
                }
            }
    }

    /**
     * Unlike the list version, the count query here binds the UUID as an argument.
     */
    fun getStocktakeSession(sessionUuid: String): StocktakeSession? =
        readableDatabase.query(
            "stocktake_sessions", null, "session_uuid = ?", arrayOf(sessionUuid),
            null, null, null, "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val count = scalarInt(
                readableDatabase,
                "SELECT COUNT(*) FROM stocktake_counts WHERE session_uuid = ?",
                arrayOf(sessionUuid)
            )
            cursor.run {
                StocktakeSession(
                    string("session_uuid")!!,
                    string("name")!!,
                    string("status")!!,
                    long("opened_at"),
                    if (isNull(index("closed_at"))) null else long("closed_at"),
                    count
                )
            }
        }

    /**
     * Closing sets the status and stamps both closed_at and updated_at with the same time.
     */
    fun closeStocktakeSession(sessionUuid: String) {
        val now = System.currentTimeMillis()
        writableDatabase.update(
            "stocktake_sessions",
            ContentValues().apply {
                put("status", "closed")
                put("closed_at", now)
                put("updated_at", now)
            },
            "session_uuid = ?",
            arrayOf(sessionUuid)
        )
    }

    /**
     * Adds one count row, queued for sync at once; negative quantities are accepted, so correction
     * entries can subtract from a session total.
     */
    fun addStocktakeCount(
        sessionUuid: String,
        product: Product?,
        barcode: String,
        quantity: Double,
        unitCode: String?,
        conversionToBase: Double,
        note: String? = null
    ): StocktakeCountMutation {
        // Rejects zero, infinity and NaN; for example, -2.0 passes and 0.0 throws.
        require(quantity != 0.0 && quantity.isFinite()) { "quantity must be non-zero" }
        require(UnitCatalog.isValidConversion(conversionToBase)) { "conversion must be positive" }
        val now = System.currentTimeMillis()
        val clientId = UUID.randomUUID().toString()
        val values = ContentValues().apply {
            put("session_uuid", sessionUuid)
            put("client_mutation_id", clientId)
            put("barcode", barcode.trim())
            // A product counts as linked only when it is saved; otherwise the count keeps just the
            // barcode.
            if (product != null && product.id > 0L) put("product_id", product.id) else putNull("product_id")
            put("quantity", quantity)
            putNullable("unit_code", UnitCatalog.normalizeUnit(unitCode))
            put("conversion_to_base", conversionToBase)
            putNullable("note", note?.trim()?.takeIf { it.isNotBlank() })
            put("counted_at", now)
            put("state", "PENDING")
            put("attempt_count", 0)
            put("next_attempt_at", 0L)
            put("created_at", now)
            put("updated_at", now)
        }
        val id = writableDatabase.insertOrThrow("stocktake_counts", null, values)
        // The row was just inserted, so reading it back by its id is expected to succeed.
        return getStocktakeCountMutation(id)!!
    }

    /**
     * The limit is clamped to 1..100 with a default of 50, larger than the catalog queues' 25.
     */
    fun readyStocktakeCounts(
        now: Long = System.currentTimeMillis(),
        limit: Int = 50
    ): List<StocktakeCountMutation> = readableDatabase.query(
        "stocktake_counts",
        null,
        "state IN ('PENDING','FAILED') AND next_attempt_at <= ?",
        arrayOf(now.toString()),
        null,
        null,
        "created_at ASC",
        limit.coerceIn(1, 100).toString()
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.toStocktakeCountMutation()) }
    }

    fun markStocktakeAttempt(ids: List<Long>, nextAttemptAt: Long) =
        markQueueAttempt("stocktake_counts", ids, nextAttemptAt)

    /**
     * Marks a count delivered; stocktake rows store only the server status, no server product id.
     */
    fun markStocktakeSuccess(id: Long, serverStatus: String?) {
        val now = System.currentTimeMillis()
        writableDatabase.update(
            "stocktake_counts",
            ContentValues().apply {
                put("state", "SYNCED")
                put("next_attempt_at", 0L)
                putNull("last_error")
                putNullable("server_status", serverStatus)
                put("updated_at", now)
                put("synced_at", now)
            },
            "id = ?",
            arrayOf(id.toString())
        )
    }

    fun markStocktakeFailure(id: Long, message: String, retryAt: Long, permanent: Boolean = false) =
        markQueueFailure("stocktake_counts", id, message, retryAt, permanent)

    fun stocktakeSyncStats(): CatalogSyncStats = queueStats("stocktake_counts")

    fun retryFailedStocktakeNow() = retryQueueNow("stocktake_counts")

    /**
     * The default age here is 90 days, 7,776,000,000 ms, longer than the catalog queues' 30 days.
     */
    fun purgeSyncedStocktakeCounts(olderThanMs: Long = 90L * 24 * 60 * 60 * 1000) {
        val cutoff = System.currentTimeMillis() - olderThanMs
        writableDatabase.delete(
            "stocktake_counts",
            "state = 'SYNCED' AND synced_at IS NOT NULL AND synced_at < ?",
            arrayOf(cutoff.toString())
        )
    }

    // Latest positive count of the session that has not been undone yet.
    fun lastUndoableStocktakeCount(sessionUuid: String): StocktakeCountMutation? =
        readableDatabase.rawQuery(
            """
            SELECT c.*
            FROM stocktake_counts c
            WHERE c.session_uuid = ?
              AND c.quantity > 0
              AND NOT EXISTS (
                  SELECT 1 FROM stocktake_counts u
                  WHERE u.session_uuid = c.session_uuid
                    AND u.note = ('UNDO:' || c.client_mutation_id)
              )
            ORDER BY c.created_at DESC, c.id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(sessionUuid),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toStocktakeCountMutation() else null
        }

    /**
     * Counts rows still to be sent in one session, FAILED rows included.
     */
    fun pendingStocktakeCount(sessionUuid: String): Int =
        scalarInt(
            readableDatabase,
            "SELECT COUNT(*) FROM stocktake_counts WHERE session_uuid = ? AND state IN ('PENDING','FAILED')",
            arrayOf(sessionUuid),
        )

    // Group by the product's group UUID when it has one, so different barcodes of the same
    // item collapse into one line; otherwise group per barcode.
    fun localStocktakeSummary(sessionUuid: String): List<StocktakeLocalLine> =
        readableDatabase.rawQuery(
            """
            SELECT MIN(c.barcode) AS sample_barcode,
                   MIN(c.product_id) AS sample_product_id,
                   MAX(p.item_code) AS item_code,
                   MAX(p.name) AS name,
                   MAX(p.brand) AS brand,
                   MAX(p.base_unit) AS base_unit,
                   SUM(c.quantity * c.conversion_to_base) AS quantity_base,
                   COUNT(*) AS scan_entries
            FROM stocktake_counts c
            LEFT JOIN products p ON p.id = c.product_id
            WHERE c.session_uuid = ?
            GROUP BY CASE
                WHEN p.product_group_uuid IS NOT NULL AND TRIM(p.product_group_uuid) <> '' THEN p.product_group_uuid
                ELSE 'barcode:' || c.barcode
            END
            HAVING ABS(SUM(c.quantity * c.conversion_to_base)) > 0.000001
            ORDER BY COALESCE(MAX(p.name), MIN(c.barcode)), MIN(c.barcode)
            """.trimIndent(),
            arrayOf(sessionUuid),
        ).use { cursor ->
            val list = ArrayList<StocktakeLocalLine>()
            // Values are read by position in SELECT order; quantity_base cannot be NULL here
            // because HAVING removes groups whose sum is zero or NULL.
            while (cursor.moveToNext()) {
                list.add(
                    StocktakeLocalLine(
                        barcode = cursor.getString(0),
                        productId = if (cursor.isNull(1)) null else cursor.getLong(1),
                        itemCode = if (cursor.isNull(2)) null else cursor.getString(2),
                        name = if (cursor.isNull(3)) null else cursor.getString(3),
                        brand = if (cursor.isNull(4)) null else cursor.getString(4),
                        baseUnit = if (cursor.isNull(5)) null else cursor.getString(5),
                        quantityBase = cursor.getDouble(6),
                        scanEntries = cursor.getInt(7),
                    ),
                )
            }
            // Example: two barcodes of one group counted as 2 cartons at 12 and 5 singles at 1
            // give quantity_base 29, while a count of 3 followed by -3 sums to 0 and is dropped by
            // HAVING.
            list
        }.map { line ->
            // Difference to the POS system quantity, null when none is known.
            val systemQty = posSystemQuantityBase(line.productId, line.barcode)
            // Example: 29 counted against a POS quantity of 30 gives a difference of -1.
            val diff = systemQty?.let { line.quantityBase - it }
            line.copy(systemQuantity = systemQty, difference = diff)
        }

    // ---------- Cloud sync ----------

    fun cloudSyncStats(): CloudSyncStats = CloudSyncStats(
        globalCatalog = syncStats(),
        storeCatalog = storeSyncStats(),
        stocktake = stocktakeSyncStats(),
    )

    // The most recent non-blank sync error across all queues, or null when there is none.
    fun latestCloudSyncError(): String? = readableDatabase.rawQuery(
        """
        SELECT last_error FROM (
            SELECT last_error, updated_at FROM catalog_sync_queue WHERE last_error IS NOT NULL AND TRIM(last_error) <> ''
            UNION ALL
            SELECT last_error, updated_at FROM store_catalog_sync_queue WHERE last_error IS NOT NULL AND TRIM(last_error) <> ''
            UNION ALL
            SELECT last_error, updated_at FROM stocktake_counts WHERE last_error IS NOT NULL AND TRIM(last_error) <> ''
        ) ORDER BY updated_at DESC LIMIT 1
        """.trimIndent(),
        null,
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.trim()?.takeIf { it.isNotEmpty() } else null
    }

    /**
     * Builds a store queue row; the name is asserted non-null, so callers check it first. Units
     * pass through UnitCatalog.normalizeUnit, and unlike syncValues the conversion and net content
     * are kept as given. createdAt lets a reused row keep its original time.
     */
    private fun storeSyncValues(product: Product, clientId: String, createdAt: Long, now: Long): ContentValues =
        ContentValues().apply {
            put("client_mutation_id", clientId)
            put("product_id", product.id)
            put("operation", "upsert")
            put("barcode", product.barcode.trim())
            put("product_group_uuid", product.productGroupUuid)
            putNullable("related_barcode", product.relatedBarcode?.trim()?.takeIf { it.isNotBlank() })
            putNullable("item_code", product.itemCode?.trim()?.takeIf { it.isNotBlank() })
            put("name", product.name!!.trim())
            putNullable("brand", product.brand?.trim()?.takeIf { it.isNotBlank() })
            putNullable("manufacturer", product.manufacturer?.trim()?.takeIf { it.isNotBlank() })
            putNullable("category", product.category?.trim()?.takeIf { it.isNotBlank() })
            putNullable("notes", product.notes?.trim()?.takeIf { it.isNotBlank() })
            putNullable("source", product.source.trim().takeIf { it.isNotBlank() })
            putNullable("global_catalog_id", product.globalCatalogId)
            putNullable("package_label", product.packageLabel?.trim()?.takeIf { it.isNotBlank() })
            putNullable("unit_code", UnitCatalog.normalizeUnit(product.unit))
            putNullable("unit_dimension", product.unitDimension?.wireValue)
            putNullable("base_unit", UnitCatalog.normalizeUnit(product.baseUnit))
            put("conversion_to_base", product.conversionToBase)
            putNullable("net_content_value", product.netContentValue)
            putNullable("net_content_unit", UnitCatalog.normalizeUnit(product.netContentUnit))
            putNullable("external_pos_id", product.externalPosId?.trim()?.takeIf { it.isNotBlank() })
            put("created_at", createdAt)
            put("updated_at", now)
        }

    /**
     * Reads back one store queue row by id.
     */
    private fun getStoreSyncMutation(id: Long): StoreCatalogSyncMutation? =
        readableDatabase.query("store_catalog_sync_queue", null, "id = ?", arrayOf(id.toString()), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) cursor.toStoreSyncMutation() else null
        }

    /**
     * Missing or NULL numeric columns become null, the operation falls back to upsert, the
     * conversion to 1.0, and an unreadable state to PENDING.
     */
    private fun Cursor.toStoreSyncMutation(): StoreCatalogSyncMutation {
        val id = long("id")
        val clientMutationId = string("client_mutation_id")!!
        val productId = nullableLongOptional("product_id")
        val operation = string("operation") ?: "upsert"
        val barcode = string("barcode")!!
        val productGroupUuid = string("product_group_uuid")!!
        val relatedBarcode = string("related_barcode")
        val itemCode = string("item_code")
        val name = string("name")!!
        val brand = string("brand")
        val manufacturer = string("manufacturer")
        val category = string("category")
        val notes = string("notes")
        val source = string("source")
        val globalCatalogId = nullableLongOptional("global_catalog_id")
        val packageLabel = string("package_label")
        val unitCode = string("unit_code")
        val unitDimension = UnitDimension.fromWire(string("unit_dimension"))
        val baseUnit = string("base_unit")
        val conversionToBase = nullableDouble("conversion_to_base") ?: 1.0
        val netContentValue = nullableDouble("net_content_value")
        val netContentUnit = string("net_content_unit")
        val externalPosId = string("external_pos_id")
        val state = runCatching { CatalogSyncState.valueOf(string("state")!!) }.getOrDefault(CatalogSyncState.PENDING)
        val attemptCount = int("attempt_count")
        val nextAttemptAt = long("next_attempt_at")
        val lastError = string("last_error")
        val serverStatus = string("server_status")
        val serverProductId = nullableLongOptional("server_product_id")
        val createdAt = long("created_at")
        val updatedAt = long("updated_at")
        val syncedAt = nullableLongOptional("synced_at")
        return StoreCatalogSyncMutation(id, clientMutationId, productId, operation, barcode, productGroupUuid, relatedBarcode, itemCode, name, brand, manufacturer, category, notes, source, globalCatalogId, packageLabel, unitCode, unitDimension, baseUnit, conversionToBase, netContentValue, netContentUnit, externalPosId, state, attemptCount, nextAttemptAt, lastError, serverStatus, serverProductId, createdAt, updatedAt, syncedAt)
    }

    /**
     * Reads back one stocktake count by id, used after insert.
     */
    private fun getStocktakeCountMutation(id: Long): StocktakeCountMutation? =
        readableDatabase.query("stocktake_counts", null, "id = ?", arrayOf(id.toString()), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) cursor.toStocktakeCountMutation() else null
        }

    /**
     * A NULL quantity reads as 0.0 and a NULL conversion as 1.0; an unreadable state falls back to
     * PENDING.
     */
    private fun Cursor.toStocktakeCountMutation(): StocktakeCountMutation {
        val id = long("id")
        val sessionUuid = string("session_uuid")!!
        val clientMutationId = string("client_mutation_id")!!
        val barcode = string("barcode")!!
        val productId = nullableLongOptional("product_id")
        val quantity = nullableDouble("quantity") ?: 0.0
        val unitCode = string("unit_code")
        val conversionToBase = nullableDouble("conversion_to_base") ?: 1.0
        val note = string("note")
        val countedAt = long("counted_at")
        val state = runCatching { CatalogSyncState.valueOf(string("state")!!) }.getOrDefault(CatalogSyncState.PENDING)
        val attemptCount = int("attempt_count")
        val nextAttemptAt = long("next_attempt_at")
        val lastError = string("last_error")
        val serverStatus = string("server_status")
        val createdAt = long("created_at")
        val updatedAt = long("updated_at")
        val syncedAt = nullableLongOptional("synced_at")
        return StocktakeCountMutation(id, sessionUuid, clientMutationId, barcode, productId, quantity, unitCode, conversionToBase, note, countedAt, state, attemptCount, nextAttemptAt, lastError, serverStatus, createdAt, updatedAt, syncedAt)
    }

    /**
     * Shared by the store and stocktake queues; the table name is put into the SQL text, so only
     * fixed table names are passed in.
     */
    private fun markQueueAttempt(table: String, ids: List<Long>, nextAttemptAt: Long) {
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { id ->
                db.execSQL(
                    "UPDATE $table SET attempt_count = attempt_count + 1, next_attempt_at = ?, updated_at = ? WHERE id = ?",
                    arrayOf(nextAttemptAt, System.currentTimeMillis(), id),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A permanent failure gets Long.MAX_VALUE, so no ready* query ever returns the row again; the
     * message is cut to 500 characters.
     */
    private fun markQueueFailure(table: String, id: Long, message: String, retryAt: Long, permanent: Boolean) {
        val values = ContentValues().apply {
            put("state", "FAILED")
            put("next_attempt_at", if (permanent) Long.MAX_VALUE else retryAt)
            put("last_error", message.take(500))
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update(table, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Counts rows per state in the given queue table with three separate queries.
     */
    private fun queueStats(table: String): CatalogSyncStats {
        val db = readableDatabase
        return CatalogSyncStats(
            pending = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE state='PENDING'"),
            failed = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE state='FAILED'"),
            synced = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE state='SYNCED'"),
        )
    }

    /**
     * Every FAILED row of the table becomes PENDING and due at once; attempt counts are kept.
     */
    private fun retryQueueNow(table: String) {
        val values = ContentValues().apply {
            put(COLUMN_STATE, "PENDING")
            put(COLUMN_NEXT_ATTEMPT_AT, 0L)
            putNull(COLUMN_LAST_ERROR)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }
        writableDatabase.update(table, values, "$COLUMN_STATE = 'FAILED'", null)
    }

    /**
     * Runs a full WAL checkpoint so that committed writes are copied into the main database file.
     */
    fun checkpoint() {
        // rawQuery runs its statement only when the cursor is first moved, so moveToFirst is what
        // actually starts the checkpoint.
        writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
    }

    /**
     * Text fields are trimmed and blanks stored as NULL; base unit and net content unit are also
     * lower-cased with Locale.ROOT, while barcode, source and confidence are stored as given.
     */
    private fun Product.toValues(includeId: Boolean = true): ContentValues = ContentValues().apply {
        if (includeId) put(COLUMN_ID, id)
        put(COLUMN_BARCODE, barcode)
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
        putNullable(COLUMN_BASE_UNIT, baseUnit?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf(String::isNotBlank))
        put(COLUMN_CONVERSION_TO_BASE, conversionToBase)
        putNullable(COLUMN_NET_CONTENT_VALUE, netContentValue)
        putNullable(COLUMN_NET_CONTENT_UNIT, netContentUnit?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf(String::isNotBlank))
        putNullable(COLUMN_EXTERNAL_POS_ID, externalPosId?.trim()?.takeIf(String::isNotBlank))
        put(COLUMN_CREATED_AT, createdAt)
        put(COLUMN_UPDATED_AT, updatedAt)
    }

    /**
     * The newer columns are read with optional getters, so cursors from pre-version-11 migrations
     * still map; a missing group UUID gets a new random one on every read, which is only saved
     * once the product is written.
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
        productGroupUuid = stringOptional(COLUMN_PRODUCT_GROUP_UUID) ?: UUID.randomUUID().toString(),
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

    /**
     * Throws if the column is absent from the cursor, unlike the optional getters further down.
     */
    private fun Cursor.index(name: String): Int = getColumnIndexOrThrow(name)
    /**
     * Returns null for a NULL value and the text otherwise.
     */
    private fun Cursor.string(name: String): String? = if (isNull(index(name))) null else getString(index(name))
    private fun Cursor.long(name: String): Long = getLong(index(name))
    private fun Cursor.int(name: String): Int = getInt(index(name))
    /**
     * Returns null for a NULL value rather than 0.0.
     */
    private fun Cursor.nullableDouble(name: String): Double? = if (isNull(index(name))) null else getDouble(index(name))

    // Columns that are missing from the cursor read as null.
    private fun Cursor.stringOptional(name: String): String? {
        // getColumnIndex returns -1 for a missing column, which reads as null here instead of
        // throwing.
        val idx = getColumnIndex(name)
        return if (idx < 0 || isNull(idx)) null else getString(idx)
    }

    /**
     * Same fallback as stringOptional, for numbers: missing or NULL gives null.
     */
    private fun Cursor.nullableDoubleOptional(name: String): Double? {
        val idx = getColumnIndex(name)
        return if (idx < 0 || isNull(idx)) null else getDouble(idx)
    }

    /**
     * Used for ids and timestamps that may be NULL or missing from older cursors.
     */
    private fun Cursor.nullableLongOptional(name: String): Long? {
        val idx = getColumnIndex(name)
        return if (idx < 0 || isNull(idx)) null else getLong(idx)
    }

    /**
     * ContentValues needs putNull for an explicit NULL, so these overloads choose between putNull
     * and put by value.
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
     * An empty result gives 0 instead of throwing.
     */
    private fun scalarInt(db: SQLiteDatabase, sql: String): Int =
        db.rawQuery(sql, null).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Same as the other overload, but with bound arguments.
     */
    private fun scalarInt(db: SQLiteDatabase, sql: String, args: Array<String>): Int =
        db.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Used for the duplicate-scan counter; a missing counter row reads as 0.
     */
    private fun scalarLong(db: SQLiteDatabase, sql: String): Long =
        db.rawQuery(sql, null).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    companion object {
        const val DB_NAME = "tellalio.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so a new
         * version needs a matching oldVersion step there and the same change in onCreate.
         */
        const val DB_VERSION = 16
        const val MIN_RESTORE_VERSION = 11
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
         * These queue column names are used by retryQueueNow and match the columns of all three
         * queue tables.
         */
        const val COLUMN_NEXT_ATTEMPT_AT = "next_attempt_at"
        const val COLUMN_LAST_ERROR = "last_error"
        const val COLUMN_STATE = "state"
    }
}
