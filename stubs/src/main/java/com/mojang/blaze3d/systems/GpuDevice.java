// Stand-in for Minecraft's GpuDevice: only what the mod uses.
package com.mojang.blaze3d.systems;

public interface GpuDevice {
}
