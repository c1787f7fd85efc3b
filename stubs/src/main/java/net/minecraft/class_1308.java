package net.minecraft;

/** Stand-in for Minecraft's class_1308 (MobEntity): only what the mod uses. */
public abstract class class_1308 extends class_1309 {
}
