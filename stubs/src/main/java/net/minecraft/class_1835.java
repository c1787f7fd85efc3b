// Stand-in for Minecraft's class_1835 (TridentItem): only what the mod uses.
package net.minecraft;

public class class_1835 extends class_1792 {
}
