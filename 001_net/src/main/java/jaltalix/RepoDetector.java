/*
 * Classifies a repository directory by checking, in a fixed order, for a manifest file, for paired
 * model and animation folders, and for any .pmx file near the top; the first test that passes
 * decides the format.
 */
package jaltalix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.class_1074;

public final class RepoDetector {

    public enum RepoFormat {
        LEGACY("csm.repo.legacy"),
        PMX_FOLDER("csm.repo.pmx_folder"),
        CSM("csm.repo.csm_format"),
        UNKNOWN("csm.repo.unknown");

        final String key;

        RepoFormat(String key) {
            this.key = key;
        }

        private String getDisplayName() {
            return class_1074.method_4662(key);
        }
    }

    /**
     * Null or non-directory paths give UNKNOWN; manifest.csm wins even when legacy folders exist.
     */
    public static RepoFormat detect(Path repoRoot) {
        if (repoRoot == null || !Files.isDirectory(repoRoot)) {
            return RepoFormat.UNKNOWN;
        }
        if (Files.exists(repoRoot.resolve("manifest.csm"))) {
            return RepoFormat.CSM;
        }

        boolean hasModels = Files.isDirectory(repoRoot.resolve("models"))
                || Files.isDirectory(repoRoot.resolve("Models"));
        boolean hasAnimations = Files.isDirectory(repoRoot.resolve("Animations"))
                || Files.isDirectory(repoRoot.resolve("animations"));
        if (hasModels && hasAnimations) {
            return RepoFormat.LEGACY;
        }

        // Depth 3 counts from the root, so root/a/b/x.pmx is found but root/a/b/c/x.pmx is not;
        // the extension test ignores case, and any walk error yields UNKNOWN.
        try (Stream<Path> stream = Files.walk(repoRoot, 3)) {
            boolean hasPmxFile = stream.anyMatch(p -> p.toString().toLowerCase().endsWith(".pmx") && Files.isRegularFile(p));
            if (hasPmxFile) {
                return RepoFormat.PMX_FOLDER;
            }
        } catch (Exception ignored) {
        }

        return RepoFormat.UNKNOWN;
    }
}
