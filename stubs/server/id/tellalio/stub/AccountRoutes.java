/*
 * Cloud stand-in (see CloudStandIn.java): app update, installations, accounts, e-mail codes and legal acceptance.
 */
package id.tellalio.stub;

import static id.tellalio.stub.CloudStandIn.Access.INSTALLATION;
import static id.tellalio.stub.CloudStandIn.Access.PUBLIC;
import static id.tellalio.stub.CloudStandIn.now;
import static id.tellalio.stub.CloudStandIn.obj;
import static id.tellalio.stub.CloudStandIn.ok;

import id.tellalio.stub.CloudStandIn.Account;
import id.tellalio.stub.CloudStandIn.Call;
import id.tellalio.stub.CloudStandIn.Fail;
import id.tellalio.stub.CloudStandIn.Installation;
import id.tellalio.stub.CloudStandIn.Reply;
import id.tellalio.stub.CloudStandIn.Store;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

final class AccountRoutes {
    private static final String VERIFY = "verify";
    private static final String RESET = "reset";
    private static final long RESEND_COOLDOWN_MS = 60_000L;
    private static final long CODE_LIFETIME_MS = 15 * 60_000L;
    private final CloudStandIn server;

    AccountRoutes(CloudStandIn server) { this.server = server; }

    void register() {
        server.route("GET", "/app/update.json", PUBLIC, this::appUpdate);
        server.route("GET", "/v1/auth/providers", PUBLIC, c -> obj("google", obj("enabled", true, "web_client_id", "tellalio-stand-in.apps.example")));
        server.route("POST", "/v1/installations/register", PUBLIC, this::registerInstallation);
        // Google sign-in is offered, but this stand-in cannot verify a Google ID token: its endpoints refuse.
        server.route("POST", "/v1/account/google", INSTALLATION, c -> { throw googleUnverifiable(); });
        server.route("POST", "/v1/account/google/link", INSTALLATION, c -> { throw googleUnverifiable(); });
        server.route("POST", "/v1/account/register", INSTALLATION, this::registerAccount);
        server.route("POST", "/v1/account/login", INSTALLATION, this::login);
        server.route("POST", "/v1/account/email/verify", INSTALLATION, this::verify);
        server.route("POST", "/v1/account/email/resend", INSTALLATION, this::resend);
        server.route("POST", "/v1/account/password/forgot", INSTALLATION, this::forgotPassword);
        server.route("POST", "/v1/account/password/reset", INSTALLATION, this::resetPassword);
        server.route("GET", "/v1/account", INSTALLATION, c -> c.installation.account == null
                ? obj("account", null) : session(c.installation.account, null));
        server.route("DELETE", "/v1/account", INSTALLATION, this::deleteAccount);
        server.route("POST", "/v1/legal/accept", INSTALLATION, this::acceptLegal);
        server.route("POST", "/v1/account/logout", INSTALLATION, this::logout);
        server.route("POST", "/v1/account/select-store", INSTALLATION, this::selectStore);
    }

    /** No update is offered unless tellalio.stub.update = "versionCode versionName [mandatory]". */
    private Object appUpdate(Call c) {
        String configured = System.getProperty("tellalio.stub.update", "").trim();
        if (configured.isEmpty()) return obj("ok", true, "enabled", false);
        String[] parts = configured.split("\\s+");
        boolean mandatory = parts.length > 2 && parts[2].equals("mandatory");
        return obj("ok", true, "enabled", true, "version_code", Integer.parseInt(parts[0]), "version_name", parts[1],
                "minimum_version_code", mandatory ? Integer.parseInt(parts[0]) : 0, "mandatory", mandatory,
                "apk_url", server.baseUrl + "/app/tellalio-" + parts[1] + ".apk", "notes", "Versi " + parts[1]);
    }

    private Object registerInstallation(Call c) {
        String id = c.str("installation_id");
        String secret = c.str("installation_secret");
        if (id == null || !id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || secret == null || !secret.matches("[0-9a-f]{64}")) {
            throw new Fail(422, "invalid_installation", "Data instalasi aplikasi tidak valid.");
        }
        if (!"id.tellalio.app".equals(c.str("package_name")) || !"android".equals(c.str("platform"))) {
            throw new Fail(403, "unknown_app", "Aplikasi ini tidak dikenal oleh layanan online.");
        }
        Installation installation = server.installations.get(id);
        if (installation == null) {
            installation = new Installation(server.nextId(), id, secret);
            server.installations.put(id, installation);
        } else if (!installation.secret.equals(secret)) {
            throw new Fail(403, "installation_secret_mismatch", "Instalasi aplikasi ini tidak dapat dipastikan.");
        }
        installation.deviceName = c.str("device_name") == null ? "Android" : c.str("device_name");
        installation.appVersion = c.str("app_version");
        installation.lastSeen = now();
        String previous = c.str("previous_access_token");
        if (previous != null && server.tokens.get(previous) == installation) server.tokens.remove(previous);
        String token = "s2ci_" + server.randomHex(32);
        server.tokens.put(token, installation);
        return obj("ok", true, "access_token", token,
                "store", installation.store == null ? null : server.storeJson(installation.store, installation));
    }

