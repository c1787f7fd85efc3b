// Stand-in for Minecraft's class_638 (ClientWorld): only what the mod uses.
package net.minecraft;

public class class_638 extends class_1937 {
}
