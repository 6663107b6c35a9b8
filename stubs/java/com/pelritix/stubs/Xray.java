// Stand-in for the xray engine (libxray.so, `run -c <config>`): opens the config's SOCKS and HTTP inbounds, routes by its rules (geosite:/geoip: from the asset folder's geosite.dat/geoip.dat) and carries each connection to its outbound: vless/trojan to the node (TLS, WebSocket), freedom out through Internet.connect.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the config xray would read and does the visible part: every inbound listens, every
 * connection is routed by inboundTag/port/network/domain/ip rules (sniffing rules match nothing
 * here) to its outbound; geosite:/geoip: codes are read at start from geosite.dat/geoip.dat in
 * XRAY_LOCATION_ASSET, and a missing file or code stops the start as in xray. The node leg
 * speaks VLESS or Trojan over the node's TLS and WebSocket settings to the node's address,
 * dialled through Internet.connect. UDP (a DNS outbound included) goes straight to the stand-in
 * internet. Errors are printed the way xray prints them ("[Error] ... > reason").
 */
public final class Xray {
    private final List<Object> outbounds;
    private final List<Object> rules;
    private final boolean verbose;
    /** "geosite:code" / "geoip:code" as named in the rules -> its domain rules / CIDRs. */
    private static final Map<String, List<String>> GEO = new HashMap<>();

    private Xray(Map<String, Object> cfg) {
        outbounds = Json.list(cfg.get("outbounds"));
        rules = Json.list(Json.map(cfg.get("routing")).get("rules"));
        String level = Json.str(Json.map(cfg.get("log")).get("loglevel"), "warning");
        verbose = level.equals("info") || level.equals("debug");
    }

