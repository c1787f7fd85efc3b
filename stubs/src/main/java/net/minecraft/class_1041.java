// Stand-in for Minecraft's class_1041 (Window): only what the mod uses.
package net.minecraft;

public class class_1041 {
  public int method_4486() { return 0; }
  public int method_4489() { return 0; }
  public int method_4502() { return 0; }
  public int method_4506() { return 0; }
}
