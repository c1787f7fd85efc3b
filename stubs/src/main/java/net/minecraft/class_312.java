// Stand-in for Minecraft's class_312 (Mouse): only what the mod uses.
package net.minecraft;

public class class_312 {
}
