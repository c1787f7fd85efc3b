package net.minecraft;

/** Stand-in for Minecraft's class_1802 (Items): only what the mod uses. */
public class class_1802 {
    public static final class_1792 field_8833 = new class_1792();
}