    public static void main(String[] args) throws Exception {
        String path = null;
        // Only "-c" followed by a separate path is read here, and only the last one counts,
        // whereas xray also accepts "-config" and several config files.
        for (int k = 0; k + 1 < args.length; k++) if (args[k].equals("-c")) path = args[k + 1];
        if (args.length == 0 || !args[0].equals("run") || path == null) {
            System.out.println("usage: run -c <config.json>");
            System.exit(2);
        }
        Map<String, Object> cfg = Json.map(Json.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        Xray x = new Xray(cfg);
        try {
            for (Object o : x.rules)
                for (String key : new String[] {"domain", "ip"})
                    for (Object v : Json.list(Json.map(o).get(key))) loadGeo(String.valueOf(v));
        } catch (IOException e) {
            System.out.println("Failed to start: main: failed to load config files > infra/conf: " + e.getMessage());
            System.exit(23);
        }
        List<Object> inbounds = Json.list(cfg.get("inbounds"));
        List<ServerSocket> bound = new ArrayList<>(); // every inbound is bound before any accept thread is built, so none refuses an early probe
        for (Object o : inbounds) {
            Map<String, Object> in = Json.map(o);
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            // A missing "listen" binds loopback only in this stub, whereas xray listens on all
            // interfaces by default.
            ss.bind(new InetSocketAddress(Json.str(in.get("listen"), "127.0.0.1"), Json.num(in.get("port"), 0)), 128);
            bound.add(ss);
        }
        for (int i = 0; i < bound.size(); i++) {
            Map<String, Object> in = Json.map(inbounds.get(i));
            ServerSocket ss = bound.get(i);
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
                case "ip": {
                    boolean any = false;
                    for (Object x : Json.list(v)) any |= ipMatches(String.valueOf(x), d.host);
                    if (!any) return false;
                    break;
                }
                // Any other rule key makes the rule never match in this stub, including "source",
                // "user", "protocol" and "balancerTag". Xray evaluates these keys instead.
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
        // String.matches needs the whole host to match the pattern, while xray's regexp rules
        // match any part of the host.
        if (rule.startsWith("regexp:")) return host.matches(rule.substring(7));
        if (rule.startsWith("geosite:")) {
            for (String r : GEO.get(rule)) if (domainMatches(r, host)) return true;
            return false;
        }
        // Rules with another prefix, such as xray's "ext:file:tag", never match here.
        if (rule.contains(":")) return false;
        return host.contains(rule);
    }

    /** True when [host] is an IP literal inside [rule]: a CIDR, a bare IP, or geoip:code. */
    private static boolean ipMatches(String rule, String host) {
        if (rule.startsWith("geoip:")) {
            for (String r : GEO.get(rule)) if (ipMatches(r, host)) return true;
            return false;
        }
        // Destinations given by name are not resolved for ip rules (xray's AsIs).
        if (!host.matches("[0-9.]+") && !host.contains(":")) return false;
        try {
            byte[] a = InetAddress.getByName(host).getAddress();
            String[] p = rule.split("/");
            byte[] net = InetAddress.getByName(p[0]).getAddress();
            if (a.length != net.length) return false;
            int bits = p.length > 1 ? Integer.parseInt(p[1]) : 8 * net.length;
            for (int i = 0; i < bits; i++)
                if (((a[i / 8] ^ net[i / 8]) & (0x80 >> (i % 8))) != 0) return false;
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /**
     * Loads a "geosite:code" or "geoip:code" [name] into GEO from geosite.dat / geoip.dat in the
     * asset folder: xray's GeoSiteList / GeoIPList protobuf, field 1 the entries, each with its
     * code in field 1 and its Domain (type, value) or CIDR (ip, prefix) messages in field 2.
     */
    private static void loadGeo(String name) throws IOException {
        boolean site = name.startsWith("geosite:");
        if ((!site && !name.startsWith("geoip:")) || GEO.containsKey(name)) return;
        // A "geosite:code@attr" name is looked up with "@attr" as part of the code, so it fails
        // here, whereas xray filters the code's entries by that attribute.
        String code = name.substring(name.indexOf(':') + 1);
        // Without the variable this stub looks in the working directory, whereas xray falls back
        // to the folder of its own executable.
        String dir = System.getenv().getOrDefault("XRAY_LOCATION_ASSET", ".");
        byte[] file = Files.readAllBytes(Paths.get(dir, site ? "geosite.dat" : "geoip.dat"));
        for (Object[] entry : fields(file)) {
            List<Object[]> e = fields((byte[]) entry[1]);
            if (e.isEmpty() || !new String((byte[]) e.get(0)[1], StandardCharsets.UTF_8).equalsIgnoreCase(code)) continue;
            List<String> out = new ArrayList<>();
            for (Object[] f : e) {
                if ((int) f[0] != 2) continue;
                // Domain: 1 type (varint), 2 value; CIDR: 1 ip, 2 prefix (varint). Attributes (3) are skipped.
                long num = 0;
                byte[] value = new byte[0];
                for (Object[] g : fields((byte[]) f[1])) {
                    if (g[1] instanceof Long) num = (Long) g[1];
                    else if ((int) g[0] <= 2) value = (byte[]) g[1];
                }
                if (site) out.add(new String[] {"", "regexp:", "domain:", "full:"}[(int) num] + new String(value, StandardCharsets.UTF_8));
                else out.add(InetAddress.getByAddress(value).getHostAddress() + "/" + num);
            }
            GEO.put(name, out);
            return;
        }
        throw new IOException("failed to load " + name + " > code not found: " + code.toUpperCase());
    }

    /** One protobuf message's fields: {number, Long for a varint or byte[] for a length-delimited}. */
    private static List<Object[]> fields(byte[] b) throws IOException {
        List<Object[]> out = new ArrayList<>();
        int[] at = {0};
        while (at[0] < b.length) {
            long key = varint(b, at);
            long v = varint(b, at);
            if ((key & 7) == 0) { out.add(new Object[] {(int) (key >>> 3), v}); continue; }
            if ((key & 7) != 2 || at[0] + v > b.length) throw new IOException("bad geo file");
            out.add(new Object[] {(int) (key >>> 3), java.util.Arrays.copyOfRange(b, at[0], at[0] + (int) v)});
            at[0] += (int) v;
        }
        return out;
    }

    private static long varint(byte[] b, int[] at) throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (at[0] >= b.length) throw new IOException("bad geo file");
            int c = b[at[0]++];
            v |= (long) (c & 0x7f) << shift;
            if ((c & 0x80) == 0) return v;
        }
        throw new IOException("bad geo file");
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
        // Only the first server and its first user are used, while xray can choose among several
        // servers in vnext or servers.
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
