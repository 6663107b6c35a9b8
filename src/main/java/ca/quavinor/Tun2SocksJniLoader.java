package ca.quavinor;

public class Tun2SocksJniLoader {
    static {
        // Runs once, when the class is first used, so every native method below has its library
        // bound before it is called.
        System.loadLibrary("tun2socks");
    }

    public static native void runTun2Socks(
            int vpnInterfaceFileDescriptor,
            int vpnInterfaceMTU,
            String vpnIpAddress,
            String vpnNetMask,
            String socksServerAddress,
            String udpgwServerAddress,
            String udpgwTransparentDNS,
            int harCaptureMode,
            int apiServerPort);

    static private native void initTun2socksLogger(String loggerClassName, String logLevel);

    static public void initializeLogger(String loggerClass, String logLevel) {
        // JNI class lookup expects slash-separated names, so "a.b.Logger" is passed as
        // "a/b/Logger".
        initTun2socksLogger(loggerClass.replace('.', '/'), logLevel);
    }

    public static native void terminateTun2Socks();
}
