/*
 * Holds one global physics mode, always 0 or 1, which starts at 1 and returns to 1 on reset().
 */
package net.norterio.jaltalix.client.runtime;

public final class CsmPhysicsModeRuntimeState {
    private static volatile int mode = 1;

    private CsmPhysicsModeRuntimeState() {
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int value) {
        // Wrap the requested mode into the range 0..1.
        mode = Math.floorMod(value, 2);
    }

    public static void reset() {
        mode = 1;
    }
}
