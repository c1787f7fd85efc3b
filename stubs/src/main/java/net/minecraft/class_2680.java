package net.minecraft;

/** Stand-in for Minecraft's class_2680 (BlockState): only what the mod uses. */
public class class_2680 {
    public class_2248 method_26204() { return null; }
}
