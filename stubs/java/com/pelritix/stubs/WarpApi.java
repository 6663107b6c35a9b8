// Stand-in for the WARP registration API (api.cloudflareclient.com / api.devices.cloudflare.com): HTTPS on 127.0.0.1, device registration and its PATCH updates, kept in memory.
package com.pelritix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /{version}/reg registers a device from its WireGuard public key and answers with the
 * device, its bearer token and its tunnel config (addresses, one peer). PATCH /{version}/reg/{id}
 * with the token turns WARP on or stores a MASQUE key. {@link #rejectWith} makes every call answer
 * with that status, as an API that refuses this client would.
 */
public final class WarpApi {
    private static HttpsServer server;
    private static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private static final List<String> requests = new ArrayList<>();
    private static final AtomicInteger nextHost = new AtomicInteger(2);
    private static volatile int rejectStatus;
    private static String peerKey;

    private WarpApi() {}

    /** Starts the API once on a free loopback port; returns its "127.0.0.1:port". */
    public static synchronized String start() throws Exception {
        if (server == null) {
            byte[] peer = new byte[32];
            new SecureRandom().nextBytes(peer);
            peerKey = Base64.getEncoder().encodeToString(
                    new org.bouncycastle.crypto.params.X25519PrivateKeyParameters(peer).generatePublicKey().getEncoded());
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(LoopbackTls.serverContext()));
            server.createContext("/", WarpApi::handle);
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every later call answers [status] with a JSON error body; 0 serves normally again. */
    public static void rejectWith(int status) { rejectStatus = status; }

    /** "METHOD path" of each request served, oldest first. */
    public static synchronized List<String> requests() { return new ArrayList<>(requests); }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        synchronized (WarpApi.class) { requests.add(method + " " + path); }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (rejectStatus != 0) {
                send(ex, rejectStatus, new JSONObject().put("success", false)
                        .put("errors", new JSONArray().put(new JSONObject().put("code", rejectStatus).put("message", "rejected"))));
                return;
            }
            // The version segment (parts[1]) is never checked, so any value is served the same;
            // registrations live only in this process's memory and are gone when it ends, unlike
            // the real service, which keeps them.
            String[] parts = path.split("/");
            // "", version, "reg"[, id]
            if (parts.length == 3 && parts[2].equals("reg") && method.equals("POST")) {
                send(ex, 200, register(new JSONObject(body)));
            } else if (parts.length == 4 && parts[2].equals("reg") && method.equals("PATCH")) {
                JSONObject dev = devices.get(parts[3]);
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (dev == null) { send(ex, 404, new JSONObject().put("success", false)); return; }
                if (auth == null || !auth.equals("Bearer " + dev.getString("token"))) {
                    send(ex, 401, new JSONObject().put("success", false)); return;
                }
                JSONObject patch = new JSONObject(body);
                if (patch.has("warp_enabled")) dev.put("warp_enabled", patch.getBoolean("warp_enabled"));
                if (patch.has("key") && "secp256r1".equals(patch.optString("key_type"))) {
                    // The decoded key is not used: decoding only turns a body that is not Base64
                    // into the 400 below, and the key is not checked to be a P-256 point.
                    Base64.getDecoder().decode(patch.getString("key"));
                    dev.put("masque_key", patch.getString("key"));
                }
                send(ex, 200, dev);
            } else {
                send(ex, 404, new JSONObject().put("success", false));
            }
        } catch (Exception e) {
            send(ex, 400, "{\"success\":false}");
        }
    }

    private static JSONObject register(JSONObject req) throws Exception {
        byte[] key = Base64.getDecoder().decode(req.getString("key"));
        if (key.length != 32) throw new IllegalArgumentException("bad key");
        String id = UUID.randomUUID().toString();
        int host = nextHost.getAndIncrement();
        byte[] clientId = new byte[3];
        new SecureRandom().nextBytes(clientId);
        JSONObject dev = new JSONObject()
                .put("id", id)
                .put("type", "a")
                .put("key", req.getString("key"))
                .put("install_id", req.optString("install_id"))
                .put("token", UUID.randomUUID().toString())
                .put("warp_enabled", false)
                .put("account", new JSONObject().put("id", UUID.randomUUID().toString())
                        .put("account_type", "free").put("organization", ""))
                .put("config", new JSONObject()
                        .put("client_id", Base64.getEncoder().encodeToString(clientId))
                        .put("interface", new JSONObject().put("addresses", new JSONObject()
                                .put("v4", "172.16." + (host >> 8) + "." + (host & 0xff))
                                .put("v6", "2606:4700:110:8a36::" + Integer.toHexString(host))))
                        .put("peers", new JSONArray().put(new JSONObject()
                                .put("public_key", peerKey)
                                .put("endpoint", new JSONObject().put("v4", "162.159.192.1:0")
                                        .put("v6", "[2606:4700:d0::a29f:c001]:0")
                                        .put("host", "engage.cloudflareclient.com:2408"))))
                        .put("services", new JSONObject().put("http_proxy", "172.16.0.1:2480")));
        devices.put(id, dev);
        return dev;
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
