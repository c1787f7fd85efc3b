/*
 * Hotkey and radial-menu handlers: each changes some runtime state and reports the outcome through
 * notifyPlayer. notifyPlayer shows a "[JaltaLix] "-prefixed message through method_7353 only when
 * both client and client.field_1724 are non-null. The class keeps no state of its own; state lives
 * in the runtime-state classes, the passed pipeline or controller, and the client. A null pipeline
 * or client usually turns an action into a silent no-op.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.BenchmarkScreen;
import jaltalix.ModelConfig;
import jaltalix.MainScreen;
import jaltalix.ModelRenderer2;
import jaltalix.DfPerfOverlay;
import jaltalix.RadialMenuScreen;
import jaltalix.RadialMenuState;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.norterio.jaltalix.core.playback.CameraBenchmarkTrack;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class CsmClientHotkeyActions {
    private CsmClientHotkeyActions() {
    }

    /**
     * The message reflects the new value: active shows "Animation", inactive "T-pose".
     */
    public static void toggleGraph(class_310 client, GraphPipelineManager pipeline) {
        if (pipeline == null) {
            return;
        }
        boolean next = !pipeline.isActive();
        pipeline.setActive(next);
        notifyPlayer(client, "Graph: " + (next ? "Animation" : "T-pose"));
    }

    /**
     * The global render mode always toggles and the player is always notified. The new key is
     * written into the config and saved only when both config and configSaver are given; otherwise
     * the change is not persisted.
     */
    public static void toggleRenderMode(class_310 client, ModelConfig config, Consumer<ModelConfig> configSaver) {
        CsmRenderModeRuntimeState.toggleRenderMode();
        if (config != null && configSaver != null) {
            config.renderMode = CsmRenderModeRuntimeState.getRenderModeKey();
            configSaver.accept(config);
        }
        notifyPlayer(client, "Render: " + CsmRenderModeRuntimeState.getRenderModeName());
    }

    public static void cycleShadowDebug(class_310 client) {
        CsmRenderDebugRuntimeState.cycleShadowDebug();
        notifyPlayer(client, "Shadow: " + CsmRenderDebugRuntimeState.getShadowDebugName());
    }

    public static void cycleNormalDebug(class_310 client) {
        CsmRenderDebugRuntimeState.cycleNormalDebug();
        notifyPlayer(client, "Normal: " + CsmRenderDebugRuntimeState.getNormalDebugName());
    }

    /**
     * Rain debug is also printed to stdout, so it shows even when there is no player to notify.
     */
    public static void cycleRainDebug(class_310 client) {
        CsmRainRuntimeState.cycleDebugMode();
        String name = CsmRainRuntimeState.getDebugName();
        System.out.println("[JaltaLix] Rain debug: " + name);
        notifyPlayer(client, "Rain: " + name);
    }

    /**
     * Availability is checked before hooks() is called. After toggle, isOpen is read again so the
     * message gives the resulting state.
     */
    public static void toggleDebugWindow(class_310 client) {
        if (!CsmClientDebugHooksAccess.isAvailable()) {
            notifyPlayer(client, "Debug window unavailable");
            return;
        }
        CsmClientDebugHooks hooks;
        (hooks = CsmClientDebugHooksAccess.hooks()).toggle();
        notifyPlayer(client, "Debug: " + (hooks.isOpen() ? "Open" : "Closed"));
    }

    /**
     * When field_1755 is a BenchmarkScreen with a benchmark path, the benchmark is reset and the
     * screen finished. Otherwise, if a last benchmark path exists, that path is played on the
     * player with the renderer left inactive and the screen finished. If no last path exists, the
     * screen stays open. When no BenchmarkScreen is showing, the playback controller handles the
     * toggle if one exists.
     */
    public static void toggleCameraBenchmark(class_310 client, VmdPlaybackController playbackController) {
        if (client == null) {
            return;
        }
        class_437 current;
        if ((current = client.field_1755) instanceof BenchmarkScreen) {
            BenchmarkScreen benchmarkScreen;
            if (CameraBenchmarkTrack.isBenchmarkPath((benchmarkScreen = (BenchmarkScreen)current).benchmarkPath)) {
                BenchmarkScreen.reset();
                benchmarkScreen.finish();
                return;
            }
            Path last;
            if ((last = BenchmarkScreen.lastBenchmarkPath()) != null) {
                ModelRenderer2.instance.clearState();
                ModelRenderer2.instance.playOnPlayer(80, last.toString(), false);
                ModelRenderer2.instance.setActive(false);
                benchmarkScreen.finish();
            }
            return;
        }
        if (playbackController != null) {
            playbackController.toggleDebugCameraBenchmark(client);
        }
    }

    /**
     * Without shift, the perf overlay toggles and the message hints at Shift+F4. With shift,
     * physics is reset through notifyTeleport, but only if a pipeline exists; otherwise nothing
     * happens and no message is shown.
     */
    public static void handleResetPhysicsOrPerfHud(class_310 client, GraphPipelineManager pipeline,
                                                   boolean shiftDown) {
        if (!shiftDown) {
            notifyPlayer(client, "DF Perf HUD: " + (DfPerfOverlay.toggle() ? "On" : "Off") + " (Shift+F4 = physics reset)");
        } else if (pipeline != null) {
            pipeline.notifyTeleport();
            notifyPlayer(client, "Physics reset");
        }
    }

    public static void togglePerfHud(class_310 client) {
        notifyPlayer(client, "DF Perf HUD: " + (DfPerfOverlay.toggle() ? "On" : "Off"));
    }

    /**
     * Opens only when field_1755 is null, so an open screen is never replaced.
     */
    public static void openMainScreen(class_310 client) {
        if (client != null && client.field_1755 == null) {
            client.method_1507(new MainScreen());
        }
    }

    /**
     * A null factory throws NullPointerException, but only after a null client has already
     * returned. Pending engine tasks are cleared and the current screen closed with
     * method_1507(null). The factory runs later through client.execute rather than inside this
     * call.
     */
    public static void openScreenFromRadial(class_310 client, Supplier<? extends class_437> screenFactory) {
        if (client == null) {
            return;
        }
        Supplier<? extends class_437> checkedFactory;
        checkedFactory = Objects.requireNonNull(screenFactory, "screenFactory");
        ModelRenderer2 engine;
        if ((engine = ModelRenderer2.instance) != null) {
            engine.pendingTasks.clear();
        }
        client.method_1507(null);
        client.execute(() -> client.method_1507(checkedFactory.get()));
    }

    public static int cyclePhysicsMode(class_310 client, int currentMode) {
        int next;
        // Two modes: 0 gives 1 and 1 gives 0, and 4 also gives 1. The caller must store the
        // returned value, because nothing is saved here.
        next = (currentMode + 1) % 2;
        notifyPlayer(client, "Physics: " + (next == 0 ? "Pos-only (no accel)" : "Full accel"));
        return next;
    }

    public static void toggleBattleMode(class_310 client, GraphPipelineManager pipeline) {
        if (pipeline == null) {
            return;
        }
        boolean on;
        // toggleBattleMode returns the new state, and that value goes into the message.
        on = pipeline.toggleBattleMode();
        notifyPlayer(client, "Battle: " + (on ? "On" : "Off"));
    }

    public static boolean hasActivePlayerOrGesturePlayback() {
        VmdPlaybackController playbackController;
        // True if a playback controller exists and is active or pending, or if gesture playback is
        // active.
        if ((playbackController = CsmGameplayPlaybackAccess.controller()) != null && playbackController.isPlaybackActiveOrPending()
                || GesturePlaybackRuntime.get().isActive()) {
            return true;
        }
        return false;
    }

    /**
     * Player playback and gesture playback are stopped independently. The message appears only if
     * at least one of them was running.
     */
    public static void stopPlayerAndGesturePlayback(class_310 client) {
        boolean stopped;
        stopped = false;
        VmdPlaybackController playbackController;
        if ((playbackController = CsmGameplayPlaybackAccess.controller()) != null
                && playbackController.isPlaybackActiveOrPending()) {
            playbackController.stop(true);
            stopped = true;
        }
        if (GesturePlaybackRuntime.get().isActive()) {
            GesturePlaybackRuntime.get().stop();
            stopped = true;
        }
        if (stopped) {
            notifyPlayer(client, "Playback stopped");
        }
    }

    /**
     * Each snapshot action needs client and field_1724, and shows whatever message string the
     * debug hooks return.
     */
    public static void toggleSnapshotRecording(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        notifyPlayer(client, CsmClientDebugHooksAccess.hooks().toggleSnapshotRecording());
    }

    public static void addSnapshotMarker(class_310 client, GraphPipelineManager pipeline) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        notifyPlayer(client, CsmClientDebugHooksAccess.hooks()
                .addSnapshotMarker(pipeline, "hotkey-marker"));
    }

    public static void exportSnapshot(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        notifyPlayer(client, CsmClientDebugHooksAccess.hooks().exportSnapshot());
    }

    /**
     * Works as a toggle: an active radial menu is dismissed; otherwise a new one opens, but only
     * when field_1755 is null.
     */
    public static void openOrActivateRadialMenu(class_310 client) {
        if (RadialMenuState.isActive()) {
            RadialMenuState.dismiss();
        } else if (client != null && client.field_1755 == null) {
            client.method_1507(new RadialMenuScreen());
        }
    }

    private static void notifyPlayer(class_310 client, String message) {
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(
                    class_2561.method_43470("[JaltaLix] " + message), true);
        }
    }
}
