// Stand-in for Minecraft's class_3298 (Resource): only what the mod uses.
package net.minecraft;

import java.io.InputStream;

public class class_3298 {
  public InputStream method_14482() { return null; }
}
