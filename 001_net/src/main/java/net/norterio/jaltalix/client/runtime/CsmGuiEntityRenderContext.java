/*
 * Tracks, per thread, how deeply GUI entity rendering is nested, so isActive() reports whether any
 * enter() is still unmatched.
 */
package net.norterio.jaltalix.client.runtime;

public final class CsmGuiEntityRenderContext {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private CsmGuiEntityRenderContext() {
    }

    public static void enter() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void exit() {
        int remaining = DEPTH.get() - 1;
        // Removing at zero frees the thread's slot, and an extra exit() lands here rather than
        // driving the depth negative.
        if (remaining <= 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(remaining);
        }
    }

    public static boolean isActive() {
        return DEPTH.get() > 0;
    }
}
