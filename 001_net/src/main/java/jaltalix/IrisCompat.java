/*
 * Detects at runtime whether an Iris shader pack is active and, through reflection only, reads
 * Iris's default framebuffer id, the shader objects stored under entity shader keys, and the
 * setup/clear-state methods of its program type. Each probe runs once behind a boolean flag and
 * caches the Method and Field handles it resolves in static fields. Each probe reports failure to
 * ModTagRegistry under a key such as "iris-api" or "iris-fbo", and removes that key on success.
 * resolveMode combines the API probe with shader capture to pick a rendering mode. findPreviewFbo
 * and findStageFbo gather candidate framebuffer ids from the current GL binding, Iris and the main
 * render target, then test each one with GL queries against the main color texture. resetCaches
 * drops per-pipeline state and also resets several other components.
 */
package jaltalix;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10865;
import net.minecraft.class_10868;
import net.minecraft.class_11391;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_765;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Zero-import bridge to Iris shaderpack support via reflection.
 *
 * All Iris classes are resolved at runtime through Class.forName() and
 * java.lang.reflect.Method, so this file compiles and loads cleanly
 * whether or not Iris is present.
 *
 * Components:
 *   - Iris API:       shaderpack detection (IrisApi)
 *   - Iris FBO:       find Iris's default FBO via Iris class + pipeline + defaultFB
 *   - Iris Lite:      program capture from ShaderMap
 *   - Iris Lite v2:   native setup/clear state hooks (iris$setupState/iris$clearState via IrisProgram)
 */
public final class IrisCompat {

    // === Entity ShaderKey instances ===
    private static Object entitiesCutoutKey;
    /**
     * Like the cutout key above, these are set only by setupLite, and only when a ShaderKey enum
     * constant with exactly that name exists; otherwise they stay null.
     */
    private static Object entitiesTranslucentKey;
    private static Object shadowEntitiesCutoutKey;

    /**
     * These return null until setupLite has run and found the constant. getProgramForShader
     * returns null for a null key, so callers can pass these getters straight through.
     */
    public static Object getEntitiesCutoutKey() { return entitiesCutoutKey; }
    public static Object getEntitiesTranslucentKey() { return entitiesTranslucentKey; }
    public static Object getShadowEntitiesCutoutKey() { return shadowEntitiesCutoutKey; }

    /**
     * Storing a message records a problem under the key. The one-argument overload below removes
     * the key, which is how each probe marks success.
     */
    private static void reportStatus(String key, String message) {
        ModTagRegistry.put(key, message);
    }

    private static void reportStatus(String key) {
        ModTagRegistry.remove(key);
    }

    // ========================================================================
    // IRIS API (probed once)
    // ========================================================================

    private static boolean irisApiProbed;
    /**
     * Written by probeIrisApi. The instance and isShaderPackInUseMethod are usable only after a
     * successful probe. isRenderingShadowPassMethod may stay null even then, when the API lacks
     * that method.
     */
    private static boolean irisApiAvailable;
    private static Object irisApiInstance;
    private static Method isShaderPackInUseMethod;
    private static Method isRenderingShadowPassMethod;

    /**
     * Tries the two class names in order, and the first one that loads and provides getInstance
     * and isShaderPackInUse wins. A ClassNotFoundException moves on silently to the next name. Any
     * other reflective error is reported and the next name is still tried, so a later success
     * clears the tag again.
     */
    private static void probeIrisApi() {
        if (irisApiProbed) return;
        // The flag is set before anything is tried, so a failed probe is never repeated.
        // resetCaches does not clear this flag.
        irisApiProbed = true;

        for (String className : new String[]{
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                Class<?> irisApi = Class.forName(className);
                irisApiInstance = irisApi.getMethod("getInstance").invoke(null);
                isShaderPackInUseMethod = irisApi.getMethod("isShaderPackInUse");
                // A missing isRenderingShadowPass does not fail the probe. isShadowPassRendering
                // then returns false, and resolveMode treats every frame as a non-shadow frame.
                try {
                    isRenderingShadowPassMethod = irisApi.getMethod("isRenderingShadowPass");
                } catch (NoSuchMethodException e) {
                    System.out.println("[JaltaLix] Iris API has no isRenderingShadowPass — shadow guard disabled");
                }
                irisApiAvailable = true;
                reportStatus("iris-api");
                System.out.println("[JaltaLix] Iris API detected via " + className);
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) {
                reportStatus("iris-api", "Iris API reflection failed for " + className + ": " + e);
                System.err.println("[JaltaLix] Iris API reflection failed for " + className + ": " + e);
            }
        }

        // Reached only when neither class name produced the instance and isShaderPackInUse.
        irisApiAvailable = false;
        reportStatus("iris-api", "Iris API not found — vanilla mode only");
    }

