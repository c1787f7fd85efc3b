/*
 * Adjusts the render camera during each setup call by running four stages in a fixed order, and a
 * later stage may overwrite the position and orientation set by an earlier one. The stages move
 * the eye to a position from LegacyFirstPersonView, push a third-person camera sideways with
 * block-collision probing, aim the camera at an eye/center pair sampled from the playback
 * controller, or build a fixed eye/center pair behind a sleeping player. The last two stages both
 * go through applySampledCameraState. It turns eye, center and up into an orthonormal basis, a
 * quaternion and yaw/pitch, writes them through CameraAccess, and stores a serial-numbered
 * snapshot that other code can read or clear. Each application also tests whether the camera faces
 * away from its target and prints diagnostic lines at most about once per second, using one shared
 * timestamp.
 */
package net.norterio.jaltalix.client.camera;

import java.util.Locale;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.client.runtime.CsmGameplayPlaybackAccess;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4050;
import net.minecraft.class_5498;
import net.minecraft.class_746;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GameplayCameraHooks {
    /**
     * One second in nanoseconds; isCameraDiagDue compares the time since the last final-diag print
     * against this value.
     */
    private static final long CAMERA_DIAG_INTERVAL_NANOS = 1_000_000_000L;
    private static final float SLEEP_CAMERA_VERTICAL_OFFSET = 1.0f;
    private static final float SLEEP_CAMERA_BACK_DISTANCE = 2.3f;
    private static final float SLEEP_CAMERA_TARGET_VERTICAL_OFFSET = 0.35f;
    private static final float SLEEP_CAMERA_TARGET_FORWARD_OFFSET = 0.15f;

    /**
     * Zero means no final diag has printed yet, and isCameraDiagDue treats that as due. Only
     * logFinalCameraDiag writes this field.
     */
    private static long lastFinalCameraDiagNanos = 0L;
    /**
     * Pre-incremented on each application, so the first snapshot carries serial 1 and serials keep
     * rising until the process ends.
     */
    private static long gameplayCameraApplySerial = 0L;
    /**
     * Set by applySampledCameraState and set to null whenever the playback stage does not apply.
     * Null means no camera was applied for the current setup.
     */
    private static AppliedGameplayCameraSnapshot lastAppliedGameplayCameraSnapshot;

    /**
     * eye holds the camera position read back after it was written, not the sampled eye, while
     * center is the sampled target. partialTick is the value the camera was built for.
     */
    public record AppliedGameplayCameraSnapshot(long serial,
                                                class_243 eye,
                                                class_243 center,
                                                Quaternionf rotation,
                                                float partialTick) {
    }

    /**
     * Read and write hooks into the camera object. The stages here read eye heights, position,
     * level and entity through them, and write position, angles or a full orientation.
     */
    public interface CameraAccess {
        float csm$getEyeHeight();

        float csm$getEyeHeightOld();

        class_243 csm$getPosition();

        Vector3f csm$getForwards();

        Vector3f csm$getUp();

        Vector3f csm$getLeft();

        Quaternionf csm$getRotation();

        class_1937 csm$getLevel();

        class_1297 csm$getEntity();

        void csm$setPosition(double x, double y, double z);

        void csm$setRotation(float yRot, float xRot);

        void csm$setAngles(float yaw, float pitch);

        /**
         * applySampledCameraState passes a quaternion, three basis vectors and yaw/pitch that are
         * all derived from the same forward direction.
         */
        void csm$setOrientation(Quaternionf rotation, Vector3f forwards, Vector3f up, Vector3f left, float yRot, float xRot);
    }

    private GameplayCameraHooks() {
    }

    /**
     * The order matters: the sleep stage runs after the playback stage, so when both apply the
     * sleep camera replaces the playback camera and its snapshot. The skew stage reads the
     * position written by the stage before it.
     */
    public static void applyCameraSetup(CameraAccess access, class_310 client, class_1297 entity, boolean detached, boolean inverseView, float partialTicks) {
        applyFirstPersonBoneView(access, client, entity, detached, partialTicks);
        applyLegacyThirdPersonSkew(access, client, entity, detached, inverseView, partialTicks);
        applyGameplayPlaybackCamera(access, client, entity, detached, inverseView, partialTicks);
        applySleepThirdPersonCamera(access, client, entity, detached, inverseView, partialTicks);
    }

    /**
     * Checks only the controller's own flag, without the view, detached or entity checks that
     * shouldApplyGameplayPlaybackView adds.
     */
    public static boolean isGameplayPlaybackCameraActive() {
        VmdPlaybackController controller = CsmGameplayPlaybackAccess.controller();
        return controller != null && controller.isGameplayCameraPlaybackActive();
    }

    /**
     * Returns null when the view does not qualify, when no controller exists, or when the
     * controller's value is null, NaN or infinite. Only a finite number of degrees is passed on.
     */
    public static Float resolveGameplayPlaybackFov(class_310 client, class_1297 entity, float partialTicks) {
        if (!shouldApplyGameplayPlaybackView(client, entity)) {
            return null;
        }
        VmdPlaybackController controller = CsmGameplayPlaybackAccess.controller();
        if (controller == null) {
            return null;
        }
        Float fovDegrees = controller.getPerspectiveFovDegrees(entity, partialTicks);
        return (fovDegrees == null || !Float.isFinite(fovDegrees)) ? null : fovDegrees;
    }

    /**
     * Same gating as the FOV lookup. After that, the controller's matrix, which may itself be
     * null, is returned unchanged.
     */
    public static Matrix4f resolveGameplayPlaybackProjection(class_310 client, class_1297 entity, float partialTicks) {
        if (!shouldApplyGameplayPlaybackView(client, entity)) {
            return null;
        }
        VmdPlaybackController controller = CsmGameplayPlaybackAccess.controller();
        if (controller == null) {
            return null;
        }
        return controller.getOrthographicProjectionMatrix(client, entity, partialTicks);
    }

    /**
     * False for a null client or null field_1690. Otherwise it needs method_31044() to equal
     * class_5498.field_26665 and the entity to be the same object as client.field_1724.
     */
    public static boolean shouldApplyGameplayPlaybackView(class_310 client, class_1297 entity) {
        return client != null
                && client.field_1690 != null
                && client.field_1690.method_31044() == class_5498.field_26665
                && entity == client.field_1724;
    }

    /**
     * Reads the field once into a local, so a concurrent clear cannot turn it null between the
     * check and the copy.
     */
    public static AppliedGameplayCameraSnapshot getLastAppliedGameplayCameraSnapshot() {
        AppliedGameplayCameraSnapshot snapshot = lastAppliedGameplayCameraSnapshot;
        if (snapshot == null) {
            return null;
        }
        // The rotation is copied because Quaternionf is mutable, so callers cannot change the
        // stored snapshot through it. The other components are passed on as stored.
        return new AppliedGameplayCameraSnapshot(
                snapshot.serial(),
                snapshot.eye(),
                snapshot.center(),
                new Quaternionf(snapshot.rotation()),
                snapshot.partialTick());
    }

    public static void clearLastAppliedGameplayCameraSnapshot() {
        lastAppliedGameplayCameraSnapshot = null;
    }

    /**
     * Only moves the camera position. Rotation is left alone, and a null position from
     * resolveCameraPosition leaves the camera unchanged.
     */
    private static void applyFirstPersonBoneView(
            CameraAccess access,
            class_310 client,
            class_1297 entity,
            boolean detached,
            float partialTicks) {
        if (!LegacyFirstPersonView.shouldApplyCameraBoneView(client, entity, detached)) {
            return;
        }
        if (!(entity instanceof class_746 player)) {
            return;
        }
        class_243 cameraPos = LegacyFirstPersonView.resolveCameraPosition(player, partialTicks);
        if (cameraPos != null) {
            access.csm$setPosition(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350);
        }
    }

    /**
     * Writes a base position and rotation first, then moves the camera by a collision-limited
     * offset along the view direction plus a sideways skew.
     */
    private static void applyLegacyThirdPersonSkew(
            CameraAccess access,
            class_310 client,
            class_1297 entity,
            boolean detached,
            boolean inverseView,
            float partialTicks) {
        if (!LegacyThirdPersonView.shouldApplyCameraSkew(client, entity, detached, inverseView)) {
            return;
        }
        float yaw = entity.method_5705(partialTicks);
        float pitch = entity.method_5695(partialTicks);
        double baseX = class_3532.method_16436(partialTicks, entity.field_6014, entity.method_23317());
        double baseY = class_3532.method_16436(partialTicks, entity.field_6036, entity.method_23318())
                + class_3532.method_16439(partialTicks, access.csm$getEyeHeightOld(), access.csm$getEyeHeight());
        double baseZ = class_3532.method_16436(partialTicks, entity.field_5969, entity.method_23321());
        // The base position must be written before getMaxZoom runs, because getMaxZoom probes from
        // access.csm$getPosition(). Otherwise the rays would start wherever an earlier stage left
        // the camera.
        access.csm$setPosition(baseX, baseY, baseZ);
        access.csm$setRotation(yaw, pitch);

        float baseDistance = LegacyThirdPersonView.resolveBaseCameraDistance(entity) * LegacyThirdPersonView.getCameraDistanceScale();
        class_243 baseOffset = class_243.method_1030(pitch, yaw).method_1021(-1.0D);
        // Shortens the distance to the nearest block hit along the backward view direction. A null
        // level or entity gives 0, which puts the camera at the base position.
        float mainDistance = getMaxZoom(access, baseDistance, baseOffset);
        class_243 mainOffset = baseOffset.method_1021((double) mainDistance);
        // With a rotation of 0 degrees, the rotated horizontal term equals leftOffset, so the two
        // cancel and skewOffset becomes mainOffset.
        class_243 leftOffset = class_243.method_1030(0.0F, yaw).method_1021(-mainDistance);
        // Shift the camera sideways by the difference between the rotated and the unrotated horizontal offsets
        class_243 skewOffset = mainOffset
                .method_1019(class_243.method_1030(0.0F, yaw + LegacyThirdPersonView.getCameraRotationDeg()).method_1021(-mainDistance))
                .method_1020(leftOffset);
        // A near-zero skew is not normalized or probed. It becomes the zero offset, and the camera
        // stays at the base position.
        float skewDistance = (float) skewOffset.method_1033();
        if (skewDistance > 1.0E-4f) {
            class_243 normalizedSkew = skewOffset.method_1029();
            // This probe still starts from the base position, because the camera has not been
            // moved since the base position was written.
            float skewMaxZoom = getMaxZoom(access, skewDistance, skewOffset);
            skewOffset = normalizedSkew.method_1021(skewMaxZoom);
        } else {
            skewOffset = class_243.field_1353;
        }
        access.csm$setPosition(baseX + skewOffset.field_1352, baseY + skewOffset.field_1351, baseZ + skewOffset.field_1350);
        access.csm$setRotation(yaw, pitch);
    }

    /**
     * Every early return clears the snapshot, so a stale snapshot from an earlier frame never
     * outlives a frame where playback did not apply.
     */
    private static void applyGameplayPlaybackCamera(
            CameraAccess access,
            class_310 client,
            class_1297 entity,
            boolean detached,
            boolean inverseView,
            float partialTicks) {
        if (!shouldApplyGameplayPlaybackView(client, entity) || !detached || inverseView) {
            clearLastAppliedGameplayCameraSnapshot();
            return;
        }
        VmdPlaybackController controller = CsmGameplayPlaybackAccess.controller();
        if (controller == null) {
            clearLastAppliedGameplayCameraSnapshot();
            return;
        }
        // A null sample from the controller means nothing is applied this frame, and the snapshot
        // is cleared as well.
        VmdPlaybackController.GameplayCameraState sampled = controller.sampleWorldCamera(entity, partialTicks);
        if (sampled == null) {
            clearLastAppliedGameplayCameraSnapshot();
            return;
        }
        applySampledCameraState(access, sampled, partialTicks);
    }

    /**
     * Uses the same view conditions as the playback stage, but checks them inline. Unlike the
     * playback stage, it leaves the snapshot untouched when it returns early.
     */
    private static void applySleepThirdPersonCamera(
            CameraAccess access,
            class_310 client,
            class_1297 entity,
            boolean detached,
            boolean inverseView,
            float partialTicks) {
        if (!(entity instanceof class_746 player)) {
            return;
        }
        if (client == null
                || client.field_1690 == null
                || client.field_1690.method_31044() != class_5498.field_26665
                || !detached
                || inverseView
                || entity != client.field_1724) {
            return;
        }
        class_2350 sleepDirection = player.method_18401();
        // Any one of these three tests is enough to go on: method_6113(), a pose of
        // class_4050.field_18078, or a non-null direction from method_18401().
        if (!(player.method_6113() || player.method_18376() == class_4050.field_18078 || sleepDirection != null)) {
            return;
        }
        VmdPlaybackController.GameplayCameraState sampled = buildSleepThirdPersonCameraState(player, partialTicks, sleepDirection);
        if (sampled != null) {
            applySampledCameraState(access, sampled, partialTicks);
        }
    }

    /**
     * Builds a local frame around the player position, with facing as +Z, world up as +Y and a
     * horizontal perpendicular as +X. It then places the eye and the target in that frame.
     */
    private static VmdPlaybackController.GameplayCameraState buildSleepThirdPersonCameraState(
            class_746 player,
            float partialTicks,
            class_2350 sleepDirection) {
        class_2350 resolvedDirection = sleepDirection != null
                ? sleepDirection
                : class_2350.method_10150(player.method_36454());
        class_243 playerPos = new class_243(
                class_3532.method_16436(partialTicks, player.field_6014, player.method_23317()),
                class_3532.method_16436(partialTicks, player.field_6036, player.method_23318()),
                class_3532.method_16436(partialTicks, player.field_5969, player.method_23321()));
        // The resolved direction is used when present; otherwise method_36454() is used. A
        // near-zero result falls back to the player's own yaw value.
        class_243 facing = basisForwardFromYaw(180.0f - resolvedDirection.method_10144());
        if (facing.method_1027() < 1.0E-8) {
            facing = basisForwardFromYaw(180.0f - player.method_36454());
        }
        class_243 basisY = new class_243(0.0D, 1.0D, 0.0D);
        // (facing.z, 0, -facing.x) has a zero dot product with facing, so basisX is horizontal and
        // perpendicular to facing.
        class_243 basisX = new class_243(facing.field_1350, 0.0D, -facing.field_1352);
        Vector3f targetOffset = new Vector3f(0.0f, SLEEP_CAMERA_TARGET_VERTICAL_OFFSET, SLEEP_CAMERA_TARGET_FORWARD_OFFSET);
        Vector3f eyeOffset = new Vector3f(0.0f, SLEEP_CAMERA_VERTICAL_OFFSET, -SLEEP_CAMERA_BACK_DISTANCE);
        Vector3f upOffset = new Vector3f(0.0f, 1.0f, 0.0f);
        // Example with facing (0, 0, 1) at player position (10, 64, 10): center is (10, 64.35,
        // 10.15) and eye is (10, 65, 7.7), so the camera sits 2.3 behind and looks slightly down
        // toward the bed position.
        class_243 center = transformLocalPoint(playerPos, basisX, basisY, facing, targetOffset);
        class_243 eye = transformLocalPoint(playerPos, basisX, basisY, facing, eyeOffset);
        Vector3f worldUp = transformLocalDirection(basisX, basisY, facing, upOffset).normalize();
        // Float.NaN, 70 degrees in radians, true and the back distance fill the remaining fields
        // of the state record.
        return new VmdPlaybackController.GameplayCameraState(
                eye,
                center,
                worldUp,
                Float.NaN,
                org.joml.Math.toRadians(70.0f),
                true,
                SLEEP_CAMERA_BACK_DISTANCE);
    }

    /**
     * Requires center to differ from eye and up not to be parallel to forward. Otherwise the
     * normalized difference or the cross products have zero length.
     */
    private static void applySampledCameraState(
            CameraAccess access,
            VmdPlaybackController.GameplayCameraState sampled,
            float partialTicks) {
        class_243 eye = sampled.eye();
        class_243 center = sampled.center();
        Vector3f forward = new Vector3f(
                (float) (center.field_1352 - eye.field_1352),
                (float) (center.field_1351 - eye.field_1351),
                (float) (center.field_1350 - eye.field_1350)).normalize();
        Vector3f up = new Vector3f(sampled.up()).normalize();
        // left = up × forward, then up is recomputed as forward × left. This gives three mutually
        // perpendicular unit vectors even when the sampled up is tilted.
        Vector3f left = new Vector3f(up).cross(forward).normalize();
        Vector3f recomputedUp = new Vector3f(forward).cross(left).normalize();
        Quaternionf rotation = buildCameraRotation(forward, recomputedUp, left);
        // Bounding forward.y to [-1, 1] keeps asin in its domain. Example: forward (0, 0, 1) gives
        // xRot 0 and yRot 0, and forward (1, 0, 0) gives yRot -90.
        float targetXRot = org.joml.Math.toDegrees(org.joml.Math.asin(-class_3532.method_15363(forward.y, -1.0f, 1.0f)));
        float targetYRot = org.joml.Math.toDegrees(org.joml.Math.atan2(-forward.x, forward.z));
        // The values before the write are captured only for the apply diagnostic. The rotation is
        // copied so later changes to the returned object do not alter it.
        class_243 beforeEye = access.csm$getPosition();
        Quaternionf beforeRotation = new Quaternionf(access.csm$getRotation());
        access.csm$setPosition(eye.field_1352, eye.field_1351, eye.field_1350);
        access.csm$setOrientation(rotation, forward, recomputedUp, left, targetYRot, targetXRot);
        // Reads the position back after the write, so the snapshot and the logs show what the
        // camera actually stored.
        class_243 afterEye = access.csm$getPosition();
        Quaternionf afterRotation = new Quaternionf(access.csm$getRotation());
        Vector3f cameraForward = new Vector3f(access.csm$getForwards()).normalize();
        long applySerial = ++gameplayCameraApplySerial;
        lastAppliedGameplayCameraSnapshot = new AppliedGameplayCameraSnapshot(
                applySerial,
                afterEye,
                center,
                new Quaternionf(afterRotation),
                partialTicks);
        // The suspicious flag is passed to both loggers as forceLog. Due-ness still comes only
        // from the timestamp.
        boolean suspicious = isSuspiciousCameraFacing(eye, center, forward, afterRotation, cameraForward);
        logGameplayCameraApplyDiag(
                beforeEye, beforeRotation, afterEye, center, afterRotation, forward, cameraForward, targetYRot, targetXRot, applySerial, partialTicks, suspicious);
        // The apply diag does not update the timestamp. When output is due, both lines print in
        // the same call, and then logFinalCameraDiag's timestamp update holds both back for one
        // second.
        logFinalCameraDiag(eye, center, forward, afterRotation, cameraForward, targetYRot, targetXRot, applySerial, partialTicks, suspicious);
    }

    private static class_243 transformLocalPoint(class_243 origin, class_243 basisX, class_243 basisY, class_243 basisZ, Vector3f localOffset) {
        return origin
                .method_1019(basisX.method_1021(localOffset.x))
                .method_1019(basisY.method_1021(localOffset.y))
                .method_1019(basisZ.method_1021(localOffset.z));
    }

    private static Vector3f transformLocalDirection(class_243 basisX, class_243 basisY, class_243 basisZ, Vector3f localDirection) {
        return new Vector3f(
                (float) (basisX.field_1352 * localDirection.x + basisY.field_1352 * localDirection.y + basisZ.field_1352 * localDirection.z),
                (float) (basisX.field_1351 * localDirection.x + basisY.field_1351 * localDirection.y + basisZ.field_1351 * localDirection.z),
                (float) (basisX.field_1350 * localDirection.x + basisY.field_1350 * localDirection.y + basisZ.field_1350 * localDirection.z));
    }

    private static class_243 basisForwardFromYaw(float yawDegrees) {
        float yawRadians = -yawDegrees * ((float) Math.PI / 180.0f);
        return new class_243(class_3532.method_15374(yawRadians), 0.0D, -class_3532.method_15362(yawRadians));
    }

    /**
     * Returns 0 when maxDistance is not positive or when the level or entity is missing. Each
     * closer hit lowers maxDistance, so later corners cast shorter rays.
     */
    private static float getMaxZoom(CameraAccess access, float maxDistance, class_243 offset) {
        if (maxDistance <= 0.0f || access.csm$getLevel() == null || access.csm$getEntity() == null) {
            return 0.0f;
        }
        class_243 direction = offset.method_1029();
        // Probe from the eight corners of a small cube around the camera and keep the shortest unobstructed distance
        for (int corner = 0; corner < 8; ++corner) {
            // Each bit of corner picks the sign of one axis. Example: corner 5 (binary 101) gives
            // dx = +0.1, dy = -0.1, dz = +0.1.
            float dx = ((corner & 1) * 2 - 1) * 0.1f;
            float dy = ((corner >> 1 & 1) * 2 - 1) * 0.1f;
            float dz = ((corner >> 2 & 1) * 2 - 1) * 0.1f;
            class_243 start = access.csm$getPosition().method_1031(dx, dy, dz);
            class_243 end = start.method_1019(direction.method_1021((double) maxDistance));
            class_239 hit = access.csm$getLevel().method_17742(new class_3959(start, end, class_3959.class_3960.field_23142, class_3959.class_242.field_1348, access.csm$getEntity()));
            if (hit.method_17783() == class_239.class_240.field_1333) {
                continue;
            }
            // The hit is compared with maxDistance squared, so this distance is a squared value,
            // and method_15355 of it becomes the new limit.
            float distance = (float) hit.method_17784().method_1025(access.csm$getPosition());
            if (distance < maxDistance * maxDistance) {
                maxDistance = class_3532.method_15355(distance);
            }
        }
        // The result never exceeds the maxDistance passed in.
        return maxDistance;
    }

    /**
     * Compares the target forward with three forwards: one rebuilt from yaw/pitch, one from the
     * quaternion, and the camera's own field. Each gets an alignment dot, an angle error, and the
     * forward and lateral offset of center.
     */
    private static String buildFinalCameraDiag(
            class_243 eye,
            class_243 center,
            Vector3f targetForward,
            Quaternionf rotation,
            Vector3f cameraForward,
            float yRot,
            float xRot,
            long applySerial,
            float partialTicks) {
        // Checks the yaw/pitch path independently of the quaternion. If the angles match
        // targetForward, yawPitchErrorDeg is near 0.
        Vector3f yawPitchForward = computeVanillaCameraForward(yRot, xRot);
        Vector3f quaternionForward = computeCameraForward(rotation);
        class_243 delta = center.method_1020(eye);
        double distance = delta.method_1033();
        float yawPitchDot = class_3532.method_15363(targetForward.dot(yawPitchForward), -1.0f, 1.0f);
        float quaternionDot = class_3532.method_15363(targetForward.dot(quaternionForward), -1.0f, 1.0f);
        float fieldDot = class_3532.method_15363(targetForward.dot(cameraForward), -1.0f, 1.0f);
        double quatCenterForwardDistance = computeForwardDistance(delta, quaternionForward);
        double fieldCenterForwardDistance = computeForwardDistance(delta, cameraForward);
        double quatCenterLateralError = computeLateralError(delta, quaternionForward);
        double fieldCenterLateralError = computeLateralError(delta, cameraForward);
        // Locale.ROOT keeps the decimal point as '.' whatever the system locale is.
        return String.format(
                Locale.ROOT,
                "[JaltaLix] Final camera aim diag: applySerial=%d partialTick=%.4f eye=%s center=%s delta=%s dist=%.4f targetForward=%s appliedYaw=%.4f appliedPitch=%.4f yawPitchForward=%s yawPitchAlignDot=%.6f yawPitchErrorDeg=%.6f quatForward=%s quatAlignDot=%.6f quatErrorDeg=%.6f quatCenterForwardDist=%.6f quatCenterLateralErr=%.6f quatCenterBehind=%s fieldForward=%s fieldAlignDot=%.6f fieldErrorDeg=%.6f fieldCenterForwardDist=%.6f fieldCenterLateralErr=%.6f fieldCenterBehind=%s",
                applySerial,
                partialTicks,
                formatVec3(eye),
                formatVec3(center),
                formatVec3(delta),
                distance,
                formatVector3f(targetForward),
                yRot,
                xRot,
                formatVector3f(yawPitchForward),
                yawPitchDot,
                computeAlignErrorDeg(yawPitchDot),
                formatVector3f(quaternionForward),
                quaternionDot,
                computeAlignErrorDeg(quaternionDot),
                quatCenterForwardDistance,
                quatCenterLateralError,
                quatCenterForwardDistance < 0.0,
                formatVector3f(cameraForward),
                fieldDot,
                computeAlignErrorDeg(fieldDot),
                fieldCenterForwardDistance,
                fieldCenterLateralError,
                fieldCenterForwardDistance < 0.0);
    }

    /**
     * Only this logger writes lastFinalCameraDiagNanos, so it sets the one-second spacing for both
     * diagnostic lines.
     */
    private static void logFinalCameraDiag(
            class_243 eye,
            class_243 center,
            Vector3f targetForward,
            Quaternionf rotation,
            Vector3f cameraForward,
            float yRot,
            float xRot,
            long applySerial,
            float partialTicks,
            boolean forceLog) {
        long now = System.nanoTime();
        if (!isCameraDiagDue(now, forceLog)) {
            return;
        }
        // Recorded before the string is built, so the next call within one second is skipped.
        lastFinalCameraDiagNanos = now;
        String line = buildFinalCameraDiag(
                eye, center, targetForward, rotation, cameraForward, yRot, xRot, applySerial, partialTicks);
        System.out.println(line);
    }

    /**
     * Uses the read-back eye and the applied rotation to check whether the target ended up behind
     * the camera or misaligned with it.
     */
    private static void logGameplayCameraApplyDiag(
            class_243 beforeEye,
            Quaternionf beforeRotation,
            class_243 afterEye,
            class_243 center,
            Quaternionf afterRotation,
            Vector3f targetForward,
            Vector3f cameraForward,
            float appliedYaw,
            float appliedPitch,
            long applySerial,
            float partialTicks,
            boolean forceLog) {
        long now = System.nanoTime();
        if (!isCameraDiagDue(now, forceLog)) {
            return;
        }
        // Derives the forward from afterRotation with the same -Z convention used by the other
        // diagnostics.
        Vector3f quaternionForward = computeCameraForward(afterRotation);
        class_243 delta = center.method_1020(afterEye);
        double quatForward = computeForwardDistance(delta, quaternionForward);
        double fieldForward = computeForwardDistance(delta, cameraForward);
        float quaternionDot = class_3532.method_15363(targetForward.dot(quaternionForward), -1.0f, 1.0f);
        float fieldDot = class_3532.method_15363(targetForward.dot(cameraForward), -1.0f, 1.0f);
        System.out.println(String.format(
                Locale.ROOT,
                "[JaltaLix] Gameplay camera apply diag: applySerial=%d partialTick=%.4f beforeEye=%s beforeRot=%s afterEye=%s center=%s afterRot=%s targetForward=%s quatForward=%s quatAlignDot=%.6f quatCenterBehind=%s fieldForward=%s fieldAlignDot=%.6f fieldCenterBehind=%s appliedYaw=%.4f appliedPitch=%.4f",
                applySerial,
                partialTicks,
                formatVec3(beforeEye),
                formatQuat(beforeRotation),
                formatVec3(afterEye),
                formatVec3(center),
                formatQuat(afterRotation),
                formatVector3f(targetForward),
                formatVector3f(quaternionForward),
                quaternionDot,
                quatForward < 0.0,
                formatVector3f(cameraForward),
                fieldDot,
                fieldForward < 0.0,
                appliedYaw,
                appliedPitch));
    }

    /**
     * Due when nothing has been printed yet or when at least CAMERA_DIAG_INTERVAL_NANOS have
     * passed since the last final print.
     */
    private static boolean isCameraDiagDue(long now, boolean forceLog) {
        return lastFinalCameraDiagNanos == 0L
                || now - lastFinalCameraDiagNanos >= CAMERA_DIAG_INTERVAL_NANOS;
    }

    /**
     * True if center lies behind the eye along either the quaternion forward or the field forward,
     * or if either of those forwards points away from targetForward.
     */
    private static boolean isSuspiciousCameraFacing(
            class_243 eye,
            class_243 center,
            Vector3f targetForward,
            Quaternionf rotation,
            Vector3f cameraForward) {
        class_243 delta = center.method_1020(eye);
        Vector3f quaternionForward = computeCameraForward(rotation);
        float quaternionDot = class_3532.method_15363(targetForward.dot(quaternionForward), -1.0f, 1.0f);
        float fieldDot = class_3532.method_15363(targetForward.dot(cameraForward), -1.0f, 1.0f);
        return computeForwardDistance(delta, quaternionForward) < 0.0
                || computeForwardDistance(delta, cameraForward) < 0.0
                || quaternionDot < 0.0f
                || fieldDot < 0.0f;
    }

    /**
     * acos of the dot, in degrees: a dot of 1 gives 0, 0 gives 90 and -1 gives 180. The bounds
     * keep rounding outside [-1, 1] from producing NaN.
     */
    private static float computeAlignErrorDeg(float dot) {
        float clamped = class_3532.method_15363(dot, -1.0f, 1.0f);
        return (float) Math.toDegrees(Math.acos(clamped));
    }

    /**
     * Dot product of delta and forward. A negative value means center lies behind the camera along
     * that forward.
     */
    private static double computeForwardDistance(class_243 delta, Vector3f forward) {
        return delta.field_1352 * (double) forward.x
                + delta.field_1351 * (double) forward.y
                + delta.field_1350 * (double) forward.z;
    }

    /**
     * Subtracts the squared along-distance from delta.method_1027() and takes the square root. The
     * floor at 0 stops rounding from giving the root a negative argument.
     */
    private static double computeLateralError(class_243 delta, Vector3f forward) {
        double along = computeForwardDistance(delta, forward);
        return Math.sqrt(Math.max(delta.method_1027() - along * along, 0.0));
    }

    /**
     * Example: yRot 0 and xRot 0 give a Y rotation of π, which turns -Z into +Z. That matches the
     * yRot of 0 computed for forward (0, 0, 1).
     */
    private static Vector3f computeVanillaCameraForward(float yRot, float xRot) {
        Quaternionf rotation = new Quaternionf()
                .rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0f), -xRot * ((float) Math.PI / 180.0f), 0.0f);
        return computeCameraForward(rotation);
    }

    /**
     * The camera looks down local -Z, so the rotated -Z axis is taken as its forward.
     */
    private static Vector3f computeCameraForward(Quaternionf rotation) {
        return new Vector3f(0.0f, 0.0f, -1.0f).rotate(rotation).normalize();
    }

    /**
     * JOML's Matrix3f constructor takes values column by column, so the columns are -left, up and
     * -forward. Local +X maps to -left, +Y to up and -Z to forward.
     */
    private static Quaternionf buildCameraRotation(Vector3f forward, Vector3f up, Vector3f left) {
        Vector3f invLeft = new Vector3f(left).negate();
        Vector3f invForward = new Vector3f(forward).negate();
        // setFromNormalized assumes orthonormal columns, which the basis built in
        // applySampledCameraState provides.
        Matrix3f matrix3f = new Matrix3f(
                invLeft.x, invLeft.y, invLeft.z,
                up.x, up.y, up.z,
                invForward.x, invForward.y, invForward.z);
        return new Quaternionf().setFromNormalized(matrix3f).normalize();
    }

    /**
     * Four decimals with Locale.ROOT, so log lines look the same on every locale.
     */
    private static String formatVec3(class_243 vec3) {
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", vec3.field_1352, vec3.field_1351, vec3.field_1350);
    }

    private static String formatVector3f(Vector3f vec3) {
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", vec3.x, vec3.y, vec3.z);
    }

    private static String formatQuat(Quaternionf quaternion) {
        return String.format(Locale.ROOT, "(%.4f, %.4f, %.4f, %.4f)", quaternion.x, quaternion.y, quaternion.z, quaternion.w);
    }
}
