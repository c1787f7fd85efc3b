package net.minecraft;

/** Stand-in for Minecraft's class_11658 (WorldRenderState): only what the mod uses. */
public class class_11658 {
    public class_12075 field_63082;
}
