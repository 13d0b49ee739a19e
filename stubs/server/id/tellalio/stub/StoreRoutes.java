/*
 * Cloud stand-in (see CloudStandIn.java): the store, its avatar, join codes, devices, sync control and data reset.
 */
package id.tellalio.stub;

import static id.tellalio.stub.CloudStandIn.Access.INSTALLATION;
import static id.tellalio.stub.CloudStandIn.Access.STORE;
import static id.tellalio.stub.CloudStandIn.now;
import static id.tellalio.stub.CloudStandIn.obj;
import static id.tellalio.stub.CloudStandIn.ok;

import id.tellalio.stub.CloudStandIn.Call;
import id.tellalio.stub.CloudStandIn.Fail;
import id.tellalio.stub.CloudStandIn.Installation;
import id.tellalio.stub.CloudStandIn.Reply;
import id.tellalio.stub.CloudStandIn.Store;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

final class StoreRoutes {
    private static final int JOIN_CODE_MINUTES = 30;
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final CloudStandIn server;
    private final Map<String, JoinCode> joinCodes = new HashMap<>();
    private long nextSyncRequestId = 1;

    private record JoinCode(Store store, String role, long expiresAt) {}

    StoreRoutes(CloudStandIn server) { this.server = server; }

    void register() {
        server.route("GET", "/v1/store", STORE, c -> storeReply(c));
        server.route("POST", "/v1/store/profile", STORE, this::rename);
        server.route("POST", "/v1/store/avatar", STORE, this::uploadAvatar);
        server.route("GET", "/v1/store/avatar", STORE, c -> obj("avatar_version", c.store.avatarVersion,
                "image_base64", c.store.avatar == null ? "" : Base64.getEncoder().encodeToString(c.store.avatar)));
        server.route("DELETE", "/v1/store/avatar", STORE, this::removeAvatar);
        server.route("POST", "/v1/store/join-code", STORE, this::createJoinCode);
        server.route("POST", "/v1/store/join", INSTALLATION, this::join);
        server.route("GET", "/v1/store/devices", STORE, this::devices);
        server.route("POST", "/v1/store/devices/*/revoke", STORE, this::revoke);
        server.route("POST", "/v1/store/sync-control/poll", STORE, this::poll);
        server.route("POST", "/v1/store/sync-control/report", STORE, this::report);
        server.route("POST", "/v1/store/reset-data", STORE, this::resetData);
    }

    private JSONObject storeReply(Call c) { return obj("store", server.storeJson(c.store, c.installation)); }

    private Object rename(Call c) {
        c.requireRole("owner");
        String name = c.str("name");
        if (name == null || name.length() > 80) throw new Fail(422, "invalid_store_name", "Nama toko wajib diisi (maksimal 80 karakter).");
        c.store.name = name;
        return storeReply(c);
    }

    private Object uploadAvatar(Call c) {
        c.requireRole("owner");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(c.body.optString("image_base64", ""));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) throw new Fail(422, "invalid_avatar", "Foto profil toko tidak dapat dibaca.");
        c.store.avatar = image;
        c.store.avatarVersion++;
        return storeReply(c);
    }

    private Object removeAvatar(Call c) {
        c.requireRole("owner");
        c.store.avatar = null;
        c.store.avatarVersion = 0;
        return storeReply(c);
    }

    /** Owners invite staff and managers, managers invite staff; a code is single-use and lasts 30 minutes. */
    private Object createJoinCode(Call c) {
        String role = c.str("role") == null ? "staff" : c.str("role");
        if (!role.equals("staff") && !role.equals("manager")) throw new Fail(422, "invalid_role", "Peran undangan tidak dikenal.");
        if (role.equals("manager")) c.requireRole("owner"); else c.requireRole("owner", "manager");
        StringBuilder code = new StringBuilder();
        do {
            code.setLength(0);
            for (int i = 0; i < 8; i++) code.append(CODE_ALPHABET.charAt(server.random.nextInt(CODE_ALPHABET.length())));
        } while (joinCodes.containsKey(code.toString()));
        joinCodes.put(code.toString(), new JoinCode(c.store, role, now() + JOIN_CODE_MINUTES * 60_000L));
        return new Reply(201, obj("code", code.toString(), "role", role, "expires_in_minutes", JOIN_CODE_MINUTES,
                "store", server.storeJson(c.store, c.installation)));
    }

    private Object join(Call c) {
        String code = c.str("code") == null ? "" : c.str("code").toUpperCase();
        JoinCode invite = joinCodes.get(code);
        if (invite == null || !server.stores.containsKey(invite.store().id)) {
            throw new Fail(404, "join_code_invalid", "Kode undangan tidak ditemukan atau sudah dipakai.");
        }
        joinCodes.remove(code);
        if (now() > invite.expiresAt()) throw new Fail(410, "join_code_expired", "Kode undangan sudah kedaluwarsa. Minta kode baru.");
        server.bind(c.installation, invite.store(), invite.role());
        if (c.installation.account != null) c.installation.account.roles.putIfAbsent(invite.store().id, invite.role());
        return obj("store", server.storeJson(invite.store(), c.installation));
    }

    private Object devices(Call c) {
        List<JSONObject> devices = new ArrayList<>();
        for (Installation device : server.installations.values()) {
            if (device.store != c.store) continue;
            devices.add(obj("installation_id", device.id, "device_name", device.deviceName, "store_role", device.role,
                    "app_version", device.appVersion, "status", "active", "last_seen_at", CloudStandIn.time(device.lastSeen),
                    "this_device", device == c.installation));
        }
        return obj("devices", CloudStandIn.array(devices));
    }

    /** The revoked device leaves the store and its sessions end (401); registering again gives it a storeless session. */
    private Object revoke(Call c) {
        c.requireRole("owner");
        Installation target = null;
        for (Installation device : server.installations.values()) {
            if (String.valueOf(device.id).equals(c.param(0)) && device.store == c.store) target = device;
        }
        if (target == null) throw new Fail(404, "device_not_found", "Perangkat tidak ditemukan di toko ini.");
        if (target == c.installation) throw new Fail(422, "cannot_revoke_self", "Perangkat ini tidak dapat mencabut aksesnya sendiri.");
        server.bind(target, null, null);
        server.dropTokens(target);
        return ok();
    }

    /** A report that shows failed rows arms one "retry_failed" directive, handed out by the next poll. */
    private Object poll(Call c) {
        if (!c.installation.retryArmed) return obj("directive", null);
        c.installation.retryArmed = false;
        return obj("directive", obj("type", "retry_failed", "sync_request_id", nextSyncRequestId++));
    }

    private Object report(Call c) {
        int failed = 0;
        for (String key : new String[]{"global_failed", "store_failed", "stocktake_failed"}) failed += c.body.optInt(key, 0);
        // A report answering a directive does not arm the next one, so failures are retried once per report.
        c.installation.retryArmed = failed > 0 && !c.body.has("sync_request_id");
        return ok();
    }

    private Object resetData(Call c) {
        c.requireRole("owner");
        if (!c.body.optBoolean("backup_created", false)) throw new Fail(422, "backup_required", "Buat cadangan data terlebih dahulu.");
        if (!c.store.name.equals(c.str("store_name_confirmation"))) throw new Fail(422, "store_name_mismatch", "Nama toko tidak cocok.");
        if (c.installation.account == null) throw new Fail(403, "account_required", "Masuk ke akun pemilik terlebih dahulu.");
        AccountRoutes.checkPassword(c.installation.account, c);
        c.store.resetData();
        return storeReply(c);
    }
}
