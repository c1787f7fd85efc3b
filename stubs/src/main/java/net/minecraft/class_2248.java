// Stand-in for Minecraft's class_2248 (Block): only what the mod uses.
package net.minecraft;

public class class_2248 {
}
