package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GpuTexture: only what the mod uses. */
public abstract class GpuTexture {
}
