// Stand-in for the native clean-up hook of the welvarex liveness SDK (cn.welvarex.liveness), which
// no registry serves: the native library frees its face models there; the stand-in has none, so it
// only runs the Java finalisation the hook triggers.
package cn.welvarex.liveness.cleanup;

public final class NativeCleaner {
    private NativeCleaner() {
    }

    public static void clean() {
        System.runFinalization();
    }
}
