/*
 * Runs per-frame client work. beginFrame advances the runtime's render-frame counter, hands it to
 * the current ModelRenderer and then clears that renderer's state. onRenderFrame finalizes render
 * hooks, tracks camera type changes and runs the caller's simulation step only while the graph
 * pipeline is active. It then drives the debug hooks. A detected camera change raises a flag that
 * stays set until consumeCameraSwitchResync reads it, and reset clears both static fields.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelRenderer;

import net.norterio.jaltalix.client.camera.LegacyFirstPersonView;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.class_310;
import net.minecraft.class_5498;

public final class CsmClientFrameCoordinator {
    /**
     * Null until the first onRenderFrame after reset, so that first frame never raises the resync
     * flag.
     */
    private static class_5498 lastObservedCameraType;
    private static boolean pendingCameraSwitchResync;

    private CsmClientFrameCoordinator() {
    }

    public static void beginFrame() {
        ModelRenderer renderer;
        long renderFrame = CsmClientRuntime.advanceRenderFrame();
        if ((renderer = CsmWorldRendererAccess.current()) != null) {
            renderer.updateTime(renderFrame);
            renderer.clearState();
        }
    }

    public static void onRenderFrame(Runnable simulationFrame) {
        CsmClientRenderHooks.tryFinalize();
        class_310 client = class_310.method_1551();
        GraphPipelineManager graphPipeline = CsmClientRuntime.graphPipeline();
        class_5498 currentCameraType = client.field_1690.method_31044();
        // Only a change in the method_31034 value between frames sets the flag, and nothing here
        // clears it. Several changes before a read therefore collapse into one true.
        if (lastObservedCameraType != null && lastObservedCameraType.method_31034() != currentCameraType.method_31034()) {
            pendingCameraSwitchResync = true;
        }
        lastObservedCameraType = currentCameraType;
        // The simulation step is skipped when the pipeline is null or inactive, but renderer
        // preparation and the debug hooks below still run.
        if (graphPipeline != null && graphPipeline.isActive()) {
            simulationFrame.run();
        }
        ModelRenderer renderer;
        if ((renderer = CsmWorldRendererAccess.current()) != null && LegacyFirstPersonView.isFeatureActive(client)) {
            renderer.prepareFrame();
        }
        CsmClientDebugHooks hooks;
        (hooks = CsmClientDebugHooksAccess.hooks()).renderFrame(graphPipeline);
        // Runs after renderFrame, and both calls receive the same pipeline reference, which may be
        // null.
        hooks.flushPendingPipelineActions(graphPipeline);
    }

    public static boolean consumeCameraSwitchResync() {
        // Read-and-clear: true once after a camera switch, then false until another change is
        // seen.
        boolean resynced = pendingCameraSwitchResync;
        pendingCameraSwitchResync = false;
        return resynced;
    }

    public static void reset() {
        lastObservedCameraType = null;
        pendingCameraSwitchResync = false;
    }
}
