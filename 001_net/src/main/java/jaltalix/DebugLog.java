/*
 * Static helpers for debug output: a log-once gate keyed by strings in a shared HashSet,
 * four-decimal formatting for floats, vectors, quaternions and JOML matrices, names for a few GL
 * face and winding constants, an affine test and a mesh element count. The formatters all go
 * through formatFloat, so every number prints the same way.
 */
package jaltalix;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_11659;
import net.minecraft.class_11661;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class DebugLog {
    /**
     * Shared by addOnceKey and logOnce, so a key used by either one suppresses the other until
     * clearOnceKeys is called.
     */
    private static final Set<String> loggedKeys = new HashSet<>();

    public static boolean addOnceKey(final String key) {
        return loggedKeys.add(key);
    }

    public static void clearOnceKeys() {
        loggedKeys.clear();
    }

    public static void logOnce(final String key, final Supplier<String> supplier) {
        // The supplier runs only for a new key, so the message is never built on repeated calls.
        if (loggedKeys.add(key)) System.out.println(supplier.get());
    }

    public static String formatFloat(final float value) {
        // Locale.ROOT keeps a dot as the decimal mark; e.g. 1.23456f prints as "1.2346".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    public static String formatVec3(final double x, final double y, final double z) {
        // The doubles are narrowed to float before formatting, so they share the same four-decimal
        // output.
        return "(" + formatFloat((float) x) + ", " + formatFloat((float) y) + ", " + formatFloat((float) z) + ")";
    }

    private static String formatQuaternion(final Quaternionf value) {
        return "(" + formatFloat(value.x) + ", " + formatFloat(value.y) + ", " + formatFloat(value.z) + ", " + formatFloat(value.w) + ")";
    }

    public static String glEnumName(final int value) {
        switch (value) {
            case 0x0404:
                return "GL_FRONT";
            case 0x0405:
                return "GL_BACK";
            case 0x0408:
                return "GL_FRONT_AND_BACK";
            case 0x0900:
                return "GL_CW";
            case 0x0901:
                return "GL_CCW";
            default:
                // Values not listed print as uppercase hex, e.g. 255 gives "0xFF".
                return "0x" + Integer.toHexString(value).toUpperCase(Locale.ROOT);
        }
    }

    public static String formatMatrix(final Matrix4f m) {
        // The labels use JOML's accessor names, in which the first digit is the column and the
        // second is the row.
        return "[" + "m00=" + formatFloat(m.m00()) + ", m01=" + formatFloat(m.m01()) + ", m02=" + formatFloat(m.m02()) + ", m03=" + formatFloat(m.m03()) + ", "
                + "m10=" + formatFloat(m.m10()) + ", m11=" + formatFloat(m.m11()) + ", m12=" + formatFloat(m.m12()) + ", m13=" + formatFloat(m.m13()) + ", "
                + "m20=" + formatFloat(m.m20()) + ", m21=" + formatFloat(m.m21()) + ", m22=" + formatFloat(m.m22()) + ", m23=" + formatFloat(m.m23()) + ", "
                + "m30=" + formatFloat(m.m30()) + ", m31=" + formatFloat(m.m31()) + ", m32=" + formatFloat(m.m32()) + ", m33=" + formatFloat(m.m33()) + "]";
    }

    public static boolean isAffine(final Matrix4f matrix) {
        // A tolerance of 1e-5 applies, so an m33 of 1.00002 still counts as affine.
        return Math.abs(matrix.m03()) <= 1.0E-5f && Math.abs(matrix.m13()) <= 1.0E-5f && Math.abs(matrix.m23()) <= 1.0E-5f && Math.abs(matrix.m33() - 1.0f) <= 1.0E-5f;
    }

    public static int countElements(class_11659 mesh) {
        // For a class_11661 this sums the sizes of method_73522 over every value in the map; any
        // other mesh gives -1.
        return mesh instanceof class_11661 sliceMesh ? sliceMesh.method_73532().values().stream().mapToInt(meshData -> meshData.method_73522().size()).sum() : -1;
    }
}
