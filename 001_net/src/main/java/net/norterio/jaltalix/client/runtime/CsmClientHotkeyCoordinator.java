/*
 * Polls each binding in a fixed order every tick and routes its results to the matching
 * CsmClientHotkeyActions call or caller-supplied callback. Every key sits in a while loop that
 * repeats its action for each true result of method_1436, stopping at the first false. Some keys
 * act only when shiftDown is true, and without shift their loops still run and discard each true
 * result. A missing binding, callback or supplier makes that key do nothing rather than fail.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ModelConfig;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.class_304;
import net.minecraft.class_310;

public final class CsmClientHotkeyCoordinator {
    private CsmClientHotkeyCoordinator() {
    }

    public static void tick(
            class_310 client,
            CsmClientHotkeyBindings bindings,
            boolean shiftDown,
            GraphPipelineManager pipeline,
            ModelConfig config,
            Consumer<ModelConfig> configSaver,
            IntSupplier physicsModeSupplier,
            IntConsumer physicsModeSink,
            VmdPlaybackController playbackController,
            Consumer<class_310> rainCaptureAction
    ) {
        // With no bindings record, no key is polled at all this tick.
        if (bindings == null) {
            return;
        }
        // shiftDown is a single value from the caller, so it applies to every result handled
        // during this tick.
        while (consumeClick(bindings.toggleGraphKey())) {
            if (shiftDown) {
                CsmClientHotkeyActions.toggleGraph(client, pipeline);
            }
        }
        while (consumeClick(bindings.toggleModeKey())) {
            CsmClientHotkeyActions.toggleRenderMode(client, config, configSaver);
        }
        while (consumeClick(bindings.shadowDebugKey())) {
            CsmClientHotkeyActions.cycleShadowDebug(client);
        }
        while (consumeClick(bindings.normalDebugKey())) {
            CsmClientHotkeyActions.cycleNormalDebug(client);
        }
        while (consumeClick(bindings.rainDebugKey())) {
            CsmClientHotkeyActions.cycleRainDebug(client);
        }
        // Needs both shift and a non-null rainCaptureAction; otherwise each result is dropped.
        while (consumeClick(bindings.rainCaptureKey())) {
            if (shiftDown && rainCaptureAction != null) {
                rainCaptureAction.accept(client);
            }
        }
        while (consumeClick(bindings.debugWindowKey())) {
            CsmClientHotkeyActions.toggleDebugWindow(client);
        }
        while (consumeClick(bindings.cameraBenchmarkKey())) {
            if (shiftDown) {
                CsmClientHotkeyActions.toggleCameraBenchmark(client, playbackController);
            }
        }
        // shiftDown is passed through instead of gating the call, so this key acts in both states
        // and the callee decides what shift changes.
        while (consumeClick(bindings.resetPhysicsKey())) {
            CsmClientHotkeyActions.handleResetPhysicsOrPerfHud(client, pipeline, shiftDown);
        }
        while (consumeClick(bindings.guiKey())) {
            CsmClientHotkeyActions.openMainScreen(client);
        }
        while (consumeClick(bindings.togglePhysicsModeKey())) {
            // The current mode comes from the supplier, the callee returns the next one and the
            // sink stores it. With either callback missing, results are drained and the mode stays
            // put.
            if (physicsModeSupplier != null && physicsModeSink != null) {
                int next = CsmClientHotkeyActions.cyclePhysicsMode(client, physicsModeSupplier.getAsInt());
                physicsModeSink.accept(next);
            }
        }
        while (consumeClick(bindings.toggleBattleModeKey())) {
            CsmClientHotkeyActions.toggleBattleMode(client, pipeline);
        }
        while (consumeClick(bindings.snapshotRecordKey())) {
            CsmClientHotkeyActions.toggleSnapshotRecording(client);
        }
        while (consumeClick(bindings.snapshotMarkerKey())) {
            CsmClientHotkeyActions.addSnapshotMarker(client, pipeline);
        }
        while (consumeClick(bindings.snapshotExportKey())) {
            CsmClientHotkeyActions.exportSnapshot(client);
        }
        while (consumeClick(bindings.radialMenuKey())) {
            CsmClientHotkeyActions.openOrActivateRadialMenu(client);
        }
    }

    /**
     * A null binding returns false at once, so its loop body never runs.
     */
    private static boolean consumeClick(class_304 keyBinding) {
        return keyBinding != null && keyBinding.method_1436();
    }
}
