package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's class_3675 (InputUtil): a key is down while the host holds it. */
public class class_3675 {
    /** Host side: the GLFW key codes held down. */
    public static final Set<Integer> HELD = new HashSet<>();

    /**
     * Window argument ignored, unlike Minecraft.
     */
    public static boolean method_15987(class_1041 window, int key) { return HELD.contains(key); }
    public enum class_307 {
        field_1668;
    }
}
