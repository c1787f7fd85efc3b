/*
 * Shuts the client runtime down in a fixed order. Debug hooks are cleaned up, the current model is
 * disposed and playback is stopped while the registered state still exists. Then each listed
 * static holder and registry is reset to its defaults, and finally the native engine handle is
 * destroyed and zeroed.
 */
package net.norterio.jaltalix.client.runtime;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import jaltalix.NativeEngine;
import jaltalix.RendererRegistry;
import jaltalix.ShaderApiHolder;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;

public final class CsmClientShutdownCoordinator {

    private CsmClientShutdownCoordinator() {
    }

    public static void shutdown(VmdPlaybackController vmdPlaybackController) {
        CsmClientDebugHooksAccess.hooks().cleanup();
        // Runs before CsmClientRuntime.reset, because it reads the renderer, pipeline and model
        // from there to dispose them.
        CsmClientModelStateCoordinator.cleanupCurrentModel();
        if (vmdPlaybackController != null) {
            vmdPlaybackController.stop(true);
        }

        CsmClientHotLoadCoordinator.reset();
        CsmClientConfigCoordinator.reset();
        CsmClientRuntime.reset();
        CsmSceneFboProvider.reset();
        CsmLightmapTextureProvider.reset();
        CsmClientRenderHooks.reset();
        CsmClientCoordinatorAccess.reset();
        CsmClientDebugHooksAccess.reset();
        CsmClientModelLifecycleAccess.reset();
        CsmClientFrameCoordinator.reset();
        CsmClientPlayerStateCoordinator.resetTracking();
        CsmPhysicsModeRuntimeState.reset();
        CsmSurfaceRuntimeTracker.reset();
        CsmAvatarRenderAdjuster.reset();
        CsmGameplayPlaybackAccess.reset();
        CsmWorldRendererAccess.reset();
        RendererRegistry.reset();
        ShaderApiHolder.resetShaderApi();

        // Destroys the engine only for a nonzero handle, then zeroes the handle and clears the
        // flag, so a second shutdown skips this block.
        if (NativeEngine.initialized) {
            if (NativeEngine.engineHandle != 0L) {
                DataFlowBridge.dfEngineDestroy(NativeEngine.engineHandle);
                NativeEngine.engineHandle = 0L;
            }
            NativeEngine.initialized = false;
            System.out.println("[JaltaLix] Native engine shut down.");
        }
    }
}
