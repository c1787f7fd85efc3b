// Stand-in for Minecraft's class_804 (Transformation): only what the mod uses.
package net.minecraft;

public record class_804() {
}
