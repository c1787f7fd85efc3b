package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's class_11391 (probably GlTextureView): only what the mod uses. */
public class class_11391 extends GpuTextureView {
    public int method_76232(class_10874 a, GpuTexture b) { return 0; }
}
