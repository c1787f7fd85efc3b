package net.minecraft;

/** Stand-in for Minecraft's class_811 (ModelTransformationMode / ItemDisplayContext): only what the mod uses. */
public enum class_811 {
}
