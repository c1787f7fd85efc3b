// Stand-in for Minecraft's class_3965 (BlockHitResult): only what the mod uses.
package net.minecraft;

public class class_3965 extends class_239 {
}
