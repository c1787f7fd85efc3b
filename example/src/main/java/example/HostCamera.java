package example;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.norterio.jaltalix.mixin.CameraMixin;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The game's camera, to which the host applies CameraMixin (Mixins.apply): its state is in the fields the mixin
 * shadows, and each frame its setup ends in the mixin's TAIL hook. Vanilla setup: the player's eye, 4 blocks behind
 * in third person.
 */
public class HostCamera extends class_4184 {
    private static final float EYE_HEIGHT = 1.62f;
    /** Eye height now and last tick; position; forwards, up, left; rotation; pitch and yaw; level; entity. */
    protected float field_18721 = EYE_HEIGHT, field_18722 = EYE_HEIGHT;
    protected class_243 field_18712 = class_243.field_1353;
    protected Vector3f field_18714 = new Vector3f(0, 0, 1), field_18715 = new Vector3f(0, 1, 0), field_18716 = new Vector3f(1, 0, 0);
    protected Quaternionf field_21518 = new Quaternionf();
    protected float field_18717, field_18718;
    protected class_1937 field_18710;
    protected class_1297 field_18711;
    /** Where the game's own setup put the eye, before the mod's hook. */
    private class_243 gamePosition = class_243.field_1353;

    /** The camera with CameraMixin applied. */
    static HostCamera create() {
        return Mixins.apply(CameraMixin.class, HostCamera.class);
    }

    /** Camera.setup (method_19321) for the client's camera entity, then the mixin's hook. */
    void setup(class_310 client, float partialTick) {
        field_18711 = client.method_1560();
        field_18710 = client.field_1687;
        // Without a camera entity nothing else runs, not even the hook, and gamePosition keeps its
        // last value.
        if (field_18711 == null) return;
        boolean detached = client.field_1690.method_31044() == class_5498.field_26665;
        // The rotation comes first because the third-person offset below reads field_18717 and
        // field_18718.
        method_19325(field_18711.method_36454(), field_18711.method_36455());
        method_19327(field_18711.method_23317(), field_18711.method_23318() + EYE_HEIGHT, field_18711.method_23321());
        // Moves 4 blocks behind along the look from (pitch, yaw), the argument order method_19325
        // also uses.
        if (detached) field_18712 = field_18712.method_1019(class_243.method_1030(field_18717, field_18718).method_1021(-4));
        // Recorded after the game's setup and before the hook, so movedByMod sees only what the
        // hook changed.
        gamePosition = field_18712;
        // Mixin's CallbackInfo takes the target method name and a cancellable flag, here false.
        Mixins.hook(this, "csm$applyLegacyThirdPersonSkew", field_18710, field_18711, detached, false, partialTick, new CallbackInfo("method_19321", false));
    }

    /** The mod moved the eye away from where the game's setup put it. */
    boolean movedByMod() {
        // The 1e-6 tolerance lets a hook that leaves the eye in place read as not moved.
        return field_18712.method_1025(gamePosition) > 1e-6;
    }

    /** How far the eye is from the player's eyes. */
    double distanceFromEyes() {
        // Returns 0 without an entity. It uses the same eye point as setup.
        return field_18711 == null ? 0 : field_18712.method_1020(new class_243(field_18711.method_23317(), field_18711.method_23318() + EYE_HEIGHT, field_18711.method_23321())).method_1033();
    }

    String describe() {
        return String.format(java.util.Locale.ROOT, "eye (%.2f, %.2f, %.2f) looking (%.2f, %.2f, %.2f)",
                field_18712.field_1352, field_18712.field_1351, field_18712.field_1350, field_18714.x, field_18714.y, field_18714.z);
    }

    @Override public class_1297 method_19331() { return field_18711; }
    @Override public class_243 method_71156() { return field_18712; }
    /**
     * Returns a copy, so changing it leaves field_21518 as it is.
     */
    @Override public Quaternionf method_23767() { return new Quaternionf(field_21518); }

    /** setRotation: yaw and pitch, and the rotation and axes from them. */
    protected void method_19325(float yRot, float xRot) {
        // field_18717 holds the pitch and field_18718 the yaw, the order method_1030 takes them
        // in.
        field_18717 = xRot;
        field_18718 = yRot;
        // The up and left axes below come from this rotation, so it is set first.
        field_21518.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
        class_243 look = class_243.method_1030(xRot, yRot);
        field_18714.set((float) look.field_1352, (float) look.field_1351, (float) look.field_1350);
        field_18715.set(0, 1, 0).rotate(field_21518);
        field_18716.set(1, 0, 0).rotate(field_21518);
    }

    /** setPosition. */
    protected void method_19327(double x, double y, double z) {
        field_18712 = new class_243(x, y, z);
    }
}
