// Stand-in for Minecraft's class_11910 (MouseInput): only what the mod uses.
package net.minecraft;

public record class_11910() {
}
