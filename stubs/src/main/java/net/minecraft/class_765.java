package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's class_765 (LightmapTextureManager): only what the mod uses. */
public class class_765 {
    public GpuTextureView method_71650() { return null; }
    /** The block light (0-15) of a packed light value the host passes. */
    public static int method_24186(int a) { return (a & 0xFFFF) >> 4; }
    /** The sky light (0-15) of a packed light value the host passes. */
    public static int method_24187(int a) { return a >> 20 & 0xFFFF; }
}
