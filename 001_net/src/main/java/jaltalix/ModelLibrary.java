package jaltalix;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The PMX models of the model repository, in a stable order, with the selected one ({@link #index}).
 * Each scan writes the list to the model registry (csm_model_registry.json).
 */
public final class ModelLibrary {

    /**
     * label is the file name without its extension, and path always uses '/' separators.
     */
    public static final class ModelEntry {
        public final String label;
        /** Path relative to the repository. */
        public final String path;

        ModelEntry(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }

    public final List<ModelEntry> entries = new ArrayList<>();
    public int index;

    private ModelLibrary() {}

    /** Scans the repository and selects the entry of the given model path, else the first. */
    public static ModelLibrary scan(Path configDir, Path repoDir, String currentPath) {
        ModelLibrary library = open(configDir, repoDir, currentPath);
        // Unlike open, scan never leaves the selection at -1. With no match it selects the first
        // entry, even in an empty library, so current() can still return null.
        library.index = Math.max(library.index, 0);
        return library;
    }

    /** Scans the repository and selects the entry of the given model path (by path within the repository, else by file name), else none. */
    public static ModelLibrary open(Path configDir, Path repoDir, String currentPath) {
        ModelLibrary library = new ModelLibrary();
        if (repoDir != null && Files.isDirectory(repoDir)) {
            // Walks at most four levels below the repository. Sorting the paths keeps the order
            // stable across scans, so index keeps pointing at the same model.
            try (Stream<Path> files = Files.walk(repoDir, 4)) {
                files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".pmx"))
                        .sorted()
                        .forEach(p -> library.entries.add(new ModelEntry(labelOf(p),
                                repoDir.relativize(p).toString().replace('\\', '/'))));
            } catch (IOException | UncheckedIOException e) {
                // A walk failure is only logged; the selection and the registry write still run.
                System.err.println("[JaltaLix] Model repository scan failed: " + e.getMessage());
            }
        }
        library.index = library.find(currentPath);
        library.writeRegistry(configDir);
        return library;
    }

    private static String labelOf(Path pmx) {
        String name = pmx.getFileName().toString();
        // Strips the four-character '.pmx' suffix, which the filter guarantees in any case, so
        // "model.PMX" becomes "model".
        return name.substring(0, name.length() - 4);
    }

    private int find(String modelPath) {
        if (modelPath == null || modelPath.isBlank()) {
            return -1;
        }
        // Backslashes become '/' so Windows-style paths compare with entry paths, and normalize
        // drops '.' and '..'.
        Path wanted = Path.of(modelPath.replace('\\', '/')).normalize();
        for (int i = 0; i < entries.size(); i++) {
            // Path.endsWith compares whole name elements, so "a/b.pmx" matches "/x/a/b.pmx" but
            // not "/x/ca/b.pmx".
            if (wanted.endsWith(entries.get(i).path)) {
                return i;
            }
        }
        // Fallback by file name alone: when several folders hold the same name, the first entry in
        // sorted order wins.
        for (int i = 0; i < entries.size(); i++) {
            if (Path.of(entries.get(i).path).getFileName().equals(wanted.getFileName())) {
                return i;
            }
        }
        return -1;
    }

    private void writeRegistry(Path configDir) {
        if (configDir == null) {
            return;
        }
        try {
            Path registry = ConfigPaths.getModelRegistryPath(configDir);
            // Creates the parent folders first so the write does not fail on a new config
            // directory.
            Files.createDirectories(registry.getParent());
            List<String> paths = new ArrayList<>();
            for (ModelEntry entry : entries) {
                paths.add(entry.path);
            }
            // The registry is a JSON array of the entry paths in library order, such as
            // ["a/b.pmx","c.pmx"], rewritten on every scan.
            Files.writeString(registry, new Gson().toJson(paths), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to write model registry: " + e.getMessage());
        }
    }

    public int size() {
        return entries.size();
    }

    /** Entry at offset from the selected one, wrapping around; null if the library is empty. */
    public ModelEntry entry(int offset) {
        if (entries.isEmpty()) {
            return null;
        }
        int n = entries.size();
        // With index 0, offset -1 and n 3: (0-1)%3 = -1, plus 3 is 2, and 2%3 = 2, which is the
        // last entry. An index of -1 counts as 0.
        return entries.get(((Math.max(index, 0) + offset) % n + n) % n);
    }

    public ModelEntry current() {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public String resolveModelPath(Path repoDir) {
        ModelEntry entry = current();
        return entry != null ? repoDir.resolve(entry.path).toString() : null;
    }

    public String neighborPath(Path repoDir, int offset) {
        ModelEntry entry = entry(offset);
        return entry != null ? repoDir.resolve(entry.path).toString() : null;
    }

    /** Selects the entry of the model path saved in the config. */
    public void refresh(Path configDir) {
        ModelConfig config = ConfigStore.load(configDir);
        // Without a saved config, or when the saved path is not in the library, the selection
        // stays as it was.
        if (config == null) {
            return;
        }
        int found = find(config.pmxPath);
        if (found >= 0) {
            index = found;
        }
    }
}
