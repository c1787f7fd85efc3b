package net.minecraft;

/** Stand-in for Minecraft's class_804 (Transformation): only what the mod uses. */
public record class_804() {
}
