// Stand-in for the WARP engine behind com.pelritix.vpn.NativeCore (libaether): reads the AETHER_* environment, registers with the registration stand-in (WarpApi) and writes the aether*.toml files, or runs from them; serves SOCKS5 on AETHER_SOCKS and relays through AETHER_UPSTREAM or Internet.connect.
package com.pelritix.stubs;

import com.pelritix.vpn.NativeCore;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLSocket;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The engine: one instance per process, as the native library. */
@Implements(NativeCore.class)
public class ShadowNativeCore {
    private static final Map<String, String> env = new HashMap<>();
    private static final ArrayDeque<String> log = new ArrayDeque<>();
    private static volatile ServerSocket socks;
    private static volatile Thread worker;
    private static volatile boolean running;
    private static volatile String lastError = "";

    @Implementation
    protected static void setEnv(String key, String value) { synchronized (env) { env.put(key, value); } }

    @Implementation
    protected static void clearEnv(String key) { synchronized (env) { env.remove(key); } }

    @Implementation
    protected static boolean nativeIsRunning() { return running; }

    @Implementation
    protected static String lastError() { return lastError; }

    @Implementation
    protected static String nativeLastLog() { synchronized (log) { return String.join("\n", log); } }

    /** Starts the engine from the environment (the JSON argument adds nothing here); 0 when up. */
    @Implementation
    protected static synchronized int startProxy(String configJson) {
        if (running) { lastError = "already running"; return 1; }
        Map<String, String> e;
        synchronized (env) { e = new HashMap<>(env); }
        lastError = "";
        try {
            String config = e.get("AETHER_CONFIG");
            String socksAddr = e.getOrDefault("AETHER_SOCKS", "127.0.0.1:1839");
            String register = e.get("AETHER_REGISTER");
            String protocol = e.getOrDefault("AETHER_PROTOCOL", "wireguard");
            if (config == null) throw new IllegalStateException("AETHER_CONFIG not set");
            File dir = new File(config).getParentFile();
            String upstream = e.get("AETHER_UPSTREAM");
            if (register == null) {
                File id = protocol.equals("masque") || protocol.equals("mim") ? new File(dir, "aether-masque.toml") : new File(config);
                if (!hasValue(id, "device_id") || !hasValue(id, "wg_private_key")) throw new IllegalStateException("no identity in " + id.getName());
            }
            String ech = e.get("AETHER_API_ECH");
            if (ech != null) log("api ech config for " + echPublicName(ech));
            int colon = socksAddr.lastIndexOf(':');
            MiniSocks.Dialer dialer = upstream == null ? Internet::connect : (h, p) -> {
                URI u = URI.create(upstream);
                return MiniSocks.connectVia(u.getHost(), u.getPort(), h, p);
            };
            socks = MiniSocks.serve(socksAddr.substring(0, colon), Integer.parseInt(socksAddr.substring(colon + 1)), dialer, null, "aether-socks");
            running = true;
            log("socks on " + socksAddr + " proto=" + protocol + (upstream != null ? " upstream=" + upstream : ""));
            if (register != null) {
                worker = new Thread(() -> registerAll(register, new File(config), dir, upstream), "aether-register");
                worker.setDaemon(true);
                worker.start();
            }
            return 0;
        } catch (Exception ex) {
            lastError = String.valueOf(ex.getMessage());
            log("start failed: " + lastError);
            return 1;
        }
    }

    @Implementation
    protected static synchronized void stop() {
        running = false;
        try { if (socks != null) socks.close(); } catch (Exception ignored) {}
        socks = null;
        if (worker != null) worker.interrupt();
        worker = null;
    }

    @Resetter
    public static void reset() {
        stop();
        synchronized (env) { env.clear(); }
    }

    private static void log(String line) {
        synchronized (log) {
            log.addLast(line);
            if (log.size() > 200) log.removeFirst();
        }
    }

    /** Registers each identity AETHER_REGISTER names and writes its file; the SOCKS side keeps serving. */
    private static void registerAll(String mode, File primary, File dir, String upstream) {
        try {
            switch (mode) {
                case "masque": write(new File(dir, "aether-masque.toml"), register(upstream, true)); break;
                case "mim":
                    write(new File(dir, "aether-masque.toml"), register(upstream, true));
                    write(new File(dir, "aether-masque-secondary.toml"), register(upstream, true));
                    break;
                case "gool":
                    write(primary, register(upstream, false));
                    write(new File(dir, "aether-secondary.toml"), register(upstream, false));
                    break;
                default: write(primary, register(upstream, false));
            }
            log("registered " + mode);
        } catch (Exception ex) {
            lastError = "register " + mode + ": " + ex.getMessage();
            log(lastError);
            stop();
        }
    }

    private static void write(File f, String toml) throws Exception {
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        Files.write(tmp.toPath(), toml.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(f)) throw new IllegalStateException("could not write " + f.getName());
    }

