/*
 * Reads an fx.txt material file line by line, using five start-anchored regexes to pick out
 * #define integers and quoted strings plus const float and float3 assignments. Each recognized
 * name is kept in a local variable seeded with a default. After reading, texture names are
 * resolved beside the file and then under the merged root. Emissive, custom and NPR values are
 * then gated or packed, swizzles of maps without a file source are set to -1, and everything goes
 * into one FxData. parse keeps no state between calls and returns null when the file is missing,
 * unreadable or enables nothing.
 */
package jaltalix;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the material settings of an fx.txt file into {@link FxData}.
 */
public final class FxFileParser {

    /**
     * Matches #define NAME digits, allowing spaces around '#'. Nothing is required after the
     * digits, so only the leading run counts: 0x10 reads as 0, while a signed value such as -1
     * matches no pattern and leaves the default.
     */
    private static final Pattern DEFINE_INT_PATTERN =
            Pattern.compile("^\\s*#\\s*define\\s+(\\w+)\\s+(\\d+)");

    /**
     * Captures everything between the first pair of double quotes after the name, used as a
     * texture file name.
     */
    private static final Pattern DEFINE_STRING_PATTERN =
            Pattern.compile("^\\s*#\\s*define\\s+(\\w+)\\s+\"([^\"]+)\"");

    /**
     * The value allows only digits and dots, so -0.5 or 1e-3 matches no pattern and the default
     * stays.
     */
    private static final Pattern FLOAT_CONST_PATTERN =
            Pattern.compile("^\\s*const\\s+float\\s+(\\w+)\\s*=\\s*([\\d.]+)\\s*;");

    /**
     * Matches the three-component float3(r, g, b) form with the same digit-and-dot rule for each
     * component.
     */
    private static final Pattern FLOAT3_CONST_PATTERN =
            Pattern.compile(
                    "^\\s*const\\s+float3\\s+(\\w+)\\s*=\\s*" +
                            "float3\\s*\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*,\\s*([\\d.]+)\\s*\\)\\s*;");

    /**
     * Matches a float3 assigned a single number, which parse copies into every channel.
     */
    private static final Pattern FLOAT3_SCALAR_PATTERN =
            Pattern.compile("^\\s*const\\s+float3\\s+(\\w+)\\s*=\\s*([\\d.]+)\\s*;");

    private FxFileParser() {}

