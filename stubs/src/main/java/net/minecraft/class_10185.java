// Stand-in for Minecraft's class_10185 (PlayerInput): only what the mod uses.
package net.minecraft;

public record class_10185(boolean comp_3163, boolean comp_3164) {
}
