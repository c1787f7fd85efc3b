/*
 * Wires the client runtime together at startup. bootstrap registers the environment, installs the
 * renderer, shader and resolver implementations, and points each render, coordinator and lifecycle
 * hook at its coordinator method before it starts the native engine. Only after the engine starts
 * does it install debug hooks, attach the camera reset hook, load the config and mark hot loading
 * ready. If the engine fails to start, shutdown runs and bootstrap returns false. tick forwards
 * per-tick work first to the hotkey coordinator and then to the tick runtime coordinator.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.DefaultModelRenderer;
import jaltalix.IrisCompat;
import jaltalix.IrisShaderApi;
import jaltalix.ModelRenderer2;
import jaltalix.NativeEngine;
import jaltalix.RendererRegistry;
import jaltalix.ShaderApiHolder;
import jaltalix.SkinMeshRenderer;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.minecraft.class_310;

public final class CsmClientBootstrapCoordinator {

    private CsmClientBootstrapCoordinator() {
    }

    public static boolean bootstrap(
            Path configDir,
            Path gameDir,
            VmdPlaybackController gameplayPlaybackController
    ) {
        // The factory yields null here, so createDebugHooks returns null and the debug hooks are
        // reset to their no-op set.
        return bootstrap(configDir, gameDir, gameplayPlaybackController, false, () -> null);
    }

    public static boolean bootstrap(
            Path configDir,
            Path gameDir,
            VmdPlaybackController gameplayPlaybackController,
            Supplier<? extends CsmClientDebugHooks> debugHooksFactory
    ) {
        return bootstrap(configDir, gameDir, gameplayPlaybackController, false, debugHooksFactory);
    }

    public static boolean bootstrap(
            Path configDir,
            Path gameDir,
            VmdPlaybackController gameplayPlaybackController,
            boolean devMode,
            Supplier<? extends CsmClientDebugHooks> debugHooksFactory
    ) {
        // Both arguments are checked before any global registration, so a null argument fails
        // before any hook is installed.
        Objects.requireNonNull(gameplayPlaybackController, "gameplayPlaybackController");
        Objects.requireNonNull(debugHooksFactory, "debugHooksFactory");

        // Registered first because later steps, including NativeEngine.init and initializeConfig,
        // read CsmClientEnvironment.gameDir() and configDir().
        CsmClientEnvironment.register(configDir, gameDir, devMode);
        ModelRenderer2.instance = new DefaultModelRenderer();
        RendererRegistry.setFactory(camera -> new SkinMeshRenderer(camera, IrisShaderApi.INSTANCE));
        ShaderApiHolder.setShaderApi(IrisShaderApi.INSTANCE);
        CsmAvatarRenderAdjuster.setAdjuster(CsmClientPlayerStateCoordinator::applyAvatarRenderAdjustments);

        // The resolver captures this controller, so gameplay playback access always returns the
        // instance passed to bootstrap.
        CsmGameplayPlaybackAccess.setResolver(() -> gameplayPlaybackController);
        // The boolean selects the framebuffer: true gives the stage FBO and false gives the
        // preview FBO.
        CsmSceneFboProvider.setResolver(shadow -> shadow ? IrisCompat.findStageFbo() : IrisCompat.findPreviewFbo());
        CsmLightmapTextureProvider.setResolver(IrisCompat::getGameTextureId);

        CsmClientRenderHooks.setBeginFrameHook(CsmClientFrameCoordinator::beginFrame);
        // feedPlayerState is passed into onRenderFrame as a callback rather than called here, so
        // onRenderFrame decides when player state is fed.
        CsmClientRenderHooks.setEndFrameHook(() -> CsmClientFrameCoordinator.onRenderFrame(CsmClientPlayerStateCoordinator::feedPlayerState));
        // CsmClientRuntime.config() is read on each call, so the hook sees whichever config
        // applyRuntimeConfig stored last.
        CsmClientRenderHooks.setTryFinalizeHook(() -> CsmClientHotLoadCoordinator.tryFinalize(CsmClientRuntime.config()));
        CsmClientRenderHooks.setLoadingCheck(CsmClientHotLoadCoordinator::isLoading);
        CsmClientRenderHooks.setShadowPassCheck(IrisCompat::isShadowPassRendering);
        CsmClientRenderHooks.setPlaceholderRenderer(SkinMeshRenderer::renderEquipment);

        CsmClientCoordinatorAccess.setHotLoadModelHook(CsmClientConfigCoordinator::hotLoadModel);
        CsmClientCoordinatorAccess.setSaveConfigHook(CsmClientConfigCoordinator::updateAndSaveConfig);
        CsmClientCoordinatorAccess.setApplyRuntimeConfigHook(CsmClientConfigCoordinator::applyRuntimeConfig);
        CsmClientModelLifecycleAccess.setCleanupCurrentModelHook(CsmClientModelStateCoordinator::cleanupCurrentModel);
        CsmClientModelLifecycleAccess.setPreTickCallback(CsmClientPlayerStateCoordinator::feedPlayerState);
        CsmClientModelLifecycleAccess.setLoadedModelPublisher(CsmClientModelStateCoordinator::publishLoadedModel);

        // All hooks are already in place at this point. On failure, shutdown runs with the
        // controller and bootstrap returns false, skipping debug hooks, config loading and
        // markReady.
        try {
            NativeEngine.init(CsmClientEnvironment.gameDir());
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to initialize native engine: " + e.getMessage());
            e.printStackTrace();
            CsmClientShutdownCoordinator.shutdown(gameplayPlaybackController);
            return false;
        }

        // Both a null factory result and a caught LinkageError lead to reset(), so hooks left by
        // an earlier bootstrap are replaced by the no-op set.
        CsmClientDebugHooks debugHooks = createDebugHooks(debugHooksFactory);
        if (debugHooks != null) {
            CsmClientDebugHooksAccess.setHooks(debugHooks);
        } else {
            CsmClientDebugHooksAccess.reset();
        }

        gameplayPlaybackController.setGameplayCameraResetHook(GameplayCameraHooks::clearLastAppliedGameplayCameraSnapshot);
        CsmClientConfigCoordinator.initializeConfig();
        // Called last, after initializeConfig has applied the config, so hot loading is marked
        // ready only on a fully bootstrapped runtime.
        CsmClientHotLoadCoordinator.markReady();
        return true;
    }

    /**
     * Hotkeys are handled before the tick runtime on each tick, with the current pipeline and
     * config read fresh from CsmClientRuntime.
     */
    public static void tick(class_310 mc, CsmClientHotkeyBindings hotkeys, VmdPlaybackController gameplayPlaybackController) {
        CsmClientHotkeyCoordinator.tick(
                mc,
                hotkeys,
                CsmClientInputHelper.isShiftDown(mc),
                CsmClientRuntime.graphPipeline(),
                CsmClientRuntime.config(),
                CsmClientConfigCoordinator::saveConfig,
                CsmPhysicsModeRuntimeState::getMode,
                CsmPhysicsModeRuntimeState::setMode,
                gameplayPlaybackController,
                CsmClientUltraRainCaptureCoordinator::handleHotkey
        );
        CsmClientTickRuntimeCoordinator.tick(mc);
    }

    /**
     * Only LinkageError is caught, which covers classes missing at runtime; any other exception
     * from the factory propagates out of bootstrap.
     */
    private static CsmClientDebugHooks createDebugHooks(Supplier<? extends CsmClientDebugHooks> debugHooksFactory) {
        try {
            return debugHooksFactory.get();
        } catch (LinkageError e) {
            System.err.println("[JaltaLix] Debug hooks disabled because optional ImGui runtime dependencies are unavailable: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
