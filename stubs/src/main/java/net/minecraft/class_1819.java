// Stand-in for Minecraft's class_1819 (ShieldItem): only what the mod uses.
package net.minecraft;

public class class_1819 extends class_1792 {
}
