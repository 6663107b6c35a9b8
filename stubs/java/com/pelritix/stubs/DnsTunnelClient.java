// Stand-in for the DNS tunnel client executables libslipstream.so, libvaydns.so and libdnstt.so: reads their command lines, opens the tunnel port and carries its TCP streams in DNS queries to DnsServer.
package com.pelritix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One DNS tunnel client, run as {@code DnsTunnelClient FLAVOUR ARGS...} where FLAVOUR is
 * slipstream, vaydns or dnstt, each reading its own command line and answering {@code -h}
 * with the flags it takes. It listens on the tunnel port; each accepted stream becomes a
 * session polled through the resolver with queries named base32(packet).domain, the answers
 * carrying the downstream ({@link DnsWire}). A hello with the key's tag opens the session with
 * the server and is repeated as keep-alive; the ready and lost lines are those each real client
 * prints.
 */
public final class DnsTunnelClient {
    private final String flavour;
    private final Map<String, String> opt = new HashMap<>();
    private final List<String> positional = new ArrayList<>();
    private String domain, resolver, transport = "udp";
    private int qnameLen = 253, maxLabels, recordType = DnsWire.TYPE_TXT, rps, udpTimeoutMs = 2000;
    private long idleMs = 120_000L, keepaliveMs = 10_000L;
    private byte[] keyTag = new byte[8];
    private final int cid = new SecureRandom().nextInt(0x10000);
    private volatile boolean ready;
    private long nextSendAt;
    private final SecureRandom rnd = new SecureRandom();

    private DnsTunnelClient(String flavour) {
        this.flavour = flavour;
    }

    public static void main(String[] argv) throws Exception {
        DnsTunnelClient c = new DnsTunnelClient(argv.length > 0 ? argv[0] : "");
        String[] args = java.util.Arrays.copyOfRange(argv, Math.min(1, argv.length), argv.length);
        for (String a : args) {
            if (a.equals("-h") || a.equals("--help") || a.equals("-help")) {
                System.out.print(c.help());
                System.out.flush();
                return;
            }
        }
        try {
            c.configure(args);
        } catch (RuntimeException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(2);
        }
        c.run();
    }

    private String help() {
        if (flavour.equals("slipstream")) {
            return "Usage: slipstream-client [OPTIONS] --domain <DOMAIN> --resolver <RESOLVER>\n\nOptions:\n"
                    + "  -d, --domain <DOMAIN>                          Tunnel domain\n"
                    + "  -r, --resolver <RESOLVER>                      Resolver address (host:port)\n"
                    + "  -l, --tcp-listen-port <TCP_LISTEN_PORT>        Local TCP port\n"
                    + "      --tcp-listen-host <TCP_LISTEN_HOST>        Local TCP host\n"
                    + "  -c, --cert <CERT>                              Server certificate to pin (PEM)\n"
                    + "      --authoritative                            The resolver is the authoritative server\n"
                    + "      --congestion-control <CONGESTION_CONTROL>  bbr or dcubic\n"
                    + "      --keep-alive-interval <MS>                 Keep-alive interval in ms\n"
                    + "  -h, --help                                     Print help\n";
        }
        String name = flavour.equals("dnstt") ? "dnstt-client" : "vaydns-client";
        StringBuilder s = new StringBuilder("Usage:\n  " + name + " [OPTIONS] "
                + (flavour.equals("dnstt") ? "DOMAIN LOCALADDR" : "-domain DOMAIN -listen LOCALADDR") + "\n\n");
        String[][] flags = flavour.equals("dnstt")
                ? new String[][] {{"doh", "string", "URL of a DoH resolver"}, {"dot", "string", "address of a DoT resolver"},
                    {"pubkey", "string", "server public key (hex)"}, {"pubkey-file", "string", "read the server public key from a file"},
                    {"udp", "string", "address of a UDP resolver"}, {"utls", "string", "TLS fingerprint"}}
                : new String[][] {{"clientid-size", "int", "client id bytes"}, {"doh", "string", "URL of a DoH resolver"},
                    {"domain", "string", "tunnel domain"}, {"dot", "string", "address of a DoT resolver"},
                    {"idle-timeout", "duration", "session idle timeout"}, {"keepalive", "duration", "keep-alive interval"},
                    {"listen", "string", "local TCP listen address"}, {"max-num-labels", "int", "most data labels per query"},
                    {"max-qname-len", "int", "longest query name"}, {"pubkey", "string", "server public key (hex)"},
                    {"pubkey-file", "string", "read the server public key from a file"},
                    {"record-type", "string", "answer record type (txt, null, cname, mx, ns, srv, aaaa)"},
                    {"rps", "int", "most queries per second"}, {"udp", "string", "address of a UDP resolver"},
                    {"udp-timeout", "duration", "wait for a UDP answer"}, {"utls", "string", "TLS fingerprint"}};
        for (String[] f : flags) s.append("  -").append(f[0]).append(' ').append(f[1]).append("\n    \t").append(f[2]).append('\n');
        return s.toString();
    }

