// Stand-in for Minecraft's GpuBufferSlice: only what the mod uses.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int length, int offset) {
}
