/*
 * Drives one skeleton's body motion from a state table read from a JSON config file, plus an
 * external player override. Each frame, execute loads the config if needed, copies external
 * conditions into the frame context, and picks a state: the player state when the override is
 * active, otherwise the highest-priority body state whose conditions pass. A change of state,
 * motion path or loop flag snapshots the last output pose, starts a crossfade and swaps in the new
 * native motion. The motion is then evaluated into a work buffer and blended into the output
 * buffer, and expression requests are built from the sampled morph weights. All native buffers and
 * motion handles are owned by this node and rebuilt when the model's bone count or model pointer
 * changes.
 */
package net.norterio.jaltalix.core.nodes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.AnimConfig;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.Condition;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.ExpressionRequest;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.LayerConfig;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.MorphSample;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.RuntimeStateSnapshot;
import net.norterio.jaltalix.core.nodes.AnimStateMachineNode.StateEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A simplified VMD state machine that mirrors AnimStateMachineNode only for the
 * per-frame motion layer driven by BodyState.
 */
@NodeInfo(name = "Basic VMD State Machine", category = "Animation")
public class BasicVmdStateMachineNode extends Node {
    /**
     * Name of the synthetic state used while the player override is active; resolveStateEntry
     * builds its entry on the fly with the highest possible priority instead of reading it from
     * the config.
     */
    private static final String PLAYER_PLAYBACK_STATE_NAME = "player_only_playback";

    @In("PmxSkel")
    public Object inPmxSkel = null;
    @In("BodyState")
    public Object inBodyState = null;
    @In("ExternalConditions")
    public Object inExternalConditions = null;
    @In("PlayerActive")
    public Object inPlayerActive = null;
    @In("PlayerVmdPath")
    public Object inPlayerVmdPath = null;
    @In("PlayerLoop")
    public Object inPlayerLoop = null;
    @In("PlayerFrame")
    public Object inPlayerFrame = null;

    @Param("Config Path")
    public String configPath = "";
    @Param("VMD Base Dir")
    public String vmdBaseDir = "";
    /**
     * Directory tried before either base directory when resolving a motion file; it is not exposed
     * as a node parameter, so it is set from outside.
     */
    public String modelMotionDir = "";

    @Out("DirectPmxSkel")
    public Object outDirectPmxSkel = null;
    @Out("DebugPmxSkel")
    public Object outDebugPmxSkel = null;
    @Out("ExprState")
    public String outExprState = "";
    @Out("ExprVmd")
    public String outExprVmd = "";
    @Out("ExprLoop")
    public boolean outExprLoop = true;
    @Out("ExprStack")
    public Object outExprStack = List.of();
    @Out("ExprStackJson")
    public String outExprStackJson = "[]";

    /**
     * Parsed config and the path it came from; loadConfigIfNeeded compares loadedConfigPath with
     * configPath to decide whether to parse again.
     */
    private transient AnimConfig animConfig;
    private transient String loadedConfigPath = null;
    /**
     * The first config layer whose state input is "BodyState"; null when there is no config or no
     * such layer, which leaves no body states to select.
     */
    private transient LayerConfig bodyLayerConfig;

    private transient String currentState = null;
    private transient boolean currentLoop = true;
    private transient int currentPriority = 0;
    /**
     * Native handles owned by this node: the loaded motion file and its playback context are
     * released together by destroyCurrentMotion, and the three bone buffers are clones of the
     * input skeleton's buffer.
     */
    private transient long currentVmdPtr = 0L;
    private transient long currentMotionCtxPtr = 0L;
    private transient long currentBonesPtr = 0L;
    private transient long outputBonesPtr = 0L;
    /**
     * Holds the output pose captured at the last state change; it is the "from" side of the
     * crossfade in blendOutputPose.
     */
    private transient long prevBlendBonesPtr = 0L;
    private transient long sharedMorphBufPtr = 0L;
    /**
     * Model pointer the shared morph buffer was created for, so a different model triggers a new
     * buffer.
     */
    private transient long morphBufBoundPmx = 0L;
    /**
     * Path passed to the last loadCurrentMotion call; it stays set when the file fails to load, so
     * execute sees no change and does not retry until the requested path changes.
     */
    private transient String loadedVmdPath = null;
    private transient String activeRuntimeVmdPath = null;

    private transient boolean inTransition = false;
    private transient float transitionTimer = 0.0f;
    private transient float transitionDuration = 0.0f;
    private transient int totalFrames = 0;
    /**
     * True when the loaded motion has at most one frame; such motions are pinned at frame 0 and
     * never advanced.
     */
    private transient boolean singleFramePoseHold = false;

    private transient int pmxBoneCount = 0;
    private transient int morphCount = 0;

    /**
     * Scratch arrays for the crossfade, sized by ensureBuffers to four floats per bone for
     * rotations and three per bone for positions.
     */
    private transient float[] prevLocalRot = new float[0];
    private transient float[] prevLocalPos = new float[0];
    private transient float[] currentLocalRot = new float[0];
    private transient float[] currentLocalPos = new float[0];
    private transient float[] outputLocalRot = new float[0];
    private transient float[] outputLocalPos = new float[0];

