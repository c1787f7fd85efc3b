package net.minecraft;

/** Stand-in for Minecraft's class_811 (ModelTransformationMode / ItemDisplayContext): only what the mod uses. */
public enum class_811 {
    field_4319, field_4320, field_4323;
}
