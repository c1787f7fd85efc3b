/*
 * Resolves where each of the mod's config files lives, placing them in a jaltalix subfolder of the
 * given config directory, and makes sure a file exists there on first use. Each resolve method
 * builds the preferred path, then migrateConfigFile copies the first existing older copy into it:
 * a flat file directly in the config directory, a development asset path, or a copy found in the
 * run directories of an enclosing Gradle or git checkout. seedResolved then writes the default
 * bundled in the jar if nothing was found. Files for the full pipeline flow get a _full suffix in
 * their names, while other flows use the plain name.
 */
package jaltalix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigPaths {
    private static final String MOD_ID = "jaltalix";
    /**
     * Classpath folder holding the bundled defaults; the leading slash makes getResourceAsStream
     * look it up from the classpath root rather than relative to this class's package.
     */
    private static final String DEFAULT_CONFIG_RESOURCE_DIR = "/jaltalix-default-config/";
    private static final String MAIN_CONFIG_FILE = "jaltalix.json";
    private static final String MODEL_REGISTRY_FILE = "csm_model_registry.json";
    private static final String ANIMATION_FILE = "animation.json";
    private static final String ANIMATION_FULL_FILE = "animation_full.json";
    private static final String ANIM_LAYOUT_FILE = "jaltalix_anim_layout.properties";
    private static final String DEBUG_CONFIG_FILE = "jaltalix_debug.properties";
    private static final String PIPELINE_GRAPH_FILE = "pipeline.graph";
    private static final String PIPELINE_FULL_GRAPH_FILE = "pipeline_full.graph";
    private static final String PIPELINE_LAYOUT_FILE = "pipeline_layout.json";
    private static final String PIPELINE_LAYOUT_FULL_FILE = "pipeline_layout_full.json";
    /**
     * Fixed absolute Windows path used only as a migration source for the full-flow animation and
     * returned by getDevAnimationPath; when it does not exist, migrateConfigFile just skips it.
     */
    private static final Path DEV_ANIMATION_PATH = Paths.get("D:\\JaltaLixModProject\\csmAssets\\animation.json");

    private ConfigPaths() {}

    public static Path getMainConfigPath(Path configDir) {
        return configDir(configDir).resolve(MAIN_CONFIG_FILE);
    }

    private static Path legacyMainConfigPath(Path configDir) {
        return configDir.resolve(MAIN_CONFIG_FILE);
    }

    /**
     * Candidate order is the flat jaltalix.json directly in configDir, then a copy from the
     * project's run directories; the bundled default is written only if neither exists.
     */
    public static Path resolveMainConfig(Path configDir) {
        Path preferred = getMainConfigPath(configDir);
        return seedResolved(migrateConfigFile(preferred,
            configDir.resolve(MAIN_CONFIG_FILE),
            findLegacyMainConfig(configDir)), MAIN_CONFIG_FILE);
    }

    public static Path findLegacyMainConfig(Path configDir) {
        return findLegacyConfigFile(configDir, MAIN_CONFIG_FILE);
    }

    public static Path getModelRegistryPath(Path configDir) {
        return configDir(configDir).resolve(MODEL_REGISTRY_FILE);
    }

    private static Path legacyModelRegistryPath(Path configDir) {
        return configDir.resolve(MODEL_REGISTRY_FILE);
    }

    /**
     * Unlike the other resolve methods, the result is not passed to seedResolved, so when no
     * candidate exists the returned path may point at a missing file.
     */
    public static Path resolveModelRegistry(Path configDir) {
        return migrateConfigFile(getModelRegistryPath(configDir),
            configDir.resolve(MODEL_REGISTRY_FILE),
            findLegacyModelRegistry(configDir));
    }

    public static Path findLegacyModelRegistry(Path configDir) {
        return findLegacyConfigFile(configDir, MODEL_REGISTRY_FILE);
    }

    private static Path getBaseAnimationPath(Path configDir) {
        return getAnimationPath(configDir, "base");
    }

    public static Path getAnimationPath(Path configDir, String pipelineFlow) {
        return configDir(configDir).resolve(variantFileName(ANIMATION_FILE, pipelineFlow));
    }

    public static Path getDevAnimationPath() {
        return DEV_ANIMATION_PATH;
    }

    private static Path resolveBaseAnimation(Path configDir) {
        return resolveAnimation(configDir, "base");
    }

    public static Path resolveAnimation(Path configDir, String pipelineFlow) {
        String flow = ModelConfig.normalizePipelineFlow(pipelineFlow);
        String fileName = variantFileName(ANIMATION_FILE, flow);
        Path preferred = getAnimationPath(configDir, flow);
        // Only the full flow also tries the fixed development animation path, and it is tried
        // before any project-run copy.
        if ("full".equals(flow)) {
            return seedResolved(migrateConfigFile(preferred,
                DEV_ANIMATION_PATH,
                findLegacyAnimation(configDir, flow)), fileName);
        }
        // Other flows have no flat configDir candidate: only a project-run copy of the plain
        // animation.json can be migrated before seeding.
        return seedResolved(migrateConfigFile(preferred,
            findLegacyAnimation(configDir, flow)), fileName);
    }

    private static Path findLegacyBaseAnimation(Path configDir) {
        return findLegacyAnimation(configDir, "base");
    }

    public static Path findLegacyAnimation(Path configDir, String pipelineFlow) {
        return findLegacyConfigFile(configDir, variantFileName(ANIMATION_FILE, pipelineFlow));
    }

    public static Path getAnimLayoutPath(Path configDir) {
        return configDir(configDir).resolve(ANIM_LAYOUT_FILE);
    }

    private static Path legacyAnimLayoutPath(Path configDir) {
        return configDir.resolve(ANIM_LAYOUT_FILE);
    }

    public static Path resolveAnimLayout(Path configDir) {
        Path preferred = getAnimLayoutPath(configDir);
        return seedResolved(migrateConfigFile(preferred,
            configDir.resolve(ANIM_LAYOUT_FILE),
            findLegacyConfigFile(configDir, ANIM_LAYOUT_FILE)), ANIM_LAYOUT_FILE);
    }

    private static Path findLegacyAnimLayout(Path configDir) {
        return findLegacyConfigFile(configDir, ANIM_LAYOUT_FILE);
    }

    public static Path getDebugConfigPath(Path configDir) {
        return configDir(configDir).resolve(DEBUG_CONFIG_FILE);
    }

    private static Path legacyDebugConfigPath(Path configDir) {
        return configDir.resolve(DEBUG_CONFIG_FILE);
    }

    public static Path resolveDebugConfig(Path configDir) {
        Path preferred = getDebugConfigPath(configDir);
        return seedResolved(migrateConfigFile(preferred,
            configDir.resolve(DEBUG_CONFIG_FILE),
            findLegacyConfigFile(configDir, DEBUG_CONFIG_FILE)), DEBUG_CONFIG_FILE);
    }

    private static Path findLegacyDebugConfig(Path configDir) {
        return findLegacyConfigFile(configDir, DEBUG_CONFIG_FILE);
    }

    private static Path getBasePipelineGraphPath(Path configDir) {
        return getPipelineGraphPath(configDir, "base");
    }

    public static Path getPipelineGraphPath(Path configDir, String pipelineFlow) {
        return configDir(configDir).resolve(variantFileName(PIPELINE_GRAPH_FILE, pipelineFlow));
    }

    public static Path getDevPipelineGraphPath(Path projectRoot) {
        return projectRoot.resolve("csmAssets").resolve("graphs").resolve(PIPELINE_GRAPH_FILE);
    }

    private static Path resolveBasePipelineGraph(Path configDir, Path projectRootForSeeding) {
        return resolvePipelineGraph(configDir, projectRootForSeeding, "base");
    }

    public static Path resolvePipelineGraph(Path configDir, Path projectRootForSeeding, String pipelineFlow) {
        String flow = ModelConfig.normalizePipelineFlow(pipelineFlow);
        String fileName = variantFileName(PIPELINE_GRAPH_FILE, flow);
        Path preferred = getPipelineGraphPath(configDir, flow);
        // For non-full flows projectRootForSeeding is never read, so it may be null there; the
        // full flow calls resolve on it and needs it non-null.
        if (!"full".equals(flow)) {
            return seedResolved(migrateConfigFile(preferred,
                findLegacyPipelineGraph(configDir, flow)), fileName);
        }
        // The development candidate is the plain pipeline.graph under csmAssets/graphs, so on
        // first use pipeline_full.graph is copied from that file; it is tried before the
        // project-run copy of pipeline_full.graph.
        Path devCandidate = getDevPipelineGraphPath(projectRootForSeeding);
        Path legacyConfig = findLegacyPipelineGraph(configDir, flow);
        return seedResolved(migrateConfigFile(preferred,
            devCandidate,
            legacyConfig), fileName);
    }

    private static Path findLegacyBasePipelineGraph(Path configDir) {
        return findLegacyPipelineGraph(configDir, "base");
    }

    public static Path findLegacyPipelineGraph(Path configDir, String pipelineFlow) {
        return findLegacyConfigFile(configDir, variantFileName(PIPELINE_GRAPH_FILE, pipelineFlow));
    }

    private static Path getBasePipelineLayoutPath(Path configDir) {
        return getPipelineLayoutPath(configDir, "base");
    }

    public static Path getPipelineLayoutPath(Path configDir, String pipelineFlow) {
        return configDir(configDir).resolve(variantFileName(PIPELINE_LAYOUT_FILE, pipelineFlow));
    }

    public static Path getDevPipelineLayoutPath(Path projectRoot) {
        return projectRoot.resolve("csmAssets").resolve("graphs").resolve(PIPELINE_LAYOUT_FILE);
    }

    private static Path resolveBasePipelineLayout(Path configDir, Path projectRootForSeeding) {
        return resolvePipelineLayout(configDir, projectRootForSeeding, "base");
    }

    public static Path resolvePipelineLayout(Path configDir, Path projectRootForSeeding, String pipelineFlow) {
        String flow = ModelConfig.normalizePipelineFlow(pipelineFlow);
        String fileName = variantFileName(PIPELINE_LAYOUT_FILE, flow);
        Path preferred = getPipelineLayoutPath(configDir, flow);
        if (!"full".equals(flow)) {
            return seedResolved(migrateConfigFile(preferred,
                findLegacyPipelineLayout(configDir, flow)), fileName);
        }
        // Same pattern as the graph: the full layout is copied from the plain pipeline_layout.json
        // in csmAssets/graphs when present, else from a project-run pipeline_layout_full.json,
        // else seeded from the jar.
        Path devCandidate = getDevPipelineLayoutPath(projectRootForSeeding);
        Path legacyConfig = findLegacyPipelineLayout(configDir, flow);
        return seedResolved(migrateConfigFile(preferred,
            devCandidate,
            legacyConfig), fileName);
    }

    private static Path findLegacyBasePipelineLayout(Path configDir) {
        return findLegacyPipelineLayout(configDir, "base");
    }

    public static Path findLegacyPipelineLayout(Path configDir, String pipelineFlow) {
        return findLegacyConfigFile(configDir, variantFileName(PIPELINE_LAYOUT_FILE, pipelineFlow));
    }

    private static Path migrateSingleConfigFile(Path preferred, Path source) {
        return migrateConfigFile(preferred, new Path[]{source});
    }

    // Copies the first existing candidate to the preferred location if that does not exist yet.
    private static Path migrateConfigFile(Path preferred, Path... sourceCandidates) {
        // An existing preferred file always wins, so once a file is migrated or seeded the
        // candidates are never consulted again.
        if (Files.exists(preferred)) {
            return preferred;
        }
        for (Path source : sourceCandidates) {
            // Null entries are what findLegacyConfigFile returns when it finds nothing; missing
            // sources are passed over so the next candidate is tried.
            if (source == null || preferred.equals(source) || !Files.exists(source)) {
                continue;
            }
            try {
                Path parent = preferred.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // Files.copy without options refuses to overwrite, so a file created at preferred
                // in the meantime ends in the IOException branch.
                Files.copy(source, preferred);
                System.out.println("[JaltaLix] Migrated config file to: " + preferred);
                return preferred;
            } catch (IOException e) {
                System.err.println("[JaltaLix] Failed to migrate config file from "
                    + source + " to " + preferred + ": " + e.getMessage());
                // After a failed copy the existing source is returned so the caller can still read
                // its contents; remaining candidates are not tried.
                return source;
            }
        }
        // With no usable candidate the still-missing preferred path is returned, which lets
        // seedResolved write the bundled default there.
        return preferred;
    }

    // Writes the default bundled in the jar when no file exists at the given path.
    private static void seedDefaultConfig(Path preferred, String fileName) {
        // Returns quietly on any missing input or an existing target, so calling this on a path
        // that migrateConfigFile already filled, or on the source it returned after a failed copy,
        // changes nothing.
        if (preferred == null || fileName == null || fileName.isBlank() || Files.exists(preferred)) {
            return;
        }
        try (InputStream defaultConfig = ConfigPaths.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE_DIR + fileName)) {
            // A null stream means the jar bundles no default under that name; the file is then
            // left missing and no message is printed.
            if (defaultConfig == null) {
                return;
            }
            Path parent = preferred.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.copy(defaultConfig, preferred);
            System.out.println("[JaltaLix] Seeded bundled config default to: " + preferred);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to seed bundled config default "
                + fileName + " to " + preferred + ": " + e.getMessage());
        }
    }

    // Seeds the bundled default at the resolved path when nothing exists there, then returns it.
    private static Path seedResolved(Path resolved, String fileName) {
        seedDefaultConfig(resolved, fileName);
        return resolved;
    }

    // Looks for a copy of the file in the run directories of the surrounding project checkout.
    private static Path findLegacyConfigFile(Path configDir, String fileName) {
        // Without a Gradle or git root within eight levels above configDir, no project copy is
        // searched for and null is returned.
        Path projectRoot = findProjectRoot(configDir);
        if (projectRoot == null) {
            return null;
        }
        // Both in-config locations are normalized so they can be compared with the candidates; a
        // candidate that is either of them is skipped, since the resolve methods already use those
        // paths as the target or as their own candidate.
        Path preferred = configDir(configDir).resolve(fileName).toAbsolutePath().normalize();
        Path sameRootLegacy = configDir.resolve(fileName).toAbsolutePath().normalize();
        // Searched in this order: fabric/runs/client/config/jaltalix, fabric/runs/client,
        // fabric/run/config/jaltalix, fabric/run, neoforge/run/config/jaltalix, neoforge/run; the
        // first existing one wins.
        Path[] candidates = {
            projectRoot.resolve("fabric").resolve("runs").resolve("client")
                .resolve("config").resolve(MOD_ID).resolve(fileName),
            projectRoot.resolve("fabric").resolve("runs").resolve("client").resolve(fileName),
            projectRoot.resolve("fabric").resolve("run").resolve("config")
                .resolve(MOD_ID).resolve(fileName),
            projectRoot.resolve("fabric").resolve("run").resolve(fileName),
            projectRoot.resolve("neoforge").resolve("run").resolve("config")
                .resolve(MOD_ID).resolve(fileName),
            projectRoot.resolve("neoforge").resolve("run").resolve(fileName)
        };
        for (Path candidate : candidates) {
            Path normalized = candidate.toAbsolutePath().normalize();
            if (!normalized.equals(preferred) && !normalized.equals(sameRootLegacy)
                && Files.exists(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Every get*Path method builds its result inside this subfolder, while the argument itself,
     * the flat location, is only tried as a migration source.
     */
    private static Path configDir(Path legacyPath) {
        return legacyPath.resolve(MOD_ID);
    }

    private static String variantFileName(String fileName, String pipelineFlow) {
        String flow = ModelConfig.normalizePipelineFlow(pipelineFlow);
        // normalizePipelineFlow is applied again here, so callers may pass an unnormalized flow;
        // anything other than full keeps the plain name.
        if (!"full".equals(flow)) {
            return fileName;
        }
        return switch (fileName) {
            case ANIMATION_FILE -> ANIMATION_FULL_FILE;
            case PIPELINE_GRAPH_FILE -> PIPELINE_FULL_GRAPH_FILE;
            case PIPELINE_LAYOUT_FILE -> PIPELINE_LAYOUT_FULL_FILE;
            default -> {
                // Other names get _full inserted before the last dot, e.g.
                // jaltalix_debug.properties becomes jaltalix_debug_full.properties; with no dot,
                // or only a leading one as in .cfg (dot 0), _full is appended, giving .cfg_full.
                int dot = fileName.lastIndexOf('.');
                if (dot <= 0) {
                    yield fileName + "_full";
                }
                yield fileName.substring(0, dot) + "_full" + fileName.substring(dot);
            }
        };
    }

    // Walks up at most eight directories looking for a Gradle or git root.
    private static Path findProjectRoot(Path start) {
        // A null start ends the search at once; for /a/b/c the loop checks c, b, a and the root,
        // then stops when getParent returns null.
        Path current = start != null ? start.toAbsolutePath().normalize() : null;
        for (int i = 0; current != null && i < 8; i++) {
            if (Files.exists(current.resolve("settings.gradle.kts"))
                || Files.exists(current.resolve("settings.gradle"))
                || Files.exists(current.resolve(".git"))) {
                return current;
            }
            current = current.getParent();
        }
        return null;
    }
}
