/*
 * Runs the per-tick client updates in a fixed order: radial menu, gesture playback, gameplay VMD
 * playback when a controller is registered, surface tracking, and last the pipeline's
 * completed-tick notification.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.RadialMenuState;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.minecraft.class_310;

public final class CsmClientTickRuntimeCoordinator {

    private CsmClientTickRuntimeCoordinator() {
    }

    public static void tick(class_310 client) {
        RadialMenuState.tick(client);
        GesturePlaybackRuntime.get().tick();

        VmdPlaybackController playback = CsmGameplayPlaybackAccess.controller();
        if (playback != null) {
            playback.tick(client);
        }

        CsmSurfaceRuntimeTracker.tick(client);

        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        // The pipeline is notified only when both it and client.field_1724 are present; the three
        // coordinate getters are narrowed to float.
        if (pipeline != null && client.field_1724 != null) {
            pipeline.onGameTickCompleted(
                    (float) client.field_1724.method_23317(),
                    (float) client.field_1724.method_23318(),
                    (float) client.field_1724.method_23321());
        }
    }
}
