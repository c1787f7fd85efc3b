/*
 * Loads, repairs and applies the client's model configuration. initializeConfig loads or creates
 * the config and may swap in a peer dev config that can find a model. applyRuntimeConfig then
 * stores the config, pushes render mode and scale to the loaded model, and either restarts a hot
 * load when the pipeline flow profile changed or hands the config to the pipeline. Model paths
 * resolve through a fallback chain: the in-memory activeModelPath, the configured pmxPath, the
 * model registry, then a sibling .pmx. A recovered path is written back to the config and saved.
 */
package net.norterio.jaltalix.client.runtime;

import jaltalix.ConfigPaths;
import jaltalix.ConfigStore;
import jaltalix.ModelConfig;
import jaltalix.ModelLibrary;
import jaltalix.PmxModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.norterio.jaltalix.core.GraphPipelineManager;

public final class CsmClientConfigCoordinator {

    /**
     * Set by hotLoadModel and updateAndSaveConfig and cleared by reset;
     * getResolvedCurrentModelPath prefers it only while it is non-blank and the file exists.
     */
    private static volatile String activeModelPath = "";

    private CsmClientConfigCoordinator() {
    }

    public static ModelConfig initializeConfig() {
        migratePeerDevArtifactsIfMissing();
        ModelConfig config = ConfigStore.loadOrCreate(CsmClientEnvironment.configDir());
        config = importPeerDevConfigIfNeeded(config);
        applyRuntimeConfig(config);
        // The serial is reset only after the config has been applied, so the first frame counted
        // belongs to the applied config.
        CsmClientRuntime.resetRenderFrameSerial();
        return config;
    }

    public static void saveConfig(ModelConfig config) {
        if (config != null) {
            ConfigStore.save(CsmClientEnvironment.configDir(), config);
        }
    }

    public static void applyRuntimeConfig(ModelConfig config) {
        if (config == null) {
            return;
        }

        // Defaults are filled before anything below reads the config, including directory
        // resolution and the pipeline flow profile.
        config.applyDefaults();
        ensureRuntimeAssetDirectories(config);
        CsmClientRuntime.setConfig(config);
        CsmClientRuntime.setResolvedModelPath(getResolvedCurrentModelPath());
        CsmRenderModeRuntimeState.setRenderMode(config.renderMode);
        PmxModel model = CsmClientRuntime.model();
        if (model != null) {
            // previewScale is fixed at 0.08 whatever the config says; only scale follows
            // config.scale.
            model.previewScale = 0.08f;
            model.scale = config.scale;
        }
        CsmClientHotLoadCoordinator.applyRuntimeConfig(config);

        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        // Compares against the normalized profile, so spellings that normalize to the same value
        // do not count as a change; a null pipeline never counts as changed.
        boolean pipelineFlowProfileChanged = pipeline != null
                && !Objects.equals(
                pipeline.getPipelineFlowProfile(),
                ModelConfig.normalizePipelineFlow(config.pipelineFlowProfile)
        );
        // When the profile changed and a model path is known, a full hot load of that model
        // replaces the direct pipeline update and the method returns early. With a blank path, the
        // change falls through to CsmPipelineRuntimeSupport instead.
        if (pipelineFlowProfileChanged) {
            String currentModelPath = getResolvedCurrentModelPath();
            if (currentModelPath != null && !currentModelPath.isBlank()) {
                CsmClientPlayerStateCoordinator.resetTracking();
                CsmClientHotLoadCoordinator.startHotLoad(
                        currentModelPath,
                        config,
                        CsmClientEnvironment.configDir(),
                        CsmClientEnvironment.gameDir()
                );
                return;
            }
        }

        CsmPipelineRuntimeSupport.applyRuntimeConfig(pipeline, config);
    }

    /**
     * For the mmdb3 setting only the parent folder is created, because it resolves to a file. A
     * failure on one folder is logged and the loop continues, so the other folders are still
     * created.
     */
    private static void ensureRuntimeAssetDirectories(ModelConfig config) {
        List<Path> directories = new ArrayList<>();
        directories.add(ModelConfig.resolveModelRepoDir(CsmClientEnvironment.gameDir(), config));
        directories.add(ModelConfig.resolveMotionDir(CsmClientEnvironment.gameDir(), config));
        directories.add(ModelConfig.resolveEquipmentDir(CsmClientEnvironment.gameDir(), config));
        directories.add(ModelConfig.resolveBgmDir(CsmClientEnvironment.gameDir(), config));
        directories.add(ModelConfig.resolvePbrMaterialsDir(CsmClientEnvironment.gameDir(), config));
        Path mmdb3Parent = ModelConfig.resolveMmdb3File(CsmClientEnvironment.gameDir(), config).getParent();
        if (mmdb3Parent != null) {
            directories.add(mmdb3Parent);
        }

        for (Path directory : directories) {
            if (directory == null) {
                continue;
            }
            try {
                Files.createDirectories(directory);
            } catch (IOException e) {
                System.err.println("[JaltaLix] Failed to create runtime asset directory " + directory + ": "
                        + e.getMessage());
            }
        }
    }

