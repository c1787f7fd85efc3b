/*
 * Intercepts input in class_312 while RadialMenuState reports the menu open, and looks up a player
 * for locked first-person input. While the menu is open, method_1612 is cancelled outright. Mouse
 * button events in method_1601 go to RadialMenuState and are cancelled, but only when the client
 * exists and its field_1755 is null. HEAD hooks on method_55793 and method_1606 call the player
 * lookup.
 */
package net.norterio.jaltalix.mixin;

import jaltalix.RadialMenuState;

import net.norterio.jaltalix.client.camera.FirstPersonDebugController;
import net.norterio.jaltalix.client.camera.LegacyFirstPersonView;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseHandlerMixin {
    @Shadow
    @Final
    private class_310 field_1779;

    @Inject(method = "method_1612", at = @At("HEAD"), cancellable = true)
    private void jaltalix$keepReleasedForEquipmentRing(CallbackInfo ci) {
        if (RadialMenuState.isOpen()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void jaltalix$consumeMouseButtonsForEquipmentRing(long windowHandle, class_11910 rawButtonInput, int action, CallbackInfo ci) {
        // Returning here leaves the event to the original handler: the menu is closed, there is no
        // client, or field_1755 is set.
        if (!RadialMenuState.isOpen() || this.field_1779 == null || this.field_1779.field_1755 != null) {
            return;
        }

        // Only the action value is forwarded; rawButtonInput is not read.
        RadialMenuState.onMouseButton(action);
        ci.cancel();
    }

    @Inject(method = "method_55793", at = @At("HEAD"))
    private void csm$lockPlayerViewBeforeConsumers(CallbackInfo ci) {
        csm$getLockedPlayer();
    }

    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true)
    private void csm$overrideMouseDrivenTurn(double timeDelta, CallbackInfo ci) {
        csm$getLockedPlayer();
    }

    /**
     * Returns the client's field_1724 only if it is non-null,
     * LegacyFirstPersonView.isFeatureActive holds and
     * FirstPersonDebugController.isLockedInputEnabled holds. Any failed check gives null.
     */
    private class_746 csm$getLockedPlayer() {
        if (this.field_1779 == null) {
            return null;
        }

        class_746 player = this.field_1779.field_1724;
        if (player == null || !LegacyFirstPersonView.isFeatureActive(this.field_1779) || !FirstPersonDebugController.isLockedInputEnabled(this.field_1779)) {
            return null;
        }

        return player;
    }

    /**
     * Passes the player straight to FirstPersonDebugController.applyLockedRotations.
     */
    private static void csm$applyLockedRotations(class_746 player) {
        FirstPersonDebugController.applyLockedRotations(player);
    }
}
