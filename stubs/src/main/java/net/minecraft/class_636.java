package net.minecraft;

/** Stand-in for Minecraft's class_636 (ClientPlayerInteractionManager): only what the mod uses. */
public class class_636 {
}
