package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for Minecraft's class_10868 (GlTexture): only what the mod uses. */
public class class_10868 extends GpuTexture {
    public int method_68427() { return 0; }
}
