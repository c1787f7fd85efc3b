/*
 * Holds shared rain debug state: a debug view index into a fixed table of 13 labels and a
 * free-form runtime status string. Both are volatile statics, so a write on one thread is visible
 * to readers on others. isRainEnabled asks the current ModelRenderer2 settings and treats a
 * missing renderer or missing settings as enabled.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelConfig;
import jaltalix.ModelRenderer2;

public final class CsmRainRuntimeState {
    /**
     * Index 0 is "OFF"; valid indices run from 0 to 12.
     */
    private static final String[] DEBUG_NAMES = {
        "OFF",
        "RED: Dots mask",
        "GREEN: Streaks mask",
        "BLUE: Flow Y bands",
        "ORANGE: Anchor X bands",
        "Anchor coord gradient",
        "CYAN: Rivers mask",
        "YELLOW: Puddle mask",
        "MAGENTA: Splash mask",
        "Ultra: Wetness",
        "Ultra: Splash events",
        "Ultra: Rivulet carriers",
        "Ultra: Layer composite"
    };

    private static volatile String runtimeStatus = "Fast";
    private static volatile int debugMode = 0;

    private CsmRainRuntimeState() {
    }

    public static void setRuntimeStatus(String status) {
        // A null or blank status becomes "Fast", so getDebugName never shows an empty status.
        runtimeStatus = (status == null || status.isBlank()) ? "Fast" : status;
    }

    public static String getRuntimeStatus() {
        return runtimeStatus;
    }

    public static void setDebugMode(int mode) {
        // Out-of-range input is clamped rather than wrapped: -3 becomes 0 and 20 becomes 12.
        debugMode = Math.max(0, Math.min(DEBUG_NAMES.length - 1, mode));
    }

    public static int getDebugMode() {
        return debugMode;
    }

    public static void cycleDebugMode() {
        // Wraps from the last index, 12, back to 0 ("OFF").
        debugMode = (debugMode + 1) % DEBUG_NAMES.length;
    }

    public static String getDebugLabel() {
        return DEBUG_NAMES[debugMode];
    }

    public static String getDebugName() {
        return DEBUG_NAMES[debugMode] + " | " + runtimeStatus;
    }

    public static String getRequestedRainQuality() {
        // The result is "fast" when rain is enabled and an empty string otherwise.
        return isRainEnabled() ? "fast" : "";
    }

    public static boolean isRainEnabled() {
        ModelRenderer2 renderer = ModelRenderer2.instance;
        ModelConfig config = renderer != null ? renderer.getSettings() : null;
        // With no renderer or no settings, rain counts as enabled.
        return config == null || config.isRainEnabled();
    }
}
