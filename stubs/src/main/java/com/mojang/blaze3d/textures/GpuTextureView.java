// Stand-in for Minecraft's GpuTextureView: only what the mod uses.
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView {
  public GpuTexture texture() { return null; }
}
