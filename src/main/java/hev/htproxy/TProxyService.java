package hev.htproxy;

public final class TProxyService {

    static {
        // Load errors are swallowed, so the class still loads; native calls then throw on first
        // use.
        try {
            System.loadLibrary("hev-socks5-tunnel");
        } catch (Throwable ignored) {
        }
    }

    private TProxyService() {
    }

    public static native boolean TProxyStartService(String configPath, int fd);

    public static native boolean TProxyStopService();

    public static native boolean TProxyIsRunning();

    public static native long[] TProxyGetStats();
}
