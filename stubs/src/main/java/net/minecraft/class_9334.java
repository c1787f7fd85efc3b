// Stand-in for Minecraft's class_9334 (DataComponentTypes): only what the mod uses.
package net.minecraft;

public class class_9334 {
  public static class_9331<?> field_50077;
  public static class_9331<class_10192> field_54196;
}
