// Stand-in for Fabric's ResourceManagerHelper: only what the mod uses.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3264;

public interface ResourceManagerHelper {
  static ResourceManagerHelper get(class_3264 a) { return null; }
  default void registerReloadListener(SimpleResourceReloadListener<?> a) {}
}
