// Stand-in for Minecraft's GpuBuffer: only what the mod uses.
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer {
}
