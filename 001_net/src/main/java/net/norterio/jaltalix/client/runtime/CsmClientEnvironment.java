/*
 * Holds the process-wide config and game directory paths plus a development flag. register stores
 * them and static accessors read them. register turns each path into an absolute, normalized form
 * before storing it. The path getters throw IllegalStateException until register has run, while
 * isDevelopmentEnvironment reads false before then.
 */
package net.norterio.jaltalix.client.runtime;

import java.nio.file.Path;
import java.util.Objects;

public final class CsmClientEnvironment {
    private static volatile Path configDir;
    private static volatile Path gameDir;
    private static volatile boolean developmentEnvironment;

    private CsmClientEnvironment() {
    }

    /**
     * Registers with the development flag off.
     */
    public static void register(Path configDir, Path gameDir) {
        register(configDir, gameDir, false);
    }

    public static void register(Path configDir, Path gameDir, boolean developmentEnvironment) {
        CsmClientEnvironment.configDir = normalize(configDir, "configDir");
        CsmClientEnvironment.gameDir = normalize(gameDir, "gameDir");
        CsmClientEnvironment.developmentEnvironment = developmentEnvironment;
    }

    public static Path configDir() {
        return requireRegistered(configDir, "configDir");
    }

    public static Path gameDir() {
        return requireRegistered(gameDir, "gameDir");
    }

    public static boolean isDevelopmentEnvironment() {
        return developmentEnvironment;
    }

    private static Path normalize(Path path, String name) {
        // Relative paths resolve against the working directory, so "config/../mods" under /w
        // becomes /w/mods. A null path throws NullPointerException naming the parameter.
        return Objects.requireNonNull(path, name).toAbsolutePath().normalize();
    }

    private static Path requireRegistered(Path path, String name) {
        // Null here can only mean register was never called, because normalize never yields null.
        if (path == null) {
            throw new IllegalStateException("CsmClientEnvironment is not registered: missing " + name);
        }
        return path;
    }
}
