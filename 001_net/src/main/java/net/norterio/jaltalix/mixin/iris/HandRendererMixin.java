/*
 * Widens the Iris hand-renderer check so that the hand pass can also run while the legacy
 * first-person view feature is active, by OR-ing the original result with an extra test.
 */
package net.norterio.jaltalix.mixin.iris;

import net.norterio.jaltalix.client.camera.LegacyFirstPersonView;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.irisshaders.iris.pathways.HandRenderer")
public abstract class HandRendererMixin {

    /**
     * Injecting at RETURN keeps the original decision, so this can only turn a false result into
     * true and never disables rendering.
     */
    @Inject(method = "canRender", at = @At("RETURN"), cancellable = true, remap = false)
    private void csm$allowLegacyFirstPersonBodyInF1(class_4184 camera, class_757 gameRenderer, CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(cir.getReturnValueZ() || csm$shouldForceRender(camera, gameRenderer));
    }

    private boolean csm$shouldForceRender(class_4184 camera, class_757 gameRenderer) {
        class_310 minecraft = class_310.method_1551();
        // An inactive feature or a null argument leaves the original result unchanged.
        if (!LegacyFirstPersonView.isFeatureActive(minecraft) || camera == null || gameRenderer == null) {
            return false;
        }

        // Forces rendering only when the passed renderer is the client's own and the camera's
        // entity is the one held in field_1724.
        return minecraft.field_1773 == gameRenderer && camera.method_19331() == minecraft.field_1724;
    }
}