    /**
     * Only records and saves the selection: unlike hotLoadModel, it starts no load and does not
     * reset tracking. mmdb3Path and scale are stored exactly as given.
     */
    public static void updateAndSaveConfig(String modelPath, String mmdb3Path, float scale) {
        ModelConfig config = ensureConfig();
        String resolvedModelPath = resolveRequestedModelPath(modelPath);
        config.pmxPath = resolvedModelPath;
        config.mmdb3Path = mmdb3Path;
        config.scale = scale;
        activeModelPath = resolvedModelPath;
        CsmClientRuntime.setResolvedModelPath(resolvedModelPath);
        saveConfig(config);
    }

    /**
     * The path is saved before the hot load starts, so the config on disk already names the model
     * being loaded.
     */
    public static void hotLoadModel(String modelPath) {
        ModelConfig config = ensureConfig();
        String resolvedModelPath = resolveRequestedModelPath(modelPath);
        config.pmxPath = resolvedModelPath;
        activeModelPath = resolvedModelPath;
        CsmClientRuntime.setResolvedModelPath(resolvedModelPath);
        saveConfig(config);
        CsmClientPlayerStateCoordinator.resetTracking();
        CsmClientHotLoadCoordinator.startHotLoad(
                resolvedModelPath,
                config,
                CsmClientEnvironment.configDir(),
                CsmClientEnvironment.gameDir()
        );
    }

    /**
     * A null or blank fingerprint counts as accepted, so a model without one is never held back by
     * this check.
     */
    public static boolean hasAcceptedModelCommentFingerprint(String modelCommentFingerprint) {
        if (modelCommentFingerprint == null || modelCommentFingerprint.isBlank()) {
            return true;
        }
        ModelConfig config = ensureConfig();
        config.applyDefaults();
        return config.acceptedModelCommentFingerprints.contains(modelCommentFingerprint);
    }

    /**
     * A fingerprint is added once, and the config is saved only when the list actually grew; null
     * or blank input is ignored.
     */
    public static void acceptModelCommentFingerprint(String modelCommentFingerprint) {
        if (modelCommentFingerprint == null || modelCommentFingerprint.isBlank()) {
            return;
        }
        ModelConfig config = ensureConfig();
        config.applyDefaults();
        if (!config.acceptedModelCommentFingerprints.contains(modelCommentFingerprint)) {
            config.acceptedModelCommentFingerprints.add(modelCommentFingerprint);
            saveConfig(config);
        }
    }

    /**
     * Whichever branch wins, the result is also published to CsmClientRuntime, so each call
     * overwrites the runtime's resolved path.
     */
    public static String getResolvedCurrentModelPath() {
        Path activePath;
        if (activeModelPath != null && !activeModelPath.isBlank()
                && (activePath = normalizeModelPath(activeModelPath)) != null && Files.exists(activePath)) {
            String resolved = activePath.toString();
            CsmClientRuntime.setResolvedModelPath(resolved);
            return resolved;
        }

        String resolved = resolveConfiguredModelPath();
        CsmClientRuntime.setResolvedModelPath(resolved);
        return resolved;
    }

    public static void reset() {
        activeModelPath = "";
    }

    /**
     * Lets the path and fingerprint methods run when no config is stored yet, by loading one from
     * configDir and storing it in the runtime.
     */
    private static ModelConfig ensureConfig() {
        ModelConfig config = CsmClientRuntime.config();
        if (config == null) {
            config = ConfigStore.loadOrCreate(CsmClientEnvironment.configDir());
            CsmClientRuntime.setConfig(config);
        }
        return config;
    }