    /**
     * Does not start the probe itself, so it reads false until probeIrisApi has run through
     * isIrisAvailable, isShaderPackInUse or resolveMode. A reflective failure also reads as false.
     */
    public static boolean isShadowPassRendering() {
        if (isRenderingShadowPassMethod == null || irisApiInstance == null) return false;
        try {
            return (boolean) isRenderingShadowPassMethod.invoke(irisApiInstance);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isIrisAvailable() {
        probeIrisApi();
        return irisApiAvailable;
    }

    /**
     * True only when the API was found and the pack query itself returned true. Any exception
     * thrown by the invoked method is reported as false.
     */
    public static boolean isShaderPackInUse() {
        probeIrisApi();
        if (!irisApiAvailable || irisApiInstance == null || isShaderPackInUseMethod == null) return false;
        try {
            return (boolean) isShaderPackInUseMethod.invoke(irisApiInstance);
        } catch (Exception e) {
            return false;
        }
    }

    // ========================================================================
    // IRIS FBO REFLECTION (probed once)
    // Iris class pair: Iris class (static getPipelineManager)
    //   -> pipeline manager .getPipelineNullable() / .getPipeline() (may be an Optional)
    //   -> pipeline.defaultFB
    //   -> defaultFB.getId()
    // ========================================================================

    private static boolean fboProbed;
    /**
     * Set only after both class pairs fail. If fboProbed is true and this is false, every handle
     * below is filled in.
     */
    private static boolean fboUnavailable;
    private static Method getPipelineManagerMethod;
    private static Method getPipelineMethod;
    private static Class<?> pipelineClass;
    private static Field defaultFbField;
    private static Method fboGetIdMethod;

    /**
     * Each pair names an Iris main class and the pipeline class whose defaultFB field holds the
     * framebuffer. Handles are resolved along the same chain that readIrisFboId later walks:
     * getPipelineManager, then the pipeline getter, then defaultFB, then getId.
     */
    private static void probeIrisFbo() {
        if (fboProbed) return;
        fboProbed = true;

        for (String[] pair : new String[][]{
                {"net.irisshaders.iris.Iris", "net.irisshaders.iris.pipeline.IrisRenderingPipeline"},
                {"net.coderbot.iris.Iris", "net.coderbot.iris.pipeline.newshader.NewWorldRenderingPipeline"},
        }) {
            try {
                Class<?> irisClass = Class.forName(pair[0]);
                getPipelineManagerMethod = irisClass.getMethod("getPipelineManager");
                Object pm = getPipelineManagerMethod.invoke(null);
                // When the manager is null at probe time, the pair is skipped. If that happens for
                // both pairs, FBO reflection is marked unavailable for the rest of the process,
                // because the probe flag is already set.
                if (pm == null) continue;

                // getPipelineNullable is preferred and getPipeline is the second choice. Both are
                // looked up on the manager's runtime class, not on a declared type.
                try {
                    getPipelineMethod = pm.getClass().getMethod("getPipelineNullable");
                } catch (NoSuchMethodException e) {
                    getPipelineMethod = pm.getClass().getMethod("getPipeline");
                }

                pipelineClass = Class.forName(pair[1]);
                // getDeclaredField sees only fields declared on the pipeline class itself, not
                // inherited ones. setAccessible allows reading a non-public field.
                defaultFbField = pipelineClass.getDeclaredField("defaultFB");
                defaultFbField.setAccessible(true);

                // getId is resolved on the field's declared type, so invoking it still works when
                // the stored object is a subclass of that type.
                Class<?> fbType = defaultFbField.getType();
                fboGetIdMethod = fbType.getMethod("getId");

                reportStatus("iris-fbo");
                System.out.println("[JaltaLix] Iris FBO reflection OK via " + pair[0] + " pipeline=" + pair[1] + " fbType=" + fbType.getName());
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) {
                reportStatus("iris-fbo", "Iris FBO reflection failed for " + pair[0] + ": " + e);
                System.err.println("[JaltaLix] Iris FBO reflection failed for " + pair[0] + ": " + e);
            }
        }

        fboUnavailable = true;
        reportStatus("iris-fbo", "Iris FBO reflection failed — IRIS_COMPAT will fall back to vanilla FBO");
        System.err.println("[JaltaLix] Iris FBO reflection failed — IRIS_COMPAT will fall back to vanilla FBO");
    }

    /**
     * Returns -1 in each of these cases: the probe failed, the manager is null, there is no
     * pipeline, the pipeline is not of the probed class, defaultFB is null, or any reflective call
     * throws.
     */
    private static int readIrisFboId() {
        probeIrisFbo();
        if (fboUnavailable) return -1;
        try {
            Object pm = getPipelineManagerMethod.invoke(null);
            if (pm == null) return -1;
            Object pipeline = getPipelineMethod.invoke(pm);
            // getPipeline may return an Optional. It is recognized by class name and unwrapped
            // with orElse(null), so an empty Optional becomes null.
            if (pipeline != null && pipeline.getClass().getName().equals("java.util.Optional")) {
                pipeline = pipeline.getClass().getMethod("orElse", Object.class).invoke(pipeline, (Object) null);
            }
            // The isInstance check stops defaultFbField.get from being applied to a pipeline
            // implementation that lacks the field, for example a different active pipeline type.
            if (pipeline == null || !pipelineClass.isInstance(pipeline)) return -1;
            Object fb = defaultFbField.get(pipeline);
            if (fb == null) return -1;
            return (int) fboGetIdMethod.invoke(fb);
        } catch (Exception e) {
            return -1;
        }
    }

    // ========================================================================
    // IRIS LITE
    // Captures programs from Iris's ShaderMap via reflection.
    // ========================================================================

    private static boolean liteProbed;
    /**
     * Becomes true only after setupLite has found the ShaderMap field, ShaderKey.ENTITIES_CUTOUT,
     * a getShader(ShaderKey) method and a program accessor on the shader type.
     */
    private static boolean shaderCaptureAvailable;
    private static Field shaderMapField;
    private static Method getShaderMethod;
    private static Class<?> shaderKeyClass;
    /**
     * Both maps use the same ShaderKey as key. The first holds the shader object and the second
     * holds the GL program id read from it. resetCaches clears both whenever the pipeline instance
     * changes.
     */
    private static final Map<Object, Object> programsByShader = new HashMap<>();
    private static final Map<Object, Integer> programIdByShader = new HashMap<>();
    /**
     * Compared by identity in getCurrentPipeline, so any new pipeline object, even an equal one,
     * triggers a reset.
     */
    private static Object cachedPipeline;
    /**
     * This is only a readable description used in log lines. findProgramId searches the shader
     * object again on every lookup and does not use this path.
     */
    private static String programAccessorPath;

    /**
     * Runs once. It depends on probeIrisFbo for pipelineClass, then finds the shader map field,
     * collects the entity keys, resolves getShader, and finally checks that the shader type
     * exposes some integer program id. Any step that fails leaves shaderCaptureAvailable false.
     */
    private static void setupLite() {
        if (liteProbed) return;
        liteProbed = true;

        try {
            // pipelineClass can be set even when later FBO steps failed, because it is assigned
            // before defaultFB and getId are looked up.
            probeIrisFbo();
            if (pipelineClass == null) {
                reportStatus("iris-shader-capture", "Lite setup skipped — pipeline class not available");
                System.out.println("[JaltaLix] Lite: skipped — pipeline class not available");
                return;
            }

            Field smf = null;
            // The known field names are tried first. After that, the first declared field whose
            // type's simple name contains "ShaderMap" is used.
            for (String fieldName : new String[]{"shaderMap", "shaders", "programs"}) {
                try {
                    smf = pipelineClass.getDeclaredField(fieldName);
                    smf.setAccessible(true);
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (smf == null) {
                for (Field f : pipelineClass.getDeclaredFields()) {
                    if (f.getType().getSimpleName().contains("ShaderMap")) {
                        smf = f;
                        smf.setAccessible(true);
                        break;
                    }
                }
            }
            if (smf == null) {
                reportStatus("iris-shader-capture", "Lite: ShaderMap field not found on " + pipelineClass.getName());
                System.err.println("[JaltaLix] Lite: ShaderMap field not found on " + pipelineClass.getName());
                return;
            }
            shaderMapField = smf;

            // Only one package name is tried for ShaderKey. When that class is absent, the
            // exception goes to the outer handler and capture stays unavailable.
            shaderKeyClass = Class.forName("net.irisshaders.iris.pipeline.programs.ShaderKey");

            StringBuilder ks = new StringBuilder();
            for (Object c : shaderKeyClass.getEnumConstants()) {
                String name = ((Enum<?>) c).name();
                if ("ENTITIES_CUTOUT".equals(name)) entitiesCutoutKey = c;
                else if ("ENTITIES_TRANSLUCENT".equals(name)) entitiesTranslucentKey = c;
                else if ("SHADOW_ENTITIES_CUTOUT".equals(name)) shadowEntitiesCutoutKey = c;
                // This collected list is used only for the log line below.
                if (name.contains("ENTIT") || name.contains("SHADOW")) ks.append(name).append(", ");
            }
            System.out.println("[JaltaLix] Lite ShaderKeys (entity/shadow): " + ks);
            System.out.printf("[JaltaLix] Lite keys: cutout=%s translucent=%s shadowCutout=%s%n",
                    entitiesCutoutKey != null, entitiesTranslucentKey != null, shadowEntitiesCutoutKey != null);

            // Only the cutout key is required. The translucent and shadow keys may stay null, and
            // getProgramForShader then returns null for them.
            if (entitiesCutoutKey == null) {
                reportStatus("iris-shader-capture", "Lite: ShaderKey.ENTITIES_CUTOUT not found");
                System.err.println("[JaltaLix] Lite: ShaderKey.ENTITIES_CUTOUT not found");
                return;
            }

            // getShader is looked up on the declared type of the shader map field and must take
            // exactly a ShaderKey. Its return type is what the accessor search inspects.
            getShaderMethod = shaderMapField.getType().getMethod("getShader", shaderKeyClass);
            Class<?> shaderType = getShaderMethod.getReturnType();
            // Setup is refused when this static search over the shader type finds no path to an
            // integer id.
            programAccessorPath = describeProgramAccessor(shaderType, new LinkedHashSet<>());
            if (programAccessorPath == null) {
                reportStatus("iris-shader-capture", "Lite: no supported program accessor on shader type " + shaderType.getName());
                System.err.println("[JaltaLix] Lite: no supported program accessor on shader type " + shaderType.getName());
                return;
            }

            shaderCaptureAvailable = true;
            reportStatus("iris-shader-capture");
            System.out.println("[JaltaLix] Lite ready: ShaderMap." + shaderMapField.getName() + " → " + programAccessorPath);
        } catch (Exception e) {
            reportStatus("iris-shader-capture", "Lite setup failed: " + e);
            System.err.println("[JaltaLix] Lite setup failed: " + e);
        }
    }

    /**
     * Unwraps the pipeline in the same way as readIrisFboId. It also detects a pipeline switch and
     * calls resetCaches, which clears the program caches, resets other components and clears
     * DebugLog once-keys. Returns null on any failure.
     */
    private static Object getCurrentPipeline() {
        try {
            Object mgr = getPipelineManagerMethod.invoke(null);
            if (mgr == null) return null;
            Object pipeline = getPipelineMethod.invoke(mgr);
            if (pipeline != null && pipeline.getClass().getName().equals("java.util.Optional")) {
                pipeline = pipeline.getClass().getMethod("orElse", Object.class).invoke(pipeline, (Object) null);
            }
            if (pipeline == null || !pipelineClass.isInstance(pipeline)) return null;
            // After the reset the new instance is stored, so later calls with the same pipeline
            // keep their cache entries.
            if (pipeline != cachedPipeline) {
                resetCaches();
                cachedPipeline = pipeline;
            }
            return pipeline;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the Iris shader object for the key, not a GL id; the id is kept in
     * programIdByShader. Returns null when capture is unavailable, the key is null, there is no
     * current pipeline, or the map has no shader for the key.
     */
    public static Object getProgramForShader(Object shaderKey) {
        if (!liteProbed) setupLite();
        if (!shaderCaptureAvailable || shaderKey == null) return null;

        // Try cache first (entries are dropped when the pipeline changes)
        getCurrentPipeline();
        Object cached = programsByShader.get(shaderKey);
        if (cached != null) {
            Integer cachedId = programIdByShader.get(shaderKey);
            // A cached entry is used only while its id still names a live GL program. For example,
            // a program deleted by a shader reload fails glIsProgram and is resolved again. This
            // query needs a current GL context.
            if (cachedId != null && cachedId > 0 && GL20.glIsProgram(cachedId)) {
                return cached;
            }
        }

        try {
            Object pipeline = getCurrentPipeline();
            if (pipeline == null) return null;

            Object shaderMap = shaderMapField.get(pipeline);
            if (shaderMap == null) return null;

            Object shader = getShaderMethod.invoke(shaderMap, shaderKey);
            if (shader == null) return null;

            Integer programId = findProgramId(shader, new LinkedHashSet<>());
            // The shader is returned even without a valid id; only the caching is skipped. An id
            // of 0, for example, is logged once and resolved again on every later call.
            if (programId != null && programId > 0) {
                programsByShader.put(shaderKey, shader);
                programIdByShader.put(shaderKey, programId);
            } else if (DebugLog.addOnceKey("iris_program_lookup_failed")) {
                System.err.println("[JaltaLix] Lite: shader object resolved but no valid program id via " + programAccessorPath + " on " + shader.getClass().getName());
            }

            return shader;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The map is keyed by the shader key passed to getProgramForShader, so only such a key yields
     * an id. Anything else, or a key that is not cached, gives null.
     */
    public static Integer getCachedProgramId(Object program) {
        return programIdByShader.get(program);
    }

    /**
     * Searches types in the same order that findProgramId searches instances: integer getters,
     * integer fields, nested program getters, nested program fields, then a single integer getter
     * or field. It builds text such as "A.getProgram() -> B.id". The seen set stops cycles between
     * types.
     */
    private static String describeProgramAccessor(Class<?> type, Set<Class<?>> seen) {
        if (type == null || !seen.add(type)) return null;

        // getMethod sees public methods, including inherited ones, while getDeclaredField sees
        // only fields declared on the type itself.
        for (String getterName : new String[]{"getProgramId", "programId", "method_1270"}) {
            try {
                Method method = type.getMethod(getterName);
                if (method.getParameterCount() == 0 && isIntegerType(method.getReturnType())) {
                    return type.getSimpleName() + "." + getterName + "()";
                }
            } catch (NoSuchMethodException ignored) {
            }
        }

        for (String fieldName : new String[]{"programId", "glId", "id", "field_29493"}) {
            try {
                Field field = type.getDeclaredField(fieldName);
                if (isIntegerType(field.getType())) {
                    return type.getSimpleName() + "." + fieldName;
                }
            } catch (NoSuchFieldException ignored) {
            }
        }

        for (String getterName : new String[]{"getProgram", "program", "getGlProgram", "glProgram"}) {
            try {
                Method method = type.getMethod(getterName);
                if (method.getParameterCount() != 0) continue;
                String nested = describeProgramAccessor(method.getReturnType(), seen);
                if (nested != null) return type.getSimpleName() + "." + getterName + "() -> " + nested;
            } catch (NoSuchMethodException ignored) {
            }
        }

        for (String fieldName : new String[]{"program", "glProgram", "shaderProgram"}) {
            try {
                Field field = type.getDeclaredField(fieldName);
                String nested = describeProgramAccessor(field.getType(), seen);
                if (nested != null) return type.getSimpleName() + "." + fieldName + " -> " + nested;
            } catch (NoSuchFieldException ignored) {
            }
        }

        // As a last resort, the type's one non-static integer no-arg method is used, or failing
        // that its one such field. Types with two or more candidates are not guessed.
        Method singleGetter = findSingleGetter(type);
        if (singleGetter != null) {
            return type.getSimpleName() + "." + singleGetter.getName() + "()";
        }

        Field singleField = findSingleField(type);
        if (singleField != null) {
            return type.getSimpleName() + "." + singleField.getName();
        }

        return null;
    }

    /**
     * Starts the search with a fresh seen set, the same way getProgramForShader does.
     */
    private static Integer resolveProgramId(Object shaderLike) {
        return findProgramId(shaderLike, new LinkedHashSet<>());
    }

    /**
     * The first non-null value wins, even 0 or a negative number; getProgramForShader checks for
     * ids above zero itself. The seen set is keyed by class, so a nested object of a class already
     * visited is skipped.
     */
    private static Integer findProgramId(Object shaderLike, Set<Class<?>> seen) {
        if (shaderLike == null) return null;
        Class<?> type = shaderLike.getClass();
        // For example, if getProgram returns another instance of the outer class, that instance is
        // not searched again, which prevents endless recursion.
        if (!seen.add(type)) return null;

        for (String getterName : new String[]{"getProgramId", "programId", "method_1270"}) {
            Integer direct = readIntGetter(shaderLike, getterName);
            if (direct != null) return direct;
        }

        for (String fieldName : new String[]{"programId", "glId", "id", "field_29493"}) {
            Integer direct = readIntField(shaderLike, fieldName);
            if (direct != null) return direct;
        }

        for (String getterName : new String[]{"getProgram", "program", "getGlProgram", "glProgram"}) {
            Object nested = invokeNoArgGetter(shaderLike, getterName);
            // A null nested object returns null straight away, so the loop moves on to the next
            // getter name.
            Integer programId = findProgramId(nested, seen);
            if (programId != null) return programId;
        }

        for (String fieldName : new String[]{"program", "glProgram", "shaderProgram"}) {
            Object nested = readFieldValue(shaderLike, fieldName);
            Integer programId = findProgramId(nested, seen);
            if (programId != null) return programId;
        }

        Method singleGetter = findSingleGetter(type);
        if (singleGetter != null) {
            Integer direct = readIntGetter(shaderLike, singleGetter.getName());
            if (direct != null) return direct;
        }

        Field singleField = findSingleField(type);
        if (singleField != null) {
            Integer direct = readIntField(shaderLike, singleField.getName());
            if (direct != null) return direct;
        }

        return null;
    }

    /**
     * Returns null when the method is absent, takes parameters, has a non-integer return type, or
     * throws. A long is narrowed by intValue, so 5000000000L would become 705032704.
     */
    private static Integer readIntGetter(Object shaderLike, String methodName) {
        try {
            Method method = shaderLike.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0 || !isIntegerType(method.getReturnType())) return null;
            Object value = method.invoke(shaderLike);
            return value instanceof Number number ? number.intValue() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Object invokeNoArgGetter(Object shaderLike, String methodName) {
        try {
            Method method = shaderLike.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) return null;
            return method.invoke(shaderLike);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A field that holds a value that is not a Number, or a field that cannot be found, gives
     * null.
     */
    private static Integer readIntField(Object shaderLike, String fieldName) {
        Object value = readFieldValue(shaderLike, fieldName);
        return value instanceof Number number ? number.intValue() : null;
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass is not
     * found and the result is null.
     */
    private static Object readFieldValue(Object shaderLike, String fieldName) {
        try {
            Field field = shaderLike.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(shaderLike);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Primitive int and long are not assignable to Number, so they are checked explicitly. Any
     * Number subtype is accepted as well, including Float and Double, whose values intValue
     * truncates.
     */
    private static boolean isIntegerType(Class<?> type) {
        return type == Integer.TYPE || type == Integer.class
                || type == Long.TYPE || type == Long.class
                || Number.class.isAssignableFrom(type);
    }

    /**
     * Returns null when no declared method qualifies and also when two or more do. hashCode is
     * excluded because it would otherwise qualify on many types.
     */
    private static Method findSingleGetter(Class<?> type) {
        Method only = null;
        for (Method method : type.getDeclaredMethods()) {
            if (method.getParameterCount() != 0 || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) continue;
            if (!isIntegerType(method.getReturnType()) || "hashCode".equals(method.getName())) continue;
            if (only != null) return null;
            only = method;
        }
        return only;
    }

    /**
     * Same rule for fields: only non-static, non-synthetic integer fields count, and two or more
     * candidates give null.
     */
    private static Field findSingleField(Class<?> type) {
        Field only = null;
        for (Field field : type.getDeclaredFields()) {
            if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) continue;
            if (!isIntegerType(field.getType())) continue;
            if (only != null) return null;
            only = field;
        }
        return only;
    }

    // ========================================================================
    // IRIS LITE v2 — Native setup/clear state hooks
    // ========================================================================
    private static boolean irisProgramProbed;
    /**
     * Both methods are found by exact name: setup with one parameter and clear with none. They are
     * looked up on the interface type, so they are invoked on any shader object that implements
     * it.
     */
    private static Method setupStateMethod;
    private static Method clearStateMethod;

    /**
     * The two class names are tried in order. The probe succeeds only when both methods are found
     * on the same pass; otherwise the failure is reported.
     */
    private static void probeIrisSetupState() {
        if (irisProgramProbed) return;
        irisProgramProbed = true;
        for (String irisProgramClass : new String[]{
                "net.irisshaders.iris.pipeline.programs.IrisProgram",
                "net.coderbot.iris.pipeline.programs.IrisProgram"}) {
            try {
                Class<?> ipClass = Class.forName(irisProgramClass);
                for (Method m : ipClass.getMethods()) {
                    String name = m.getName();
                    if ("iris$setupState".equals(name) && m.getParameterCount() == 1) {
                        setupStateMethod = m;
                    } else if ("iris$clearState".equals(name) && m.getParameterCount() == 0) {
                        clearStateMethod = m;
                    }
                }
                if (setupStateMethod != null && clearStateMethod != null) {
                    reportStatus("iris-setup-state");
                    System.out.println("[JaltaLix] Lite v2: iris$setupState/clearState found via " + irisProgramClass);
                    return;
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) {
                reportStatus("iris-setup-state", "Lite v2 reflection failed for " + irisProgramClass + ": " + e);
                System.err.println("[JaltaLix] Lite v2: reflection failed for " + irisProgramClass + ": " + e);
            }
        }
        reportStatus("iris-setup-state", "Lite v2: IrisProgram interface not found");
        System.err.println("[JaltaLix] Lite v2: IrisProgram interface not found");
    }

    /**
     * resetCaches clears irisProgramProbed, so the first call after a reset probes again.
     */
    public static boolean hasSetupState() {
        if (!irisProgramProbed) probeIrisSetupState();
        return setupStateMethod != null && clearStateMethod != null;
    }

    /**
     * Passes a single null argument. Callers must check hasSetupState first, and reflective
     * exceptions are thrown to the caller rather than caught here.
     */
    public static void invokeSetupState(Object shaderObj) throws IllegalAccessException, InvocationTargetException {
        setupStateMethod.invoke(shaderObj, (Object) null);
    }

    public static void invokeClearState(Object shaderObj) throws IllegalAccessException, InvocationTargetException {
        clearStateMethod.invoke(shaderObj);
    }

    // ========================================================================
    // FBO HELPERS — native field extraction
    // ========================================================================

    private static boolean glIdProbed;
    /**
     * Holds a glId handle for one runtime class only. A texture of a different class causes a new
     * lookup that replaces the handle.
     */
    private static Method glIdMethod;
    private static Class<?> glIdOwnerClass;

    /**
     * Returns 0 for a null texture, a missing glId method, or any exception. A class_10868 texture
     * is read directly through method_68427 without reflection.
     */
    private static int getTextureGlId(GpuTexture tex) {
        if (tex == null) return 0;
        try {
            // Fast path: direct cast to class_10868
            if (tex instanceof class_10868 ct) {
                reportStatus("iris-gl-access");
                return ct.method_68427();
            }
            // Slow path: other GpuTexture implementations are asked for glId() reflectively.
            // Reflect once, cache for a stable owner class.
            Class<?> texCls = tex.getClass();
            // For example, calls that alternate between textures of classes A and B repeat the
            // getMethod lookup and the status report on every call.
            if (!glIdProbed || glIdOwnerClass != texCls) {
                glIdProbed = true;
                glIdOwnerClass = texCls;
                try {
                    glIdMethod = texCls.getMethod("glId");
                    reportStatus("iris-gl-access");
                } catch (NoSuchMethodException e) {
                    glIdMethod = null;
                    reportStatus("iris-gl-access", "glId() not found on " + texCls.getName());
                    System.err.println("[JaltaLix] glId() not found on " + texCls.getName());
                }
            }
            if (glIdMethod == null) return 0;
            // The cast needs the method to return an Integer. Any other type throws
            // ClassCastException, which is caught and turned into 0.
            return (int) glIdMethod.invoke(tex);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Like the glId cache, these field handles belong to a single owner class and are looked up
     * again whenever the owner's class changes.
     */
    private static boolean fboFieldsProbed;
    private static Class<?> fboFieldsOwnerClass;
    private static Field firstFboIdField;
    private static Field fboCacheField;

    /**
     * Adds positive framebuffer ids to the set in insertion order, and the set drops duplicates.
     * When the owner is a class_11391 and the device is a class_10865, only method_76232 is asked,
     * and the method returns even if that id is not positive.
     */
    private static void collectFboIds(Object fboOwner, GpuTexture colorTex, Set<Integer> candidateFbos) {
        if (fboOwner == null) return;
        try {
            if (fboOwner instanceof class_11391 access
                    && RenderSystem.getDevice() instanceof class_10865 glBackend) {
                int nativeFbo = access.method_76232(glBackend.method_68401(), colorTex);
                if (nativeFbo > 0) {
                    reportStatus("iris-gl-access");
                    candidateFbos.add(nativeFbo);
                }
                return;
            }

            // Fallback path: read the FBO fields reflectively,
            // caching the Field lookups once per owner class.
            Class<?> ownerClass = fboOwner.getClass();
            if (!fboFieldsProbed || fboFieldsOwnerClass != ownerClass) {
                fboFieldsProbed = true;
                fboFieldsOwnerClass = ownerClass;
                try {
                    firstFboIdField = ownerClass.getDeclaredField("firstFboId");
                    firstFboIdField.setAccessible(true);
                    reportStatus("iris-gl-access");
                } catch (NoSuchFieldException e) {
                    firstFboIdField = null;
                    reportStatus("iris-gl-access", "firstFboId not found on " + ownerClass.getName());
                    System.err.println("[JaltaLix] firstFboId not found on " + ownerClass.getName());
                }
                // fboCache is optional, and its absence is not reported.
                try {
                    fboCacheField = ownerClass.getDeclaredField("fboCache");
                    fboCacheField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                    fboCacheField = null;
                }
            }
            if (firstFboIdField != null) {
                int firstFbo = firstFboIdField.getInt(fboOwner);
                if (firstFbo > 0) candidateFbos.add(firstFbo);
            }
            if (fboCacheField != null) {
                Object cacheObj = fboCacheField.get(fboOwner);
                // Only values that are Numbers are read, and non-positive ones are skipped. Keys
                // are ignored.
                if (cacheObj instanceof Map<?, ?> cacheMap) {
                    for (Object value : cacheMap.values()) {
                        if (value instanceof Number number) {
                            int cachedFbo = number.intValue();
                            if (cachedFbo > 0) candidateFbos.add(cachedFbo);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes no color texture and returns the first collected id, or -1 when none was found.
     */
    private static int firstFboId(Object fboOwner) {
        Set<Integer> candidateFbos = new LinkedHashSet<>();
        collectFboIds(fboOwner, null, candidateFbos);
        return candidateFbos.stream().findFirst().orElse(-1);
    }

    /**
     * Binds fboId for the duration of the check. It requires a complete framebuffer, a texture on
     * color attachment 0 whose name equals colorTexId, and, when requested, a depth attachment of
     * any type other than GL_NONE. Non-positive ids fail before any GL call, so a color texture id
     * of 0 rejects every candidate.
     */
    private static boolean isCompleteFbo(int fboId, int colorTexId, boolean requireDepth) {
        if (fboId <= 0 || colorTexId <= 0) return false;
        int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (prevFbo != fboId) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);
        }
        try {
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            int colorAttachmentType = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (colorAttachmentType != GL30.GL_TEXTURE) {
                return false;
            }
            int currentColorTexId = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            if (currentColorTexId != colorTexId) {
                return false;
            }
            if (!requireDepth) {
                return true;
            }
            int depthAttachmentType = GL30.glGetFramebufferAttachmentParameteri(
                    GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            // Only the presence of a depth attachment is checked, not which texture it is.
            return depthAttachmentType != GL11.GL_NONE;
        } finally {
            // The finally block restores the previous binding on every early return. For example,
            // if 3 was bound while 5 is tested, 3 is bound again afterwards.
            if (prevFbo != fboId) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
            }
        }
    }

    /**
     * Candidates are taken in this order: current binding, then Iris's default framebuffer, then
     * ids collected from the main target's color view together with its depth texture. A first
     * pass always requires depth, so previews also prefer a depth-complete target. Returns -1 when
     * the main target or view is missing, or on any exception.
     */
    private static int findTargetFbo(boolean requireDepth) {
        try {
            class_310 mc = class_310.method_1551();
            class_276 mainFb = mc.method_1522();
            if (mainFb == null) return -1;

            GpuTextureView mainView = mainFb.method_71639();
            if (mainView == null) return -1;
            GpuTexture mainTex = mainFb.method_71639().texture();
            GpuTexture mainDepthTex = mainFb.method_30278();
            int mainTexId = getTextureGlId(mainTex);

            int currentFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            int irisFbo = readIrisFboId();

            Set<Integer> candidateFbos = new LinkedHashSet<>();
            // Id 0 is never added, because isCompleteFbo rejects non-positive ids.
            if (currentFbo > 0) candidateFbos.add(currentFbo);
            if (irisFbo > 0) candidateFbos.add(irisFbo);
            collectFboIds(mainView, mainDepthTex, candidateFbos);

            // For example, with currentFbo 0, irisFbo 7 and collected {12}, the candidates are [7,
            // 12] and firstFbo is 7. If 12 carries the main color texture and has depth, the
            // strict pass returns 12.
            int firstFbo = candidateFbos.stream().findFirst().orElse(-1);

            for (int candidateFbo : candidateFbos) {
                if (isCompleteFbo(candidateFbo, mainTexId, true)) {
                    return candidateFbo;
                }
            }

            // The stage path accepts a color-only match next. Failing that, it takes the first
            // candidate and logs the miss. In the example above, with no match at all, it returns
            // 7.
            if (requireDepth) {
                int fallbackFbo = -1;
                for (int candidateFbo : candidateFbos) {
                    if (isCompleteFbo(candidateFbo, mainTexId, false)) {
                        fallbackFbo = candidateFbo;
                        break;
                    }
                }
                if (fallbackFbo <= 0) {
                    fallbackFbo = firstFbo > 0 ? firstFbo : (currentFbo > 0 ? currentFbo : irisFbo);
                }
                if (fallbackFbo > 0) {
                    final int fallbackCapture = fallbackFbo;
                    // Logged once per key until DebugLog.clearOnceKeys runs, which resetCaches
                    // does.
                    DebugLog.logOnce("gui_preview_depth_fbo_fallback",
                            () -> "[JaltaLix] GUI preview/stage depth FBO lookup missed strict match; falling back to color-only target "
                                    + "currentFbo=" + currentFbo
                                    + " irisFbo=" + irisFbo
                                    + " firstFbo=" + firstFbo
                                    + " candidates=" + candidateFbos
                                    + " fallbackFbo=" + fallbackCapture
                                    + " colorTex=" + mainTexId);
                    return fallbackFbo;
                }
            }

            // Only the preview path reaches this color-only pass with candidates present, because
            // the stage path has already returned any positive fallback.
            for (int candidateFbo : candidateFbos) {
                if (isCompleteFbo(candidateFbo, mainTexId, false)) {
                    return candidateFbo;
                }
            }

            // When nothing matches the main color texture, the first positive id is still
            // returned. The result can be -1 or another non-positive value when there were no
            // candidates.
            if (firstFbo > 0) return firstFbo;
            if (currentFbo > 0) return currentFbo;
            return irisFbo;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns an id for the preview path; the depth-complete pass still runs first.
     */
    public static int findPreviewFbo() {
        return findTargetFbo(false);
    }

    /**
     * Returns an id for the stage path; it can end up with a color-only target.
     */
    public static int findStageFbo() {
        return findTargetFbo(true);
    }

    /**
     * Follows field_1773.method_22974() to a texture view and returns that texture's GL id.
     * Returns 0 when the manager or view is null, or on any exception.
     */
    public static int getGameTextureId() {
        try {
            class_310 mc = class_310.method_1551();
            class_765 manager = mc.field_1773.method_22974();
            if (manager == null) return 0;
            GpuTextureView view = manager.method_71650();
            if (view == null) return 0;
            return getTextureGlId(view.texture());
        } catch (Exception e) {
            return 0;
        }
    }

    // ========================================================================
    // COMBINED HELPERS
    // ========================================================================

    public static void resetCaches() {
        // Clears the per-pipeline program caches, allows the setup/clear-state methods to be
        // probed again, and resets CsmShaderInjector, UniformBufferManager, CsmUniforms and the
        // DebugLog once-keys. The Lite, FBO and API probe flags are kept, so their resolved
        // handles and entity keys stay in place.
        cachedPipeline = null;
        programsByShader.clear();
        programIdByShader.clear();
        CsmShaderInjector.init();
        // Only the flag is cleared; the stored methods remain until the next probe overwrites
        // them.
        irisProgramProbed = false;
        UniformBufferManager.resetState();
        CsmUniforms.reset();
        DebugLog.clearOnceKeys();
    }

    /**
     * Results returned by resolveMode: vanilla when there is no API or no active pack, passthrough
     * when the relevant Iris entity shader was captured, and MRT when a pack is active but
     * passthrough was not chosen.
     */
    public enum IrisMode {
        MODE_VANILLA,
        MODE_IRIS_PASSTHRU,
        MODE_IRIS_MRT
    }

    /**
     * Checks in this order: API present, pack in use, shadow pass, then the cutout shader unless
     * strict. Any exception along the way gives MODE_VANILLA. A shadow pass without a shadow
     * shader returns null, so callers must handle null as a fourth outcome.
     */
    public static IrisMode resolveMode(boolean strict) {
        probeIrisApi();
        if (!irisApiAvailable) {
            return IrisMode.MODE_VANILLA;
        }

        try {
            // irisApiAvailable is only true after isShaderPackInUseMethod and the instance have
            // been resolved, so this invoke has its handles.
            boolean packInUse = (boolean) isShaderPackInUseMethod.invoke(irisApiInstance);
            if (!packInUse) {
                return IrisMode.MODE_VANILLA;
            }

            // Check if we are currently rendering a shadow pass
            boolean isShadowPass = false;
            if (isRenderingShadowPassMethod != null) {
                isShadowPass = (boolean) isRenderingShadowPassMethod.invoke(irisApiInstance);
            }

            // In a shadow pass only the shadow cutout shader is considered, and the strict flag
            // plays no part.
            if (isShadowPass) {
                // In the shadow pass the proxy box is only drawn when an Iris shadow shader is available.
                Object shadowCutoutProgram = getProgramForShader(getShadowEntitiesCutoutKey());
                if (shadowCutoutProgram != null) {
                    if (DebugLog.addOnceKey("shadow_detect")) {
                        System.out.println("[JaltaLix] Shadow pass: using proxy box with Iris shadow shader");
                    }
                    return IrisMode.MODE_IRIS_PASSTHRU;
                } else {
                    if (DebugLog.addOnceKey("shadow_detect")) {
                        System.out.printf("[JaltaLix] Shadow SKIP: shader null. shaderCaptureAvail=%s shadowKey=%s%n",
                                shaderCaptureAvailable, getShadowEntitiesCutoutKey());
                    }
                    // Null signals that the proxy box is skipped for this shadow frame.
                    return null;
                }
            }

            // For example, with a captured cutout shader, strict=false gives MODE_IRIS_PASSTHRU,
            // while strict=true skips the lookup and gives MODE_IRIS_MRT.
            if (!strict) {
                Object cutoutProgram = getProgramForShader(getEntitiesCutoutKey());
                if (cutoutProgram != null) {
                    if (DebugLog.addOnceKey("mode_detect")) {
                        System.out.println("[JaltaLix] Iris shaderpack active — using MODE_IRIS_PASSTHRU (Lite)");
                    }
                    return IrisMode.MODE_IRIS_PASSTHRU;
                }
            }

            if (DebugLog.addOnceKey("mode_detect")) {
                System.out.printf("[JaltaLix] Iris shaderpack active — Full mode (shader injection%s)%n",
                        strict ? "" : ", auto-fallback");
            }
            return IrisMode.MODE_IRIS_MRT;
        } catch (Exception e) {
            return IrisMode.MODE_VANILLA;
        }
    }
}
