package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for the Fabric loader: the game folder is the one the host names in the system property fabric.gameDir
 * (else the working folder), the config folder is config/ in it.
 */
public interface FabricLoader {
    /**
     * A new object on each call; Fabric returns one shared loader.
     */
    static FabricLoader getInstance() { return new FabricLoader() {}; }

    default boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }

    default Path getConfigDir() { return getGameDir().resolve("config"); }

    default Path getGameDir() { return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath(); }
}
