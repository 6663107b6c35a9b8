// Stand-in for the outside internet: an origin HTTP server (127.0.0.1:18080, TLS on 18443) and a public DNS resolver (18053) that every relay stand-in reaches through connect().
package com.pelritix.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-ins' "internet". {@link #start()} brings up, once, an HTTP origin on
 * 127.0.0.1:{@value #HTTP_PORT} and the same over TLS (self-signed, made here) on
 * 127.0.0.1:{@value #TLS_PORT}. Every path is answered: /generate_204 gives 204,
 * /__down?bytes=N gives N bytes, a "Range: bytes=A-B" request gets those bytes (206), anything else
 * 200 "origin ok". It also starts the internet's public resolver ({@link DnsServer}, no tunnel
 * domain) on 127.0.0.1:{@value #DNS_PORT}, UDP and TCP.
 * {@link #connect(String, int)} is the way out for every relay stand-in: loopback hosts are
 * dialled as given, any other host lands on the origin (port 443 on the TLS side, port 53 on
 * the resolver).
 */
public final class Internet {
    public static final int HTTP_PORT = 18080;
    public static final int TLS_PORT = 18443;
    public static final int DNS_PORT = 18053;

    private static boolean started;

    private Internet() {}

    /** Starts the origin servers once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        // Robolectric loads the stand-ins once per sandbox, and other runs may be up: a port
        // already taken is served by another copy of this same origin.
        try {
            ServerSocket http = bind(new ServerSocket(), HTTP_PORT);
            if (http != null) acceptLoop(http, "origin-http");
            ServerSocket tls = bind(tls().getServerSocketFactory().createServerSocket(), TLS_PORT);
            if (tls != null) acceptLoop(tls, "origin-tls");
            try {
                DnsServer.start(DNS_PORT, null, null, null, 0);
            } catch (BindException e) {
                // served already
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("origin start failed: " + e, e);
        }
    }

    /** Binds s to the loopback port, or closes it and returns null when the port is taken. */
    private static ServerSocket bind(ServerSocket s, int port) throws IOException {
        s.setReuseAddress(true);
        try {
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 128);
            return s;
        } catch (BindException e) {
            s.close();
            return null;
        }
    }

    private static SSLContext tls;

    /** The server side TLS context (self-signed certificate for localhost / 127.0.0.1), made once. */
    static synchronized SSLContext tls() throws Exception {
        if (tls == null) tls = Tls.context();
        return tls;
    }

    /** Opens a TCP connection "out": loopback as given, anything else to the origin. */
    public static Socket connect(String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(route(host, port), 10_000);
        s.setTcpNoDelay(true);
        return s;
    }

    /** Where {@link #connect} dials for host:port: loopback as given, else the origin or resolver. */
    public static InetSocketAddress route(String host, int port) throws IOException {
        String h = host == null ? "" : host.trim();
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (isLoopback(h)) return new InetSocketAddress(InetAddress.getByName(h), port);
        return new InetSocketAddress(InetAddress.getLoopbackAddress(),
                port == 443 ? TLS_PORT : port == 53 ? DNS_PORT : HTTP_PORT);
    }

    static boolean isLoopback(String h) {
        String l = h.toLowerCase(Locale.ROOT);
        return l.equals("localhost") || l.startsWith("127.") || l.equals("::1")
                || l.equals("0:0:0:0:0:0:0:1");
    }

    private static void acceptLoop(ServerSocket ss, String name) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    Thread w = new Thread(() -> serve(c), name + "-conn");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    if (ss.isClosed()) return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Answers HTTP/1.x requests on one connection, keep-alive until the client closes. */
    private static void serve(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String line = readLine(in);
                if (line == null) return;
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ");
                if (parts.length < 2) return;
                String method = parts[0].toUpperCase(Locale.ROOT);
                String target = parts[1];
                boolean http10 = parts.length > 2 && parts[2].endsWith("1.0");
                boolean close = http10;
                long bodyLen = 0;
                String range = null;
                String h;
                while ((h = readLine(in)) != null && !h.isEmpty()) {
                    int i = h.indexOf(':');
                    if (i < 0) continue;
                    String k = h.substring(0, i).trim().toLowerCase(Locale.ROOT);
                    String v = h.substring(i + 1).trim();
                    if (k.equals("content-length")) bodyLen = Long.parseLong(v);
                    else if (k.equals("range")) range = v;
                    else if (k.equals("connection")) close = v.equalsIgnoreCase("close")
                            || (http10 && !v.equalsIgnoreCase("keep-alive"));
                }
                if (h == null) return;
                for (long left = bodyLen; left > 0; left--) if (in.read() < 0) return;
                respond(out, method, target, range, close);
                if (close) return;
            }
        } catch (Exception ignored) {
            // client went away
        }
    }

    private static void respond(OutputStream out, String method, String target, String range,
            boolean close) throws IOException {
        String path = target;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            int i = path.indexOf('/', path.indexOf("//") + 2);
            path = i < 0 ? "/" : path.substring(i);
        }
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
        boolean head = method.equals("HEAD");
        String conn = close ? "close" : "keep-alive";
        if (path.equals("/generate_204")) {
            write(out, "HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nConnection: " + conn + "\r\n\r\n");
        } else if (path.equals("/__down") || rangeLength(range) >= 0) {
            long n = rangeLength(range);
            if (n < 0) {
                n = 0;
                for (String kv : query.split("&")) {
                    if (kv.startsWith("bytes=")) {
                        try { n = Math.max(0, Long.parseLong(kv.substring(6))); } catch (NumberFormatException ignored) {}
                    }
                }
            }
            String status = path.equals("/__down") ? "200 OK" : "206 Partial Content";
            write(out, "HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + n + "\r\nConnection: " + conn + "\r\n\r\n");
            if (!head) {
                byte[] buf = new byte[16384];
                for (int i = 0; i < buf.length; i++) buf[i] = (byte) ('a' + i % 26);
                for (long left = n; left > 0; ) {
                    int k = (int) Math.min(buf.length, left);
                    out.write(buf, 0, k);
                    left -= k;
                }
            }
        } else {
            byte[] body = "origin ok".getBytes(StandardCharsets.US_ASCII);
            write(out, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                    + body.length + "\r\nConnection: " + conn + "\r\n\r\n");
            if (!head) out.write(body);
        }
        out.flush();
    }

    /** Bytes a "bytes=A-B" range asks for, or -1 without a closed range. */
    private static long rangeLength(String range) {
        if (range == null || !range.startsWith("bytes=")) return -1;
        String[] ab = range.substring(6).split("-");
        try {
            return ab.length == 2 ? Math.max(0, Long.parseLong(ab[1].trim()) - Long.parseLong(ab[0].trim()) + 1) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
            if (b.size() > 16384) throw new IOException("line too long");
        }
        if (c < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** The TLS side's key and self-signed certificate (BouncyCastle), kept apart so connect() needs only the JDK. */
    private static final class Tls {
        static SSLContext context() throws Exception {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            org.bouncycastle.asn1.x500.X500Name name =
                    new org.bouncycastle.asn1.x500.X500Name("CN=origin.test");
            long now = System.currentTimeMillis();
            org.bouncycastle.cert.X509v3CertificateBuilder b =
                    new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name,
                            BigInteger.valueOf(now), new Date(now - 86_400_000L),
                            new Date(now + 3650L * 86_400_000L), name, kp.getPublic());
            b.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
                    new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.x509.GeneralName[] {
                            new org.bouncycastle.asn1.x509.GeneralName(
                                    org.bouncycastle.asn1.x509.GeneralName.dNSName, "localhost"),
                            new org.bouncycastle.asn1.x509.GeneralName(
                                    org.bouncycastle.asn1.x509.GeneralName.iPAddress, "127.0.0.1")}));
            X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                    .getCertificate(b.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder(
                            "SHA256withRSA").build(kp.getPrivate())));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            char[] pw = "origin".toCharArray();
            ks.setKeyEntry("origin", kp.getPrivate(), pw, new java.security.cert.Certificate[] {cert});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        }
    }
}
