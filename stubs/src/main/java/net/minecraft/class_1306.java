package net.minecraft;

/** Stand-in for Minecraft's class_1306 (Arm): only what the mod uses. */
public enum class_1306 {
    field_6182, field_6183;
}
