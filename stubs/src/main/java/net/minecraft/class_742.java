// Stand-in for Minecraft's class_742 (AbstractClientPlayerEntity): only what the mod uses.
package net.minecraft;

public abstract class class_742 extends class_1657 {
  public class_11902 method_74192() { return null; }
}
