package net.minecraft;

/** Stand-in for Minecraft's class_124 (Formatting): only what the mod uses. */
public enum class_124 {
    field_1054, field_1061, field_1080;
}
