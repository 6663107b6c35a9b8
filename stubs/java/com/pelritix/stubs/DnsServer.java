// Stand-in for the DNS tunnel's far side: the authoritative DNS server of the tunnel domain (which relays the tunnel to the far-end SOCKS5/SSH server) and a plain resolver for scans.
package com.pelritix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A DNS server on 127.0.0.1, UDP and TCP on one port. Names under the tunnel domain that carry
 * a tunnel packet ({@link DnsWire}) drive a session per client stream, each relayed through
 * {@link Internet#connect} to the far end (farHost:farPort); the answer carries the
 * downstream. Every other name is answered the way a recursive resolver of the stand-in
 * internet would: A gives an address (every address leads to the origin), TXT a text, the
 * rest an empty NOERROR. Without a domain it is the internet's public resolver.
 */
public final class DnsServer {
    private static final int DOWN_MAX = 128 * 1024;
    private static final long IDLE_MS = 120_000L, DONE_KEEP_MS = 30_000L;

    private final String domain;
    private final byte[] keyTag;
    private final String farHost;
    private final int farPort;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Map<Integer, Long> clients = new ConcurrentHashMap<>();
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<>());
    private final List<ServerSocket> extra = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean running = true;

    private DnsServer(int port, String domain, String key, String farHost, int farPort) throws IOException {
        this.domain = domain == null || domain.isEmpty() ? null : domain.toLowerCase(Locale.ROOT);
        this.keyTag = key == null ? null : keyTag(key);
        this.farHost = farHost;
        this.farPort = farPort;
        InetAddress lo = InetAddress.getLoopbackAddress();
        DatagramSocket u = null;
        ServerSocket t = null;
        // UDP and TCP share one port number; an ephemeral pick is retried until both bind.
        for (int attempt = 0; t == null; attempt++) {
            u = new DatagramSocket(null);
            u.setReuseAddress(true);
            u.bind(new InetSocketAddress(lo, port));
            try {
                t = new ServerSocket();
                t.setReuseAddress(true);
                t.bind(new InetSocketAddress(lo, u.getLocalPort()), 64);
            } catch (IOException e) {
                u.close();
                t = null;
                if (port != 0 || attempt > 20) throw e;
            }
        }
        udp = u;
        tcp = t;
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks one) for the tunnel domain (null: none), the
     * key the clients must hold (a tunnel public key or certificate text; null accepts any),
     * relaying tunnel streams to farHost:farPort.
     */
    public static DnsServer start(int port, String domain, String key, String farHost, int farPort)
            throws IOException {
        DnsServer s = new DnsServer(port, domain, key, farHost, farPort);
        daemon("dns-udp", s::udpLoop);
        daemon("dns-tcp", () -> s.acceptLoop(s.tcp, s::serveTcp));
        daemon("dns-janitor", s::janitor);
        return s;
    }

    public int port() {
        return udp.getLocalPort();
    }

    /** Also serves DNS over TLS (RFC 7858) on an ephemeral 127.0.0.1 port, returned. */
    public int serveDot() throws Exception {
        ServerSocket s = listen(Internet.tls().getServerSocketFactory().createServerSocket());
        daemon("dns-dot", () -> acceptLoop(s, this::serveTcp));
        return s.getLocalPort();
    }

    /** Also serves DNS over HTTPS (RFC 8484, POST and GET ?dns=) on an ephemeral port; returns the URL. */
    public String serveDoh() throws Exception {
        ServerSocket s = listen(Internet.tls().getServerSocketFactory().createServerSocket());
        daemon("dns-doh", () -> acceptLoop(s, this::serveDoh));
        return "https://127.0.0.1:" + s.getLocalPort() + "/dns-query";
    }

    private ServerSocket listen(ServerSocket s) throws IOException {
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
        extra.add(s);
        return s;
    }

    private void acceptLoop(ServerSocket ss, java.util.function.Consumer<Socket> serve) {
        while (running) {
            try {
                Socket c = ss.accept();
                open.add(c);
                daemon("dns-conn", () -> serve.accept(c));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** HTTP/1.1 with keep-alive: each request's DNS message answered as application/dns-message. */
    private void serveDoh(Socket c) {
        try (Socket s = c) {
            java.io.BufferedInputStream in = new java.io.BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                String line = Internet.readLine(in);
                if (line == null) return;
                if (line.isEmpty()) continue;
                String[] parts = line.split(" ");
                int len = 0;
                String h;
                while ((h = Internet.readLine(in)) != null && !h.isEmpty()) {
                    if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
                }
                if (h == null) return;
                byte[] q = in.readNBytes(len);
                int at = parts.length > 1 ? parts[1].indexOf("dns=") : -1;
                if (at >= 0) q = java.util.Base64.getUrlDecoder().decode(parts[1].substring(at + 4).split("&")[0]);
                byte[] a = answer(q, q.length);
                String head = a == null ? "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n"
                        : "HTTP/1.1 200 OK\r\nContent-Type: application/dns-message\r\nContent-Length: " + a.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                if (a != null) out.write(a);
                out.flush();
            }
        } catch (Exception ignored) {
            // client closed
        } finally {
            open.remove(c);
        }
    }

    public void stop() {
        running = false;
        udp.close();
        try { tcp.close(); } catch (IOException ignored) {}
        synchronized (extra) { for (ServerSocket s : extra) try { s.close(); } catch (IOException ignored) {} }
        synchronized (open) { for (Socket s : open) try { if (s != null) s.close(); } catch (IOException ignored) {} }
        for (Session s : sessions.values()) s.close();
        sessions.clear();
    }

    /** The first 8 bytes of SHA-256 over the key without whitespace, case folded; zero for "insecure". */
    static byte[] keyTag(String key) {
        String k = key.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
        if (k.isEmpty() || k.equals("insecure")) return new byte[8];
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(k.getBytes(StandardCharsets.UTF_8)), 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[65535];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] a = answer(buf, p.getLength());
                if (a != null) udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** DNS over TCP: length-prefixed messages, answered in order, until the client closes. */
    void serveTcp(Socket c) {
        try (Socket s = c) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                int len = in.readUnsignedShort();
                byte[] q = new byte[len];
                in.readFully(q);
                byte[] a = answer(q, len);
                if (a == null) continue;
                byte[] framed = new byte[a.length + 2];
                framed[0] = (byte) (a.length >> 8);
                framed[1] = (byte) a.length;
                System.arraycopy(a, 0, framed, 2, a.length);
                out.write(framed);
                out.flush();
            }
        } catch (IOException ignored) {
            // client closed
        } finally {
            open.remove(c);
        }
    }

    /** The response to one query message, or null to stay silent. */
    byte[] answer(byte[] b, int len) {
        try {
            return answerOrThrow(b, len);
        } catch (RuntimeException e) {
            return null; // a malformed query gets no answer
        }
    }

    private byte[] answerOrThrow(byte[] b, int len) {
        DnsWire.Query q = DnsWire.parse(b, len);
        if (q == null) return null;
        String prefix = domain == null ? null : DnsWire.under(q.qname, domain);
        if (prefix != null && !prefix.isEmpty()) {
            byte[] pkt = DnsWire.unbase32(prefix.replace(".", ""));
            if (pkt != null && pkt.length >= DnsWire.UP_HEADER) {
                byte[] down = tunnel(pkt, q);
                if (down == null) return null;
                List<byte[]> rds = DnsWire.encodeDown(q.qtype, down, domain);
                int[] types = new int[rds.size()];
                Arrays.fill(types, q.qtype);
                return DnsWire.response(q, 0, types, rds);
            }
        }
        return plain(q);
    }

    /** A resolver's answer for an ordinary name: A from the name's hash, TXT naming it, else none. */
    private byte[] plain(DnsWire.Query q) {
        String n = q.qname.toLowerCase(Locale.ROOT);
        if (q.qtype == DnsWire.TYPE_A) {
            int h = n.hashCode();
            return DnsWire.response(q, 0, new int[] {q.qtype},
                    List.of(new byte[] {(byte) 198, (byte) (18 + (h >>> 31)), (byte) (h >> 8), (byte) (h | 1)}));
        }
        if (q.qtype == DnsWire.TYPE_TXT) {
            return DnsWire.response(q, 0, new int[] {q.qtype},
                    List.of(DnsWire.txt(("answer for " + n).getBytes(StandardCharsets.US_ASCII))));
        }
        return DnsWire.response(q, 0, new int[0], List.of());
    }

    /** Room for downstream data in the answer to q. */
    private int room(DnsWire.Query q) {
        int limit = Math.min(q.edns > 0 ? q.edns : 512, 4000);
        int avail = limit - q.questionEnd - (q.edns > 0 ? 11 : 0);
        return Math.max(0, DnsWire.downRoom(q.qtype, avail, domain) - DnsWire.DOWN_HEADER);
    }

    /** Runs one tunnel packet; returns the downstream packet, or null to drop the query. */
    private byte[] tunnel(byte[] p, DnsWire.Query q) {
        int flags = p[0] & 0xff;
        int cid = DnsWire.u16(p, 1);
        int sid = DnsWire.u16(p, 3);
        long upOff = DnsWire.u32(p, 5);
        long downOff = DnsWire.u32(p, 9);
        byte[] data = Arrays.copyOfRange(p, DnsWire.UP_HEADER, p.length);
        long now = System.currentTimeMillis();
        if ((flags & DnsWire.F_HELLO) != 0) {
            // A client pinning another key gets no answer, as when the handshake can't decrypt;
            // a client that pins nothing (zero tag) is let in.
            byte[] tag = Arrays.copyOf(data, 8);
            if (keyTag != null && !Arrays.equals(tag, new byte[8]) && !Arrays.equals(tag, keyTag)) return null;
            clients.put(cid, now);
            return down(DnsWire.D_OK, 0, 0, new byte[0], 0, 0);
        }
        if (clients.computeIfPresent(cid, (k, v) -> now) == null) {
            return down(DnsWire.D_RST | DnsWire.D_UNKNOWN, 0, downOff, new byte[0], 0, 0);
        }
        long key = ((long) cid << 16) | sid;
        Session s = sessions.get(key);
        if (s == null) {
            if (upOff != 0 || downOff != 0) return down(DnsWire.D_RST, upOff, downOff, new byte[0], 0, 0);
            s = sessions.computeIfAbsent(key, k -> new Session());
        }
        return s.exchange(flags, upOff, downOff, data, room(q), now);
    }

    private static byte[] down(int flags, long upAck, long downOff, byte[] buf, int from, int n) {
        byte[] d = new byte[DnsWire.DOWN_HEADER + n];
        d[0] = (byte) flags;
        DnsWire.put32(d, 1, upAck);
        DnsWire.put32(d, 5, downOff);
        System.arraycopy(buf, from, d, DnsWire.DOWN_HEADER, n);
        return d;
    }

    private void janitor() {
        while (running) {
            try { Thread.sleep(5_000); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            sessions.entrySet().removeIf(e -> {
                Session s = e.getValue();
                boolean gone = now - s.lastSeen > IDLE_MS || (s.doneAt > 0 && now - s.doneAt > DONE_KEEP_MS);
                if (gone) s.close();
                return gone;
            });
            clients.values().removeIf(t -> now - t > 10 * IDLE_MS);
        }
    }

    /** One tunnelled stream: bytes from the client go to the far end, the far end's bytes wait to be fetched. */
    private final class Session {
        private final LinkedBlockingQueue<byte[]> toFar = new LinkedBlockingQueue<>();
        private final byte[] dbuf = new byte[DOWN_MAX];
        private int dlen;
        private long downBase, upRecv;
        private boolean farEof, failed, upFin, closed;
        private volatile Socket far;
        volatile long lastSeen = System.currentTimeMillis(), doneAt;

        Session() {
            daemon("dns-session", this::run);
        }

        private void run() {
            try {
                Socket s = Internet.connect(farHost, farPort);
                far = s;
                open.add(s);
                daemon("dns-session-down", () -> readFar(s));
                OutputStream out = s.getOutputStream();
                while (running) {
                    byte[] b = toFar.take();
                    if (b.length == 0) {
                        s.shutdownOutput();
                        return;
                    }
                    out.write(b);
                    out.flush();
                }
            } catch (Exception e) {
                synchronized (this) { failed = true; }
            }
        }

        private void readFar(Socket s) {
            byte[] b = new byte[8192];
            try {
                InputStream in = s.getInputStream();
                while (true) {
                    int n;
                    synchronized (this) {
                        while (dlen > DOWN_MAX - b.length && !closed) wait();
                    }
                    n = in.read(b);
                    if (n < 0) break;
                    synchronized (this) {
                        System.arraycopy(b, 0, dbuf, dlen, n);
                        dlen += n;
                    }
                }
            } catch (Exception ignored) {
                // a reset ends the downstream like a close
            }
            synchronized (this) { farEof = true; }
        }

        synchronized byte[] exchange(int flags, long upOff, long downOff, byte[] data, int room, long now) {
            lastSeen = now;
            if (upOff <= upRecv && upOff + data.length > upRecv) {
                byte[] fresh = Arrays.copyOfRange(data, (int) (upRecv - upOff), data.length);
                toFar.add(fresh);
                upRecv += fresh.length;
            }
            if ((flags & DnsWire.F_FIN) != 0 && upOff + data.length == upRecv && !upFin) {
                upFin = true;
                toFar.add(new byte[0]);
            }
            if (downOff > downBase) {
                int drop = (int) Math.min(dlen, downOff - downBase);
                System.arraycopy(dbuf, drop, dbuf, 0, dlen - drop);
                dlen -= drop;
                downBase += drop;
                notifyAll();
            }
            long from = Math.max(downOff, downBase);
            int at = (int) Math.min(from - downBase, dlen);
            int n = Math.max(0, Math.min(dlen - at, room));
            boolean end = farEof && at + n == dlen;
            if (upFin && end && downOff == downBase + dlen && doneAt == 0) doneAt = now;
            int f = (end ? DnsWire.D_FIN : 0) | (failed ? DnsWire.D_RST : 0);
            return down(f, upRecv, from, dbuf, at, n);
        }

        void close() {
            synchronized (this) { closed = true; notifyAll(); }
            toFar.add(new byte[0]);
            Socket s = far;
            if (s != null) {
                open.remove(s);
                try { s.close(); } catch (IOException ignored) {}
            }
        }
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
