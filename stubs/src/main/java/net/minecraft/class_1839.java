package net.minecraft;

/** Stand-in for Minecraft's class_1839 (UseAction): only what the mod uses. */
public enum class_1839 {
    field_8946, field_8947, field_8949, field_8950, field_8951, field_8953;
}
