package example;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5498;
import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The game's camera as CameraMixin makes it: it implements the mod's camera access, and each frame its setup ends in
 * GameplayCameraHooks.applyCameraSetup (the mixin's TAIL hook). Vanilla setup: the player's eye, 4 blocks behind in
 * third person.
 */
final class HostCamera extends class_4184 implements GameplayCameraHooks.CameraAccess {
    private static final float EYE_HEIGHT = 1.62f;
    private class_243 position = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);
    private float yRot, xRot;
    private class_1297 entity;

    /** Camera.setup (method_19321) for the client's camera entity, then the mixin's hook. */
    void setup(class_310 client, float partialTick) {
        entity = client.method_1560();
        if (entity == null) return;
        boolean detached = client.field_1690.method_31044() == class_5498.field_26665;
        csm$setRotation(entity.method_36454(), entity.method_36455());
        csm$setPosition(entity.method_23317(), entity.method_23318() + EYE_HEIGHT, entity.method_23321());
        if (detached) position = position.method_1019(class_243.method_1030(xRot, yRot).method_1021(-4));
        GameplayCameraHooks.applyCameraSetup(this, client, entity, detached, false, partialTick);
    }

    String describe() {
        return String.format(java.util.Locale.ROOT, "eye (%.2f, %.2f, %.2f) looking (%.2f, %.2f, %.2f)",
                position.field_1352, position.field_1351, position.field_1350, forwards.x, forwards.y, forwards.z);
    }

    @Override public class_1297 method_19331() { return entity; }
    @Override public class_243 method_71156() { return position; }
    @Override public Quaternionf method_23767() { return new Quaternionf(rotation); }

    @Override public float csm$getEyeHeight() { return EYE_HEIGHT; }
    @Override public float csm$getEyeHeightOld() { return EYE_HEIGHT; }
    @Override public class_243 csm$getPosition() { return position; }
    @Override public Vector3f csm$getForwards() { return forwards; }
    @Override public Vector3f csm$getUp() { return up; }
    @Override public Vector3f csm$getLeft() { return left; }
    @Override public Quaternionf csm$getRotation() { return rotation; }
    @Override public class_1937 csm$getLevel() { return class_310.method_1551().field_1687; }
    @Override public class_1297 csm$getEntity() { return entity; }
    @Override public void csm$setPosition(double x, double y, double z) { position = new class_243(x, y, z); }

    @Override
    public void csm$setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0);
        class_243 look = class_243.method_1030(xRot, yRot);
        forwards.set((float) look.field_1352, (float) look.field_1351, (float) look.field_1350);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    @Override
    public void csm$setAngles(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    @Override
    public void csm$setOrientation(Quaternionf rotation, Vector3f forwards, Vector3f up, Vector3f left, float xRot, float yRot) {
        this.rotation.set(rotation);
        this.forwards.set(forwards);
        this.up.set(up);
        this.left.set(left);
        this.xRot = xRot;
        this.yRot = yRot;
    }
}
