// Stand-in for hev-socks5-tunnel behind hev.htproxy.TProxyService: reads its YAML config and the TUN fd, carries the TUN's UDP to the configured SOCKS5 server over UDP ASSOCIATE, and counts packets and bytes.
package com.pelritix.stubs;

import hev.htproxy.TProxyService;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** One tunnel per process, as the library. */
@Implements(TProxyService.class)
public class ShadowTProxyService {
    private static volatile TunPump pump;

    @Implementation
    protected static boolean TProxyStartService(String configPath, int fd) {
        if (pump != null && pump.isRunning()) return false;
        try {
            String address = "127.0.0.1";
            int port = -1;
            String section = "";
            // Unlike the library's YAML parser, this line scan reads only the port and address
            // indented under an unindented socks5: line, with quotes stripped. Every other key,
            // including the tunnel section's settings, has no effect here, and the address
            // defaults to 127.0.0.1.
            for (String line : Files.readAllLines(Path.of(configPath))) {
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                String t = line.trim();
                String key = t.substring(0, Math.max(0, t.indexOf(':'))).trim();
                String value = t.substring(t.indexOf(':') + 1).trim().replace("'", "").replace("\"", "");
                if (!Character.isWhitespace(line.charAt(0))) section = key;
                else if (section.equals("socks5") && key.equals("port")) port = Integer.parseInt(value);
                else if (section.equals("socks5") && key.equals("address")) address = value;
            }
            if (port <= 0) return false;
            TunPump p = new TunPump(TunDevice.attach(fd), address, port);
            pump = p;
            Thread t = new Thread(() -> {
                try { p.runAssociate(); } catch (Exception e) { p.stop(); }
            }, "hev-socks5-tunnel");
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean TProxyStopService() {
        TunPump p = pump;
        if (p == null) return false;
        p.stop();
        return true;
    }

    @Implementation
    protected static boolean TProxyIsRunning() {
        TunPump p = pump;
        return p != null && p.isRunning();
    }

    /** tx packets, tx bytes, rx packets, rx bytes. */
    @Implementation
    protected static long[] TProxyGetStats() {
        TunPump p = pump;
        if (p == null) return new long[4];
        return new long[] {p.txPackets.get(), p.txBytes.get(), p.rxPackets.get(), p.rxBytes.get()};
    }
}
