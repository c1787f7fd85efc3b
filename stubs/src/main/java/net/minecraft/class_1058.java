// Stand-in for Minecraft's class_1058 (Sprite): only what the mod uses.
package net.minecraft;

public class class_1058 {
}
