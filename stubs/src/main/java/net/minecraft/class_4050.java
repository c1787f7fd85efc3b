package net.minecraft;

/** Stand-in for Minecraft's class_4050 (EntityPose): only what the mod uses. */
public enum class_4050 {
    field_18078;
}
