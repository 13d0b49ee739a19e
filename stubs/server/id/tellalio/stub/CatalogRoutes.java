/*
 * Cloud stand-in (see CloudStandIn.java): the global catalog (lookups, contributions, stats), the store catalog,
 * POS catalog imports and POS inventory snapshots.
 */
package id.tellalio.stub;

import static id.tellalio.stub.CloudStandIn.Access.STORE;
import static id.tellalio.stub.CloudStandIn.array;
import static id.tellalio.stub.CloudStandIn.clean;
import static id.tellalio.stub.CloudStandIn.now;
import static id.tellalio.stub.CloudStandIn.obj;
import static id.tellalio.stub.CloudStandIn.ok;
import static id.tellalio.stub.CloudStandIn.put;

import id.tellalio.stub.CloudStandIn.Call;
import id.tellalio.stub.CloudStandIn.Fail;
import id.tellalio.stub.CloudStandIn.Reply;
import id.tellalio.stub.CloudStandIn.Store;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogRoutes {
    private static final Set<String> MUTATION_TYPES =
            Set.of("manual_identification", "identity_correction", "provider_observation", "pos_import");
    private static final String[] GLOBAL_FIELDS = {"name", "brand", "manufacturer", "variant", "category", "unit",
            "package_label", "unit_dimension", "base_unit", "conversion_to_base", "net_content_value", "net_content_unit",
            "source_license"};
    private static final String[] STORE_FIELDS = {"barcode", "product_group_uuid", "related_barcode", "item_code", "name",
            "brand", "manufacturer", "category", "notes", "source", "global_catalog_id", "package_label", "unit_code",
            "unit_dimension", "base_unit", "net_content_value", "net_content_unit", "external_pos_id"};
    private static final String[] POS_FIELDS = {"barcode", "item_code", "name", "brand", "manufacturer", "category", "unit",
            "external_pos_id"};

    private final CloudStandIn server;
    private final Map<String, GlobalProduct> global = new LinkedHashMap<>();
    private final Map<String, JSONObject> contributions = new HashMap<>();

    /** A global catalog product: the latest contributed fields, and which name each installation gave it. */
    private static final class GlobalProduct {
        final long id;
        final JSONObject fields = new JSONObject();
        final Map<Long, String> names = new HashMap<>();
        GlobalProduct(long id) { this.id = id; }

        /** Two installations naming it alike verify it; differing names dispute it. */
        String status() {
            if (new HashSet<>(names.values()).size() > 1) return "disputed";
            return names.size() >= 2 ? "verified" : "provisional";
        }
    }

    static final class PosImport {
        int totalRows;
        long importedAtMs;
        boolean finalized;
        final List<JSONObject> rows = new ArrayList<>();
    }

    CatalogRoutes(CloudStandIn server) { this.server = server; }

    void register() {
        server.route("GET", "/v1/products/*", STORE, this::lookup);
        server.route("POST", "/v1/catalog/contributions/batch", STORE, this::contribute);
        server.route("POST", "/v1/store/catalog/batch", STORE, this::storeCatalogBatch);
        server.route("GET", "/v1/store/catalog", STORE, c -> obj("store", server.storeJson(c.store, c.installation),
                "items", array(CloudStandIn.page(new ArrayList<>(c.store.catalog.values()), c.query))));
        server.route("POST", "/v1/store/pos/catalog/imports", STORE, this::startPosImport);
        server.route("POST", "/v1/store/pos/catalog/imports/*/batch", STORE, this::posImportBatch);
        server.route("POST", "/v1/store/pos/catalog/imports/*/finalize", STORE, this::finalizePosImport);
        server.route("DELETE", "/v1/store/pos/catalog/imports/*", STORE, this::deletePosImport);
        server.route("GET", "/v1/store/pos/catalog/meta", STORE, c -> posMeta(c.store));
        server.route("GET", "/v1/store/pos/catalog", STORE, this::posCatalog);
        server.route("POST", "/v1/store/pos/inventory/snapshot/batch", STORE, this::snapshotBatch);
        server.route("POST", "/v1/store/pos/inventory/snapshot/finalize", STORE, this::finalizeSnapshot);
        server.route("GET", "/v1/store/pos/inventory/stats", STORE, c -> obj("stats", inventoryStats(c.store)));
        server.route("POST", "/v1/store/pos/inventory/clear", STORE, this::clearInventory);
    }

    // ---------- global catalog ----------

    private Object lookup(Call c) {
        String barcode = c.param(0);
        if (!CloudStandIn.validGtin(barcode)) throw new Fail(422, "invalid_barcode", "Barcode bukan GTIN yang valid.");
        GlobalProduct product = global.get(canonical(barcode));
        if (product == null) return obj("ok", true, "found", false);
        JSONObject answer = obj("catalog_product_id", product.id, "confidence", "catalog-data");
        for (String key : GLOBAL_FIELDS) put(answer, key, product.fields.opt(key));
        return obj("ok", true, "found", true, "product", answer);
    }

    /** Contributions are applied at once; a re-sent client_mutation_id gets its first answer again, as "duplicate". */
    private Object contribute(Call c) throws Exception {
        JSONArray items = items(c, "contributions");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = clean(item, "client_mutation_id");
            JSONObject earlier = id == null ? null : contributions.get(id);
            if (earlier != null) {
                results.add(earlier.optBoolean("ok") ? put(new JSONObject(earlier.toString()), "status", "duplicate") : earlier);
                continue;
            }
            String barcode = clean(item, "barcode");
            String error = id == null ? "invalid_contribution"
                    : !MUTATION_TYPES.contains(String.valueOf(clean(item, "mutation_type"))) ? "invalid_mutation_type"
                    : !CloudStandIn.validGtin(barcode) ? "invalid_barcode"
                    : clean(item, "name") == null ? "name_required" : null;
            JSONObject result;
            if (error != null) {
                result = obj("client_mutation_id", id, "ok", false, "status", "rejected", "catalog_verification_status", null,
                        "error", error, "message", "Kontribusi ditolak: " + error.replace('_', ' ') + ".");
            } else {
                GlobalProduct product = global.computeIfAbsent(canonical(barcode), key -> new GlobalProduct(server.nextId()));
                for (String key : GLOBAL_FIELDS) if (!item.isNull(key)) put(product.fields, key, item.opt(key));
                product.names.put(c.installation.id, clean(item, "name").toLowerCase());
                result = obj("client_mutation_id", id, "ok", true, "status", "accepted",
                        "catalog_verification_status", product.status(), "error", null, "message", null);
            }
            if (id != null) contributions.put(id, result);
            results.add(result);
        }
        return obj("ok", true, "results", array(results));
    }

    /** UPC-A and its EAN-13 form (leading 0) are one product. */
    private static String canonical(String barcode) { return barcode.length() == 12 ? "0" + barcode : barcode; }

    // ---------- store catalog ----------

    /** Upserts and deletes by barcode; re-sending a mutation re-applies its (latest) content. */
    private Object storeCatalogBatch(Call c) {
        JSONArray items = items(c, "items");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = clean(item, "client_mutation_id");
            String barcode = clean(item, "barcode");
            String operation = String.valueOf(clean(item, "operation"));
            String error = barcode == null ? "barcode_required"
                    : !operation.equals("upsert") && !operation.equals("delete") ? "invalid_operation"
                    : operation.equals("upsert") && clean(item, "name") == null ? "name_required" : null;
            if (error != null) {
                results.add(obj("client_mutation_id", id, "ok", false, "status", "rejected", "store_product_id", null,
                        "error", error, "message", "Perubahan katalog ditolak: " + error.replace('_', ' ') + "."));
                continue;
            }
            JSONObject row = c.store.catalog.get(barcode);
            String status;
            if (operation.equals("delete")) {
                c.store.catalog.remove(barcode);
                status = row == null ? "already_deleted" : "deleted";
            } else {
                status = row == null ? "created" : "updated";
                if (row == null) {
                    row = obj("store_product_id", server.nextId(), "store_product_uuid", UUID.randomUUID().toString());
                    c.store.catalog.put(barcode, row);
                }
                for (String key : STORE_FIELDS) put(row, key, item.isNull(key) ? null : item.opt(key));
                put(row, "conversion_to_base", item.optDouble("conversion_to_base", 1.0));
            }
            results.add(obj("client_mutation_id", id, "ok", true, "status", status,
                    "store_product_id", row == null ? null : row.opt("store_product_id"), "message", null));
        }
        return obj("results", array(results));
    }

    // ---------- POS catalog imports ----------

    private Object startPosImport(Call c) {
        c.requireRole("owner", "manager");
        String session = c.str("session_uuid");
        if (session == null) throw new Fail(422, "session_uuid_required", "ID impor katalog POS wajib diisi.");
        PosImport existing = c.store.posImports.get(session);
        if (existing != null && existing.finalized) return put(posMeta(c.store), "status", "already_finalized");
        // Starting an unfinished import again discards what it had staged.
        PosImport started = new PosImport();
        started.totalRows = c.body.optInt("total_rows", 0);
        started.importedAtMs = c.body.optLong("imported_at_ms", now());
        c.store.posImports.put(session, started);
        return new Reply(201, obj("status", "started", "session_uuid", session));
    }

    private Object posImportBatch(Call c) {
        PosImport target = openImport(c);
        JSONArray items = items(c, "items");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            boolean valid = clean(item, "barcode") != null && clean(item, "item_code") != null;
            if (valid) {
                JSONObject row = obj("session_uuid", c.param(0), "imported_at_ms", target.importedAtMs);
                for (String key : POS_FIELDS) put(row, key, clean(item, key));
                target.rows.add(row);
            }
            results.add(obj("ok", valid));
        }
        return obj("results", array(results));
    }

    private Object finalizePosImport(Call c) {
        PosImport target = openImport(c);
        if (target.rows.size() != target.totalRows) {
            throw new Fail(409, "pos_catalog_import_incomplete", "Baris impor katalog POS belum lengkap.");
        }
        target.finalized = true;
        c.store.posRevision++;
        return posMeta(c.store);
    }

    private Object deletePosImport(Call c) {
        c.requireRole("owner", "manager");
        PosImport removed = c.store.posImports.remove(c.param(0));
        if (removed == null) throw new Fail(404, "pos_catalog_import_not_found", "Impor katalog POS tidak ditemukan.");
        if (removed.finalized) c.store.posRevision++;
        return posMeta(c.store);
    }

    private PosImport openImport(Call c) {
        c.requireRole("owner", "manager");
        PosImport target = c.store.posImports.get(c.param(0));
        if (target == null) throw new Fail(404, "pos_catalog_import_not_found", "Impor katalog POS tidak ditemukan.");
        if (target.finalized) throw new Fail(409, "pos_catalog_import_finalized", "Impor katalog POS ini sudah selesai.");
        return target;
    }

    private static List<JSONObject> posRows(Store store) {
        List<JSONObject> rows = new ArrayList<>();
        for (PosImport posImport : store.posImports.values()) if (posImport.finalized) rows.addAll(posImport.rows);
        return rows;
    }

    private static JSONObject posMeta(Store store) {
        return obj("revision", store.posRevision, "rows", posRows(store).size());
    }

    private Object posCatalog(Call c) { return obj("items", array(CloudStandIn.page(posRows(c.store), c.query))); }

    // ---------- POS inventory snapshot ----------

    private Object snapshotBatch(Call c) {
        c.requireRole("owner", "manager");
        String snapshot = c.str("snapshot_id");
        if (snapshot == null) throw new Fail(422, "snapshot_id_required", "ID snapshot stok wajib diisi.");
        List<JSONObject> staged = c.store.snapshotStaging.computeIfAbsent(snapshot, key -> new ArrayList<>());
        JSONArray items = items(c, "items");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            double quantity = item.optDouble("system_quantity", Double.NaN);
            boolean valid = clean(item, "barcode") != null && Double.isFinite(quantity);
            if (valid) staged.add(obj("barcode", clean(item, "barcode"), "system_quantity", quantity));
            results.add(obj("ok", valid));
        }
        return obj("results", array(results));
    }

    /** The staged snapshot replaces the active one as a whole. */
    private Object finalizeSnapshot(Call c) {
        c.requireRole("owner", "manager");
        List<JSONObject> staged = c.store.snapshotStaging.remove(String.valueOf(c.str("snapshot_id")));
        if (staged == null) throw new Fail(404, "snapshot_not_found", "Snapshot stok tidak ditemukan.");
        c.store.inventory = staged;
        c.store.inventoryImportedAt = now();
        return obj("result", obj("stats", inventoryStats(c.store)));
    }

    private Object clearInventory(Call c) {
        c.requireRole("owner", "manager");
        c.store.inventory = new ArrayList<>();
        c.store.inventoryImportedAt = 0;
        return ok();
    }

    /** matched = snapshot rows whose barcode is in the store catalog. */
    private static JSONObject inventoryStats(Store store) {
        int matched = 0;
        for (JSONObject row : store.inventory) if (store.catalog.containsKey(row.optString("barcode"))) matched++;
        return obj("rows", store.inventory.size(), "matched", matched,
                "last_imported_at", store.inventoryImportedAt == 0 ? null : CloudStandIn.time(store.inventoryImportedAt));
    }

    static JSONArray items(Call c, String key) {
        JSONArray items = c.body.optJSONArray(key);
        if (items == null) throw new Fail(422, key + "_required", "Daftar data kosong atau tidak valid.");
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i) == null) throw new Fail(422, "invalid_item", "Baris data tidak valid.");
        }
        return items;
    }
}
