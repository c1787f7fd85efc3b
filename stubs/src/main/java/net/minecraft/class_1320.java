// Stand-in for Minecraft's class_1320 (EntityAttribute): only what the mod uses.
package net.minecraft;

public class class_1320 {
}
