// Stand-in for the xray engine (libxray.so, `run -c <config>`): opens the config's SOCKS and HTTP inbounds, routes by its rules and carries each connection to its outbound: vless/trojan to the node (TLS, WebSocket), freedom out through Internet.connect.
package com.pelritix.stubs;

import java.io.ByteArrayOutputStream;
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
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the config xray would read and does the visible part: every inbound listens, every
 * connection is routed by inboundTag/port/network/domain rules (geo and sniffing rules match
 * nothing here) to its outbound. The node leg speaks VLESS or Trojan over the node's TLS and
 * WebSocket settings to the node's address, dialled through Internet.connect. UDP (a DNS
 * outbound included) goes straight to the stand-in internet. Errors are printed the way xray
 * prints them ("[Error] ... > reason").
 */
public final class Xray {
    private final List<Object> outbounds;
    private final List<Object> rules;
    private final boolean verbose;

    private Xray(Map<String, Object> cfg) {
        outbounds = Json.list(cfg.get("outbounds"));
        rules = Json.list(Json.map(cfg.get("routing")).get("rules"));
        String level = Json.str(Json.map(cfg.get("log")).get("loglevel"), "warning");
        verbose = level.equals("info") || level.equals("debug");
    }

    public static void main(String[] args) throws Exception {
        String path = null;
        for (int k = 0; k + 1 < args.length; k++) if (args[k].equals("-c")) path = args[k + 1];
        if (args.length == 0 || !args[0].equals("run") || path == null) {
            System.out.println("usage: run -c <config.json>");
            System.exit(2);
        }
        Map<String, Object> cfg = Json.map(Json.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        Xray x = new Xray(cfg);
        for (Object o : Json.list(cfg.get("inbounds"))) {
            Map<String, Object> in = Json.map(o);
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(Json.str(in.get("listen"), "127.0.0.1"), Json.num(in.get("port"), 0)), 128);
            String tag = Json.str(in.get("tag"), "");
            boolean http = "http".equals(in.get("protocol"));
            boolean udp = Boolean.TRUE.equals(Json.map(in.get("settings")).get("udp"));
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Socket c = ss.accept();
                        Thread w = new Thread(() -> x.serve(c, tag, http, udp), "xray-conn");
                        w.setDaemon(true);
                        w.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "xray-" + tag);
            t.start();
            if (x.verbose) System.out.println("[Info] inbound " + tag + " listening on " + ss.getLocalSocketAddress());
        }
        System.out.println("Xray stand-in started");
    }

    private void serve(Socket c, String inTag, boolean http, boolean udp) {
        try {
            InputStream cin = c.getInputStream();
            OutputStream cout = c.getOutputStream();
            Wire.Dest d;
            String httpFirst = null;
            if (http) {
                String line = Wire.readLine(cin);
                String[] p = line.split(" ");
                StringBuilder head = new StringBuilder();
                String h;
                while (!(h = Wire.readLine(cin)).isEmpty()) head.append(h).append("\r\n");
                if (p.length < 3) { c.close(); return; }
                if (p[0].equals("CONNECT")) {
                    d = dest(p[1], 443);
                } else {
                    String rest = p[1].replaceFirst("^http://", "");
                    int slash = rest.indexOf('/');
                    d = dest(slash < 0 ? rest : rest.substring(0, slash), 80);
                    httpFirst = p[0] + " " + (slash < 0 ? "/" : rest.substring(slash)) + " " + p[2] + "\r\n" + head + "\r\n";
                }
            } else {
                d = Wire.socksAccept(c, udp);
                if (d == null) { c.close(); return; }
                if (d.port < 0) { associate(c, inTag); return; }
            }
            Map<String, Object> ob = route(inTag, d, "tcp");
            Socket up;
            InputStream upIn;
            OutputStream upOut;
            try {
                Object[] conn = open(ob, d);
                up = (Socket) conn[0];
                upIn = (InputStream) conn[1];
                upOut = (OutputStream) conn[2];
            } catch (Exception e) {
                System.out.println("[Error] app/proxyman/outbound: failed to process outbound traffic > proxy/"
                        + ob.get("protocol") + ": " + d + " > " + e.getMessage());
                if (http) cout.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                else Wire.socksReply(cout, 5);
                c.close();
                return;
            }
            if (verbose) System.out.println("[Info] " + inTag + " accepted tcp:" + d + " [" + ob.get("tag") + "]");
            if (!http) Wire.socksReply(cout, 0);
            else if (httpFirst == null) cout.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            else upOut.write(httpFirst.getBytes(StandardCharsets.ISO_8859_1));
            cout.flush();
            upOut.flush();
            Wire.relay(c, cin, cout, up, upIn, upOut);
        } catch (IOException e) {
            Wire.close(c);
        }
    }

    private static Wire.Dest dest(String hostPort, int def) {
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) return new Wire.Dest(hostPort, def);
        return new Wire.Dest(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /**
     * A UDP ASSOCIATE: datagrams from the client go to their destination on the stand-in
     * internet (not over the node leg), answers come back wrapped; a blackhole route drops them.
     * The relay lives as long as the control connection.
     */
    private void associate(Socket control, String inTag) throws IOException {
        DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int p = relay.getLocalPort();
        control.getOutputStream().write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, (byte) (p >> 8), (byte) p});
        control.getOutputStream().flush();
        Thread watch = new Thread(() -> {
            try { while (control.getInputStream().read() >= 0) { /* idle */ } } catch (IOException ignored) {}
            relay.close();
        }, "xray-udp-control");
        watch.setDaemon(true);
        watch.start();
        Map<SocketAddress, Wire.Dest> sent = new HashMap<>();
        SocketAddress client = null;
        byte[] buf = new byte[65536];
        while (!relay.isClosed()) {
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            try { relay.receive(pkt); } catch (IOException e) { break; }
            Wire.Dest from = sent.get(pkt.getSocketAddress());
            if (from != null && client != null) {
                byte[] head = Wire.socksAddr(from);
                byte[] out = new byte[3 + head.length + pkt.getLength()];
                System.arraycopy(head, 0, out, 3, head.length);
                System.arraycopy(buf, 0, out, 3 + head.length, pkt.getLength());
                relay.send(new DatagramPacket(out, out.length, client));
                continue;
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(buf, 0, pkt.getLength()));
            in.skipBytes(3);
            Wire.Dest d = Wire.readSocksAddr(in);
            client = pkt.getSocketAddress();
            if ("blackhole".equals(route(inTag, d, "udp").get("protocol"))) continue;
            byte[] payload = in.readAllBytes();
            InetSocketAddress to = Internet.route(d.host, d.port);
            sent.put(to, d);
            relay.send(new DatagramPacket(payload, payload.length, to));
        }
        Wire.close(control);
    }

    private Map<String, Object> route(String inTag, Wire.Dest d, String network) {
        for (Object o : rules) {
            Map<String, Object> r = Json.map(o);
            if (!matches(r, inTag, d, network)) continue;
            for (Object ob : outbounds) if (Json.map(ob).get("tag") != null && Json.map(ob).get("tag").equals(r.get("outboundTag"))) return Json.map(ob);
        }
        return outbounds.isEmpty() ? Json.map(null) : Json.map(outbounds.get(0));
    }

    private static boolean matches(Map<String, Object> r, String inTag, Wire.Dest d, String network) {
        for (Map.Entry<String, Object> e : r.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                case "type": case "outboundTag": break;
                case "inboundTag": if (!Json.list(v).contains(inTag)) return false; break;
                case "network": if (!String.valueOf(v).contains(network)) return false; break;
                case "port": if (!portMatches(String.valueOf(v), d.port)) return false; break;
                case "domain": {
                    boolean any = false;
                    for (Object x : Json.list(v)) any |= domainMatches(String.valueOf(x), d.host);
                    if (!any) return false;
                    break;
                }
                default: return false;
            }
        }
        return true;
    }

    private static boolean portMatches(String spec, int port) {
        for (String part : spec.split(",")) {
            String[] ab = part.trim().split("-");
            try {
                int a = Integer.parseInt(ab[0].trim());
                int b = ab.length > 1 ? Integer.parseInt(ab[1].trim()) : a;
                if (port >= a && port <= b) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private static boolean domainMatches(String rule, String host) {
        if (rule.startsWith("full:")) return host.equalsIgnoreCase(rule.substring(5));
        if (rule.startsWith("domain:")) {
            String dom = rule.substring(7);
            return host.equalsIgnoreCase(dom) || host.toLowerCase().endsWith("." + dom.toLowerCase());
        }
        if (rule.startsWith("regexp:")) return host.matches(rule.substring(7));
        if (rule.contains(":")) return false;
        return host.contains(rule);
    }

    /** Opens the outbound leg for [d]: socket, input, output. */
    private static Object[] open(Map<String, Object> ob, Wire.Dest d) throws Exception {
        String protocol = Json.str(ob.get("protocol"), "");
        if (protocol.equals("freedom")) {
            Socket s = Internet.connect(d.host, d.port);
            return new Object[] {s, s.getInputStream(), s.getOutputStream()};
        }
        if (!protocol.equals("vless") && !protocol.equals("trojan")) throw new IOException(protocol + " outbound drops the connection");
        Map<String, Object> settings = Json.map(ob.get("settings"));
        Map<String, Object> server = Json.map(Json.list(settings.get(protocol.equals("vless") ? "vnext" : "servers")).get(0));
        String address = Json.str(server.get("address"), "");
        int port = Json.num(server.get("port"), 443);
        Map<String, Object> stream = Json.map(ob.get("streamSettings"));
        Socket s = Internet.connect(address, port);
        s.setSoTimeout(0);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        if ("tls".equals(stream.get("security"))) {
            Map<String, Object> tls = Json.map(stream.get("tlsSettings"));
            // The stand-in nodes carry self-signed certificates, so the name is sent but not verified.
            String sni = Json.str(tls.get("serverName"), "");
            Socket t = Wire.tls(s, sni.isEmpty() ? address : sni, true);
            in = t.getInputStream();
            out = t.getOutputStream();
            s = t;
        }
        if ("ws".equals(stream.get("network"))) {
            Map<String, Object> ws = Json.map(stream.get("wsSettings"));
            String host = Json.str(ws.get("host"), "");
            Wire.wsConnect(in, out, host.isEmpty() ? address : host, Json.str(ws.get("path"), "/"));
            in = new Wire.WsIn(in);
            out = new Wire.WsOut(out, true);
        }
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        if (protocol.equals("vless")) {
            Map<String, Object> user = Json.map(Json.list(server.get("users")).get(0));
            UUID id = UUID.fromString(Json.str(user.get("id"), ""));
            h.write(0);
            for (long half : new long[] {id.getMostSignificantBits(), id.getLeastSignificantBits()})
                for (int k = 7; k >= 0; k--) h.write((int) (half >> (8 * k)) & 0xff);
            h.write(0);
            h.write(1);
            h.write(d.port >> 8);
            h.write(d.port & 0xff);
            byte[] addr = Wire.socksAddr(d);
            // VLESS numbers the address types 1 (IPv4) and 2 (domain).
            addr[0] = (byte) (addr[0] == 1 ? 1 : 2);
            h.write(addr, 0, addr.length - 2);
        } else {
            h.write(Wire.hex(Wire.digest("SHA-224", Json.str(server.get("password"), ""))).getBytes(StandardCharsets.US_ASCII));
            h.write(new byte[] {'\r', '\n', 1});
            byte[] addr = Wire.socksAddr(d);
            h.write(addr, 0, addr.length);
            h.write(new byte[] {'\r', '\n'});
        }
        out.write(h.toByteArray());
        out.flush();
        if (protocol.equals("vless")) {
            DataInputStream din = new DataInputStream(in);
            din.readUnsignedByte();
            din.readFully(new byte[din.readUnsignedByte()]);
        }
        return new Object[] {s, in, out};
    }
}