    /**
     * Non-zero morph weights from the latest evaluation and the motion frame they were read at;
     * both are cleared on each state change and whenever no motion is playing.
     */
    private transient List<MorphSample> sampledMorphs = List.of();
    private transient float sampledMorphFrame = 0.0f;

    @Override
    public void execute(FrameContext ctx) {
        // Anything that is not a valid skeleton handle clears every output and skips the frame,
        // leaving the current state and native buffers untouched.
        PmxSkelHandle skel = inPmxSkel instanceof PmxSkelHandle s && s.isValid() ? s : null;
        if (skel == null) {
            resetOutputs();
            return;
        }

        // Conditions are copied into the frame context before state selection, so config
        // conditions can read them through ctx.get.
        loadConfigIfNeeded();
        applyExternalConditions(ctx);

        long pmxPtr = skel.getPmxPtr();
        long bonesPtr = skel.getBonesPtr();
        ensureBuffers(bonesPtr, pmxPtr);

        PlayerOverrideRequest playerOverride = readPlayerOverrideRequest();
        // An active override wins over every config state regardless of conditions.
        String desiredState = playerOverride.active() ? PLAYER_PLAYBACK_STATE_NAME : selectBodyState(ctx);

        StateEntry stateEntry = resolveStateEntry(desiredState);
        String desiredVmd = resolveStateVmdPath(stateEntry, playerOverride);
        boolean desiredLoop = playerOverride.active() ? playerOverride.loop() : (stateEntry != null && stateEntry.loop);
        int desiredPriority = stateEntry != null ? stateEntry.priority : 0;

        // The loop flag is part of the comparison, so toggling only the player loop input also
        // restarts the motion at frame 0.
        boolean stateChanged = !Objects.equals(currentState, desiredState)
                || !Objects.equals(loadedVmdPath, desiredVmd)
                || currentLoop != desiredLoop;

        if (stateChanged) {
            // Must run before currentState is overwritten, because resolveTransitionTime reads the
            // old state to decide whether a sleep state is involved.
            beginStateTransition(bonesPtr, desiredState, stateEntry);
            currentState = desiredState;
            currentLoop = desiredLoop;
            currentPriority = desiredPriority;
            activeRuntimeVmdPath = playerOverride.active() ? playerOverride.vmdPath() : null;
            loadCurrentMotion(ctx.enginePtr, pmxPtr, desiredVmd, desiredLoop);
        }

        evaluateCurrentMotion(ctx.dt, pmxPtr, playerOverride);
        blendOutputPose(ctx.dt, pmxPtr, bonesPtr);

        // The motion context is passed downstream only while the player override drives the
        // motion; otherwise consumers get a zero pointer and hasMotion false.
        long skelMotionCtxPtr = playerOverride.active() ? currentMotionCtxPtr : 0L;
        boolean hasMotion = playerOverride.active() && currentMotionCtxPtr != 0L;
        outDirectPmxSkel = new PmxSkelHandle(pmxPtr, outputBonesPtr, skelMotionCtxPtr, hasMotion);
        // The debug output shows the unblended motion pose and falls back to the blended one when
        // no work buffer exists.
        outDebugPmxSkel = currentBonesPtr != 0L
                ? new PmxSkelHandle(pmxPtr, currentBonesPtr, skelMotionCtxPtr, hasMotion)
                : outDirectPmxSkel;

        // Only the body layer has a state here; the other layer keys are published empty so
        // readers always find them.
        ctx.put("anim.bodyLayerState", currentState != null ? currentState : "");
        ctx.put("anim.upperBodyLayerState", "");
        ctx.put("anim.rightActionLayerState", "");
        ctx.put("anim.leftActionLayerState", "");

        updateExpressionOutputs();
    }

    /**
     * Reports only the body state; the three other layer slots are always empty strings.
     */
    public RuntimeStateSnapshot getRuntimeStateSnapshot() {
        return new RuntimeStateSnapshot(currentState, "", "", "");
    }

    public String getLoadedConfigPath() {
        return loadedConfigPath;
    }

    public AnimConfig getAnimConfig() {
        return animConfig;
    }

    /**
     * Returns a one-element list holding the body layer, or an empty list when no body layer was
     * found.
     */
    public List<LayerConfig> getLayerStates() {
        return bodyLayerConfig != null ? List.of(bodyLayerConfig) : List.of();
    }

    /**
     * Clearing animConfig is enough to make the next loadConfigIfNeeded parse the file again, even
     * if configPath is unchanged.
     */
    public void reloadConfig() {
        animConfig = null;
        loadedConfigPath = null;
        bodyLayerConfig = null;
    }

