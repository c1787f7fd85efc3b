/*
 * Hooks the head of class_898.method_3950 while the gameplay playback camera is active. It forces
 * a true result, skipping the original method, for the local player entity and for entities near
 * it. Every other case falls through to the original check.
 */
package net.norterio.jaltalix.mixin;

import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public class EntityRenderDispatcherMixin {

    /**
     * 128 squared, that is 16384, is the threshold compared with the method_5858 value between the
     * entity and the player.
     */
    private static final double FORCED_PLAYBACK_ENTITY_RADIUS_SQR = 128.0d * 128.0d;

    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private <E extends class_1297> void csm$keepPlaybackEntitiesRenderable(
            E entity,
            class_4604 culler,
            double camX,
            double camY,
            double camZ,
            CallbackInfoReturnable<Boolean> cir
    ) {
        class_310 client = class_310.method_1551();
        // Without a client, a player or an entity, there is nothing to compare, so the original
        // method decides.
        if (client == null || client.field_1724 == null || entity == null) {
            return;
        }

        if (!GameplayCameraHooks.isGameplayPlaybackCameraActive()) {
            return;
        }

        // Entities outside the radius are left to the original logic rather than being forced
        // false.
        if (entity == client.field_1724 || entity.method_5858(client.field_1724) <= FORCED_PLAYBACK_ENTITY_RADIUS_SQR) {
            cir.setReturnValue(true);
        }
    }
}
