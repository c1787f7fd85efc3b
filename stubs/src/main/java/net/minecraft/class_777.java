// Stand-in for Minecraft's class_777 (BakedQuad): only what the mod uses.
package net.minecraft;

public record class_777() {
}
