package com.mojang.blaze3d.systems;

/** Stand-in for Minecraft's GpuDevice: only what the mod uses. */
public interface GpuDevice {
}
