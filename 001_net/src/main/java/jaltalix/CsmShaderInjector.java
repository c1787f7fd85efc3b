/*
 * Rewrites shaderpack GLSL source so that it carries JaltaLix uniforms, varyings and rendering
 * code, returning the modified text or null when the source lacks what the injection needs. For
 * fragment shaders, injectFragmentShader checks the source for required symbols, finds main() and
 * the output variables, and derives flags and variables from plain substring and regex tests.
 * buildFragmentBranch then expands GLSL templates with expandTemplate and nests the sub-blocks
 * inside the branch template, and the result is placed right after the opening brace of main().
 * For vertex shaders, injectVertexShader adds model and anchor outputs plus an optional edge
 * template. Failure messages are written to ModTagRegistry under two keys, which a successful
 * fragment injection removes again.
 */
package jaltalix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Assembles Iris GBuffer shaders by injecting JaltaLix rendering logic into the shaderpack's
 * shader code.
 *
 * <p>Template bodies live in {@code /assets/jaltalix/shaders/*.glsl} with {@code {{...}}}
 * placeholders. This class builds prelude declarations and specialization flags, then expands
 * the templates via {@link #expandTemplate}.
 *
 * <p>Returns null when injection cannot be performed.
 */
public final class CsmShaderInjector {

    /**
     * Matches the header of main(), with or without a void parameter list, through its opening
     * brace; start() marks where declarations go and end() marks where code is inserted at the top
     * of the body. Only the first match in the text is used.
     */
    private static final Pattern mainPattern =
            Pattern.compile("void\\s+main\\s*\\(\\s*(?:void)?\\s*\\)\\s*\\{");

    /**
     * Each of these must occur somewhere in the fragment source, tested as plain substrings, or
     * fragment injection is abandoned.
     */
    private static final String[] minimalSymbols = {"lmCoord", "normal", "texCoord", "tex"};

    /**
     * All five must be present for the DoLighting path; a single missing symbol selects the
     * lightmap fallback flags instead.
     */
    private static final String[] lightingSymbols =
            {"DoLighting", "ScreenToView", "ViewToPlayer", "viewWidth", "viewHeight"};

    /**
     * Prelude inserted unconditionally before the fragment main(), so a pack that already declares
     * any of these names would see it declared twice; only the few uniforms tested separately in
     * injectFragmentShader are skipped when already present.
     */
    private static final String uniformDeclarations =
            "uniform int csmMode;\n" +
            "uniform int csmDebugNormal;\n" +
            "uniform int csmDebugShadow;\n" +
            "uniform vec4 csmDiffColor;\n" +
            "uniform vec3 csmAmbColor;\n" +
            "uniform vec3 csmSpecColor;\n" +
            "uniform float csmShininess;\n" +
            "uniform sampler2D csmToonTex;\n" +
            "uniform int csmToonMode;\n" +
            "uniform sampler2D csmSpaTex;\n" +
            "uniform int csmSpaMode;\n" +
            "uniform float csmDustLevel;\n" +
            "uniform sampler2D csmRainTex;\n" +
            "uniform int csmRainDebug;\n" +
            "uniform float csmWetLevel;\n" +
            "uniform vec3 csmRainDownModel;\n" +
            "uniform int csmRainQuality;\n" +
            "uniform int csmUltraRainActive;\n" +
            "uniform sampler3D csmRainStateTex;\n" +
            "uniform vec3 csmRainStateTexelSize;\n" +
            "uniform vec3 csmRainStateBoundsMin;\n" +
            "uniform vec3 csmRainStateBoundsSize;\n" +
            "uniform float csmRainSimTime;\n" +
            "uniform samplerBuffer csmRainSplashBuffer;\n" +
            "uniform int csmRainSplashWriteCount;\n" +
            "uniform int csmRainSplashCapacity;\n" +
            "uniform samplerBuffer csmRainRivuletBuffer;\n" +
            "uniform int csmRainRivuletCount;\n" +
            "uniform int csmPbrMode;\n" +
            "uniform sampler2D csmNormalMap;\n" +
            "uniform sampler2D csmOrmMap;\n" +
            "uniform float csmRoughness;\n" +
            "uniform float csmOcclusion;\n" +
            "uniform float csmNormalScale;\n" +
            "uniform int csmNormalBC5;\n" +
            "uniform int csmNormalSubBC5;\n" +
            "uniform ivec3 csmOrmSwizzle;\n" +
            "uniform sampler2D csmNormalSubMap;\n" +
            "uniform float csmNormalSubScale;\n" +
            "uniform float csmNormalSubLoopNum;\n" +
            "uniform float csmSmoothness;\n" +
            "uniform int csmSmoothnessMapType;\n" +
            "uniform float csmOrmLoopNum;\n" +
            "uniform sampler2D csmMetalnessMap;\n" +
            "uniform int csmSubsurfaceMode;\n" +
            "uniform float csmEmission;\n" +
            "uniform sampler2D csmEmissiveMap;\n" +
            "uniform int csmEmissiveMapMode;\n" +
            "uniform vec3 csmEmissiveColor;\n" +
            "uniform int csmEmissiveBlinkMode;\n" +
            "uniform float csmEmissiveBlinkSpeed;\n" +
            "uniform vec3 csmNprShadowParams;\n" +
            "uniform vec2 csmNprRimParams;\n" +
            "uniform float csmRainTranslucency;\n";

    /** Resource paths for the templates. */
    private static final String branchTemplatePath =
            "/assets/jaltalix/shaders/csm_fragment_branch.glsl";
    /**
     * The PMX-style and PBR sub-templates are expanded first and substituted into the branch
     * template under CSM_PMXSTYLE_BLOCK and CSM_PBR_BLOCK.
     */
    private static final String pmxStyleTemplatePath =
            "/assets/jaltalix/shaders/csm_fragment_pmxstyle.glsl";
    private static final String pbrTemplatePath =
            "/assets/jaltalix/shaders/csm_fragment_pbr.glsl";
    private static final String pbrStandardTemplatePath =
            "/assets/jaltalix/shaders/csm_fragment_pbr_standard.glsl";
    /**
     * Expanded with only HAS_PROJ_MAT or NO_PROJ_MAT set and no variables.
     */
    private static final String vertexEdgeTemplatePath =
            "/assets/jaltalix/shaders/csm_vertex_edge.glsl";

    /**
     * Development: repo resource roots scanned at runtime before the classpath copy.
     *
     * <p>Order: the subproject's own resources first, then {@code common/}.
     */
    private static final java.util.List<Path> devTemplateRoots;
    static {
        // Relative paths are resolved against the process working directory, so these roots only
        // exist when the game is run from a matching location inside the repository.
        java.util.List<Path> roots = new java.util.ArrayList<>(2);
        roots.add(Path.of("../../src/main/resources"));
        roots.add(Path.of("../../common/src/main/resources"));
        // Only roots that exist as directories are kept, deduplicated by absolute normalized path,
        // so two spellings of the same directory are scanned once.
        java.util.List<Path> existing = new java.util.ArrayList<>(roots.size());
        // Stable order; the same file may exist in both roots, first hit wins.
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                Path abs = root.toAbsolutePath().normalize();
                if (!existing.contains(abs)) {
                    existing.add(abs);
                }
            }
        }
        // Immutable snapshot; an empty list means loadTemplate goes straight to the classpath.
        devTemplateRoots = java.util.List.copyOf(existing);
        if (!devTemplateRoots.isEmpty()) {
            System.out.println("[JaltaLix] CsmShaderInjector: dev mode — template roots "
                    + devTemplateRoots);
        }
    }

    /**
     * Empty on purpose: calling any static method forces class initialization, which runs the
     * static block that resolves and logs the dev template roots.
     */
    public static void init() {}

    /**
     * Reads back the failure message stored under the two keys that recordFailure writes.
     */
    private static String getInjectionState() {
        return ModTagRegistry.getFirstNonBlank(new String[]{"shader-injection", "render-mode"});
    }

    /**
     * Called only after a successful fragment injection, so a message left from an earlier failed
     * attempt does not persist.
     */
    private static void clearInjectionState() {
        ModTagRegistry.remove("shader-injection");
        ModTagRegistry.remove("render-mode");
    }

    /**
     * The same message is stored under both keys; later calls overwrite earlier ones, so the last
     * recorded failure is the one kept.
     */
    private static void recordFailure(String message) {
        ModTagRegistry.put("shader-injection", message);
        ModTagRegistry.put("render-mode", message);
    }

    /** Injects without anchor inputs. */
    private static String injectFragment(String src) {
        // Convenience form that declares the model and anchor data as local constants instead of
        // vertex-stage inputs.
        return injectFragmentShader(src, false);
    }

    /**
     * @param enableAnchor When {@code true}, model and anchor positions and normals are declared as
     *     inputs from the vertex stage; otherwise they are declared as constants.
     */
    public static String injectFragmentShader(String src, boolean enableAnchor) {
        // Every early exit below records a failure message and returns null rather than throwing,
        // so callers must treat null as "use the shader unchanged".
        if (src == null) {
            recordFailure("Fragment shader source is null");
            return null;
        }

        // A substring test, so a symbol counts as present even when it only appears inside a
        // longer identifier or a comment.
        for (String sym : minimalSymbols) {
            if (!src.contains(sym)) {
                recordFailure("Missing shaderpack symbol '" + sym + "'");
                System.out.println(
                        "[JaltaLix] CsmShaderInjector: missing minimal symbol '" + sym + "', skipping injection");
                return null;
            }
        }

        // Starts true and flips on the first missing lighting symbol; the value drives both the
        // HAS_DOLIGHTING/NO_DOLIGHTING flags and the log line at the end.
        boolean hasFullFallback = true;
        for (String sym : lightingSymbols) {
            if (!src.contains(sym)) {
                hasFullFallback = false;
                break;
            }
        }

        // Static shaderpack feature detection performed once before fragment assembly.
        boolean hasWeather =
                src.contains("rainStrength")
                        && src.contains("wetness")
                        && src.contains("frameTimeCounter");

        // This match is kept because its start() is the insertion point for the prelude
        // declarations.
        Matcher mainMatcher = mainPattern.matcher(src);
        if (!mainMatcher.find()) {
            recordFailure("Shaderpack fragment main() not found");
            System.err.println("[JaltaLix] CsmShaderInjector: void main() not found");
            return null;
        }

        // A non-empty array can still hold null slots, for example when only location 1 is
        // declared; buildFragmentBranch returns null if slot 0 is empty.
        String[] outputs = detectFragmentOutputs(src);
        if (outputs == null || outputs.length == 0) {
            recordFailure("Shaderpack fragment outputs not detected");
            System.err.println("[JaltaLix] CsmShaderInjector: could not detect fragment outputs");
            return null;
        }

        // Template loading can record a more specific message inside this call, which is why the
        // generic message below is written only when nothing was recorded yet.
        String csmBranch = buildFragmentBranch(outputs, src, hasFullFallback, hasWeather);
        if (csmBranch == null) {
            if (getInjectionState().isBlank()) {
                recordFailure("Failed to build CSM shader branch");
            }
            System.err.println("[JaltaLix] CsmShaderInjector: failed to build CSM branch");
            return null;
        }

        // Uses the same test as buildFragmentBranch, which picks the standard PBR template; here
        // it adds a define so the injected code can also test it with the preprocessor.
        boolean standardPbrPack = src.contains("csmStandardPbrPackMarker") || src.contains("CSM_STANDARD_PBR_PACK");

        // Declarations go just before "void main", at file scope, so they are visible inside main
        // and after any declarations the pack made earlier.
        int insertPos = mainMatcher.start();
        // Initial capacity is only a sizing estimate; the builder grows if the result is longer.
        StringBuilder sb = new StringBuilder(src.length() + 1670 + csmBranch.length() + 128);
        sb.append(src, 0, insertPos);
        if (standardPbrPack) {
            sb.append("#define CSM_STANDARD_PBR_PACK 1\n");
        }
        sb.append(uniformDeclarations);
        // Declared only when absent, and buildFragmentBranch uses the same presence test to choose
        // between HAS_GGX_F0_FIX and NO_GGX_F0_FIX.
        if (!src.contains("uniform float csmMetalness")) {
            sb.append("uniform float csmMetalness;\n");
        }
        if (!src.contains("uniform float csmBodyRot")) {
            sb.append("uniform float csmBodyRot;\n");
        }
        // With anchors enabled these names must match the outputs written by injectVertexShader;
        // otherwise they become globals initialised to a zero position and an up-facing normal.
        if (enableAnchor) {
            sb.append("in vec3 csmModelPos;\n");
        } else {
            sb.append("vec3 csmModelPos = vec3(0.0);\n");
        }
        if (enableAnchor) {
            sb.append("in vec3 csmModelNormal;\n");
        } else {
            sb.append("vec3 csmModelNormal = vec3(0.0, 1.0, 0.0);\n");
        }
        // Without anchor inputs, anchor data falls back to the model position and normal.
        if (enableAnchor) {
            sb.append("in vec3 csmAnchorPos;\n");
            sb.append("in vec3 csmAnchorNormal;\n");
        } else {
            sb.append("vec3 csmAnchorPos = csmModelPos;\n");
            sb.append("vec3 csmAnchorNormal = csmModelNormal;\n");
        }
        // Declare only what the pack does not already declare, to avoid redefinition.
        if (!src.contains("uniform int csmFaceMode")) {
            sb.append("uniform int csmFaceMode;\n");
        }
        if (!src.contains("uniform int csmPupilMode")) {
            sb.append("uniform int csmPupilMode;\n");
        }
        if (!src.contains("uniform float csmPupilTime")) {
            sb.append("uniform float csmPupilTime;\n");
        }
        // A substring test on the bare name, so any occurrence in the pack, not only a
        // declaration, suppresses this global.
        if (!src.contains("csmShadowOut")) {
            sb.append("float csmShadowOut = 1.0;\n");
        }
        // Blank line separates the injected prelude from the pack's main() that follows.
        sb.append('\n');
        sb.append(src.substring(insertPos));

        // The prelude shifted every offset after insertPos, so main is matched again on the new
        // text to find where its body begins.
        Matcher mainMatcher2 = mainPattern.matcher(sb);
        if (!mainMatcher2.find()) {
            recordFailure("Injected fragment main() not found");
            return null;
        }
        // The branch goes directly after the opening brace, so it runs before any of the pack's
        // own main() statements.
        sb.insert(mainMatcher2.end(), "\n" + csmBranch + "\n");

        System.out.println(
                "[JaltaLix] CsmShaderInjector: injected "
                        + (hasFullFallback ? "full (DoLighting)" : "fallback (lightmap)")
                        + " path");
        // Reached only on success, so stored failure messages are removed here.
        clearInjectionState();
        return sb.toString();
    }

    /**
     * Injects model and anchor position/normal outputs into the shaderpack's vertex shader, plus the
     * edge template when the shader uses normals. Returns null when main() or the required
     * attributes are missing.
     */
    public static String injectVertexShader(String src) {
        // Unlike the fragment path, vertex failures are only logged and never recorded through
        // recordFailure.
        if (src == null) return null;

        Matcher mainMatcher = mainPattern.matcher(src);
        if (!mainMatcher.find()) {
            System.out.println("[JaltaLix] CsmShaderInjector: vertex shader main() not found");
            return null;
        }

        // Check the required attributes (normal + positions)
        boolean hasNormal = src.contains("normal");
        // Chooses the HAS_PROJ_MAT or NO_PROJ_MAT flag for the edge template.
        boolean hasProjMat = src.contains("iris_ProjMat");
        String posAttr = null;
        // The first name found in this order wins; gl_Vertex is stored with .xyz so the assignment
        // yields a vec3.
        if (src.contains("iris_Position")) {
            posAttr = "iris_Position";
        } else if (src.contains("vaPosition")) {
            posAttr = "vaPosition";
        } else if (src.contains("gl_Vertex")) {
            posAttr = "gl_Vertex.xyz";
        }

        // Same precedence as the position attribute: iris_Normal, then vaNormal, then gl_Normal.
        String normalAttr = null;
        if (src.contains("iris_Normal")) {
            normalAttr = "iris_Normal";
        } else if (src.contains("vaNormal")) {
            normalAttr = "vaNormal";
        } else if (src.contains("gl_Normal")) {
            normalAttr = "gl_Normal";
        }

        // Debug: print all input attributes
        StringBuilder attrSummary = new StringBuilder();
        // Collects input declaration lines purely for the log message below; nothing here affects
        // the generated shader.
        for (String line : src.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("in ") || trimmed.startsWith("attribute ")
                    || trimmed.contains("layout") && trimmed.contains("in ") && !trimmed.contains("uniform")) {
                attrSummary.append("  ").append(trimmed).append('\n');
            }
        }
        System.out.println("[JaltaLix] CsmShaderInjector vertex: normal=" + hasNormal
                + " posAttr=" + (posAttr != null ? posAttr : "NONE")
                + " projMat=" + hasProjMat
                + "\n  Input attrs:\n" + attrSummary);

        // Injection continues when either test passes, so a shader with "normal" text but no
        // position attribute still gets anchor outputs without csmModelPos.
        if (!hasNormal && posAttr == null) {
            System.out.println("[JaltaLix] CsmShaderInjector: vertex shader missing 'normal' and position attr, skipping");
            return null;
        }

        // As in the fragment path, declarations go just before main at file scope.
        int insertPos = mainMatcher.start();
        StringBuilder sb = new StringBuilder(src.length() + 512);
        sb.append(src, 0, insertPos);
        sb.append("uniform int csmMode;\n");
        if (hasNormal) {
            sb.append("uniform float csmEdgeSize;\n");
        }
        // Anchor attributes at fixed locations 8 and 9
        sb.append("layout(location = 8) in vec3 csmAnchorPosAttr;\n");
        // The anchor attributes are declared at locations 8 and 9, so mesh data has to be bound at
        // exactly those attribute locations.
        sb.append("layout(location = 9) in vec3 csmAnchorNormalAttr;\n");
        // Model outputs are emitted only when the matching attribute name was found, keeping
        // declarations and the assignments below in step.
        if (posAttr != null) sb.append("out vec3 csmModelPos;\n");
        if (normalAttr != null) sb.append("out vec3 csmModelNormal;\n");
        sb.append("out vec3 csmAnchorPos;\n");
        sb.append("out vec3 csmAnchorNormal;\n");
        sb.append(src.substring(insertPos));

        // The prelude moved main, so its body start is located again before inserting assignments.
        Matcher m2 = mainPattern.matcher(sb);
        if (!m2.find()) return null;
        // Each insert goes at the same offset, pushing earlier inserts further down, so the final
        // order at the top of main is anchor normal, anchor position, model normal, then model
        // position.
        if (posAttr != null) sb.insert(m2.end(), "\n    csmModelPos = " + posAttr + ";\n");
        if (normalAttr != null) sb.insert(m2.end(), "\n    csmModelNormal = normalize(" + normalAttr + ");\n");
        sb.insert(m2.end(), "\n    csmAnchorPos = csmAnchorPosAttr;\n");
        sb.insert(m2.end(), "\n    csmAnchorNormal = normalize(csmAnchorNormalAttr);\n");

        if (hasNormal) {
            // The edge block goes before the last closing brace in the whole source, which
            // therefore has to be the one that ends main.
            int closePos = sb.lastIndexOf("}");
            if (closePos >= 0) {
                Set<String> flags = new HashSet<>();
                if (hasProjMat)
                    flags.add("HAS_PROJ_MAT");
                else
                    flags.add("NO_PROJ_MAT");
                // If the template cannot be loaded, loadTemplate records a failure, expandTemplate
                // returns null and the shader is returned without the edge block.
                String edgeBlock = expandTemplate(
                        loadTemplate(vertexEdgeTemplatePath),
                        Map.of(),
                        flags);
                if (edgeBlock != null) {
                    sb.insert(closePos, "\n" + edgeBlock + "\n");
                }
            }
        }

        return sb.toString();
    }

    /** Build the fragment branch from the templates. */
    private static String buildFragmentBranch(
            String[] outputs, String src, boolean hasFullFallback, boolean hasWeather) {
        // Missing slots become null; out0 is required, while OUT1 to OUT3 only add variables and
        // flags when present.
        String out0 = (outputs.length > 0) ? outputs[0] : null;
        String out1 = (outputs.length > 1) ? outputs[1] : null;
        String out2 = (outputs.length > 2) ? outputs[2] : null;
        String out3 = (outputs.length > 3) ? outputs[3] : null;
        if (out0 == null) return null;

        // Feature probes are plain substring tests on the pack source, used below to pick mutually
        // exclusive HAS_ and NO_ flags.
        boolean hasPow2 = src.contains("pow2");
        boolean hasGetSkyLightFactor = src.contains("GetSkyLightFactor");
        boolean hasShadowLightPos = src.contains("shadowLightPosition");
        boolean hasGbufferModelViewInverse = src.contains("gbufferModelViewInverse");

        // Values are output names substituted verbatim into {{OUT0}} to {{OUT3}} placeholders.
        Map<String, String> vars = new HashMap<>();
        vars.put("OUT0", out0);
        if (out1 != null) vars.put("OUT1", out1);
        if (out2 != null) vars.put("OUT2", out2);
        if (out3 != null) vars.put("OUT3", out3);

        // Most features add exactly one of a HAS_ and NO_ pair so that templates can branch both
        // ways without a negation syntax.
        Set<String> flags = new HashSet<>();
        if (hasShadowLightPos) flags.add("HAS_SHADOW_LIGHT_POS");
        else flags.add("NO_SHADOW_LIGHT_POS");
        // HAS_SUN_ADAPT is only ever set together with HAS_DOLIGHTING.
        if (hasFullFallback) {
            flags.add("HAS_DOLIGHTING");
            if (src.contains("sunVisibility")) flags.add("HAS_SUN_ADAPT");
        } else {
            flags.add("NO_DOLIGHTING");
        }
        // With a second output, pow2 presence picks between the two OUT1 variants; without one, no
        // OUT1 flag is set at all.
        if (out1 != null) {
            flags.add("HAS_OUT1");
            if (hasPow2) flags.add("HAS_OUT1_POW2");
            else flags.add("HAS_OUT1_NOPOW2");
        }
        // The skylight variant needs both GetSkyLightFactor and the DoLighting path; otherwise the
        // simple variant is chosen.
        if (out2 != null) {
            flags.add("HAS_OUT2");
            if (hasGetSkyLightFactor && hasFullFallback) flags.add("HAS_OUT2_SKYLIGHT");
            else flags.add("HAS_OUT2_SIMPLE");
        }
        // OUT3 is used only when the pack has gbufferModelViewInverse.
        if (out3 != null && hasGbufferModelViewInverse) {
            // Without this flag the {{OUT3}} placeholder is still substituted, but only text
            // outside HAS_OUT3 blocks can use it.
            flags.add("HAS_OUT3");
        }
        if (hasWeather) {
            flags.add("HAS_WEATHER_RAIN");
        }
        // Set unconditionally, whereas rain depends on the weather symbols detected by the caller.
        flags.add("HAS_WEATHER_DUST");
        // GGX F0 fix only when the pack source declares csmMetalness.
        if (src.contains("uniform float csmMetalness")) {
            flags.add("HAS_GGX_F0_FIX");
        } else {
            flags.add("NO_GGX_F0_FIX");
        }
        // Shadow sampling: HAS only when the pack provides both GetShadowPos and GetShadow.
        if (src.contains("GetShadowPos") && src.contains("GetShadow")) {
            flags.add("HAS_SHADOW_SAMPLING");
        } else {
            flags.add("NO_SHADOW_SAMPLING");
        }
        // Cloud shadows: HAS only when the pack exposes GetCloudShadow.
        if (src.contains("GetCloudShadow")) {
            flags.add("HAS_CLOUD_SHADOWS");
        }

        // NPR blocklight: curve and intensity taken from the pack, defaulting to 1.0.
        Matcher mInner = Pattern.compile("xLightCurveM\\s*=\\s*([\\d.]+)\\s*>").matcher(src);
        // Captures the number between "xLightCurveM =" and a following ">"; for example
        // "xLightCurveM = 1.5 >" yields "1.5", and no match keeps "1.0". The text is substituted
        // verbatim.
        String npreXlCurve = mInner.find() ? mInner.group(1) : "1.0";
        vars.put("CSM_XLIGHT_CURVE", npreXlCurve);

        // Captures the factor in a statement such as "blockLighting *= 2.0;", giving "2.0";
        // without a match the intensity stays "1.0".
        Matcher mI = Pattern.compile("blockLighting\\s*\\*=\\s*([\\d.]+)\\s*;").matcher(src);
        String npreXlI = mI.find() ? mI.group(1) : "1.0";
        vars.put("CSM_XLIGHT_I", npreXlI);

        if (DebugFlags.isEnabled("csm_xlight")) {
            System.out.printf(
                    "[JaltaLix] NPR blocklight: XLIGHT_CURVE=%s XLIGHT_I=%s shadow=%b cloud=%b%n",
                    npreXlCurve,
                    npreXlI,
                    flags.contains("HAS_SHADOW_SAMPLING"),
                    flags.contains("HAS_CLOUD_SHADOWS"));
        }

        // The same marker test as in injectFragmentShader selects which PBR template is loaded.
        boolean standardPbrPack =
                src.contains("csmStandardPbrPackMarker") || src.contains("CSM_STANDARD_PBR_PACK");

        // Both sub-blocks are expanded with the same variables and flags before the outer
        // template, so their placeholders are already resolved when they are nested.
        String pmxBlock =
                expandTemplate(loadTemplate(pmxStyleTemplatePath), vars, flags);
        String pbrBlock =
                expandTemplate(
                        loadTemplate(standardPbrPack ? pbrStandardTemplatePath : pbrTemplatePath),
                        vars,
                        flags);
        // Either template failing to load aborts the whole branch; the generic message is stored
        // only if loadTemplate has not already recorded a specific one.
        if (pmxBlock == null || pbrBlock == null) {
            if (getInjectionState().isBlank()) {
                recordFailure("Failed to load required CSM shader templates");
            }
            System.err.println("[JaltaLix] CsmShaderInjector: failed to load sub-template(s)");
            return null;
        }

        // A copy, so the sub-block entries do not leak into vars; the outer expansion substitutes
        // them after its own conditional pass.
        Map<String, String> branchVars = new HashMap<>(vars);
        branchVars.put("CSM_PMXSTYLE_BLOCK", pmxBlock);
        branchVars.put("CSM_PBR_BLOCK", pbrBlock);

        // Returns null if the branch template itself cannot be loaded.
        return expandTemplate(loadTemplate(branchTemplatePath), branchVars, flags);
    }

    /**
     * Read a GLSL template by resource path.
     *
     * <p>The {@link #devTemplateRoots} are tried first, then the classpath.
     */
    private static String loadTemplate(String resourcePath) {
        // Try dev repo resource roots first (strip leading "/")
        for (Path root : devTemplateRoots) {
            // The leading slash is stripped because resolving an absolute path would ignore the
            // root and return the path itself.
            Path candidate = root.resolve(resourcePath.substring(1));
            // Roots are tried in list order, so a file in the subproject's resources overrides the
            // same path under common.
            if (Files.isRegularFile(candidate)) {
                try {
                    String s = Files.readString(candidate, StandardCharsets.UTF_8);
                    System.out.println(
                            "[JaltaLix] CsmShaderInjector: loaded template from dev: " + candidate);
                    return s;
                } catch (IOException e) {
                    // A read error does not abort; the loop moves on to the next root and then to
                    // the classpath.
                    System.err.println(
                            "[JaltaLix] CsmShaderInjector: dev file read failed, falling back to classpath: "
                                    + candidate);
                }
            }
        }
        // Fall back to the classpath copy
        try (InputStream in = CsmShaderInjector.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream yields null for a missing resource; the failure is recorded and
            // the null propagates through expandTemplate to the callers.
            if (in == null) {
                recordFailure("Template not found: " + resourcePath);
                System.err.println("[JaltaLix] CsmShaderInjector: template not found: " + resourcePath);
                return null;
            }
            // Reads the whole resource and decodes it as UTF-8, matching the dev-file path.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The message recorded here can later be kept by callers, which only add their generic
            // message when the state is blank.
            recordFailure("Failed to load template: " + resourcePath);
            System.err.println("[JaltaLix] CsmShaderInjector: failed to load template: " + resourcePath);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Minimal template expander: {@code {{#FLAG}}block{{/FLAG}}} / {@code {{KEY}}}.
     *
     * <p>Conditional blocks are consumed whole, including their marker lines.
     */
    private static String expandTemplate(
            String template, Map<String, String> vars, Set<String> flags) {
        // Null passes straight through, so one failed load makes every enclosing expansion return
        // null.
        if (template == null) return null;

        // Opener and closer markers must each sit alone on a line ending in a newline, and the
        // backreference requires the closer to name the same flag; the lazy body stops at the
        // first such closer.
        String result = template;

        // Iterate conditional expansion until no change (handles nesting).
        Pattern condPattern =
                Pattern.compile(
                        "^[ \\t]*\\{\\{#(\\w+)\\}\\}[ \\t]*\\r?\\n"  // eat opener + trailing newline
                                + "(.*?)"
                                + "^[ \\t]*\\{\\{/(\\1)\\}\\}[ \\t]*\\r?\\n",  // eat closer + newline
                        Pattern.MULTILINE | Pattern.DOTALL);
        // Each pass resolves the outermost blocks it finds, exposing nested blocks for the next
        // pass; the loop ends once a pass leaves the text unchanged.
        String prev;
        do {
            prev = result;
            Matcher m = condPattern.matcher(result);
            StringBuilder sb = new StringBuilder();
            // For example, with flags {HAS_OUT1} the text "{{#HAS_OUT1}}\nx\n{{/HAS_OUT1}}\n"
            // becomes "x\n", and the same block under an unset flag disappears along with its
            // marker lines.
            while (m.find()) {
                String tag = m.group(1);
                String content = m.group(2);
                if (flags.contains(tag)) {
                    // GLSL content is quoted because appendReplacement would otherwise treat
                    // dollar signs and backslashes in it as group references and escapes.
                    m.appendReplacement(sb, Matcher.quoteReplacement(content));
                } else {
                    m.appendReplacement(sb, "");
                }
            }
            // Copies the text after the last block, or the whole string when nothing matched in
            // this pass.
            m.appendTail(sb);
            result = sb.toString();
        } while (!result.equals(prev));

        // Substitute variable placeholders.
        for (Map.Entry<String, String> e : vars.entrySet()) {
            // A literal replace of every occurrence; placeholders with no entry in vars stay in
            // the output as written.
            result = result.replace("{{" + e.getKey() + "}}", e.getValue());
        }

        return result;
    }

    /**
     * Detect fragment shader output variable names.
     *
     * <p>Order of detection:
     * <ol>
     *   <li>{@code gl_FragData[N]}</li>
     *   <li>{@code iris_FragData[N]}</li>
     *   <li>{@code iris_FragData0..N}</li>
     *   <li>{@code layout(location=N) out vec4 name}</li>
     *   <li>{@code out vec4 name;} in declaration order</li>
     * </ol>
     * Indexed outputs keep their index as array slot. Returns null when nothing is found.
     */
    private static String[] detectFragmentOutputs(String src) {
        // Indexed forms are checked for indices 0 to 7 only, and each detected name keeps its
        // index as its array slot.
        if (src.contains("gl_FragData[")) {
            List<String> byIndex = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                if (src.contains("gl_FragData[" + i + "]")) {
                    while (byIndex.size() <= i) byIndex.add(null);
                    // Skipped indices stay null; for example gl_FragData[0] and gl_FragData[2]
                    // give [gl_FragData[0], null, gl_FragData[2]].
                    byIndex.set(i, "gl_FragData[" + i + "]");
                }
            }
            // The list cannot be empty here if index 0 to 7 matched; if only higher indices
            // appear, detection falls through to the next form.
            if (!byIndex.isEmpty()) return byIndex.toArray(new String[0]);
        }
        // Same indexed scan for the Iris array spelling.
        if (src.contains("iris_FragData[")) {
            List<String> byIndex = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                if (src.contains("iris_FragData[" + i + "]")) {
                    while (byIndex.size() <= i) byIndex.add(null);
                    byIndex.set(i, "iris_FragData[" + i + "]");
                }
            }
            if (!byIndex.isEmpty()) return byIndex.toArray(new String[0]);
        }
        // Entered only when iris_FragData0 exists, but higher suffixes are still checked
        // independently, so gaps become null slots as above.
        if (src.contains("iris_FragData0")) {
            List<String> byIndex = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                String name = "iris_FragData" + i;
                if (src.contains(name)) {
                    while (byIndex.size() <= i) byIndex.add(null);
                    byIndex.set(i, name);
                }
            }
            if (!byIndex.isEmpty()) return byIndex.toArray(new String[0]);
        }
        // Collects explicit layout locations; a location repeated later in the source overwrites
        // the earlier name.
        Matcher m =
                Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)\\s*out\\s+vec4\\s+(\\w+)")
                        .matcher(src);
        TreeMap<Integer, String> byIndex = new TreeMap<>();
        while (m.find()) {
            // Non-digit text cannot reach parseInt because the group matches only digits.
            byIndex.put(Integer.parseInt(m.group(1)), m.group(2));
        }
        if (!byIndex.isEmpty()) {
            int max = byIndex.lastKey();
            // Sized by the highest location, so locations 0 and 3 give an array of four with null
            // at 1 and 2.
            String[] outputs = new String[max + 1];
            for (var entry : byIndex.entrySet()) {
                outputs[entry.getKey()] = entry.getValue();
            }
            return outputs;
        }
        // Last resort: plain "out vec4 name;" declarations at the start of a line, numbered in the
        // order they appear.
        Matcher declMatcher = Pattern.compile("^\\s*out\\s+vec4\\s+(\\w+)\\s*;", Pattern.MULTILINE)
                .matcher(src);
        List<String> decls = new ArrayList<>();
        while (declMatcher.find()) {
            decls.add(declMatcher.group(1));
        }
        if (!decls.isEmpty()) {
            return decls.toArray(new String[0]);
        }
        // Null here makes injectFragmentShader record a failure and return null.
        return null;
    }

    /**
     * Private constructor; the class exposes only static methods.
     */
    private CsmShaderInjector() {}
}
