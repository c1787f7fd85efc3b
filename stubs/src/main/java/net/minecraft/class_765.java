package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's class_765 (LightmapTextureManager): only what the mod uses. */
public class class_765 {
    public GpuTextureView method_71650() { return null; }
    public static int method_24186(int a) { return 0; }
    public static int method_24187(int a) { return 0; }
}
