// Stand-in for Minecraft's class_10859 (GlGpuBuffer): only what the mod uses.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class class_10859 extends GpuBuffer {
}
