package net.minecraft;

/** Stand-in for Minecraft's class_10192 (EquippableComponent): only what the mod uses. */
public record class_10192(class_1304 comp_3174) {
}
