package net.minecraft;

/** Stand-in for Minecraft's class_329 (InGameHud): only what the mod uses. */
public class class_329 {
}
