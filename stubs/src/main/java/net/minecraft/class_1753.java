package net.minecraft;

/** Stand-in for Minecraft's class_1753 (BowItem): only what the mod uses. */
public class class_1753 extends class_1792 {
}
