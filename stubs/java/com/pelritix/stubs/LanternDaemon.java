// Stand-in for the Lantern daemon (liblantern.so, launched by LanternManager): reads -socksaddr, -configdir and -proxy, writes its proxy list and log into the config dir, serves SOCKS5 and relays through Internet.connect.
package com.pelritix.stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** {@code liblantern.so -headless -socksaddr HOST:PORT -configdir DIR [-proxy TAG]}. */
public final class LanternDaemon {
    /** The proxies this daemon offers; each reaches the stand-in internet its own way out. */
    private static final List<String> PROXIES = Arrays.asList("fp-https-1", "fp-shadowsocks-2", "fp-wss-3");

    private LanternDaemon() {}

    public static void main(String[] args) throws Exception {
        String socks = null, dir = ".", proxy = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-socksaddr")) socks = args[++i];
            else if (args[i].equals("-configdir")) dir = args[++i];
            else if (args[i].equals("-proxy")) proxy = args[++i];
        }
        if (socks == null) {
            System.out.println("fatal: -socksaddr is required");
            System.exit(2);
        }
        File config = new File(dir);
        config.mkdirs();
        StringBuilder yaml = new StringBuilder("proxies:\n");
        for (String p : PROXIES) yaml.append("  ").append(p).append(":\n    protocol: ").append(p.split("-")[1]).append('\n');
        Files.write(new File(config, "proxies.yaml").toPath(), yaml.toString().getBytes(StandardCharsets.UTF_8));
        if (proxy != null && !PROXIES.contains(proxy)) {
            log(config, "fatal: no proxy named " + proxy);
            System.exit(3);
        }
        String using = proxy != null ? proxy : PROXIES.get(0);
        int c = socks.lastIndexOf(':');
        MiniSocks.serve(socks.substring(0, c), Integer.parseInt(socks.substring(c + 1)), Internet::connect, null, "lantern-socks");
        log(config, "SOCKS5 proxy listening at " + socks + " using " + using);
        Thread.currentThread().join();
    }

    private static void log(File dir, String line) throws IOException {
        System.out.println(line);
        System.out.flush();
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "lantern.log"), true))) { w.println(line); }
    }
}
