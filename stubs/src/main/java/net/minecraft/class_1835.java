package net.minecraft;

/** Stand-in for Minecraft's class_1835 (TridentItem): only what the mod uses. */
public class class_1835 extends class_1792 {
}
