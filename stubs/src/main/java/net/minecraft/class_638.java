package net.minecraft;

/** Stand-in for Minecraft's class_638 (ClientWorld): only what the mod uses. */
public class class_638 extends class_1937 {
}
