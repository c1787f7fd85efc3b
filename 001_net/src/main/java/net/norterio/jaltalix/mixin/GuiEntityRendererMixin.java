/*
 * Marks the span of each method_70909 call on class_11235: CsmGuiEntityRenderContext.enter runs at
 * its start and exit runs at its returns. Code reached from inside can then check
 * CsmGuiEntityRenderContext.isActive, as PlayerRendererMixin does to skip its custom path during
 * GUI previews.
 */
package net.norterio.jaltalix.mixin;

import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;
import net.minecraft.class_11235;
import net.minecraft.class_11252;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11235.class)
public class GuiEntityRendererMixin {
    @Inject(method = "method_70909", at = @At("HEAD"))
    private void jaltalix$enterGuiEntityPreview(class_11252 renderState, class_4587 poseStack, CallbackInfo ci) {
        CsmGuiEntityRenderContext.enter();
    }

    /**
     * RETURN matches every return instruction, not just the last one, so exit pairs with enter on
     * each normal exit.
     */
    @Inject(method = "method_70909", at = @At("RETURN"))
    private void jaltalix$exitGuiEntityPreview(class_11252 renderState, class_4587 poseStack, CallbackInfo ci) {
        CsmGuiEntityRenderContext.exit();
    }
}
