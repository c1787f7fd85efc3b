package net.minecraft;

/** Stand-in for Minecraft's class_3966 (EntityHitResult): only what the mod uses. */
public class class_3966 extends class_239 {
    public class_1297 method_17782() { return null; }
}
