package net.minecraft;

/** Stand-in for Minecraft's class_777 (BakedQuad): only what the mod uses. */
public record class_777() {
}