    /**
     * The chain runs in order: existing configured file, then registry, then sibling .pmx, and the
     * first hit is saved back if it differs. Example: pmxPath "models/a/a_old.pmx" is missing and
     * the registry gives nothing, but "models/a/a.pmx" exists, so pmxPath becomes that absolute
     * path and is saved. If nothing is found, the normalized missing path is still returned.
     */
    private static String resolveConfiguredModelPath() {
        ModelConfig config = CsmClientRuntime.config();
        if (config == null) {
            return "";
        }

        Path configured = normalizeModelPath(config.pmxPath);
        if (configured != null && Files.exists(configured)) {
            String resolved = configured.toString();
            // Saving only when the string differs avoids rewriting the config on every call; a
            // relative pmxPath is stored once in absolute form.
            if (!resolved.equals(config.pmxPath)) {
                config.pmxPath = resolved;
                saveConfig(config);
            }
            return resolved;
        }

        String registryResolved = resolveModelPathFromRegistry(config, configured);
        if (!registryResolved.isBlank()) {
            if (!registryResolved.equals(config.pmxPath)) {
                System.out.println("[JaltaLix] Runtime model path recovered from model registry: " + registryResolved);
                config.pmxPath = registryResolved;
                saveConfig(config);
            }
            return registryResolved;
        }

        String siblingResolved = recoverMissingModelPath(configured);
        if (!siblingResolved.isBlank()) {
            if (!siblingResolved.equals(config.pmxPath)) {
                System.out.println("[JaltaLix] Runtime model path recovered from sibling PMX: " + siblingResolved);
                config.pmxPath = siblingResolved;
                saveConfig(config);
            }
            return siblingResolved;
        }

        if (configured != null) {
            return configured.toString();
        }
        if (config.pmxPath != null) {
            return config.pmxPath;
        }
        return "";
    }

    /**
     * Unlike resolveConfiguredModelPath, this skips the registry and never saves. A missing path
     * with no sibling is returned in normalized form, or raw if it could not be normalized.
     */
    private static String resolveRequestedModelPath(String requestedPath) {
        Path normalized = normalizeModelPath(requestedPath);
        if (normalized != null && Files.exists(normalized)) {
            return normalized.toString();
        }

        String siblingResolved = recoverMissingModelPath(normalized);
        if (!siblingResolved.isBlank()) {
            return siblingResolved;
        }

        if (normalized != null) {
            return normalized.toString();
        }
        if (requestedPath != null) {
            return requestedPath;
        }
        return "";
    }

    /**
     * The library lookup needs a non-blank modelRepoPath and an existing repo folder. Any
     * exception from the lookup is logged and turned into an empty result.
     */
    private static String resolveModelPathFromRegistry(ModelConfig config, Path configuredPath) {
        if (config.modelRepoPath == null || config.modelRepoPath.isBlank()) {
            return "";
        }

        Path repoDir = ModelConfig.resolveModelRepoDir(CsmClientEnvironment.gameDir(), config);
        if (!Files.isDirectory(repoDir)) {
            return "";
        }

        try {
            String directory = ModelLibrary.open(
                    CsmClientEnvironment.configDir(),
                    repoDir,
                    configuredPath != null ? configuredPath.toString() : ""
            ).resolveModelPath(repoDir);
            // The registry's answer is used only if it normalizes to a path that exists.
            if (directory == null || directory.isBlank()) {
                return "";
            }
            Path resolved = normalizeModelPath(directory);
            if (resolved != null && Files.exists(resolved)) {
                return resolved.toString();
            }
            return "";
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to recover model path from registry: " + e.getMessage());
            return "";
        }
    }

    /**
     * Picks a .pmx file beside the configured one in three passes. First, a name equal to the
     * parent folder's name, ignoring case, wins: folder "Miku" chooses "miku.pmx". Next, a prefix
     * match either way, case-sensitive: configured "Miku_v2" matches "Miku.pmx". Last, the only
     * candidate is used if there is exactly one. Files.list has no fixed order, so with several
     * matches in one pass the first listed file wins.
     */
    private static String recoverMissingModelPath(Path configuredPath) {
        if (configuredPath == null) {
            return "";
        }

        Path parent = configuredPath.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return "";
        }

