// Stand-in for Minecraft's class_811 (ModelTransformationMode / ItemDisplayContext): only what the mod uses.
package net.minecraft;

public enum class_811 {
}
