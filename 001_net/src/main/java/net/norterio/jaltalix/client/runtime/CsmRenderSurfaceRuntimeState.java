/*
 * Holds the latest dust, wetness and rain exposure levels as volatile static floats.
 * CsmSurfaceRuntimeTracker writes them, and readers on any thread see the latest value.
 */
package net.norterio.jaltalix.client.runtime;

public final class CsmRenderSurfaceRuntimeState {
    private static volatile float dustLevel = 0.0f;
    private static volatile float wetLevel = 0.0f;
    private static volatile float rainExposureLevel = 0.0f;

    private CsmRenderSurfaceRuntimeState() {
    }

    public static void setDustLevel(float level) {
        dustLevel = level;
    }

    public static float getDustLevel() {
        return dustLevel;
    }

    /**
     * The value is stored unclamped, because the tracker writes a negative wet level while
     * submerged.
     */
    public static void setWetLevel(float level) {
        wetLevel = level;
    }

    public static float getWetLevel() {
        return wetLevel;
    }

    public static void setRainExposureLevel(float level) {
        // Negative input is clamped to 0, but there is no upper bound.
        rainExposureLevel = Math.max(0.0f, level);
    }

    public static float getRainExposureLevel() {
        return rainExposureLevel;
    }
}
