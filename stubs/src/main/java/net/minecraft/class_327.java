// Stand-in for Minecraft's class_327 (TextRenderer): only what the mod uses.
package net.minecraft;

import java.util.List;

public class class_327 {
  public int field_2000;
  public String method_27523(String a, int b) { return null; }
  public int method_1727(String a) { return 0; }
  public int method_27525(class_5348 a) { return 0; }
  public List<class_5481> method_1728(class_5348 a, int b) { return null; }
}
