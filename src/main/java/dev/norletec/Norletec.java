package dev.norletec;

/**
 * Minimal JNI bridge to the Norletec engine.
 */
public final class Norletec {

    static {
        // Each load is caught separately, so one missing library neither stops the other load nor
        // fails class setup; unbound natives throw on call.
        try {
            System.loadLibrary("norletec");
        } catch (Throwable ignored) {
        }
        try {
            System.loadLibrary("norletec-jni");
        } catch (Throwable ignored) {
        }
    }

    private Norletec() {
    }

    /** Returns the version string (or "unknown" if the native call fails). */
    public static String version() {
        // Throwable also covers the link error raised when no library loaded.
        try {
            return nativeVersion();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Starts the Norletec engine.
     *
     * @param context    Android Context
     * @param tunFd      File descriptor of the TUN interface
     * @param configB64  Engine configuration string
     */
    public static native int nativeStart(Object context, int tunFd, String configB64);

    /** Stops the Norletec engine. */
    public static native void nativeStop();

    /**
     * Reads a counter from the engine.
     * @param id counter identifier
     */
    public static native long nativeCounter(int id);

    /**
     * Calling this directly skips the fallback.
     */
    public static native String nativeVersion();
}
