package net.minecraft;

/** Stand-in for Minecraft's class_10185 (PlayerInput): only what the mod uses. */
public record class_10185(boolean comp_3163, boolean comp_3164) {
}
