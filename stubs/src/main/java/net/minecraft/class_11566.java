package net.minecraft;

/** Stand-in for Minecraft's class_11566 (HeldItemContext): only what the mod uses. */
public interface class_11566 {
}
