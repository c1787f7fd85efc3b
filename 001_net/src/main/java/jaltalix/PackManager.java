package jaltalix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.joml.Matrix4f;

/**
 * The PBR material packs under the PBR materials folder: each folder that holds an fx.txt or an .emd file.
 * A pack resolves to its material file: the fx.txt (read by {@link FxFileParser}), else the first .emd
 * (read by {@link EmdFileParser}).
 */
final class PackManager {
    private final Path root;
    boolean enabled;
    final List<Path> entries = new ArrayList<>();

    PackManager(Path root, boolean enabled) {
        this.root = root;
        this.enabled = enabled;
    }

    boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return enabled;
    }

    /** Finds the packs again. */
    void scan() {
        entries.clear();
        if (root == null || !Files.isDirectory(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(PackManager::isMaterialFile).map(Path::getParent).distinct().sorted().forEach(entries::add);
        } catch (IOException | UncheckedIOException e) {
            System.err.println("[JaltaLix] PackManager: cannot scan " + root + ": " + e);
        }
    }

    /** The material file of a pack folder (relative to the materials folder or absolute); fails if it has none. */
    Path resolve(Path packDir, RenderParams params) throws IOException {
        Path dir = root != null ? root.resolve(packDir) : packDir;
        Path fx = dir.resolve("fx.txt");
        if (Files.isRegularFile(fx)) return fx;
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(PackManager::isMaterialFile).sorted().findFirst()
                    .orElseThrow(() -> new IOException("no fx.txt or .emd in " + dir));
        }
    }

    private static boolean isMaterialFile(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return Files.isRegularFile(file) && (name.equals("fx.txt") || name.endsWith(".emd"));
    }

    /** The frame a pack is resolved for: projection, moon position, light direction, tick and partial tick. */
    record RenderParams(Matrix4f projection, float moonX, float moonY, float moonZ,
                        float lightX, float lightY, float lightZ, long tick, float partialTicks) {
    }
}
