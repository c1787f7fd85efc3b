/*
 * Rebuilds a mesh's morph weights each frame from a stack of expression requests, then layers an
 * automatic blink on top. Requests come from a JSON string, a request object or collection, or
 * scalar fallback inputs, and are merged in groups of ascending priority. Each request contributes
 * either its explicit sampled weights or the morph output of a native motion runtime, which is
 * cached per VMD path across frames. The merged weights are clamped and written into the mesh's
 * morph buffer, and any active facial-panel morph suppresses the blink. The node owns the runtimes
 * and a shared scratch bone buffer, replaces them when their source model or bones change, and
 * frees them in destroy.
 */
package net.norterio.jaltalix.core.nodes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import jaltalix.UvDebugLog;
import jaltalix.NativeEngine;
import jaltalix.FrameBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Expression layer that merges one or more expression requests (VMD clips or
 * sampled morph weights) into the mesh morph buffer, then applies auto blink.
 *
 * <p>Inputs:</p>
 * <ul>
 *   <li>{@code ExprStack} — a single {@link AnimStateMachineNode.ExpressionRequest},
 *       or a list/array of requests or maps describing requests.</li>
 *   <li>{@code ExprStackJson} — JSON array string of requests. Takes precedence
 *       over {@code ExprStack} when it yields at least one request.</li>
 *   <li>Scalar inputs ({@code ExprState}/{@code ExprVmd}/{@code ExprLoop})
 *       are used as a fallback when {@code ExprStack} provides no request.</li>
 * </ul>
 *
 * <p>Every expression VMD evaluates into one shared bone buffer cloned from
 * the upstream bones, with its own motion context and morph buffer. Requests
 * are sorted by priority and merged using each request's blend mode and
 * weight.</p>
 */
@NodeInfo(name = "Expression Layer", category = "Animation")
public class ExpressionLayerNode extends Node {

    /**
     * Scalar fallback inputs. The request built from them uses ExprVmd as the path, ExprState as
     * the state name and ExprLoop (default true) as the loop flag, with priority 0, override mode
     * and full weight.
     */
    @In("ExprState")  public Object inExprState = null;
    @In("ExprVmd")    public Object inExprVmd = null;
    @In("ExprLoop")   public Object inExprLoop = null;
    /**
     * Accepts a request, an Iterable or Object[] of requests or maps, or a single map;
     * collectExpressionRequests decides which input wins.
     */
    @In("ExprStack")  public Object inExprStack = null;
    @In("ExprStackJson") public Object inExprStackJson = null;
    /**
     * Only its bone buffer pointer is used, as the source for the shared scratch bones. Without a
     * valid skeleton the expression stack is not applied at all.
     */
    @In("PmxSkel")    public Object inPmxSkel = null;
    @In("Mesh")       public Object inMesh = null;

    @Param("Auto Blink")    public boolean autoBlink = true;
    /**
     * Seconds between blinks. Each wait is re-rolled as this value plus a random offset in [-1,
     * 1).
     */
    @Param(value = "Blink Interval", min = 1.0f, max = 15.0f)
    public float blinkInterval = 4.0f;
    /**
     * Seconds one blink lasts, rising to full weight at its midpoint and falling back to zero.
     */
    @Param(value = "Blink Duration", min = 0.05f, max = 0.50f)
    public float blinkDuration = 0.15f;
    /**
     * Looked up by exact name among the model's morphs. The lookup reruns only after init or when
     * the model pointer changes, so editing this field alone has no effect until then.
     */
    @Param("Blink Morph") public String blinkMorphName = "まばたき";

    @Out("Mesh") public Object outMesh = null;

    /**
     * Seconds left before the next blink starts; it only counts down while no blink is in
     * progress.
     */
    private transient float blinkTimer;
    /**
     * Seconds remaining in the current blink; zero or less means idle.
     */
    private transient float blinkPhase;
    /**
     * Index of the blink morph, or -1 when the name is not found, which disables auto blink.
     */
    private transient int blinkMorphIdx;
    private transient boolean blinkMorphResolved;
    /**
     * True when the previous frame's blink was blocked by an expression, so the blink state is
     * reset only on the first blocked frame.
     */
    private transient boolean blinkSuppressedLastFrame;
    /**
     * Model pointer the morph caches below were built for; a different pointer forces a rebuild.
     */
    private transient long lastPmxPtr;
    private transient int morphCount;
    /**
     * Per-morph caches, each of length morphCount or null when the model has no morphs. Panels
     * decide facial activity; names feed provenance and debug logs, and types feed only the debug
     * log.
     */
    private transient String[] morphNames;
    private transient int[] morphPanels;
    private transient int[] morphTypes;

    /**
     * Scratch bone buffer cloned from the upstream skeleton and shared by every runtime.
     * sharedExprBonesSourcePtr records which upstream buffer it was cloned from.
     */
    private transient long sharedExprBonesPtr;
    private transient long sharedExprBonesSourcePtr;
    /**
     * Motion runtimes keyed by VMD path, kept across frames so each clip keeps its playhead
     * between executions.
     */
    private final transient Map<String, ExprRuntime> exprRuntimes = new HashMap<>();
    private transient long uvDebugFrameCounter;
    /**
     * Incremented once per applyExpressionStack call. Runtimes compare it with their
     * lastRequestedStack to detect that they were skipped for a frame.
     */
    private transient long exprStackCounter;