        List<Path> candidates = new ArrayList<>();
        try (Stream<Path> stream = Files.list(parent)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".pmx"))
                    .forEach(candidates::add);
        } catch (IOException e) {
            return "";
        }

        if (candidates.isEmpty()) {
            return "";
        }

        String parentName = parent.getFileName() != null ? stripExtension(parent.getFileName().toString()) : "";
        for (Path candidate : candidates) {
            String candidateName = stripExtension(candidate.getFileName().toString());
            if (!parentName.isBlank() && candidateName.equalsIgnoreCase(parentName)) {
                return candidate.toAbsolutePath().normalize().toString();
            }
        }

        String configuredName = stripExtension(configuredPath.getFileName().toString());
        for (Path candidate : candidates) {
            String candidateName = stripExtension(candidate.getFileName().toString());
            if (configuredName.startsWith(candidateName) || candidateName.startsWith(configuredName)) {
                return candidate.toAbsolutePath().normalize().toString();
            }
        }

        if (candidates.size() == 1) {
            return candidates.get(0).toAbsolutePath().normalize().toString();
        }

        return "";
    }

    /**
     * Blank or null input gives null, and relative paths are resolved against gameDir. Path.of
     * throws InvalidPathException on malformed input, and nothing here catches it.
     */
    private static Path normalizeModelPath(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        Path path = Path.of(raw.trim());
        if (!path.isAbsolute()) {
            path = CsmClientEnvironment.gameDir().resolve(path);
        }
        return path.normalize().toAbsolutePath();
    }

    /**
     * Imports only when the local config cannot find any model and the peer config can. The peer
     * config is then written over the local one, and the peer registry is copied too.
     */
    private static ModelConfig importPeerDevConfigIfNeeded(ModelConfig loadedConfig) {
        if (loadedConfig == null || hasDiscoverableModel(loadedConfig)) {
            return loadedConfig;
        }

        Path peerMainConfig = ConfigPaths.findLegacyMainConfig(CsmClientEnvironment.configDir());
        if (peerMainConfig == null) {
            return loadedConfig;
        }

        Path peerConfigDir = resolveConfigDirFromConfigFile(peerMainConfig);
        if (peerConfigDir == null) {
            return loadedConfig;
        }

        ModelConfig peerConfig = ConfigStore.load(peerConfigDir);
        if (peerConfig == null || !hasDiscoverableModel(peerConfig)) {
            return loadedConfig;
        }

        System.out.println("[JaltaLix] Importing shared dev config from " + peerMainConfig);
        ConfigStore.save(CsmClientEnvironment.configDir(), peerConfig);
        copyPeerModelRegistryIfAvailable();
        return peerConfig;
    }

    private static void migratePeerDevArtifactsIfMissing() {
        ConfigPaths.resolveModelRegistry(CsmClientEnvironment.configDir());
        ConfigPaths.resolveAnimLayout(CsmClientEnvironment.configDir());
        ConfigPaths.resolveDebugConfig(CsmClientEnvironment.configDir());
        // These calls run before loadOrCreate in initializeConfig; any return values of the
        // ConfigPaths calls are not used.
        CsmPipelineFlowSupport.migrateLegacyMotionMatchingArtifacts(
                CsmClientEnvironment.configDir(),
                CsmClientEnvironment.gameDir()
        );
    }

    /**
     * A .pmx file at most five levels below the repo counts, for example repo/a/b/c/d/m.pmx.
     * Unlike the registry lookup, a blank modelRepoPath still lets the repo be searched through
     * the default setting.
     */
    private static boolean hasDiscoverableModel(ModelConfig config) {
        Path configuredModel = normalizeModelPath(config.pmxPath);
        if (configuredModel != null && Files.exists(configuredModel)) {
            return true;
        }

        Path repoDir = normalizeRepoPath(config.modelRepoPath);
        if (repoDir == null || !Files.isDirectory(repoDir)) {
            return false;
        }

        try (Stream<Path> stream = Files.find(
                repoDir,
                5,
                (path, attrs) -> attrs.isRegularFile() && path.getFileName().toString().toLowerCase().endsWith(".pmx")
        )) {
            return stream.findFirst().isPresent();
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * "mods/JaltaLix/pmxModels" is passed as the fallback setting, and a result that is not an
     * existing folder becomes null.
     */
    private static Path normalizeRepoPath(String raw) {
        Path path = ModelConfig.resolvePathSetting(
                CsmClientEnvironment.gameDir(),
                raw,
                "mods/JaltaLix/pmxModels"
        );
        if (path == null || !Files.isDirectory(path)) {
            return null;
        }
        return path;
    }

    /**
     * A config file inside a folder named "jaltalix", in any case, maps to that folder's parent:
     * config/jaltalix/x.json gives config.
     */
    private static Path resolveConfigDirFromConfigFile(Path configFile) {
        Path parent = configFile != null ? configFile.getParent() : null;
        if (parent == null) {
            return null;
        }
        if (parent.getFileName() != null && "jaltalix".equalsIgnoreCase(parent.getFileName().toString())) {
            return parent.getParent();
        }
        return parent;
    }

    private static void copyPeerModelRegistryIfAvailable() {
        Path peerRegistry = ConfigPaths.findLegacyModelRegistry(CsmClientEnvironment.configDir());
        if (peerRegistry == null) {
            return;
        }

        try {
            Path target = ConfigPaths.getModelRegistryPath(CsmClientEnvironment.configDir());
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING overwrites any local registry; on an I/O failure the error is only
            // logged and the imported config stays in place.
            Files.copy(peerRegistry, target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[JaltaLix] Imported shared model registry from " + peerRegistry);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to import shared model registry: " + e.getMessage());
        }
    }

    /**
     * The lastDot > 0 check keeps names that start with a dot whole, so ".pmx" stays ".pmx", while
     * "a.b.pmx" becomes "a.b".
     */
    private static String stripExtension(String name) {
        int lastDot = name.lastIndexOf('.');
        return lastDot > 0 ? name.substring(0, lastDot) : name;
    }
}
