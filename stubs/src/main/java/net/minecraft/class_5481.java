package net.minecraft;

/** Stand-in for Minecraft's class_5481 (OrderedText): only what the mod uses. */
public interface class_5481 {
}
