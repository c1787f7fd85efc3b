package com.mojang.blaze3d.buffers;

/** Stand-in for Minecraft's GpuBuffer: only what the mod uses. */
public abstract class GpuBuffer {
}
