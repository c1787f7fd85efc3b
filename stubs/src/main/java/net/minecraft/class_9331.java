// Stand-in for Minecraft's class_9331 (ComponentType): only what the mod uses.
package net.minecraft;

public interface class_9331<T> {
}