    /**
     * Textures are looked up beside fxTxtFile first; mergedFxRoot may be null, in which case only
     * that directory is searched.
     */
    public static FxData parse(String fxTxtFile, Path mergedFxRoot) {
        Path filePath = Paths.get(fxTxtFile);
        // A missing file logs and returns null, which callers must handle.
        if (!Files.exists(filePath)) {
            System.err.println("[JaltaLix] FxFileParser: file not found: " + fxTxtFile);
            return null;
        }
        // Directory of the fx file, the first place resolveTexture looks.
        Path fxDir = filePath.getParent();

        // defaults
        int NORMAL_MAP_FROM = 0;
        String NORMAL_MAP_FILE = null;
        float normalMapScale = 1.0f;

        int SMOOTHNESS_MAP_FROM = 0, SMOOTHNESS_MAP_TYPE = 0, SMOOTHNESS_MAP_SWIZZLE = 0;
        String SMOOTHNESS_MAP_FILE = null;
        float smoothness = 0.0f;

        int METALNESS_MAP_FROM = 0, METALNESS_MAP_SWIZZLE = 0;
        String METALNESS_MAP_FILE = null;
        float metalness = 0.0f;

        int OCCLUSION_MAP_FROM = 0, OCCLUSION_MAP_SWIZZLE = 0;
        String OCCLUSION_MAP_FILE = null;
        float aoStrength = 1.0f;

        int ALPHA_MAP_FROM = 0;
        float alpha = 1.0f;

        // Albedo
        int ALBEDO_MAP_FROM = 0, ALBEDO_MAP_APPLY_SCALE = 0, ALBEDO_MAP_APPLY_DIFFUSE = 0;
        String ALBEDO_MAP_FILE = null;
        float albedoR = 1.0f, albedoG = 1.0f, albedoB = 1.0f;

        // Normal sub map (detail map) and smoothness tiling
        int NORMAL_SUB_MAP_FROM = 0;
        String NORMAL_SUB_MAP_FILE = null;
        float normalSubMapScale = 1.0f;
        float normalSubMapLoopNum = 1.0f;
        int SMOOTHNESS_MAP_APPLY_SCALE = 0;
        float smoothnessMapLoopNum = 1.0f;

        // CUSTOM_ENABLE
        int customEnable = 0;

        // Emissive: enable flag, map source, map file, tint, blink and intensity
        int emissiveEnable = 0;
        int emissiveMapFrom = 0;
        String emissiveMapFile = null;
        int emissiveMapApplyScale = 0;
        int emissiveMapApplyBlink = 0;
        float emissiveR = 1.0f, emissiveG = 1.0f, emissiveB = 1.0f;
        float emissiveBlink = 1.0f;
        float emissiveIntensity = 1.0f;

        // Rain translucency
        float rainTranslucency = 0.0f;

        // NPR
        int NPR_NORMAL_BIAS = 0;
        int NPR_RIM_LIGHT = 0;
        int NPR_SHADOW_REMAP = 0;
        float nprNormalBias = 0.7f;
        float nprShadowBias = 0.85f;
        float nprShadowThreshold = 0.45f;
        float nprRimIntensity = 0.5f;
        float nprRimWidth = 3.0f;

        // Reads as UTF-8; an IOException partway through discards everything parsed so far and
        // returns null.
        try (BufferedReader br = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                // skip line comments
                if (line.trim().startsWith("//")) continue;

                // Each line goes through the patterns in a fixed order and the first match ends
                // its handling with continue, so one line sets at most one value; when a name
                // appears on two lines, the later one wins.
                Matcher m;

                // defines (string)
                m = DEFINE_STRING_PATTERN.matcher(line);
                if (m.find()) {
                    String key = m.group(1);
                    String val = m.group(2);
                    // Names not listed here are matched and then dropped.
                    switch (key) {
                        case "NORMAL_MAP_FILE" -> NORMAL_MAP_FILE = val;
                        case "SMOOTHNESS_MAP_FILE" -> SMOOTHNESS_MAP_FILE = val;
                        case "METALNESS_MAP_FILE" -> METALNESS_MAP_FILE = val;
                        case "OCCLUSION_MAP_FILE" -> OCCLUSION_MAP_FILE = val;
                        case "ALBEDO_MAP_FILE" -> ALBEDO_MAP_FILE = val;
                        case "NORMAL_SUB_MAP_FILE" -> NORMAL_SUB_MAP_FILE = val;
                        case "EMISSIVE_MAP_FILE" -> emissiveMapFile = val;
                    }
                    continue;
                }

                // defines (int)
                m = DEFINE_INT_PATTERN.matcher(line);
                if (m.find()) {
                    String key = m.group(1);
                    int val = Integer.parseInt(m.group(2));
                    switch (key) {
                        case "NORMAL_MAP_FROM" -> NORMAL_MAP_FROM = val;
                        case "SMOOTHNESS_MAP_FROM" -> SMOOTHNESS_MAP_FROM = val;
                        case "SMOOTHNESS_MAP_TYPE" -> SMOOTHNESS_MAP_TYPE = val;
                        case "SMOOTHNESS_MAP_SWIZZLE" -> SMOOTHNESS_MAP_SWIZZLE = val;
                        case "SMOOTHNESS_MAP_APPLY_SCALE" -> SMOOTHNESS_MAP_APPLY_SCALE = val;
                        case "METALNESS_MAP_FROM" -> METALNESS_MAP_FROM = val;
                        case "METALNESS_MAP_SWIZZLE" -> METALNESS_MAP_SWIZZLE = val;
                        case "OCCLUSION_MAP_FROM" -> OCCLUSION_MAP_FROM = val;
                        case "OCCLUSION_MAP_SWIZZLE" -> OCCLUSION_MAP_SWIZZLE = val;
                        case "ALPHA_MAP_FROM" -> ALPHA_MAP_FROM = val;
                        case "ALPHA_MAP_SWIZZLE" -> { /* unused */ }
                        case "ALBEDO_MAP_FROM" -> ALBEDO_MAP_FROM = val;
                        case "ALBEDO_MAP_APPLY_SCALE" -> ALBEDO_MAP_APPLY_SCALE = val;
                        case "ALBEDO_MAP_APPLY_DIFFUSE" -> ALBEDO_MAP_APPLY_DIFFUSE = val;
                        case "NORMAL_SUB_MAP_FROM" -> NORMAL_SUB_MAP_FROM = val;
                        case "CUSTOM_ENABLE" -> customEnable = val;
                        case "EMISSIVE_ENABLE" -> emissiveEnable = val;
                        case "EMISSIVE_MAP_FROM" -> emissiveMapFrom = val;
                        case "EMISSIVE_MAP_APPLY_SCALE" -> emissiveMapApplyScale = val;
                        case "EMISSIVE_MAP_APPLY_BLINK" -> emissiveMapApplyBlink = val;
                        case "NPR_NORMAL_BIAS" -> NPR_NORMAL_BIAS = val;
                        case "NPR_RIM_LIGHT" -> NPR_RIM_LIGHT = val;
                        case "NPR_SHADOW_REMAP" -> NPR_SHADOW_REMAP = val;
                    }
                    continue;
                }

                // const float
                m = FLOAT_CONST_PATTERN.matcher(line);
                if (m.find()) {
                    String name = m.group(1);
                    float val = Float.parseFloat(m.group(2));
                    switch (name) {
                        case "normalMapScale" -> normalMapScale = val;
                        case "smoothness" -> smoothness = val;
                        case "metalness" -> metalness = val;
                        case "occlusion" -> aoStrength = val;
                        case "alpha" -> alpha = val;
                        case "normalSubMapScale" -> normalSubMapScale = val;
                        case "normalSubMapLoopNum" -> normalSubMapLoopNum = val;
                        case "smoothnessMapLoopNum" -> smoothnessMapLoopNum = val;
                        case "emissiveIntensity" -> emissiveIntensity = val;
                        case "rainTranslucency" -> rainTranslucency = val;
                        case "nprNormalBias" -> nprNormalBias = val;
                        case "nprShadowBias" -> nprShadowBias = val;
                        case "nprShadowThreshold" -> nprShadowThreshold = val;
                        case "nprRimIntensity" -> nprRimIntensity = val;
                        case "nprRimWidth" -> nprRimWidth = val;
                    }
                    continue;
                }

                // const float3
                m = FLOAT3_CONST_PATTERN.matcher(line);
                if (m.find()) {
                    String name = m.group(1);
                    if ("albedo".equals(name)) {
                        albedoR = Float.parseFloat(m.group(2));
                        albedoG = Float.parseFloat(m.group(3));
                        albedoB = Float.parseFloat(m.group(4));
                    } else if ("emissive".equals(name)) {
                        emissiveR = Float.parseFloat(m.group(2));
                        emissiveG = Float.parseFloat(m.group(3));
                        emissiveB = Float.parseFloat(m.group(4));
                    } else if ("emissiveBlink".equals(name)) {
                        emissiveBlink = Float.parseFloat(m.group(2)); // only the first component is used
                    }
                    continue;
                }

                // const float3 (scalar → broadcast)
                m = FLOAT3_SCALAR_PATTERN.matcher(line);
                // Reached only when the float3(...) form failed; emissiveBlink here lands in the
                // same variable as the first component of the three-value form.
                if (m.find()) {
                    String name = m.group(1);
                    float val = Float.parseFloat(m.group(2));
                    if ("albedo".equals(name))        { albedoR = val; albedoG = val; albedoB = val; }
                    else if ("emissive".equals(name)) { emissiveR = val; emissiveG = val; emissiveB = val; }
                    else if ("emissiveBlink".equals(name)) { emissiveBlink = val; }
                    continue;
                }
            }
        } catch (IOException e) {
            System.err.println("[JaltaLix] FxFileParser: failed to read " + fxTxtFile + ": " + e);
            return null;
        }

