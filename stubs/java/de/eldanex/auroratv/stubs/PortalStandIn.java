package de.eldanex.auroratv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the member portal's device API at https://portal.example/api/members (served by
 * HttpsStandIns), a sign-in and sync service kept in memory:
 * - POST /pair/start registers a device's pairing request and answers a pairId and a code;
 * - approve(code) is what a signed-in member does in the portal: it wraps the account key (made on
 *   the account's first approval, the same for every later device) for the device with ECDH P-256
 *   and HKDF-SHA256 (salt pairId, info "ZapFaster device pairing v1") under AES-GCM;
 * - POST /pair/poll answers pending, approved (with the wrapped key) or 410 once expired;
 * - GET /records pages through the account's rows (cursor, after, more, nextAfter);
 *   POST /records stores a row when baseRevision is the current one, else 409 with the current row;
 * - POST /logout revokes the bearer token; an unknown bearer token gets 401.
 * The sealed payloads are kept as given and never opened.
 */
public final class PortalStandIn implements HttpHandler {
    private static final String PREFIX = "/api/members";
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long PAIRING_MS = 600_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String id = UUID.randomUUID().toString(), username;
        final byte[] key = random(32);
        final TreeMap<String, JSONObject> rows = new TreeMap<>();
        final Map<String, String> operations = new HashMap<>();
        long revision;
        Account(String username) { this.username = username; }
    }

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        final Account account;
        Device(Account account) { this.account = account; }
    }

    private final Map<String, JSONObject> pairings = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Device> tokens = new HashMap<>();
    private int pageSize = 100;

    /** The member a plain approve(code) signs in as. */
    public static final String MEMBER = "mitglied";

    /** Approves the pending pairing with this code for the account MEMBER. */
    public boolean approve(String code) throws Exception { return approve(code, MEMBER); }

    /**
     * Approves the pending pairing with this code (dashes, spaces and case do not matter) for the
     * account of this username; false when no unexpired pairing has the code.
     */
    public synchronized boolean approve(String code, String username) throws Exception {
        String wanted = code.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
        for (JSONObject pairing : pairings.values()) {
            if (!pairing.getString("code").replace("-", "").equals(wanted) || pairing.has("approved")
                    || pairing.getLong("expires") < System.currentTimeMillis()) continue;
            Account account = accounts.computeIfAbsent(username, Account::new);
            Device device = new Device(account);
            String pairId = pairing.getString("pairId");
            KeyPair server = ecPair();
            byte[] wrapKey = wrapKey(server, pairing.getJSONObject("publicKey"), pairId);
            byte[] nonce = random(12);
            byte[] plain = new JSONObject().put("key", b64(account.key)).toString().getBytes(StandardCharsets.UTF_8);
            ECPublicKey publicKey = (ECPublicKey) server.getPublic();
            pairing.put("approved", new JSONObject().put("status", "approved").put("accountId", account.id)
                .put("username", account.username).put("deviceId", device.id)
                .put("bundle", new JSONObject()
                    .put("publicKey", new JSONObject().put("kty", "EC").put("crv", "P-256")
                        .put("x", b64(coordinate(publicKey.getW().getAffineX())))
                        .put("y", b64(coordinate(publicKey.getW().getAffineY()))))
                    .put("wrappedKey", new JSONObject().put("nonce", b64(nonce))
                        .put("ciphertext", b64(seal(wrapKey, nonce, plain, "zf1|" + account.id + "|" + pairId + "|pairing"))))));
            // From now on the device token sent at pair start is this device's bearer token.
            tokens.put(pairing.getString("deviceToken"), device);
            return true;
        }
        return false;
    }

    /** Codes of the pairings that wait for approval. */
    public synchronized List<String> pendingCodes() throws Exception {
        List<String> codes = new ArrayList<>();
        for (JSONObject pairing : pairings.values()) {
            if (!pairing.has("approved") && pairing.getLong("expires") >= System.currentTimeMillis()) codes.add(pairing.getString("code"));
        }
        return codes;
    }

    /** The account's stored rows (sealed payloads as received), ordered by entityId; empty for an unknown account. */
    public synchronized List<JSONObject> rows(String username) throws Exception {
        List<JSONObject> copy = new ArrayList<>();
        Account account = accounts.get(username);
        if (account != null) for (JSONObject row : account.rows.values()) copy.add(new JSONObject(row.toString()));
        return copy;
    }

    /**
     * A change of this row by another device: the row gets a new revision with its payload kept,
     * so a device still holding the old revision runs into a 409. Returns the new revision.
     */
    public synchronized String touch(String username, String entityId) throws Exception {
        Account account = accounts.get(username);
        JSONObject row = account == null ? null : account.rows.get(entityId);
        if (row == null) throw new IllegalArgumentException("Unknown row " + entityId);
        row.put("revision", Long.toString(++account.revision)).put("updatedAt", System.currentTimeMillis());
        return row.getString("revision");
    }

    /** Rows per /records page (100 unless set). */
    public synchronized void pageSize(int rows) { pageSize = rows; }

    /** Forgets all pairings, accounts, rows and tokens, so every known token gets 401 from now on. */
    public synchronized void reset() {
        pairings.clear(); accounts.clear(); tokens.clear(); pageSize = 100;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            JSONObject body = "POST".equals(method)
                ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            Object[] answer;
            synchronized (this) {
                if (!path.startsWith(PREFIX + "/")) answer = error(404, "not_found");
                else answer = route(path.substring(PREFIX.length()), method, body, exchange);
            }
            HttpsStandIns.send(exchange, (Integer) answer[0], "application/json", answer[1].toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            HttpsStandIns.send(exchange, 400, "application/json", "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object[] route(String path, String method, JSONObject body, HttpExchange exchange) throws Exception {
        switch (path) {
            case "/pair/start": return "POST".equals(method) ? pairStart(body) : error(405, "method_not_allowed");
            case "/pair/poll": return "POST".equals(method) ? pairPoll(body) : error(405, "method_not_allowed");
            case "/records": case "/logout": break;
            default: return error(404, "not_found");
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (device == null) return error(401, "unauthorized");
        if ("/logout".equals(path)) {
            if (!"POST".equals(method)) return error(405, "method_not_allowed");
            tokens.remove(header.substring(7));
            return ok(new JSONObject().put("ok", true));
        }
        if ("GET".equals(method)) return pull(device.account, query(exchange.getRequestURI().getRawQuery()));
        if ("POST".equals(method)) return push(device, body);
        return error(405, "method_not_allowed");
    }

    private Object[] pairStart(JSONObject body) throws Exception {
        JSONObject key = body.getJSONObject("publicKey");
        if (body.getString("pollSecret").isEmpty() || body.getString("deviceToken").isEmpty()
                || key.getString("x").isEmpty() || key.getString("y").isEmpty()) return error(400, "invalid_request");
        pairings.values().removeIf(old -> old.optLong("expires") < System.currentTimeMillis());
        String pairId = b64(random(16));
        StringBuilder code = new StringBuilder();
        for (int index = 0; index < 10; index++) {
            if (index == 5) code.append('-');
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        pairings.put(pairId, new JSONObject().put("pairId", pairId).put("code", code.toString())
            .put("pollSecret", body.getString("pollSecret")).put("deviceToken", body.getString("deviceToken"))
            .put("installationId", body.optString("installationId")).put("name", body.optString("name"))
            .put("publicKey", key).put("expires", System.currentTimeMillis() + PAIRING_MS));
        return ok(new JSONObject().put("pairId", pairId).put("code", code.toString()).put("expiresIn", PAIRING_MS / 1000));
    }

    private Object[] pairPoll(JSONObject body) throws Exception {
        JSONObject pairing = pairings.get(body.getString("pairId"));
        if (pairing == null || pairing.getLong("expires") < System.currentTimeMillis()) return error(410, "expired");
        if (!pairing.getString("pollSecret").equals(body.getString("pollSecret"))) return error(403, "forbidden");
        JSONObject approved = pairing.optJSONObject("approved");
        return ok(approved != null ? approved : new JSONObject().put("status", "pending"));
    }

    private Object[] pull(Account account, Map<String, String> query) throws Exception {
        long since = Long.parseLong(query.getOrDefault("cursor", "0"));
        String after = query.getOrDefault("after", "");
        // Later pages carry the first page's cursor as snapshot and answer it again.
        String cursor = query.containsKey("snapshot") ? query.get("snapshot") : Long.toString(account.revision);
        JSONArray records = new JSONArray();
        String last = "";
        boolean more = false;
        for (JSONObject row : (after.isEmpty() ? account.rows : account.rows.tailMap(after, false)).values()) {
            if (Long.parseLong(row.getString("revision")) <= since) continue;
            if (records.length() == pageSize) { more = true; break; }
            records.put(row);
            last = row.getString("entityId");
        }
        JSONObject page = new JSONObject().put("cursor", cursor).put("records", records).put("more", more);
        if (more) page.put("nextAfter", last);
        return ok(page);
    }

    private Object[] push(Device device, JSONObject body) throws Exception {
        Account account = device.account;
        String entityId = body.getString("entityId"), operationId = body.optString("operationId");
        JSONObject payload = body.getJSONObject("payload");
        String type = body.getString("type");
        if (entityId.isEmpty() || type.isEmpty()) return error(400, "invalid_request");
        // A repeated operation gets the revision it was given the first time.
        if (account.operations.containsKey(operationId)) return ok(new JSONObject().put("revision", account.operations.get(operationId)));
        JSONObject current = account.rows.get(entityId);
        String currentRevision = current == null ? "0" : current.getString("revision");
        if (!currentRevision.equals(body.getString("baseRevision"))) {
            JSONObject conflict = new JSONObject().put("error", "conflict");
            if (current != null) conflict.put("current", current);
            return new Object[] {409, conflict};
        }
        String revision = Long.toString(++account.revision);
        account.rows.put(entityId, new JSONObject().put("entityId", entityId).put("type", type)
            .put("revision", revision).put("deleted", body.optBoolean("deleted")).put("payload", payload)
            .put("deviceId", device.id).put("updatedAt", System.currentTimeMillis()));
        if (!operationId.isEmpty()) account.operations.put(operationId, revision);
        return ok(new JSONObject().put("revision", revision));
    }

    private static Object[] ok(JSONObject body) { return new Object[] {200, body}; }

    private static Object[] error(int status, String code) throws Exception {
        return new Object[] {status, new JSONObject().put("error", code)};
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String part : raw.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) values.put(part.substring(0, equals), URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    // The counterpart of the device's MemberCrypto.pairingKey: ECDH, then HKDF-SHA256 with the
    // pairId as salt and one expand block.
    private static byte[] wrapKey(KeyPair server, JSONObject device, String pairId) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        PublicKey devicePublic = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
            new ECPoint(new BigInteger(1, bytes(device.getString("x"))), new BigInteger(1, bytes(device.getString("y")))),
            parameters.getParameterSpec(ECParameterSpec.class)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(server.getPrivate());
        agreement.doPhase(devicePublic, true);
        byte[] prk = hmac(pairId.getBytes(StandardCharsets.UTF_8), agreement.generateSecret());
        byte[] info = "ZapFaster device pairing v1".getBytes(StandardCharsets.UTF_8);
        byte[] input = Arrays.copyOf(info, info.length + 1);
        input[input.length - 1] = 1;
        return hmac(prk, input);
    }

    private static KeyPair ecPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] seal(byte[] key, byte[] nonce, byte[] plain, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(plain);
    }

    // Unsigned big-endian, exactly 32 bytes.
    private static byte[] coordinate(BigInteger value) {
        byte[] raw = value.toByteArray(), result = new byte[32];
        System.arraycopy(raw, Math.max(0, raw.length - 32), result, Math.max(0, 32 - raw.length), Math.min(32, raw.length));
        return result;
    }

    private static byte[] random(int length) { byte[] result = new byte[length]; RANDOM.nextBytes(result); return result; }
    private static String b64(byte[] data) { return Base64.getUrlEncoder().withoutPadding().encodeToString(data); }
    private static byte[] bytes(String value) { return Base64.getUrlDecoder().decode(value); }
}
