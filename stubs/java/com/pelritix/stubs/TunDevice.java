// Stand-in for the kernel's TUN device behind VpnService.Builder.establish: a pair of FIFOs, "tunN" (packets from the apps, which the engine reads through the app's fd) and "tunN.rx" (packets the engine writes back to the apps).
package com.pelritix.stubs;

import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One TUN interface. The host side injects the apps' packets ({@link #inject}) and takes the
 * packets written back ({@link #receive}); an engine given the app's fd number opens its side
 * with {@link #attach}. IP packets are delimited by their own length fields.
 */
public final class TunDevice {
    private static final AtomicInteger seq = new AtomicInteger();
    /** The device the latest establish() made. */
    public static volatile TunDevice last;

    public final File tun;
    public final File rx;
    private final RandomAccessFile hostOut;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private TunDevice(File dir) throws IOException {
        int n = seq.getAndIncrement();
        tun = new File(dir, "tun" + n);
        rx = new File(dir, "tun" + n + ".rx");
        mkfifo(tun);
        mkfifo(rx);
        // Read-write opens of a FIFO never wait for the other end.
        hostOut = new RandomAccessFile(tun, "rw");
        RandomAccessFile hostIn = new RandomAccessFile(rx, "rw");
        Thread t = new Thread(() -> {
            try {
                FileChannel ch = hostIn.getChannel();
                byte[] p;
                while ((p = readPacket(ch)) != null) received.add(p);
            } catch (IOException ignored) {
            }
        }, "tun-host-rx");
        t.setDaemon(true);
        t.start();
    }

    private static void mkfifo(File f) throws IOException {
        try {
            if (new ProcessBuilder("mkfifo", "-m", "600", f.getAbsolutePath()).start().waitFor() != 0) throw new IOException("mkfifo failed");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Makes a device and the app's descriptor for it. */
    static ParcelFileDescriptor establish() throws IOException {
        TunDevice d = new TunDevice(Files.createTempDirectory("tun").toFile());
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(d.tun, ParcelFileDescriptor.MODE_READ_WRITE);
        // The descriptor the open above made is the only one yet that names this FIFO.
        int fd = -1;
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File f : fds == null ? new File[0] : fds) {
            try {
                if (Files.readSymbolicLink(f.toPath()).toString().equals(d.tun.getAbsolutePath())) {
                    fd = Integer.parseInt(f.getName());
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        last = d;
        return new Fd(pfd, fd);
    }

    /** The app's descriptor: Robolectric's, with the real fd number. */
    static final class Fd extends ParcelFileDescriptor {
        private final int fd;

        Fd(ParcelFileDescriptor wrapped, int fd) {
            super(wrapped);
            this.fd = fd;
        }

        @Override
        public int getFd() {
            return fd;
        }

        /**
         * The descriptor is closed first; Robolectric's close then ends in libcore's descriptor
         * release, which fails on a JDK that does not open java.io to it. That failure is the
         * host's, not the app's, so it is not passed on.
         */
        @Override
        public void close() throws IOException {
            try {
                super.close();
            } catch (RuntimeException hostOnly) {
            }
        }
    }

    /** Writes one packet from "the apps" into the device. */
    public void inject(byte[] packet) throws IOException {
        synchronized (hostOut) { hostOut.write(packet); }
    }

    /** The next packet the engine wrote back, or null after timeoutMs. */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The engine's side of the device behind the app's fd number. */
    public static Port attach(int fd) throws IOException {
        Path link = Files.readSymbolicLink(Path.of("/proc/self/fd/" + fd));
        FileChannel in = FileChannel.open(Path.of("/proc/self/fd/" + fd), StandardOpenOption.READ, StandardOpenOption.WRITE);
        FileChannel out = FileChannel.open(Path.of(link + ".rx"), StandardOpenOption.READ, StandardOpenOption.WRITE);
        return new Port(in, out);
    }

    /** Reads and writes whole IP packets; close() ends a blocked read. */
    public static final class Port implements java.io.Closeable {
        private final FileChannel in;
        private final FileChannel out;

        Port(FileChannel in, FileChannel out) {
            this.in = in;
            this.out = out;
        }

        /** The next packet, or null once closed. */
        public byte[] read() {
            try {
                return readPacket(in);
            } catch (IOException e) {
                return null;
            }
        }

        public synchronized void write(byte[] packet) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(packet);
            while (b.hasRemaining()) out.write(b);
        }

        @Override
        public void close() {
            try { in.close(); } catch (IOException ignored) {}
            try { out.close(); } catch (IOException ignored) {}
        }
    }

    /** One IPv4 or IPv6 packet from the stream; bytes that start no packet are skipped. */
    static byte[] readPacket(FileChannel ch) throws IOException {
        while (true) {
            byte[] first = readFully(ch, 1);
            if (first == null) return null;
            int version = (first[0] & 0xff) >> 4;
            if (version != 4 && version != 6) continue;
            byte[] head = readFully(ch, version == 4 ? 3 : 5);
            if (head == null) return null;
            int total = version == 4 ? ((head[1] & 0xff) << 8 | (head[2] & 0xff))
                    : 40 + ((head[3] & 0xff) << 8 | (head[4] & 0xff));
            byte[] rest = readFully(ch, total - 1 - head.length);
            if (rest == null) return null;
            ByteArrayOutputStream p = new ByteArrayOutputStream(total);
            p.write(first);
            p.write(head);
            p.write(rest);
            return p.toByteArray();
        }
    }

    private static byte[] readFully(FileChannel ch, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(Math.max(0, n));
        while (b.hasRemaining()) if (ch.read(b) < 0) return null;
        return b.array();
    }
}
