// Stand-in for Minecraft's class_1921 (RenderLayer): only what the mod uses.
package net.minecraft;

public abstract class class_1921 {
}
