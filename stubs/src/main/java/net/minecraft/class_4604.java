package net.minecraft;

/** Stand-in for Minecraft's class_4604 (Frustum): only what the mod uses. */
public class class_4604 {
}
