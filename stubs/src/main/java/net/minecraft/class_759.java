package net.minecraft;

/** Stand-in for Minecraft's class_759 (HeldItemRenderer): only what the mod uses. */
public class class_759 {
}
