package net.minecraft;

/** Stand-in for Minecraft's class_3264 (ResourceType): only what the mod uses. */
public enum class_3264 {
    field_14188;
}
