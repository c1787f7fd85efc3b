/*
 * Draws a crosshair sprite, with an optional attack-charge bar, at the screen point where the
 * current hit result projects, and decides from the active perspective and the runtime ModelConfig
 * whether the camera is skewed and how far it sits. The render entry points check whether a
 * crosshair is shown; computeProjectedCrosshairState then projects the hit position, picks a tint
 * and eases toward that point, and renderProjectedCrosshair draws the result. The eased position
 * lives in two static fields shared by every path. resetCrosshairSmoothing sets them to NaN so the
 * next computation snaps to its target instead of sliding from a stale spot.
 */
package net.norterio.jaltalix.client.camera;

import jaltalix.ModelConfig;

import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.minecraft.class_10799;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3966;
import net.minecraft.class_4061;
import net.minecraft.class_5134;
import net.minecraft.class_5498;
import net.minecraft.class_746;

public final class LegacyThirdPersonView {
    /**
     * Top-left pixel of the 15x15 crosshair sprite, top-left pixel of the 16x4 attack bar, and the
     * ARGB tint applied to the sprite.
     */
    public record DynamicCrosshairState(
            int crosshairX,
            int crosshairY,
            int indicatorX,
            int indicatorY,
            int crosshairColor
    ) {
    }

    private static final class_2960 CROSSHAIR_SPRITE = class_2960.method_60656("hud/crosshair");
    private static final class_2960 CROSSHAIR_ATTACK_INDICATOR_BACKGROUND_SPRITE = class_2960.method_60656(
            "hud/crosshair_attack_indicator_background"
    );
    private static final class_2960 CROSSHAIR_ATTACK_INDICATOR_PROGRESS_SPRITE = class_2960.method_60656(
            "hud/crosshair_attack_indicator_progress"
    );

    /**
     * NaN means no previous position; computeProjectedCrosshairState seeds both fields from the
     * target when either one is not finite.
     */
    private static float smoothedCrosshairX = Float.NaN;
    private static float smoothedCrosshairY = Float.NaN;
    /**
     * Holds the state from the last prepareFirstPersonDynamicCrosshair call. It is null when that
     * call found the dynamic crosshair not applicable or could not compute a state.
     */
    private static DynamicCrosshairState preparedFirstPersonCrosshair;

    private LegacyThirdPersonView() {
    }