    /**
     * Native state for one VMD clip on one model: the loaded motion, its playback context and a
     * private morph buffer it evaluates into. totalFrames is read once at creation.
     * singleFramePoseHold freezes playback on the last frame, either for a clip of at most one
     * frame or for a finished non-looping clip.
     */
    static final class ExprRuntime {
        long pmxPtr;
        long vmdPtr;
        long motionCtxPtr;
        long morphBufPtr;
        String vmdPath;
        int totalFrames;
        boolean singleFramePoseHold;
        long lastRequestedStack;
    }

    @Override
    public void init(FrameContext ctx) {
        // With the default 4 s interval, the first blink comes after 3 to 5 s.
        blinkTimer = blinkInterval + randomOffset();
        blinkPhase = 0f;
        blinkMorphIdx = -1;
        blinkMorphResolved = false;
        blinkSuppressedLastFrame = false;
        // Clearing these makes the next execute rebuild all morph caches and reclone the shared
        // bones.
        lastPmxPtr = 0L;
        morphCount = 0;
        morphNames = null;
        morphPanels = null;
        morphTypes = null;
        sharedExprBonesPtr = 0L;
        sharedExprBonesSourcePtr = 0L;
        uvDebugFrameCounter = 0L;
        // Releases every cached runtime, so clips restart from fresh native contexts.
        destroyAllExprRuntimes();
    }

    @Override
    public void execute(FrameContext ctx) {
        // Without a valid mesh the input passes through unchanged and no morph buffer is touched.
        if (!(inMesh instanceof MeshHandle mh) || !mh.isValid()) {
            outMesh = inMesh;
            return;
        }

        PmxSkelHandle sh = inPmxSkel instanceof PmxSkelHandle s && s.isValid() ? s : null;
        long pmxPtr = mh.getPmxPtr();
        long morphsPtr = mh.getMorphsPtr();

        // A mesh lacking a model or morph buffer is likewise passed through untouched.
        if (pmxPtr == 0L || morphsPtr == 0L) {
            outMesh = inMesh;
            return;
        }

        // Rebuilds the blink index and per-morph caches on the first frame after init and whenever
        // the mesh's model pointer changes.
        if (!blinkMorphResolved || lastPmxPtr != pmxPtr) {
            blinkMorphIdx = findMorphIndex(pmxPtr, blinkMorphName);
            morphCount = resolveMorphCount(pmxPtr);
            morphNames = cacheMorphNames(pmxPtr, morphCount);
            morphPanels = cacheMorphPanels(pmxPtr, morphCount);
            morphTypes = cacheMorphTypes(pmxPtr, morphCount);
            blinkMorphResolved = true;
            lastPmxPtr = pmxPtr;
        }

        // Every frame starts from all-zero morph weights, so a frame with no requests outputs only
        // the blink.
        resetMorphBuffer(morphsPtr, morphCount);
        // Must run before the stack so evaluation starts from this frame's upstream bone locals.
        ensureSharedExprBones(sh);

        // Blink runs after the stack so it can take the max against the merged weights. Provenance
        // is recorded last so it sees the final buffer, including the blink.
        boolean expressionBlocksBlink = applyExpressionStack(ctx, pmxPtr, morphsPtr);
        applyAutoBlink(morphsPtr, ctx.dt, expressionBlocksBlink);
        maybeLogUvDebug(ctx, pmxPtr, morphsPtr);
        recordProvenanceOutputMorphs(morphsPtr);

        outMesh = mh;
    }

    private boolean applyExpressionStack(FrameContext ctx, long pmxPtr, long morphsPtr) {
        // Counted before collecting, so an early return still marks this frame as one in which no
        // runtime was requested.
        exprStackCounter++;
        List<AnimStateMachineNode.ExpressionRequest> requests = collectExpressionRequests(inExprStack);
        if (requests.isEmpty()) {
            return false;
        }
        // List.sort is stable, so requests of equal priority keep their input order. Lower
        // priorities merge first, and later groups can override them.
        requests.sort(Comparator.comparingInt(AnimStateMachineNode.ExpressionRequest::priority));

        if (sharedExprBonesPtr == 0L || morphCount <= 0) {
            // Without shared bones or morphs nothing is evaluated; only provenance is recorded.
            for (AnimStateMachineNode.ExpressionRequest req : requests) {
                recordProvenanceClip(req, null);
            }
            return false;
        }

        // Accumulator indexed by morph, starting at zero. Values may leave [0, 1] while merging
        // and are clamped only when written out.
        float[] mergedWeights = new float[morphCount];
        // Prefers the frame context's engine and falls back to the global handle. If both are
        // zero, every VMD request fails to get a runtime.
        long enginePtr = ctx.enginePtr != 0L ? ctx.enginePtr : NativeEngine.engineHandle;

        // Walks the sorted list one priority group at a time; end stops at the first request with
        // a different priority.
        int start = 0;
        while (start < requests.size()) {
            int priority = requests.get(start).priority();
            int end = start + 1;
            boolean groupContainsOverride = isOverrideRequest(requests.get(start));
            while (end < requests.size() && requests.get(end).priority() == priority) {
                groupContainsOverride |= isOverrideRequest(requests.get(end));
                end++;
            }

            // A group containing any non-blend request discards everything merged by
            // lower-priority groups before its own requests add in. Example: a priority 0 group
            // leaves 0.4, then a priority 1 override at weight 0.5 whose clip outputs 1.0 gives 0
            // + 1.0 × 0.5 = 0.5.
            if (groupContainsOverride) {
                Arrays.fill(mergedWeights, 0f);
            }

            for (int i = start; i < end; i++) {
                AnimStateMachineNode.ExpressionRequest request = requests.get(i);
                ExprRuntime runtime = null;
                // Requests carrying sampled morphs skip the VMD runtime entirely. Others need a
                // runtime; one that cannot be created contributes nothing but is still recorded.
                if (request.sampledMorphs() != null && !request.sampledMorphs().isEmpty()) {
                    mergeSampledExpressionWeights(mergedWeights, request);
                } else {
                    runtime = getOrCreateExprRuntime(enginePtr, pmxPtr, request.vmdPath());
                    if (runtime != null) {
                        evaluateExpressionRuntime(runtime, request, ctx);
                        mergeExpressionWeights(runtime, mergedWeights, request);
                    }
                }
                recordProvenanceClip(request, runtime);
            }

            start = end;
        }

        // Writes every morph, including untouched zeros, clamping sums above 1 or below 0.
        for (int morphIndex = 0; morphIndex < morphCount; morphIndex++) {
            DataFlowBridge.dfMorphBufferSetWeight(morphsPtr, morphIndex, clamp01(mergedWeights[morphIndex]));
        }
        // The result tells applyAutoBlink to suppress blinking.
        return hasActiveFacialExpression(mergedWeights);
    }

