/*
 * Moves the crosshair and its indicator sprites while method_1736 of class_329 runs, and draws
 * extra HUD overlays after method_1753. A HEAD hook asks LegacyThirdPersonView to prepare a
 * dynamic crosshair state for the frame. The redirects read that state when they draw, and a TAIL
 * hook clears it, so the state only covers one method_1736 call. When no state was prepared, each
 * redirect makes the call it replaced with the original arguments. The method_1753 hook draws the
 * third-person crosshair or resets smoothing, then draws four overlays in a fixed order.
 */
package net.norterio.jaltalix.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import jaltalix.DfPerfOverlay;
import jaltalix.RadialMenuState;
import jaltalix.PlaybackCountdownOverlay;
import jaltalix.RainDebugOverlay;

import net.norterio.jaltalix.client.camera.LegacyThirdPersonView;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiCrosshairMixin {
    /**
     * The class_310 instance the target holds, handed to every LegacyThirdPersonView call and
     * overlay in this mixin.
     */
    @Shadow
    @Final
    private class_310 field_2035;

    @Inject(method = "method_1736", at = @At("HEAD"))
    private void csm$prepareDynamicFirstPersonCrosshair(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        // Runs before any sprite call in method_1736, so the redirects below see the state
        // prepared for this same call.
        LegacyThirdPersonView.prepareFirstPersonDynamicCrosshair(graphics, field_2035);
    }

    @Inject(method = "method_1736", at = @At("TAIL"))
    private void csm$clearDynamicFirstPersonCrosshair(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        // Clears the prepared state at the end, so the redirects never read a state left from an
        // earlier call.
        LegacyThirdPersonView.clearPreparedFirstPersonCrosshair();
    }

    /**
     * Ordinals 0, 1 and 2 pick the first, second and third method_52706 calls in method_1736 by
     * their order there. If that order changes, each redirect moves a different sprite.
     */
    @Redirect(
        method = "method_1736",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V",
            ordinal = 0
        )
    )
    private void csm$redirectDynamicCrosshairSprite(
        class_332 graphics,
        RenderPipeline guiRenderPipeline,
        class_2960 texture,
        int x,
        int y,
        int width,
        int height
    ) {
        LegacyThirdPersonView.DynamicCrosshairState dynamicCrosshair = LegacyThirdPersonView.getPreparedFirstPersonCrosshair();
        if (dynamicCrosshair == null) {
            // No prepared state: draws exactly as the original call would.
            graphics.method_52706(guiRenderPipeline, texture, x, y, width, height);
            return;
        }

        // Uses method_52707, which takes one more argument, the prepared crosshair colour, and
        // places the sprite at crosshairX/crosshairY. Width and height stay as the caller passed
        // them.
        graphics.method_52707(
            guiRenderPipeline,
            texture,
            dynamicCrosshair.crosshairX(),
            dynamicCrosshair.crosshairY(),
            width,
            height,
            dynamicCrosshair.crosshairColor()
        );
    }

    @Redirect(
        method = "method_1736",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V",
            ordinal = 1
        )
    )
    private void csm$redirectDynamicCrosshairFullIndicator(
        class_332 graphics,
        RenderPipeline guiRenderPipeline,
        class_2960 texture,
        int x,
        int y,
        int width,
        int height
    ) {
        LegacyThirdPersonView.DynamicCrosshairState dynamicCrosshair = LegacyThirdPersonView.getPreparedFirstPersonCrosshair();
        if (dynamicCrosshair == null) {
            graphics.method_52706(guiRenderPipeline, texture, x, y, width, height);
            return;
        }

        // Only the position changes: the full indicator is drawn at the prepared
        // indicatorX/indicatorY.
        graphics.method_52706(
            guiRenderPipeline,
            texture,
            dynamicCrosshair.indicatorX(),
            dynamicCrosshair.indicatorY(),
            width,
            height
        );
    }

    @Redirect(
        method = "method_1736",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_52706(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIII)V",
            ordinal = 2
        )
    )
    private void csm$redirectDynamicCrosshairBackgroundIndicator(
        class_332 graphics,
        RenderPipeline guiRenderPipeline,
        class_2960 texture,
        int x,
        int y,
        int width,
        int height
    ) {
        LegacyThirdPersonView.DynamicCrosshairState dynamicCrosshair = LegacyThirdPersonView.getPreparedFirstPersonCrosshair();
        if (dynamicCrosshair == null) {
            graphics.method_52706(guiRenderPipeline, texture, x, y, width, height);
            return;
        }

        // Uses the same indicatorX/indicatorY as the full indicator, so both layers stay aligned.
        graphics.method_52706(
            guiRenderPipeline,
            texture,
            dynamicCrosshair.indicatorX(),
            dynamicCrosshair.indicatorY(),
            width,
            height
        );
    }

    /**
     * Has no ordinal, so every method_70846 call in method_1736 is redirected here.
     */
    @Redirect(
        method = "method_1736",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_70846(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIIIIII)V"
        )
    )
    private void csm$redirectDynamicCrosshairProgressIndicator(
        class_332 graphics,
        RenderPipeline guiRenderPipeline,
        class_2960 texture,
        int deltaX,
        int deltaY,
        int deltaWidth,
        int deltaHeight,
        int u,
        int v,
        int uWidth,
        int vHeight
    ) {
        LegacyThirdPersonView.DynamicCrosshairState dynamicCrosshair = LegacyThirdPersonView.getPreparedFirstPersonCrosshair();
        if (dynamicCrosshair == null) {
            graphics.method_70846(
                guiRenderPipeline,
                texture,
                deltaX,
                deltaY,
                deltaWidth,
                deltaHeight,
                u,
                v,
                uWidth,
                vHeight
            );
            return;
        }

        // The prepared indicatorX/indicatorY take the places of the arguments named u and v.
        // deltaX, deltaY and the remaining sizes pass through unchanged.
        graphics.method_70846(
            guiRenderPipeline,
            texture,
            deltaX,
            deltaY,
            deltaWidth,
            deltaHeight,
            dynamicCrosshair.indicatorX(),
            dynamicCrosshair.indicatorY(),
            uWidth,
            vHeight
        );
    }

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void csm$renderPlaybackCountdownHud(class_332 graphics, class_9779 deltaTracker, CallbackInfo ci) {
        // The third-person crosshair is drawn only when the feature is active and field_1724 and
        // field_1761 on the client are non-null. Otherwise smoothing resets, unless
        // shouldUseFirstPersonDynamicCrosshair returns true.
        if (LegacyThirdPersonView.isFeatureActive(this.field_2035) && this.field_2035.field_1724 != null && this.field_2035.field_1761 != null) {
            LegacyThirdPersonView.renderThirdPersonCrosshair(graphics, this.field_2035);
        } else if (!LegacyThirdPersonView.shouldUseFirstPersonDynamicCrosshair(this.field_2035)) {
            LegacyThirdPersonView.resetCrosshairSmoothing();
        }

        // The overlays are drawn after the crosshair in this order, so a later one is drawn over
        // an earlier one.
        DfPerfOverlay.renderPerfOverlay(graphics, this.field_2035);
        RainDebugOverlay.renderRainDebug(graphics, this.field_2035);
        RadialMenuState.renderRadialMenu(graphics, this.field_2035);
        PlaybackCountdownOverlay.renderPlaybackCountdown(graphics, this.field_2035);
    }
}
