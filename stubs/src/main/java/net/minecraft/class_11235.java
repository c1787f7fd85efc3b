// Stand-in for Minecraft's class_11235 (EntityGuiElementRenderer): only what the mod uses.
package net.minecraft;

public class class_11235 {
}
