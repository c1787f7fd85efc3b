package com.mojang.blaze3d.buffers;

/** Stand-in for Minecraft's GpuBufferSlice: only what the mod uses. */
public record GpuBufferSlice(GpuBuffer buffer, int length, int offset) {
}
