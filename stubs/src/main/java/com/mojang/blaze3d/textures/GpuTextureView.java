package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GpuTextureView: only what the mod uses. */
public abstract class GpuTextureView {
    public GpuTexture texture() { return null; }
}
