/*
 * Tracks the active render mode as one index into two parallel arrays. Index 0 is RAW with key
 * "lite", 1 is NPR with "npr" and 2 is PBR with "pbr". The mode can be set by index, by string or
 * by stepping forward. Each actual change clears DebugLog's once-keys and prints the new mode
 * name.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.DebugLog;
import jaltalix.ModelConfig;

public final class CsmRenderModeRuntimeState {
    /**
     * The two arrays must keep the same length and order, since both are read with
     * renderModeIndex.
     */
    private static final String[] RENDER_MODE_NAMES = {"RAW", "NPR", "PBR"};
    private static final String[] RENDER_MODE_KEYS = {"lite", "npr", "pbr"};

    private static volatile int renderModeIndex = 0;

    private CsmRenderModeRuntimeState() {
    }

    public static void toggleRenderMode() {
        setRenderMode(renderModeIndex + 1);
    }

    public static void setRenderMode(String renderMode) {
        // Every normalized value other than "npr" or "pbr" falls through to index 0.
        String normalized = ModelConfig.normalizeRenderMode(renderMode);
        if ("npr".equals(normalized)) {
            setRenderMode(1);
        } else if ("pbr".equals(normalized)) {
            setRenderMode(2);
        } else {
            setRenderMode(0);
        }
    }

    public static void setRenderMode(int modeIndex) {
        // floorMod wraps in both directions: 3 becomes 0 and -1 becomes 2, so toggling from PBR
        // returns to RAW.
        int wrapped = Math.floorMod(modeIndex, RENDER_MODE_NAMES.length);
        // Setting the mode already active returns here, so the once-keys are not cleared and
        // nothing is logged.
        if (renderModeIndex == wrapped) return;
        renderModeIndex = wrapped;
        DebugLog.clearOnceKeys();
        System.out.println("[JaltaLix] Render mode: " + RENDER_MODE_NAMES[renderModeIndex]);
    }

    public static boolean isFullMode() {
        // True for both NPR and PBR.
        return renderModeIndex > 0;
    }

    public static boolean isPbrMode() {
        return renderModeIndex == 2;
    }

    public static int getRenderModeIndex() {
        return renderModeIndex;
    }

    public static String getRenderModeName() {
        return RENDER_MODE_NAMES[renderModeIndex];
    }

    public static String getRenderModeKey() {
        return RENDER_MODE_KEYS[renderModeIndex];
    }
}
