/*
 * Two static diagnostics print camera data to standard output, each only when the system property
 * jaltalix.debug.camera is true, checked through DebugFlags on every call. Locale.ROOT fixes the
 * decimal separator of the printed floats; matrices, vectors and floats are formatted by DebugLog.
 */
package jaltalix;

import java.util.Locale;

import net.minecraft.class_243;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Camera diagnostics: the hand-projection input of the game renderer and the first-person
 * player view, printed when the debug flag {@code camera} is on.
 */
public final class CameraCapture {
    private CameraCapture() {
    }

    public static void captureCameraFrame(float partialTick, boolean renderHand, Quaternionf rotation,
            Matrix4f projection, Matrix4f inverseProjection, long nanos) {
        // The flag is tested before any formatting, so when it is off neither matrix is formatted.
        if (!DebugFlags.isEnabled("camera")) {
            return;
        }
        System.out.printf(Locale.ROOT, "[JaltaLix] camera frame t=%d partialTick=%.3f hand=%b rotation=%s projectionAffine=%b projection=%s inverse=%s%n",
                nanos, partialTick, renderHand, rotation, DebugLog.isAffine(projection),
                DebugLog.formatMatrix(projection), DebugLog.formatMatrix(inverseProjection));
    }

    public static void capturePlayerView(float partialTick, class_746 player, Matrix4f view, Matrix4f modelPose,
            class_243 cameraPos, Quaternionf orientation, float bodyYaw) {
        if (!DebugFlags.isEnabled("camera")) {
            return;
        }
        // A null camera position prints as the word null instead of being dereferenced; the player
        // and orientation print through their own string forms.
        System.out.printf(Locale.ROOT, "[JaltaLix] player view partialTick=%.3f player=%s camera=%s orientation=%s bodyYaw=%s view=%s modelPose=%s%n",
                partialTick, player, cameraPos == null ? "null" : DebugLog.formatVec3(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350),
                orientation, DebugLog.formatFloat(bodyYaw), DebugLog.formatMatrix(view), DebugLog.formatMatrix(modelPose));
    }
}
