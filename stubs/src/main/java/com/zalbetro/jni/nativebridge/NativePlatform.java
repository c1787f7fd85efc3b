package com.zalbetro.jni.nativebridge;

import java.util.Locale;

/**
 * Stand-in for the native bridge's platform helper (the real one ships with the native DataFlow engine).
 * Answers the operating system, the architecture classifier and the native library's file names for this machine.
 */
public final class NativePlatform {
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private NativePlatform() {
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isLinux() {
        return OS.contains("linux");
    }

    private static boolean isMac() {
        return OS.contains("mac") || OS.contains("darwin");
    }

    /** Platform folder of the bundled natives, e.g. {@code linux-x64}, {@code linux-arm64}, {@code windows-x64}. */
    public static String classifier() {
        String os = isWindows() ? "windows" : isMac() ? "macos" : isLinux() ? "linux" : OS.replace(' ', '_');
        String arch = switch (ARCH) {
            case "amd64", "x86_64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i686" -> "x86";
            default -> ARCH;
        };
        return os + "-" + arch;
    }

    /** File extension of a native library, with its dot. */
    public static String libExtension() {
        return isWindows() ? ".dll" : isMac() ? ".dylib" : ".so";
    }

    public static String mapLibraryName(String baseName) {
        return (isWindows() ? "" : "lib") + baseName + libExtension();
    }
}
