// Stand-in for Minecraft's class_636 (ClientPlayerInteractionManager): only what the mod uses.
package net.minecraft;

public class class_636 {
}
