package net.minecraft;

/** Stand-in for Minecraft's class_1320 (EntityAttribute): only what the mod uses. */
public class class_1320 {
}
