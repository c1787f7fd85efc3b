package net.minecraft;

/** Stand-in for Minecraft's class_12137 (GpuSampler): only what the mod uses. */
public abstract class class_12137 {
}
