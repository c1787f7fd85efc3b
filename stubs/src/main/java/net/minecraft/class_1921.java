package net.minecraft;

/** Stand-in for Minecraft's class_1921 (RenderLayer): only what the mod uses. */
public abstract class class_1921 {
}
