package net.minecraft;

/** Stand-in for Minecraft's class_1060 (TextureManager): only what the mod uses. */
public class class_1060 {
    public void method_4615(class_2960 a) {}
    public void method_4616(class_2960 a, class_1044 b) {}
}
