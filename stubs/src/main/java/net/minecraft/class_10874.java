package net.minecraft;

/** Stand-in for Minecraft's class_10874 (BufferManager): only what the mod uses. */
public abstract class class_10874 {
}