    private static boolean isOverrideRequest(AnimStateMachineNode.ExpressionRequest request) {
        // Any mode other than case-insensitive "blend", including null, counts as override.
        return request != null && !"blend".equalsIgnoreCase(request.blendMode());
    }

    @SuppressWarnings("unchecked")
    private List<AnimStateMachineNode.ExpressionRequest> collectExpressionRequests(Object src) {
        List<AnimStateMachineNode.ExpressionRequest> out = new ArrayList<>();
        // The JSON stack input takes precedence when it yields any request.
        if (inExprStackJson instanceof String json && !json.isBlank()) {
            parseExpressionRequestsFromJson(out, json);
            // A JSON array that yields no valid request falls through to the other inputs.
            if (!out.isEmpty()) {
                return out;
            }
        }
        // A null stack uses the scalar inputs. A non-null stack that yields nothing falls back to
        // them only in the single-object case at the end, not for an empty or invalid Iterable or
        // array.
        if (src == null) {
            addScalarFallbackRequest(out);
            return out;
        }
        if (src instanceof AnimStateMachineNode.ExpressionRequest request) {
            out.add(request);
            return out;
        }
        // Each item may be a request or a map; other items are ignored.
        if (src instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                addExpressionRequest(out, item);
            }
            return out;
        }
        if (src instanceof Object[] array) {
            for (Object item : array) {
                addExpressionRequest(out, item);
            }
            return out;
        }
        // Any other single object is tried as a map; if that yields nothing, the scalar inputs are
        // used.
        addExpressionRequest(out, src);
        if (out.isEmpty()) {
            addScalarFallbackRequest(out);
        }
        return out;
    }

    private void addScalarFallbackRequest(List<AnimStateMachineNode.ExpressionRequest> out) {
        // No fallback request is made without a non-blank VMD path.
        String vmdPath = asString(inExprVmd);
        if (vmdPath == null || vmdPath.isBlank()) {
            return;
        }
        out.add(new AnimStateMachineNode.ExpressionRequest(
                asString(inExprState),
                vmdPath,
                asBoolean(inExprLoop, true),
                0,
                "override",
                1.0f,
                0f,
                false,
                List.of()));
    }

    @SuppressWarnings("unchecked")
    private void addExpressionRequest(List<AnimStateMachineNode.ExpressionRequest> out, Object src) {
        if (src instanceof AnimStateMachineNode.ExpressionRequest request) {
            out.add(request);
            return;
        }
        // Map keys mirror the request fields. Missing or unparsable values take the defaults given
        // here, and blendMode stays null when absent, which merging treats as override.
        if (src instanceof Map<?, ?> rawMap) {
            Map<String, Object> map = (Map<String, Object>) rawMap;
            String stateName = asString(map.get("stateName"));
            String vmdPath = asString(map.get("vmdPath"));
            boolean loop = asBoolean(map.get("loop"), true);
            int priority = asInt(map.get("priority"), 0);
            String blendMode = asString(map.get("blendMode"));
            float weight = asFloat(map.get("weight"), 1f);
            float frame = asFloat(map.get("frame"), 0f);
            boolean frameSynced = asBoolean(map.get("frameSynced"), false);
            List<AnimStateMachineNode.MorphSample> sampledMorphs = parseMorphSamples(map.get("sampledMorphs"));
            // A map without a VMD path is dropped, even if it carries sampled morphs.
            if (vmdPath != null && !vmdPath.isBlank()) {
                out.add(new AnimStateMachineNode.ExpressionRequest(
                        stateName, vmdPath, loop, priority, blendMode, weight, frame, frameSynced, sampledMorphs));
            }
        }
    }

    /**
     * Fills out from a JSON array of objects. A non-array root adds nothing, and elements that are
     * not objects or lack a non-blank vmdPath are skipped.
     */
    private void parseExpressionRequestsFromJson(List<AnimStateMachineNode.ExpressionRequest> out, String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonArray()) {
                return;
            }
            for (JsonElement element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                // The Gson accessors throw on mismatched JSON types, which ends parsing through
                // the catch below.
                String vmdPath = obj.has("vmdPath") ? obj.get("vmdPath").getAsString() : null;
                if (vmdPath == null || vmdPath.isBlank()) {
                    continue;
                }
                out.add(new AnimStateMachineNode.ExpressionRequest(
                        obj.has("stateName") ? obj.get("stateName").getAsString() : null,
                        vmdPath,
                        obj.has("loop") ? obj.get("loop").getAsBoolean() : true,
                        obj.has("priority") ? obj.get("priority").getAsInt() : 0,
                        obj.has("blendMode") ? obj.get("blendMode").getAsString() : "override",
                        obj.has("weight") ? obj.get("weight").getAsFloat() : 1f,
                        obj.has("frame") ? obj.get("frame").getAsFloat() : 0f,
                        obj.has("frameSynced") && obj.get("frameSynced").getAsBoolean(),
                        parseMorphSamples(obj.get("sampledMorphs"))));
            }
        } catch (RuntimeException ignored) {
            // Malformed JSON stops parsing; requests parsed so far are kept.
        }
    }

    /**
     * Normalizes sampled morphs from either a Gson array or an Iterable of MorphSample objects or
     * maps. Returns an immutable list, or List.of() when nothing is usable.
     */
    private List<AnimStateMachineNode.MorphSample> parseMorphSamples(Object src) {
        if (src == null) {
            return List.of();
        }
        List<AnimStateMachineNode.MorphSample> out = new ArrayList<>();
        // The JSON branch returns before the filter below, so its samples keep negative indices
        // and tiny weights; merging later skips indices outside the morph range.
        if (src instanceof JsonElement element) {
            if (!element.isJsonArray()) {
                return List.of();
            }
            for (JsonElement item : element.getAsJsonArray()) {
                if (!item.isJsonObject()) {
                    continue;
                }
                JsonObject obj = item.getAsJsonObject();
                if (!obj.has("index") || !obj.has("weight")) {
                    continue;
                }
                out.add(new AnimStateMachineNode.MorphSample(
                        obj.get("index").getAsInt(),
                        obj.get("weight").getAsFloat()));
            }
            return out.isEmpty() ? List.of() : List.copyOf(out);
        }
        if (src instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                if (item instanceof AnimStateMachineNode.MorphSample sample) {
                    out.add(sample);
                } else if (item instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) rawMap;
                    out.add(new AnimStateMachineNode.MorphSample(
                            asInt(map.get("index"), -1),
                            asFloat(map.get("weight"), 0f)));
                }
            }
        }
        // Drops negative indices and weights within 1e-4 of zero.
        out.removeIf(sample -> sample.index() < 0 || Math.abs(sample.weight()) <= 1.0e-4f);
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private void mergeExpressionWeights(
            ExprRuntime runtime,
            float[] mergedWeights,
            AnimStateMachineNode.ExpressionRequest request) {
        // The request weight is clamped to [0, 1]; at or below 0.001 the request contributes
        // nothing.
        float requestWeight = clamp01(request.weight());
        if (requestWeight <= 0.001f || runtime.morphBufPtr == 0L) {
            return;
        }

        // Override requests add the clip's output scaled by weight, so two overrides in one group
        // sum. Blend requests move the merged value toward the clip's value, but only for morphs
        // the clip drives. Example: merged 0.4, clip 1.0 and weight 0.5 give 0.4 + 0.6 × 0.5 =
        // 0.7, while a clip value of 0 leaves 0.4.
        boolean addMode = !"blend".equalsIgnoreCase(request.blendMode());
        for (int morphIndex = 0; morphIndex < morphCount; morphIndex++) {
            float sourceValue = DataFlowBridge.dfMorphBufferGetWeight(runtime.morphBufPtr, morphIndex);
            if (addMode) {
                mergedWeights[morphIndex] += sourceValue * requestWeight;
            } else if (Math.abs(sourceValue) > 1.0e-4f) {
                mergedWeights[morphIndex] = lerp(mergedWeights[morphIndex], sourceValue, requestWeight);
            }
        }
    }

    /**
     * Applies the same add and blend rules as mergeExpressionWeights, but only to the listed morph
     * indices; indices outside the merged array are skipped.
     */
    private void mergeSampledExpressionWeights(
            float[] mergedWeights,
            AnimStateMachineNode.ExpressionRequest request) {
        if (mergedWeights == null || request == null || request.sampledMorphs() == null || request.sampledMorphs().isEmpty()) {
            return;
        }
        float requestWeight = clamp01(request.weight());
        if (requestWeight <= 0.001f) {
            return;
        }

        boolean addMode = !"blend".equalsIgnoreCase(request.blendMode());
        for (AnimStateMachineNode.MorphSample sample : request.sampledMorphs()) {
            if (sample == null) {
                continue;
            }
            int morphIndex = sample.index();
            if (morphIndex < 0 || morphIndex >= mergedWeights.length) {
                continue;
            }
            if (addMode) {
                mergedWeights[morphIndex] += sample.weight() * requestWeight;
            } else if (Math.abs(sample.weight()) > 1.0e-4f) {
                mergedWeights[morphIndex] = lerp(mergedWeights[morphIndex], sample.weight(), requestWeight);
            }
        }
    }

    /**
     * True when any morph on a facial panel has a merged weight farther than 1e-4 from zero.
     */
    private boolean hasActiveFacialExpression(float[] mergedWeights) {
        if (mergedWeights == null || morphPanels == null) {
            return false;
        }
        int count = Math.min(mergedWeights.length, morphPanels.length);
        for (int i = 0; i < count; i++) {
            if (Math.abs(mergedWeights[i]) > 1.0e-4f && isFacialMorphPanel(morphPanels[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFacialMorphPanel(int panel) {
        // Morph panels 1 through 4 count as facial.
        return panel > 0 && panel <= 4;
    }

    /**
     * Positions the runtime's playhead for this frame and evaluates its clip into the shared bones
     * and the runtime's morph buffer. In order of precedence, the frame comes from the request
     * when frame-synced, from the player context when it plays the same VMD, from the held last
     * frame, or from advancing by dt at 30 frames per second.
     */
    private void evaluateExpressionRuntime(
            ExprRuntime runtime,
            AnimStateMachineNode.ExpressionRequest request,
            FrameContext ctx) {
        if (runtime.motionCtxPtr == 0L || runtime.morphBufPtr == 0L || sharedExprBonesPtr == 0L || request == null) {
            return;
        }

        // Resets the shared bones to the upstream locals before each clip, so clips evaluated
        // earlier in the same frame do not carry into this one. This relies on
        // ensureSharedExprBones having set the source pointer.
        DataFlowBridge.dfBoneBufferCopyLocals(sharedExprBonesPtr, sharedExprBonesSourcePtr);
        // Clears the runtime's morph buffer, so morphs this clip does not key read back as zero.
        resetMorphBuffer(runtime.morphBufPtr, morphCount);

        DataFlowBridge.dfMotionCtxSetLoop(runtime.motionCtxPtr, request.loop() ? 1 : 0);

        // A frame-synced request sets the playhead directly and does not advance it.
        boolean frameSynced = request.frameSynced();
        boolean setPlayerFrameThisFrame = false;
        if (frameSynced) {
            float syncedFrame = request.frame();
            if (runtime.totalFrames > 0) {
                // Clamps into [0, totalFrames − 1]. Example: frame 120 on a 90-frame clip becomes
                // 89, and -5 becomes 0.
                syncedFrame = Math.max(0f, Math.min(syncedFrame, runtime.totalFrames - 1f));
            } else {
                syncedFrame = Math.max(0f, syncedFrame);
            }
            DataFlowBridge.dfMotionCtxSetFrame(runtime.motionCtxPtr, syncedFrame);
        }

        // Reads player state from the frame context. When the player drives the same VMD path, its
        // frame is used and the clip is not advanced.
        if (!frameSynced && ctx != null && Boolean.TRUE.equals(ctx.get("csm.playerActive", Boolean.FALSE))) {
            String playerVmdPath = ctx.get("csm.playerVmdPath", "");
            if (request.vmdPath() != null && request.vmdPath().equals(playerVmdPath)) {
                setPlayerFrameThisFrame = true;
                float playerFrame = ctx.get("csm.playerFrame", Float.valueOf(0f));
                if (runtime.totalFrames > 0) {
                    playerFrame = Math.max(0f, Math.min(playerFrame, runtime.totalFrames - 1f));
                }
                DataFlowBridge.dfMotionCtxSetFrame(runtime.motionCtxPtr, playerFrame);
            }
        }

        // 30 frames per second of playback, so at dt = 1/60 the clip advances 0.5 frames.
        float advanceFrames = frameSynced ? 0f
                : (setPlayerFrameThisFrame || runtime.singleFramePoseHold || ctx == null) ? 0f : ctx.dt * 30f;
        // A held clip is pinned to its last frame, which is frame 0 for a clip of at most one
        // frame.
        if (!frameSynced && !setPlayerFrameThisFrame && runtime.singleFramePoseHold) {
            DataFlowBridge.dfMotionCtxSetFrame(runtime.motionCtxPtr, Math.max(0f, runtime.totalFrames - 1f));
        }

        // A non-looping clip that has reached its last frame switches into hold. Example: a
        // 90-frame clip at playhead 89.2 is pinned at 89 with no advance. It stays held until the
        // runtime is requested again after a frame without it.
        if (!frameSynced && !setPlayerFrameThisFrame && !request.loop() && runtime.totalFrames > 0) {
            float currentFrame = DataFlowBridge.dfMotionCtxGetFrame(runtime.motionCtxPtr);
            if (currentFrame >= runtime.totalFrames - 1f) {
                runtime.singleFramePoseHold = true;
                advanceFrames = 0f;
                DataFlowBridge.dfMotionCtxSetFrame(runtime.motionCtxPtr, Math.max(0f, runtime.totalFrames - 1f));
            }
        }

        // Advances by advanceFrames, writing bones into the shared buffer and morph weights into
        // the runtime's buffer; only the morph buffer is read back by this node.
        DataFlowBridge.dfMotionEvaluate(runtime.motionCtxPtr, advanceFrames, sharedExprBonesPtr, runtime.morphBufPtr);
    }

    /**
     * Returns the cached runtime for this VMD path when it belongs to the same model and its
     * contexts exist; otherwise it builds a new one. Returns null when the engine, model or path
     * is missing or loading fails, and a newly built runtime is cached only on success.
     */
    private ExprRuntime getOrCreateExprRuntime(long enginePtr, long pmxPtr, String vmdPath) {
        if (enginePtr == 0L || pmxPtr == 0L || vmdPath == null || vmdPath.isBlank()) {
            return null;
        }

        ExprRuntime existing = exprRuntimes.get(vmdPath);
        if (existing != null && existing.pmxPtr == pmxPtr && existing.motionCtxPtr != 0L && existing.morphBufPtr != 0L) {
            if (existing.lastRequestedStack < exprStackCounter - 1) {
                // requested again after a frame without it: plays from its start, a held one-shot too
                DataFlowBridge.dfMotionCtxSetFrame(existing.motionCtxPtr, 0f);
                // Example: last requested at counter 5, absent at 6, requested at 7. Since 5 < 6,
                // the playhead returns to 0 and hold is cleared unless the clip has at most one
                // frame.
                existing.singleFramePoseHold = existing.totalFrames <= 1;
            }
            existing.lastRequestedStack = exprStackCounter;
            return existing;
        }

        // A stale entry (another model or released contexts) is released; its zeroed pointers make
        // a later second release a no-op.
        if (existing != null) {
            destroyExprRuntime(existing);
        }

        ExprRuntime runtime = new ExprRuntime();
        runtime.pmxPtr = pmxPtr;
        runtime.vmdPath = vmdPath;
        // The file is loaded each time a runtime is built for a path; on failure nothing is
        // stored.
        runtime.vmdPtr = DataFlowBridge.dfVmdLoadFile(enginePtr, vmdPath);
        if (runtime.vmdPtr == 0L) {
            return null;
        }

        runtime.motionCtxPtr = DataFlowBridge.dfMotionCtxCreate(pmxPtr, runtime.vmdPtr);
        runtime.morphBufPtr = DataFlowBridge.dfMorphBufferCreate(pmxPtr);
        if (runtime.motionCtxPtr == 0L || runtime.morphBufPtr == 0L) {
            destroyExprRuntime(runtime);
            return null;
        }

        // Clips of at most one frame are held from the start, so they show a fixed pose instead of
        // advancing.
        runtime.totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(runtime.motionCtxPtr);
        runtime.singleFramePoseHold = runtime.totalFrames <= 1;
        DataFlowBridge.dfMotionCtxSetFrame(runtime.motionCtxPtr, 0f);
        runtime.lastRequestedStack = exprStackCounter;
        exprRuntimes.put(vmdPath, runtime);
        return runtime;
    }

    /**
     * Keeps the shared scratch bones in step with the upstream skeleton. They are freed when there
     * is none, recloned when the upstream buffer pointer changes, and otherwise refreshed by
     * copying its local transforms.
     */
    private void ensureSharedExprBones(PmxSkelHandle sh) {
        long sourceBonesPtr = sh != null ? sh.getBonesPtr() : 0L;
        if (sourceBonesPtr == 0L) {
            if (sharedExprBonesPtr != 0L) {
                DataFlowBridge.dfBoneBufferDestroy(sharedExprBonesPtr);
                sharedExprBonesPtr = 0L;
            }
            sharedExprBonesSourcePtr = 0L;
            return;
        }

        if (sharedExprBonesPtr == 0L || sharedExprBonesSourcePtr != sourceBonesPtr) {
            if (sharedExprBonesPtr != 0L) {
                DataFlowBridge.dfBoneBufferDestroy(sharedExprBonesPtr);
            }
            sharedExprBonesPtr = DataFlowBridge.dfBoneBufferClone(sourceBonesPtr);
            sharedExprBonesSourcePtr = sourceBonesPtr;
            return;
        }

        DataFlowBridge.dfBoneBufferCopyLocals(sharedExprBonesPtr, sourceBonesPtr);
    }

    /**
     * Runs the blink state machine, writes the blink weight, and reports the blink state to
     * FrameBuffer on every path.
     */
    private void applyAutoBlink(long morphsPtr, float dt, boolean expressionBlocksBlink) {
        if (expressionBlocksBlink) {
            // Only the first blocked frame cancels a blink in progress and re-rolls the wait, so a
            // long expression does not keep restarting the timer.
            if (!blinkSuppressedLastFrame) {
                blinkPhase = 0f;
                blinkTimer = blinkInterval + randomOffset();
            }
            blinkSuppressedLastFrame = true;
            FrameBuffer.setBlink(false, blinkMorphName, blinkMorphIdx, 0f);
            return;
        }
        blinkSuppressedLastFrame = false;

        // When auto blink is off or the blink morph is missing, no blink is reported and the
        // timers are left as they are.
        if (!autoBlink || blinkMorphIdx < 0) {
            FrameBuffer.setBlink(false, blinkMorphName, blinkMorphIdx, 0f);
            return;
        }

        // While idle, the timer counts down. When the wait expires, the blink starts on the next
        // frame and a new wait is rolled; an interval of 4 gives 3 to 5 s between blinks.
        if (blinkPhase <= 0f) {
            blinkTimer -= dt;
            if (blinkTimer <= 0f) {
                blinkPhase = blinkDuration;
                blinkTimer = blinkInterval + randomOffset();
            }
            FrameBuffer.setBlink(false, blinkMorphName, blinkMorphIdx, 0f);
            return;
        }

        blinkPhase -= dt;
        // t goes from 0 to 1 over the blink and maps to a triangle peaking at 1 halfway. Example:
        // with a 0.15 s duration, 0.075 s elapsed gives t = 0.5 and weight 1, and 0.0375 s elapsed
        // gives t = 0.25 and weight 0.5.
        float t = 1f - (blinkPhase / blinkDuration);
        float blinkValue = t < 0.5f ? (2f * t) : (2f * (1f - t));
        blinkValue = clamp01(blinkValue);

        float currentWeight = DataFlowBridge.dfMorphBufferGetWeight(morphsPtr, blinkMorphIdx);
        // Taking the max keeps the blink from lowering a weight the expression already set higher.
        float finalWeight = Math.max(currentWeight, blinkValue);
        DataFlowBridge.dfMorphBufferSetWeight(morphsPtr, blinkMorphIdx, finalWeight);
        // Clamps overshoot from a large dt so the next frame starts idle.
        if (blinkPhase <= 0f) {
            blinkPhase = 0f;
        }
        FrameBuffer.setBlink(true, blinkMorphName, blinkMorphIdx, finalWeight);
    }

    /**
     * Records one provenance entry for a request, using the runtime's
     * current playhead when a motion context exists.
     */
    private void recordProvenanceClip(
            AnimStateMachineNode.ExpressionRequest request,
            ExprRuntime runtime) {
        if (!FrameBuffer.enabled || request == null) {
            return;
        }
        // A clip counts as having motion when it has a live motion context or sampled morphs.
        boolean hasMotion = (runtime != null && runtime.motionCtxPtr != 0L)
                || (request.sampledMorphs() != null && !request.sampledMorphs().isEmpty());
        // Uses the live playhead after evaluation when a context exists, otherwise the request's
        // own frame.
        float frame = runtime != null && runtime.motionCtxPtr != 0L
                ? DataFlowBridge.dfMotionCtxGetFrame(runtime.motionCtxPtr)
                : request.frame();
        FrameBuffer.addExpressionClip(
                request.stateName(),
                request.vmdPath(),
                request.loop(),
                request.priority(),
                request.blendMode(),
                request.weight(),
                hasMotion,
                frame,
                runtime != null ? (float) runtime.totalFrames : 0f,
                runtime != null && runtime.singleFramePoseHold);
    }

    /** Records every non-zero weight of the output morph buffer. */
    private void recordProvenanceOutputMorphs(long morphsPtr) {
        if (!FrameBuffer.enabled || morphsPtr == 0L || morphCount <= 0) {
            return;
        }
        for (int i = 0; i < morphCount; i++) {
            float w = DataFlowBridge.dfMorphBufferGetWeight(morphsPtr, i);
            if (Math.abs(w) <= 1.0e-4f) {
                continue;
            }
            String name = morphNames != null && i < morphNames.length ? morphNames[i] : null;
            FrameBuffer.addMorphWeight(i, name, w);
        }
    }

    /**
     * Releases every runtime and empties the map, so later lookups build new ones.
     */
    private void destroyAllExprRuntimes() {
        for (ExprRuntime runtime : exprRuntimes.values()) {
            destroyExprRuntime(runtime);
        }
        exprRuntimes.clear();
    }

    /**
     * Zeroes each pointer after release, so calling this twice on one runtime is harmless.
     */
    private void destroyExprRuntime(ExprRuntime runtime) {
        if (runtime == null) {
            return;
        }
        if (runtime.motionCtxPtr != 0L) {
            DataFlowBridge.dfMotionCtxDestroy(runtime.motionCtxPtr);
            runtime.motionCtxPtr = 0L;
        }
        if (runtime.vmdPtr != 0L) {
            DataFlowBridge.dfVmdDestroy(runtime.vmdPtr);
            runtime.vmdPtr = 0L;
        }
        if (runtime.morphBufPtr != 0L) {
            DataFlowBridge.dfMorphBufferDestroy(runtime.morphBufPtr);
            runtime.morphBufPtr = 0L;
        }
    }

    /**
     * Sets weights 0 to morphCount − 1 to zero; a zero pointer or count does nothing.
     */
    private static void resetMorphBuffer(long morphBufPtr, int morphCount) {
        if (morphBufPtr == 0L || morphCount <= 0) {
            return;
        }
        for (int i = 0; i < morphCount; i++) {
            DataFlowBridge.dfMorphBufferSetWeight(morphBufPtr, i, 0f);
        }
    }

    private static int resolveMorphCount(long pmxPtr) {
        if (pmxPtr == 0L) {
            return 0;
        }
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        // The morph count is read from element 3 of the model info array; a null or shorter array
        // yields 0.
        return info != null && info.length > 3 ? info[3] : 0;
    }

    /**
     * Linear search by exact name that returns the first match, or -1.
     */
    private static int findMorphIndex(long pmxPtr, String name) {
        if (pmxPtr == 0L || name == null || name.isEmpty()) {
            return -1;
        }
        int morphCount = resolveMorphCount(pmxPtr);
        for (int i = 0; i < morphCount; i++) {
            String current = DataFlowBridge.dfPmxGetMorphName(pmxPtr, i);
            if (name.equals(current)) {
                return i;
            }
        }
        return -1;
    }

    private static String[] cacheMorphNames(long pmxPtr, int morphCount) {
        if (pmxPtr == 0L || morphCount <= 0) {
            return null;
        }
        String[] out = new String[morphCount];
        for (int i = 0; i < morphCount; i++) {
            out[i] = DataFlowBridge.dfPmxGetMorphName(pmxPtr, i);
        }
        return out;
    }

    private static int[] cacheMorphPanels(long pmxPtr, int morphCount) {
        if (pmxPtr == 0L || morphCount <= 0) {
            return null;
        }
        int[] out = new int[morphCount];
        for (int i = 0; i < morphCount; i++) {
            out[i] = DataFlowBridge.dfPmxGetMorphPanel(pmxPtr, i);
        }
        return out;
    }

    private static int[] cacheMorphTypes(long pmxPtr, int morphCount) {
        if (pmxPtr == 0L || morphCount <= 0) {
            return null;
        }
        int[] out = new int[morphCount];
        for (int i = 0; i < morphCount; i++) {
            out[i] = DataFlowBridge.dfPmxGetMorphType(pmxPtr, i);
        }
        return out;
    }

    private static String asString(Object value) {
        // Any non-null value becomes its String.valueOf text, so numbers are accepted as names or
        // paths.
        return value != null ? String.valueOf(value) : null;
    }

    private static boolean asBoolean(Object value, boolean fallback) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Boolean.parseBoolean returns false for any text other than case-insensitive "true", so
        // only blank strings and non-string values use the fallback.
        if (value instanceof String str && !str.isBlank()) {
            return Boolean.parseBoolean(str);
        }
        return fallback;
    }

    private static int asInt(Object value, int fallback) {
        // Numbers are truncated by intValue (2.9 gives 2); unparsable or blank strings and other
        // types use the fallback.
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String str && !str.isBlank()) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static float asFloat(Object value, float fallback) {
        if (value instanceof Number number) {
            return number.floatValue();
        }
        if (value instanceof String str && !str.isBlank()) {
            try {
                return Float.parseFloat(str);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float lerp(float a, float b, float t) {
        // t is clamped, so the result stays between a and b.
        return a + (b - a) * clamp01(t);
    }

    private static float randomOffset() {
        // Uniform in [-1, 1).
        return (float) (Math.random() * 2.0 - 1.0);
    }

    /**
     * Logs at most once per sample interval, because the counter is checked before it increments;
     * with an interval of 30, the first call and every 30th after it log. Requests are collected
     * again here, independently of the merge.
     */
    private void maybeLogUvDebug(FrameContext ctx, long pmxPtr, long morphsPtr) {
        if (!UvDebugLog.isEnabled()) {
            return;
        }
        if (uvDebugFrameCounter++ % UvDebugLog.sampleInterval() != 0L) {
            return;
        }

        List<AnimStateMachineNode.ExpressionRequest> requests = collectExpressionRequests(inExprStack);
        int frameId = ctx != null ? ctx.get("physicsDebugFrameId", Integer.valueOf(-1)) : -1;
        System.out.printf(Locale.ROOT,
                "[JaltaLix][UVDBG][expr] graphFrame=%d pmx=%016X morphs=%016X requests=%s activeMorphs=%s%n",
                frameId,
                pmxPtr,
                morphsPtr,
                summarizeDebugRequests(requests),
                UvDebugLog.describeActiveMorphs(morphsPtr, morphCount, morphNames, morphPanels, morphTypes));
    }

    /**
     * Joins up to four request summaries; six requests print four and then ", +2 more".
     */
    private static String summarizeDebugRequests(List<AnimStateMachineNode.ExpressionRequest> requests) {
        if (requests == null || requests.isEmpty()) {
            return "none";
        }
        StringBuilder out = new StringBuilder();
        int limit = Math.min(requests.size(), 4);
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(summarizeDebugRequest(requests.get(i)));
        }
        if (requests.size() > limit) {
            out.append(", +").append(requests.size() - limit).append(" more");
        }
        return out.toString();
    }

    /**
     * Formats state(source,p=priority,w=weight,m=mode). A blank state prints a placeholder,
     * sampled requests are labeled sampled, VMD requests show their file name, and a missing mode
     * prints as blend.
     */
    private static String summarizeDebugRequest(AnimStateMachineNode.ExpressionRequest request) {
        if (request == null) {
            return "null";
        }
        String state = request.stateName() != null && !request.stateName().isBlank()
                ? request.stateName()
                : "<state?>";
        String source = request.sampledMorphs() != null && !request.sampledMorphs().isEmpty()
                ? "sampled"
                : shortLeafName(request.vmdPath());
        String blend = request.blendMode() != null && !request.blendMode().isBlank()
                ? request.blendMode()
                : "blend";
        return String.format(Locale.ROOT,
                "%s(%s,p=%d,w=%.3f,m=%s)",
                state,
                source,
                request.priority(),
                request.weight(),
                blend);
    }

    /**
     * Returns the text after the last forward or back slash; a path ending in a slash, or without
     * any slash, is returned whole. Example: a/b/c.vmd gives c.vmd.
     */
    private static String shortLeafName(String path) {
        if (path == null || path.isBlank()) {
            return "<none>";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < path.length()) {
            return path.substring(slash + 1);
        }
        return path;
    }

    @Override
    public void destroy() {
        // Releases all native handles this node owns: the runtimes first, then the shared bones.
        destroyAllExprRuntimes();
        if (sharedExprBonesPtr != 0L) {
            DataFlowBridge.dfBoneBufferDestroy(sharedExprBonesPtr);
            sharedExprBonesPtr = 0L;
        }
        sharedExprBonesSourcePtr = 0L;
    }
}