    /** Reads the flavour's command line: "--flag value" / "-flag value" / "-flag=value" and positionals. */
    private void configure(String[] args) throws IOException {
        boolean slip = flavour.equals("slipstream");
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("-") || a.length() < 2) {
                positional.add(a);
                continue;
            }
            String k = a.replaceFirst("^-{1,2}", "");
            String v = null;
            int eq = k.indexOf('=');
            if (eq >= 0) {
                v = k.substring(eq + 1);
                k = k.substring(0, eq);
            } else if (!k.equals("authoritative")) {
                if (i + 1 >= args.length) throw new IllegalArgumentException("flag needs a value: " + a);
                v = args[++i];
            }
            opt.put(slip ? longName(k) : k, v);
        }
        if (slip) {
            domain = opt.get("domain");
            resolver = opt.get("resolver");
            String port = opt.getOrDefault("tcp-listen-port", "5201");
            opt.put("listen", opt.getOrDefault("tcp-listen-host", "127.0.0.1") + ":" + port);
            if (opt.get("cert") != null) keyTag = DnsServer.keyTag(Files.readString(Paths.get(opt.get("cert"))));
            if (opt.get("keep-alive-interval") != null) keepaliveMs = Long.parseLong(opt.get("keep-alive-interval"));
        } else {
            if (flavour.equals("dnstt")) {
                if (positional.size() != 2) throw new IllegalArgumentException("need DOMAIN and LOCALADDR");
                opt.put("domain", positional.get(0));
                opt.put("listen", positional.get(1));
            }
            domain = opt.get("domain");
            for (String t : new String[] {"udp", "dot", "doh"}) {
                if (opt.get(t) != null) {
                    resolver = opt.get(t);
                    transport = t;
                }
            }
            String key = opt.get("pubkey");
            if (key == null && opt.get("pubkey-file") != null) key = Files.readString(Paths.get(opt.get("pubkey-file")));
            if (key == null || !key.trim().matches("[0-9a-fA-F]{64}")) throw new IllegalArgumentException("-pubkey must be 64 hex digits");
            keyTag = DnsServer.keyTag(key);
            if (opt.get("record-type") != null) recordType = DnsWire.typeOf(opt.get("record-type"));
            if (opt.get("max-qname-len") != null) qnameLen = Integer.parseInt(opt.get("max-qname-len"));
            if (opt.get("max-num-labels") != null) maxLabels = Integer.parseInt(opt.get("max-num-labels"));
            if (opt.get("rps") != null) rps = Integer.parseInt(opt.get("rps"));
            if (opt.get("udp-timeout") != null) udpTimeoutMs = (int) millis(opt.get("udp-timeout"));
            if (opt.get("idle-timeout") != null) idleMs = millis(opt.get("idle-timeout"));
            if (opt.get("keepalive") != null) keepaliveMs = millis(opt.get("keepalive"));
        }
        if (domain == null || domain.isEmpty()) throw new IllegalArgumentException("no tunnel domain");
        if (resolver == null) throw new IllegalArgumentException("no resolver");
        if (opt.get("listen") == null) throw new IllegalArgumentException("no listen address");
        if (DnsWire.capacity(domain, qnameLen, maxLabels) <= DnsWire.UP_HEADER) {
            throw new IllegalArgumentException("max-qname-len " + qnameLen + " leaves no room for data under " + domain);
        }
    }

    private static String longName(String k) {
        switch (k) {
            case "d": return "domain";
            case "r": return "resolver";
            case "l": return "tcp-listen-port";
            case "c": return "cert";
            default: return k;
        }
    }

    /** A Go duration ("10s", "500ms", "2m") or plain seconds, in milliseconds. */
    private static long millis(String d) {
        d = d.trim();
        if (d.endsWith("ms")) return Long.parseLong(d.substring(0, d.length() - 2));
        if (d.endsWith("s")) return (long) (Double.parseDouble(d.substring(0, d.length() - 1)) * 1000);
        if (d.endsWith("m")) return (long) (Double.parseDouble(d.substring(0, d.length() - 1)) * 60_000);
        return Long.parseLong(d) * 1000;
    }

    private void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void run() throws IOException {
        String listen = opt.get("listen");
        int colon = listen.lastIndexOf(':');
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(colon > 0 ? listen.substring(0, colon) : "127.0.0.1"),
                Integer.parseInt(listen.substring(colon + 1))), 64);
        log(flavour.equals("slipstream") ? "INFO Listening on TCP port " + ss.getLocalPort()
                : "listening on " + listen + " via " + transport + " " + resolver);
        DnsServer.daemon("keepalive", this::keepalive);
        int sid = rnd.nextInt(0x10000);
        while (true) {
            Socket s = ss.accept();
            int id = sid++ & 0xffff;
            DnsServer.daemon("stream", () -> new Stream(s, id).run());
        }
    }

    /** Hello until the server answers, then again every keep-alive interval; prints ready and lost. */
    private void keepalive() {
        Exchange ex = exchange();
        int misses = 0;
        while (true) {
            byte[] pkt = header(DnsWire.F_HELLO, 0, 0, 0, keyTag, 8);
            byte[] d = ex.send(pkt, udpTimeoutMs);
            boolean ok = d != null && (d[0] & DnsWire.D_OK) != 0;
            if (ok) {
                misses = 0;
                if (!ready) {
                    ready = true;
                    log(flavour.equals("slipstream") ? "INFO Connection ready"
                            : String.format("begin session %04x", cid));
                }
            } else if (++misses >= 3 && ready) {
                ready = false;
                log(flavour.equals("slipstream") ? "WARN Connection closed, reconnecting"
                        : String.format("end session %04x", cid));
            } else if (!ready && !flavour.equals("slipstream")) {
                log("opening session: noise handshake timed out");
            }
            sleep(ready ? keepaliveMs : 500);
        }
    }

    private byte[] header(int flags, int sid, long upOff, long downOff, byte[] data, int n) {
        byte[] p = new byte[DnsWire.UP_HEADER + n];
        p[0] = (byte) flags;
        p[1] = (byte) (cid >> 8);
        p[2] = (byte) cid;
        p[3] = (byte) (sid >> 8);
        p[4] = (byte) sid;
        DnsWire.put32(p, 5, upOff);
        DnsWire.put32(p, 9, downOff);
        p[13] = (byte) rnd.nextInt();
        System.arraycopy(data, 0, p, DnsWire.UP_HEADER, n);
        return p;
    }

    /** One local stream: its bytes go up in queries, the answers' bytes come back down. */
    private final class Stream {
        private final Socket local;
        private final int sid;
        private final byte[] up = new byte[65536];
        private int upLen;
        private boolean localEof;

        Stream(Socket local, int sid) {
            this.local = local;
            this.sid = sid;
        }

        void run() {
            Exchange ex = exchange();
            try (Socket s = local) {
                s.setTcpNoDelay(true);
                DnsServer.daemon("stream-up", this::readLocal);
                OutputStream out = s.getOutputStream();
                int cap = DnsWire.capacity(domain, qnameLen, maxLabels) - DnsWire.UP_HEADER;
                long upOff = 0, downOff = 0, lastAnswer = System.currentTimeMillis();
                boolean finAcked = false, remoteFin = false;
                int idle = 0;
                while (!(finAcked && remoteFin)) {
                    while (!ready && System.currentTimeMillis() - lastAnswer < idleMs) sleep(100);
                    byte[] data;
                    boolean fin;
                    synchronized (this) {
                        int n = Math.min(upLen, cap);
                        data = java.util.Arrays.copyOf(up, n);
                        fin = localEof && n == upLen;
                    }
                    byte[] d = ex.send(header(fin ? DnsWire.F_FIN : 0, sid, upOff, downOff, data, data.length), udpTimeoutMs);
                    long now = System.currentTimeMillis();
                    if (d == null || d.length < DnsWire.DOWN_HEADER) {
                        if (now - lastAnswer > Math.max(idleMs, 20_000L)) return;
                        continue;
                    }
                    lastAnswer = now;
                    int flags = d[0] & 0xff;
                    if ((flags & DnsWire.D_RST) != 0) return;
                    long ack = DnsWire.u32(d, 1), from = DnsWire.u32(d, 5);
                    if (ack > upOff) {
                        synchronized (this) {
                            int k = (int) Math.min(ack - upOff, upLen);
                            System.arraycopy(up, k, up, 0, upLen - k);
                            upLen -= k;
                            upOff += k;
                            notifyAll();
                        }
                    }
                    if (fin && upLen == 0) finAcked = true; // this answer is to the FIN packet, so the server saw it
                    int n = d.length - DnsWire.DOWN_HEADER;
                    if (from <= downOff && from + n > downOff) {
                        int skip = (int) (downOff - from);
                        out.write(d, DnsWire.DOWN_HEADER + skip, n - skip);
                        out.flush();
                        downOff += n - skip;
                    }
                    if ((flags & DnsWire.D_FIN) != 0 && from + n == downOff && !remoteFin) {
                        remoteFin = true;
                        s.shutdownOutput();
                    }
                    boolean busy = n > 0;
                    synchronized (this) {
                        busy |= upLen > 0 || (localEof && !finAcked);
                        if (!busy) {
                            // Idle polls back off to 50 ms; once the far end has closed, only local bytes wake it.
                            idle = Math.min(idle == 0 ? 2 : idle * 2, 50);
                            try { wait(remoteFin ? 0 : idle); } catch (InterruptedException e) { return; }
                        } else {
                            idle = 0;
                        }
                    }
                }
            } catch (IOException ignored) {
                // the local side went away
            }
        }

        private void readLocal() {
            byte[] b = new byte[8192];
            try {
                InputStream in = local.getInputStream();
                while (true) {
                    synchronized (this) {
                        while (upLen > up.length - b.length) wait();
                    }
                    int n = in.read(b);
                    if (n < 0) break;
                    synchronized (this) {
                        System.arraycopy(b, 0, up, upLen, n);
                        upLen += n;
                        notifyAll();
                    }
                }
            } catch (Exception ignored) {
                // a reset ends the upstream like a close
            }
            synchronized (this) {
                localEof = true;
                notifyAll();
            }
        }
    }

    /** A query/answer path to the resolver over the flavour's transport; one per thread. */
    private abstract class Exchange {
        /** Sends the packet as one query and returns the answer's downstream packet, or null. */
        byte[] send(byte[] pkt, int timeoutMs) {
            pace();
            String name = DnsWire.labels(DnsWire.base32(pkt, 0, pkt.length), 63) + "." + domain;
            int id = rnd.nextInt(0x10000);
            byte[] q = DnsWire.query(id, name, recordType, 1232);
            try {
                byte[] a = roundTrip(q, id, timeoutMs);
                if (a == null) return null;
                List<byte[]> rds = DnsWire.answers(a, a.length, id, recordType);
                return rds == null ? null : DnsWire.decodeDown(recordType, rds, domain);
            } catch (IOException e) {
                reset();
                sleep(Math.min(timeoutMs, 200));
                return null;
            }
        }

        abstract byte[] roundTrip(byte[] q, int id, int timeoutMs) throws IOException;

        void reset() {}
    }

    /** Keeps the whole client under -rps queries a second. */
    private synchronized void pace() {
        if (rps <= 0) return;
        long now = System.nanoTime();
        long wait = nextSendAt - now;
        nextSendAt = Math.max(now, nextSendAt) + 1_000_000_000L / rps;
        if (wait > 0) sleep(wait / 1_000_000L);
    }

    private Exchange exchange() {
        switch (transport) {
            case "dot": return new Dot();
            case "doh": return new Doh();
            default: return new Udp();
        }
    }

    private static InetSocketAddress hostPort(String hp, int def) {
        int c = hp.lastIndexOf(':');
        String h = c > 0 ? hp.substring(0, c) : hp;
        if (h.startsWith("[")) h = h.substring(1, h.length() - 1);
        return new InetSocketAddress(h, c > 0 ? Integer.parseInt(hp.substring(c + 1)) : def);
    }

    private final class Udp extends Exchange {
        private DatagramSocket sock;
        private final byte[] buf = new byte[65536];

        @Override
        byte[] roundTrip(byte[] q, int id, int timeoutMs) throws IOException {
            if (sock == null) {
                sock = new DatagramSocket();
                sock.connect(hostPort(resolver, 53));
            }
            sock.send(new DatagramPacket(q, q.length));
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                int left = (int) (end - System.currentTimeMillis());
                if (left <= 0) return null;
                sock.setSoTimeout(left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                if (p.getLength() >= 2 && DnsWire.u16(buf, 0) == id) return java.util.Arrays.copyOf(buf, p.getLength());
            }
        }

        @Override
        void reset() {
            if (sock != null) sock.close();
            sock = null;
        }
    }

    /** DNS over TLS (RFC 7858); the stand-in checks no certificate. */
    private final class Dot extends Exchange {
        private Socket sock;

        @Override
        byte[] roundTrip(byte[] q, int id, int timeoutMs) throws IOException {
            if (sock == null) {
                InetSocketAddress a = hostPort(resolver, 853);
                SSLSocket s = (SSLSocket) trustAll().getSocketFactory().createSocket();
                s.connect(a, timeoutMs);
                s.startHandshake();
                sock = s;
            }
            sock.setSoTimeout(timeoutMs);
            OutputStream o = sock.getOutputStream();
            byte[] f = new byte[q.length + 2];
            f[0] = (byte) (q.length >> 8);
            f[1] = (byte) q.length;
            System.arraycopy(q, 0, f, 2, q.length);
            o.write(f);
            o.flush();
            DataInputStream in = new DataInputStream(sock.getInputStream());
            while (true) {
                byte[] a = new byte[in.readUnsignedShort()];
                in.readFully(a);
                if (a.length >= 2 && DnsWire.u16(a, 0) == id) return a;
            }
        }

        @Override
        void reset() {
            try { if (sock != null) sock.close(); } catch (IOException ignored) {}
            sock = null;
        }
    }

    /** DNS over HTTPS (RFC 8484, POST); the stand-in checks no certificate. */
    private final class Doh extends Exchange {
        @Override
        byte[] roundTrip(byte[] q, int id, int timeoutMs) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(resolver).openConnection();
            if (c instanceof HttpsURLConnection) {
                ((HttpsURLConnection) c).setSSLSocketFactory(trustAll().getSocketFactory());
                ((HttpsURLConnection) c).setHostnameVerifier((h, s) -> true);
            }
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/dns-message");
            c.setRequestProperty("Accept", "application/dns-message");
            try (OutputStream o = c.getOutputStream()) {
                o.write(q);
            }
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        }
    }

    private static SSLContext trustAll;

    private static synchronized SSLContext trustAll() throws IOException {
        if (trustAll != null) return trustAll;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            return trustAll = ctx;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
