/*
 * Gives LegacyFirstPersonView a chance to draw the first-person model at the start of method_22976
 * of class_759, and cancels the original when it reports that it drew.
 */
package net.norterio.jaltalix.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.norterio.jaltalix.client.camera.LegacyFirstPersonView;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.joml.Matrix4fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public class ItemInHandRendererMixin {
    @Inject(method = "method_22976", at = @At("HEAD"), cancellable = true)
    private void csm$renderLegacyFirstPersonModel(
        float delta,
        class_4587 poseStack,
        class_11659 bufferSource,
        class_746 player,
        int packedLight,
        CallbackInfo ci
    ) {
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // Pushes the global model-view stack and resets it to identity, so the legacy model gets
        // only poseStack's transform. The finally pop restores the earlier matrix whether the
        // render returns true, returns false or throws.
        modelViewStack.pushMatrix();
        modelViewStack.identity();
        try {
            if (LegacyFirstPersonView.renderFirstPersonModel(poseStack, bufferSource, delta, player, packedLight)) {
                // Cancelling at HEAD skips the whole original method for this call.
                ci.cancel();
            }
        } finally {
            modelViewStack.popMatrix();
        }
    }
}
