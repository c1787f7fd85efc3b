/*
 * Injects hooks into class_757 that feed gameplay playback camera state from GameplayCameraHooks
 * into rendering. These are a FOV override, a replacement projection for the method_22710 call,
 * and a copy of the last applied eye and rotation into the camera render state. A field-read
 * redirect lets method_3172 proceed while LegacyFirstPersonView is active. A head hook on
 * method_3172 passes camera data to CameraCapture at most once per interval. Each playback hook
 * decides per frame whether to act, and otherwise leaves the original values in place.
 */
package net.norterio.jaltalix.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import jaltalix.CameraCapture;

import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.norterio.jaltalix.client.camera.LegacyFirstPersonView;
import net.minecraft.class_10366;
import net.minecraft.class_11286;
import net.minecraft.class_11658;
import net.minecraft.class_12075;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_757.class)
public abstract class GameRendererMixin {
    private static final long CAMERA_READ_DIAG_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * One second in nanoseconds, the minimum gap between two CameraCapture calls.
     */
    private static final long HAND_PROJECTION_DIAG_INTERVAL_NANOS = 1_000_000_000L;
    private static long lastCameraReadDiagNanos = 0L;
    /**
     * Zero means nothing has been captured yet, so the first call always captures. The field is
     * static and shared by every instance.
     */
    private static long lastHandProjectionDiagNanos = 0L;

    @Shadow
    @Final
    class_310 field_4015;

    @Shadow
    @Final
    private class_4184 field_18765;

    @Shadow
    @Final
    private class_11658 field_61732;

    @Shadow
    @Final
    private class_11286 field_60105;