    private Object registerAccount(Call c) {
        String email = email(c);
        String password = c.body.optString("password", "");
        if (password.length() < 10) throw new Fail(422, "invalid_account_password", "Kata sandi minimal 10 karakter.");
        if (server.accounts.containsKey(email)) {
            throw new Fail(409, "account_email_exists", "Email ini sudah terdaftar. Silakan masuk.");
        }
        if (!c.body.optBoolean("legal_accepted", false) || !legalVersionsCurrent(c.body)) {
            throw new Fail(422, "legal_acceptance_required", "Setujui syarat layanan dan kebijakan privasi terlebih dahulu.");
        }
        c.installation.legalVersion = CloudStandIn.LEGAL_VERSION;
        Account account = new Account(server.nextId(), email);
        account.displayName = c.str("display_name") == null ? email : c.str("display_name");
        account.passwordHash = CloudStandIn.hash(email, password);
        server.accounts.put(email, account);
        // The owner's store comes with the account; onboarding names it once the e-mail is verified.
        Store store = server.newStore("Toko " + account.displayName);
        account.roles.put(store.id, "owner");
        c.installation.account = account;
        server.bind(c.installation, store, "owner");
        server.mail(account, VERIFY, "Kode verifikasi TellaLio:");
        return new Reply(201, session(account, true));
    }

    private Object login(Call c) {
        Account account = server.accounts.get(email(c));
        if (account == null || !account.passwordHash.equals(CloudStandIn.hash(account.email, c.body.optString("password", "")))) {
            throw new Fail(403, "account_login_failed", "Email atau kata sandi tidak cocok.");
        }
        if (c.body.optBoolean("legal_accepted", false) && legalVersionsCurrent(c.body)) {
            c.installation.legalVersion = CloudStandIn.LEGAL_VERSION;
        }
        c.installation.account = account;
        Boolean sent = null;
        if (!account.verified && now() - account.codeSentAt.getOrDefault(VERIFY, 0L) >= RESEND_COOLDOWN_MS) {
            server.mail(account, VERIFY, "Kode verifikasi TellaLio:");
            sent = true;
        }
        return session(account, sent);
    }

    private Object verify(Call c) {
        Account account = signedIn(c);
        checkCode(account, VERIFY, c.str("code"), "verification_code_invalid", "Kode verifikasi tidak cocok.",
                "verification_code_expired", "Kode verifikasi sudah kedaluwarsa. Minta kode baru.");
        account.verified = true;
        return session(account, null);
    }

    private Object resend(Call c) {
        Account account = signedIn(c);
        if (account.verified) return ok();
        cooldown(account, VERIFY);
        server.mail(account, VERIFY, "Kode verifikasi TellaLio:");
        return ok();
    }

    private Object forgotPassword(Call c) {
        Account account = server.accounts.get(email(c));
        // Unknown addresses get the same answer, so the endpoint tells nobody which e-mails exist.
        if (account != null) {
            cooldown(account, RESET);
            server.mail(account, RESET, "Kode reset kata sandi TellaLio:");
        }
        return ok();
    }

    private Object resetPassword(Call c) {
        Account account = server.accounts.get(email(c));
        String password = c.body.optString("password", "");
        if (account == null) throw new Fail(422, "password_reset_invalid", "Kode reset tidak valid atau sudah kedaluwarsa.");
        checkCode(account, RESET, c.str("code"), "password_reset_invalid", "Kode reset tidak valid atau sudah kedaluwarsa.",
                "password_reset_invalid", "Kode reset tidak valid atau sudah kedaluwarsa.");
        if (password.length() < 10) throw new Fail(422, "invalid_account_password", "Kata sandi minimal 10 karakter.");
        account.passwordHash = CloudStandIn.hash(account.email, password);
        return ok();
    }

