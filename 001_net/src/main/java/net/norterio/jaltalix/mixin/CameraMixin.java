/*
 * Mixes into the target class so a hook can read and rewrite its state after its setup method
 * runs. The injected method passes the setup arguments to GameplayCameraHooks.applyCameraSetup
 * along with this instance, which the hook sees through the CameraAccess interface. The getters
 * hand out the target's own fields. The setters either call the target's shadowed methods or write
 * its fields directly, so every change lands on the live instance.
 */
package net.norterio.jaltalix.mixin;

import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin implements GameplayCameraHooks.CameraAccess {
    @Shadow
    private float field_18721;
    @Shadow
    private float field_18722;
    @Shadow
    private class_243 field_18712;
    @Shadow
    private Vector3f field_18714;
    @Shadow
    private Vector3f field_18715;
    @Shadow
    private Vector3f field_18716;
    @Shadow
    private Quaternionf field_21518;
    @Shadow
    private float field_18717;
    @Shadow
    private float field_18718;
    @Shadow
    private class_1937 field_18710;
    @Shadow
    private class_1297 field_18711;

    @Shadow
    protected abstract void method_19325(float yRot, float xRot);

    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    /**
     * Injecting at TAIL makes the hook run after method_19321 has finished its own assignments, so
     * whatever the hook writes is what stays in place for that call.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void csm$applyLegacyThirdPersonSkew(
            class_1937 level,
            class_1297 entity,
            boolean detached,
            boolean thirdPersonReverse,
            float partialTick,
            CallbackInfo ci
    ) {
        GameplayCameraHooks.applyCameraSetup(this, class_310.method_1551(), entity, detached, thirdPersonReverse, partialTick);
    }

    @Override
    public float csm$getEyeHeight() {
        return field_18721;
    }

    @Override
    public float csm$getEyeHeightOld() {
        return field_18722;
    }

    @Override
    public class_243 csm$getPosition() {
        return field_18712;
    }

    /**
     * Returns the live vector rather than a copy, so a caller that mutates it changes the target's
     * state directly; the same holds for the other vector and quaternion getters.
     */
    @Override
    public Vector3f csm$getForwards() {
        return field_18714;
    }

    @Override
    public Vector3f csm$getUp() {
        return field_18715;
    }

    @Override
    public Vector3f csm$getLeft() {
        return field_18716;
    }

    @Override
    public Quaternionf csm$getRotation() {
        return field_21518;
    }

    @Override
    public class_1937 csm$getLevel() {
        return field_18710;
    }

    @Override
    public class_1297 csm$getEntity() {
        return field_18711;
    }

    @Override
    public void csm$setPosition(double x, double y, double z) {
        method_19327(x, y, z);
    }

    @Override
    public void csm$setRotation(float yRot, float xRot) {
        method_19325(yRot, xRot);
    }

    /**
     * Only these two angle fields change; the quaternion and direction vectors are left as they
     * are, whereas csm$setRotation goes through method_19325 instead.
     */
    @Override
    public void csm$setAngles(float yRot, float xRot) {
        field_18717 = xRot;
        field_18718 = yRot;
    }

    /**
     * Copies each value into the existing objects with set instead of swapping the references, so
     * objects already obtained from the getters keep showing the updated state.
     */
    @Override
    public void csm$setOrientation(Quaternionf rotation, Vector3f forwards, Vector3f up, Vector3f left, float yRot, float xRot) {
        field_21518.set(rotation);
        field_18714.set(forwards);
        field_18715.set(up);
        field_18716.set(left);
        field_18718 = yRot;
        field_18717 = xRot;
    }
}
