/*
 * Takes over the submission of player render states in method_4054 of class_922, so the
 * ModelRenderer from CsmWorldRendererAccess can draw a custom model. Non-player states and calls
 * made inside a GUI entity preview fall through to the original. For other player states in a
 * shadow pass, the method always cancels: either the shadow mode is off, or a draw path did not
 * handle the player. With no renderer but loading in progress, a placeholder box is tried instead.
 */
package net.norterio.jaltalix.mixin;

import jaltalix.ModelConfig;
import jaltalix.ModelRenderer;
import jaltalix.ModelRenderer2;

import net.norterio.jaltalix.client.runtime.CsmAvatarRenderAdjuster;
import net.norterio.jaltalix.client.runtime.CsmClientRenderHooks;
import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;
import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_922.class)
public class PlayerRendererMixin {
    /**
     * 1_000_000_000 nanoseconds is one second.
     */
    private static final long SUBMIT_DIAG_INTERVAL_NANOS = 1_000_000_000L;
    private static final double SUBMIT_DIAG_EPSILON = 0.0001D;
    private static long lastSubmitDiagNanos = 0L;

    @Inject(
        method = "method_4054",
        at = @At("HEAD"),
        cancellable = true
    )
    private void jaltalix$onSubmit(
        class_10042 renderState,
        class_4587 poseStack,
        class_11659 submitNodeCollector,
        class_12075 cameraRenderState,
        CallbackInfo ci
    ) {
        // The pattern match binds playerState. Any other class_10042 subtype returns without
        // cancelling, so the original runs.
        if (!(renderState instanceof class_10055 playerState)) return;

        // Inside a GUI entity preview (set up by GuiEntityRendererMixin) the original method draws
        // the player unchanged.
        if (CsmGuiEntityRenderContext.isActive()) {
            return;
        }

        final boolean shadowPass = CsmClientRenderHooks.isShadowPass();
        if (shadowPass) {
            // With no ModelRenderer2 instance or no config, the mode falls back to "native". Only
            // a normalized "off" cancels at this point.
            final ModelConfig activePreviewConfig = ModelRenderer2.instance != null ? ModelRenderer2.instance.getSettings() : null;
            final String previewShadowMode = activePreviewConfig != null
                ? ModelConfig.normalizeShadowMode(activePreviewConfig.shadowMode)
                : "native";
            if ("off".equals(previewShadowMode)) {
                ci.cancel();
                return;
            }
        }

        CsmClientRenderHooks.tryFinalize();

        final ModelRenderer renderer = CsmWorldRendererAccess.current();
        if (renderer != null) {
            // Copies the pose matrix before the push and the adjustment, so the before and after
            // snapshots stay separate from later stack changes.
            final Matrix4f beforeRawGui = new Matrix4f(poseStack.method_23760().method_23761());
            // The push here and the pop in finally keep CsmAvatarRenderAdjuster's transform from
            // leaking into the caller's poseStack, even if rendering throws.
            poseStack.method_22903();
            try {
                CsmAvatarRenderAdjuster.apply(poseStack, playerState, renderState.field_53446);
                logSubmitChainDiag(playerState, cameraRenderState, renderState.field_53446, beforeRawGui, new Matrix4f(poseStack.method_23760().method_23761()));
                // true means the custom model handled the player, so the original is cancelled. On
                // false the original runs, except in a shadow pass.
                if (renderer.renderLayer(
                    poseStack,
                    cameraRenderState.field_63081,
                    renderState.field_61820,
                    renderState.field_53446,
                    playerState,
                    submitNodeCollector,
                    (class_922) (Object) this,
                    false
                )) {
                    ci.cancel();
                } else if (shadowPass) {
                    ci.cancel();
                }
            } finally {
                poseStack.method_22909();
            }
        } else if (CsmClientRenderHooks.isLoading()) {
            poseStack.method_22903();
            try {
                // Same rule as the renderer path: cancel if the box was drawn, and also cancel on
                // a shadow pass.
                if (CsmClientRenderHooks.renderPlaceholderBox(poseStack, cameraRenderState.field_63081, renderState.field_61820)) {
                    ci.cancel();
                } else if (shadowPass) {
                    ci.cancel();
                }
            } finally {
                poseStack.method_22909();
            }
        } else if (shadowPass) {
            ci.cancel();
        }
    }

    private static void logSubmitChainDiag(
        class_10055 playerState,
        class_12075 cameraRenderState,
        float tickDelta,
        Matrix4f beforeRawGui,
        Matrix4f afterRawGui
    ) {
    }

    /**
     * Builds a call-chain string of at most six frames joined by " <- ", skipping frames whose
     * class is Thread or PlayerRendererMixin. For example, frames A#x:10 then B#y:20 give "A#x:10
     * <- B#y:20".
     */
    private static String formatSubmitStack() {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        final StringBuilder builder = new StringBuilder();
        int appended = 0;
        for (final StackTraceElement entry : stack) {
            final String className = entry.getClassName();
            if (className.equals(Thread.class.getName()) || className.equals(PlayerRendererMixin.class.getName())) {
                continue;
            }
            if (appended > 0) {
                builder.append(" <- ");
            }
            builder.append(className).append("#").append(entry.getMethodName()).append(":").append(entry.getLineNumber());
            appended++;
            if (appended >= 6) {
                break;
            }
        }
        return builder.toString();
    }
}
