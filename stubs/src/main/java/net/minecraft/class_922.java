package net.minecraft;

/** Stand-in for Minecraft's class_922 (LivingEntityRenderer): only what the mod uses. */
public abstract class class_922<T extends class_1309, S extends class_10042, M> {
}
