// Stand-in for Fabric's FabricLoader: only what the mod uses.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
  default boolean isDevelopmentEnvironment() { return false; }
  default Path getConfigDir() { return null; }
  default Path getGameDir() { return null; }
  static FabricLoader getInstance() { return null; }
}
