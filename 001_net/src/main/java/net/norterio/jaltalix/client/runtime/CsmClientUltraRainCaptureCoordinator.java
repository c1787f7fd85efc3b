/*
 * Handles a hotkey press by checking the active renderer from CsmClientRuntime and posting a
 * one-line status message through client.field_1724. Nothing is sent when the client or that field
 * is null.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ManagedRenderer;
import jaltalix.ShaderStateView;
import jaltalix.SkinMeshRenderer;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class CsmClientUltraRainCaptureCoordinator {
    private CsmClientUltraRainCaptureCoordinator() {
    }

    public static void handleHotkey(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        ManagedRenderer activeRenderer = CsmClientRuntime.renderer();
        // A SkinMeshRenderer always gets the failed-to-start message and returns early; any other
        // renderer, including null, falls through to the unavailable message.
        if (activeRenderer instanceof SkinMeshRenderer) {
            SkinMeshRenderer renderer = (SkinMeshRenderer)activeRenderer;
            ShaderStateView shaderState = renderer.shaderState;
            ShaderStateView captureState = renderer.shaderState;
            client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Ultra rain capture: failed to start"), true);
            return;
        }
        client.field_1724.method_7353(class_2561.method_43470("[JaltaLix] Ultra rain capture unavailable"), true);
    }
}
