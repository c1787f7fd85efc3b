// Stand-in for Minecraft's class_744 (Input): only what the mod uses.
package net.minecraft;

public class class_744 {
  public class_10185 field_54155;
  public class_241 method_3128() { return null; }
}
