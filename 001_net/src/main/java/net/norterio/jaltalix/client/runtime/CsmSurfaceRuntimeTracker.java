/*
 * Updates dust and wetness accumulators on each call to tick and publishes them to
 * CsmRenderSurfaceRuntimeState. Dust grows with horizontal movement over blocks that getDustWeight
 * scores above zero, and it decays over zero-weight blocks. Wetness rises while submerged or
 * exposed to rain and decays otherwise. The accumulators and last position are plain statics
 * shared by tick and reset; reset clears them and zeroes all three published levels.
 */
package net.norterio.jaltalix.client.runtime;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_310;

public final class CsmSurfaceRuntimeTracker {
    private static float dustAccumulation = 0.0f;
    private static double lastPosX = 0.0;
    private static double lastPosZ = 0.0;
    private static boolean lastPosValid = false;
    private static float wetAccumulation = 0.0f;

    private CsmSurfaceRuntimeTracker() {
    }

    public static void tick(class_310 client) {
        // When either field is null, wetness and exposure are zeroed. The published dust level,
        // the accumulators and the remembered position are left as they were.
        if (client.field_1724 == null || client.field_1687 == null) {
            CsmRenderSurfaceRuntimeState.setWetLevel(0.0f);
            CsmRenderSurfaceRuntimeState.setRainExposureLevel(0.0f);
            return;
        }

        double dx = client.field_1724.method_23317() - lastPosX;
        double dz = client.field_1724.method_23321() - lastPosZ;
        // On the first tick after reset there is no valid previous position, so the speed is 0 and
        // the jump from the initial zeros is not counted as movement.
        double horizontalSpeed = lastPosValid ? Math.sqrt(dx * dx + dz * dz) : 0.0;
        lastPosX = client.field_1724.method_23317();
        lastPosZ = client.field_1724.method_23321();
        lastPosValid = true;

        class_2338 below = client.field_1724.method_24515().method_10074();
        float surfaceType = getDustWeight(client.field_1687.method_8320(below).method_26204());

        // Movement under 0.05 adds nothing, and speed is capped at 0.5. For example, speed 0.3 on
        // weight 1.0 adds 0.3 * 1.0 * 0.02 = 0.006, and the largest gain is 0.5 * 1.0 * 0.02 =
        // 0.01 per tick.
        if (surfaceType > 0.0f && horizontalSpeed > 0.05) {
            double speedFactor = Math.min(horizontalSpeed, 0.5);
            dustAccumulation = Math.min(1.0f, dustAccumulation + (float) (speedFactor * surfaceType * 0.02));
        }

        // Only the 1.0 and 0.6 weight tiers pass this check. They add a further 0.001 or 0.0006
        // per tick while method_24828 is true, even when not moving.
        if (surfaceType > 0.5f && client.field_1724.method_24828()) {
            dustAccumulation = Math.min(1.0f, dustAccumulation + surfaceType * 0.001f);
        }

        // Decay happens only over zero-weight blocks, 0.005 per tick, so full dust reaches 0 after
        // 200 ticks. Standing still on a dusty block neither gains from movement nor decays.
        if (surfaceType <= 0.0f) {
            dustAccumulation = Math.max(0.0f, dustAccumulation - 0.005f);
        }

        CsmRenderSurfaceRuntimeState.setDustLevel(dustAccumulation);

        boolean submerged = client.field_1724.method_5799();
        // Rain exposure requires not being submerged and both world checks passing, so the two
        // states never hold at once.
        boolean exposedToRain = !submerged
                && client.field_1687.method_8419()
                && client.field_1687.method_8311(client.field_1724.method_24515());

        if (submerged || exposedToRain) {
            // Wetness rises by 1/60 per tick, so it goes from 0 to 1 in 60 ticks; drying at 0.01
            // per tick takes 100 ticks.
            wetAccumulation = Math.min(1.0f, wetAccumulation + (1.0f / 60.0f));
        } else {
            wetAccumulation = Math.max(0.0f, wetAccumulation - 0.01f);
        }

        // The accumulators keep updating while rain is disabled; only the published values are
        // zeroed.
        if (CsmRainRuntimeState.isRainEnabled()) {
            // A negative wet level marks submersion. The exposure level equals wetness only while
            // exposed to rain and is 0 otherwise.
            CsmRenderSurfaceRuntimeState.setWetLevel(submerged ? -wetAccumulation : wetAccumulation);
            CsmRenderSurfaceRuntimeState.setRainExposureLevel(exposedToRain ? wetAccumulation : 0.0f);
        } else {
            CsmRenderSurfaceRuntimeState.setWetLevel(0.0f);
            CsmRenderSurfaceRuntimeState.setRainExposureLevel(0.0f);
        }
    }

    public static void reset() {
        dustAccumulation = 0.0f;
        lastPosX = 0.0;
        lastPosZ = 0.0;
        lastPosValid = false;
        wetAccumulation = 0.0f;
        CsmRenderSurfaceRuntimeState.setDustLevel(0.0f);
        CsmRenderSurfaceRuntimeState.setWetLevel(0.0f);
        CsmRenderSurfaceRuntimeState.setRainExposureLevel(0.0f);
    }

    private static float getDustWeight(class_2248 block) {
        // There are three weight tiers: 1.0, 0.6 and 0.3. Any other block returns 0, which
        // triggers dust decay in tick.
        if (block == class_2246.field_10102 || block == class_2246.field_10534) {
            return 1.0f;
        }
        if (block == class_2246.field_10566 || block == class_2246.field_10253 || block == class_2246.field_10255) {
            return 0.6f;
        }
        if (block == class_2246.field_10219 || block == class_2246.field_10194) {
            return 0.3f;
        }
        return 0.0f;
    }
}
