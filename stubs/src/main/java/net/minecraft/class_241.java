package net.minecraft;

/** Stand-in for Minecraft's class_241 (Vec2f): only what the mod uses. */
public class class_241 {
    public float field_1342;
    public float field_1343;
}
