package net.minecraft;

/** Stand-in for Minecraft's class_11235 (EntityGuiElementRenderer): only what the mod uses. */
public class class_11235 {
}
