// Stand-in for Minecraft's GpuTexture: only what the mod uses.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
}
