package com.pelritix.vpn;

/**
 * Minimal JNI bridge to the WARP engine. The engine reads its settings from AETHER_* environment
 * variables set through {@link #setEnv}.
 */
public final class NativeCore {

    static {
        // A missing library does not fail class setup; unbound natives throw on call.
        try {
            System.loadLibrary("aether");
        } catch (Throwable ignored) {
        }
    }

    private NativeCore() {
    }

    /** True while the engine runs; false when the library is absent. */
    public static boolean isRunning() {
        try {
            return nativeIsRunning();
        } catch (Throwable t) {
            return false;
        }
    }

    /** The engine's recent log lines; empty when the library is absent. */
    public static String lastLog() {
        try {
            String log = nativeLastLog();
            return log == null ? "" : log;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Starts the engine's local proxy.
     *
     * @param configJson engine configuration; settings not in it come from the environment
     * @return 0 on success
     */
    public static native int startProxy(String configJson);

    /** Stops the engine. */
    public static native void stop();

    /** The engine's last error message. */
    public static native String lastError();

    /** Sets one environment variable the engine reads at start. */
    public static native void setEnv(String key, String value);

    /** Removes one environment variable. */
    public static native void clearEnv(String key);

    public static native boolean nativeIsRunning();

    public static native String nativeLastLog();
}
