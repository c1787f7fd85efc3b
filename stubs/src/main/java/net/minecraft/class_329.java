// Stand-in for Minecraft's class_329 (InGameHud): only what the mod uses.
package net.minecraft;

public class class_329 {
}
