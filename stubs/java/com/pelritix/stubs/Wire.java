// Stand-in helper: the wire formats the NanaPro stand-ins (xray, the AnyTLS engine, the node servers) share: SOCKS5 serving, byte pumps, WebSocket framing, TLS client sockets.
package com.pelritix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class Wire {
    private Wire() {}

    /** A destination host and port. */
    static final class Dest {
        final String host;
        final int port;
        Dest(String host, int port) { this.host = host; this.port = port; }
        @Override public String toString() { return host + ":" + port; }
    }

    /** Reads a SOCKS-style address block: ATYP (1 IPv4, 3 domain, 4 IPv6), address, port. */
    static Dest readSocksAddr(DataInputStream in) throws IOException {
        int atyp = in.readUnsignedByte();
        String host;
        if (atyp == 1 || atyp == 4) {
            byte[] a = new byte[atyp == 1 ? 4 : 16];
            in.readFully(a);
            host = InetAddress.getByAddress(a).getHostAddress();
        } else if (atyp == 3) {
            byte[] d = new byte[in.readUnsignedByte()];
            in.readFully(d);
            host = new String(d, StandardCharsets.US_ASCII);
        } else {
            throw new IOException("address type " + atyp);
        }
        return new Dest(host, in.readUnsignedShort());
    }

    /** The SOCKS-style address block of a domain or IPv4 literal and port. */
    static byte[] socksAddr(Dest d) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] v4 = ipv4(d.host);
        if (v4 != null) {
            b.write(1);
            b.write(v4, 0, 4);
        } else {
            byte[] name = d.host.getBytes(StandardCharsets.US_ASCII);
            // Only dotted IPv4 gets ATYP 1; IPv6 literals go out as ATYP 3 domain names rather
            // than ATYP 4 as RFC 1928 defines.
            b.write(3);
            b.write(name.length);
            b.write(name, 0, name.length);
        }
        b.write(d.port >> 8);
        b.write(d.port & 0xff);
        return b.toByteArray();
    }

    static byte[] ipv4(String host) {
        String[] p = host.split("\\.");
        if (p.length != 4) return null;
        byte[] out = new byte[4];
        for (int k = 0; k < 4; k++) {
            try {
                int v = Integer.parseInt(p[k]);
                if (v < 0 || v > 255) return null;
                out[k] = (byte) v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    /**
     * Serves a SOCKS5 client (no auth) up to its request. Returns the CONNECT destination, or null
     * after refusing any other command; with [udp], a UDP ASSOCIATE comes back as port -1.
     */
    static Dest socksAccept(Socket c, boolean udp) throws IOException {
        DataInputStream in = new DataInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        if (in.readUnsignedByte() != 5) return null;
        in.readFully(new byte[in.readUnsignedByte()]);
        // The client's method list is read and ignored, and "no authentication" is chosen whatever
        // it offered, whereas RFC 1928 has the server answer 0xFF when no offered method is
        // acceptable.
        out.write(new byte[] {5, 0});
        out.flush();
        if (in.readUnsignedByte() != 5) return null;
        int cmd = in.readUnsignedByte();
        in.readUnsignedByte();
        Dest d = readSocksAddr(in);
        if (cmd == 3 && udp) return new Dest(d.host, -1);
        if (cmd != 1) {
            socksReply(out, 7);
            return null;
        }
        return d;
    }

    static void socksReply(OutputStream out, int rep) throws IOException {
        out.write(new byte[] {5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies both ways until either side ends, then closes both sockets. */
    static void relay(Socket a, InputStream aIn, OutputStream aOut, Socket b, InputStream bIn, OutputStream bOut) {
        Thread up = new Thread(() -> { pump(aIn, bOut); close(a, b); }, "relay-up");
        up.setDaemon(true);
        up.start();
        pump(bIn, aOut);
        close(a, b);
    }

    static void pump(InputStream in, OutputStream out) {
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side gone
        }
    }

    static void close(Socket... all) {
        for (Socket s : all) {
            try { if (s != null) s.close(); } catch (IOException ignored) {}
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        if (c < 0 && b.size() == 0) throw new EOFException();
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** A TLS client socket over [raw] with SNI [sni]; [insecure] skips the certificate check. */
    static SSLSocket tls(Socket raw, String sni, boolean insecure) throws IOException {
        SSLSocketFactory f;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, insecure ? new TrustManager[] {ANY} : null, null);
            f = ctx.getSocketFactory();
        } catch (Exception e) {
            throw new IOException(e);
        }
        SSLSocket t = (SSLSocket) f.createSocket(raw, sni, raw.getPort(), true);
        SSLParameters p = t.getSSLParameters();
        if (ipv4(sni) == null) p.setServerNames(Collections.singletonList(new SNIHostName(sni)));
        if (!insecure) p.setEndpointIdentificationAlgorithm("HTTPS");
        t.setSSLParameters(p);
        t.startHandshake();
        return t;
    }

    private static final X509TrustManager ANY = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] c, String a) {}
        public void checkServerTrusted(X509Certificate[] c, String a) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    // ---- WebSocket (RFC 6455), binary frames ----

    /** Client side of the upgrade; throws unless the server answers 101. */
    static void wsConnect(InputStream in, OutputStream out, String host, String path) throws IOException {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(key)
                + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String status = readLine(in);
        while (!readLine(in).isEmpty()) { /* headers */ }
        // Only the status line is checked; Sec-WebSocket-Accept is not verified, though RFC 6455
        // has a client fail the connection when it does not match.
        if (!status.contains(" 101")) throw new IOException("websocket upgrade refused: " + status);
    }

    /** Server side: reads the upgrade request and returns its path, the client's key in keyOut[0]; {@link #wsAccept} answers 101. */
    static String wsRequest(InputStream in, String[] keyOut) throws IOException {
        String line = readLine(in);
        String h;
        while (!(h = readLine(in)).isEmpty()) {
            // The Upgrade, Connection and Sec-WebSocket-Version headers are not checked, only the
            // key is taken.
            if (h.toLowerCase().startsWith("sec-websocket-key:")) keyOut[0] = h.substring(18).trim();
        }
        String[] parts = line.split(" ");
        return parts.length > 1 ? parts[1] : "";
    }

    static void wsAccept(OutputStream out, String key) throws IOException {
        String accept = Base64.getEncoder().encodeToString(
                digest("SHA-1", key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads the payload of binary/continuation frames as one stream; a close frame ends it. */
    static final class WsIn extends InputStream {
        private final DataInputStream in;
        private byte[] buf = new byte[0];
        private int pos;
        private boolean closed;

        WsIn(InputStream in) { this.in = new DataInputStream(in); }

        private boolean fill() throws IOException {
            while (pos >= buf.length) {
                if (closed) return false;
                int b0;
                try { b0 = in.readUnsignedByte(); } catch (EOFException e) { closed = true; return false; }
                int b1 = in.readUnsignedByte();
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = null;
                if ((b1 & 0x80) != 0) { mask = new byte[4]; in.readFully(mask); }
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                if (mask != null) for (int k = 0; k < payload.length; k++) payload[k] ^= mask[k % 4];
                int op = b0 & 0x0f;
                // A close frame ends the stream without the close reply RFC 6455 requires, ping
                // frames get no pong, and the FIN bit is ignored, so message boundaries are lost.
                if (op == 8) { closed = true; return false; }
                if (op == 0 || op == 1 || op == 2) { buf = payload; pos = 0; }
            }
            return true;
        }

        @Override public int read() throws IOException { return fill() ? buf[pos++] & 0xff : -1; }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (!fill()) return -1;
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    /** Writes each write as one binary frame; the client side masks. */
    static final class WsOut extends OutputStream {
        private final OutputStream out;
        private final boolean mask;
        private final SecureRandom rnd = new SecureRandom();

        WsOut(OutputStream out, boolean mask) { this.out = out; this.mask = mask; }

        @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }

        @Override public synchronized void write(byte[] b, int off, int len) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream(len + 14);
            // FIN set with the binary opcode: every write is one whole, unfragmented frame.
            f.write(0x82);
            int m = mask ? 0x80 : 0;
            if (len < 126) f.write(m | len);
            else if (len < 65536) { f.write(m | 126); f.write(len >> 8); f.write(len & 0xff); }
            else { f.write(m | 127); for (int k = 7; k >= 0; k--) f.write((int) ((long) len >> (8 * k)) & 0xff); }
            byte[] key = new byte[4];
            if (mask) { rnd.nextBytes(key); f.write(key, 0, 4); }
            for (int k = 0; k < len; k++) f.write(b[off + k] ^ (mask ? key[k % 4] : 0));
            out.write(f.toByteArray());
        }

        @Override public void flush() throws IOException { out.flush(); }
    }
}