    /**
     * Reloads the current motion file from disk for the given skeleton and returns 1 if a motion
     * context exists afterwards, else 0.
     */
    public int reloadAllLayerVmdCaches(long enginePtr, PmxSkelHandle skel) {
        if (skel == null || !skel.isValid() || loadedVmdPath == null || loadedVmdPath.isBlank()) {
            return 0;
        }
        // The path is saved first because destroyCurrentMotion clears loadedVmdPath.
        String vmdPath = loadedVmdPath;
        destroyCurrentMotion();
        loadCurrentMotion(enginePtr, skel.getPmxPtr(), vmdPath, currentLoop);
        return currentMotionCtxPtr != 0L ? 1 : 0;
    }

    /**
     * Returns resolved motion paths for the named states, only for the "BodyState" node and only
     * for states whose source is "fk"; unknown names and unresolvable paths are skipped.
     */
    public List<String> collectPreviewAnimationPaths(String node, List<String> stateNames, FrameContext ctx) {
        loadConfigIfNeeded();
        if (!"BodyState".equals(node) || bodyLayerConfig == null || stateNames == null || stateNames.isEmpty()) {
            return List.of();
        }

        List<String> paths = new ArrayList<>();
        for (String stateName : stateNames) {
            StateEntry entry = bodyLayerConfig.states != null ? bodyLayerConfig.states.get(stateName) : null;
            if (entry == null || !"fk".equals(entry.source)) {
                continue;
            }
            String runtimePath = resolveRuntimeVmdPath(entry.vmd);
            if (runtimePath != null && !runtimePath.isBlank()) {
                paths.add(runtimePath);
            }
        }
        return List.copyOf(paths);
    }

    private void loadConfigIfNeeded() {
        // The cache check needs a non-null animConfig, so a blank path or a failed read is tried
        // again on every call.
        if (animConfig != null && Objects.equals(loadedConfigPath, configPath)) {
            return;
        }

        animConfig = null;
        loadedConfigPath = configPath;
        bodyLayerConfig = null;
        if (configPath == null || configPath.isBlank()) {
            return;
        }

        try {
            // The file is read as UTF-8 and parsed by AnimStateMachineNode; a parse result without
            // layers leaves bodyLayerConfig null.
            animConfig = AnimStateMachineNode.parseConfig(Files.readString(Path.of(configPath), StandardCharsets.UTF_8));
            if (animConfig == null || animConfig.layers == null) {
                return;
            }
            // Only the first matching layer is used; any later "BodyState" layers are ignored.
            for (LayerConfig layer : animConfig.layers) {
                if (layer != null && "BodyState".equals(layer.stateInput)) {
                    bodyLayerConfig = layer;
                    return;
                }
            }
        } catch (IOException e) {
            // A read failure is logged and leaves the node with no config, so state selection
            // yields null and no motion plays.
            System.err.println("[JaltaLix] Failed to load basic animation config " + configPath + ": " + e.getMessage());
        }
    }

    private void ensureBuffers(long bonesPtr, long pmxPtr) {
        if (bonesPtr == 0 || pmxPtr == 0) {
            return;
        }

        // The first entry of the model info array is taken as the bone count; a missing or
        // non-positive value keeps the previous count so the buffers are not rebuilt.
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        int detectedBoneCount = info != null && info.length > 0 ? info[0] : 0;
        if (detectedBoneCount <= 0) {
            detectedBoneCount = pmxBoneCount;
        }
        if (detectedBoneCount != pmxBoneCount) {
            // the buffers and the motion made for a model with another bone count are made again for this one
            for (long oldBonesPtr : new long[] {currentBonesPtr, outputBonesPtr, prevBlendBonesPtr}) {
                if (oldBonesPtr != 0) DataFlowBridge.dfBoneBufferDestroy(oldBonesPtr);
            }
            currentBonesPtr = outputBonesPtr = prevBlendBonesPtr = 0L;
            destroyCurrentMotion();
        }
        // Each zero pointer is cloned from the live skeleton's buffer, which covers both the first
        // frame and a rebuild after a bone count change.
        if (currentBonesPtr == 0) {
            currentBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
        }
        if (outputBonesPtr == 0) {
            outputBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
        }
        if (prevBlendBonesPtr == 0) {
            prevBlendBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
        }
        // The scratch arrays are resized only on a count change; for example 200 bones gives 800
        // floats per rotation array and 600 per position array.
        if (detectedBoneCount != pmxBoneCount) {
            pmxBoneCount = detectedBoneCount;
            prevLocalRot = new float[pmxBoneCount * 4];
            prevLocalPos = new float[pmxBoneCount * 3];
            currentLocalRot = new float[pmxBoneCount * 4];
            currentLocalPos = new float[pmxBoneCount * 3];
            outputLocalRot = new float[pmxBoneCount * 4];
            outputLocalPos = new float[pmxBoneCount * 3];
        }
        // The morph buffer is tied to one model pointer and is recreated, together with the morph
        // count, whenever the model pointer changes.
        if (sharedMorphBufPtr == 0 || morphBufBoundPmx != pmxPtr) {
            if (sharedMorphBufPtr != 0) {
                DataFlowBridge.dfMorphBufferDestroy(sharedMorphBufPtr);
            }
            sharedMorphBufPtr = DataFlowBridge.dfMorphBufferCreate(pmxPtr);
            morphBufBoundPmx = pmxPtr;
            morphCount = resolveMorphCount(pmxPtr);
        }
    }

