// Stand-in for Minecraft's class_12137 (GpuSampler): only what the mod uses.
package net.minecraft;

public abstract class class_12137 {
}
