/*
 * Produces a PMX copy of a model with a set of bones hidden and returns its path, remembering that
 * path in a process-wide concurrent map. The key combines the absolute source path, its
 * modification time and size, and the trimmed, lowercased bone names, so changing the source file
 * yields a new key and a new file. Generated files live in a cache directory and are reused from
 * disk when present. Blank or unusable input and any I/O failure fall back to the original path.
 */
package jaltalix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds and caches PMX model copies in which the given bones are hidden.
 */
public final class HiddenBoneModelCache {
    /**
     * Maps the cache key built in buildHiddenBonePmx to the path of the generated PMX file.
     */
    private static final Map<String, String> hiddenBoneCache = new ConcurrentHashMap<>();

    private HiddenBoneModelCache() {
    }

    /**
     * 根据模型路径和需要隐藏的骨骼集合生成带隐藏骨骼的PMX文件,并缓存其路径
     *
     * @param modelPath   原始模型文件路径
     * @param hiddenBones 需要隐藏的骨骼名称集合
     * @return 生成的带隐藏骨骼的PMX文件路径,如果不需要隐藏骨骼则返回原始路径
     */
    public static String buildHiddenBonePmx(String modelPath, Collection<String> hiddenBones) {
        if (modelPath == null || modelPath.isBlank()) {
            return "";
        }
        // LinkedHashSet drops repeated names while keeping caller order, which fixes the order of
        // names in the cache key.
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (hiddenBones != null) {
            for (String bone : hiddenBones) {
                if (bone == null) {
                    continue;
                }
                String trimmed = bone.trim();
                if (!trimmed.isBlank()) {
                    normalized.add(trimmed);
                }
            }
        }
        // With nothing to hide no copy is needed, so the source path comes back unchanged.
        if (normalized.isEmpty()) {
            return modelPath;
        }

        try {
            Path sourcePath = Path.of(modelPath).toAbsolutePath().normalize();
            // A source that is missing or not a regular file can't be copied, so the original
            // string is returned.
            if (!Files.isRegularFile(sourcePath)) {
                return modelPath;
            }
            long mtime = Files.getLastModifiedTime(sourcePath).toMillis();
            long size = Files.size(sourcePath);
            // Example: for /m/a.pmx with mtime 1000, size 50 and bones Head and Arm, the key is
            // /m/a.pmx|1000|50|head|arm.
            StringBuilder cacheKeyBuilder = new StringBuilder(sourcePath.toString())
                .append('|').append(mtime)
                .append('|').append(size);
            for (String bone : normalized) {
                cacheKeyBuilder.append('|').append(bone.toLowerCase(Locale.ROOT));
            }
            String cacheKey = cacheKeyBuilder.toString();
            String cached = hiddenBoneCache.get(cacheKey);
            // A remembered path counts only while its file still exists; otherwise the copy is
            // looked up or rebuilt below.
            if (cached != null && Files.isRegularFile(Path.of(cached))) {
                return cached;
            }

            ModelRenderer2 renderer = ModelRenderer2.instance;
            // Uses csmCache under the game directory when a renderer instance exists, otherwise
            // .csm_cache beside the model, otherwise .csm_cache under the working directory.
            Path cacheDir = renderer != null
                ? renderer.getGameDir().resolve("csmCache").resolve("equipmentBoneVisibility")
                : sourcePath.getParent() != null
                    ? sourcePath.getParent().resolve(".csm_cache").resolve("equipmentBoneVisibility")
                    : Path.of(".").resolve(".csm_cache").resolve("equipmentBoneVisibility");
            Files.createDirectories(cacheDir);

            // Build a safe base filename for caching: strip .pmx and sanitize other chars
            String sourceName = sourcePath.getFileName().toString();
            // Example: 'My Model!.PMX' loses its extension (checked case-insensitively), becomes
            // 'My_Model_' as each run of non-alphanumerics collapses to one underscore, then has
            // edge underscores trimmed to 'My_Model'.
            String baseName = sourceName.toLowerCase(Locale.ROOT).endsWith(".pmx")
                ? sourceName.substring(0, sourceName.length() - 4)
                : sourceName;
            baseName = baseName != null ? baseName.trim() : "";
            if (baseName.isBlank()) {
                baseName = "equip";
            } else {
                StringBuilder sb = new StringBuilder(baseName.length());
                boolean lastUnderscore = false;
                for (int i = 0; i < baseName.length(); i++) {
                    char c = baseName.charAt(i);
                    if (Character.isLetterOrDigit(c)) {
                        sb.append(c);
                        lastUnderscore = false;
                        continue;
                    }
                    if (!lastUnderscore) {
                        sb.append('_');
                        lastUnderscore = true;
                    }
                }
                baseName = sb.toString();
                int start = 0;
                int end = baseName.length();
                while (start < end && baseName.charAt(start) == '_') {
                    start++;
                }
                while (end > start && baseName.charAt(end - 1) == '_') {
                    end--;
                }
                // A stem made only of separators ends up empty and falls back to 'equip'.
                baseName = start < end ? baseName.substring(start, end) : "equip";
            }

            // The hex hash of the whole key tells apart bone sets and source versions of the same
            // model; a key hashing to 255 gives 'My_Model_ff.pmx'.
            Path generated = cacheDir.resolve(baseName + "_" + Integer.toHexString(cacheKey.hashCode()) + ".pmx");
            // An existing file with this name is reused without rewriting, so copies survive
            // clearCache and restarts.
            if (!Files.isRegularFile(generated)) {
                // Write the PMX copy with the selected bones hidden
                Attachments.writeHiddenBonePmx(sourcePath, generated, normalized);
            }

            String generatedPath = generated.toString();
            hiddenBoneCache.put(cacheKey, generatedPath);
            return generatedPath;
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to build hidden-bone PMX for '" + modelPath + "': " + e.getMessage());
            return modelPath;
        }
    }

    /**
     * Clears in-memory cache entries. Existing generated files are reused on next load.
     */
    public static void clearCache() {
        // Only the map is emptied; the next call rebuilds the same key and finds the file by name.
        hiddenBoneCache.clear();
    }

    private static Path resolveCacheDir(Path sourcePath) {
        ModelRenderer2 renderer = ModelRenderer2.instance;
        if (renderer != null) {
            return renderer.getGameDir().resolve("csmCache").resolve("equipmentBoneVisibility");
        }

        Path parent = sourcePath.getParent();
        if (parent != null) {
            return parent.resolve(".csm_cache").resolve("equipmentBoneVisibility");
        }
        return Path.of(".").resolve(".csm_cache").resolve("equipmentBoneVisibility");
    }

    /**
     * Works like the inline stem cleanup but returns 'equip' for empty results; e.g. '__a--b__'
     * collapses to '_a_b_' and is trimmed to 'a_b'.
     */
    private static String sanitizeFileStem(String value) {
        String raw = value != null ? value.trim() : "";
        if (raw.isBlank()) {
            return "equip";
        }

        StringBuilder out = new StringBuilder(raw.length());
        boolean lastUnderscore = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
                lastUnderscore = false;
                continue;
            }
            if (!lastUnderscore) {
                out.append('_');
                lastUnderscore = true;
            }
        }

        int start = 0;
        int end = out.length();
        while (start < end && out.charAt(start) == '_') {
            start++;
        }
        while (end > start && out.charAt(end - 1) == '_') {
            end--;
        }
        if (start >= end) {
            return "equip";
        }
        return out.substring(start, end);
    }
}
