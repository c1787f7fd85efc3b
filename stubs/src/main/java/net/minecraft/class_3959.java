package net.minecraft;

/** Stand-in for Minecraft's class_3959 (RaycastContext): only what the mod uses. */
public class class_3959 {
    public class_3959(class_243 a, class_243 b, class_3959.class_3960 c, class_3959.class_242 d, class_1297 e) {}
    public enum class_242 {
        field_1348;
    }
    public enum class_3960 {
        field_17558, field_23142;
    }
}
