// Stand-in for Minecraft's class_11252 (EntityGuiElementRenderState): only what the mod uses.
package net.minecraft;

public record class_11252() {
}
