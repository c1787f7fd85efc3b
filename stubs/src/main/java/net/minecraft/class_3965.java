package net.minecraft;

/** Stand-in for Minecraft's class_3965 (BlockHitResult): only what the mod uses. */
public class class_3965 extends class_239 {
}
