// Stand-in for Minecraft's class_759 (HeldItemRenderer): only what the mod uses.
package net.minecraft;

public class class_759 {
}
