// Stand-in for Minecraft's class_1309 (LivingEntity): only what the mod uses.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
  public boolean field_6252;
  public class_1268 field_6266;
  public float field_6220;
  public float field_6283;
  public int field_6213;
  public int field_6235;
  public int field_6254;
  public boolean method_29504() { return false; }
  public boolean method_6101() { return false; }
  public boolean method_6113() { return false; }
  public boolean method_6115() { return false; }
  public boolean method_6128() { return false; }
  public class_1268 method_6058() { return null; }
  public class_1799 method_6030() { return null; }
  public class_1799 method_6047() { return null; }
  public class_1799 method_6079() { return null; }
  public class_1799 method_6118(class_1304 a) { return null; }
  public class_2350 method_18401() { return null; }
  public double method_45325(class_6880<class_1320> a) { return 0; }
  public float method_48157() { return 0; }
  public float method_55693() { return 0; }
  public float method_6024(float a) { return 0; }
  public int method_6003() { return 0; }
  public int method_6014() { return 0; }
}
