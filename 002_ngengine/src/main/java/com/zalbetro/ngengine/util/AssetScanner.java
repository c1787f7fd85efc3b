/*
 * Walks the given directories and builds one shared index that maps each lowercased file extension
 * to a sorted list of absolute file paths. The other methods then read that index to list files,
 * find a file's position and make short display names. Call scan first, because each call clears
 * and rebuilds both static collections.
 */
package com.zalbetro.ngengine.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Scans directories for asset files by extension.
 */
public final class AssetScanner {

    /**
     * Keys are the extension without its dot, lowercased, so "Wall.PNG" is stored under "png".
     * Keys keep the order in which extensions were first found, which sets the order of the
     * printed summary.
     */
    private static final Map<String, List<String>> filesByExtension = new LinkedHashMap<>();
    /**
     * Holds absolute, normalized roots in argument order. getDisplayName uses the first root that
     * contains a file.
     */
    private static final List<String> scanRoots = new ArrayList<>();

    private AssetScanner() {}

    /**
     * Scan the given directories recursively, indexing all files by extension.
     */
    public static void scan(String... directories) {
        filesByExtension.clear();
        scanRoots.clear();

        for (String dir : directories) {
            // Normalizing here makes every stored path absolute, so findIndex can match normalized
            // queries against them.
            Path root = Paths.get(dir).toAbsolutePath().normalize();
            if (!Files.isDirectory(root)) {
                System.err.println("[AssetScanner] Directory not found: " + root);
                continue;
            }
            scanRoots.add(root.toString());
            try (Stream<Path> paths = Files.walk(root)) {
                paths.filter(Files::isRegularFile)
                     .forEach(path -> {
                         String name = path.getFileName().toString().toLowerCase();
                         int dot = name.lastIndexOf('.');
                         // Names with no dot are skipped, while ".gitignore" is indexed as
                         // "gitignore" and "file." is indexed under an empty extension.
                         if (dot >= 0) {
                             String ext = name.substring(dot + 1);
                             filesByExtension
                                 .computeIfAbsent(ext, k -> new ArrayList<>())
                                 .add(path.toString());
                         }
                     });
            } catch (IOException | UncheckedIOException e) {
                // If the walk fails partway, files already added from this root stay in the index.
                System.err.println("[AssetScanner] Failed to scan: " + root + " - " + e.getMessage());
            }
        }

        for (List<String> files : filesByExtension.values()) {
            // Sorting fixes the positions that findIndex returns for a given set of files.
            Collections.sort(files);
        }

        System.out.println("[AssetScanner] Scanned " + scanRoots.size() + " directories:");
        for (var entry : filesByExtension.entrySet()) {
            System.out.println("  ." + entry.getKey() + ": " + entry.getValue().size() + " files");
        }
    }

    /** Get all full paths for the given extension. */
    public static List<String> getFiles(String extension) {
        // The extension must be given without a dot.
        return filesByExtension.getOrDefault(extension.toLowerCase(), Collections.emptyList());
    }

    /** Get a human-readable display name (relative to scan root) for a full path. */
    public static String getDisplayName(String fullPath) {
        Path file = Paths.get(fullPath);
        for (String root : scanRoots) {
            Path rootPath = Paths.get(root);
            if (file.startsWith(rootPath)) {
                // With root "/a/assets", the file "/a/assets/tex/wall.png" gives "tex/wall.png".
                return rootPath.relativize(file).toString().replace('\\', '/');
            }
        }
        // Fallback: show last 2 path segments
        Path parent = file.getParent();
        if (parent != null && parent.getFileName() != null) {
            // For example, "/x/y/z.png" gives "y/z.png".
            return parent.getFileName().toString() + "/" + file.getFileName().toString();
        }
        return file.getFileName().toString();
    }

    /** Find index of a file by its full path in the given extension list. Returns -1 if not found. */
    public static int findIndex(String extension, String path) {
        if (path == null || path.isEmpty()) return -1;
        List<String> files = getFiles(extension);
        // Try exact match first
        int idx = files.indexOf(path);
        if (idx >= 0) return idx;
        // Try normalized path match
        String normalized = Paths.get(path).toAbsolutePath().normalize().toString();
        for (int i = 0; i < files.size(); i++) {
            if (Paths.get(files.get(i)).toAbsolutePath().normalize().toString().equals(normalized)) {
                return i;
            }
        }
        return -1;
    }
}
