package net.minecraft;

/** Stand-in for Minecraft's class_1268 (Hand): only what the mod uses. */
public enum class_1268 {
    field_5810;
}
