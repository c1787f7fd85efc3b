package net.minecraft;

/** Stand-in for Minecraft's class_3675 (InputUtil): only what the mod uses. */
public class class_3675 {
    public static boolean method_15987(class_1041 a, int b) { return false; }
    public enum class_307 {
        field_1668;
    }
}