    private static String register(String upstream, boolean masque) throws Exception {
        X25519PrivateKeyParameters wg = new X25519PrivateKeyParameters(new SecureRandom());
        String pub = Base64.getEncoder().encodeToString(wg.generatePublicKey().getEncoded());
        JSONObject reg = api(upstream, "POST", "/v0a4471/reg", new JSONObject()
                .put("key", pub).put("install_id", "").put("tos", "2024-01-01T00:00:00.000Z")
                .put("model", "aether").put("key_type", "curve25519").put("tunnel_type", "wireguard")
                .put("locale", "en_US").toString(), null);
        String id = reg.getString("id");
        String token = reg.getString("token");
        api(upstream, "PATCH", "/v0a4471/reg/" + id, "{\"warp_enabled\":true}", token);
        String certPem = "", keyPem = "";
        if (masque) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = g.generateKeyPair();
            long now = System.currentTimeMillis();
            X500Name cn = new X500Name("CN=" + id);
            certPem = pem(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(cn,
                    BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365L * 86_400_000L), cn, kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate()))));
            keyPem = pem(new org.bouncycastle.util.io.pem.PemObject("PRIVATE KEY", kp.getPrivate().getEncoded()));
            api(upstream, "PATCH", "/v0a4471/reg/" + id, new JSONObject()
                    .put("key", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()))
                    .put("key_type", "secp256r1").put("tunnel_type", "masque").toString(), token);
        }
        JSONObject cfg = reg.getJSONObject("config");
        JSONObject peer = cfg.getJSONArray("peers").getJSONObject(0);
        JSONObject addr = cfg.getJSONObject("interface").getJSONObject("addresses");
        StringBuilder t = new StringBuilder();
        t.append("device_id = ").append(q(id)).append('\n');
        t.append("access_token = ").append(q(token)).append('\n');
        t.append("wg_private_key = ").append(q(Base64.getEncoder().encodeToString(wg.getEncoded()))).append('\n');
        t.append("wg_peer_public_key = ").append(q(peer.getString("public_key"))).append('\n');
        t.append("ipv4 = ").append(q(addr.getString("v4"))).append('\n');
        t.append("ipv6 = ").append(q(addr.optString("v6"))).append('\n');
        t.append("endpoint = ").append(q(peer.getJSONObject("endpoint").optString("v4"))).append('\n');
        if (masque) {
            t.append("cert_pem = ").append(q(certPem)).append('\n');
            t.append("key_pem = ").append(q(keyPem)).append('\n');
            t.append("cert_issued_at = ").append(System.currentTimeMillis() / 1000).append('\n');
        }
        return t.toString();
    }

    private static String pem(Object o) throws Exception {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) { p.writeObject(o); }
        return w.toString();
    }

    private static String q(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /** One HTTPS call to the registration API, direct or through the SOCKS5 upstream. */
    private static JSONObject api(String upstream, String method, String path, String body, String token) throws Exception {
        String[] hp = WarpApi.start().split(":");
        int port = Integer.parseInt(hp[1]);
        Socket raw;
        if (upstream == null) {
            raw = new Socket(hp[0], port);
        } else {
            URI u = URI.create(upstream);
            raw = MiniSocks.connectVia(u.getHost(), u.getPort(), hp[0], port);
        }
        raw.setSoTimeout(20_000);
        try (SSLSocket s = (SSLSocket) LoopbackTls.clientContext().getSocketFactory().createSocket(raw, "localhost", port, true)) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: api.cloudflareclient.com\r\nUser-Agent: aether\r\n"
                    + "Content-Type: application/json\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n"
                    + (token != null ? "Authorization: Bearer " + token + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            String resp = all.toString(StandardCharsets.UTF_8);
            int status = Integer.parseInt(resp.substring(9, 12));
            String json = resp.substring(resp.indexOf("\r\n\r\n") + 4);
            if (status / 100 != 2) throw new IllegalStateException("api " + status);
            return new JSONObject(json.substring(json.indexOf('{')));
        }
    }

    private static boolean hasValue(File f, String key) {
        try {
            Matcher m = Pattern.compile("(?m)^\\s*" + Pattern.quote(key) + "\\s*=\\s*\"?([^\"\\s]+)").matcher(Files.readString(f.toPath()));
            return m.find();
        } catch (Exception e) {
            return false;
        }
    }

    /** The public name in an ECHConfigList (draft-ietf-tls-esni: version 0xfe0d). */
    private static String echPublicName(String b64) {
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(b64)));
            in.readUnsignedShort();
            if (in.readUnsignedShort() != 0xfe0d) return "?";
            in.readUnsignedShort();
            in.readUnsignedByte();
            in.readUnsignedShort();
            in.skipBytes(in.readUnsignedShort());
            in.skipBytes(in.readUnsignedShort());
            in.readUnsignedByte();
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            return new String(name, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "?";
        }
    }
}
