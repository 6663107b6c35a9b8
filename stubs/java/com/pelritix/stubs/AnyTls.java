// Stand-in for the AnyTLS engine (libanytls.so, `-l host:port -s server:port -p password [-sni name] [-insecure]`): a SOCKS5 listener whose connections go to the server over TLS, announced by the password's SHA-256 and the destination.
package com.pelritix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLSocket;

/**
 * Each accepted SOCKS CONNECT opens a TLS session to the server (through Internet.connect),
 * sends SHA-256(password), a zero padding length and the destination address block, then relays.
 * Without -insecure the server certificate is checked as the real engine checks it.
 */
public final class AnyTls {
    public static void main(String[] args) throws Exception {
        String listen = null, server = null, password = "", sni = null;
        boolean insecure = false;
        for (int k = 0; k < args.length; k++) {
            switch (args[k]) {
                case "-l": listen = args[++k]; break;
                case "-s": server = args[++k]; break;
                case "-p": password = args[++k]; break;
                case "-sni": sni = args[++k]; break;
                case "-insecure": insecure = true; break;
                default: break;
            }
        }
        if (listen == null || server == null) {
            System.out.println("error: -l and -s are required");
            System.exit(2);
        }
        int lc = listen.lastIndexOf(':'), sc = server.lastIndexOf(':');
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(listen.substring(0, lc), Integer.parseInt(listen.substring(lc + 1))), 128);
        String host = server.substring(0, sc);
        int port = Integer.parseInt(server.substring(sc + 1));
        String name = sni == null || sni.isEmpty() ? host : sni;
        byte[] auth = Wire.digest("SHA-256", password);
        boolean skipVerify = insecure;
        String target = server;
        System.out.println("[anytls] socks5 listening on " + listen);
        while (true) {
            Socket c = ss.accept();
            Thread w = new Thread(() -> {
                try {
                    Wire.Dest d = Wire.socksAccept(c, false);
                    if (d == null) { c.close(); return; }
                    SSLSocket t;
                    try {
                        t = Wire.tls(Internet.connect(host, port), name, skipVerify);
                    } catch (IOException e) {
                        System.out.println("[anytls] error: dial " + target + ": " + e.getMessage());
                        Wire.socksReply(c.getOutputStream(), 5);
                        c.close();
                        return;
                    }
                    ByteArrayOutputStream h = new ByteArrayOutputStream();
                    h.write(auth, 0, auth.length);
                    h.write(0);
                    h.write(0);
                    byte[] addr = Wire.socksAddr(d);
                    h.write(addr, 0, addr.length);
                    t.getOutputStream().write(h.toByteArray());
                    t.getOutputStream().flush();
                    Wire.socksReply(c.getOutputStream(), 0);
                    Wire.relay(c, c.getInputStream(), c.getOutputStream(), t, t.getInputStream(), t.getOutputStream());
                } catch (IOException e) {
                    Wire.close(c);
                }
            }, "anytls-conn");
            w.setDaemon(true);
            w.start();
        }
    }
}
