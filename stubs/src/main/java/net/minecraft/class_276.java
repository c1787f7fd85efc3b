package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's class_276 (Framebuffer): only what the mod uses. */
public abstract class class_276 {
    public GpuTexture method_30278() { return null; }
    public GpuTextureView method_71639() { return null; }
}
