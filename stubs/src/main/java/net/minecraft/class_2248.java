package net.minecraft;

/** Stand-in for Minecraft's class_2248 (Block): only what the mod uses. */
public class class_2248 {
}
