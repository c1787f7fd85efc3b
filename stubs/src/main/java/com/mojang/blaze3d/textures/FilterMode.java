// Stand-in for Minecraft's FilterMode: only what the mod uses.
package com.mojang.blaze3d.textures;

public enum FilterMode {
  LINEAR;
}
