// Stand-in for Minecraft's class_3300 (ResourceManager): only what the mod uses.
package net.minecraft;

import java.util.Optional;

public interface class_3300 {
  default Optional<class_3298> method_14486(class_2960 a) { return null; }
}
