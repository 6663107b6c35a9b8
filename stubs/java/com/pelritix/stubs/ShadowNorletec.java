// Stand-in for the norletec engine behind dev.norletec.Norletec: decodes its base64 JSON config ({"socks":"host:port"}), reads the TUN fd, carries its UDP to that SOCKS5 server over UDP ASSOCIATE, and keeps the counters.
package com.pelritix.stubs;

import dev.norletec.Norletec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** One engine per process, as the library. */
@Implements(Norletec.class)
public class ShadowNorletec {
    private static volatile TunPump pump;

    /** 0 when started; -1 for a config it cannot read, -2 for a descriptor it cannot use, -3 while running. */
    @Implementation
    protected static int nativeStart(Object context, int tunFd, String configB64) {
        if (pump != null && pump.isRunning()) return -3;
        String socks;
        try {
            socks = new JSONObject(new String(Base64.getDecoder().decode(configB64.trim()), StandardCharsets.UTF_8)).getString("socks");
        } catch (Exception e) {
            return -1;
        }
        try {
            int c = socks.lastIndexOf(':');
            TunPump p = new TunPump(TunDevice.attach(tunFd), socks.substring(0, c), Integer.parseInt(socks.substring(c + 1)));
            pump = p;
            Thread t = new Thread(() -> {
                try { p.runAssociate(); } catch (Exception e) { p.stop(); }
            }, "norletec");
            t.setDaemon(true);
            t.start();
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    @Implementation
    protected static void nativeStop() {
        TunPump p = pump;
        if (p != null) p.stop();
    }

    /** 0 tx packets, 1 tx bytes, 2 rx packets, 3 rx bytes, 4 dropped packets. */
    @Implementation
    protected static long nativeCounter(int id) {
        TunPump p = pump;
        if (p == null) return 0;
        switch (id) {
            case 0: return p.txPackets.get();
            case 1: return p.txBytes.get();
            case 2: return p.rxPackets.get();
            case 3: return p.rxBytes.get();
            case 4: return p.dropped.get();
            default: return -1;
        }
    }

    @Implementation
    protected static String nativeVersion() {
        return "norletec-standin/1";
    }
}
