// Stand-in for the DNS tunnel's far-end SOCKS5 server (RFC 1928, with the RFC 1929 login when one is set), relaying through Internet.connect.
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

/** A SOCKS5 server on 127.0.0.1 whose CONNECTs go out through {@link Internet#connect}. */
public final class SocksServer {
    private final ServerSocket ss;
    private final String user, pass;

    private SocksServer(ServerSocket ss, String user, String pass) {
        this.ss = ss;
        this.user = user;
        this.pass = pass;
    }

    /** Starts on 127.0.0.1:port (0 picks one); a non-empty user makes the login required. */
    public static SocksServer start(int port, String user, String pass) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 128);
        SocksServer s = new SocksServer(ss, user == null || user.isEmpty() ? null : user, pass == null ? "" : pass);
        DnsServer.daemon("socks-accept", s::acceptLoop);
        return s;
    }

    public int port() {
        return ss.getLocalPort();
    }

    public void stop() {
        try { ss.close(); } catch (IOException ignored) {}
    }

    private void acceptLoop() {
        while (!ss.isClosed()) {
            try {
                Socket c = ss.accept();
                DnsServer.daemon("socks-conn", () -> serve(c));
            } catch (IOException e) {
                if (ss.isClosed()) return;
            }
        }
    }

    private void serve(Socket c) {
        Socket far = null;
        try {
            c.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int want = user == null ? 0 : 2;
            boolean offered = false;
            for (byte m : methods) offered |= m == want;
            out.write(new byte[] {5, (byte) (offered ? want : 0xff)});
            out.flush();
            if (!offered) return;
            if (want == 2) {
                // The RFC 1929 subnegotiation version byte is read and discarded without being
                // checked.
                in.readUnsignedByte();
                String u = str(in, in.readUnsignedByte());
                String p = str(in, in.readUnsignedByte());
                boolean ok = u.equals(user) && p.equals(pass);
                out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
                out.flush();
                if (!ok) return;
            }
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            switch (head[3]) {
                case 1: { byte[] a = new byte[4]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); break; }
                case 3: host = str(in, in.readUnsignedByte()); break;
                case 4: { byte[] a = new byte[16]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); break; }
                default: reply(out, 8); return;
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is served here. BIND and UDP ASSOCIATE, which RFC 1928 also defines,
            // get reply 7 (command not supported).
            if (head[1] != 1) {
                reply(out, 7);
                return;
            }
            try {
                far = Internet.connect(host, port);
            } catch (IOException e) {
                // Any failure to reach the target is reported as 5 (connection refused), whatever
                // RFC 1928 reply code would match its cause.
                reply(out, 5);
                return;
            }
            reply(out, 0);
            relay(c, far);
        } catch (IOException ignored) {
            // client went away
        } finally {
            close(c);
            close(far);
        }
    }

    /** Copies both ways until both directions end, passing half-closes on. */
    static void relay(Socket a, Socket b) throws IOException {
        Thread t = new Thread(() -> pump(a, b), "relay");
        t.setDaemon(true);
        t.start();
        pump(b, a);
        try { t.join(); } catch (InterruptedException ignored) {}
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static String str(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static void close(Socket s) {
        try { if (s != null) s.close(); } catch (IOException ignored) {}
    }
}
