package net.minecraft;

/** Stand-in for Minecraft's class_1792 (Item): only what the mod uses. */
public class class_1792 {
    public class_9323 method_57347() { return null; }
}