        String normalMapPath = null;
        // Only a source value of 1 resolves a path; any other value leaves normalMapPath null even
        // when a file name was defined.
        if (NORMAL_MAP_FROM == 1 && NORMAL_MAP_FILE != null) {
            normalMapPath = resolveTexture(NORMAL_MAP_FILE, fxDir, mergedFxRoot);
        }

        // Raw sources and files, passed below in priority order: smoothness, metalness, occlusion.
        String resolvedOcclusionFile = OCCLUSION_MAP_FILE;
        int resolvedOcclusionFrom    = OCCLUSION_MAP_FROM;
        String resolvedMetalnessFile = METALNESS_MAP_FILE;
        int resolvedMetalnessFrom    = METALNESS_MAP_FROM;
        String resolvedSmoothnessFile = SMOOTHNESS_MAP_FILE;
        int resolvedSmoothnessFrom    = SMOOTHNESS_MAP_FROM;

        // Shared map: the first of smoothness, metalness and occlusion that is loaded from a file
        String roughnessMapPath = resolveFirstTexture(fxDir, mergedFxRoot,
                resolvedSmoothnessFrom, resolvedSmoothnessFile,
                resolvedMetalnessFrom, resolvedMetalnessFile,
                resolvedOcclusionFrom, resolvedOcclusionFile);

