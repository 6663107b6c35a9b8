// Stand-in for the DNS tunnel's far-end SSH server: Apache MINA sshd with a password login and direct-tcpip channels routed like Internet.connect.
package com.pelritix.stubs;

import java.io.IOException;
import java.util.List;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.threads.ThreadUtils;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.forward.TcpForwardingFilter;
import org.apache.sshd.server.forward.TcpipServerChannel;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * An SSH server on 127.0.0.1 that takes one user/password and opens direct-tcpip channels to
 * the address {@link Internet#route} gives for the asked host and port, so nothing leaves
 * this machine.
 */
public final class SshServer {
    private final org.apache.sshd.server.SshServer sshd;

    private SshServer(org.apache.sshd.server.SshServer sshd) {
        this.sshd = sshd;
    }

    /** Starts on 127.0.0.1:port (0 picks one) for the given login. */
    public static SshServer start(int port, String user, String pass) throws IOException {
        org.apache.sshd.server.SshServer s = org.apache.sshd.server.SshServer.setUpDefaultServer();
        s.setHost("127.0.0.1");
        s.setPort(port);
        s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        s.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(pass));
        s.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        s.setChannelFactories(List.of(new Routed()));
        s.start();
        return new SshServer(s);
    }

    public int port() {
        return sshd.getPort();
    }

    public void stop() {
        try { sshd.stop(true); } catch (IOException ignored) {}
    }

    /** direct-tcpip whose target is rewritten to the stand-in internet's address for it. */
    private static final class Routed extends TcpipServerChannel.TcpipFactory {
        Routed() {
            super(TcpForwardingFilter.Type.Direct);
        }

        @Override
        public Channel createChannel(Session session) {
            return new TcpipServerChannel(getType(), ThreadUtils.noClose(getExecutorService())) {
                @Override
                protected OpenFuture doInit(Buffer buffer) {
                    String host = buffer.getString();
                    int port = buffer.getInt();
                    String origHost = buffer.getString();
                    int origPort = buffer.getInt();
                    ByteArrayBuffer b = new ByteArrayBuffer();
                    try {
                        java.net.InetSocketAddress to = Internet.route(host, port);
                        b.putString(to.getAddress().getHostAddress());
                        b.putInt(to.getPort());
                    } catch (IOException e) {
                        b.putString("127.0.0.1"); // an unroutable name fails the open here
                        b.putInt(0);
                    }
                    b.putString(origHost);
                    b.putInt(origPort);
                    return super.doInit(b);
                }
            };
        }
    }
}
