package net.minecraft;

/** Stand-in for Minecraft's class_11252 (EntityGuiElementRenderState): only what the mod uses. */
public record class_11252() {
}
