/*
 * Client-side Fabric entry point that runs bootstrap first. Only if bootstrap succeeds does it
 * register the reload listener, hotkeys, an end-of-tick handler and a stopping handler. One static
 * VmdPlaybackController is shared by bootstrap, every tick and shutdown. The created hotkey
 * bindings are kept in a static field so the tick handler can read them.
 */
package net.norterio.jaltalix.fabric;

import jaltalix.DebugWindowHooks;
import jaltalix.PhysicsSnapshotController;

import net.norterio.jaltalix.JaltaLix;
import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.client.runtime.CsmClientBootstrapCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientHotkeyBindings;
import net.norterio.jaltalix.client.runtime.CsmClientHotkeyDefaults;
import net.norterio.jaltalix.client.runtime.CsmClientShutdownCoordinator;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3264;

public final class JaltaLixFabricClient implements ClientModInitializer {
    private static final VmdPlaybackController gameplayPlaybackController = new VmdPlaybackController();
    private static CsmClientHotkeyBindings hotkeys;

    @Override
    public final void onInitializeClient() {
        System.out.println("[JaltaLix] Client initializing...");
        JaltaLix.logClientPid("Fabric");
        var loader = FabricLoader.getInstance();
        // Game test mode is whenever Fabric reports a development environment. The flag is passed
        // to bootstrap and createBindings, and it chooses DebugWindowHooks over
        // PhysicsSnapshotController as the factory given to bootstrap.
        boolean isClientGameTest = loader.isDevelopmentEnvironment();

        if (!CsmClientBootstrapCoordinator.bootstrap(
                loader.getConfigDir(),
                loader.getGameDir(),
                gameplayPlaybackController,
                isClientGameTest,
                isClientGameTest ? DebugWindowHooks::new : PhysicsSnapshotController::new
        )) {
            // A failed bootstrap returns before any registration, so no reload hook, hotkey, tick
            // or shutdown handler is ever installed.
            return;
        }

        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new CsmResourceReloadListener());
        System.out.println("[JaltaLix] Resource reload listener registered");

        hotkeys = CsmClientHotkeyDefaults.createBindings(isClientGameTest);
        // Each binding is registered with Fabric here, before the tick handler below starts
        // reading the same bindings object.
        hotkeys.forEach(KeyBindingHelper::registerKeyBinding);

        ClientTickEvents.END_CLIENT_TICK.register(client ->
                CsmClientBootstrapCoordinator.tick(client, hotkeys, gameplayPlaybackController));

        // Shutdown receives the same playback controller that bootstrap and the tick handler used.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            System.out.println("[JaltaLix] Client stopping, cleaning up...");
            CsmClientShutdownCoordinator.shutdown(gameplayPlaybackController);
        });
    }
}
