package net.minecraft;

/** Stand-in for Minecraft's class_1058 (Sprite): only what the mod uses. */
public class class_1058 {
}
