// Stand-in for the VPN half of the Android framework: the whole VpnService.Builder (its address parsing needs Android-only InetAddress methods), recording the interface it is given; establish() hands out a real fd on a TunDevice. grantVpnConsent() is the host's answer to VpnService.prepare.
package com.pelritix.stubs;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/** What the app configured; the latest established interface's config is {@link #lastEstablished}. */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder real;

    public static volatile ShadowVpnServiceBuilder lastEstablished;

    public String session;
    public int mtu;
    public boolean blocking;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    /** The user's consent to the app's VPN: VpnService.prepare then returns null. */
    public static void grantVpnConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    @Implementation
    protected VpnService.Builder setSession(String s) { session = s; return real; }

    /**
     * This only returns the builder and records nothing, as do setHttpProxy, excludeRoute,
     * addSearchDomain, allowFamily, allowBypass, setUnderlyingNetworks and setMetered. The
     * framework's Builder keeps each of these in the interface config it establishes.
     */
    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) { return real; }

    @Implementation
    protected VpnService.Builder setMtu(int m) {
        if (m <= 0) throw new IllegalArgumentException("Bad mtu");
        mtu = m;
        return real;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxyInfo) { return real; }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        check(address, prefixLength);
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        return addRoute(prefix.getAddress().getHostAddress(), prefix.getPrefixLength());
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        check(address, prefixLength);
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) { return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) { return addDnsServer(address.getHostAddress()); }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        check(address, 0);
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) { return real; }

    @Implementation
    protected VpnService.Builder allowFamily(int family) { return real; }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        if (!disallowedApps.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        allowedApps.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        if (!allowedApps.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        disallowedApps.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder allowBypass() { return real; }

    @Implementation
    protected VpnService.Builder setBlocking(boolean b) { blocking = b; return real; }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) { return real; }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) { return real; }

    @Implementation
    protected List<RouteInfo> routes() { return Collections.emptyList(); }

    /** The TUN's descriptor, or null while the user has not consented (VpnService.prepare). */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        if (addresses.isEmpty()) throw new IllegalArgumentException("At least one address must be specified");
        try {
            ParcelFileDescriptor fd = TunDevice.establish();
            lastEstablished = this;
            return fd;
        } catch (Exception e) {
            throw new IllegalStateException("TUN device: " + e.getMessage(), e);
        }
    }

    /**
     * This checks only the text form of the address and the prefix range. The framework's Builder
     * also rejects loopback addresses, and depending on the method, wildcard addresses and routes
     * with bits set past the prefix length.
     */
    private static void check(String address, int prefixLength) {
        boolean v6 = address.contains(":");
        if (!address.matches(v6 ? "[0-9a-fA-F:.]+" : "\\d{1,3}(\\.\\d{1,3}){3}") || prefixLength < 0 || prefixLength > (v6 ? 128 : 32)) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
        }
    }
}
