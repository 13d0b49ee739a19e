/*
 * Cloud stand-in (see CloudStandIn.java): stocktake sessions shared by the devices of a store, their counts
 * (undo = a negative count), server summary, close and reopen.
 */
package id.tellalio.stub;

import static id.tellalio.stub.CloudStandIn.Access.STORE;
import static id.tellalio.stub.CloudStandIn.array;
import static id.tellalio.stub.CloudStandIn.clean;
import static id.tellalio.stub.CloudStandIn.now;
import static id.tellalio.stub.CloudStandIn.obj;

import id.tellalio.stub.CloudStandIn.Call;
import id.tellalio.stub.CloudStandIn.Fail;
import id.tellalio.stub.CloudStandIn.Reply;
import id.tellalio.stub.CloudStandIn.Store;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class StocktakeRoutes {
    private final CloudStandIn server;

    static final class Stocktake {
        final String uuid;
        final String name;
        String status = "open";
        final long openedAt = now();
        long closedAt;
        final List<Count> counts = new ArrayList<>();
        final Set<String> mutationIds = new HashSet<>();
        Stocktake(String uuid, String name) { this.uuid = uuid; this.name = name; }
    }

    private record Count(String barcode, double baseQuantity, long installation) {}

    /** One summary line: the counts of one product group (or of one barcode without a group). */
    private static final class Line {
        String barcode;
        JSONObject product;
        double physical;
        int entries;
        final Set<Long> devices = new HashSet<>();
        Double system;
    }

    StocktakeRoutes(CloudStandIn server) { this.server = server; }

    void register() {
        server.route("POST", "/v1/store/stocktakes", STORE, this::create);
        server.route("GET", "/v1/store/stocktakes", STORE, this::list);
        server.route("POST", "/v1/store/stocktakes/*/counts/batch", STORE, this::counts);
        server.route("GET", "/v1/store/stocktakes/*/summary", STORE, this::summary);
        server.route("POST", "/v1/store/stocktakes/*/close", STORE, c -> setStatus(c, "closed"));
        server.route("POST", "/v1/store/stocktakes/*/reopen", STORE, c -> setStatus(c, "open"));
    }

    /** Idempotent on session_uuid: every device creates the session before sending its counts. */
    private Object create(Call c) {
        String uuid = c.str("session_uuid");
        if (uuid == null) throw new Fail(422, "session_uuid_required", "ID sesi stok opname wajib diisi.");
        Stocktake existing = c.store.stocktakes.get(uuid);
        if (existing != null) return obj("session", json(existing));
        Stocktake created = new Stocktake(uuid, c.str("name") == null ? "Stok opname" : c.str("name"));
        c.store.stocktakes.put(uuid, created);
        return new Reply(201, obj("session", json(created)));
    }

    private Object list(Call c) {
        String status = c.query.getOrDefault("status", "open");
        if (!status.equals("open") && !status.equals("closed") && !status.equals("all")) {
            throw new Fail(422, "invalid_status", "Status sesi tidak dikenal.");
        }
        List<JSONObject> sessions = new ArrayList<>();
        for (Stocktake stocktake : c.store.stocktakes.values()) {
            if (status.equals("all") || stocktake.status.equals(status)) sessions.add(json(stocktake));
        }
        return obj("sessions", array(sessions));
    }

    /** A re-sent client_mutation_id is answered ok as "duplicate" and never counted twice. */
    private Object counts(Call c) {
        Stocktake stocktake = find(c);
        JSONArray items = CatalogRoutes.items(c, "counts");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = clean(item, "client_mutation_id");
            double quantity = item.optDouble("quantity", Double.NaN);
            double conversion = item.optDouble("conversion_to_base", Double.NaN);
            String error = id == null ? "client_mutation_id_required"
                    : stocktake.mutationIds.contains(id) ? null
                    : !stocktake.status.equals("open") ? "stocktake_closed"
                    : clean(item, "barcode") == null ? "barcode_required"
                    : !Double.isFinite(quantity) || quantity == 0 ? "invalid_quantity"
                    : !Double.isFinite(conversion) || conversion <= 0 ? "invalid_conversion" : null;
            if (error != null) {
                results.add(obj("client_mutation_id", id, "ok", false, "status", "rejected", "error", error,
                        "message", error.equals("stocktake_closed") ? "Sesi stok opname sudah ditutup." : "Hitungan stok tidak valid."));
                continue;
            }
            boolean duplicate = !stocktake.mutationIds.add(id);
            if (!duplicate) stocktake.counts.add(new Count(clean(item, "barcode"), quantity * conversion, c.installation.id));
            results.add(obj("client_mutation_id", id, "ok", true, "status", duplicate ? "duplicate" : "accepted", "message", null));
        }
        return obj("results", array(results));
    }

    /** Sums base quantities per product group; groups that net to zero drop out; the POS snapshot gives the system side. */
    private Object summary(Call c) {
        Stocktake stocktake = find(c);
        Store store = c.store;
        Map<String, Line> lines = new LinkedHashMap<>();
        for (Count count : stocktake.counts) {
            Line line = lines.computeIfAbsent(groupKey(store, count.barcode()), key -> new Line());
            if (line.barcode == null || count.barcode().compareTo(line.barcode) < 0) line.barcode = count.barcode();
            if (line.product == null) line.product = store.catalog.get(count.barcode());
            line.physical += count.baseQuantity();
            line.entries++;
            line.devices.add(count.installation());
        }
        for (JSONObject row : store.inventory) {
            Line line = lines.get(groupKey(store, row.optString("barcode")));
            if (line == null) continue;
            JSONObject product = store.catalog.get(row.optString("barcode"));
            double conversion = product == null ? 1.0 : product.optDouble("conversion_to_base", 1.0);
            line.system = (line.system == null ? 0.0 : line.system) + row.optDouble("system_quantity", 0.0) * conversion;
        }
        List<Line> kept = new ArrayList<>();
        for (Line line : lines.values()) if (Math.abs(line.physical) > 1e-6) kept.add(line);
        kept.sort(Comparator.comparing((Line line) -> line.product == null ? line.barcode : line.product.optString("name"))
                .thenComparing(line -> line.barcode));
        List<JSONObject> items = new ArrayList<>();
        for (Line line : kept) {
            JSONObject product = line.product == null ? new JSONObject() : line.product;
            items.add(obj("store_product_id", product.opt("store_product_id"), "item_code", clean(product, "item_code"),
                    "barcode", line.barcode, "name", clean(product, "name") == null ? line.barcode : clean(product, "name"),
                    "brand", clean(product, "brand"), "base_unit", clean(product, "base_unit"),
                    "physical_quantity", line.physical, "count_entries", line.entries, "device_count", line.devices.size(),
                    "system_quantity", line.system, "difference", line.system == null ? null : line.physical - line.system));
        }
        return obj("session", json(stocktake), "items", array(items));
    }

    private Object setStatus(Call c, String status) {
        Stocktake stocktake = find(c);
        stocktake.status = status;
        stocktake.closedAt = status.equals("closed") ? now() : 0;
        return obj("session", json(stocktake));
    }

    private static Stocktake find(Call c) {
        Stocktake stocktake = c.store.stocktakes.get(c.param(0));
        if (stocktake == null) throw new Fail(404, "stocktake_not_found", "Sesi stok opname tidak ditemukan di ruang toko.");
        return stocktake;
    }

    /** Barcodes of one store product group count as one line. */
    private static String groupKey(Store store, String barcode) {
        String group = clean(store.catalog.get(barcode), "product_group_uuid");
        return group == null ? "barcode:" + barcode : "group:" + group;
    }

    private static JSONObject json(Stocktake stocktake) {
        Set<Long> devices = new HashSet<>();
        for (Count count : stocktake.counts) devices.add(count.installation());
        return obj("session_uuid", stocktake.uuid, "name", stocktake.name, "status", stocktake.status,
                "opened_at", CloudStandIn.time(stocktake.openedAt),
                "closed_at", stocktake.closedAt == 0 ? null : CloudStandIn.time(stocktake.closedAt),
                "count_entries", stocktake.counts.size(), "device_count", devices.size());
    }
}
