/*
 * Reports whether either Shift key is held by checking the left and right GLFW Shift codes against
 * the client's window; a null client counts as not held.
 */
package net.norterio.jaltalix.client.runtime;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class CsmClientInputHelper {

    private CsmClientInputHelper() {
    }

    public static boolean isShiftDown(class_310 mc) {
        if (mc == null) {
            return false;
        }
        class_1041 window = mc.method_22683();
        return class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
}
