package net.minecraft;

/** Stand-in for Minecraft's class_11910 (MouseInput): only what the mod uses. */
public record class_11910() {
}
