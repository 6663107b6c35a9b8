// Stand-in helper (no outside counterpart): the packet work the TUN engine stand-ins (tun2socks, hev-socks5-tunnel, norletec) share: IPv4/UDP from the TUN carried to a SOCKS5 front over a udpgw stream or UDP ASSOCIATE, answers written back as packets.
package com.pelritix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads packets from a {@link TunDevice.Port} until closed. UDP (IPv4) goes to the SOCKS5 front:
 * as udpgw frames on one CONNECTed stream (badvpn's format: u16le length, flags, u16le conid,
 * address, port, data) or as SOCKS5 UDP datagrams, one relay socket per flow. Other packets are
 * counted and dropped: the stand-ins carry no TCP stack.
 */
public final class TunPump {
    public final AtomicLong txPackets = new AtomicLong(), txBytes = new AtomicLong();
    public final AtomicLong rxPackets = new AtomicLong(), rxBytes = new AtomicLong();
    public final AtomicLong dropped = new AtomicLong();

    private final TunDevice.Port tun;
    private final String socksHost;
    private final int socksPort;
    private volatile boolean running = true;
    private Socket control;
    private OutputStream udpgwOut;
    private final Map<String, Integer> conids = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> flowsById = new ConcurrentHashMap<>();
    private final Map<String, DatagramSocket> relays = new ConcurrentHashMap<>();
    private InetSocketAddress relayAddr;

    public TunPump(TunDevice.Port tun, String socksHost, int socksPort) {
        this.tun = tun;
        this.socksHost = socksHost;
        this.socksPort = socksPort;
    }

    /** Opens the udpgw stream to udpgwHost:udpgwPort through the front and pumps until stop(). */
    public void runUdpgw(String udpgwHost, int udpgwPort, boolean dnsOnly) throws IOException {
        control = MiniSocks.connectVia(socksHost, socksPort, udpgwHost, udpgwPort);
        control.setSoTimeout(0);
        udpgwOut = control.getOutputStream();
        Thread t = new Thread(this::udpgwReader, "udpgw-rx");
        t.setDaemon(true);
        t.start();
        pump(dnsOnly, true);
    }

