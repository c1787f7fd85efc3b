/*
 * Holds a model's settings as public mutable fields, and applyDefaults turns whatever was loaded
 * into a consistent state. It maps loose or alias strings to canonical values, clamps or resets
 * numbers, normalises asset paths and sends known old locations back to the defaults. The static
 * normalize helpers compare case-insensitively and fall back to a default for unknown or null
 * input, so the predicate methods re-run them and give correct answers even on fields
 * applyDefaults has not touched. The resolve methods turn a configured path into an absolute Path,
 * resolving relative paths against a given model directory.
 */
package jaltalix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ModelConfig {
    public static final boolean DEBUG_RENDER_CAMERA_DIAGNOSTICS = false;

    /**
     * Base unit for scale: once converted, a stored scale of 1.0 stands for a world scale of 0.08.
     */
    public static final float ENGINE_UNIT_SCALE = 0.08f;

    public static final String STATE_TRANSFORM_ROOT = "root";
    public static final String STATE_TRANSFORM_ENTITY = "entity";
    public static final String WORLD_PIPELINE_SYNC = "sync";
    public static final String WORLD_PIPELINE_ASYNC_CPU = "async-cpu";
    public static final String WORLD_PIPELINE_ASYNC_GPU = "async-gpu";
    public static final String RENDER_MODE_LITE = "lite";
    public static final String RENDER_MODE_NPR = "npr";
    public static final String RENDER_MODE_PBR = "pbr";
    public static final String RAIN_QUALITY_FAST = "fast";
    public static final String RAIN_QUALITY_ULTRA = "ultra";
    public static final int AUTO_SWITCH_OFF = 0;
    public static final int AUTO_SWITCH_RESET = 1;
    public static final int AUTO_SWITCH_HOLD = 2;
    public static final String SHADOW_MODE_OFF = "off";
    public static final String SHADOW_MODE_SIMPLIFIED = "simplified";
    public static final String SHADOW_MODE_NATIVE = "native";
    public static final String PIPELINE_FLOW_BASE = "base";
    public static final String PIPELINE_FLOW_FULL = "full";
    /**
     * The default profile and the MM profile are aliases of base and full, so comparisons against
     * them match the canonical strings.
     */
    public static final String PIPELINE_FLOW_DEFAULT = PIPELINE_FLOW_BASE;
    public static final String PIPELINE_FLOW_MM = PIPELINE_FLOW_FULL;
    public static final float THIRD_PERSON_CAMERA_DISTANCE_DEFAULT = 1.0f;
    public static final float THIRD_PERSON_CAMERA_DISTANCE_MIN = 0.30f;
    public static final float THIRD_PERSON_CAMERA_DISTANCE_MAX = 2.0f;
    public static final float THIRD_PERSON_CAMERA_ROTATION_DEFAULT = 0.0f;
    public static final float THIRD_PERSON_CAMERA_ROTATION_MAX = 60.0f;
    /**
     * Relative on purpose: resolvePathSetting joins relative values onto the model directory it is
     * given.
     */
    public static final String DEFAULT_RUNTIME_ASSET_ROOT = "mods/JaltaLix";
    public static final String DEFAULT_MODEL_REPO_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/pmxModels";
    public static final String DEFAULT_MMDB3_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/mmdb3/database.mmdb3";
    public static final String DEFAULT_MOTION_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/motions";
    public static final String DEFAULT_EQUIPMENT_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/equipments";
    public static final String DEFAULT_BGM_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/bgms";
    public static final String DEFAULT_PBR_MATERIALS_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/PBR_materials";

    public String pmxPath = "";
    public String mmdb3Path = DEFAULT_MMDB3_PATH;
    public String modelRepoPath = DEFAULT_MODEL_REPO_PATH;
    public String motionPath = DEFAULT_MOTION_PATH;
    public String equipmentPath = DEFAULT_EQUIPMENT_PATH;
    public String bgmPath = DEFAULT_BGM_PATH;
    public String pbrMaterialsPath = DEFAULT_PBR_MATERIALS_PATH;
    public String playbackBgmPath = "";
    public float playbackBgmDelaySeconds = 0.0f;
    /**
     * Holds a world scale (default 0.08) until applyDefaults runs; after that it holds a multiple
     * of ENGINE_UNIT_SCALE, by default 1.0.
     */
    public float scale = ENGINE_UNIT_SCALE;
    // Set once scale has been converted to a multiple of ENGINE_UNIT_SCALE.
    public Boolean scaleUsesWorldScale = null;
    public boolean physicsEnabled = true;
    /**
     * Consulted only when worldPipelineMode is null or blank; in that case true selects async-gpu
     * and anything else selects sync.
     */
    public Boolean asyncWorldPipeline = null;
    public String worldPipelineMode = WORLD_PIPELINE_SYNC;
    public String renderMode = RENDER_MODE_LITE;
    public String pipelineFlowProfile = null;
    /**
     * Null means the value is derived from rainQuality; applyDefaults resolves it to a definite
     * boolean and then clears rainQuality.
     */
    public Boolean rainEnabled = null;
    public String rainQuality = null;
    public boolean firstPerson = false;
    public String stateTransformMode = STATE_TRANSFORM_ROOT;
    public boolean autoBattle = true;
    public int autoSwitchMode = AUTO_SWITCH_RESET;
    public String shadowMode = SHADOW_MODE_NATIVE;
    public float battleResetTicks = 100.0f;
    public boolean invertBodyPitch = true;
    public boolean invertNonBattleHeadPitch = true;
    public float thirdPersonCameraDistance = THIRD_PERSON_CAMERA_DISTANCE_DEFAULT;
    public float thirdPersonCameraRotation = THIRD_PERSON_CAMERA_ROTATION_DEFAULT;
    /**
     * applyDefaults removes nulls, blanks and duplicates from this list and keeps the first-seen
     * order.
     */
    public List<String> acceptedModelCommentFingerprints = new ArrayList<>();

    /**
     * Rewrites the fields in place. Running it again changes nothing further: the scale conversion
     * is guarded by scaleUsesWorldScale, and rainQuality is already null.
     */
    public final void applyDefaults() {
        worldPipelineMode = resolveWorldPipeline(worldPipelineMode, asyncWorldPipeline);
        renderMode = normalizeRenderMode(renderMode);
        pipelineFlowProfile = normalizePipelineFlow(pipelineFlowProfile);
        // Rain has to be resolved before the next line nulls rainQuality; in the other order a
        // loaded "off" would be lost and rain would default to on.
        rainEnabled = resolveRainEnabled(rainEnabled, rainQuality);
        rainQuality = null;
        stateTransformMode = normalizeStateTransform(stateTransformMode);
        autoSwitchMode = normalizeAutoSwitch(autoSwitchMode);
        shadowMode = normalizeShadowMode(shadowMode);
        // Example: a loaded scale of 0.16 with no flag becomes 0.16 / 0.08 = 2.0. NaN, infinite or
        // non-positive values are treated as 0.08 and become 1.0. Setting the flag stops a later
        // call from dividing again.
        if (scaleUsesWorldScale == null) {
            float worldScale = Float.isFinite(scale) && scale > 0.0f
                ? scale
                : ENGINE_UNIT_SCALE;
            scale = worldScale / ENGINE_UNIT_SCALE;
            scaleUsesWorldScale = true;
        }
        // Catches bad values in configs that were already converted, where the block above is
        // skipped.
        if (!Float.isFinite(scale) || scale <= 0.0f) {
            scale = 1.0f;
        }
        if (!Float.isFinite(battleResetTicks) || battleResetTicks < 0.0f) {
            battleResetTicks = 100.0f;
        }
        // chooseAssetPath maps a blank value, or one of the listed old locations, to the default;
        // it keeps any other value trimmed and with forward slashes.
        modelRepoPath = chooseAssetPath(modelRepoPath, DEFAULT_MODEL_REPO_PATH, "csmAssets");
        mmdb3Path = chooseAssetPath(mmdb3Path, DEFAULT_MMDB3_PATH);
        motionPath = chooseAssetPath(motionPath, DEFAULT_MOTION_PATH, "csmAssets/motions");
        equipmentPath = chooseAssetPath(equipmentPath, DEFAULT_EQUIPMENT_PATH, "csmAssets/equipment", "csmAssets/equipments");
        // Both slash forms of the absolute location are listed, though normalizePath already turns
        // both into the same string before the comparison.
        pbrMaterialsPath = chooseAssetPath(pbrMaterialsPath, DEFAULT_PBR_MATERIALS_PATH, "csmAssets/PBR_materials",
            "D:/JaltaLixModProject/csmAssets/PBR_materials", "D:\\JaltaLixModProject\\csmAssets\\PBR_materials");
        // A non-positive or non-finite distance resets to 1.0 instead of clamping to the minimum.
        // Otherwise it is clamped to [0.30, 2.0]: 5.0 becomes 2.0 and 0.1 becomes 0.30.
        if (!Float.isFinite(thirdPersonCameraDistance) || thirdPersonCameraDistance <= 0.0f) {
            thirdPersonCameraDistance = THIRD_PERSON_CAMERA_DISTANCE_DEFAULT;
        } else {
            thirdPersonCameraDistance = Math.max(
                THIRD_PERSON_CAMERA_DISTANCE_MIN,
                Math.min(THIRD_PERSON_CAMERA_DISTANCE_MAX, thirdPersonCameraDistance)
            );
        }
        // Clamped symmetrically to [-60, 60]: 90 becomes 60 and -75 becomes -60.
        if (!Float.isFinite(thirdPersonCameraRotation)) {
            thirdPersonCameraRotation = THIRD_PERSON_CAMERA_ROTATION_DEFAULT;
        } else {
            thirdPersonCameraRotation = Math.max(
                -THIRD_PERSON_CAMERA_ROTATION_MAX,
                Math.min(THIRD_PERSON_CAMERA_ROTATION_MAX, thirdPersonCameraRotation)
            );
        }
        if (acceptedModelCommentFingerprints == null) {
            acceptedModelCommentFingerprints = new ArrayList<>();
        } else {
            // The LinkedHashSet drops repeated fingerprints and keeps the order of first
            // occurrence, and the rebuilt list replaces the loaded one.
            LinkedHashSet<String> normalized = new LinkedHashSet<>();
            for (String fingerprint : acceptedModelCommentFingerprints) {
                if (fingerprint != null && !fingerprint.isBlank()) {
                    normalized.add(fingerprint);
                }
            }
            acceptedModelCommentFingerprints = new ArrayList<>(normalized);
        }
        if (playbackBgmPath == null) {
            playbackBgmPath = "";
        }
        if (!Float.isFinite(playbackBgmDelaySeconds)) {
            playbackBgmDelaySeconds = 0.0f;
        }
        bgmPath = chooseAssetPath(bgmPath, DEFAULT_BGM_PATH, "csmAssets/bgm");
    }

    /**
     * Comparison happens after normalisation and ignores case. Example: " CSMASSETS\motions "
     * normalises to "CSMASSETS/motions", which matches "csmAssets/motions", so the default motion
     * path is returned.
     */
    private static String chooseAssetPath(String value, String defaultPath, String... legacyNamespacedPaths) {
        String normalized = normalizePath(value);
        if (normalized.isBlank()) {
            return defaultPath;
        }
        for (String legacy : legacyNamespacedPaths) {
            if (normalized.equalsIgnoreCase(normalizePath(legacy))) {
                return defaultPath;
            }
        }
        return normalized;
    }

    /**
     * Null becomes an empty string; only surrounding whitespace and backslashes change, and dot
     * segments and repeated slashes stay as they are.
     */
    public static String normalizePath(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }

    /**
     * Passes no old locations, so only a null or blank value falls back. Example: modelDir /game
     * with "mods/JaltaLix/motions" gives /game/mods/JaltaLix/motions, while an absolute value
     * ignores modelDir. If modelDir is itself relative, toAbsolutePath anchors the result to the
     * working directory.
     */
    public static Path resolvePathSetting(Path modelDir, String configuredPath, String fallbackPath) {
        String value = chooseAssetPath(configuredPath, fallbackPath);
        Path candidate = Path.of(value);
        if (!candidate.isAbsolute()) {
            candidate = modelDir.resolve(candidate);
        }
        return candidate.normalize().toAbsolutePath();
    }

    /**
     * A null config resolves the default location, so callers get a usable directory without a
     * loaded config.
     */
    public static Path resolveModelRepoDir(Path modelDir, ModelConfig config) {
        return resolvePathSetting(modelDir, config != null ? config.modelRepoPath : null, DEFAULT_MODEL_REPO_PATH);
    }

    public static Path resolveMotionDir(Path modelDir, ModelConfig config) {
        return resolvePathSetting(modelDir, config != null ? config.motionPath : null, DEFAULT_MOTION_PATH);
    }

    public static Path resolveEquipmentDir(Path modelDir, ModelConfig config) {
        return resolvePathSetting(modelDir, config != null ? config.equipmentPath : null, DEFAULT_EQUIPMENT_PATH);
    }

    public static Path resolveBgmDir(Path modelDir, ModelConfig config) {
        return resolvePathSetting(modelDir, config != null ? config.bgmPath : null, DEFAULT_BGM_PATH);
    }

    public static Path resolvePbrMaterialsDir(Path modelDir, ModelConfig config) {
        return resolvePathSetting(modelDir, config != null ? config.pbrMaterialsPath : null, DEFAULT_PBR_MATERIALS_PATH);
    }

    public static Path resolveMmdb3File(Path modelDir, ModelConfig config) {
        return resolvePathSetting(modelDir, config != null ? config.mmdb3Path : null, DEFAULT_MMDB3_PATH);
    }

    /**
     * Anything other than a case-insensitive "entity", null included, becomes root.
     */
    public static String normalizeStateTransform(String value) {
        if (STATE_TRANSFORM_ENTITY.equalsIgnoreCase(value)) {
            return STATE_TRANSFORM_ENTITY;
        }
        return STATE_TRANSFORM_ROOT;
    }

    /**
     * equalsIgnoreCase returns false for null, so null falls through to sync along with unknown
     * strings.
     */
    public static String normalizeWorldPipeline(String value) {
        if (WORLD_PIPELINE_ASYNC_CPU.equalsIgnoreCase(value)) {
            return WORLD_PIPELINE_ASYNC_CPU;
        }
        if (WORLD_PIPELINE_ASYNC_GPU.equalsIgnoreCase(value)) {
            return WORLD_PIPELINE_ASYNC_GPU;
        }
        return WORLD_PIPELINE_SYNC;
    }

    /**
     * An explicit mode string wins over the boolean; the boolean matters only when the string is
     * null or blank.
     */
    private static String resolveWorldPipeline(String value, Boolean asyncWorldPipeline) {
        if (value != null && !value.isBlank()) {
            return normalizeWorldPipeline(value);
        }
        if (Boolean.TRUE.equals(asyncWorldPipeline)) {
            return WORLD_PIPELINE_ASYNC_GPU;
        }
        return WORLD_PIPELINE_SYNC;
    }

    public static String normalizeRenderMode(String value) {
        // "pmxstyle" is accepted as another name for npr; unknown values become lite.
        if (RENDER_MODE_NPR.equalsIgnoreCase(value) || "pmxstyle".equalsIgnoreCase(value)) {
            return RENDER_MODE_NPR;
        }
        if (RENDER_MODE_PBR.equalsIgnoreCase(value)) {
            return RENDER_MODE_PBR;
        }
        return RENDER_MODE_LITE;
    }

    /**
     * Several aliases map to base or full, and null or unknown values map to the default profile,
     * which is base.
     */
    public static String normalizePipelineFlow(String value) {
        if (PIPELINE_FLOW_BASE.equalsIgnoreCase(value)
            || "no-mm".equalsIgnoreCase(value)
            || "nomm".equalsIgnoreCase(value)
            || "fk".equalsIgnoreCase(value)) {
            return PIPELINE_FLOW_BASE;
        }
        if (PIPELINE_FLOW_FULL.equalsIgnoreCase(value)
            || "motionmatching".equalsIgnoreCase(value)) {
            return PIPELINE_FLOW_FULL;
        }
        return PIPELINE_FLOW_DEFAULT;
    }

    /**
     * An explicit boolean always wins. A null or blank quality enables rain; only off, false,
     * disabled or none disable it, so "fast" and "ultra" both enable it.
     */
    private static boolean resolveRainEnabled(Boolean rainEnabled, String rainQuality) {
        if (rainEnabled != null) {
            return rainEnabled;
        }
        if (rainQuality == null || rainQuality.isBlank()) {
            return true;
        }
        String normalized = rainQuality.trim();
        if ("off".equalsIgnoreCase(normalized)
            || "false".equalsIgnoreCase(normalized)
            || "disabled".equalsIgnoreCase(normalized)
            || "none".equalsIgnoreCase(normalized)) {
            return false;
        }
        return true;
    }

    /**
     * Clamps to the three known values: -3 becomes 0 (off), 7 becomes 2 (hold), and only 1 stays
     * reset.
     */
    public static int normalizeAutoSwitch(int value) {
        if (value <= AUTO_SWITCH_OFF) {
            return AUTO_SWITCH_OFF;
        }
        if (value >= AUTO_SWITCH_HOLD) {
            return AUTO_SWITCH_HOLD;
        }
        return AUTO_SWITCH_RESET;
    }

    public static String normalizeShadowMode(String value) {
        if (SHADOW_MODE_OFF.equalsIgnoreCase(value)) {
            return SHADOW_MODE_OFF;
        }
        if (SHADOW_MODE_SIMPLIFIED.equalsIgnoreCase(value)) {
            return SHADOW_MODE_SIMPLIFIED;
        }
        return SHADOW_MODE_NATIVE;
    }

    /**
     * Re-normalises the raw field, so an unnormalised value such as "ENTITY" still answers
     * correctly before applyDefaults.
     */
    public final boolean isRootTransform() {
        return STATE_TRANSFORM_ROOT.equals(normalizeStateTransform(stateTransformMode));
    }

    private boolean usesRootTransform() {
        return isRootTransform();
    }

    private boolean isEntityTransform() {
        return STATE_TRANSFORM_ENTITY.equals(normalizeStateTransform(stateTransformMode));
    }

    /**
     * The 1e-4 tolerance keeps float rounding from counting as a changed camera.
     */
    private boolean hasCameraOffset() {
        return Math.abs(thirdPersonCameraDistance - THIRD_PERSON_CAMERA_DISTANCE_DEFAULT) > 1.0e-4f
            || Math.abs(thirdPersonCameraRotation) > 1.0e-4f;
    }

    /**
     * Any resolved mode other than sync counts as async, so both async-cpu and async-gpu return
     * true.
     */
    private boolean isAsyncPipeline() {
        return !WORLD_PIPELINE_SYNC.equals(resolveWorldPipeline(worldPipelineMode, asyncWorldPipeline));
    }

    private boolean isAsyncGpuPipeline() {
        return WORLD_PIPELINE_ASYNC_GPU.equals(resolveWorldPipeline(worldPipelineMode, asyncWorldPipeline));
    }

    /**
     * After applyDefaults rainQuality is null and rainEnabled is set, so this simply returns
     * rainEnabled.
     */
    public final boolean isRainEnabled() {
        return resolveRainEnabled(rainEnabled, rainQuality);
    }

    private boolean isFullPipeline() {
        return PIPELINE_FLOW_FULL.equals(normalizePipelineFlow(pipelineFlowProfile));
    }

    private boolean isSimplifiedShadow() {
        return SHADOW_MODE_SIMPLIFIED.equals(normalizeShadowMode(shadowMode));
    }

    private boolean isNativeShadow() {
        return SHADOW_MODE_NATIVE.equals(normalizeShadowMode(shadowMode));
    }

    /**
     * The fingerprint list is copied into a new ArrayList, so editing the copy's list leaves the
     * original untouched. The copy is also run through applyDefaults, so it can differ from an
     * unnormalised source.
     */
    private ModelConfig copy() {
        ModelConfig copy = new ModelConfig();
        copy.pmxPath = this.pmxPath;
        copy.mmdb3Path = this.mmdb3Path;
        copy.modelRepoPath = this.modelRepoPath;
        copy.motionPath = this.motionPath;
        copy.equipmentPath = this.equipmentPath;
        copy.bgmPath = this.bgmPath;
        copy.pbrMaterialsPath = this.pbrMaterialsPath;
        copy.playbackBgmPath = this.playbackBgmPath;
        copy.playbackBgmDelaySeconds = this.playbackBgmDelaySeconds;
        copy.scale = this.scale;
        copy.scaleUsesWorldScale = this.scaleUsesWorldScale;
        copy.physicsEnabled = this.physicsEnabled;
        copy.asyncWorldPipeline = this.asyncWorldPipeline;
        copy.worldPipelineMode = this.worldPipelineMode;
        copy.renderMode = this.renderMode;
        copy.pipelineFlowProfile = this.pipelineFlowProfile;
        copy.rainEnabled = this.rainEnabled;
        copy.rainQuality = this.rainQuality;
        copy.firstPerson = this.firstPerson;
        copy.stateTransformMode = this.stateTransformMode;
        copy.autoBattle = this.autoBattle;
        copy.autoSwitchMode = this.autoSwitchMode;
        copy.shadowMode = this.shadowMode;
        copy.battleResetTicks = this.battleResetTicks;
        copy.invertBodyPitch = this.invertBodyPitch;
        copy.invertNonBattleHeadPitch = this.invertNonBattleHeadPitch;
        copy.thirdPersonCameraDistance = this.thirdPersonCameraDistance;
        copy.thirdPersonCameraRotation = this.thirdPersonCameraRotation;
        copy.acceptedModelCommentFingerprints = new ArrayList<>(this.acceptedModelCommentFingerprints);
        copy.applyDefaults();
        return copy;
    }
}
