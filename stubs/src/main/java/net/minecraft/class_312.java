package net.minecraft;

/** Stand-in for Minecraft's class_312 (Mouse): only what the mod uses. */
public class class_312 {
}
