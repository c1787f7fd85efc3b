// Stand-in for Minecraft's class_10874 (BufferManager): only what the mod uses.
package net.minecraft;

public abstract class class_10874 {
}
