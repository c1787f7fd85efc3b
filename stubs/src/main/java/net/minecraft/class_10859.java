package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;

/** Stand-in for Minecraft's class_10859 (GlGpuBuffer): only what the mod uses. */
public class class_10859 extends GpuBuffer {
}