    private void applyExternalConditions(FrameContext ctx) {
        // Only non-blank string keys are copied; entries with other key types are skipped, and
        // later frames overwrite earlier values for the same key.
        if (!(inExternalConditions instanceof Map<?, ?> conditions) || conditions.isEmpty()) {
            return;
        }
        for (Map.Entry<?, ?> entry : conditions.entrySet()) {
            if (entry.getKey() instanceof String key && !key.isBlank()) {
                ctx.put(key, entry.getValue());
            }
        }
    }

    /**
     * States with conditions match when their conditions pass; states without conditions match
     * only when their name equals the BodyState input. The highest priority among matches wins,
     * and a tie falls to the map's iteration order.
     */
    private String selectBodyState(FrameContext ctx) {
        if (bodyLayerConfig == null || bodyLayerConfig.states == null || bodyLayerConfig.states.isEmpty()) {
            return null;
        }

        String requestedState = inBodyState instanceof String s ? s : null;
        return bodyLayerConfig.states.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> stateMatches(entry.getKey(), entry.getValue(), requestedState, ctx))
                .max((a, b) -> Integer.compare(a.getValue().priority, b.getValue().priority))
                .map(Map.Entry::getKey)
                .orElseGet(() -> requestedState != null && bodyLayerConfig.states.containsKey(requestedState)
                        ? requestedState
                        : null);
    }

    private static boolean stateMatches(String stateName, StateEntry entry, String requestedState, FrameContext ctx) {
        if (entry.conditions != null && !entry.conditions.isEmpty()) {
            return evaluateConditions(entry.conditions, entry.conditionMode, ctx);
        }
        return Objects.equals(stateName, requestedState);
    }

    /**
     * Mode "or" (any case) returns true on the first passing condition; any other mode, including
     * null, requires all to pass. For example, conditions [false, true] give true under "or" and
     * false otherwise.
     */
    private static boolean evaluateConditions(List<Condition> conditions, String mode, FrameContext ctx) {
        if (conditions == null || conditions.isEmpty()) {
            return false;
        }

        boolean useOr = "or".equalsIgnoreCase(mode);
        for (Condition condition : conditions) {
            boolean result = evaluateCondition(condition, ctx.get(condition.param));
            if (useOr && result) {
                return true;
            }
            if (!useOr && !result) {
                return false;
            }
        }
        return !useOr;
    }

    private static boolean evaluateCondition(Condition condition, Object value) {
        if (condition == null) {
            return false;
        }

        // A missing operator means equality. "in" with a list target checks list membership; "in"
        // with a non-list target falls through to equality.
        String op = condition.op != null ? condition.op : "==";
        Object target = condition.value;
        if ("in".equals(op) && target instanceof List<?> values) {
            for (Object candidate : values) {
                if (Objects.equals(candidate, value)) {
                    return true;
                }
            }
            return false;
        }

        // When both sides are numbers they are compared as doubles, so an integer 3 and a float
        // 3.0 are equal. Unknown operators such as "~" compare for equality.
        if (value instanceof Number lhs && target instanceof Number rhs) {
            double left = lhs.doubleValue();
            double right = rhs.doubleValue();
            return switch (op) {
                case ">" -> left > right;
                case "<" -> left < right;
                case ">=" -> left >= right;
                case "<=" -> left <= right;
                case "!=" -> left != right;
                default -> left == right;
            };
        }

        // Non-numeric values support only "!=" and equality; an ordering operator such as ">" on
        // strings acts as equality.
        return switch (op) {
            case "!=" -> !Objects.equals(value, target);
            default -> Objects.equals(value, target);
        };
    }

    private PlayerOverrideRequest readPlayerOverrideRequest() {
        // The override counts as active only when PlayerActive is Boolean true and the path is
        // non-blank; a non-number frame reads as 0.
        boolean active = Boolean.TRUE.equals(inPlayerActive);
        String vmdPath = inPlayerVmdPath instanceof String s ? s : "";
        boolean loop = Boolean.TRUE.equals(inPlayerLoop);
        float frame = inPlayerFrame instanceof Number n ? n.floatValue() : 0.0f;
        return new PlayerOverrideRequest(active && !vmdPath.isBlank(), vmdPath, loop, frame);
    }

    private StateEntry resolveStateEntry(String stateName) {
        if (PLAYER_PLAYBACK_STATE_NAME.equals(stateName)) {
            // The synthetic player entry takes the current loop flag and Integer.MAX_VALUE
            // priority, so its expression request ranks above every config state.
            StateEntry entry = AnimStateMachineNode.createStateEntry("fk", PLAYER_PLAYBACK_STATE_NAME, currentLoop);
            entry.priority = Integer.MAX_VALUE;
            return entry;
        }
        return bodyLayerConfig != null && bodyLayerConfig.states != null ? bodyLayerConfig.states.get(stateName) : null;
    }

    /**
     * The player path is used as given, without directory resolution; config states give a path
     * only when their source is "fk", otherwise null, which unloads the motion.
     */
    private String resolveStateVmdPath(StateEntry stateEntry, PlayerOverrideRequest playerOverride) {
        if (playerOverride.active()) {
            return playerOverride.vmdPath();
        }
        if (stateEntry != null && "fk".equals(stateEntry.source)) {
            return resolveRuntimeVmdPath(stateEntry.vmd);
        }
        return null;
    }

    private void beginStateTransition(long bonesPtr, String newStateName, StateEntry newEntry) {
        // The last blended output is the preferred crossfade start; the raw input skeleton is used
        // only when no output buffer exists yet.
        if (outputBonesPtr != 0 && bonesPtr != 0) {
            DataFlowBridge.dfBoneBufferCopyLocals(prevBlendBonesPtr, outputBonesPtr);
        } else if (bonesPtr != 0) {
            DataFlowBridge.dfBoneBufferCopyLocals(prevBlendBonesPtr, bonesPtr);
        }

        transitionTimer = 0.0f;
        transitionDuration = resolveTransitionTime(newStateName, newEntry);
        // Durations of 1 ms or less skip blending, so the next output is a plain copy of the new
        // pose.
        inTransition = transitionDuration > 0.001f;
        sampledMorphs = List.of();
        sampledMorphFrame = 0.0f;
    }

    /**
     * Any transition into or out of "sleep" is instant, then instantSwitch, then the state's own
     * crossfadeIn when non-negative, then the layer's crossfade time clamped at zero.
     */
    private float resolveTransitionTime(String newStateName, StateEntry newEntry) {
        if (isSleepState(currentState) || isSleepState(newStateName)) {
            return 0.0f;
        }
        if (newEntry != null && newEntry.instantSwitch) {
            return 0.0f;
        }
        if (newEntry != null && newEntry.crossfadeIn >= 0.0f) {
            return newEntry.crossfadeIn;
        }
        if (bodyLayerConfig != null) {
            return Math.max(0.0f, bodyLayerConfig.crossfadeTime);
        }
        return 0.0f;
    }

    private static boolean isSleepState(String stateName) {
        return "sleep".equals(stateName);
    }

    private void loadCurrentMotion(long enginePtr, long pmxPtr, String vmdPath, boolean loop) {
        // Reloading the same file only rewinds to frame 0 and updates the loop flag, keeping the
        // native handles.
        if (Objects.equals(loadedVmdPath, vmdPath) && currentMotionCtxPtr != 0) {
            DataFlowBridge.dfMotionCtxSetFrame(currentMotionCtxPtr, 0.0f);
            DataFlowBridge.dfMotionCtxSetLoop(currentMotionCtxPtr, loop ? 1 : 0);
            currentLoop = loop;
            return;
        }

        destroyCurrentMotion();
        loadedVmdPath = vmdPath;
        // A blank path still records loadedVmdPath after destroying the old motion, so a state
        // without a motion stays without one until the request changes.
        if (pmxPtr == 0 || enginePtr == 0 || vmdPath == null || vmdPath.isBlank()) {
            return;
        }

        currentVmdPtr = DataFlowBridge.dfVmdLoadFile(enginePtr, vmdPath);
        if (currentVmdPtr == 0) {
            return;
        }

        currentMotionCtxPtr = DataFlowBridge.dfMotionCtxCreate(pmxPtr, currentVmdPtr);
        // A motion file without a playback context is of no use, so both handles are released
        // together.
        if (currentMotionCtxPtr == 0) {
            destroyCurrentMotion();
            return;
        }

        totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(currentMotionCtxPtr);
        currentLoop = loop;
        DataFlowBridge.dfMotionCtxSetLoop(currentMotionCtxPtr, loop ? 1 : 0);
        singleFramePoseHold = totalFrames <= 1;
    }

    /**
     * Fills currentBonesPtr with the pose for this frame, either from the motion or, with no
     * motion, by holding the previous output pose.
     */
    private void evaluateCurrentMotion(float dt, long pmxPtr, PlayerOverrideRequest playerOverride) {
        if (currentBonesPtr == 0) {
            return;
        }
        if (currentMotionCtxPtr == 0) {
            // Copying the previous output keeps the skeleton frozen in its last pose rather than
            // snapping back to the input pose.
            DataFlowBridge.dfBoneBufferCopyLocals(currentBonesPtr, outputBonesPtr != 0 ? outputBonesPtr : prevBlendBonesPtr);
            DataFlowBridge.dfBonesComputeWorld(currentBonesPtr, pmxPtr);
            sampledMorphs = List.of();
            sampledMorphFrame = 0.0f;
            return;
        }

        // Seconds are scaled by 30 into motion frames, so dt 0.02 advances 0.6 frames;
        // single-frame motions and player playback never advance on their own.
        float dtFrames = singleFramePoseHold ? 0.0f : dt * 30.0f;
        if (playerOverride.active()) {
            dtFrames = 0.0f;
        }

        // The bones are reset before each evaluation so the motion writes onto a clean pose rather
        // than stacking on the previous frame.
        DataFlowBridge.dfBonesReset(currentBonesPtr, pmxPtr);
        DataFlowBridge.dfMotionCtxSetLoop(currentMotionCtxPtr, currentLoop ? 1 : 0);
        if (playerOverride.active()) {
            // The player frame is clamped to the motion's range; with 120 total frames a request
            // for frame 150 becomes 119 and a negative frame becomes 0.
            float playerFrame = Math.max(0.0f, playerOverride.frame());
            if (totalFrames > 0) {
                playerFrame = Math.min(playerFrame, totalFrames - 1.0f);
            }
            DataFlowBridge.dfMotionCtxSetFrame(currentMotionCtxPtr, playerFrame);
        } else if (singleFramePoseHold) {
            DataFlowBridge.dfMotionCtxSetFrame(currentMotionCtxPtr, 0.0f);
        }
        DataFlowBridge.dfMotionEvaluate(currentMotionCtxPtr, dtFrames, currentBonesPtr, sharedMorphBufPtr);
        captureSampledMorphs();

        // In player mode the world update also receives the motion context; otherwise only world
        // transforms are recomputed from the local pose.
        if (playerOverride.active()) {
            DataFlowBridge.dfBonesFullUpdateWithMotion(currentMotionCtxPtr, currentBonesPtr, pmxPtr);
        } else {
            DataFlowBridge.dfBonesComputeWorld(currentBonesPtr, pmxPtr);
        }
    }

    /**
     * Keeps only morphs whose weight magnitude exceeds 0.0001, stored by morph index, together
     * with the motion frame they belong to.
     */
    private void captureSampledMorphs() {
        if (sharedMorphBufPtr == 0 || morphCount <= 0 || currentMotionCtxPtr == 0) {
            sampledMorphs = List.of();
            sampledMorphFrame = 0.0f;
            return;
        }

        List<MorphSample> samples = new ArrayList<>();
        for (int i = 0; i < morphCount; i++) {
            float weight = DataFlowBridge.dfMorphBufferGetWeight(sharedMorphBufPtr, i);
            if (Math.abs(weight) <= 0.0001f) {
                continue;
            }
            samples.add(new MorphSample(i, weight));
        }
        sampledMorphs = List.copyOf(samples);
        sampledMorphFrame = DataFlowBridge.dfMotionCtxGetFrame(currentMotionCtxPtr);
    }

    /**
     * Writes the final pose to outputBonesPtr: a straight copy when no crossfade is running,
     * otherwise a per-bone blend from prevBlendBonesPtr to currentBonesPtr.
     */
    private void blendOutputPose(float dt, long pmxPtr, long bonesPtr) {
        long liveBones = bonesPtr != 0 ? bonesPtr : currentBonesPtr;
        if (outputBonesPtr == 0 || liveBones == 0) {
            return;
        }

        if (!inTransition || prevBlendBonesPtr == 0 || currentBonesPtr == 0 || transitionDuration <= 0.001f) {
            DataFlowBridge.dfBoneBufferCopyLocals(outputBonesPtr, currentBonesPtr != 0 ? currentBonesPtr : liveBones);
            DataFlowBridge.dfBonesComputeWorld(outputBonesPtr, pmxPtr);
            inTransition = false;
            return;
        }

        // The timer is capped at the duration, so the last blend step lands exactly on t = 1; with
        // a 0.3 s fade and dt 0.1 the weights are about 0.33, 0.67 and 1.0.
        transitionTimer = Math.min(transitionTimer + dt, transitionDuration);
        float t = clamp01(transitionTimer / transitionDuration);

        DataFlowBridge.dfBoneBufferCopyLocalRotations(prevBlendBonesPtr, prevLocalRot, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(prevBlendBonesPtr, prevLocalPos, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalRotations(currentBonesPtr, currentLocalRot, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(currentBonesPtr, currentLocalPos, pmxBoneCount);

        // Rotations use spherical interpolation and positions use linear interpolation, bone by
        // bone, before both are written into the output buffer.
        for (int i = 0; i < pmxBoneCount; i++) {
            int rotBase = i * 4;
            int posBase = i * 3;
            slerp(
                    prevLocalRot[rotBase], prevLocalRot[rotBase + 1], prevLocalRot[rotBase + 2], prevLocalRot[rotBase + 3],
                    currentLocalRot[rotBase], currentLocalRot[rotBase + 1], currentLocalRot[rotBase + 2], currentLocalRot[rotBase + 3],
                    t,
                    outputLocalRot, rotBase);
            outputLocalPos[posBase] = prevLocalPos[posBase] * (1.0f - t) + currentLocalPos[posBase] * t;
            outputLocalPos[posBase + 1] = prevLocalPos[posBase + 1] * (1.0f - t) + currentLocalPos[posBase + 1] * t;
            outputLocalPos[posBase + 2] = prevLocalPos[posBase + 2] * (1.0f - t) + currentLocalPos[posBase + 2] * t;

            DataFlowBridge.dfBoneBufferSetLocalRotation(
                    outputBonesPtr,
                    i,
                    outputLocalRot[rotBase],
                    outputLocalRot[rotBase + 1],
                    outputLocalRot[rotBase + 2],
                    outputLocalRot[rotBase + 3]);
            DataFlowBridge.dfBoneBufferSetLocalPosition(
                    outputBonesPtr,
                    i,
                    outputLocalPos[posBase],
                    outputLocalPos[posBase + 1],
                    outputLocalPos[posBase + 2]);
        }

        DataFlowBridge.dfBonesComputeWorld(outputBonesPtr, pmxPtr);
        // The crossfade ends only after a frame computed at full weight, so the new pose is
        // reached before plain copying resumes.
        if (transitionTimer >= transitionDuration) {
            inTransition = false;
        }
    }

    /**
     * Builds up to two expression requests for the current state: one from the sampled morphs of
     * the body motion and one from the state's own expression motion. The highest priority becomes
     * the ExprState, ExprVmd and ExprLoop outputs.
     */
    private void updateExpressionOutputs() {
        outExprState = "";
        outExprVmd = "";
        outExprLoop = true;

        List<ExpressionRequest> requests = new ArrayList<>();
        // The sampled request is frame-synced, carries the morph weights and always uses override
        // mode.
        if (loadedVmdPath != null && !loadedVmdPath.isBlank() && sampledMorphs != null && !sampledMorphs.isEmpty()) {
            requests.add(new ExpressionRequest(
                    currentState != null ? currentState : "",
                    loadedVmdPath,
                    currentLoop,
                    currentPriority,
                    "override",
                    1.0f,
                    sampledMorphFrame,
                    true,
                    sampledMorphs));
        }

        // Looked up again from currentState, so a player override yields the synthetic entry,
        // whose expression fields are whatever createStateEntry sets.
        StateEntry bodyStateEntry = resolveStateEntry(currentState);
        if (bodyStateEntry != null && bodyStateEntry.exprVmd != null && !bodyStateEntry.exprVmd.isBlank()) {
            String exprVmdPath = resolveRuntimeVmdPath(bodyStateEntry.exprVmd);
            if (exprVmdPath != null && !exprVmdPath.isBlank()) {
                requests.add(new ExpressionRequest(
                        currentState != null ? currentState : "",
                        exprVmdPath,
                        bodyStateEntry.exprLoop,
                        bodyStateEntry.priority,
                        "blend".equalsIgnoreCase(bodyStateEntry.exprBlendMode) ? "blend" : "override",
                        1.0f,
                        0.0f,
                        false,
                        List.of()));
            }
        }

        // List.sort is stable, so at equal priority the expression-motion request, added second,
        // ends up last and becomes the top request.
        requests.sort((a, b) -> Integer.compare(a.priority(), b.priority()));

        if (!requests.isEmpty()) {
            ExpressionRequest top = requests.get(requests.size() - 1);
            outExprState = top.stateName();
            outExprVmd = top.vmdPath();
            outExprLoop = top.loop();
        }

        outExprStack = List.copyOf(requests);
        outExprStackJson = expressionStackToJson(requests);
    }

    /**
     * Serialises the requests with Gson in priority order; the sampledMorphs array is written only
     * when a request carries samples.
     */
    private static String expressionStackToJson(List<ExpressionRequest> requests) {
        JsonArray array = new JsonArray();
        for (ExpressionRequest request : requests) {
            JsonObject object = new JsonObject();
            object.addProperty("stateName", request.stateName());
            object.addProperty("vmdPath", request.vmdPath());
            object.addProperty("loop", request.loop());
            object.addProperty("priority", request.priority());
            object.addProperty("blendMode", request.blendMode());
            object.addProperty("weight", request.weight());
            object.addProperty("frame", request.frame());
            object.addProperty("frameSynced", request.frameSynced());
            if (request.sampledMorphs() != null && !request.sampledMorphs().isEmpty()) {
                JsonArray sampledArray = new JsonArray();
                for (MorphSample sample : request.sampledMorphs()) {
                    JsonObject sampleObj = new JsonObject();
                    sampleObj.addProperty("index", sample.index());
                    sampleObj.addProperty("weight", sample.weight());
                    sampledArray.add(sampleObj);
                }
                object.add("sampledMorphs", sampledArray);
            }
            array.add(object);
        }
        return array.toString();
    }

    /**
     * Tries the model motion directory, then the config base directory (or this node's parameter
     * when the config has none), each only if the file exists there. Otherwise it joins the base
     * directory and name without checking, for example "motions" and "idle.vmd" give
     * "motions/idle.vmd", or returns the name unchanged when no base directory is set.
     */
    private String resolveRuntimeVmdPath(String vmdPath) {
        if (vmdPath == null || vmdPath.isBlank()) {
            return null;
        }

        String modelResolved = resolveExistingMotionPath(modelMotionDir, vmdPath);
        if (modelResolved != null) {
            return modelResolved;
        }

        String effectiveBaseDir = animConfig != null && animConfig.vmdBaseDir != null && !animConfig.vmdBaseDir.isBlank()
                ? animConfig.vmdBaseDir
                : vmdBaseDir;
        String baseResolved = resolveExistingMotionPath(effectiveBaseDir, vmdPath);
        if (baseResolved != null) {
            return baseResolved;
        }

        if (effectiveBaseDir == null || effectiveBaseDir.isBlank()) {
            return vmdPath;
        }
        return effectiveBaseDir + (effectiveBaseDir.endsWith("/") || effectiveBaseDir.endsWith("\\") ? "" : "/") + vmdPath;
    }

    /**
     * Returns a path only when the joined file exists on disk; blank inputs give null.
     */
    private static String resolveExistingMotionPath(String baseDir, String fileName) {
        if (baseDir == null || baseDir.isBlank() || fileName == null || fileName.isBlank()) {
            return null;
        }
        Path resolved = Path.of(baseDir, fileName);
        return Files.exists(resolved) ? resolved.toString() : null;
    }

    /**
     * Releases the context before the motion file it was created from, and resets the frame
     * bookkeeping so a later load starts fresh.
     */
    private void destroyCurrentMotion() {
        if (currentMotionCtxPtr != 0) {
            DataFlowBridge.dfMotionCtxDestroy(currentMotionCtxPtr);
            currentMotionCtxPtr = 0L;
        }
        if (currentVmdPtr != 0) {
            DataFlowBridge.dfVmdDestroy(currentVmdPtr);
            currentVmdPtr = 0L;
        }
        loadedVmdPath = null;
        totalFrames = 0;
        singleFramePoseHold = false;
    }

    private void resetOutputs() {
        outDirectPmxSkel = null;
        outDebugPmxSkel = null;
        outExprState = "";
        outExprVmd = "";
        outExprLoop = true;
        outExprStack = List.of();
        outExprStackJson = "[]";
    }

    /**
     * The fourth entry of the model info array is taken as the morph count; a shorter array gives
     * zero, which disables morph sampling.
     */
    private static int resolveMorphCount(long pmxPtr) {
        if (pmxPtr == 0) {
            return 0;
        }
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        return info != null && info.length > 3 ? info[3] : 0;
    }

    private static float clamp01(float value) {
        return value <= 0.0f ? 0.0f : Math.min(value, 1.0f);
    }

    /**
     * Spherical interpolation of two quaternions written into out at offset. With dot 0 (a 90°
     * gap) and t 0.5, theta is π/2 and both weights come out near 0.7071.
     */
    private static void slerp(
            float qax, float qay, float qaz, float qaw,
            float qbx, float qby, float qbz, float qbw,
            float t,
            float[] out, int offset
    ) {
        float dot = qax * qbx + qay * qby + qaz * qbz + qaw * qbw;
        // A negative dot means the two quaternions are more than 180° apart on the sphere;
        // flipping the second takes the shorter arc for the same rotation.
        if (dot < 0) {
            dot = -dot;
            qbx = -qbx;
            qby = -qby;
            qbz = -qbz;
            qbw = -qbw;
        }

        // For nearly identical rotations sin(theta) approaches zero, so a normalised linear blend
        // is used instead of dividing by it.
        if (dot > 0.9995f) {
            out[offset] = qax + t * (qbx - qax);
            out[offset + 1] = qay + t * (qby - qay);
            out[offset + 2] = qaz + t * (qbz - qaz);
            out[offset + 3] = qaw + t * (qbw - qaw);
            normalizeQuat(out, offset);
            return;
        }

        double theta = Math.acos(Math.max(-1.0f, Math.min(1.0f, dot)));
        double sinTheta0 = Math.sin(theta);
        double theta0 = theta * t;
        double sinTheta = Math.sin(theta0);
        // Equivalent to sin((1 - t)·theta) / sin(theta), written with the angle-difference
        // identity.
        float s0 = (float) (Math.cos(theta0) - dot * sinTheta / sinTheta0);
        float s1 = (float) (sinTheta / sinTheta0);

        out[offset] = s0 * qax + s1 * qbx;
        out[offset + 1] = s0 * qay + s1 * qby;
        out[offset + 2] = s0 * qaz + s1 * qbz;
        out[offset + 3] = s0 * qaw + s1 * qbw;
        normalizeQuat(out, offset);
    }

    private static void normalizeQuat(float[] q, int offset) {
        float len = (float) Math.sqrt(
                q[offset] * q[offset] +
                q[offset + 1] * q[offset + 1] +
                q[offset + 2] * q[offset + 2] +
                q[offset + 3] * q[offset + 3]);
        // A near-zero length cannot be normalised, so the identity rotation is written instead.
        if (len <= 1.0e-6f) {
            q[offset] = 0.0f;
            q[offset + 1] = 0.0f;
            q[offset + 2] = 0.0f;
            q[offset + 3] = 1.0f;
            return;
        }
        q[offset] /= len;
        q[offset + 1] /= len;
        q[offset + 2] /= len;
        q[offset + 3] /= len;
    }

    /**
     * One frame's reading of the player inputs; active already requires a non-blank path.
     */
    record PlayerOverrideRequest(boolean active, String vmdPath, boolean loop, float frame) {
    }
}
