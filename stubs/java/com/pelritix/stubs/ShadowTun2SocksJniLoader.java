// Stand-in for the native tun2socks library behind ca.quavinor.Tun2SocksJniLoader: reads the TUN fd and carries its UDP over a udpgw stream opened through the SOCKS front.
package com.pelritix.stubs;

import ca.quavinor.Tun2SocksJniLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** One tun2socks per process, as the library; runTun2Socks blocks until terminateTun2Socks. */
@Implements(Tun2SocksJniLoader.class)
public class ShadowTun2SocksJniLoader {
    private static volatile TunPump pump;
    /** The last run's pump, for its counters. */
    public static volatile TunPump last;

    @Implementation
    protected static void runTun2Socks(int vpnInterfaceFileDescriptor, int vpnInterfaceMTU, String vpnIpAddress,
            String vpnNetMask, String socksServerAddress, String udpgwServerAddress, String udpgwTransparentDNS,
            int harCaptureMode, int apiServerPort) {
        try {
            int s = socksServerAddress.lastIndexOf(':');
            int u = udpgwServerAddress.lastIndexOf(':');
            TunPump p = new TunPump(TunDevice.attach(vpnInterfaceFileDescriptor),
                    socksServerAddress.substring(0, s), Integer.parseInt(socksServerAddress.substring(s + 1)));
            pump = p;
            last = p;
            p.runUdpgw(udpgwServerAddress.substring(0, u), Integer.parseInt(udpgwServerAddress.substring(u + 1)),
                    "1".equals(udpgwTransparentDNS));
        } catch (Exception e) {
            throw new IllegalStateException("tun2socks: " + e.getMessage(), e);
        } finally {
            pump = null;
        }
    }

    @Implementation
    protected static void initTun2socksLogger(String loggerClassName, String logLevel) {}

    @Implementation
    protected static void terminateTun2Socks() {
        TunPump p = pump;
        if (p != null) p.stop();
    }
}
