package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's FilterMode: only what the mod uses. */
public enum FilterMode {
    LINEAR;
}
