package net.minecraft;

import com.mojang.blaze3d.textures.FilterMode;

/** Stand-in for Minecraft's class_12136 (SamplerCache): only what the mod uses. */
public class class_12136 {
    public class_12137 method_75294(FilterMode a) { return null; }
}
