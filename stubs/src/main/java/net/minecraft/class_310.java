// Stand-in for Minecraft's class_310 (MinecraftClient): only what the mod uses.
package net.minecraft;

import java.util.concurrent.Executor;

public class class_310 implements Executor {
  public class_239 field_1765;
  public class_315 field_1690;
  public class_327 field_1772;
  public class_437 field_1755;
  public class_636 field_1761;
  public class_638 field_1687;
  public class_746 field_1724;
  public class_757 field_1773;
  public class_1041 method_22683() { return null; }
  public class_1060 method_1531() { return null; }
  public class_1297 method_1560() { return null; }
  public class_276 method_1522() { return null; }
  public class_3300 method_1478() { return null; }
  public class_4599 method_22940() { return null; }
  public class_898 method_1561() { return null; }
  public class_9779 method_61966() { return null; }
  public static class_310 method_1551() { return null; }
  public void execute(Runnable a) {}
  public void method_1507(class_437 a) {}
}