        // Separate metalness map, only when it differs from the shared map
        String resolvedMetalnessMapPath = null;
        // resolveTexture never returns null, so the equals call can't throw. Example: smoothness
        // and metalness both from pbr.png give equal paths and this slot stays null, while
        // metal.png gets its own path; when smoothness isn't from a file, the shared map already
        // is the metalness map and this slot stays null.
        if (METALNESS_MAP_FROM == 1 && METALNESS_MAP_FILE != null) {
            String metalnessPath = resolveTexture(METALNESS_MAP_FILE, fxDir, mergedFxRoot);
            if (!metalnessPath.equals(roughnessMapPath)) {
                resolvedMetalnessMapPath = metalnessPath;
            }
        }

        // Albedo map
        String albedoMapPath = null;
        if (ALBEDO_MAP_FROM == 1 && ALBEDO_MAP_FILE != null) {
            albedoMapPath = resolveTexture(ALBEDO_MAP_FILE, fxDir, mergedFxRoot);
        }

        // Normal sub map (detail normal)
        String normalSubMapPath = null;
        if (NORMAL_SUB_MAP_FROM == 1 && NORMAL_SUB_MAP_FILE != null) {
            normalSubMapPath = resolveTexture(NORMAL_SUB_MAP_FILE, fxDir, mergedFxRoot);
        }

        // Emissive map: resolve path independently
        String emissiveMapPath = null;
        // Source values 1 and 2 both resolve the file, and this runs even when EMISSIVE_ENABLE
        // isn't 1, so a missing emissive file is still logged though its source is later passed as
        // 0.
        if ((emissiveMapFrom == 1 || emissiveMapFrom == 2) && emissiveMapFile != null) {
            emissiveMapPath = resolveTexture(emissiveMapFile, fxDir, mergedFxRoot);
        }

        // Clamp CUSTOM_ENABLE to valid range (0-3)
        int resolvedCustomEnable = (customEnable >= 0 && customEnable <= 3) ? customEnable : 0;

        // Emissive values only apply when EMISSIVE_ENABLE is 1
        float resolvedEmissiveIntensity = (emissiveEnable == 1) ? emissiveIntensity : 0.0f;
        // EMISSIVE_MAP_APPLY_SCALE=0(tint OFF): treat emissive as (1,1,1)
        float resolvedEmissiveR = (emissiveEnable == 1 && emissiveMapApplyScale == 1) ? emissiveR : 1.0f;
        // Same gate for all three channels: EMISSIVE_ENABLE 1 with EMISSIVE_MAP_APPLY_SCALE 0 and
        // emissive float3(2, 0, 0) passes (1, 1, 1), while APPLY_SCALE 1 passes (2, 0, 0).
        float resolvedEmissiveG = (emissiveEnable == 1 && emissiveMapApplyScale == 1) ? emissiveG : 1.0f;
        float resolvedEmissiveB = (emissiveEnable == 1 && emissiveMapApplyScale == 1) ? emissiveB : 1.0f;
        // With EMISSIVE_ENABLE not 1, the source and blink flag become 0 while emissiveMapPath is
        // still passed, so the path alone doesn't show that emission is on.
        int resolvedEmissiveMapFrom  = (emissiveEnable == 1) ? emissiveMapFrom : 0;
        int resolvedEmissiveBlink    = (emissiveEnable == 1) ? emissiveMapApplyBlink : 0;
        // Passed as parsed, without the EMISSIVE_ENABLE gate the other emissive values get.
        float resolvedEmissiveBlinkValue = emissiveBlink;

        // Packs the three NPR switches into bits 1, 2 and 4, with any non-zero define counting as
        // on: NPR_NORMAL_BIAS 1 and NPR_SHADOW_REMAP 3 give 1 | 4 = 5.
        int resolvedNprFlags = (NPR_NORMAL_BIAS != 0 ? 1 : 0)
                | (NPR_RIM_LIGHT != 0 ? 2 : 0)
                | (NPR_SHADOW_REMAP != 0 ? 4 : 0);

