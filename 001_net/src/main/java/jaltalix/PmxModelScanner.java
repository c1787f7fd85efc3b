package jaltalix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Finds the PMX models under a folder (for the pack/model browser); {@link PmxFileVisitor} is its file visitor. */
public final class PmxModelScanner {

    private PmxModelScanner() {
    }

    public static List<ModelFile> scan(Path root) {
        List<ModelFile> entries = new ArrayList<>();
        // A null or missing folder gives an empty list, never null.
        if (root == null || !Files.isDirectory(root)) {
            return entries;
        }
        try {
            // With this overload the walk has no depth limit and does not follow symbolic links,
            // unlike ModelLibrary's four-level walk.
            Files.walkFileTree(root, new PmxFileVisitor(entries, root));
        } catch (IOException e) {
            // An IO error is only logged, and the models found before it are returned.
            System.err.println("[JaltaLix] Model scan failed under " + root + ": " + e.getMessage());
        }
        return entries;
    }

    /** A PMX file: its name without the extension, absolute path, path below the scanned folder and size. */
    public static final class ModelFile {
        public final String name;
        public final Path path;
        public final Path relativePath;
        public final long sizeBytes;

        public ModelFile(String name, Path path, Path relativePath, long sizeBytes) {
            this.name = name;
            this.path = path;
            this.relativePath = relativePath;
            this.sizeBytes = sizeBytes;
        }
    }
}
