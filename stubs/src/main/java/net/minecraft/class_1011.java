// Stand-in for Minecraft's class_1011 (NativeImage): only what the mod uses.
package net.minecraft;

import java.io.InputStream;

public class class_1011 implements AutoCloseable {
  public class_1011(int a, int b, boolean c) {}
  public int method_4307() { return 0; }
  public int method_4323() { return 0; }
  public int method_61940(int a, int b) { return 0; }
  public long method_67769() { return 0; }
  public static class_1011 method_4309(InputStream a) { return null; }
  public void close() {}
  public void method_47594(class_1011 a, int b, int c, int d, int e, int f, int g, boolean h, boolean i) {}
  public void method_61941(int a, int b, int c) {}
}
