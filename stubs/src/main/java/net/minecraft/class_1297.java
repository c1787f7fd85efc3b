// Stand-in for Minecraft's class_1297 (Entity): only what the mod uses.
package net.minecraft;

public abstract class class_1297 {
  public double field_5969;
  public double field_5971;
  public double field_5989;
  public double field_6014;
  public double field_6036;
  public double field_6038;
  public float field_5982;
  public float field_6004;
  public float field_6017;
  public boolean method_20232() { return false; }
  public boolean method_24828() { return false; }
  public boolean method_5624() { return false; }
  public boolean method_5681() { return false; }
  public boolean method_5765() { return false; }
  public boolean method_5767() { return false; }
  public boolean method_5799() { return false; }
  public class_1297 method_5854() { return null; }
  public class_1299<?> method_5864() { return null; }
  public class_1309 method_5642() { return null; }
  public class_1937 method_73183() { return null; }
  public class_2338 method_24515() { return null; }
  public class_243 method_18798() { return null; }
  public class_243 method_30950(float a) { return null; }
  public class_243 method_5828(float a) { return null; }
  public class_243 method_73189() { return null; }
  public class_4050 method_18376() { return null; }
  public double method_23317() { return 0; }
  public double method_23318() { return 0; }
  public double method_23321() { return 0; }
  public double method_5858(class_1297 a) { return 0; }
  public float method_36454() { return 0; }
  public float method_36455() { return 0; }
  public float method_5695(float a) { return 0; }
  public float method_5705(float a) { return 0; }
  public int method_5628() { return 0; }
}