    /**
     * Replaces the read of class_315.field_1842 inside method_3172. Returning false while the
     * legacy first-person feature is active makes that code behave as if the flag were clear;
     * otherwise the real value is returned.
     */
    @Redirect(
            method = "method_3172",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/class_315;field_1842:Z"
            )
    )
    private boolean csm$allowFirstPersonHandPassWhenHudHidden(class_315 options) {
        if (LegacyFirstPersonView.isFeatureActive(field_4015)) {
            return false;
        }
        return options.field_1842;
    }

    @Inject(
            method = "method_3196",
            at = @At("HEAD"),
            cancellable = true
    )
    private void csm$overrideGameplayPlaybackFov(
            class_4184 camera,
            float partialTick,
            boolean applyEffects,
            CallbackInfoReturnable<Float> cir
    ) {
        Float fov = GameplayCameraHooks.resolveGameplayPlaybackFov(
                field_4015,
                camera.method_19331(),
                partialTick
        );
        // A null or non-finite result such as NaN or infinity lets method_3196 compute its usual
        // value. Any finite value cancels the method and is returned instead.
        if (fov != null && Float.isFinite(fov)) {
            cir.setReturnValue(fov);
        }
    }

    /**
     * Arguments 5 and 6 of method_22710 are its second and third Matrix4f parameters. The first
     * Matrix4f, at index 4, is never touched.
     */
    @ModifyArgs(
            method = "method_3188",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V"
            )
    )
    private void csm$overrideGameplayPlaybackWorldProjection(Args args) {
        // The partial tick comes from field_18765 when it is non-null, and otherwise from
        // field_4015's method_61966 tracker called with true.
        float partialTick = field_18765 != null
                ? field_18765.method_55437()
                : field_4015.method_61966().method_60637(true);
        Matrix4f projection = GameplayCameraHooks.resolveGameplayPlaybackProjection(
                field_4015,
                field_4015.method_1560(),
                partialTick
        );
        // With no override projection, all arguments pass through unchanged.
        if (projection == null) {
            return;
        }

        // Separate copies keep the uploaded buffer and the two call arguments from sharing one
        // mutable matrix with the hooks' result.
        Matrix4f fogProjection = new Matrix4f(projection);
        Matrix4f chunkMatrix = new Matrix4f(projection);
        GpuBufferSlice fogBuffer = field_60105.method_71123(fogProjection);
        // The projection is also installed through RenderSystem before the call runs, so the
        // global state matches the matrices passed in.
        RenderSystem.setProjectionMatrix(fogBuffer, class_10366.field_54954);
        args.set(5, fogProjection);
        args.set(6, chunkMatrix);
    }

    @Inject(
            method = "method_74920",
            at = @At("TAIL")
    )
    private void csm$syncGameplayPlaybackCameraRenderState(float deltaTracker, CallbackInfo ci) {
        if (!GameplayCameraHooks.isGameplayPlaybackCameraActive()) {
            return;
        }

        if (!GameplayCameraHooks.shouldApplyGameplayPlaybackView(
                field_4015,
                field_4015.method_1560()
        )) {
            // When the view should not apply to the current method_1560 entity, the stored
            // snapshot is cleared so that a stale eye and rotation are not copied on a later
            // frame.
            GameplayCameraHooks.clearLastAppliedGameplayCameraSnapshot();
            return;
        }

        GameplayCameraHooks.AppliedGameplayCameraSnapshot snapshot =
                GameplayCameraHooks.getLastAppliedGameplayCameraSnapshot();
        // No snapshot has been applied yet, so the render state keeps the values the original
        // method set.
        if (snapshot == null) {
            return;
        }

        // Three fields receive the eye position and one receives the class_2338 value derived from
        // it by method_49638. The rotation is copied into a new Quaternionf so that later changes
        // to the snapshot do not reach the render state.
        class_12075 cameraRenderState = field_61732.field_63082;
        cameraRenderState.field_63078 = snapshot.eye();
        cameraRenderState.field_63077 = class_2338.method_49638(snapshot.eye());
        cameraRenderState.field_63080 = snapshot.eye();
        cameraRenderState.field_63081 = new org.joml.Quaternionf(snapshot.rotation());
    }

    // Diagnostic hook point; currently does nothing.
    @Inject(method = "method_74920", at = @At("TAIL"))
    private void csm$logCameraReadPoint(float deltaTracker, CallbackInfo ci) {
    }

    @Inject(method = "method_3172", at = @At("HEAD"))
    private void csm$logHandProjectionInput(
            float partialTick,
            boolean bl,
            Matrix4f poseStack,
            CallbackInfo ci
    ) {
        long nowNanos = System.nanoTime();
        // Throttle example: after a capture, calls at 0.2 s and 0.9 s return early, while a call
        // at 1.05 s captures and restarts the interval.
        if (lastHandProjectionDiagNanos != 0L
                && nowNanos - lastHandProjectionDiagNanos < HAND_PROJECTION_DIAG_INTERVAL_NANOS) {
            return;
        }
        lastHandProjectionDiagNanos = nowNanos;

        // The rotation and incoming matrix are copied, and the copy's inverse is sent as the
        // fallback projection, so later changes to the originals do not alter what CameraCapture
        // receives.
        Quaternionf rot = new Quaternionf(field_18765.method_23767());
        Matrix4f gameRendererProjection = new Matrix4f(poseStack);
        Matrix4f fallbackProjection = new Matrix4f(gameRendererProjection).invert();
        CameraCapture.captureCameraFrame(
                partialTick,
                bl,
                rot,
                gameRendererProjection,
                fallbackProjection,
                nowNanos
        );
    }

    private static Vector3f computeCameraForward(Quaternionf rot) {
        Vector3f forward = new Vector3f(0.0f, 0.0f, -1.0f);
        forward.rotate(rot);
        forward.normalize();
        return forward;
    }

    private static double computeForwardDistance(class_243 eye, Vector3f forward) {
        return eye.field_1352 * forward.x + eye.field_1351 * forward.y + eye.field_1350 * forward.z;
    }

    private static double computeLateralError(class_243 eye, Vector3f forward) {
        double distance = computeForwardDistance(eye, forward);
        return Math.sqrt(Math.max(eye.method_1027() - distance * distance, 0.0d));
    }
}
