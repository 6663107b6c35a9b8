// Stand-in helper (no outside counterpart): the SOCKS5 listener (RFC 1928, no auth, CONNECT) that the Lantern daemon and WARP engine stand-ins serve, and the SOCKS5 client they dial an upstream with.
package com.pelritix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A SOCKS5 front that relays each CONNECT through a {@link Dialer}, and a SOCKS5 client. */
public final class MiniSocks {
    /** Opens the outgoing side of one CONNECT. */
    public interface Dialer {
        Socket dial(String host, int port) throws IOException;
    }

    /** Counts of relayed bytes, shared by everything one listener relays. */
    public static final class Counters {
        public final java.util.concurrent.atomic.AtomicLong up = new java.util.concurrent.atomic.AtomicLong();
        public final java.util.concurrent.atomic.AtomicLong down = new java.util.concurrent.atomic.AtomicLong();
    }

    private MiniSocks() {}

    /** Binds host:port and serves SOCKS5 there on daemon threads until the socket is closed. */
    public static ServerSocket serve(String host, int port, Dialer dialer, Counters counters, String name) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(host), port), 64);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    Thread w = new Thread(() -> handle(c, dialer, counters), name + "-conn");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    if (ss.isClosed()) return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return ss;
    }

    private static void handle(Socket c, Dialer dialer, Counters counters) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.read() != 5) { c.close(); return; }
            in.readFully(new byte[in.read()]);
            out.write(new byte[] {5, 0});
            if (in.read() != 5) { c.close(); return; }
            int cmd = in.read();
            in.read();
            String host = readAddress(in);
            int port = in.readUnsignedShort();
            if (cmd != 1) { reply(out, 7); c.close(); return; }
            Socket up;
            try {
                up = dialer.dial(host, port);
            } catch (IOException e) {
                reply(out, 5);
                c.close();
                return;
            }
            reply(out, 0);
            pipe(c, up, counters);
        } catch (IOException e) {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

    static String readAddress(DataInputStream in) throws IOException {
        int atyp = in.read();
        if (atyp == 1 || atyp == 4) {
            byte[] a = new byte[atyp == 1 ? 4 : 16];
            in.readFully(a);
            return InetAddress.getByAddress(a).getHostAddress();
        }
        if (atyp == 3) {
            byte[] a = new byte[in.read()];
            in.readFully(a);
            return new String(a, StandardCharsets.US_ASCII);
        }
        throw new IOException("bad address type " + atyp);
    }

    private static void reply(OutputStream out, int rep) throws IOException {
        out.write(new byte[] {5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies both ways until the far side ends, then closes both. */
    public static void pipe(Socket a, Socket b, Counters counters) {
        Thread t = new Thread(() -> copy(a, b, counters == null ? null : counters.up), "socks-up");
        t.setDaemon(true);
        t.start();
        copy(b, a, counters == null ? null : counters.down);
        try { a.close(); b.close(); } catch (IOException ignored) {}
    }

    private static void copy(Socket from, Socket to, java.util.concurrent.atomic.AtomicLong count) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
                if (count != null) count.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            try { from.close(); to.close(); } catch (IOException ignored2) {}
        }
    }

    /** Opens host:port through the SOCKS5 proxy at proxyHost:proxyPort (no auth). */
    public static Socket connectVia(String proxyHost, int proxyPort, String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(proxyHost, proxyPort), 10_000);
        s.setSoTimeout(30_000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        out.write(new byte[] {5, 1, 0});
        out.flush();
        if (in.read() != 5 || in.read() != 0) { s.close(); throw new IOException("SOCKS greeting refused"); }
        byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        java.io.ByteArrayOutputStream req = new java.io.ByteArrayOutputStream();
        // An IPv4 literal goes as ATYP 1, as tun2socks sends it; a name as ATYP 3.
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            req.write(new byte[] {5, 1, 0, 1});
            req.write(InetAddress.getByName(host).getAddress());
        } else {
            req.write(new byte[] {5, 1, 0, 3, (byte) name.length});
            req.write(name);
        }
        req.write(port >> 8);
        req.write(port);
        out.write(req.toByteArray());
        out.flush();
        if (in.read() != 5) { s.close(); throw new IOException("SOCKS reply broken"); }
        int rep = in.read();
        in.read();
        readAddress(in);
        in.readUnsignedShort();
        if (rep != 0) { s.close(); throw new IOException("SOCKS CONNECT failed: " + rep); }
        s.setSoTimeout(0);
        return s;
    }
}