    /** Takes a SOCKS5 UDP association from the front and pumps until stop(). */
    public void runAssociate() throws IOException {
        control = new Socket(socksHost, socksPort);
        DataInputStream in = new DataInputStream(control.getInputStream());
        OutputStream out = control.getOutputStream();
        out.write(new byte[] {5, 1, 0});
        out.flush();
        if (in.read() != 5 || in.read() != 0) throw new IOException("SOCKS greeting refused");
        out.write(new byte[] {5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        if (in.read() != 5 || in.read() != 0) throw new IOException("UDP ASSOCIATE refused");
        in.read();
        String host = MiniSocks.readAddress(in);
        relayAddr = new InetSocketAddress(host.equals("0.0.0.0") ? socksHost : host, in.readUnsignedShort());
        pump(false, false);
    }

    public void stop() {
        running = false;
        tun.close();
        try { if (control != null) control.close(); } catch (IOException ignored) {}
        for (DatagramSocket s : relays.values()) s.close();
    }

    public boolean isRunning() { return running; }

    private void pump(boolean dnsOnly, boolean udpgw) {
        try {
            byte[] p;
            while (running && (p = tun.read()) != null) {
                txPackets.incrementAndGet();
                txBytes.addAndGet(p.length);
                int ihl = (p[0] & 0x0f) * 4;
                if ((p[0] & 0xf0) != 0x40 || p[9] != 17 || p.length < ihl + 8) { dropped.incrementAndGet(); continue; }
                int dport = u16(p, ihl + 2);
                if (dnsOnly && dport != 53) { dropped.incrementAndGet(); continue; }
                byte[] data = Arrays.copyOfRange(p, ihl + 8, p.length);
                // src ip, dst ip, src port, dst port
                byte[] flow = new byte[12];
                System.arraycopy(p, 12, flow, 0, 8);
                System.arraycopy(p, ihl, flow, 8, 4);
                if (udpgw) sendUdpgw(flow, data, dport == 53);
                else sendAssociate(flow, data);
            }
        } catch (IOException ignored) {
        } finally {
            stop();
        }
    }

    private void sendUdpgw(byte[] flow, byte[] data, boolean dns) throws IOException {
        Integer id = conids.computeIfAbsent(Arrays.toString(flow), k -> {
            int n = conids.size() + 1;
            flowsById.put(n, flow);
            return n;
        });
        int len = 3 + 6 + data.length;
        byte[] frame = new byte[2 + len];
        frame[0] = (byte) len;
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) (dns ? 0x04 : 0);
        frame[3] = (byte) (int) id;
        frame[4] = (byte) (id >> 8);
        System.arraycopy(flow, 4, frame, 5, 4);
        System.arraycopy(flow, 10, frame, 9, 2);
        System.arraycopy(data, 0, frame, 11, data.length);
        synchronized (udpgwOut) {
            udpgwOut.write(frame);
            udpgwOut.flush();
        }
    }

    private void udpgwReader() {
        try {
            DataInputStream in = new DataInputStream(control.getInputStream());
            while (running) {
                int len = in.read() | (in.read() << 8);
                if (len < 0) break;
                byte[] m = new byte[len];
                in.readFully(m);
                if (len < 9 || (m[0] & 0x08) != 0) continue;
                byte[] flow = flowsById.get((m[1] & 0xff) | (m[2] & 0xff) << 8);
                if (flow != null) deliver(flow, Arrays.copyOfRange(m, 9, len));
            }
        } catch (IOException ignored) {
        }
    }

    private void sendAssociate(byte[] flow, byte[] data) throws IOException {
        String key = Arrays.toString(flow);
        DatagramSocket s = relays.get(key);
        if (s == null) {
            DatagramSocket ns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            relays.put(key, ns);
            s = ns;
            Thread t = new Thread(() -> {
                byte[] buf = new byte[65535];
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    while (running) {
                        ns.receive(in);
                        // RSV(2) FRAG ATYP=1 ADDR(4) PORT(2)
                        if (in.getLength() > 10 && buf[3] == 1) deliver(flow, Arrays.copyOfRange(buf, 10, in.getLength()));
                    }
                } catch (IOException ignored) {
                }
            }, "socks-udp-rx");
            t.setDaemon(true);
            t.start();
        }
        byte[] d = new byte[10 + data.length];
        d[3] = 1;
        System.arraycopy(flow, 4, d, 4, 4);
        System.arraycopy(flow, 10, d, 8, 2);
        System.arraycopy(data, 0, d, 10, data.length);
        s.send(new DatagramPacket(d, d.length, relayAddr));
    }

    /** Writes data back to the TUN as the answer on flow (source and destination swapped). */
    private void deliver(byte[] flow, byte[] data) {
        byte[] p = new byte[28 + data.length];
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(flow, 4, p, 12, 4);
        System.arraycopy(flow, 0, p, 16, 4);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += u16(p, i);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        p[10] = (byte) (~sum >> 8);
        p[11] = (byte) ~sum;
        System.arraycopy(flow, 10, p, 20, 2);
        System.arraycopy(flow, 8, p, 22, 2);
        p[24] = (byte) ((8 + data.length) >> 8);
        p[25] = (byte) (8 + data.length);
        System.arraycopy(data, 0, p, 28, data.length);
        // Counted before the write, so a reader that got the packet also sees it counted.
        rxPackets.incrementAndGet();
        rxBytes.addAndGet(p.length);
        try {
            tun.write(p);
        } catch (IOException e) {
            rxPackets.decrementAndGet();
            rxBytes.addAndGet(-p.length);
        }
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }
}
