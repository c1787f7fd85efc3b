// Stand-in for Minecraft's class_7172 (SimpleOption): only what the mod uses.
package net.minecraft;

public final class class_7172<T> {
  public T method_41753() { return null; }
}
