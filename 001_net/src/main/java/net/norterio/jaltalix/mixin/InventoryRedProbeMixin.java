/*
 * Lets InventoryGuiPreviewBridge take over the entity preview that method_2389 of class_490 draws
 * through the static method_2486. The bridge gets the bounds, the mouse position and the entity.
 * If it returns true the original draw is skipped; otherwise method_2486 runs with all of its
 * original arguments.
 */
package net.norterio.jaltalix.mixin;

import net.norterio.jaltalix.client.runtime.InventoryGuiPreviewBridge;
import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_490.class)
public class InventoryRedProbeMixin {
    @Redirect(
        method = "method_2389",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_490;method_2486(Lnet/minecraft/class_332;IIIIIFFFLnet/minecraft/class_1309;)V"
        )
    )
    private void csm$replaceInventoryPreview(
        class_332 guiGraphics,
        int minX,
        int minY,
        int maxX,
        int maxY,
        int modelSize,
        float fullness,
        float mouseX,
        float mouseY,
        class_1309 entity
    ) {
        // modelSize and fullness are not passed to the bridge; only the fallback call below uses
        // them.
        if (InventoryGuiPreviewBridge.renderAtValidatedLayer(
            guiGraphics,
            minX,
            minY,
            maxX,
            maxY,
            mouseX,
            mouseY,
            entity
        )) {
            return;
        }

        class_490.method_2486(guiGraphics, minX, minY, maxX, maxY, modelSize, fullness, mouseX, mouseY, entity);
    }
}
