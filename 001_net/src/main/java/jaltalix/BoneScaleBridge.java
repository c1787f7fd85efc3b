/*
 * Forwards per-bone local-scale writes and bulk reads to DataFlowBridge, calling
 * DataFlowBridge.load() before each. The first UnsatisfiedLinkError from either call sets the
 * shared fallbackLogged flag. From then on, both methods skip native code entirely.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.util.Arrays;

/**
 * Wraps the native bone local-scale calls.
 *
 * <p>If the native library lacks these symbols, the failure is logged once,
 * setting scales becomes a no-op and copied scales are filled with identity.
 */
public final class BoneScaleBridge {

    /**
     * Never cleared here, so it is both the log-once guard and the switch that bypasses native
     * calls; volatile so other threads see it once it is set.
     */
    private static volatile boolean fallbackLogged;

    private BoneScaleBridge() {
    }

    public static void setLocalScale(long bufferAddr, int boneIndex, float sx, float sy, float sz) {
        DataFlowBridge.load();
        if (fallbackLogged) {
            return;
        }
        try {
            DataFlowBridge.dfBoneBufferSetLocalScale(bufferAddr, boneIndex, sx, sy, sz);
        } catch (UnsatisfiedLinkError e) {
            logBridgeUnavailable(e);
        }
    }

    public static void copyLocalScales(long bufferAddr, float[] out, int boneCount) {
        DataFlowBridge.load();
        if (fallbackLogged) {
            fillUnitScale(out, boneCount);
            return;
        }
        try {
            DataFlowBridge.dfBoneBufferCopyLocalScales(bufferAddr, out, boneCount);
        } catch (UnsatisfiedLinkError e) {
            logBridgeUnavailable(e);
            // Fills on the failing call too, so the caller gets unit scales straight away.
            fillUnitScale(out, boneCount);
        }
    }

    private static void logBridgeUnavailable(UnsatisfiedLinkError e) {
        if (!fallbackLogged) {
            fallbackLogged = true;
            System.err.println("[JaltaLix] Native scale bridge symbols are unavailable in df_java_bridge.dll; " +
                    "equipment attachment bone scaling will fall back to unit scale. Cause: " + e.getMessage());
        }
    }

    private static void fillUnitScale(float[] out, int boneCount) {
        if (out == null || boneCount <= 0) {
            return;
        }
        // Three floats per bone, capped by the array length: 4 bones in a 10-float array fill
        // indices 0 to 9, while 2 bones fill only 0 to 5.
        int floatCount = Math.min(out.length, boneCount * 3);
        Arrays.fill(out, 0, floatCount, 1.0f);
    }
}
