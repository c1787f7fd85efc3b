package net.minecraft;

/** Stand-in for Minecraft's class_10366 (ProjectionType): only what the mod uses. */
public enum class_10366 {
    field_54954;
}
