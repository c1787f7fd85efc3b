package net.minecraft;

/** Stand-in for Minecraft's class_7923 (Registries): only what the mod uses. */
public class class_7923 {
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>() {};
    public static final class_7922<class_1792> field_41178 = new class_7922<>() {};
}
