// Stand-in for the Quavinor tunnel library's Java API (ca.quavinor.QuavinorTunnel and its HostService), which the app compiles against: the tunnel is established through the configured CDN edge and serves a real local SOCKS port.
package ca.quavinor;

import android.content.Context;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.List;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

/**
 * startTunneling reads the host's config, dials the first fronted-meek dial address on the
 * port of the app's "cdn_edge_port" setting (443 by default, as the library dials) and completes
 * a TLS handshake with the configured SNI; only then does it report its SOCKS port and
 * onConnected. Each SOCKS CONNECT is relayed out through the stand-ins' internet
 * (com.pelritix.stubs.Internet.connect, found at run time). A failed edge reports onExiting.
 */
public final class QuavinorTunnel {

    /** The callbacks the library makes into the app. */
    public interface HostService {
        Context getContext();
        String getQuavinorConfig();
        void bindToDevice(long fd);
        void onConnecting();
        void onConnected();
        void onExiting();
        void onListeningSocksProxyPort(int port);
        void onListeningHttpProxyPort(int port);
        void onAvailableEgressRegions(List<String> regions);
        void onClientAddress(String address);
        void onHomepage(String homepage);
        void onClientRegion(String region);
        void onConnectedServerRegion(String region);
        void onDiagnosticMessage(String message);
        void onBytesTransferred(long sent, long received);
    }

    private final HostService host;
    private volatile ServerSocket socks;

    private QuavinorTunnel(HostService host) { this.host = host; }

    public static QuavinorTunnel newQuavinorTunnel(HostService host) { return new QuavinorTunnel(host); }

    public void setVpnMode(boolean vpnMode) {}

    public synchronized void startTunneling(String embeddedServerEntries) throws Exception {
        JSONObject cfg = new JSONObject(host.getQuavinorConfig());
        JSONObject dial = cfg.getJSONArray("FrontedMeekDialOverrides").getJSONObject(0);
        String edge = dial.getJSONArray("DialAddresses").getString(0);
        String sni = dial.optString("SNIServerName", edge);
        int timeoutMs = cfg.optInt("EstablishTunnelTimeoutSeconds", 30) * 1000;
        int port = host.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("cdn_edge_port", 443);
        ServerSocket ss = new ServerSocket(cfg.getInt("LocalSocksProxyPort"), 50, InetAddress.getByName("127.0.0.1"));
        socks = ss;
        Thread t = new Thread(() -> run(ss, edge, sni, port, timeoutMs), "quavinor-tunnel");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        ServerSocket ss = socks;
        try { if (ss != null) ss.close(); } catch (IOException ignored) {}
    }

    private void run(ServerSocket ss, String edge, String sni, int port, int timeoutMs) {
        host.onConnecting();
        try {
            try (Socket raw = internet(edge, port)) {
                raw.setSoTimeout(timeoutMs);
                SSLSocket tls = (SSLSocket) trustAll().getSocketFactory().createSocket(raw, sni, port, true);
                tls.startHandshake();
                tls.close();
            } catch (Exception e) {
                host.onDiagnosticMessage("meek dial failed: " + edge + ": " + e.getMessage());
                return;
            }
            host.onListeningSocksProxyPort(ss.getLocalPort());
            host.onConnected();
            while (!ss.isClosed()) {
                Socket c;
                try { c = ss.accept(); } catch (IOException e) { break; }
                Thread w = new Thread(() -> serve(c), "quavinor-conn");
                w.setDaemon(true);
                w.start();
            }
        } finally {
            stop();
            host.onExiting();
        }
    }

    /** One SOCKS5 CONNECT, relayed out. */
    private void serve(Socket c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            byte[] a = new byte[atyp == 1 ? 4 : atyp == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(a);
            String dest = atyp == 3 ? new String(a, "US-ASCII") : InetAddress.getByAddress(a).getHostAddress();
            int port = in.readUnsignedShort();
            Socket up = cmd == 1 ? internet(dest, port) : null;
            out.write(new byte[] {5, (byte) (up == null ? 7 : 0), 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            if (up == null) { c.close(); return; }
            Thread down = new Thread(() -> pump(up, c), "quavinor-down");
            down.setDaemon(true);
            down.start();
            pump(c, up);
        } catch (Exception e) {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); out.flush(); }
        } catch (IOException ignored) {
        } finally {
            try { from.close(); to.close(); } catch (IOException ignored) {}
        }
    }

    private static Socket internet(String host, int port) throws Exception {
        Class<?> net = Class.forName("com.pelritix.stubs.Internet");
        try {
            return (Socket) net.getMethod("connect", String.class, int.class).invoke(null, host, port);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The edge's certificate is not checked here; the stand-in edges are self-signed. */
    private static SSLContext trustAll() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return ctx;
    }
}
