// Stand-in for Minecraft's class_10192 (EquippableComponent): only what the mod uses.
package net.minecraft;

public record class_10192(class_1304 comp_3174) {
}