    private Object deleteAccount(Call c) {
        Account account = signedIn(c);
        if (c.str("confirmation") == null) throw new Fail(422, "confirmation_required", "Konfirmasi penghapusan akun belum diisi.");
        if (!c.str("confirmation").equals("HAPUS")) throw new Fail(422, "confirmation_mismatch", "Ketik HAPUS untuk menghapus akun.");
        checkPassword(account, c);
        List<Store> owned = new ArrayList<>();
        for (Map.Entry<Long, String> role : account.roles.entrySet()) {
            if (role.getValue().equals("owner")) owned.add(server.stores.get(role.getKey()));
        }
        if (!owned.isEmpty() && !c.body.optBoolean("delete_owned_store", false)) {
            throw new Fail(409, "account_owns_store", "Akun ini masih memiliki toko. Hapus tokonya juga untuk melanjutkan.");
        }
        for (Store store : owned) {
            if (!store.name.equals(c.str("store_name_confirmation"))) throw new Fail(422, "store_name_mismatch", "Nama toko tidak cocok.");
        }
        for (Store store : owned) {
            server.stores.remove(store.id);
            for (Installation installation : server.installations.values()) if (installation.store == store) server.bind(installation, null, null);
            for (Account other : server.accounts.values()) other.roles.remove(store.id);
        }
        server.accounts.remove(account.email);
        for (Installation installation : server.installations.values()) if (installation.account == account) installation.account = null;
        server.bind(c.installation, null, null);
        return ok();
    }

    private Object acceptLegal(Call c) {
        if (!c.body.optBoolean("legal_accepted", false) || !legalVersionsCurrent(c.body)) {
            throw new Fail(422, "legal_version_outdated", "Versi persetujuan ini sudah tidak berlaku.");
        }
        c.installation.legalVersion = CloudStandIn.LEGAL_VERSION;
        return ok();
    }

    private Object logout(Call c) {
        c.installation.account = null;
        server.bind(c.installation, null, null);
        server.dropTokens(c.installation);
        return ok();
    }

    private Object selectStore(Call c) {
        Account account = signedIn(c);
        if (!account.verified) throw new Fail(403, "email_verification_required", "Verifikasi email terlebih dahulu.");
        long storeId = c.body.optLong("store_id", 0L);
        String role = account.roles.get(storeId);
        if (role == null) throw new Fail(404, "store_not_found", "Toko ini tidak terhubung dengan akun Anda.");
        server.bind(c.installation, server.stores.get(storeId), role);
        return obj("store", server.storeJson(c.installation.store, c.installation));
    }

    // ---------- helpers ----------

    /** AccountSession: the account and the stores it holds a role in. */
    private JSONObject session(Account account, Boolean verificationSent) {
        List<JSONObject> stores = new ArrayList<>();
        for (Map.Entry<Long, String> role : account.roles.entrySet()) {
            Store store = server.stores.get(role.getKey());
            stores.add(obj("store_id", store.id, "store_uuid", store.uuid, "name", store.name, "role", role.getValue(),
                    "active_devices", server.activeDevices(store), "max_devices", null, "plan", "none",
                    "products_used", store.catalog.size(), "max_products", null));
        }
        JSONObject session = obj("account", obj("account_id", account.id, "email", account.email,
                "display_name", account.displayName, "email_verified", account.verified, "auth_provider", "password"),
                "stores", CloudStandIn.array(stores), "google_new_account", false);
        return verificationSent == null ? session : CloudStandIn.put(session, "verification_sent", verificationSent);
    }

    private static String email(Call c) {
        String email = c.str("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(422, "invalid_account_email", "Alamat email tidak valid.");
        }
        return email.toLowerCase();
    }

    private static Account signedIn(Call c) {
        if (c.installation.account == null) throw new Fail(403, "account_required", "Masuk ke akun terlebih dahulu.");
        return c.installation.account;
    }

    static void checkPassword(Account account, Call c) {
        if (!account.passwordHash.equals(CloudStandIn.hash(account.email, c.body.optString("password", "")))) {
            throw new Fail(403, "account_login_failed", "Kata sandi akun tidak cocok.");
        }
    }

    /** One code of a kind a minute. */
    private static void cooldown(Account account, String kind) {
        if (now() - account.codeSentAt.getOrDefault(kind, 0L) < RESEND_COOLDOWN_MS) {
            throw new Fail(429, "verification_resend_too_soon", "Tunggu 60 detik sebelum meminta kode baru.");
        }
    }

    private static void checkCode(Account account, String kind, String code, String invalidCode, String invalidMessage,
                                  String expiredCode, String expiredMessage) {
        String expected = account.codes.get(kind);
        if (expected == null || !expected.equals(code)) throw new Fail(422, invalidCode, invalidMessage);
        if (now() > account.codeSentAt.get(kind) + CODE_LIFETIME_MS) throw new Fail(422, expiredCode, expiredMessage);
        account.codes.remove(kind);
    }

    private static boolean legalVersionsCurrent(JSONObject body) {
        for (String key : new String[]{"terms_version", "privacy_version", "catalog_contribution_version"}) {
            if (!CloudStandIn.LEGAL_VERSION.equals(CloudStandIn.clean(body, key))) return false;
        }
        return true;
    }

    private static Fail googleUnverifiable() {
        return new Fail(503, "google_verification_unavailable", "Verifikasi Google belum tersedia.");
    }
}