    /**
     * True only when client, its field_1724 and its field_1690 are all present and method_31044
     * returns field_26665; the null checks let it be called before those exist.
     */
    public static boolean isFeatureActive(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690 == null) {
            return false;
        }
        return client.field_1690.method_31044() == class_5498.field_26665;
    }

    public static boolean shouldUseFirstPersonDynamicCrosshair(class_310 client) {
        return client != null
                && client.field_1690 != null
                && client.field_1690.method_31044().method_31034()
                && LegacyFirstPersonView.shouldApplyCameraBoneView(client, client.method_1560(), false);
    }

    public static boolean shouldApplyCameraSkew(
            class_310 client,
            class_1297 entity,
            boolean firstPersonView,
            boolean afterEntities
    ) {
        if (client == null || client.field_1690 == null) {
            return false;
        }
        // Any other perspective, firstPersonView false, the after-entities pass or a missing
        // entity turns the skew off.
        if (client.field_1690.method_31044() != class_5498.field_26665 || !firstPersonView || afterEntities || entity == null) {
            return false;
        }
        if (!isFeatureActive(client) || entity != client.field_1724) {
            return false;
        }
        ModelConfig config = CsmClientRuntime.config();
        // Skew is needed only when the configured distance differs from 1, or the rotation from 0,
        // by more than 0.0001, so near-default floats leave the camera alone; a null config
        // disables it.
        return config != null && (
                Math.abs(config.thirdPersonCameraDistance - 1.0f) > 0.0001f
                        || Math.abs(config.thirdPersonCameraRotation) > 0.0001f
        );
    }

    public static float getCameraDistanceScale() {
        ModelConfig config = CsmClientRuntime.config();
        return config != null ? config.thirdPersonCameraDistance : 1.0f;
    }

    public static float getCameraRotationDeg() {
        ModelConfig config = CsmClientRuntime.config();
        return config != null ? config.thirdPersonCameraRotation : 0.0f;
    }

    /**
     * Returns the larger of the entity's scale times its field_59674 attribute and the same
     * product for a living vehicle it rides; a non-living entity uses 1 and 4. Example: a rider at
     * 1 x 4 = 4 on a vehicle at 2 x 4 = 8 gives 8. The entity must not be null.
     */
    public static float resolveBaseCameraDistance(class_1297 entity) {
        float selfScale = 1.0f;
        float selfBoxScale = 4.0f;
        if (entity instanceof class_1309 living) {
            selfScale = living.method_55693();
            selfBoxScale = (float) living.method_45325(class_5134.field_59674);
        }

        float vehicleScale = selfScale;
        float vehicleBoxScale = selfBoxScale;
        if (entity.method_5765() && entity.method_5854() instanceof class_1309 vehicleLiving) {
            vehicleScale = vehicleLiving.method_55693();
            vehicleBoxScale = (float) vehicleLiving.method_45325(class_5134.field_59674);
        }

        return Math.max(selfScale * selfBoxScale, vehicleScale * vehicleBoxScale);
    }

    public static void resetCrosshairSmoothing() {
        smoothedCrosshairX = Float.NaN;
        smoothedCrosshairY = Float.NaN;
    }

    /**
     * Computing the state here also advances the shared smoothing, so each call moves the eased
     * position one step.
     */
    public static void prepareFirstPersonDynamicCrosshair(class_332 graphics, class_310 client) {
        preparedFirstPersonCrosshair = shouldUseFirstPersonDynamicCrosshair(client)
                ? computeProjectedCrosshairState(graphics, client)
                : null;
    }

    public static DynamicCrosshairState getPreparedFirstPersonCrosshair() {
        return preparedFirstPersonCrosshair;
    }

    public static void clearPreparedFirstPersonCrosshair() {
        preparedFirstPersonCrosshair = null;
    }

    public static void renderThirdPersonCrosshair(class_332 graphics, class_310 client) {
        if (!shouldRenderCrosshair(client) || !isFeatureActive(client)) {
            resetCrosshairSmoothing();
            return;
        }
        renderProjectedCrosshair(graphics, client);
    }

    /**
     * When the first-person dynamic crosshair applies, it is drawn from a fresh state; otherwise
     * control passes to the third-person path, which still requires isFeatureActive.
     */
    public static void renderDynamicCrosshair(class_332 graphics, class_310 client) {
        if (!shouldRenderCrosshair(client)) {
            resetCrosshairSmoothing();
            return;
        }
        if (shouldUseFirstPersonDynamicCrosshair(client)) {
            DynamicCrosshairState state = computeProjectedCrosshairState(graphics, client);
            if (state == null) {
                resetCrosshairSmoothing();
                return;
            }
            renderProjectedCrosshair(graphics, client, state);
            return;
        }
        renderThirdPersonCrosshair(graphics, client);
    }

    /**
     * A set field_1842 hides the crosshair; callers reset smoothing in that case so the crosshair
     * snaps into place when it is shown again.
     */
    private static boolean shouldRenderCrosshair(class_310 client) {
        return client != null
                && client.field_1690 != null
                && !client.field_1690.field_1842;
    }

    private static void renderProjectedCrosshair(class_332 graphics, class_310 client) {
        DynamicCrosshairState state = computeProjectedCrosshairState(graphics, client);
        if (state == null) {
            resetCrosshairSmoothing();
            return;
        }
        renderProjectedCrosshair(graphics, client, state);
    }

    private static void renderProjectedCrosshair(class_332 graphics, class_310 client, DynamicCrosshairState state) {
        class_746 player = client.field_1724;
        if (player == null) {
            resetCrosshairSmoothing();
            return;
        }
        graphics.method_71048();
        graphics.method_52707(
                class_10799.field_56890,
                CROSSHAIR_SPRITE,
                state.crosshairX(),
                state.crosshairY(),
                15,
                15,
                state.crosshairColor()
        );
        // The bar appears only for the field_18152 indicator option and only while attack strength
        // is below 1. Its width is strength times 17, truncated; for example, 0.5 gives 8 of the
        // 16 pixels, and the progress sprite is cropped to that width from its left edge.
        if (client.field_1690.method_42565().method_41753() == class_4061.field_18152) {
            float attackStrength = player.method_7261(0.0F);
            if (attackStrength < 1.0F) {
                int progressWidth = (int) (attackStrength * 17.0F);
                graphics.method_52706(
                        class_10799.field_56890,
                        CROSSHAIR_ATTACK_INDICATOR_BACKGROUND_SPRITE,
                        state.indicatorX(),
                        state.indicatorY(),
                        16,
                        4
                );
                graphics.method_70846(
                        class_10799.field_56890,
                        CROSSHAIR_ATTACK_INDICATOR_PROGRESS_SPRITE,
                        16,
                        4,
                        0,
                        0,
                        state.indicatorX(),
                        state.indicatorY(),
                        progressWidth,
                        4
                );
            }
        }
    }

    private static DynamicCrosshairState computeProjectedCrosshairState(class_332 graphics, class_310 client) {
        // A null result here makes every caller reset smoothing and skip drawing.
        if (client.field_1724 == null || client.field_1773 == null) {
            return null;
        }

        // With no usable hit, the target stays at the screen centre and the tint stays white.
        float targetCrosshairX = graphics.method_51421() * 0.5F;
        float targetCrosshairY = graphics.method_51443() * 0.5F;
        int crosshairColor = 0xFFFFFFFF;

        class_239 hitResult = client.field_1765;
        if (hitResult != null && hitResult.method_17783() != class_239.class_240.field_1333) {
            class_243 projected = client.field_1773.method_70778(hitResult.method_17784());
            // A non-finite x or y, or a depth above 1, leaves the centre target in place.
            if (Double.isFinite(projected.field_1352)
                    && Double.isFinite(projected.field_1351)
                    && projected.field_1350 <= 1.0) {
                // Maps -1..1 to pixels and flips y so that +1 is the top edge. Example: for width
                // 320, x = 0.5 gives 1.5 * 0.5 * 320 = 240.
                float projectedX = (float) ((projected.field_1352 + 1.0) * 0.5 * graphics.method_51421());
                float projectedY = (float) ((1.0 - projected.field_1351) * 0.5 * graphics.method_51443());
                // Clamping by half of the 15-pixel sprite keeps it fully on screen.
                targetCrosshairX = class_3532.method_15363(
                        projectedX,
                        7.5F,
                        graphics.method_51421() - 7.5F
                );
                targetCrosshairY = class_3532.method_15363(
                        projectedY,
                        7.5F,
                        graphics.method_51443() - 7.5F
                );
            }

            if (hitResult instanceof class_3966 entityHitResult) {
                // Entity hits tint red when the entity is a class_1308 and green otherwise; other
                // hits stay white.
                crosshairColor = entityHitResult.method_17782() instanceof class_1308
                        ? 0xFFFF3333
                        : 0xFF33FF66;
            }
        }

        if (!Float.isFinite(smoothedCrosshairX) || !Float.isFinite(smoothedCrosshairY)) {
            smoothedCrosshairX = targetCrosshairX;
            smoothedCrosshairY = targetCrosshairY;
        }

        // The value of method_60637(false), clamped to 0..1, is the fraction of the remaining gap
        // covered in this call. Example: smoothed 100, target 140 and tracking 0.25 give 110.
        float tracking = class_3532.method_15363(
                client.method_61966().method_60637(false),
                0.0F,
                1.0F
        );
        smoothedCrosshairX += (targetCrosshairX - smoothedCrosshairX) * tracking;
        smoothedCrosshairY += (targetCrosshairY - smoothedCrosshairY) * tracking;

        // Subtracting 7.5 centres the 15-pixel sprite. The bar is shifted 8 left to centre its
        // 16-pixel width and sits 9 below the centre. Example: a smoothed point of (160,120) gives
        // the crosshair at (152,112) and the bar at (152,129).
        int crosshairX = class_3532.method_15375(smoothedCrosshairX - 7.5F);
        int crosshairY = class_3532.method_15375(smoothedCrosshairY - 7.5F);
        int indicatorX = class_3532.method_15375(smoothedCrosshairX - 8.0F);
        int indicatorY = class_3532.method_15375(smoothedCrosshairY + 9.0F);
        return new DynamicCrosshairState(crosshairX, crosshairY, indicatorX, indicatorY, crosshairColor);
    }
}
