/*
 * Holds the active debug hooks. The fallback is a shared no-op implementation that reports itself
 * closed, does nothing else, and answers snapshot requests with an unavailability message.
 * isAvailable compares by identity against that instance, so it is true only after setHooks
 * installs some other object.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Objects;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientDebugHooksAccess {

    private static final CsmClientDebugHooks NOOP_HOOKS = new CsmClientDebugHooks() {
        @Override
        public void toggle() {
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public String toggleSnapshotRecording() {
            return "Debug window unavailable";
        }

        @Override
        public String addSnapshotMarker(GraphPipelineManager pipeline, String modelPath) {
            return "Debug window unavailable";
        }

        @Override
        public String exportSnapshot() {
            return "Debug window unavailable";
        }

        @Override
        public void renderFrame(GraphPipelineManager pipeline) {
        }

        @Override
        public void flushPendingPipelineActions(GraphPipelineManager pipeline) {
        }

        @Override
        public void cleanup() {
        }
    };

    private static volatile CsmClientDebugHooks hooks = NOOP_HOOKS;

    private CsmClientDebugHooksAccess() {
    }

    /**
     * Null is rejected; call reset, not setHooks(null), to restore the no-op hooks.
     */
    public static void setHooks(CsmClientDebugHooks hooks) {
        CsmClientDebugHooksAccess.hooks = Objects.requireNonNull(hooks);
    }

    public static CsmClientDebugHooks hooks() {
        return hooks;
    }

    public static boolean isAvailable() {
        return hooks != NOOP_HOOKS;
    }

    public static void reset() {
        hooks = NOOP_HOOKS;
    }
}
