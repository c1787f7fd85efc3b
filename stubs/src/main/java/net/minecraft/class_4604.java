// Stand-in for Minecraft's class_4604 (Frustum): only what the mod uses.
package net.minecraft;

public class class_4604 {
}