        // Clear swizzles of maps that are not loaded from a file
        if (OCCLUSION_MAP_FROM != 1) {
            // Checked before the swizzle is overwritten; logs only when a shared map exists and
            // the swizzle wasn't already -1.
            if (OCCLUSION_MAP_SWIZZLE != -1 && roughnessMapPath != null) {
                System.out.printf("[JaltaLix] FxFileParser: %s — AO disabled (FROM=%d), clearing aoSwizzle (was %d)%n",
                        filePath.getFileName(), OCCLUSION_MAP_FROM, OCCLUSION_MAP_SWIZZLE);
            }
            // Happens after resolveFirstTexture, so setting -1 here never changes which file
            // became the shared map.
            OCCLUSION_MAP_SWIZZLE = -1;
        }

        if (SMOOTHNESS_MAP_FROM != 1) {
            SMOOTHNESS_MAP_SWIZZLE = -1;
        }

        if (METALNESS_MAP_FROM != 1) {
            METALNESS_MAP_SWIZZLE = -1;
        }

        // Skip default-only result
        {
            // Compares the raw customEnable, so CUSTOM_ENABLE 7 keeps the result even though 0 is
            // passed on; ALPHA_MAP_FROM, the NPR values and rainTranslucency are not checked, so a
            // file that sets only those yields null.
            boolean allDisabled = (NORMAL_MAP_FROM == 0 && SMOOTHNESS_MAP_FROM == 0
                    && METALNESS_MAP_FROM == 0 && OCCLUSION_MAP_FROM == 0
                    && ALBEDO_MAP_FROM == 0 && NORMAL_SUB_MAP_FROM == 0
                    && customEnable == 0 && emissiveEnable == 0);
            if (allDisabled) return null;
        }

        // Argument order must match the FxData constructor; many neighbouring arguments share a
        // type, so a swap would still compile.
        return new FxData(
                normalMapPath, normalMapScale,
                roughnessMapPath,
                SMOOTHNESS_MAP_SWIZZLE, SMOOTHNESS_MAP_TYPE, smoothness,
                METALNESS_MAP_SWIZZLE, metalness,
                OCCLUSION_MAP_SWIZZLE, aoStrength,
                ALBEDO_MAP_FROM, ALBEDO_MAP_APPLY_SCALE,
                ALBEDO_MAP_APPLY_DIFFUSE == 1,
                albedoR, albedoG, albedoB,
                ALPHA_MAP_FROM, alpha,
                albedoMapPath,
                normalSubMapPath, normalSubMapScale, normalSubMapLoopNum,
                SMOOTHNESS_MAP_APPLY_SCALE == 1, smoothnessMapLoopNum,
                resolvedMetalnessMapPath,
                resolvedCustomEnable,
                resolvedEmissiveIntensity,
                resolvedEmissiveMapFrom, emissiveMapPath,
                resolvedEmissiveR, resolvedEmissiveG, resolvedEmissiveB,
                resolvedEmissiveBlink, resolvedEmissiveBlinkValue,
                resolvedNprFlags, nprNormalBias, nprShadowBias, nprShadowThreshold, nprRimIntensity, nprRimWidth,
                rainTranslucency);
    }

    /**
     * Looks beside the fx file first, then under mergedFxRoot; if neither exists, it logs both
     * locations and still returns the first candidate, so callers always get a non-null path that
     * may not exist. normalize() collapses .. segments: ../tex/a.png from /m/fx becomes
     * /m/tex/a.png.
     */
    private static String resolveTexture(String filename, Path dir, Path mergedFxRoot) {
        Path resolved = dir.resolve(filename).normalize();
        if (Files.exists(resolved)) {
            return resolved.toString();
        }
        if (mergedFxRoot != null) {
            Path fallback = mergedFxRoot.resolve(filename).normalize();
            if (Files.exists(fallback)) {
                return fallback.toString();
            }
        }
        System.err.printf("[JaltaLix] FxFileParser: texture not found: %s (searched: %s, %s)%n",
                filename, dir, mergedFxRoot);
        return resolved.toString();
    }

    /**
     * Returns the resolved path of the first pair whose source is 1 and whose file is non-null, in
     * argument order. Example: smoothness source 0, metalness source 1 with m.png and occlusion
     * source 1 with ao.png resolves m.png; if no pair qualifies, the result is null.
     */
    private static String resolveFirstTexture(Path dir, Path mergedFxRoot,
                                               int from1, String file1,
                                               int from2, String file2,
                                               int from3, String file3) {
        if (from1 == 1 && file1 != null) return resolveTexture(file1, dir, mergedFxRoot);
        if (from2 == 1 && file2 != null) return resolveTexture(file2, dir, mergedFxRoot);
        if (from3 == 1 && file3 != null) return resolveTexture(file3, dir, mergedFxRoot);
        return null;
    }

}
