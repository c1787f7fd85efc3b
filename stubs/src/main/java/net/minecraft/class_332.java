// Stand-in for Minecraft's class_332 (DrawContext): only what the mod uses.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {
  public int method_51421() { return 0; }
  public int method_51443() { return 0; }
  public void method_25294(int a, int b, int c, int d, int e) {}
  public void method_25300(class_327 a, String b, int c, int d, int e) {}
  public void method_25302(RenderPipeline a, class_2960 b, int c, int d, float e, float f, int g, int h, int i, int j, int k, int l) {}
  public void method_25303(class_327 a, String b, int c, int d, int e) {}
  public void method_27534(class_327 a, class_2561 b, int c, int d, int e) {}
  public void method_27535(class_327 a, class_2561 b, int c, int d, int e) {}
  public void method_35720(class_327 a, class_5481 b, int c, int d, int e) {}
  public void method_51433(class_327 a, String b, int c, int d, int e, boolean f) {}
  public void method_52706(RenderPipeline a, class_2960 b, int c, int d, int e, int f) {}
  public void method_52707(RenderPipeline a, class_2960 b, int c, int d, int e, int f, int g) {}
  public void method_70846(RenderPipeline a, class_2960 b, int c, int d, int e, int f, int g, int h, int i, int j) {}
  public void method_71048() {}
}
