/*
 * Redirects the call to class_490.method_2486 inside class_481.method_2389 so that
 * InventoryGuiPreviewBridge gets the first chance to draw the entity preview. If the bridge
 * reports it did not draw, the original call runs with the arguments unchanged.
 */
package net.norterio.jaltalix.mixin;

import net.norterio.jaltalix.client.runtime.InventoryGuiPreviewBridge;
import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_481;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_481.class)
public class CreativeInventoryRedProbeMixin {

    @Redirect(
            method = "method_2389",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_490;method_2486(Lnet/minecraft/class_332;IIIIIFFFLnet/minecraft/class_1309;)V"
            )
    )
    private void csm$replaceCreativeInventoryPreview(
            class_332 guiGraphics,
            int x,
            int y,
            int scale,
            int mouseX,
            int mouseY,
            float mouseZ,
            float scaleX,
            float scaleY,
            class_1309 entity
    ) {
        // mouseY and mouseZ are not passed to the bridge. A true result means the bridge has drawn
        // the preview, so the original drawing is skipped.
        if (InventoryGuiPreviewBridge.renderAtValidatedLayer(guiGraphics, x, y, scale, mouseX, scaleX, scaleY, entity)) {
            return;
        }
        // Fallback path that forwards every captured argument in its original order.
        class_490.method_2486(guiGraphics, x, y, scale, mouseX, mouseY, mouseZ, scaleX, scaleY, entity);
    }

}
