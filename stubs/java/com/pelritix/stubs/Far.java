// Stand-in helper for tests and the start run (no outside counterpart): brings up the DNS tunnel's far side — the tunnel domain's DNS server and its far-end SOCKS5 or SSH server — over the stand-in internet.
package com.pelritix.stubs;

import java.io.IOException;

/**
 * The far side of one DNS tunnel: {@link Internet} (started once), a far-end {@link SocksServer}
 * or {@link SshServer}, and a {@link DnsServer} for the tunnel domain that relays to it.
 * Point the profile's resolver at {@link #resolver()} and its domain and key at the same values.
 */
public final class Far {
    public final DnsServer dns;
    public final SocksServer socks;
    public final SshServer ssh;

    private Far(DnsServer dns, SocksServer socks, SshServer ssh) {
        this.dns = dns;
        this.socks = socks;
        this.ssh = ssh;
    }

    /** Tunnel to a SOCKS5 far end; user null or empty means no login. */
    public static Far socks(String domain, String key, String user, String pass) throws IOException {
        Internet.start();
        SocksServer s = SocksServer.start(0, user, pass);
        return new Far(DnsServer.start(0, domain, key, "127.0.0.1", s.port()), s, null);
    }

    /** Tunnel to an SSH far end that takes this login. */
    public static Far ssh(String domain, String key, String user, String pass) throws IOException {
        Internet.start();
        SshServer s = SshServer.start(0, user, pass);
        return new Far(DnsServer.start(0, domain, key, "127.0.0.1", s.port()), null, s);
    }

    /** "127.0.0.1:PORT" of the DNS server (UDP and TCP). */
    public String resolver() {
        return "127.0.0.1:" + dns.port();
    }

    public void stop() {
        dns.stop();
        if (socks != null) socks.stop();
        if (ssh != null) ssh.stop();
    }
}
