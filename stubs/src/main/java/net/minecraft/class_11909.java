// Stand-in for Minecraft's class_11909 (Click): only what the mod uses.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799) {
  public int method_74245() { return 0; }
}
