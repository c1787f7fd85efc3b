/*
 * Runs a layered animation state machine as a graph node. Each frame, execute reads the humanoid
 * and PMX skeleton handles and picks a state for every configured layer, from string inputs or
 * from context conditions. It steps the crossfade, debounce, enter/exit and random-group timers,
 * evaluates the chosen VMD clips in native buffers, and blends them over the input pose into a
 * rolling output buffer. Layers come either from a JSON file (parseConfig, then applyConfig) or,
 * when no config path is set, from the legacy map parameters (buildConfigFromLegacyParams).
 * applyConfig zeroes the remembered input pointers so that ensureBuffers clones fresh per-layer
 * native buffers on the next frame. Besides the blended humanoid pose, the node publishes a PMX
 * residual skeleton, direct PMX outputs for player or sleep playback, a priority-sorted expression
 * stack, attachment motion clips and several context keys, and it releases all native memory in
 * destroyAllLayers and destroy.
 */
package net.norterio.jaltalix.core.nodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import jaltalix.AttachmentMotionClip;
import jaltalix.FrameBuffer;
import jaltalix.RenderState;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;

/**
 * Animation state machine node.
 *
 * N-layer state-machine backend: multiple layers stacked over a base pose.
 * Each layer carries its own motion context, VMD path and state info.
 *
 * Animation state machine that produces continuous blending weights.
 *
 * Manages an animation state machine: loads VMD clips per layer,
 * converts humanoid world rotations to root-local ones,
 * and blends PMX pose sets via per-bone SLERP.
 * Pose data lives in native buffers; Java holds only
 * opaque long handles and scalar timing values.
 */
@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    // ---- Inputs / Outputs ----
    @In("HumanoidSkel") public Object inHumanoid = null;
    /**
     * Used only when it is a valid PmxSkelHandle. Its PMX and bones pointers feed clip loading,
     * VMD evaluation, the residual output and the direct outputs. Without it, states are still
     * selected, but evaluateLayerVmd returns false because the PMX pointer is zero.
     */
    @In("PmxSkel") public Object inPmxSkel = null;
    /**
     * State inputs are read as strings by readStateInput for the layers whose stateInput names
     * them. A value that is not a String counts as no request, and resolveRequestedState drops
     * names the layer does not define.
     */
    @In("BodyState") public Object inBodyState = null;
    @In("DualMode") public Object inDualMode = null;
    @In("UpperBodyMode") public Object inUpperBodyMode = null;
    @In("RightActionState") public Object inRightActionState = null;
    @In("LeftActionState") public Object inLeftActionState = null;
    /**
     * Expected to be a Map. applyExternalConditions copies its non-null entries into the frame
     * context every frame, with keys turned into strings, so condition-driven layers can test them
     * like any other context value.
     */
    @In("ExternalConditions") public Object inExternalConditions = null;
    /**
     * Player override inputs. The override is active only if this is Boolean.TRUE and the path is
     * a non-blank String; otherwise readPlayerOverrideRequest takes all four values from the
     * VmdPlayerRuntime snapshot instead. A frame that is not a Number reads as 0.
     */
    @In("PlayerActive") public Object inPlayerActive = null;
    @In("PlayerVmdPath") public Object inPlayerVmdPath = null;
    @In("PlayerLoop") public Object inPlayerLoop = null;
    @In("PlayerFrame") public Object inPlayerFrame = null;

    /**
     * When empty, loadConfigIfNeeded builds layers from the map parameters below. When set, the
     * JSON file at this path is parsed, and it is parsed again whenever this path or the weight or
     * spear strings change, or after reloadConfig clears the remembered path.
     */
    @Param("Config Path") public String configPath = "";
    @Param("VMD Base Dir") public String vmdBaseDir = "";
    /**
     * Not exposed as a node parameter. resolveVmdPath searches this directory before the VMD base
     * directory whenever no explicit directory override is passed.
     */
    public String modelMotionDir = "";
    /**
     * Comma-separated state=file pairs, for example "jump=jump.vmd". Each pair becomes a looping
     * fk state on the body layer unless its name is already one of the built-in mm states. In
     * inline mode, an empty value means no config is built at all.
     */
    @Param("Body VMD Map") public String bodyVmdMap = "";
    /**
     * State=file pairs shared by the right and left action layers. For the left layer,
     * deriveOppositeHandVmd rewrites each file name, so "punchRight.vmd" becomes "punchLeft.vmd".
     */
    @Param("Action VMD Map") public String actionVmdMap = "";
    /**
     * State=number pairs giving blend weights for legacy states, for example "eat_up=0.5". Entries
     * whose number does not parse are dropped, and missing states default to 1. A change forces a
     * rebuild on the next frame.
     */
    @Param("State Blend Weights") public String stateBlendWeights = "";
    /**
     * The keys hold, attack and bracing override the default spear clip names. Any valid entry at
     * all adds the three spear states to the legacy upper-body layer.
     */
    @Param("Spear VMD Map") public String spearVmdMap = "";

    /**
     * A new handle over outputBufPtr each frame. It carries the input's bone mapping, its root
     * and, when known, its T-pose hips height.
     */
    @Out("HumanoidSkel") public Object outHumanoid = null;
    /**
     * Set from the highest-priority layer in execution order that is active, has a bones buffer
     * and a source other than mm. Falls back to the input PMX handle, and is null when no valid
     * PMX handle came in.
     */
    @Out("DebugPmxSkel") public Object outDebugPmxSkel = null;
    @Out("DirectPmxSkel") public Object outDirectPmxSkel = null;
    /**
     * The PMX skeleton with layer local poses folded into the base wherever they differ from it.
     * It is the untouched input handle when no layer changed any bone.
     */
    @Out("ResidualPmxSkel") public Object outResidualPmxSkel = null;
    @Out("ResidualBoneMask") public Object outResidualBoneMask = null;
    /**
     * Written by updateExpressionOutputs: the highest-priority expression request, plus the whole
     * stack both as records and as a JSON array.
     */
    @Out("ExprState") public String outExprState = "";
    @Out("ExprVmd") public String outExprVmd = "";
    @Out("ExprLoop") public boolean outExprLoop = true;
    @Out("ExprStack") public Object outExprStack = List.of();
    @Out("ExprStackJson") public String outExprStackJson = "[]";

    // ---- Condition / Config Model ----

    /** 状态切换条件 */
    public static class Condition {
        /**
         * Context key, operator string and expected value. evaluateCondition normalizes the value
         * through McStateDetectorNode before comparing. In parseConfig, op defaults to "==" for
         * state conditions and to ">" for postFinish conditions.
         */
        public String param;
        public String op;
        public Object value;

        public Condition(String p, String o, Object v) {
            this.param = p; this.op = o; this.value = v;
        }

        @Override
        public String toString() {
            // Formats the value through McStateDetectorNode, so the text matches how that node
            // describes the same parameter.
            return param + " " + op + " " + McStateDetectorNode.describeConditionValue(param, value);
        }
    }

    /** 随机待机子条目 */
    public static class RandomSubEntry {
        /**
         * weight is the relative pick chance used by pickRandomSubEntry. blendWeight, clamped to
         * 0..1 by the constructor, multiplies the owning state's blend weight in
         * resolveBlendWeight.
         */
        public String name;
        public String source;
        public String vmd;
        public boolean loop;
        public float weight;
        public float blendWeight;

        /**
         * Shorter form that gives the entry full blend strength.
         */
        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight) {
            this(name, source, vmd, loop, weight, 1.0f);
        }

        public RandomSubEntry(String name, String source, String vmd, boolean loop, float weight, float blendWeight) {
            this.name = name;
            this.source = source;
            this.vmd = vmd;
            this.loop = loop;
            this.weight = weight;
            this.blendWeight = clamp01(blendWeight);
        }
    }

    /**
     * One selectable state of a layer. A source of "fk" means a VMD clip is evaluated; any other
     * source contributes zero through sourceFkFactor. crossfadeIn and crossfadeOut below zero mean
     * unset. A switchInterval at or below zero makes a random group reroll only when its clip
     * finishes. conditionMode is read as "and" unless it normalizes to "or".
     */
    public static class StateEntry {
        public String source;
        public String vmd;
        public boolean loop;
        public int priority;
        public boolean instantSwitch;
        public float blendWeight;
        public List<Condition> conditions;
        public String conditionMode;
        public String exprVmd;
        public boolean exprLoop;
        public String exprBlendMode;
        public List<RandomSubEntry> randomEntries;
        public boolean noRepeat;
        public float switchInterval;
        public float crossfadeIn = -1f;
        public float crossfadeOut = -1f;
        public PostFinishConfig postFinish;

        /**
         * Package-private constructor whose defaults match what parseConfig assumes for absent
         * JSON keys: priority 0, full blend weight, AND conditions, expression override, and
         * noRepeat on for random groups.
         */
        StateEntry(String src, String vmd, boolean loop) {
            this.source = src;
            this.vmd = vmd;
            this.loop = loop;
            this.priority = 0;
            this.instantSwitch = false;
            this.blendWeight = 1.0f;
            this.crossfadeIn = -1f;
            this.crossfadeOut = -1f;
            this.conditions = null;
            this.conditionMode = "and";
            this.exprVmd = null;
            this.exprLoop = true;
            this.exprBlendMode = "override";
            this.randomEntries = null;
            this.noRepeat = true;
            this.switchInterval = -1f;
        }

        /**
         * A state counts as a random group only when it has at least one sub-entry. An empty
         * entries array in JSON therefore behaves like a plain state.
         */
        public boolean isRandomGroup() {
            return randomEntries != null && !randomEntries.isEmpty();
        }
    }

    /** 播放完成后的联动配置 */
    public static class PostFinishConfig {
        /**
         * Applied by updateLayerDecision once the state's clip has finished. A null condition
         * always takes stateIfTrue. A null chosen state falls back to the next best selectable
         * state other than the one just finished. A crossfadeTime below zero keeps the time chosen
         * by activateState, and contextWrites are copied into the frame context.
         */
        public Condition condition;
        public String stateIfTrue;
        public String stateIfFalse;
        public float crossfadeTime = -1f;
        public Map<String, Object> contextWrites;
    }

    /**
     * Public factory, so code outside this package can build entries even though the constructor
     * is package-private.
     */
    public static StateEntry createStateEntry(String source, String vmd, boolean loop) {
        return new StateEntry(source, vmd, loop);
    }

    /**
     * A morph index into the PMX morph list and its sampled weight. captureLayerMorphSamples
     * stores only weights whose magnitude exceeds 1e-4.
     */
    public record MorphSample(int index, float weight) {}

    /**
     * Per-input runtime state names reported to callers and to the anim.*LayerState context keys.
     */
    public record RuntimeStateSnapshot(String bodyState, String upperBodyMode, String rightActionState,
            String leftActionState) {
        /**
         * An explicit canonical constructor that turns null into empty strings, so callers can use
         * isBlank without null checks.
         */
        public RuntimeStateSnapshot(String bodyState, String upperBodyMode, String rightActionState,
                String leftActionState) {
            this.bodyState = bodyState != null ? bodyState : "";
            this.upperBodyMode = upperBodyMode != null ? upperBodyMode : "";
            this.rightActionState = rightActionState != null ? rightActionState : "";
            this.leftActionState = leftActionState != null ? leftActionState : "";
        }
    }

    /**
     * frameSynced is true when the request carries morphs sampled from a layer's clip at frame. It
     * is false for a standalone expression VMD, which is sent with frame 0 and no samples.
     */
    public record ExpressionRequest(
            String stateName,
            String vmdPath,
            boolean loop,
            int priority,
            String blendMode,
            float weight,
            float frame,
            boolean frameSynced,
            List<MorphSample> sampledMorphs) {
    }

    // ---- Layer Config Model ----

    /** 层配置（从 JSON 或编辑器加载） */
    public static class LayerConfig {
        /**
         * A blendMode of "crossfade" blends each masked bone from the input pose toward the layer;
         * any other value takes the overlay path. A defaultSource of "none" routes decisions
         * through updateOverlayLayer. boneMask holds ROLE_COUNT entries, and parseConfig never
         * leaves it null.
         */
        public String name;
        public String stateInput;
        public String blendMode; // crossfade | overlay
        public boolean[] boneMask;
        public float crossfadeTime;
        /**
         * Seconds a new target must stay requested before a crossfade layer switches to it. A
         * value of 0.001 or less disables debouncing, and so do instant-switch targets and
         * switches into or out of sleep on the body layer.
         */
        public float transitionDebounce;
        public String defaultSource;
        public boolean autoReturn;
        /**
         * Optional clips played when an overlay layer enters or leaves. They are resolved through
         * resolveVmdPath, and an instant-switch state skips them.
         */
        public String enterVmd;
        public String exitVmd;
        public Map<String, StateEntry> states = new LinkedHashMap<>();
    }

    // ---- Config Model ----

    /** 解析后的配置 */
    public static class AnimConfig {
        /**
         * A non-empty vmdBaseDir replaces the node's vmdBaseDir parameter in applyConfig.
         * boneMasks are named masks that layers refer to by key. editorGraph is kept as a deep
         * copy and is not read by this node.
         */
        public String vmdBaseDir = "";
        public Map<String, boolean[]> boneMasks = new LinkedHashMap<>();
        public List<LayerConfig> layers = new ArrayList<>();
        public JsonObject editorGraph = null;
    }

    // ---- Per-layer execution state ----

    public enum TransPhase { NONE, ENTERING, ACTIVE, EXITING }

    /**
     * Mutable runtime for one layer. currentSource with currentBlendWeight and prevSource with
     * prevBlendWeight are the two ends of a crossfade that blendTimer advances over
     * effectiveCrossfadeTime. The four bone and humanoid pointers are owned clones made by
     * ensureBuffers. vmdPtr and motionCtxPtr belong to the loaded clip and are freed by
     * destroyLayerVmd.
     */
    public static class LayerState {
        public LayerConfig config;
        public String currentState;
        public String currentSource;
        public String prevSource;
        public float blendTimer;
        public boolean inTransition;
        /**
         * active marks a layer that contributes. fadingOut makes computeLayerAlpha return one
         * minus the curve, so the layer fades from 1 to 0 over the crossfade before the timer step
         * clears active.
         */
        public boolean active;
        public boolean fadingOut;
        /**
         * Tracks enter and exit clips on overlay layers. While ENTERING or EXITING, currentState
         * holds "__entering__" or "__exiting__", and resolveRuntimeStateName reports pendingState
         * instead.
         */
        public TransPhase transPhase = TransPhase.NONE;
        /**
         * The state to activate once the enter clip finishes, together with its source.
         */
        public String pendingState;
        public String pendingSource;
        /**
         * The candidate state being debounced and the seconds it has been requested without
         * interruption.
         */
        public String debouncedState;
        public float debounceTimer;
        /**
         * Index of the playing random sub-entry, or -1 for a plain state. lastSubIndex is the
         * index that noRepeat excludes from the next pick.
         */
        public int currentSubIndex = -1;
        public int lastSubIndex = -1;
        public float subTimer = 0f;
        public long vmdPtr;
        public long motionCtxPtr;
        public String loadedVmdPath;
        public int totalFrames;
        /**
         * Set when the clip has at most one frame. Evaluation then pins frame 0, and
         * checkVmdFinished never reports the clip as finished.
         */
        public boolean singleFramePoseHold;
        public boolean finished;
        public boolean currentLoop;
        public float currentBlendWeight = 1.0f;
        public float prevBlendWeight = 1.0f;
        public long bonesPtr;
        /**
         * Hold the outgoing pose that snapshotOverlayPose copies, so an overlay layer can blend
         * from the old clip to the new one while inTransition.
         */
        public long prevBonesPtr;
        public long humanoidBufPtr;
        public long prevHumanoidBufPtr;
        /**
         * Hips height of this layer's evaluated pose minus the input's T-pose hips height. It is
         * reset to 0 each frame before evaluation.
         */
        public float fkHipsYDelta;
        public float effectiveCrossfadeTime;
        /**
         * The state that a postFinish rule just left. The crossfade branch of updateLayerDecision
         * keeps the new state while the input still requests this one, so the finished clip is not
         * re-entered at once.
         */
        public String postFinishFromState;
        /**
         * Set when an overlay layer's exit needs no fade. The next updateOverlayLayer call applies
         * it, so the layer still counts as active for the rest of the current frame.
         */
        public boolean pendingDeactivation;
        /**
         * Non-zero morph weights captured right after this layer's clip was evaluated, with the
         * clip frame they came from.
         */
        public List<MorphSample> sampledMorphs = List.of();
        public float sampledMorphFrame;
        /**
         * Copies of the outgoing clip's identity and morph samples, taken by snapshotOverlayPose,
         * so the fading-out side of an overlay transition can still emit expression requests.
         */
        public String prevSampledStateName;
        public String prevSampledVmdPath;
        public boolean prevSampledLoop;
        public int prevSampledPriority;
        public List<MorphSample> prevSampledMorphs = List.of();
        public float prevSampledMorphFrame;
    }

    // ---- Runtime State ----

    private transient AnimConfig animConfig;
    /**
     * Parallel by index to animConfig.layers and rebuilt by applyConfig. The execution order, the
     * per-frame blend arrays and the provenance records all refer to positions in this list.
     */
    private transient List<LayerState> layerStates;
    // Player layer state, kept apart from layerStates
    private final transient LayerState playerLayerState = new LayerState();
    /**
     * The path last tried, whether loading succeeded or failed. It stays equal to configPath after
     * an error, so a missing or broken file is not retried every frame.
     */
    private transient String loadedConfigPath;
    private final transient Random rng = new Random();
    // Output buffers (rolling: current + previous)
    private transient long outputBufPtr;
    /**
     * Copy of the previous frame's output. applyOverlayLayer reads it as a reference pose when it
     * chooses quaternion hemispheres.
     */
    private transient long prevOutputBufPtr;
    /**
     * A bone buffer cloned from the input bones, reused each frame for the residual skeleton.
     */
    private transient long residualPmxBufPtr;
    /**
     * One morph buffer shared by all layers. Each evaluateLayerVmd call fills it, and
     * captureLayerMorphSamples copies the values out before the next layer overwrites them.
     * morphBufBoundPmx records the PMX the buffer was made for, and a different PMX recreates it.
     */
    private transient long sharedMorphBufPtr;
    private transient long morphBufBoundPmx;
    private transient int morphCount;
    // 用于检测 input_node 是否变化
    private transient long lastInputBonesPtr;
    /**
     * The input pointers the per-layer clones were last made from. applyConfig zeroes both so the
     * next ensureBuffers builds buffers for the new layer list.
     */
    private transient long lastInputHumanoidPtr;
    /**
     * The parameter strings the current config was built from. loadConfigIfNeeded compares them to
     * detect edits.
     */
    private transient String lastStateBlendWeightsStr;
    private transient String lastSpearVmdMapStr;
    private transient int debugFrameCounter;

    // ---- Pre-allocated FK buffers (avoids per-frame allocation) ----
    // Reusable JNI output arrays for HumanoidBuffer reads
    private transient float[] baseWorldRot;
    /**
     * Scratch arrays with ROLE_COUNT entries: 4 floats per rotation and 3 per position. Several
     * methods reuse them. Any call that refills the fk*, base*, prev* or ref* set overwrites what
     * an earlier call left there, so values must be used before the next native read into the same
     * set.
     */
    private transient float[] baseTposeRot;
    private transient int[] baseActive;
    private transient float[] basePos;
    private transient int[] baseValid;
    private transient float[] fkWorldRot;
    private transient float[] fkTposeRot;
    private transient int[] fkActive;
    private transient float[] fkPos;
    private transient int[] fkValid;
    private transient float[] prevWorldRot;
    private transient float[] prevTposeRot;
    private transient int[] prevActive;
    private transient float[] prevPos;
    private transient int[] prevValid;
    private transient float[] refWorldRot;
    private transient float[] refTposeRot;
    private transient int[] refActive;
    private transient float[] refPos;
    private transient int[] refValid;
    /**
     * PMX bone count read when the bone buffer changes. It sizes every PMX local and world array
     * below.
     */
    private transient int pmxBoneCount;

    /**
     * PMX-sized arrays reallocated by ensureBuffers. The residual path compares layer locals
     * against the base locals stored here.
     */
    private transient float[] basePmxLocalRot;

    private transient float[] basePmxLocalPos;
    private transient float[] layerPmxLocalRot;
    private transient float[] layerPmxLocalPos;
    private transient float[] layerPmxWorldRot;
    private transient float[] layerPmxWorldPos;
    private transient float[] prevLayerPmxLocalRot;
    private transient float[] prevLayerPmxLocalPos;
    private transient float[] residualPmxLocalRot;
    private transient float[] residualPmxLocalPos;
    @Deprecated private transient boolean[] residualBoneTouched;

    /**
     * Keys written into the context from external conditions last frame, so keys that disappear
     * can be reset to false.
     */
    private transient Set<String> activeExternalConditionKeys;

    /**
     * The input's root rotation for this frame, or identity when the root is inactive.
     * convertHumanoidWorldToLocal removes it from layer rotations.
     */
    private transient float currentRootRotX;
    private transient float currentRootRotY;
    private transient float currentRootRotZ;
    private transient float currentRootRotW;

    // ---- Provenance mapping (cached per-PMX) ----

    private transient int[] provenanceRoleToPmxBoneIndex;
    /**
     * Role-to-PMX-bone lookup, bone names, parent indices and per-bone visit flags, used only for
     * provenance records. They are rebuilt when the PMX pointer or the mapping changes.
     */
    private transient String[] provenancePmxBoneNames;
    private transient int[] provenancePmxParentIndices;
    private transient byte[] provenanceWorldRotState;
    private transient long provenanceMappingPmxPtr;

    /**
     * The player override resolved from the inputs or from VmdPlayerRuntime. active is true only
     * with a non-blank path.
     */
    record PlayerOverrideRequest(boolean active, String vmdPath, boolean loop, float frame) {}

    // ---- Role constants ----
    private static final int ROLE_HIPS = 1;
    /**
     * Layer and state names, the context key, and the VMD token that mark player-driven playback.
     * PLAYER_PLAYBACK_PRIORITY puts the player state above the legacy states.
     */
    private static final String PLAYER_PLAYBACK_LAYER_NAME = "player_only_playback";
    private static final String PLAYER_PLAYBACK_STATE_NAME = "player_only_playback";
    private static final String PLAYER_UPPER_BODY_PLAYBACK_STATE_NAME = "player_upper_body_playback";
    private static final String UPPER_BODY_LAYER_NAME = "upper_body";
    private static final String PLAYER_UPPER_BODY_PLAYBACK_CTX_KEY = "csm.playerUpperBodyPlaybackActive";
    private static final String PLAYER_RUNTIME_VMD_TOKEN = "__player_runtime__";
    private static final int PLAYER_PLAYBACK_PRIORITY = 999;

    /**
     * Number of humanoid roles. Every role array and bone mask is sized by it, and role indices
     * run from 0 to ROLE_COUNT-1. ROLE_HIPS indexes the hips entry in these arrays.
     */
    private static final int ROLE_COUNT = 56;

    /**
     * A mask with every role enabled.
     */
    private static boolean[] createFullBodyMask() {
        boolean[] mask = new boolean[ROLE_COUNT];
        Arrays.fill(mask, true);
        return mask;
    }

    // ---- Lifecycle ----

    @Override
    public void init(FrameContext ctx) {
        // Resets runtime state and allocates the role scratch arrays. Native buffers start at zero
        // and are created later by ensureBuffers, and the config is created by loadConfigIfNeeded
        // on the first execute.
        animConfig = null;
        layerStates = new ArrayList<>();
        loadedConfigPath = null;
        outputBufPtr = 0;
        prevOutputBufPtr = 0;
        residualPmxBufPtr = 0;
        sharedMorphBufPtr = 0;
        morphBufBoundPmx = 0;
        morphCount = 0;
        lastInputBonesPtr = 0;
        lastInputHumanoidPtr = 0;
        lastStateBlendWeightsStr = null;
        lastSpearVmdMapStr = null;
        resetPlayerLayerState();
        baseWorldRot = new float[ROLE_COUNT * 4];
        baseTposeRot = new float[ROLE_COUNT * 4];
        baseActive = new int[ROLE_COUNT];
        basePos = new float[ROLE_COUNT * 3];
        baseValid = new int[ROLE_COUNT];
        fkWorldRot = new float[ROLE_COUNT * 4];
        fkTposeRot = new float[ROLE_COUNT * 4];
        fkActive = new int[ROLE_COUNT];
        fkPos = new float[ROLE_COUNT * 3];
        fkValid = new int[ROLE_COUNT];
        prevWorldRot = new float[ROLE_COUNT * 4];
        prevTposeRot = new float[ROLE_COUNT * 4];
        prevActive = new int[ROLE_COUNT];
        prevPos = new float[ROLE_COUNT * 3];
        prevValid = new int[ROLE_COUNT];
        refWorldRot = new float[ROLE_COUNT * 4];
        refTposeRot = new float[ROLE_COUNT * 4];
        refActive = new int[ROLE_COUNT];
        refPos = new float[ROLE_COUNT * 3];
        refValid = new int[ROLE_COUNT];
        basePmxLocalRot = null;
        basePmxLocalPos = null;
        layerPmxLocalRot = null;
        layerPmxLocalPos = null;
        layerPmxWorldRot = null;
        layerPmxWorldPos = null;
        residualPmxLocalRot = null;
        residualPmxLocalPos = null;
        residualBoneTouched = null;
        activeExternalConditionKeys = new HashSet<>();
        provenanceRoleToPmxBoneIndex = null;
        provenancePmxBoneNames = null;
        provenancePmxParentIndices = null;
        provenanceWorldRotState = null;
        provenanceMappingPmxPtr = 0;
    }

    /**
     * Per-frame order matters. The config load precedes ensureBuffers so new layers get buffers.
     * All state decisions run before any clip is evaluated. The input pose is copied to the output
     * before layers blend onto it in ascending priority. The previous-output copy is taken only
     * after the residual and provenance steps have read this frame's output.
     */
    public void execute(FrameContext ctx) {
        float dt = ctx.dt;
        debugFrameCounter++;

        Object humanoidObj = inHumanoid;
        HumanoidSkelHandle humanoid = humanoidObj instanceof HumanoidSkelHandle h ? h : null;
        Object pmxObj = inPmxSkel;
        PmxSkelHandle pmxHandle = pmxObj instanceof PmxSkelHandle h ? h : null;

        // Without a valid humanoid, the inputs pass straight through and the expression outputs
        // are cleared. No context keys are written, and no layer timers advance on such a frame.
        if (humanoid == null || !humanoid.isValid()) {
            this.outHumanoid = humanoid;
            this.outDebugPmxSkel = pmxHandle;
            this.outDirectPmxSkel = null;
            this.outResidualPmxSkel = pmxHandle;
            this.outResidualBoneMask = null;
            this.outExprState = "";
            this.outExprVmd = "";
            this.outExprLoop = true;
            this.outExprStack = List.of();
            this.outExprStackJson = "[]";
            return;
        }

        // Runs before ensureBuffers: when the config was rebuilt, applyConfig has zeroed the
        // last-input pointers, and the same frame then clones buffers for the new layers.
        loadConfigIfNeeded();

        long pmxPtr = (pmxHandle != null && pmxHandle.isValid()) ? pmxHandle.getPmxPtr() : 0;
        long pmxBonesPtr = (pmxHandle != null && pmxHandle.isValid()) ? pmxHandle.getBonesPtr() : 0;
        long inBuf = humanoid.getHumanoidBufPtr();

        // The root rotation is cached for convertHumanoidWorldToLocal. Identity (0,0,0,1) leaves
        // layer rotations unchanged when the root is inactive.
        if (humanoid.isRootActive()) {
            currentRootRotX = humanoid.getRootRotX();
            currentRootRotY = humanoid.getRootRotY();
            currentRootRotZ = humanoid.getRootRotZ();
            currentRootRotW = humanoid.getRootRotW();
        } else {
            currentRootRotX = 0;
            currentRootRotY = 0;
            currentRootRotZ = 0;
            currentRootRotW = 1;
        }

        ensureBuffers(pmxBonesPtr, inBuf);

        if (FrameBuffer.enabled) {
            ensureProvenanceSourceMapping(humanoid, pmxPtr);
        }

        // Runs before layer selection, so conditions see this frame's external values and the
        // upper-body playback flag written just after.
        applyExternalConditions(ctx);
        ctx.put(PLAYER_UPPER_BODY_PLAYBACK_CTX_KEY, isUpperBodyGesturePlaybackActive());

        boolean hasLayers = animConfig != null && !layerStates.isEmpty();
        if (hasLayers) {
            // Swaps the player layer's mask before decisions are made, so gesture playback uses
            // the upper-body or the full-body mask for this frame.
            updatePlayerPlaybackBoneMask();
        }

        if (hasLayers) {
            // Decisions for every layer run first; clip evaluation happens in the next loop. A
            // state switch therefore loads its clip this frame, and that clip is sampled in the
            // same frame.
            for (LayerState layer : layerStates) {
                String stateName = selectLayerState(layer, ctx);
                updateLayerDecision(layer, stateName, dt, ctx.enginePtr, pmxHandle, ctx);
            }
            recordProvenanceLayerStates(ctx, pmxPtr);
        }

        // The output starts as a copy of the input pose. Overlay layers blend onto whatever
        // earlier layers left in it, while crossfade layers read their base from inBuf.
        copyHumanoidBuffer(outputBufPtr, inBuf);
        recordProvenanceBasePose(inBuf);

        // Indexed by layer position, not by execution position. The residual step reads them using
        // the same layer indices.
        boolean[] layerWasAnimated = hasLayers ? new boolean[layerStates.size()] : null;
        float[] layerBlendAlpha = hasLayers ? new float[layerStates.size()] : null;
        // Built after the decisions, so a state that changed this frame is sorted by its new
        // priority.
        int[] layerExecutionOrder = hasLayers ? buildLayerExecutionOrder() : null;
        float bodyFkHipsYDelta = 0.0f;
        float bodyFkFraction = 0.0f;
        String bodySource = "mm";
        String bodyLayerState = "";

        if (hasLayers) {
            for (int executionIndex = 0; executionIndex < layerExecutionOrder.length; executionIndex++) {
                int layerIdx = layerExecutionOrder[executionIndex];
                LayerState layer = layerStates.get(layerIdx);
                float alpha = computeLayerAlpha(layer);

                // The result is false when the layer has no fk side to sample, no buffers, or no
                // clip; such a layer can still fade through the overlay path using its stored
                // poses.
                boolean evaluated = evaluateLayerVmd(layer, dt, pmxPtr, ctx.enginePtr, pmxHandle);

                float contributionAlpha = 0.0f;
                layer.fkHipsYDelta = 0;
                // Records how far the layer's hips sit from the T-pose height; for example, hips
                // at 0.95 with a T-pose of 1.0 give -0.05. Only fkPos and fkValid are filled here,
                // and the next blend call overwrites them.
                if (evaluated && !Float.isNaN(humanoid.getTposeHipsY())) {
                    DataFlowBridge.dfHumanoidBufferGetPositions(layer.humanoidBufPtr, fkPos, fkValid, ROLE_COUNT);
                    if (fkValid[ROLE_HIPS] != 0) {
                        layer.fkHipsYDelta = fkPos[ROLE_HIPS * 3 + 1] - humanoid.getTposeHipsY();
                    }
                }

                // autoReturn layers refresh finished from the clip every frame. Other layers latch
                // it only for states with a postFinish rule, and it then stays true until
                // activateState or a reload clears it.
                if (layer.config.autoReturn) {
                    layer.finished = checkVmdFinished(layer);
                } else {
                    StateEntry livePost = layer.currentState != null ? layer.config.states.get(layer.currentState) : null;
                    if (!layer.finished && livePost != null && livePost.postFinish != null) {
                        layer.finished = checkVmdFinished(layer);
                    }
                }

                // Crossfade layers blend by their fk factor only when the clip was evaluated this
                // frame. Overlay layers may blend from their stored previous pose even when the
                // current side produced nothing.
                if ("crossfade".equals(layer.config.blendMode)) {
                    float fkFactor = computeCrossfadeFkFactor(layer, alpha);
                    if (fkFactor > 0.001f && evaluated) {
                        recordProvenanceLayerBlend(layerIdx, layer, fkFactor, "crossfade");
                        applyCrossfadeLayer(layer, inBuf, fkFactor);
                        contributionAlpha = fkFactor;
                    }
                } else {
                    float overlayAlpha = computeOverlayContributionAlpha(layer, alpha, evaluated);
                    if (overlayAlpha > 0.001f) {
                        recordProvenanceLayerBlend(layerIdx, layer, overlayAlpha, "overlay");
                        applyOverlayLayer(layer, alpha, evaluated);
                        contributionAlpha = overlayAlpha;
                    }
                }
                if ("crossfade".equals(layer.config.blendMode)
                        && "mm".equals(layer.currentSource)
                        && layer.inTransition) {
                }
                // A layer counts as animated only when it both sampled a clip and contributed more
                // than 0.001. Only these layers enter the residual PMX output.
                layerWasAnimated[layerIdx] = evaluated && contributionAlpha > 0.001f;
                layerBlendAlpha[layerIdx] = contributionAlpha;
            }

            // bodyFkFraction takes the factor of the last body crossfade layer. The hips delta
            // instead sums each such layer's delta weighted by its factor; for example, a delta of
            // -0.1 at factor 0.4 adds -0.04.
            for (LayerState layer : layerStates) {
                if (isBodyCrossfadeLayer(layer)) {
                    float fkFactor = computeCrossfadeFkFactor(layer, computeLayerAlpha(layer));
                    bodyFkFraction = fkFactor;
                    bodySource = layer.currentSource != null ? layer.currentSource : "mm";
                    bodyLayerState = layer.currentState != null ? layer.currentState : "";
                    bodyFkHipsYDelta += layer.fkHipsYDelta * fkFactor;
                }
            }
        }

        ctx.put("fkCenterYDelta", bodyFkHipsYDelta);
        ctx.put("anim.bodyFkFraction", bodyFkFraction);
        ctx.put("anim.bodyMmFraction", 1.0f - bodyFkFraction);
        ctx.put("anim.bodySource", bodySource);
        // The body state reported in context prefers the runtime snapshot and falls back to the
        // body layer's own current state when the snapshot has none.
        RuntimeStateSnapshot runtimeSnapshot = getRuntimeStateSnapshot();
        ctx.put("anim.bodyLayerState",
                runtimeSnapshot.bodyState().isBlank() ? bodyLayerState : runtimeSnapshot.bodyState());
        ctx.put("anim.upperBodyLayerState", runtimeSnapshot.upperBodyMode());
        ctx.put("anim.rightActionLayerState", runtimeSnapshot.rightActionState());
        ctx.put("anim.leftActionLayerState", runtimeSnapshot.leftActionState());

        // A fresh handle over the shared output buffer. Consumers see the same native memory that
        // the next frame overwrites.
        HumanoidSkelHandle outH = new HumanoidSkelHandle(outputBufPtr, humanoid.getBoneMapping(), humanoid.getPmxPtr(), humanoid.getBonesPtr());
        outH.copyRootFrom(humanoid);
        if (!Float.isNaN(humanoid.getTposeHipsY())) {
            outH.setTposeHipsY(humanoid.getTposeHipsY());
        }
        this.outHumanoid = outH;

        // The residual output only exists with layers. Without them, the input PMX handle is
        // published and the bone mask is cleared.
        if (hasLayers) {
            buildResidualPmxOutput(pmxHandle, pmxBonesPtr, pmxPtr, layerWasAnimated, layerBlendAlpha, layerExecutionOrder);
        } else {
            this.outResidualPmxSkel = pmxHandle;
            this.outResidualBoneMask = null;
        }
        recordProvenanceFinalOutput(outputBufPtr);

        // Copied only after the residual and provenance steps, so within this frame
        // prevOutputBufPtr still holds the last frame's pose, which applyOverlayLayer uses as its
        // reference.
        if (prevOutputBufPtr != 0) {
            copyHumanoidBuffer(prevOutputBufPtr, outputBufPtr);
        }

        this.outDebugPmxSkel = null;
        this.outDirectPmxSkel = null;
        ctx.put("csm.sleepDirectActive", Boolean.FALSE);
        if (pmxHandle != null && pmxHandle.isValid()) {
            // Walks the execution order from the end, so the first match is the highest-priority
            // layer that is active, has a non-mm source and has bones.
            for (int executionIndex = layerExecutionOrder != null ? layerExecutionOrder.length - 1 : -1; executionIndex >= 0; executionIndex--) {
                int layerIdx = layerExecutionOrder[executionIndex];
                LayerState debugLayer = layerStates.get(layerIdx);
                if (debugLayer.bonesPtr != 0 && debugLayer.active && !"mm".equals(debugLayer.currentSource)) {
                    this.outDebugPmxSkel = new PmxSkelHandle(pmxPtr, debugLayer.bonesPtr);
                    break;
                }
            }
            if (this.outDebugPmxSkel == null) {
                this.outDebugPmxSkel = pmxHandle;
            }
            this.outDirectPmxSkel = resolveDirectPmxOutput(ctx, pmxPtr, runtimeSnapshot);
        }

        // Expression outputs are computed before attachment clips because
        // appendAttachmentExpressionMotionClips reads outExprStack.
        updateExpressionOutputs(ctx);
        ctx.put("equipmentAttachmentMotionClips", collectAttachmentMotionClips(layerExecutionOrder));
    }

    /**
     * Player playback takes precedence. Sleep output is tried only when the body state is sleep or
     * the context flag mc.sleeping is TRUE, and csm.sleepDirectActive turns TRUE only when a
     * sleeping fk layer was actually found.
     */
    private Object resolveDirectPmxOutput(FrameContext ctx, long pmxPtr, RuntimeStateSnapshot runtimeSnapshot) {
        Object playerDirect = resolvePlayerDirectPmxOutput(pmxPtr);
        if (playerDirect != null) {
            return playerDirect;
        }
        if (!shouldUseSleepDirectOutput(ctx, runtimeSnapshot)) {
            return null;
        }
        Object sleepDirect = resolveSleepDirectPmxOutput(pmxPtr);
        if (sleepDirect != null && ctx != null) {
            ctx.put("csm.sleepDirectActive", Boolean.TRUE);
        }
        return sleepDirect;
    }

	/**
	 * Returns a handle that shares the layer's bones and motion context, with a true flag. It does
	 * so only for the layer named player_only_playback whose current state is the runtime playback
	 * entry and whose source is fk, while a player override is active.
	 */
	private Object resolvePlayerDirectPmxOutput(long skelPtr) {
		if (skelPtr == 0L || layerStates == null || layerStates.isEmpty()) return null;
		if (!readPlayerOverrideRequest().active()) return null;
		for (LayerState layer : layerStates) {
			if (layer == null || layer.config == null || layer.bonesPtr == 0L) continue;
			if (!"player_only_playback".equals(layer.config.name) || !layer.active || !"fk".equals(layer.currentSource)) continue;
			StateEntry entry = layer.currentState != null ? layer.config.states.get(layer.currentState) : null;
			if (!isPlayerPlaybackEntry(entry)) continue;
			return new PmxSkelHandle(skelPtr, layer.bonesPtr, layer.motionCtxPtr, true);
		}
		return null;
	}

	/**
	 * Picks the first active body crossfade layer that is in state "sleep" with an fk source and a
	 * bones buffer, and returns it with a false flag.
	 */
	private Object resolveSleepDirectPmxOutput(long skelPtr) {
		if (skelPtr == 0L || layerStates == null || layerStates.isEmpty()) return null;
		for (LayerState layer : layerStates) {
			if (!isBodyCrossfadeLayer(layer) || layer.bonesPtr == 0L || !layer.active) continue;
			if (!"fk".equals(layer.currentSource) || !"sleep".equals(layer.currentState)) continue;
			return new PmxSkelHandle(skelPtr, layer.bonesPtr, layer.motionCtxPtr, false);
		}
		return null;
	}

	/**
	 * Either signal is enough: the runtime body state or the context flag.
	 */
	private static boolean shouldUseSleepDirectOutput(FrameContext ctx, RuntimeStateSnapshot runtimeState) {
		if (runtimeState != null && "sleep".equals(runtimeState.bodyState())) return true;
		return ctx != null && Boolean.TRUE.equals(ctx.get("mc.sleeping"));
	}

	/**
	 * Builds the expression stack. Layers driven by ExpressionState contribute every state whose
	 * conditions pass, not just one. Other layers contribute sampled-morph requests from their
	 * clips plus their current state's expression VMD.
	 */
	private void updateExpressionOutputs(FrameContext ctx) {
		outExprState = "";
		outExprVmd = "";
		outExprLoop = true;
		List<ExpressionRequest> stack = new ArrayList<>();
		int bestPriority = Integer.MIN_VALUE;
		for (LayerState ls : layerStates) {
			if (ls == null || ls.config == null) continue;
			if ("ExpressionState".equals(ls.config.stateInput)) {
				float alpha = computeLayerAlpha(ls);
				for (Map.Entry<String, StateEntry> e : ls.config.states.entrySet()) {
					StateEntry s = e.getValue();
					if (s == null || !evaluateConditions(s.conditions, s.conditionMode, ctx)) continue;
					ExpressionRequest request = buildActiveStateExpressionRequest(e.getKey(), s, alpha, null);
					if (request == null) continue;
					stack.add(request);
					// A tie goes to the later request, matching what the stable sort below leaves
					// as its last element.
					if (request.priority() >= bestPriority) {
						bestPriority = request.priority();
						outExprState = request.stateName();
						outExprVmd = request.vmdPath();
						outExprLoop = request.loop();
					}
				}
				continue;
			}
			appendLayerMotionExpressionRequests(stack, ls);
			if (ls.currentState == null || ls.currentState.isBlank()) continue;
			StateEntry activeEntry = ls.config.states.get(ls.currentState);
			if (activeEntry == null) continue;
			ExpressionRequest request = buildActiveStateExpressionRequest(ls.currentState, activeEntry, computeLayerAlpha(ls), ls);
			if (request == null) continue;
			stack.add(request);
			if (request.priority() >= bestPriority) {
				bestPriority = request.priority();
				outExprState = request.stateName();
				outExprVmd = request.vmdPath();
				outExprLoop = request.loop();
			}
		}
		// The sort is stable and ascending, so the top is the highest priority and, among equals,
		// the one added last; it overrides the running pick from the loop with the same answer.
		stack.sort(Comparator.comparingInt(ExpressionRequest::priority));
		if (!stack.isEmpty()) {
			ExpressionRequest top = stack.get(stack.size() - 1);
			outExprState = top.stateName();
			outExprVmd = top.vmdPath();
			outExprLoop = top.loop();
		}
		outExprStack = List.copyOf(stack);
		outExprStackJson = expressionStackToJson(stack);
	}

	/**
	 * Mirrors the weights of applyOverlayLayer so expressions fade with the pose. For example,
	 * with a transition alpha of 0.3 and both sides fk at weight 1, the incoming clip emits weight
	 * 0.3 and the outgoing snapshot emits 0.7.
	 */
	private void appendLayerMotionExpressionRequests(List<ExpressionRequest> stack, LayerState ls) {
		if (stack == null || ls == null || ls.config == null) return;
		float alpha = computeLayerAlpha(ls);
		if ("overlay".equals(ls.config.blendMode)) {
			float currentExprWeight = ls.motionCtxPtr != 0
					? alpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight)
					: 0f;
			float outgoingExprWeight = 0f;
			if (ls.fadingOut) {
				// While fading out, the current clip's own weight already falls with alpha; the
				// previous snapshot is used only when the current side produced nothing.
				if (currentExprWeight <= 0.001f && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.currentSource)) {
					outgoingExprWeight = alpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
				}
			} else if (ls.inTransition && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.prevSource)) {
				outgoingExprWeight = (1f - alpha) * sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
			}
			addSampledMotionExpressionRequest(
					stack,
					ls.prevSampledStateName,
					ls.prevSampledVmdPath,
					ls.prevSampledLoop,
					ls.prevSampledPriority,
					resolveStateExprBlendMode(ls, ls.prevSampledStateName),
					outgoingExprWeight,
					ls.prevSampledMorphFrame,
					ls.prevSampledMorphs);
			addSampledMotionExpressionRequest(
					stack,
					ls.currentState,
					ls.loadedVmdPath,
					ls.currentLoop,
					resolveStatePriority(ls),
					resolveStateExprBlendMode(ls, ls.currentState),
					currentExprWeight,
					ls.sampledMorphFrame,
					ls.sampledMorphs);
			return;
		}
		// Crossfade layers emit a single request weighted by their fk factor, so a layer on mm
		// emits nothing.
		float adjustedAlpha = computeCrossfadeFkFactor(ls, alpha);
		addSampledMotionExpressionRequest(
				stack,
				ls.currentState,
				ls.loadedVmdPath,
				ls.currentLoop,
				resolveStatePriority(ls),
				resolveStateExprBlendMode(ls, ls.currentState),
				adjustedAlpha,
				ls.sampledMorphFrame,
				ls.sampledMorphs);
	}

	/**
	 * Drops requests that have no samples, no path or a clamped weight of 0.001 or less. The morph
	 * list is copied so later frames cannot change a request already published.
	 */
	private void addSampledMotionExpressionRequest(
			List<ExpressionRequest> stack,
			String stateName,
			String vmdPath,
			boolean loop,
			int priority,
			String blendMode,
			float weight,
			float frame,
			List<MorphSample> sampledMorphs) {
		if (stack == null || sampledMorphs == null || sampledMorphs.isEmpty()) return;
		if (vmdPath == null || vmdPath.isBlank()) return;
		float appliedWeight = clamp01(weight);
		if (appliedWeight <= 0.001f) return;
		stack.add(new ExpressionRequest(
				stateName,
				vmdPath,
				loop,
				priority,
				normalizeExprBlendMode(blendMode),
				appliedWeight,
				frame,
				true,
				List.copyOf(sampledMorphs)));
	}

	/**
	 * Yields 0 for a layer with no state or an unknown state, which gives sampled requests from
	 * such layers the lowest normal priority.
	 */
	private int resolveStatePriority(LayerState ls) {
		if (ls == null || ls.config == null || ls.currentState == null || ls.currentState.isBlank()) return 0;
		StateEntry entry = ls.config.states.get(ls.currentState);
		return entry != null ? entry.priority : 0;
	}

	/**
	 * Unknown or empty state names default to override mode.
	 */
	private String resolveStateExprBlendMode(LayerState ls, String stateName) {
		if (ls == null || ls.config == null || stateName == null || stateName.isBlank()) return "override";
		StateEntry entry = ls.config.states.get(stateName);
		return entry != null ? normalizeExprBlendMode(entry.exprBlendMode) : "override";
	}

	/**
	 * Skips the state's expression VMD when the layer already publishes morphs sampled from that
	 * same file, so the same expression is not emitted twice. The weight is the layer alpha times
	 * the state's blend weight, clamped; for example, 0.5 × 0.8 gives 0.4.
	 */
	private ExpressionRequest buildActiveStateExpressionRequest(String stateName, StateEntry entry, float alpha, LayerState ls) {
		if (entry == null || entry.exprVmd == null || entry.exprVmd.isBlank()) return null;
		String exprVmd = resolveRuntimeVmdPath(entry.exprVmd);
		if (exprVmd == null || exprVmd.isBlank()) return null;
		if (ls != null
				&& ls.sampledMorphs != null
				&& !ls.sampledMorphs.isEmpty()
				&& exprVmd.equals(ls.loadedVmdPath)) {
			return null;
		}
		float appliedWeight = clamp01(alpha * entry.blendWeight);
		if (appliedWeight <= 0.001f) return null;
		return new ExpressionRequest(
				stateName,
				exprVmd,
				entry.exprLoop,
				entry.priority,
				normalizeExprBlendMode(entry.exprBlendMode),
				appliedWeight,
				0f,
				false,
				List.of());
	}

	/**
	 * Anything other than "blend", in any letter case, becomes "override", null included.
	 */
	private static String normalizeExprBlendMode(String mode) {
		return "blend".equalsIgnoreCase(mode) ? "blend" : "override";
	}

	/**
	 * Serializes the stack in its sorted order. sampledMorphs is written only when the list is
	 * non-empty.
	 */
	private static String expressionStackToJson(List<ExpressionRequest> stack) {
		JsonArray arr = new JsonArray();
		for (ExpressionRequest entry : stack) {
			JsonObject object = new JsonObject();
			object.addProperty("stateName", entry.stateName());
			object.addProperty("vmdPath", entry.vmdPath());
			object.addProperty("loop", entry.loop());
			object.addProperty("priority", entry.priority());
			object.addProperty("blendMode", entry.blendMode());
			object.addProperty("weight", entry.weight());
			object.addProperty("frame", entry.frame());
			object.addProperty("frameSynced", entry.frameSynced());
			if (entry.sampledMorphs() != null && !entry.sampledMorphs().isEmpty()) {
				JsonArray morphs = new JsonArray();
				for (MorphSample morph : entry.sampledMorphs()) {
					JsonObject morphObject = new JsonObject();
					morphObject.addProperty("index", morph.index());
					morphObject.addProperty("weight", morph.weight());
					morphs.add(morphObject);
				}
				object.add("sampledMorphs", morphs);
			}
			arr.add(object);
		}
		return arr.toString();
	}

	/**
	 * Selection order: the player layer is suppressed during upper-body gesture playback, then the
	 * gesture override state wins, then conditions decide when any state has them, and otherwise
	 * the raw input string is used if the layer defines it.
	 */
	private String selectLayerState(LayerState ls, FrameContext ctx) {
		LayerConfig config = ls.config;
		if (shouldSuppressPlayerPlaybackLayer(config)) return null;
		String runtimeSelection = resolveRuntimeOverrideState(config);
		if (runtimeSelection != null) return runtimeSelection;
		if (usesConditionDrivenSelection(config)) {
			return selectByConditions(config, ctx);
		}
		String inputState = readStateInput(config.stateInput);
		return resolveRequestedState(config, inputState);
	}

	/**
	 * The same order as selectLayerState, except that excludedState is never returned. postFinish
	 * uses this to find another state when the finished state names no follow-up.
	 */
	private String selectLayerStateExcluding(LayerState ls, FrameContext ctx, String excludedState) {
		LayerConfig config = ls.config;
		if (shouldSuppressPlayerPlaybackLayer(config)) return null;
		String runtimeSelection = resolveRuntimeOverrideState(config);
		if (runtimeSelection != null) {
			if (Objects.equals(runtimeSelection, excludedState)) return null;
			return runtimeSelection;
		}
		if (usesConditionDrivenSelection(config)) {
			String best = null;
			int bestPrio = Integer.MIN_VALUE;
			for (Map.Entry<String, StateEntry> e : config.states.entrySet()) {
				if (e.getKey().equals(excludedState)) continue;
				StateEntry s = e.getValue();
				if (s.priority > bestPrio && evaluateConditions(s.conditions, s.conditionMode, ctx)) {
					best = e.getKey();
					bestPrio = s.priority;
				}
			}
			return best;
		}
		String requestedState = resolveRequestedState(config, readStateInput(config.stateInput));
		if (Objects.equals(requestedState, excludedState)) return null;
		return requestedState;
	}

	/**
	 * Returns null for an empty request or an undefined state. Callers treat that as "go to
	 * default" or "deactivate".
	 */
	private static String resolveRequestedState(LayerConfig config, String rawState) {
		if (config == null || rawState == null || rawState.isBlank()) return null;
		return config.states.containsKey(rawState) ? rawState : null;
	}

	/**
	 * One state with conditions makes the whole layer condition-driven. States without conditions
	 * then always pass and compete only by priority.
	 */
	private boolean usesConditionDrivenSelection(LayerConfig config) {
		if (config == null) return false;
		if ("ExpressionState".equals(config.stateInput)) return true;
		for (StateEntry entry : config.states.values()) {
			if (entry.conditions != null && !entry.conditions.isEmpty()) return true;
		}
		return false;
	}

	/**
	 * Only a strictly higher priority replaces the best, so ties go to the first state in map
	 * order, which is JSON order. For example, idle at priority 0 with no conditions loses to walk
	 * at priority 5 whose conditions pass.
	 */
	private String selectByConditions(LayerConfig config, FrameContext ctx) {
		String best = null; int bestPrio = Integer.MIN_VALUE;
		for (Map.Entry<String, StateEntry> e : config.states.entrySet()) {
			StateEntry s = e.getValue();
			if (s.priority > bestPrio && evaluateConditions(s.conditions, s.conditionMode, ctx)) {
				best = e.getKey(); bestPrio = s.priority;
			}
		}
		return best;
	}

	/**
	 * An empty list passes. In OR mode, one passing condition is enough, and a missing context
	 * value makes that condition fail.
	 */
	private boolean evaluateConditions(List<Condition> conds, String conditionMode, FrameContext ctx) {
		if (conds == null || conds.isEmpty()) return true;
		if ("or".equals(normalizeConditionMode(conditionMode))) {
			for (Condition c : conds) {
				if (evaluateCondition(c, ctx.get(c.param))) return true;
			}
			return false;
		}
		for (Condition c : conds) { if (!evaluateCondition(c, ctx.get(c.param))) return false; }
		return true;
	}

	/**
	 * "or" and "any" in any case give OR. Everything else, including null and blank, gives AND.
	 */
	private static String normalizeConditionMode(String mode) {
		if (mode == null || mode.isBlank()) return "and";
		return switch (mode.trim().toLowerCase(Locale.ROOT)) {
			case "or", "any" -> "or";
			default -> "and";
		};
	}

	/**
	 * Comparison depends on the runtime types. A number tested against a collection means
	 * membership. Booleans support == and any other op as inequality. Numbers use the ordered
	 * operators, with == meaning within 0.001. "in" matches a list. Anything else compares
	 * strings, where every op other than == means not equal.
	 */
	private boolean evaluateCondition(Condition c, Object actual) {
		if (actual == null) return false;
		Object expected = McStateDetectorNode.normalizeConditionValue(c.param, c.value);
		if (expected == null) return false;
		// Collection membership supports only == and !=, and any other op fails.
		if (expected instanceof Number expectedNumber && actual instanceof Iterable<?> iterable) {
			boolean contains = iterableContainsNumber(iterable, expectedNumber.intValue());
			return switch (c.op) {
				case "==" -> contains;
				case "!=" -> !contains;
				default -> false;
			};
		}
		if (expected instanceof Boolean expectedBoolean) {
			if (!(actual instanceof Boolean actualBoolean)) return false;
			return "!=".equals(c.op) ? !actualBoolean.equals(expectedBoolean) : actualBoolean.equals(expectedBoolean);
		}
		// == uses a tolerance of 0.001, so 0.9995 equals 1 but 0.998 does not.
		if (expected instanceof Number expectedNumber && actual instanceof Number actualNumber) {
			float a = actualNumber.floatValue();
			float b = expectedNumber.floatValue();
			return switch (c.op) {
				case "==" -> Math.abs(a-b) < 0.001f;
				case "!=" -> Math.abs(a-b) >= 0.001f;
				case ">" -> a > b;
				case "<" -> a < b;
				case ">=" -> a >= b;
				case "<=" -> a <= b;
				default -> false;
			};
		}
		if (expected instanceof Number expectedNumber && actual instanceof Integer actualInt) {
			int b = expectedNumber.intValue(), a = actualInt;
			return switch (c.op) {
				case "==" -> a == b;
				case "!=" -> a != b;
				case ">" -> a > b;
				case "<" -> a < b;
				default -> false;
			};
		}
		// For a collection actual, any listed number it contains is a match; otherwise the actual
		// string must equal one listed value's string.
		if ("in".equals(c.op) && expected instanceof List<?> values) {
			if (actual instanceof Iterable<?> iterable) {
				for (Object value : values) {
					if (value instanceof Number number && iterableContainsNumber(iterable, number.intValue())) {
						return true;
					}
				}
				return false;
			}
			String actualStr = actual.toString();
			for (Object value : values) {
				if (actualStr.equals(value.toString())) return true;
			}
			return false;
		}
		// The last resort is a string compare, for example a state name in context against the
		// condition's text.
		if ("==".equals(c.op)) return actual.toString().equals(expected.toString());
		return !actual.toString().equals(expected.toString());
	}

	/**
	 * Compares by intValue, so 2.7 in the collection matches an expected 2.
	 */
	private boolean iterableContainsNumber(Iterable<?> values, int expected) {
		for (Object value : values) {
			if (value instanceof Number number && number.intValue() == expected) return true;
		}
		return false;
	}

	private void applyExternalConditions(FrameContext ctx) {
		Map<String, Object> external = readExternalConditions();
		// Keys set on the previous frame but no longer supplied are reset to false.
		for (String key : activeExternalConditionKeys) {
			if (!external.containsKey(key)) ctx.put(key, Boolean.FALSE);
		}
		activeExternalConditionKeys.clear();
		// Null keys and values are never written, and blank keys are skipped. Such a key is
		// therefore not tracked, and it will not be reset on a later frame.
		for (Map.Entry<String, Object> entry : external.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (key == null || key.isBlank() || value == null) continue;
			ctx.put(key, value);
			activeExternalConditionKeys.add(key);
		}
	}

	/**
	 * Non-map input, or an empty map, yields an immutable empty map. Otherwise keys become strings
	 * in their original order.
	 */
	private Map<String, Object> readExternalConditions() {
		if (!(inExternalConditions instanceof Map<?, ?> source) || source.isEmpty()) return Collections.emptyMap();
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : source.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) continue;
			result.put(entry.getKey().toString(), entry.getValue());
		}
		return result;
	}

	/**
	 * Values were normalized by parseConditionValue at load time and are written into the context
	 * as they are.
	 */
	private void applyContextWrites(PostFinishConfig pf, FrameContext ctx) {
		if (pf.contextWrites != null) {
			for (Map.Entry<String, Object> e : pf.contextWrites.entrySet()) ctx.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Maps a layer's stateInput to its input port. PlayerActive turns an active override into the
	 * player layer's state name. ExpressionState and unknown names give null, because those layers
	 * select by conditions.
	 */
	private String readStateInput(String var) {
		if ("BodyState".equals(var)) { return inBodyState instanceof String s ? s : null; }
		if ("UpperBodyMode".equals(var)) { return inUpperBodyMode instanceof String s ? s : null; }
		if ("RightActionState".equals(var)) { return inRightActionState instanceof String s ? s : null; }
		if ("LeftActionState".equals(var)) { return inLeftActionState instanceof String s ? s : null; }
		if ("PlayerActive".equals(var)) { return readPlayerOverrideRequest().active() ? "player_only_playback" : null; }
		if ("ExpressionState".equals(var)) return null;
		return null;
	}

    /**
     * Advances one layer's state machine for this frame. nowTick is what execute passes as
     * ctx.enginePtr, and it is handed on as the first argument of loadLayerVmd. The steps run in a
     * fixed order: choose or debounce the target, reroll random groups, start auto-return, apply
     * postFinish, then advance the crossfade timer. Each step reads flags the earlier ones may
     * have just set.
     */
    private void updateLayerDecision(LayerState ls, String desiredState, float dt, long nowTick,
                                     PmxSkelHandle pmx, FrameContext ctx) {
        LayerConfig cfg = ls.config;
        PlayerOverrideRequest playerPlayback = null;
        StateEntry playerPlaybackEntry = desiredState == null || cfg == null || cfg.states == null
                ? null : cfg.states.get(desiredState);
        // Reading the override is needed only when the requested state is the runtime playback
        // entry. An active override clears any finish or fade left from a previous run.
        if (isPlayerPlaybackEntry(playerPlaybackEntry)) {
            playerPlayback = readPlayerOverrideRequest();
        }
        if (playerPlayback != null && playerPlayback.active()) {
            clearRuntimePlaybackDeactivation(ls);
        }
        // A layer left in the upper-body playback state has no input that requests it once the
        // override stops. Clearing the desired state forces the overlay exit path.
        boolean playerUpperBodyPlaybackState = "player_upper_body_playback".equals(ls.currentState);
        boolean playerUpperBodyReleaseRequested = playerUpperBodyPlaybackState
                && (playerPlayback == null || !playerPlayback.active());
        if (playerUpperBodyReleaseRequested) {
            desiredState = null;
            System.out.println("[JaltaLix][GestureUpperBodyExit] forcing overlay deactivation");
        }

        // Layers whose default source is "none" use the overlay decision logic, whatever their
        // blendMode says.
        if ("none".equals(cfg.defaultSource)) {
            updateOverlayLayer(ls, desiredState, dt, nowTick, pmx);
        } else {
            // Crossfade layer
            String target = resolveRequestedState(cfg, desiredState);
            // After a postFinish switch, keeps the new state for as long as the input still asks
            // for the state that just finished. Any other request ends this hold.
            if (ls.postFinishFromState != null) {
                if (Objects.equals(target, ls.postFinishFromState)) {
                    target = ls.currentState;
                } else {
                    ls.postFinishFromState = null;
                }
            }
            if (target == null || target.isEmpty()) {
                transitionLayerToDefaultSource(ls);
                ls.debouncedState = null;
                ls.debounceTimer = 0f;
            } else if (!target.equals(ls.currentState)) {
                StateEntry targetEntry = cfg.states.get(target);
                boolean bypassDebounce = shouldDisableBodyDynamicInterpolation(ls, ls.currentState, target)
                        || (targetEntry != null && targetEntry.instantSwitch);
                // For example, with a debounce of 0.2 s and dt 0.05, the timer reads 0.05, 0.10,
                // 0.15 and then 0.20, so the switch happens on the fourth frame of a steady
                // request. A different request restarts the count.
                if (!(cfg.transitionDebounce > 0.001f) || bypassDebounce) {
                    activateState(ls, target, nowTick, pmx);
                } else if (!target.equals(ls.debouncedState)) {
                    ls.debouncedState = target;
                    ls.debounceTimer = dt;
                } else {
                    ls.debounceTimer += dt;
                    if (ls.debounceTimer >= cfg.transitionDebounce) {
                        activateState(ls, target, nowTick, pmx);
                        ls.debouncedState = null;
                        ls.debounceTimer = 0f;
                    }
                }
            } else {
                ls.debouncedState = null;
                ls.debounceTimer = 0f;
            }
        }

        // Random group: check switch interval / VMD finished
        if (ls.active && !ls.fadingOut && ls.currentState != null) {
            StateEntry entry = cfg.states.get(ls.currentState);
            if (entry != null && entry.isRandomGroup() && ls.currentSubIndex >= 0) {
                boolean shouldReroll = false;
                if (entry.switchInterval > 0) {
                    ls.subTimer += dt;
                    if (ls.subTimer >= entry.switchInterval) shouldReroll = true;
                } else {
                    if (ls.finished) shouldReroll = true;
                }
                if (shouldReroll) {
                    rerollRandomGroup(ls, nowTick, pmx);
                }
            }
        }

        // Auto-return to default source when one-shot motion finishes
        // Skip random groups
        if (cfg.autoReturn && ls.active && ls.finished && !ls.fadingOut
                && ls.transPhase != TransPhase.ENTERING && ls.transPhase != TransPhase.EXITING) {
            StateEntry currentEntry = cfg.states.get(ls.currentState);
            if (currentEntry == null || !currentEntry.isRandomGroup()) {
                startLayerDeactivation(ls, nowTick, pmx);
            }
        }

        // Post-finish transitions
        if (ls.active && ls.finished && !ls.inTransition && !ls.fadingOut && ls.currentState != null) {
            StateEntry currentEntry = cfg.states.get(ls.currentState);
            if (currentEntry != null && currentEntry.postFinish != null) {
                PostFinishConfig pfc = currentEntry.postFinish;
                String fromState = ls.currentState;
                Object conditionValue = pfc.condition != null ? ctx.get(pfc.condition.param) : null;
                boolean useTrueBranch = pfc.condition == null || evaluateCondition(pfc.condition, conditionValue);
                String nextState = useTrueBranch ? pfc.stateIfTrue : pfc.stateIfFalse;
                // A named follow-up that the layer does not define is ignored. Only a null name
                // triggers the fallback search.
                if (nextState != null && cfg.states.containsKey(nextState)) {
                    activateState(ls, nextState, nowTick, pmx);
                    ls.postFinishFromState = fromState;
                    applyContextWrites(pfc, ctx);
                    if (pfc.crossfadeTime >= 0) {
                        ls.effectiveCrossfadeTime = pfc.crossfadeTime;
                        ls.inTransition = pfc.crossfadeTime > 0.001f;
                    }
                } else if (nextState == null) {
                    String fallback = selectLayerStateExcluding(ls, ctx, fromState);
                    if (fallback != null && !fallback.equals(fromState)) {
                        activateState(ls, fallback, nowTick, pmx);
                        ls.postFinishFromState = fromState;
                        if (pfc.crossfadeTime >= 0) {
                            ls.effectiveCrossfadeTime = pfc.crossfadeTime;
                            ls.inTransition = pfc.crossfadeTime > 0.001f;
                        }
                    }
                }
            }
        }

        // Advance crossfade timer
        if (ls.inTransition) {
            ls.blendTimer += dt;
            if (ls.blendTimer >= ls.effectiveCrossfadeTime) {
                ls.blendTimer = ls.effectiveCrossfadeTime;
                ls.inTransition = false;
                if (ls.fadingOut) {
                    ls.active = false;
                    ls.fadingOut = false;
                    ls.currentState = null;
                    ls.currentSource = cfg.defaultSource;
                    ls.transPhase = TransPhase.NONE;
                }
            }
        }
    }

    /**
     * Releases a crossfade layer back to its default source. A blend back from the clip runs only
     * when the layer was on fk, and it is instant when leaving sleep on the body layer. A layer
     * already at its default only refreshes active.
     */
    private void transitionLayerToDefaultSource(LayerState ls) {
        if (ls == null || ls.config == null) return;
        LayerConfig cfg = ls.config;
        boolean alreadyAtDefault = ls.currentState == null
                && Objects.equals(ls.currentSource, cfg.defaultSource)
                && !ls.inTransition
                && !ls.fadingOut;
        if (alreadyAtDefault) {
            ls.active = !"none".equals(cfg.defaultSource);
            ls.pendingDeactivation = false;
            return;
        }

        ls.prevSource = ls.currentSource;
        ls.prevBlendWeight = ls.currentBlendWeight;
        String releasingState = ls.currentState;
        ls.currentState = null;
        ls.currentSource = cfg.defaultSource;
        ls.currentBlendWeight = 1.0f;
        ls.currentLoop = true;
        ls.finished = false;
        ls.pendingDeactivation = false;
        ls.fadingOut = false;
        ls.transPhase = TransPhase.NONE;
        ls.blendTimer = 0f;
        ls.effectiveCrossfadeTime = shouldDisableBodyDynamicInterpolation(ls, releasingState, null)
                ? 0f : cfg.crossfadeTime;
        ls.inTransition = "fk".equals(ls.prevSource) && ls.effectiveCrossfadeTime > 0.001f;
        ls.active = !"none".equals(cfg.defaultSource);
    }

    /**
     * Decision logic for layers whose default source is "none". An ENTERING or EXITING phase owns
     * the layer until its clip finishes, except for instant-switch targets. Otherwise a new
     * request either starts the enter clip (when the layer was inactive or fading) or switches
     * directly, and an empty request starts deactivation.
     */
    private void updateOverlayLayer(LayerState ls, String desiredState, float dt, long nowTick, PmxSkelHandle pmx) {
        LayerConfig cfg = ls.config;
        // Applies the zero-length exit requested by startLayerDeactivation on the previous frame.
        if (ls.pendingDeactivation) {
            ls.pendingDeactivation = false;
            ls.active = false;
            ls.fadingOut = false;
            ls.currentState = null;
            ls.currentSource = cfg.defaultSource;
            ls.transPhase = TransPhase.NONE;
        }

        // When the enter clip ends, the pending state becomes active. An instant-switch request
        // for a different state cuts the enter clip short.
        if (ls.transPhase == TransPhase.ENTERING) {
            if (ls.finished) {
                activateState(ls, ls.pendingState, nowTick, pmx);
                ls.transPhase = TransPhase.ACTIVE;
                ls.pendingState = null;
                ls.pendingSource = null;
            }
            if (desiredState != null && !desiredState.equals(ls.pendingState)) {
                StateEntry ne = cfg.states.get(desiredState);
                if (ne != null && ne.instantSwitch) {
                    activateState(ls, desiredState, nowTick, pmx);
                    ls.transPhase = TransPhase.ACTIVE;
                    ls.pendingState = null;
                }
            }
            return;
        }

        // When the exit clip ends, the layer fades over the layer crossfade time. A new request
        // during the exit goes back into the enter clip, or straight into the state when there is
        // no enter clip.
        if (ls.transPhase == TransPhase.EXITING) {
            if (ls.finished) {
                ls.effectiveCrossfadeTime = cfg.crossfadeTime;
                ls.fadingOut = true;
                ls.blendTimer = 0f;
                ls.inTransition = true;
                ls.transPhase = TransPhase.NONE;
            }
            if (desiredState != null && !desiredState.isEmpty()) {
                StateEntry ne = cfg.states.get(desiredState);
                if (ne != null) {
                    if (!ne.instantSwitch && cfg.enterVmd != null) {
                        ls.pendingState = desiredState;
                        ls.pendingSource = ne.source;
                        loadLayerVmd(ls, nowTick, pmx, resolveVmdPath(cfg.enterVmd), false);
                        // If the enter clip could not be loaded, the state is activated at once
                        // instead of waiting in ENTERING.
                        if (ls.motionCtxPtr == 0L) {
                            activateState(ls, desiredState, nowTick, pmx);
                            ls.transPhase = TransPhase.ACTIVE;
                        } else {
                            ls.transPhase = TransPhase.ENTERING;
                            ls.finished = false;
                        }
                    } else {
                        activateState(ls, desiredState, nowTick, pmx);
                        ls.transPhase = TransPhase.ACTIVE;
                    }
                    ls.fadingOut = false;
                }
            }
            return;
        }

        if (desiredState != null && !desiredState.isEmpty()) {
            if (!desiredState.equals(ls.currentState)) {
                StateEntry targetEntry = cfg.states.get(desiredState);
                if (targetEntry != null) {
                    // Starting from inactive, or while fading out, the enter clip plays first
                    // unless the target switches instantly.
                    if (!ls.active || ls.fadingOut) {
                        ls.fadingOut = false;
                        if (!targetEntry.instantSwitch && cfg.enterVmd != null) {
                            String enterVmdPath = resolveVmdPath(cfg.enterVmd);
                            ls.pendingState = desiredState;
                            ls.pendingSource = targetEntry.source;
                            ls.prevSource = ls.currentSource;
                            ls.currentSource = "fk";
                            // The marker state keeps the layer evaluating the enter clip as fk.
                            // Reports show pendingState instead of the marker.
                            ls.currentState = "__entering__";
                            ls.currentLoop = false;
                            ls.blendTimer = 0f;
                            ls.inTransition = true;
                            ls.active = true;
                            ls.finished = false;
                            ls.transPhase = TransPhase.ENTERING;
                            loadLayerVmd(ls, nowTick, pmx, enterVmdPath, false);
                            if (ls.motionCtxPtr == 0L) {
                                activateState(ls, desiredState, nowTick, pmx);
                                ls.transPhase = TransPhase.ACTIVE;
                            }
                            return;
                        }
                        activateState(ls, desiredState, nowTick, pmx);
                        ls.transPhase = TransPhase.ACTIVE;
                        return;
                    }
                    // An already active layer switches directly, with the crossfade chosen by
                    // activateState.
                    activateState(ls, desiredState, nowTick, pmx);
                }
            }
        } else if (ls.active && !ls.fadingOut) {
            startLayerDeactivation(ls, nowTick, pmx);
        }
    }

    /**
     * Switches a layer to a defined state and loads its clip. The crossfade starts from the
     * layer's crossfade time, and the previous state's crossfadeOut replaces it when that is set.
     * An instant switch, or sleep on the body layer, forces 0. Otherwise the new state's
     * crossfadeIn caps it: with a layer time of 0.3, a crossfadeOut of 0.5 and a crossfadeIn of
     * 0.2, the result is 0.2.
     */
    private void activateState(LayerState ls, String stateName, long nowTick, PmxSkelHandle pmx) {
        StateEntry entry = ls.config.states.get(stateName);
        if (entry == null) return;

        float cf = ls.config.crossfadeTime;
        StateEntry prevEntry = ls.currentState != null ? ls.config.states.get(ls.currentState) : null;
        if (prevEntry != null && prevEntry.crossfadeOut >= 0) {
            cf = prevEntry.crossfadeOut;
        }
        boolean disableBodyDynamicInterpolation = shouldDisableBodyDynamicInterpolation(ls, ls.currentState, stateName);
        if (disableBodyDynamicInterpolation || entry.instantSwitch) {
            cf = 0f;
        } else if (entry.crossfadeIn >= 0) {
            cf = Math.min(cf, entry.crossfadeIn);
        }

        // Taken before any field changes, so the previous buffers and sampled morphs describe the
        // outgoing clip.
        snapshotOverlayPose(ls);

        ls.currentState = stateName;
        ls.blendTimer = 0f;
        ls.effectiveCrossfadeTime = cf;
        ls.inTransition = cf > 0.001f;
        ls.active = true;
        ls.fadingOut = false;
        ls.finished = false;
        ls.pendingDeactivation = false;
        ls.prevBlendWeight = ls.currentBlendWeight;

        // With noRepeat, the sub-entry played last is excluded from the pick. Only fk sub-entries
        // load a clip.
        if (entry.isRandomGroup()) {
            ls.currentSubIndex = pickRandomSubEntry(entry, entry.noRepeat ? ls.lastSubIndex : -1);
            ls.lastSubIndex = ls.currentSubIndex;
            ls.subTimer = 0f;
            RandomSubEntry sub = entry.randomEntries.get(ls.currentSubIndex);
            ls.prevSource = ls.currentSource;
            ls.currentSource = sub.source;
            ls.currentLoop = sub.loop;
            ls.currentBlendWeight = resolveBlendWeight(entry, sub);
            if ("fk".equals(sub.source) && sub.vmd != null) {
                String sp = resolveRuntimeVmdPath(sub.vmd);
                if (sp != null && !sp.isBlank()) {
                    loadLayerVmd(ls, nowTick, pmx, sp, sub.loop);
                }
            }
        } else {
            ls.prevSource = ls.currentSource;
            ls.currentSource = entry.source;
            // For the player playback entry, the loop flag comes from the live override rather
            // than from the config.
            PlayerOverrideRequest playerPlayback = isPlayerPlaybackEntry(entry)
                    ? readPlayerOverrideRequest() : null;
            boolean playerPlaybackActive = playerPlayback != null && playerPlayback.active();
            ls.currentLoop = playerPlaybackActive ? playerPlayback.loop() : entry.loop;
            ls.currentSubIndex = -1;
            ls.currentBlendWeight = resolveBlendWeight(entry, null);
            if ("fk".equals(entry.source) && entry.vmd != null) {
                String sp = resolveRuntimeVmdPath(entry.vmd);
                if (sp != null && !sp.isBlank()) {
                    loadLayerVmd(ls, nowTick, pmx, sp, ls.currentLoop);
                }
            }
        }

        // An overlay layer entering from nothing still has a snapshot from its last clip. Marking
        // the previous side as fk lets that pose fade out during the transition.
        if ("none".equals(ls.prevSource) && "overlay".equals(ls.config.blendMode)
                && ls.prevHumanoidBufPtr != 0L && ls.inTransition) {
            ls.prevSource = "fk";
        }
    }

    // ==================== Random group ====================

    private int pickRandomSubEntry(StateEntry entry, int excludeIndex) {
        // Weighted pick that skips excludeIndex. With one entry it returns 0 even if that entry is
        // excluded. For example, weights 1, 3, 1 with index 1 excluded give a total of 2, so r ≤ 1
        // picks 0 and anything above picks 2.
        List<RandomSubEntry> entries = entry.randomEntries;
        int n = entries.size();
        if (n == 0) return -1;
        if (n == 1) return 0;

        float totalWeight = 0f;
        for (int i = 0; i < n; i++) {
            if (i != excludeIndex) totalWeight += entries.get(i).weight;
        }
        // With zero total weight the choice is fixed: 1 when the first entry is excluded,
        // otherwise 0.
        if (totalWeight <= 0f) {
            return (excludeIndex == 0) ? 1 : 0;
        }

        float r = rng.nextFloat() * totalWeight;
        float cumulative = 0f;
        for (int i = 0; i < n; i++) {
            if (i == excludeIndex) continue;
            cumulative += entries.get(i).weight;
            if (r <= cumulative) return i;
        }

        // Reached only when float rounding leaves r above the last cumulative sum. It returns the
        // last entry that is not excluded.
        if (excludeIndex == n - 1) return n - 2;
        return n - 1;
    }

    /**
     * Picks another sub-entry of the current random group and crossfades to it over the layer
     * crossfade time. The snapshot is taken first so the outgoing pose can fade.
     */
    private void rerollRandomGroup(LayerState ls, long nowTick, PmxSkelHandle pmx) {
        LayerConfig cfg = ls.config;
        StateEntry entry = cfg.states.get(ls.currentState);
        if (entry == null || !entry.isRandomGroup()) return;

        snapshotOverlayPose(ls);
        ls.prevSource = ls.currentSource;
        ls.prevBlendWeight = ls.currentBlendWeight;

        int oldIndex = ls.currentSubIndex;
        ls.currentSubIndex = pickRandomSubEntry(entry, entry.noRepeat ? oldIndex : -1);
        ls.lastSubIndex = ls.currentSubIndex;
        ls.subTimer = 0f;
        ls.finished = false;

        RandomSubEntry sub = entry.randomEntries.get(ls.currentSubIndex);
        ls.currentSource = sub.source;
        ls.currentLoop = sub.loop;
        ls.currentBlendWeight = resolveBlendWeight(entry, sub);
        ls.effectiveCrossfadeTime = cfg.crossfadeTime;
        ls.inTransition = cfg.crossfadeTime > 0.001f;
        ls.blendTimer = 0f;

        if ("fk".equals(sub.source) && sub.vmd != null) {
            String sp = resolveRuntimeVmdPath(sub.vmd);
            if (sp != null && !sp.isBlank()) {
                loadLayerVmd(ls, nowTick, pmx, sp, sub.loop);
            }
        }
    }

    // ==================== Layer Deactivation ====================

    private void startLayerDeactivation(LayerState ls, long nowTick, PmxSkelHandle pmx) {
        // Starts leaving the current state. With an exit clip and no instant switch, the layer
        // plays that clip in EXITING, and falls back to a plain fade if the clip fails to load.
        // Otherwise it fades over the state's crossfadeOut or the layer time. A zero fade is
        // deferred one frame for overlay-style layers, but ends at once for crossfade layers with
        // a default source.
        LayerConfig cfg = ls.config;
        StateEntry e = cfg.states.get(ls.currentState);
        boolean instantExit = e != null && e.instantSwitch;

        snapshotOverlayPose(ls);

        if (!instantExit && cfg.exitVmd != null) {
            ls.currentState = "__exiting__";
            ls.currentSource = "fk";
            ls.currentLoop = false;
            ls.finished = false;
            ls.transPhase = TransPhase.EXITING;
            loadLayerVmd(ls, nowTick, pmx, resolveVmdPath(cfg.exitVmd), false);
            if (ls.motionCtxPtr == 0L) {
                ls.fadingOut = true;
                ls.blendTimer = 0f;
                ls.inTransition = true;
                ls.effectiveCrossfadeTime = cfg.crossfadeTime;
                ls.transPhase = TransPhase.NONE;
            }
        } else {
            float cf = cfg.crossfadeTime;
            if (e != null) {
                if (e.instantSwitch) {
                    cf = 0f;
                } else if (e.crossfadeOut >= 0) {
                    cf = e.crossfadeOut;
                }
            }
            ls.fadingOut = true;
            ls.blendTimer = 0f;
            ls.effectiveCrossfadeTime = cf;
            ls.inTransition = cf > 0.001f;
            ls.transPhase = TransPhase.NONE;
            if (cf <= 0.001f) {
                if ("overlay".equals(cfg.blendMode) || "none".equals(cfg.defaultSource)) {
                    ls.pendingDeactivation = true;
                    ls.fadingOut = false;
                    ls.inTransition = false;
                } else {
                    ls.active = false;
                    ls.fadingOut = false;
                    ls.currentState = null;
                    ls.currentSource = cfg.defaultSource;
                }
            }
        }
    }

    /**
     * Clears finish, fade and pending flags so an active player override restarts cleanly on its
     * layer.
     */
    private void clearRuntimePlaybackDeactivation(LayerState ls) {
        if (ls == null) return;
        ls.finished = false;
        ls.fadingOut = false;
        ls.pendingDeactivation = false;
        ls.transPhase = TransPhase.NONE;
        ls.postFinishFromState = null;
    }

    /**
     * smoothstep of blendTimer over effectiveCrossfadeTime, inverted while fading out. For
     * example, 0.075 s into 0.15 s gives t = 0.5 and alpha 0.5, while t = 0.25 gives 0.15625. A
     * crossfade time of 0.001 or less gives a full step at once.
     */
    private float computeLayerAlpha(LayerState ls) {
        if (!ls.active && !ls.fadingOut) return 0f;
        float t = ls.effectiveCrossfadeTime > 0.001f ? (ls.blendTimer / ls.effectiveCrossfadeTime) : 1f;
        float curve = smoothstep(t);
        return ls.fadingOut ? (1f - curve) : curve;
    }

    /**
     * Interpolates the fk weight between the two sources during a transition. For example, a
     * previous mm source (0) and a current fk source at weight 0.8, at alpha 0.5, give 0.4.
     */
    private float computeCrossfadeFkFactor(LayerState ls, float alpha) {
        float targetFk = sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
        if (!ls.inTransition) return targetFk;
        float prevFk = sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
        return lerp(prevFk, targetFk, alpha);
    }

    /**
     * The state weight times the sub-entry weight, both clamped; for example, 0.8 × 0.5 gives 0.4.
     * A null entry counts as full weight.
     */
    private float resolveBlendWeight(StateEntry entry, RandomSubEntry randomSub) {
        float weight = entry != null ? clamp01(entry.blendWeight) : 1.0f;
        if (randomSub == null) {
            return weight;
        }
        return clamp01(weight * clamp01(randomSub.blendWeight));
    }

    /**
     * Only an fk source contributes, at its clamped weight. mm and none both give 0.
     */
    private static float sourceFkFactor(String source, float blendWeight) {
        if ("fk".equals(source)) {
            return clamp01(blendWeight);
        }
        return 0f;
    }

    /**
     * The body layer is the crossfade layer driven by BodyState. Context hips and fraction keys,
     * and the sleep rules, look only at it.
     */
    private static boolean isBodyCrossfadeLayer(LayerState ls) {
        return ls != null
                && ls.config != null
                && "crossfade".equals(ls.config.blendMode)
                && "BodyState".equals(ls.config.stateInput);
    }

    /**
     * Sleep transitions on the body layer are cut without interpolation and bypass debouncing.
     */
    private static boolean shouldDisableBodyDynamicInterpolation(LayerState ls, String fromState, String toState) {
        return isBodyCrossfadeLayer(ls) && ("sleep".equals(fromState) || "sleep".equals(toState));
    }

    /// Evaluate a VMD layer (FK cascade) and sample the internal morph buf.
    private boolean evaluateLayerVmd(LayerState ls, float deltaTime, long pmxPtr, long vmdPtr, PmxSkelHandle pmx) {
        // Samples the layer's clip into its bones buffer and then into its humanoid buffer. It
        // runs when the layer is on fk, or is still blending out of fk. Player playback first
        // syncs the clip to the override and then seeks to the requested frame without advancing
        // time. Other clips advance by dt × 30 frames, so dt = 1/60 moves 0.5 frames.
        if (!"fk".equals(ls.currentSource) && !("fk".equals(ls.prevSource) && ls.inTransition)) return false;
        if (ls.bonesPtr == 0 || pmxPtr == 0) return false;
        StateEntry entry = ls.config != null && ls.currentState != null ? ls.config.states.get(ls.currentState) : null;
        if (entry == null && !("fk".equals(ls.prevSource) && ls.inTransition)) return false;
        PlayerOverrideRequest playerOverride = null;
        if (isPlayerPlaybackEntry(entry)) {
            playerOverride = syncPlayerPlaybackLayer(ls, vmdPtr, pmx);
            if (playerOverride == null) return false;
        }
        if (ls.motionCtxPtr == 0) return false;
        float dtFrames = deltaTime * 30f;
        // A one-frame clip, or player-driven playback, does not advance on its own.
        if (playerOverride != null || ls.singleFramePoseHold) {
            dtFrames = 0f;
        }

        // The shared morph buffer belongs to one PMX. A different PMX destroys it and builds a new
        // one, and re-reads the morph count.
        if (sharedMorphBufPtr == 0 || morphBufBoundPmx != pmxPtr) {
            if (sharedMorphBufPtr != 0) DataFlowBridge.dfMorphBufferDestroy(sharedMorphBufPtr);
            sharedMorphBufPtr = DataFlowBridge.dfMorphBufferCreate(pmxPtr);
            morphBufBoundPmx = pmxPtr;
            morphCount = resolveMorphCount(pmxPtr);
        }

        // The bones are reset first, so bones the clip does not key return to the model's rest
        // pose rather than keeping the previous frame.
        DataFlowBridge.dfBonesReset(ls.bonesPtr, pmxPtr);
        DataFlowBridge.dfMotionCtxSetLoop(ls.motionCtxPtr, ls.currentLoop ? 1 : 0);
        if (playerOverride != null) {
            // The requested frame is clamped to 0..totalFrames-1; for example, a request of 150 on
            // a 120-frame clip seeks to 119.
            float targetFrame = Math.max(0f, playerOverride.frame());
            if (ls.totalFrames > 0) targetFrame = Math.min(targetFrame, ls.totalFrames - 1.0f);
            DataFlowBridge.dfMotionCtxSetFrame(ls.motionCtxPtr, targetFrame);
        } else if (ls.singleFramePoseHold) {
            // Keep the VMD frame at 0.
            DataFlowBridge.dfMotionCtxSetFrame(ls.motionCtxPtr, 0.0f);
        }
        DataFlowBridge.dfMotionEvaluate(ls.motionCtxPtr, dtFrames, ls.bonesPtr, sharedMorphBufPtr);

        // Must run right after evaluation, because the next layer overwrites the shared morph
        // buffer.
        captureLayerMorphSamples(ls);
        // Player playback runs the full update with motion; other VMD layers only recompute world transforms.
        if (playerOverride != null) {
            DataFlowBridge.dfBonesFullUpdateWithMotion(ls.motionCtxPtr, ls.bonesPtr, pmxPtr);
        } else {
            DataFlowBridge.dfBonesComputeWorld(ls.bonesPtr, pmxPtr);
        }
        if (playerOverride != null) {
            FrameBuffer.recordStage(
                    "AnimSM.vmdSampledRaw",
                    pmxPtr,
                    ls.bonesPtr,
                    ls.motionCtxPtr,
                    ls.vmdPtr,
                    DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr));
        }
        // The humanoid buffer is what the blend steps read, so it has to be refreshed after the
        // world transforms.
        DataFlowBridge.dfBonesExtractHumanoid(ls.bonesPtr, pmxPtr, ls.humanoidBufPtr);
        return true;
    }

    /**
     * Lists attachment clips: first the layers in execution order, then the expression requests
     * whose VMD is not already listed. An empty result is the shared immutable empty list.
     */
    private List<AttachmentMotionClip> collectAttachmentMotionClips(int[] layerIndices) {
        List<AttachmentMotionClip> clips = new ArrayList<>();
        if (layerStates != null && !layerStates.isEmpty()) {
            if (layerIndices != null && layerIndices.length > 0) {
                for (int index : layerIndices) {
                    appendAttachmentMotionClip(clips, index);
                }
            } else {
                for (int i = 0; i < layerStates.size(); i++) {
                    appendAttachmentMotionClip(clips, i);
                }
            }
        }
        appendAttachmentExpressionMotionClips(clips);
        return clips.isEmpty() ? List.of() : List.copyOf(clips);
    }

    /**
     * Adds one clip for a layer that is sampling a clip with a weight above 1e-4. The clip is
     * named after the layer, or "layerN" when the layer has no name, and its order is its position
     * in the list.
     */
    private void appendAttachmentMotionClip(List<AttachmentMotionClip> clips, int layerIndex) {
        if (clips == null || layerIndex < 0 || layerIndex >= layerStates.size()) {
            return;
        }
        LayerState ls = layerStates.get(layerIndex);
        if (!shouldExportAttachmentMotion(ls)) {
            return;
        }
        float weight = resolveAttachmentMotionWeight(ls);
        if (weight <= 1.0e-4f) {
            return;
        }
        String stateName = ls.config != null && ls.config.name != null && !ls.config.name.isBlank()
                ? ls.config.name
                : "layer" + layerIndex;
        clips.add(new AttachmentMotionClip(
                stateName,
                ls.loadedVmdPath,
                DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr),
                ls.currentLoop,
                weight,
                clips.size(),
                true
        ));
    }

    /**
     * Adds expression VMDs as clips not tied to a layer. A request whose path matches a clip
     * already listed does not add a second entry.
     */
    private void appendAttachmentExpressionMotionClips(List<AttachmentMotionClip> clips) {
        if (clips == null || !(outExprStack instanceof List<?> exprStack) || exprStack.isEmpty()) {
            return;
        }
        for (Object item : exprStack) {
            if (!(item instanceof ExpressionRequest request)) {
                continue;
            }
            if (request.vmdPath() == null || request.vmdPath().isBlank()) {
                continue;
            }
            float weight = clamp01(request.weight());
            if (weight <= 1.0e-4f) {
                continue;
            }
            int matchingIndex = findAttachmentMotionClipByPath(clips, request.vmdPath());
            if (matchingIndex >= 0) {
                AttachmentMotionClip current = clips.get(matchingIndex);
                clips.set(matchingIndex, new AttachmentMotionClip(
                        current.stateName,
                        current.vmdPath,
                        current.frame,
                        current.loop,
                        current.weight,
                        current.order,
                        current.fromLayer
                ));
                continue;
            }
            clips.add(new AttachmentMotionClip(
                    request.stateName(),
                    request.vmdPath(),
                    request.frame(),
                    request.loop(),
                    weight,
                    clips.size(),
                    false
            ));
        }
    }

    /**
     * Linear search by exact path. Blank or null paths never match.
     */
    private static int findAttachmentMotionClipByPath(List<AttachmentMotionClip> clips, String path) {
        if (clips == null || clips.isEmpty() || path == null || path.isBlank()) {
            return -1;
        }
        for (int i = 0; i < clips.size(); i++) {
            AttachmentMotionClip clip = clips.get(i);
            if (clip != null && path.equals(clip.vmdPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A layer exports only with a live clip and a path, and only while it is on fk and active,
     * transitioning or fading, or while it is still blending out of fk.
     */
    private boolean shouldExportAttachmentMotion(LayerState ls) {
        if (ls == null || ls.motionCtxPtr == 0 || ls.loadedVmdPath == null || ls.loadedVmdPath.isBlank()) {
            return false;
        }
        if ("fk".equals(ls.currentSource)) {
            return ls.active || ls.inTransition || ls.fadingOut;
        }
        if (ls.inTransition && "fk".equals(ls.prevSource)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same weights as the pose blend: the overlay contribution for overlay layers, and
     * the crossfade fk factor otherwise.
     */
    private float resolveAttachmentMotionWeight(LayerState ls) {
        if (ls == null) {
            return 0.0f;
        }
        float layerAlpha = computeLayerAlpha(ls);
        float currentContribution = computeCrossfadeFkFactor(ls, layerAlpha);
        boolean overlayLayer = "overlay".equals(ls.config != null ? ls.config.blendMode : "");
        if (overlayLayer) {
            float overlayAlpha = computeOverlayContributionAlpha(ls, layerAlpha,
                    "fk".equals(ls.currentSource) || (ls.inTransition && "fk".equals(ls.prevSource)));
            return overlayAlpha;
        }
        return currentContribution;
    }

    /**
     * Keeps only morphs whose magnitude is above 1e-4, with the current clip frame. Without a
     * morph buffer or motion context, the samples are cleared.
     */
    private void captureLayerMorphSamples(LayerState ls) {
        if (ls == null || sharedMorphBufPtr == 0 || morphCount <= 0 || ls.motionCtxPtr == 0) {
            if (ls != null) {
                ls.sampledMorphs = List.of();
                ls.sampledMorphFrame = 0.0f;
            }
            return;
        }
        List<MorphSample> samples = new java.util.ArrayList<>();
        for (int i = 0; i < morphCount; i++) {
            float weight = DataFlowBridge.dfMorphBufferGetWeight(sharedMorphBufPtr, i);
            if (Math.abs(weight) <= 1.0e-4f) {
                continue;
            }
            samples.add(new MorphSample(i, weight));
        }
        ls.sampledMorphs = List.copyOf(samples);
        ls.sampledMorphFrame = DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr);
    }

    /**
     * Looping clips, one-frame holds and player playback never finish. A 90-frame clip counts as
     * finished once its frame reaches 89.
     */
    private boolean checkVmdFinished(LayerState ls) {
        if (ls != null && ls.config != null && ls.currentState != null) {
            StateEntry entry = ls.config.states.get(ls.currentState);
            if (isPlayerPlaybackEntry(entry)) return false;
        }
        if (ls.motionCtxPtr == 0 || ls.currentLoop || ls.singleFramePoseHold) return false;
        float frame = DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr);
        return frame >= ls.totalFrames - 1;
    }

    // ── Layer application ──

    private void applyCrossfadeLayer(LayerState ls, long basePtr, float blend) {
        // The base is the buffer passed in, and execute passes the input pose. Each masked bone's
        // result therefore replaces whatever earlier layers wrote to that bone.
        blendToOutput(basePtr, ls.humanoidBufPtr, blend, ls.config.boneMask);
    }

    /**
     * Blends an overlay layer onto the current output within its mask. The layer pose itself mixes
     * the outgoing snapshot and the current clip by their shares. That pose is then slerped into
     * the output by the total alpha, and positions are lerped with the same split. Roles that are
     * inactive in the output take the layer pose outright.
     */
    private void applyOverlayLayer(LayerState ls, float blend, boolean currentIsFk) {
        DataFlowBridge.dfHumanoidBufferGetRotations(outputBufPtr, baseWorldRot, baseTposeRot, baseActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(outputBufPtr, basePos, baseValid, ROLE_COUNT);

        // Without a previous output, every reference role reads as inactive, and the
        // hemisphere-aware path is skipped.
        boolean hasRefPose = prevOutputBufPtr != 0;
        if (hasRefPose) {
            DataFlowBridge.dfHumanoidBufferGetRotations(prevOutputBufPtr, refWorldRot, refTposeRot, refActive, ROLE_COUNT);
            DataFlowBridge.dfHumanoidBufferGetPositions(prevOutputBufPtr, refPos, refValid, ROLE_COUNT);
        } else {
            Arrays.fill(refActive, 0);
            Arrays.fill(refValid, 0);
        }

        // For example, at transition alpha 0.25 with both sides fk at weight 1: current = 0.25,
        // previous = 0.75, total = 1, fkShare = 0.25, and the base keeps weight 0.
        float currentAlpha = currentIsFk ? blend * sourceFkFactor(ls.currentSource, ls.currentBlendWeight) : 0.0f;
        float previousAlpha = 0.0f;
        if (ls.fadingOut) {
            if (currentAlpha <= 0.001f && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.currentSource)) {
                previousAlpha = blend * sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
            }
        } else if (ls.inTransition && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.prevSource)) {
            previousAlpha = (1.0f - blend) * sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
        }

        float totalAlpha = clamp01(previousAlpha + currentAlpha);
        if (totalAlpha <= 0.001f) return;

        if (previousAlpha > 0.001f) {
            DataFlowBridge.dfHumanoidBufferGetRotations(ls.prevHumanoidBufPtr, prevWorldRot, prevTposeRot, prevActive, ROLE_COUNT);
            DataFlowBridge.dfHumanoidBufferGetPositions(ls.prevHumanoidBufPtr, prevPos, prevValid, ROLE_COUNT);
        } else {
            Arrays.fill(prevActive, 0);
            Arrays.fill(prevValid, 0);
        }

        if (currentAlpha > 0.001f) {
            DataFlowBridge.dfHumanoidBufferGetRotations(ls.humanoidBufPtr, fkWorldRot, fkTposeRot, fkActive, ROLE_COUNT);
            DataFlowBridge.dfHumanoidBufferGetPositions(ls.humanoidBufPtr, fkPos, fkValid, ROLE_COUNT);
            // Only current clip rotations are converted here; the previous buffer was converted
            // when snapshotOverlayPose stored it.
            convertHumanoidWorldToLocal(fkWorldRot, fkActive);
        } else {
            Arrays.fill(fkActive, 0);
            Arrays.fill(fkValid, 0);
        }

        boolean[] mask = ls.config.boneMask;
        float baseWeight = 1.0f - totalAlpha;
        // fkShare is the current clip's part of the layer's total contribution. It is 0 when only
        // the snapshot contributes.
        float fkShare = (currentAlpha > 0.001f && totalAlpha > 0.001f) ? clamp01(currentAlpha / totalAlpha) : 0.0f;

        for (int bone = 0; bone < ROLE_COUNT; bone++) {
            if (mask != null && !mask[bone]) continue;

            int idx4 = bone << 2;
            int idx3 = bone * 3;

            boolean hasPrev = prevActive[bone] != 0;
            boolean hasFk = fkActive[bone] != 0;
            if (!hasPrev && !hasFk) continue;

            float layerRotW, layerRotX, layerRotY, layerRotZ;
            float layerPosX, layerPosY, layerPosZ;

            // The blended layer rotation is written back into prevWorldRot at this role's slot,
            // which is read only for this role.
            if (hasPrev && hasFk) {
                slerp(prevWorldRot[idx4], prevWorldRot[idx4 + 1], prevWorldRot[idx4 + 2], prevWorldRot[idx4 + 3],
                        fkWorldRot[idx4], fkWorldRot[idx4 + 1], fkWorldRot[idx4 + 2], fkWorldRot[idx4 + 3],
                        fkShare, prevWorldRot, idx4);
                layerRotW = prevWorldRot[idx4];
                layerRotX = prevWorldRot[idx4 + 1];
                layerRotY = prevWorldRot[idx4 + 2];
                layerRotZ = prevWorldRot[idx4 + 3];

                layerPosX = prevPos[idx3] * (1.0f - fkShare) + fkPos[idx3] * fkShare;
                layerPosY = prevPos[idx3 + 1] * (1.0f - fkShare) + fkPos[idx3 + 1] * fkShare;
                layerPosZ = prevPos[idx3 + 2] * (1.0f - fkShare) + fkPos[idx3 + 2] * fkShare;
            } else if (hasFk) {
                layerRotW = fkWorldRot[idx4];
                layerRotX = fkWorldRot[idx4 + 1];
                layerRotY = fkWorldRot[idx4 + 2];
                layerRotZ = fkWorldRot[idx4 + 3];
                layerPosX = fkPos[idx3];
                layerPosY = fkPos[idx3 + 1];
                layerPosZ = fkPos[idx3 + 2];
            } else {
                layerRotW = prevWorldRot[idx4];
                layerRotX = prevWorldRot[idx4 + 1];
                layerRotY = prevWorldRot[idx4 + 2];
                layerRotZ = prevWorldRot[idx4 + 3];
                layerPosX = prevPos[idx3];
                layerPosY = prevPos[idx3 + 1];
                layerPosZ = prevPos[idx3 + 2];
            }

            if (baseActive[bone] != 0) {
                float baseRotW = baseWorldRot[idx4];
                float baseRotX = baseWorldRot[idx4 + 1];
                float baseRotY = baseWorldRot[idx4 + 2];
                float baseRotZ = baseWorldRot[idx4 + 3];

                // Both base and layer rotations are flipped onto last frame's hemisphere before
                // the no-flip slerp. The blend then follows the same arc every frame instead of
                // jumping when the shortest path changes sides.
                if (hasRefPose && refActive[bone] != 0) {
                    float refRotW = refWorldRot[idx4];
                    float refRotX = refWorldRot[idx4 + 1];
                    float refRotY = refWorldRot[idx4 + 2];
                    float refRotZ = refWorldRot[idx4 + 3];
                    if (quatDot(baseRotW, baseRotX, baseRotY, baseRotZ, refRotW, refRotX, refRotY, refRotZ) < 0.0f) {
                        baseRotW = -baseRotW;
                        baseRotX = -baseRotX;
                        baseRotY = -baseRotY;
                        baseRotZ = -baseRotZ;
                    }
                    if (quatDot(layerRotW, layerRotX, layerRotY, layerRotZ, refRotW, refRotX, refRotY, refRotZ) < 0.0f) {
                        layerRotW = -layerRotW;
                        layerRotX = -layerRotX;
                        layerRotY = -layerRotY;
                        layerRotZ = -layerRotZ;
                    }
                    slerpNoFlip(baseRotW, baseRotX, baseRotY, baseRotZ,
                            layerRotW, layerRotX, layerRotY, layerRotZ,
                            totalAlpha, baseWorldRot, idx4);
                } else {
                    slerp(baseRotW, baseRotX, baseRotY, baseRotZ,
                            layerRotW, layerRotX, layerRotY, layerRotZ,
                            totalAlpha, baseWorldRot, idx4);
                }
                float blendedPosX = basePos[idx3] * baseWeight + layerPosX * totalAlpha;
                float blendedPosY = basePos[idx3 + 1] * baseWeight + layerPosY * totalAlpha;
                float blendedPosZ = basePos[idx3 + 2] * baseWeight + layerPosZ * totalAlpha;

                DataFlowBridge.dfHumanoidBufferSetTransform(
                        outputBufPtr,
                        bone,
                        baseWorldRot[idx4], baseWorldRot[idx4 + 1], baseWorldRot[idx4 + 2], baseWorldRot[idx4 + 3],
                        blendedPosX, blendedPosY, blendedPosZ,
                        1);
            } else {
                // A role that is missing in the output is written straight from the layer and
                // marked active.
                DataFlowBridge.dfHumanoidBufferSetTransform(
                        outputBufPtr,
                        bone,
                        layerRotW, layerRotX, layerRotY, layerRotZ,
                        layerPosX, layerPosY, layerPosZ,
                        1);
            }
        }
    }

    // Returns the alpha that layer `ls` contributed to the overlay blend this frame.
    private float computeOverlayContributionAlpha(LayerState ls, float layerAlpha, boolean currentIsFk) {
        // The alpha this layer adds to the overlay blend, computed the same way as in
        // applyOverlayLayer. While fading, the layer alpha already falls, so the snapshot side is
        // used only when the current side adds nothing.
        float currentAlpha = currentIsFk ? layerAlpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight) : 0.0f;
        if (ls.fadingOut) {
            if (currentAlpha > 0.001f) return currentAlpha;
            if (ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.currentSource)) {
                return layerAlpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
            }
            return 0f;
        }
        float previousAlpha = 0f;
        if (ls.inTransition && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.prevSource)) {
            previousAlpha = (1.0f - layerAlpha) * sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
        }
        return clamp01(currentAlpha + previousAlpha);
    }

    // ── Blending ──

    private void blendToOutput(long aPtr, long bPtr, float blend, boolean[] mask) {
        // Slerps base rotations toward the layer rotations by blend, and lerps positions; for
        // example, blend 0.25 takes a quarter of the layer position. A role present on only one
        // side is copied from that side. Every written role is marked active in the output.
        DataFlowBridge.dfHumanoidBufferGetRotations(aPtr, baseWorldRot, baseTposeRot, baseActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(aPtr, basePos, baseValid, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetRotations(bPtr, fkWorldRot, fkTposeRot, fkActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(bPtr, fkPos, fkValid, ROLE_COUNT);
        convertHumanoidWorldToLocal(fkWorldRot, fkActive);
        float inv = 1.0f - blend;
        for (int bone = 0; bone < ROLE_COUNT; bone++) {
            if (mask != null && !mask[bone]) continue;
            boolean a = baseActive[bone] != 0;
            boolean b = fkActive[bone] != 0;
            if (!a && !b) continue;
            float rotW, rotX, rotY, rotZ;
            float posX, posY, posZ;
            int idx4 = bone << 2;
            int idx3 = bone * 3;
            if (a && b) {
                slerp(baseWorldRot[idx4], baseWorldRot[idx4 + 1], baseWorldRot[idx4 + 2], baseWorldRot[idx4 + 3],
                        fkWorldRot[idx4], fkWorldRot[idx4 + 1], fkWorldRot[idx4 + 2], fkWorldRot[idx4 + 3],
                        blend, baseWorldRot, idx4);
                rotW = baseWorldRot[idx4];
                rotX = baseWorldRot[idx4 + 1];
                rotY = baseWorldRot[idx4 + 2];
                rotZ = baseWorldRot[idx4 + 3];
                posX = basePos[idx3] * inv + fkPos[idx3] * blend;
                posY = basePos[idx3 + 1] * inv + fkPos[idx3 + 1] * blend;
                posZ = basePos[idx3 + 2] * inv + fkPos[idx3 + 2] * blend;
            } else if (b) {
                rotW = fkWorldRot[idx4];
                rotX = fkWorldRot[idx4 + 1];
                rotY = fkWorldRot[idx4 + 2];
                rotZ = fkWorldRot[idx4 + 3];
                posX = fkPos[idx3];
                posY = fkPos[idx3 + 1];
                posZ = fkPos[idx3 + 2];
            } else {
                rotW = baseWorldRot[idx4];
                rotX = baseWorldRot[idx4 + 1];
                rotY = baseWorldRot[idx4 + 2];
                rotZ = baseWorldRot[idx4 + 3];
                posX = basePos[idx3];
                posY = basePos[idx3 + 1];
                posZ = basePos[idx3 + 2];
            }
            DataFlowBridge.dfHumanoidBufferSetTransform(
                    outputBufPtr,
                    bone,
                    rotW, rotX, rotY, rotZ,
                    posX, posY, posZ,
                    1);
        }
    }

    /**
     * Clones per-layer bone and humanoid buffers, plus the shared output, previous-output and
     * residual buffers, from the input whenever an input pointer differs from the last one. Each
     * owned clone is destroyed before it is replaced. A zero input pointer never triggers a
     * rebuild, so existing clones are kept.
     */
    private void ensureBuffers(long bonesPtr, long humanoidPtr) {
        boolean bonesChanged = bonesPtr != 0 && lastInputBonesPtr != bonesPtr;
        boolean humanoidChanged = humanoidPtr != 0 && lastInputHumanoidPtr != humanoidPtr;

        if (bonesChanged) {
            for (LayerState ls : layerStates) {
                if (ls.bonesPtr != 0) {
                    DataFlowBridge.dfBoneBufferDestroy(ls.bonesPtr);
                }
                ls.bonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
                if (ls.prevBonesPtr != 0) {
                    DataFlowBridge.dfBoneBufferDestroy(ls.prevBonesPtr);
                }
                ls.prevBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            }
            if (playerLayerState.bonesPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(playerLayerState.bonesPtr);
            }
            playerLayerState.bonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            if (playerLayerState.prevBonesPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(playerLayerState.prevBonesPtr);
            }
            playerLayerState.prevBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            if (residualPmxBufPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(residualPmxBufPtr);
            }
            residualPmxBufPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            // All PMX-sized arrays are reallocated together from the new bone count, so they
            // always agree with pmxBoneCount.
            pmxBoneCount = DataFlowBridge.dfBoneBufferCount(bonesPtr);
            basePmxLocalRot = new float[pmxBoneCount * 4];
            basePmxLocalPos = new float[pmxBoneCount * 3];
            layerPmxLocalRot = new float[pmxBoneCount * 4];
            layerPmxLocalPos = new float[pmxBoneCount * 3];
            layerPmxWorldRot = new float[pmxBoneCount * 4];
            layerPmxWorldPos = new float[pmxBoneCount * 3];
            prevLayerPmxLocalRot = new float[pmxBoneCount * 4];
            prevLayerPmxLocalPos = new float[pmxBoneCount * 3];
            residualPmxLocalRot = new float[pmxBoneCount * 4];
            residualPmxLocalPos = new float[pmxBoneCount * 3];
            provenancePmxParentIndices = new int[pmxBoneCount];
            provenanceWorldRotState = new byte[pmxBoneCount];
            lastInputBonesPtr = bonesPtr;
        }

        if (humanoidChanged) {
            for (LayerState ls : layerStates) {
                if (ls.humanoidBufPtr != 0) {
                    DataFlowBridge.dfHumanoidBufferDestroy(ls.humanoidBufPtr);
                }
                ls.humanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
                if (ls.prevHumanoidBufPtr != 0) {
                    DataFlowBridge.dfHumanoidBufferDestroy(ls.prevHumanoidBufPtr);
                }
                ls.prevHumanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            }
            if (playerLayerState.humanoidBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.humanoidBufPtr);
            }
            playerLayerState.humanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            if (playerLayerState.prevHumanoidBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.prevHumanoidBufPtr);
            }
            playerLayerState.prevHumanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            if (outputBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(outputBufPtr);
            }
            outputBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            if (prevOutputBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(prevOutputBufPtr);
            }
            prevOutputBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            lastInputHumanoidPtr = humanoidPtr;
        }
    }

    /**
     * Writes every active role of the source into the target, after clearing the target's active
     * flags. It uses the fk scratch arrays, so any fk values read before this call are lost.
     */
    private void copyHumanoidBuffer(long targetPtr, long sourcePtr) {
        DataFlowBridge.dfHumanoidBufferClearActive(targetPtr);
        DataFlowBridge.dfHumanoidBufferGetRotations(sourcePtr, fkWorldRot, fkTposeRot, fkActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(sourcePtr, fkPos, fkValid, ROLE_COUNT);
        for (int bi = 0; bi < ROLE_COUNT; bi++) {
            if (fkActive[bi] == 0) {
                continue;
            }
            int ri = bi * 4;
            int pi = bi * 3;
            DataFlowBridge.dfHumanoidBufferSetTransform(targetPtr, bi,
                    fkWorldRot[ri], fkWorldRot[ri + 1], fkWorldRot[ri + 2], fkWorldRot[ri + 3],
                    fkPos[pi], fkPos[pi + 1], fkPos[pi + 2], 1);
        }
    }

    /**
     * Stores the layer's current pose as its outgoing pose, as local rotations, together with its
     * sampled clip identity and morphs. It does nothing unless the layer is an overlay layer that
     * is on fk or blending out of fk.
     */
    private void snapshotOverlayPose(LayerState ls) {
        if (ls == null || ls.config == null || !"overlay".equals(ls.config.blendMode)) {
            return;
        }
        if (ls.humanoidBufPtr == 0 || ls.prevHumanoidBufPtr == 0) {
            return;
        }
        if (!"fk".equals(ls.currentSource) && !(ls.inTransition && "fk".equals(ls.prevSource))) {
            return;
        }
        if (ls.bonesPtr != 0 && ls.prevBonesPtr != 0) {
            DataFlowBridge.dfBoneBufferCopyLocals(ls.prevBonesPtr, ls.bonesPtr);
        }
        copyHumanoidBufferWorldToLocal(ls.prevHumanoidBufPtr, ls.humanoidBufPtr);
        ls.prevSampledStateName = ls.currentState;
        ls.prevSampledVmdPath = ls.loadedVmdPath;
        ls.prevSampledLoop = ls.currentLoop;
        ls.prevSampledPriority = resolveStatePriority(ls);
        ls.prevSampledMorphs = ls.sampledMorphs != null ? List.copyOf(ls.sampledMorphs) : List.of();
        ls.prevSampledMorphFrame = ls.sampledMorphFrame;
    }

    /**
     * Takes the fourth entry of the PMX info array as the morph count, and 0 when the array is
     * missing or shorter than four entries.
     */
    private static int resolveMorphCount(long pmxPtr) {
        if (pmxPtr == 0) {
            return 0;
        }
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        return info != null && info.length > 3 ? info[3] : 0;
    }

    /**
     * Like copyHumanoidBuffer, but with the root rotation removed from each active role before it
     * is written.
     */
    private void copyHumanoidBufferWorldToLocal(long targetPtr, long sourcePtr) {
        DataFlowBridge.dfHumanoidBufferClearActive(targetPtr);
        DataFlowBridge.dfHumanoidBufferGetRotations(sourcePtr, fkWorldRot, fkTposeRot, fkActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(sourcePtr, fkPos, fkValid, ROLE_COUNT);
        convertHumanoidWorldToLocal(fkWorldRot, fkActive);
        for (int bi = 0; bi < ROLE_COUNT; bi++) {
            if (fkActive[bi] == 0) {
                continue;
            }
            int ri = bi * 4;
            int pi = bi * 3;
            DataFlowBridge.dfHumanoidBufferSetTransform(targetPtr, bi,
                    fkWorldRot[ri], fkWorldRot[ri + 1], fkWorldRot[ri + 2], fkWorldRot[ri + 3],
                    fkPos[pi], fkPos[pi + 1], fkPos[pi + 2], 1);
        }
    }

    /**
     * Left-multiplies each active rotation by the conjugate of the root rotation (x, y and z
     * negated, w kept), then renormalizes. With an identity root, the rotations come out
     * unchanged.
     */
    private void convertHumanoidWorldToLocal(float[] rot, int[] active) {
        float cx = -currentRootRotX;
        float cy = -currentRootRotY;
        float cz = -currentRootRotZ;
        float cw = currentRootRotW;

        for (int bi = 0; bi < ROLE_COUNT; bi++) {
            if (active[bi] == 0) {
                continue;
            }
            int ri = bi * 4;
            quatMul(cx, cy, cz, cw, rot[ri], rot[ri + 1], rot[ri + 2], rot[ri + 3], rot, ri);
            normalizeQuat(rot, ri);
        }
    }

    /**
     * Build the PMX residual output: starts from the base PMX local pose and,
     * for each included layer in execution order, blends in the bones whose
     * local pose differs from the base. If nothing changed, the base skeleton
     * is published unchanged.
     */
    private void buildResidualPmxOutput(PmxSkelHandle basePmxSkel,
                                        long basePmxBonesPtr,
                                        long basePmxSkelPtr,
                                        boolean[] includeLayerResidual,
                                        float[] layerWeights,
                                        int[] layerExecutionOrder) {
        // Builds the residual PMX skeleton. It starts from the base pose's local transforms and
        // visits the animated layers in execution order. Each layer blends, at its contribution
        // weight, the bones where its local pose differs from the base. Only when a bone changed
        // are the locals written back and world transforms recomputed.
        outResidualPmxSkel = basePmxSkel;
        outResidualBoneMask = null;
        if (basePmxSkel == null || !basePmxSkel.isValid() || residualPmxBufPtr == 0
                || basePmxBonesPtr == 0 || pmxBoneCount <= 0) {
            return;
        }
        if (includeLayerResidual == null || layerWeights == null) {
            return;
        }
        // 先把原模型的姿势存了
        DataFlowBridge.dfBoneBufferCopyLocals(residualPmxBufPtr, basePmxBonesPtr);
        // The base locals are kept in two copies: one stays fixed as the comparison reference, and
        // the residual copy accumulates the blends.
        DataFlowBridge.dfBoneBufferCopyLocalRotations(basePmxBonesPtr, basePmxLocalRot, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(basePmxBonesPtr, basePmxLocalPos, pmxBoneCount);
        System.arraycopy(basePmxLocalRot, 0, residualPmxLocalRot, 0, basePmxLocalRot.length);
        System.arraycopy(basePmxLocalPos, 0, residualPmxLocalPos, 0, basePmxLocalPos.length);

        // ── 遍历姿势 ────────────────────────────────────────────────
        boolean changed = false;
        // Bounded by the shortest of the layer list and both arrays, so a mismatched array length
        // cannot index past its end.
        int safeLayerCount = Math.min(layerStates.size(), Math.min(includeLayerResidual.length, layerWeights.length));
        int iterationCount = layerExecutionOrder != null
                ? Math.min(layerExecutionOrder.length, safeLayerCount)
                : safeLayerCount;
        for (int orderIndex = 0; orderIndex < iterationCount; orderIndex++) {
            int layerIndex = layerExecutionOrder != null ? layerExecutionOrder[orderIndex] : orderIndex;
            if (!includeLayerResidual[layerIndex]) {
                continue;
            }
            LayerState layer = layerStates.get(layerIndex);
            if (layer.bonesPtr == 0 || !loadResidualLayerPose(layer)) {
                continue;
            }
            changed |= blendResidualLayer(layerWeights[layerIndex]);
        }
        if (!changed) {
            return;
        }
        // 写回残差骨骼缓冲
        for (int boneIndex = 0; boneIndex < pmxBoneCount; boneIndex++) {
            // Every bone is rewritten, including unchanged ones, which still hold the base values
            // copied at the start.
            int rotIndex = boneIndex * 4;
            int posIndex = boneIndex * 3;
            DataFlowBridge.dfBoneBufferSetLocalRotation(residualPmxBufPtr, boneIndex,
                    residualPmxLocalRot[rotIndex], residualPmxLocalRot[rotIndex + 1],
                    residualPmxLocalRot[rotIndex + 2], residualPmxLocalRot[rotIndex + 3]);
            DataFlowBridge.dfBoneBufferSetLocalPosition(residualPmxBufPtr, boneIndex,
                    residualPmxLocalPos[posIndex], residualPmxLocalPos[posIndex + 1], residualPmxLocalPos[posIndex + 2]);
        }
        DataFlowBridge.dfBonesComputeWorld(residualPmxBufPtr, basePmxSkelPtr);
        outResidualPmxSkel = new PmxSkelHandle(basePmxSkelPtr, residualPmxBufPtr);
    }

    /**
     * Blends the layer's locals into the residual only for bones that differ from the base. For
     * example, at weight 0.6 a position of 0 in the residual and 1 in the layer becomes 0.6.
     * Weights of 0.001 or less change nothing.
     */
    private boolean blendResidualLayer(float layerWeight) {
        float clampedWeight = clamp01(layerWeight);
        if (clampedWeight <= 0.001f) {
            return false;
        }
        float residualWeight = 1f - clampedWeight;
        boolean changed = false;
        for (int boneIndex = 0; boneIndex < pmxBoneCount; boneIndex++) {
            int rotIndex = boneIndex * 4;
            int posIndex = boneIndex * 3;
            // The test is against the base, not against the running residual. A layer bone that
            // equals the base leaves earlier layers' blends on that bone untouched.
            if (!hasResidualDelta(rotIndex, posIndex)) {
                continue;
            }
            slerp(residualPmxLocalRot[rotIndex], residualPmxLocalRot[rotIndex + 1],
                  residualPmxLocalRot[rotIndex + 2], residualPmxLocalRot[rotIndex + 3],
                  layerPmxLocalRot[rotIndex], layerPmxLocalRot[rotIndex + 1],
                  layerPmxLocalRot[rotIndex + 2], layerPmxLocalRot[rotIndex + 3],
                  clampedWeight, residualPmxLocalRot, rotIndex);
            residualPmxLocalPos[posIndex] = residualPmxLocalPos[posIndex] * residualWeight + layerPmxLocalPos[posIndex] * clampedWeight;
            residualPmxLocalPos[posIndex + 1] = residualPmxLocalPos[posIndex + 1] * residualWeight + layerPmxLocalPos[posIndex + 1] * clampedWeight;
            residualPmxLocalPos[posIndex + 2] = residualPmxLocalPos[posIndex + 2] * residualWeight + layerPmxLocalPos[posIndex + 2] * clampedWeight;
            changed = true;
        }
        return changed;
    }

    /**
     * Loads the layer's PMX locals into the layer arrays. Overlay layers with a stored previous
     * pose mix it with the current one by the same shares as the humanoid overlay. The method
     * returns false when there is nothing to load.
     */
    private boolean loadResidualLayerPose(LayerState layer) {
        if (layer == null || layer.bonesPtr == 0) {
            return false;
        }
        boolean hasCurrent = true;
        boolean hasPrev = false;
        float currentWeight = 1f;
        if (layer.config != null && "overlay".equals(layer.config.blendMode) && layer.prevBonesPtr != 0) {
            float alpha = computeLayerAlpha(layer);
            float currentUnit = "fk".equals(layer.currentSource) && layer.motionCtxPtr != 0
                    ? alpha * sourceFkFactor(layer.currentSource, layer.currentBlendWeight) : 0f;
            float prevUnit = 0f;
            if (layer.fadingOut) {
                if (currentUnit <= 0.001f && "fk".equals(layer.currentSource)) {
                    prevUnit = alpha * sourceFkFactor(layer.currentSource, layer.currentBlendWeight);
                }
            } else if (layer.inTransition && "fk".equals(layer.prevSource)) {
                prevUnit = (1f - alpha) * sourceFkFactor(layer.prevSource, layer.prevBlendWeight);
            }
            float total = clamp01(prevUnit + currentUnit);
            hasCurrent = currentUnit > 0.001f;
            hasPrev = prevUnit > 0.001f;
            currentWeight = hasCurrent && total > 0.001f ? clamp01(currentUnit / total) : 0f;
        }
        if (hasCurrent) {
            DataFlowBridge.dfBoneBufferCopyLocalRotations(layer.bonesPtr, layerPmxLocalRot, pmxBoneCount);
            DataFlowBridge.dfBoneBufferCopyLocalPositions(layer.bonesPtr, layerPmxLocalPos, pmxBoneCount);
        }
        if (!hasPrev) {
            return hasCurrent;
        }
        DataFlowBridge.dfBoneBufferCopyLocalRotations(layer.prevBonesPtr, prevLayerPmxLocalRot, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(layer.prevBonesPtr, prevLayerPmxLocalPos, pmxBoneCount);
        if (!hasCurrent) {
            System.arraycopy(prevLayerPmxLocalRot, 0, layerPmxLocalRot, 0, prevLayerPmxLocalRot.length);
            System.arraycopy(prevLayerPmxLocalPos, 0, layerPmxLocalPos, 0, prevLayerPmxLocalPos.length);
            return true;
        }
        for (int boneIndex = 0; boneIndex < pmxBoneCount; boneIndex++) {
            int rotIndex = boneIndex * 4;
            int posIndex = boneIndex * 3;
            slerp(prevLayerPmxLocalRot[rotIndex], prevLayerPmxLocalRot[rotIndex + 1],
                  prevLayerPmxLocalRot[rotIndex + 2], prevLayerPmxLocalRot[rotIndex + 3],
                  layerPmxLocalRot[rotIndex], layerPmxLocalRot[rotIndex + 1],
                  layerPmxLocalRot[rotIndex + 2], layerPmxLocalRot[rotIndex + 3],
                  currentWeight, layerPmxLocalRot, rotIndex);
            layerPmxLocalPos[posIndex] = prevLayerPmxLocalPos[posIndex] * (1f - currentWeight) + layerPmxLocalPos[posIndex] * currentWeight;
            layerPmxLocalPos[posIndex + 1] = prevLayerPmxLocalPos[posIndex + 1] * (1f - currentWeight) + layerPmxLocalPos[posIndex + 1] * currentWeight;
            layerPmxLocalPos[posIndex + 2] = prevLayerPmxLocalPos[posIndex + 2] * (1f - currentWeight) + layerPmxLocalPos[posIndex + 2] * currentWeight;
        }
        return true;
    }

    /**
     * A bone differs when 1 - |dot| exceeds 1e-4, where the absolute value makes q and -q count as
     * equal. It also differs when the position moved by more than 1e-4, which is a squared
     * distance over 1e-8.
     */
    private boolean hasResidualDelta(int rotIndex, int posIndex) {
        float dot = basePmxLocalRot[rotIndex] * layerPmxLocalRot[rotIndex]
                + basePmxLocalRot[rotIndex + 1] * layerPmxLocalRot[rotIndex + 1]
                + basePmxLocalRot[rotIndex + 2] * layerPmxLocalRot[rotIndex + 2]
                + basePmxLocalRot[rotIndex + 3] * layerPmxLocalRot[rotIndex + 3];
        if (1f - Math.min(Math.abs(dot), 1f) > 0.0001f) {
            return true;
        }
        float dx = layerPmxLocalPos[posIndex] - basePmxLocalPos[posIndex];
        float dy = layerPmxLocalPos[posIndex + 1] - basePmxLocalPos[posIndex + 1];
        float dz = layerPmxLocalPos[posIndex + 2] - basePmxLocalPos[posIndex + 2];
        return dx * dx + dy * dy + dz * dz > 1e-8f;
    }

    /**
     * A new path destroys the old clip first and loads the new one; the motion context is created
     * against the PMX pointer from pmxSkel. The same path, or a null path, rewinds the loaded clip
     * to frame 0. A failed load leaves the layer with no clip and loadedVmdPath null, so the next
     * call tries again.
     */
    private void loadLayerVmd(LayerState l, long pmxPtr, PmxSkelHandle pmxSkel, String vmdPath, boolean loop) {
        if (vmdPath != null && !vmdPath.equals(l.loadedVmdPath)) {
            destroyLayerVmd(l);
            if (pmxSkel == null || !pmxSkel.isValid() || pmxPtr == 0) {
                return;
            }

            long parsedPmxPtr = pmxSkel.getPmxPtr();

            l.vmdPtr = DataFlowBridge.dfVmdLoadFile(pmxPtr, vmdPath);
            if (l.vmdPtr != 0) {
                l.motionCtxPtr = DataFlowBridge.dfMotionCtxCreate(parsedPmxPtr, l.vmdPtr);
                if (l.motionCtxPtr != 0) {
                    l.totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(l.motionCtxPtr);
                    DataFlowBridge.dfMotionCtxSetLoop(l.motionCtxPtr, loop ? 1 : 0);
                    l.singleFramePoseHold = l.totalFrames <= 1;
                    l.loadedVmdPath = vmdPath;
                    l.finished = false;
                }
            }
            return;
        }

        // Same clip (or no path): restart the already loaded motion
        if (l.motionCtxPtr != 0) {
            // Rewinding here is what makes re-entering a state with the same clip start over.
            DataFlowBridge.dfMotionCtxSetFrame(l.motionCtxPtr, 0.0f);
            DataFlowBridge.dfMotionCtxSetLoop(l.motionCtxPtr, loop ? 1 : 0);
            l.singleFramePoseHold = l.totalFrames <= 1;
            l.finished = false;
        }
    }

    /**
     * Sorts layer indices by their current state's priority, ascending, with ties kept in index
     * order. Layers without a state sort first. For example, layer 0 with no state, layer 1 at
     * priority 15 and layer 2 at 0 give the order 0, 2, 1, so higher priorities blend last.
     */
    private int[] buildLayerExecutionOrder() {
        Integer[] indices = new Integer[layerStates.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        Arrays.sort(indices, Comparator.comparingInt(this::resolveLayerExecutionPriority)
                .thenComparingInt(Integer::intValue));
        int[] order = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            order[i] = indices[i];
        }
        return order;
    }

    /**
     * Missing layers, stateless layers and unknown states all give MIN_VALUE.
     */
    private int resolveLayerExecutionPriority(int layerIndex) {
        if (layerIndex < 0 || layerIndex >= layerStates.size()) {
            return Integer.MIN_VALUE;
        }
        LayerState layer = layerStates.get(layerIndex);
        if (layer == null || layer.config == null || layer.currentState == null || layer.currentState.isBlank()) {
            return Integer.MIN_VALUE;
        }
        StateEntry entry = layer.config.states.get(layer.currentState);
        return entry != null ? entry.priority : Integer.MIN_VALUE;
    }

    /**
     * Frees the clip's native objects and clears every field that describes the clip, including
     * the finish flag.
     */
    private void destroyLayerVmd(LayerState l) {
        if (l.motionCtxPtr != 0) {
            DataFlowBridge.dfMotionCtxDestroy(l.motionCtxPtr);
            l.motionCtxPtr = 0;
        }
        if (l.vmdPtr != 0) {
            DataFlowBridge.dfVmdDestroy(l.vmdPtr);
            l.vmdPtr = 0;
        }
        l.loadedVmdPath = null;
        l.totalFrames = 0;
        l.singleFramePoseHold = false;
        l.finished = false;
    }

    /** Reloads the VMD cache of every layer and of the player layer; returns how many were reloaded. */
    public int reloadAllLayerVmdCaches(long pmxPtr, PmxSkelHandle pmxSkel) {
        // Reloads clips from disk, for example after files changed. The result counts the layers,
        // player layer included, that end up with a live motion context.
        int reloaded = 0;
        if (layerStates != null) {
            for (LayerState layer : layerStates) {
                if (reloadLayerVmdCache(layer, pmxPtr, pmxSkel)) {
                    reloaded++;
                }
            }
        }
        if (reloadLayerVmdCache(playerLayerState, pmxPtr, pmxSkel)) {
            reloaded++;
        }
        return reloaded;
    }

    // Reloads the layer's motion and restores the frame it was at before the reload.
    private boolean reloadLayerVmdCache(LayerState state, long skelPtr, PmxSkelHandle handle) {
        // Remembers the playing frame, reloads the same path (or the path derived from the layer
        // state), and seeks back to that frame, clamped to the new clip's length. A layer that had
        // no context before starts at frame 0.
        if (state == null) return false;
        String loadedVmdPath = state.loadedVmdPath;
        int hadCtx = state.motionCtxPtr != 0L ? 1 : 0;
        float savedFrame = 0f;
        if (hadCtx != 0) {
            savedFrame = DataFlowBridge.dfMotionCtxGetFrame(state.motionCtxPtr);
        }
        if (loadedVmdPath == null || loadedVmdPath.isEmpty()) {
            loadedVmdPath = resolveLayerReloadPath(state);
        }
        destroyLayerVmd(state);
        if (loadedVmdPath == null || loadedVmdPath.isEmpty() || handle == null || !handle.isValid() || skelPtr == 0) {
            return false;
        }
        loadLayerVmd(state, skelPtr, handle, loadedVmdPath, state.currentLoop);
        if (hadCtx != 0 && state.motionCtxPtr != 0L) {
            float frame = Math.max(0f, savedFrame);
            if (state.totalFrames > 0) {
                frame = Math.min(frame, state.totalFrames - 1f);
            }
            DataFlowBridge.dfMotionCtxSetFrame(state.motionCtxPtr, frame);
        }
        return state.motionCtxPtr != 0L;
    }

    /**
     * The path the layer should be playing. During ENTERING or EXITING it is the enter or exit
     * clip; otherwise it is the fk clip of the current state or random sub-entry, and null for
     * non-fk sources.
     */
    private String resolveLayerReloadPath(LayerState state) {
        if (state == null || state.config == null) return null;
        LayerConfig config = state.config;
        if (state.transPhase == TransPhase.ENTERING && config.enterVmd != null && !config.enterVmd.isEmpty()) {
            return resolveVmdPath(config.enterVmd);
        }
        if (state.transPhase == TransPhase.EXITING && config.exitVmd != null && !config.exitVmd.isEmpty()) {
            return resolveVmdPath(config.exitVmd);
        }
        if (!"fk".equals(state.currentSource) || state.currentState == null) return null;
        StateEntry entry = config.states.get(state.currentState);
        if (entry == null) return null;
        if (entry.isRandomGroup()) {
            if (state.currentSubIndex < 0 || state.currentSubIndex >= entry.randomEntries.size()) return null;
            RandomSubEntry subEntry = entry.randomEntries.get(state.currentSubIndex);
            return "fk".equals(subEntry.source) ? resolveRuntimeVmdPath(subEntry.vmd) : null;
        }
        return "fk".equals(entry.source) ? resolveRuntimeVmdPath(entry.vmd) : null;
    }

    private String resolveVmdPath(String path) {
        return resolveVmdPath(path, null);
    }

    /**
     * Search order: the override directory (or modelMotionDir), then the base directory. Each
     * search also tries the opposite-hand file name. If nothing exists, the path is joined to the
     * base directory anyway, or returned as given when there is no base.
     */
    private String resolveVmdPath(String path, String dirOverride) {
        if (path == null || path.isEmpty()) return null;
        // The override or model motion dir is tried before the base dir.
        String hit;
        if ((hit = resolveExistingMotionPath(dirOverride != null && !dirOverride.isEmpty() ? dirOverride : modelMotionDir, path)) != null) return hit;
        // The config's base directory takes precedence over the node parameter.
        String base = (animConfig != null && !animConfig.vmdBaseDir.isEmpty()) ? animConfig.vmdBaseDir : vmdBaseDir;
        if (base != null && !base.isEmpty()) {
            if ((hit = resolveExistingMotionPath(base, path)) != null) return hit;
            if (!base.endsWith("/") && !base.endsWith("\\")) base += "/";
            return base + path;
        }
        return path;
    }

    /**
     * Returns the first existing file, trying the name as given and then with Right and Left
     * swapped, or null when neither exists.
     */
    private static String resolveExistingMotionPath(String dir, String name) {
        if (dir == null || dir.isEmpty() || name == null || name.isEmpty()) return null;
        String sep = dir.endsWith("/") || dir.endsWith("\\") ? "" : "/";
        String s;
        if (Files.exists(Paths.get(s = dir + sep + name))) return s;
        String alt;
        if (!Objects.equals(alt = deriveOppositeHandVmd(name), name) && Files.exists(Paths.get(s = dir + sep + alt))) return s;
        return null;
    }

    /**
     * The node's inputs win when they are active with a path; otherwise the VmdPlayerRuntime
     * snapshot replaces all four values. The request is active only when the chosen path is
     * non-blank.
     */
    private PlayerOverrideRequest readPlayerOverrideRequest() {
        boolean active = Boolean.TRUE.equals(inPlayerActive);
        String path = inPlayerVmdPath instanceof String str ? str : "";
        boolean loop = Boolean.TRUE.equals(inPlayerLoop);
        float frame = inPlayerFrame instanceof Number n ? n.floatValue() : 0f;

        if (!active || path == null || path.isBlank()) {
            var snapshot = VmdPlayerRuntime.snapshot();
            active = snapshot.active();
            path = snapshot.animationPath();
            loop = snapshot.loop();
            frame = snapshot.frame();
        }

        return new PlayerOverrideRequest(active && path != null && !path.isBlank(), path, loop, frame);
    }

    private static boolean isPlayerRuntimeVmdToken(String token) {
        return PLAYER_RUNTIME_VMD_TOKEN.equals(token);
    }

    /**
     * The player playback entry is the fk state whose vmd is the runtime token. Its clip comes
     * from the override, not from the config.
     */
    private boolean isPlayerPlaybackEntry(StateEntry entry) {
        return entry != null && "fk".equals(entry.source) && isPlayerRuntimeVmdToken(entry.vmd);
    }

    private String resolveRuntimeVmdPath(String path) {
        return resolveRuntimeVmdPath(path, null);
    }

    /**
     * The runtime token resolves to the active override's path, or to null while no override is
     * active. Other paths go through resolveVmdPath.
     */
    private String resolveRuntimeVmdPath(String path, String dirOverride) {
        if (!isPlayerRuntimeVmdToken(path)) return resolveVmdPath(path, dirOverride);
        PlayerOverrideRequest request;
        return (request = readPlayerOverrideRequest()).active() ? request.vmdPath() : null;
    }

    /**
     * Keeps the player layer's clip in line with the override. A new path loads it. The same path
     * rewinds to 0 when the requested frame is more than half a frame behind; for example, a
     * request of 3 against a layer at 120 rewinds. Finished clips and one-frame holds also rewind.
     * Returns null when there is no override or no clip.
     */
    private PlayerOverrideRequest syncPlayerPlaybackLayer(LayerState state, long skelPtr, PmxSkelHandle handle) {
        PlayerOverrideRequest request;
        if (!(request = readPlayerOverrideRequest()).active() || handle == null || !handle.isValid() || skelPtr == 0) return null;
        String vmdPath;
        if ((vmdPath = request.vmdPath()) == null || vmdPath.isBlank()) return null;

        state.currentLoop = request.loop();
        if (!Objects.equals(vmdPath, state.loadedVmdPath)) {
            loadLayerVmd(state, skelPtr, handle, vmdPath, request.loop());
        } else if (state.motionCtxPtr != 0) {
            float currentFrame = DataFlowBridge.dfMotionCtxGetFrame(state.motionCtxPtr);
            if (request.frame() + 0.5f < currentFrame || state.finished || state.singleFramePoseHold) {
                DataFlowBridge.dfMotionCtxSetFrame(state.motionCtxPtr, 0f);
                state.singleFramePoseHold = state.totalFrames <= 1;
                state.finished = false;
            }
            DataFlowBridge.dfMotionCtxSetLoop(state.motionCtxPtr, request.loop() ? 1 : 0);
        }
        if (GesturePlaybackRuntime.get().isActive()) {
            float layerFrame = state.motionCtxPtr != 0L ? DataFlowBridge.dfMotionCtxGetFrame(state.motionCtxPtr) : -1f;
            System.out.println(String.format(Locale.ROOT,
                    "[JaltaLix][GesturePlayerLayer] state=%s reqFrame=%.3f layerFrame=%.3f finished=%s hold=%s loop=%s loaded=%s path=%s",
                    state.currentState, request.frame(), layerFrame, state.finished, state.singleFramePoseHold,
                    request.loop(), Objects.equals(vmdPath, state.loadedVmdPath), vmdPath));
        }
        return state.motionCtxPtr != 0 ? request : null;
    }


    /**
     * Inline mode rebuilds from the legacy parameters when the weight or spear strings change.
     * File mode re-reads when the path or those strings differ from the last successful load. A
     * missing file or a parse error is recorded through setError, and the path is still
     * remembered, so the load is not retried until something changes or reloadConfig is called.
     */
    private void loadConfigIfNeeded() {
        if (configPath == null || configPath.isEmpty()) {
            // Inline mode: but still check if weights changed
            if (animConfig != null && (!stateBlendWeights.equals(lastStateBlendWeightsStr) || !spearVmdMap.equals(lastSpearVmdMapStr))) {
                animConfig = null; // force rebuild
            }
            if (animConfig == null && bodyVmdMap != null && !bodyVmdMap.isEmpty()) {
                buildConfigFromLegacyParams();
            }
            return;
        }
        // Null remembered strings compare as empty, so the first check with empty parameters
        // matches as soon as the path matches.
        if (configPath.equals(loadedConfigPath) && spearVmdMap.equals(lastSpearVmdMapStr != null ? lastSpearVmdMapStr : "") && stateBlendWeights.equals(lastStateBlendWeightsStr != null ? lastStateBlendWeightsStr : "")) return;
        try {
            Path p = Paths.get(configPath);
            if (!Files.exists(p)) {
                setError("Config not found: " + configPath);
                loadedConfigPath = configPath;
                return;
            }
            var text = Files.readString(p, StandardCharsets.UTF_8);
            var config = parseConfig(text);
            applyConfig(config);
            loadedConfigPath = configPath;
            lastSpearVmdMapStr = spearVmdMap;
            lastStateBlendWeightsStr = stateBlendWeights;
        } catch (Exception e) {
            var msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            setError("Config load failed: " + msg);
            loadedConfigPath = configPath;
        }
    }

    // ---- 配置解析 ----
    static AnimConfig parseConfig(String json) {
        // Parses the JSON config into layers and states. Defaults for absent keys: layer name
        // "unnamed", input BodyState, crossfade blending, 0.3 s crossfade, no debounce, mm default
        // source. A state's source defaults to fk, but a random sub-entry's source defaults to mm.
        // Malformed values throw, and loadConfigIfNeeded reports the exception.
        AnimConfig config = new AnimConfig();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        if (root.has("vmdBaseDir")) {
            config.vmdBaseDir = root.get("vmdBaseDir").getAsString();
        }

        if (root.has("editorGraph") && root.get("editorGraph").isJsonObject()) {
            config.editorGraph = root.getAsJsonObject("editorGraph").deepCopy();
        }

        if (root.has("boneMasks")) {
            JsonObject bm = root.getAsJsonObject("boneMasks");
            for (var entry : bm.entrySet()) {
                String key = entry.getKey();
                JsonElement val = entry.getValue();
                // A mask is either the string "all" or an array of role indices. Indices outside
                // 0..ROLE_COUNT-1 are ignored.
                if (val.isJsonPrimitive() && "all".equals(val.getAsString())) {
                    boolean[] all = new boolean[ROLE_COUNT];
                    Arrays.fill(all, true);
                    config.boneMasks.put(key, all);
                } else if (val.isJsonArray()) {
                    boolean[] mask = new boolean[ROLE_COUNT];
                    for (JsonElement idx : val.getAsJsonArray()) {
                        int i = idx.getAsInt();
                        if (i >= 0 && i < ROLE_COUNT) mask[i] = true;
                    }
                    config.boneMasks.put(key, mask);
                }
            }
        }

        if (root.has("layers")) {
            for (JsonElement le : root.getAsJsonArray("layers")) {
                JsonObject lo = le.getAsJsonObject();
                LayerConfig lc = new LayerConfig();
                lc.name = lo.has("name") ? lo.get("name").getAsString() : "unnamed";
                lc.stateInput = lo.has("stateInput") ? lo.get("stateInput").getAsString() : "BodyState";
                lc.blendMode = lo.has("blendMode") ? lo.get("blendMode").getAsString() : "crossfade";
                lc.crossfadeTime = lo.has("crossfadeTime") ? lo.get("crossfadeTime").getAsFloat() : 0.3f;
                lc.transitionDebounce = lo.has("transitionDebounce") ? lo.get("transitionDebounce").getAsFloat() : 0.0f;
                lc.defaultSource = lo.has("defaultSource") ? lo.get("defaultSource").getAsString() : "mm";
                lc.autoReturn = lo.has("autoReturn") && lo.get("autoReturn").getAsBoolean();
                lc.enterVmd = lo.has("enterVmd") ? lo.get("enterVmd").getAsString() : null;
                lc.exitVmd = lo.has("exitVmd") ? lo.get("exitVmd").getAsString() : null;

                if (lo.has("boneMask")) {
                    String maskKey = lo.get("boneMask").getAsString();
                    lc.boneMask = config.boneMasks.get(maskKey);
                    // A mask key that is not defined still means every role when it is "all" or
                    // "full_body". Any other unknown key falls back to a full mask below.
                    if (lc.boneMask == null && ("all".equals(maskKey) || "full_body".equals(maskKey))) {
                        lc.boneMask = new boolean[ROLE_COUNT];
                        Arrays.fill(lc.boneMask, true);
                    }
                }
                if (lc.boneMask == null) {
                    lc.boneMask = new boolean[ROLE_COUNT];
                    Arrays.fill(lc.boneMask, true);
                }

                if (lo.has("states")) {
                    JsonObject states = lo.getAsJsonObject("states");
                    for (var sEntry : states.entrySet()) {
                        String sName = sEntry.getKey();
                        JsonObject sObj = sEntry.getValue().getAsJsonObject();
                        String source = sObj.has("source") ? sObj.get("source").getAsString() : "fk";
                        String vmd = sObj.has("vmd") ? sObj.get("vmd").getAsString() : null;
                        boolean loop = sObj.has("loop") && sObj.get("loop").getAsBoolean();
                        StateEntry se = new StateEntry(source, vmd, loop);
                        if (sObj.has("priority")) se.priority = sObj.get("priority").getAsInt();
                        if (sObj.has("instantSwitch")) se.instantSwitch = sObj.get("instantSwitch").getAsBoolean();
                        if (sObj.has("crossfadeIn")) se.crossfadeIn = sObj.get("crossfadeIn").getAsFloat();
                        if (sObj.has("crossfadeOut")) se.crossfadeOut = sObj.get("crossfadeOut").getAsFloat();
                        if (sObj.has("blendWeight")) se.blendWeight = clamp01(sObj.get("blendWeight").getAsFloat());
                        if (sObj.has("exprVmd")) se.exprVmd = sObj.get("exprVmd").getAsString();
                        if (sObj.has("exprLoop")) se.exprLoop = sObj.get("exprLoop").getAsBoolean();
                        if (sObj.has("exprBlendMode")) se.exprBlendMode = normalizeExprBlendMode(sObj.get("exprBlendMode").getAsString());
                        if (sObj.has("conditions")) {
                            se.conditions = new ArrayList<>();
                            JsonArray conds = sObj.getAsJsonArray("conditions");
                            for (JsonElement ce : conds) {
                                JsonObject co = ce.getAsJsonObject();
                                String condParam = co.get("param").getAsString();
                                String op = co.has("op") ? co.get("op").getAsString() : "==";
                                // Values pass through parseConditionValue, so they are normalized
                                // at load time as well as again when evaluated.
                                Object val = parseConditionValue(condParam, co.get("value"));
                                se.conditions.add(new Condition(condParam, op, val));
                            }
                        }
                        se.conditionMode = sObj.has("conditionMode")
                                ? normalizeConditionMode(sObj.get("conditionMode").getAsString()) : "and";
                        // 随机待机子条目
                        if (sObj.has("entries")) {
                            // Sub-entries keep their JSON order, which pickRandomSubEntry relies
                            // on for its cumulative walk.
                            se.randomEntries = new ArrayList<>();
                            JsonArray entries = sObj.getAsJsonArray("entries");
                            for (JsonElement ee : entries) {
                                JsonObject eo = ee.getAsJsonObject();
                                String eName = eo.has("name") ? eo.get("name").getAsString() : "";
                                String eSource = eo.has("source") ? eo.get("source").getAsString() : "mm";
                                String eVmd = eo.has("vmd") ? eo.get("vmd").getAsString() : null;
                                boolean eLoop = eo.has("loop") && eo.get("loop").getAsBoolean();
                                float eWeight = eo.has("weight") ? eo.get("weight").getAsFloat() : 1.0f;
                                float eBlendWeight = eo.has("blendWeight") ? clamp01(eo.get("blendWeight").getAsFloat()) : 1.0f;
                                se.randomEntries.add(new RandomSubEntry(eName, eSource, eVmd, eLoop, eWeight, eBlendWeight));
                            }
                            // noRepeat is on unless the JSON sets it false. These two keys are
                            // read only for states that have entries.
                            se.noRepeat = !sObj.has("noRepeat") || sObj.get("noRepeat").getAsBoolean();
                            se.switchInterval = sObj.has("switchInterval") ? sObj.get("switchInterval").getAsFloat() : -1f;
                        }
                        if (sObj.has("postFinish")) {
                            JsonObject pf = sObj.getAsJsonObject("postFinish");
                            PostFinishConfig pfc = new PostFinishConfig();
                            if (pf.has("condition") && pf.get("condition").isJsonObject()) {
                                JsonObject cond = pf.getAsJsonObject("condition");
                                String condParam = cond.get("param").getAsString();
                                String op = cond.has("op") ? cond.get("op").getAsString() : ">";
                                Object val = parseConditionValue(condParam, cond.get("value"));
                                pfc.condition = new Condition(condParam, op, val);
                            }
                            pfc.stateIfTrue = getStringOrNull(pf, "stateIfTrue");
                            pfc.stateIfFalse = getStringOrNull(pf, "stateIfFalse");
                            if (pf.has("crossfadeTime")) pfc.crossfadeTime = pf.get("crossfadeTime").getAsFloat();
                            if (pf.has("contextWrites") && pf.get("contextWrites").isJsonObject()) {
                                pfc.contextWrites = new LinkedHashMap<>();
                                for (var ce : pf.getAsJsonObject("contextWrites").entrySet()) {
                                    pfc.contextWrites.put(ce.getKey(), parseConditionValue(ce.getKey(), ce.getValue()));
                                }
                            }
                            se.postFinish = pfc;
                        }
                        lc.states.put(sName, se);
                    }
                }

                config.layers.add(lc);
            }
        }

        return config;
    }

    /**
     * A copy whose condition lists, sub-entries and postFinish are new objects. contextWrites
     * values and condition list elements are shared with the source.
     */
    private static StateEntry copyStateEntry(StateEntry src) {
        StateEntry dst = new StateEntry(src.source, src.vmd, src.loop);
        dst.priority = src.priority;
        dst.instantSwitch = src.instantSwitch;
        dst.blendWeight = src.blendWeight;
        dst.crossfadeIn = src.crossfadeIn;
        dst.crossfadeOut = src.crossfadeOut;
        dst.conditionMode = normalizeConditionMode(src.conditionMode);
        dst.exprVmd = src.exprVmd;
        dst.exprLoop = src.exprLoop;
        dst.exprBlendMode = src.exprBlendMode;
        dst.noRepeat = src.noRepeat;
        dst.switchInterval = src.switchInterval;

        if (src.conditions != null) {
            dst.conditions = new ArrayList<>();
            for (Condition cond : src.conditions) {
                dst.conditions.add(copyCondition(cond));
            }
        }

        if (src.randomEntries != null) {
            dst.randomEntries = new ArrayList<>();
            for (RandomSubEntry re : src.randomEntries) {
                dst.randomEntries.add(new RandomSubEntry(re.name, re.source, re.vmd, re.loop, re.weight, re.blendWeight));
            }
        }

        if (src.postFinish != null) {
            PostFinishConfig pfc = new PostFinishConfig();
            pfc.stateIfTrue = src.postFinish.stateIfTrue;
            pfc.stateIfFalse = src.postFinish.stateIfFalse;
            pfc.crossfadeTime = src.postFinish.crossfadeTime;
            if (src.postFinish.condition != null) {
                pfc.condition = copyCondition(src.postFinish.condition);
            }
            if (src.postFinish.contextWrites != null) {
                pfc.contextWrites = new LinkedHashMap<>(src.postFinish.contextWrites);
            }
            dst.postFinish = pfc;
        }

        return dst;
    }

    /**
     * A list value gets a new ArrayList holding the same elements.
     */
    private static Condition copyCondition(Condition src) {
        Object value = src.value;
        if (value instanceof List<?> listValue) {
            value = new ArrayList<>(listValue);
        }
        return new Condition(src.param, src.op, value);
    }

    // ---- 应用配置（销毁旧层并重建层状态） ----
    private void applyConfig(AnimConfig config) {
        // Frees every layer's native objects before replacing the config, so no old clone or clip
        // survives. Adds the upper-body runtime playback state when it is missing. Layers start at
        // their default source with no state, and fields are reset one by one.
        destroyAllLayers();
        ensureRuntimePlaybackStates(config);
        this.animConfig = config;

        if (!config.vmdBaseDir.isEmpty()) {
            this.vmdBaseDir = config.vmdBaseDir;
        }

        layerStates = new ArrayList<>();
        for (LayerConfig lc : config.layers) {
            LayerState ls = new LayerState();
            ls.config = lc;
            ls.currentState = null;
            ls.currentSource = lc.defaultSource;
            ls.prevSource = lc.defaultSource;
            ls.blendTimer = 0;
            ls.inTransition = false;
            ls.active = !"none".equals(lc.defaultSource);
            ls.fadingOut = false;
            ls.vmdPtr = 0;
            ls.motionCtxPtr = 0;
            ls.loadedVmdPath = null;
            ls.totalFrames = 0;
            ls.singleFramePoseHold = false;
            ls.finished = false;
            ls.currentLoop = true;
            ls.currentBlendWeight = 1.0f;
            ls.prevBlendWeight = 1.0f;
            ls.bonesPtr = 0;
            ls.prevBonesPtr = 0;
            ls.humanoidBufPtr = 0;
            ls.prevHumanoidBufPtr = 0;
            ls.effectiveCrossfadeTime = lc.crossfadeTime;
            ls.sampledMorphs = List.of();
            ls.sampledMorphFrame = 0.0f;
            ls.prevSampledStateName = null;
            ls.prevSampledVmdPath = null;
            ls.prevSampledLoop = true;
            ls.prevSampledPriority = 0;
            ls.prevSampledMorphs = List.of();
            ls.prevSampledMorphFrame = 0.0f;
            layerStates.add(ls);
        }
        // Zeroing the last-input pointers makes the next ensureBuffers clone buffers for the new
        // layers, which start with zero pointers.
        lastInputBonesPtr = 0;
        lastInputHumanoidPtr = 0;
    }

    /**
     * Applies a config built by the editor and records its path, so the next loadConfigIfNeeded
     * does not reload from disk while the parameter strings still match.
     */
    public void applyConfigFromEditor(AnimConfig config, String configPath) {
        applyConfig(config);
        this.loadedConfigPath = configPath;
    }

    /**
     * Builds the inline config: the body layer from bodyVmdMap, the upper-body overlay layer, left
     * and right action layers when actionVmdMap is set, and the player playback layer. It records
     * the weight and spear strings it used, so edits to them trigger a rebuild.
     */
    private void buildConfigFromLegacyParams() {
        AnimConfig config = new AnimConfig();
        config.vmdBaseDir = this.vmdBaseDir;

        Map<String, Float> blendWeights = parseWeightMap(stateBlendWeights);
        lastStateBlendWeightsStr = stateBlendWeights;
        Map<String, String> spearVmds = parseSpearVmdMap(spearVmdMap);
        lastSpearVmdMapStr = spearVmdMap;

        boolean[] fullBody = new boolean[ROLE_COUNT];
        Arrays.fill(fullBody, true);
        config.boneMasks.put("full_body", fullBody);

        boolean[] upperBody = new boolean[ROLE_COUNT];
        // Role index lists for the legacy masks are fixed here; upper_body also takes every role
        // from 23 upward.
        for (int i : new int[]{2,3,4,5,6,7,8,9,10,11,12,21,22}) upperBody[i] = true;
        for (int i = 23; i < ROLE_COUNT; i++) upperBody[i] = true;
        config.boneMasks.put("upper_body", upperBody);

        boolean[] leftArm = new boolean[ROLE_COUNT];
        for (int i : new int[]{7,8,9,21,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40})
            leftArm[i] = true;
        config.boneMasks.put("left_arm", leftArm);

        boolean[] rightArm = new boolean[ROLE_COUNT];
        for (int i : new int[]{10,11,12,22,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55})
            rightArm[i] = true;
        config.boneMasks.put("right_arm", rightArm);

        if (bodyVmdMap != null && !bodyVmdMap.isEmpty()) {
            LayerConfig body = new LayerConfig();
            body.name = "body"; body.stateInput = "BodyState";
            body.blendMode = "crossfade"; body.boneMask = fullBody;
            body.crossfadeTime = 0.3f; body.defaultSource = "mm";
            body.autoReturn = false;

            // The built-in states keep the input pose (mm) and are selected by matching
            // mc.bodyState. bodyVmdMap can add fk states but cannot replace these.
            String[] basicStates = "idle,idle_1,idle_2,idle_3,walk,run,sneak_idle,sneak_walk".split(",");
            for (String entry : basicStates) {
                String stateName = entry.trim();
                body.states.put(stateName, createLegacyBodyState("mm", null, true, new Condition("mc.bodyState", "==", stateName)));
            }

            for (String entry : bodyVmdMap.split(",")) {
                int eq = entry.indexOf('=');
                if (eq <= 0) continue;
                String stateName = entry.substring(0, eq).trim();
                String vmd = entry.substring(eq + 1).trim();
                if (stateName.isEmpty() || vmd.isEmpty() || body.states.containsKey(stateName)) continue;
                body.states.put(stateName, createLegacyBodyState("fk", vmd, true, new Condition("mc.bodyState", "==", stateName)));
            }
            config.layers.add(body);
        }

        // The upper-body layer is always added, even when no body map exists.
        config.layers.add(buildLegacyUpperBodyLayer(upperBody, blendWeights, spearVmds));

        if (actionVmdMap != null && !actionVmdMap.isEmpty()) {
            config.layers.add(buildLegacyActionLayer("action_right", "RightActionState", rightArm, false, actionVmdMap, blendWeights));
            config.layers.add(buildLegacyActionLayer("action_left", "LeftActionState", leftArm, true, actionVmdMap, blendWeights));
        }

        // The player layer comes last in the list. Its priority of 999 still makes it blend last
        // whenever it is active.
        config.layers.add(buildPlayerPlaybackLayer(fullBody));

        applyConfig(config);
    }

    /**
     * Every legacy state is condition-driven. Null conditions are skipped and the weight is
     * clamped.
     */
    private static StateEntry createLegacyConditionalState(
            String source, String vmd, boolean loop, float blendWeight, Condition... conditions) {
        StateEntry s = new StateEntry(source, vmd, loop);
        s.blendWeight = clamp01(blendWeight);
        s.conditions = new ArrayList<>();
        if (conditions != null) {
            for (Condition condition : conditions) {
                if (condition != null) s.conditions.add(condition);
            }
        }
        return s;
    }

    private static StateEntry createLegacyBodyState(
            String source, String vmd, boolean loop, Condition... conditions) {
        return createLegacyConditionalState(source, vmd, loop, 1.0f, conditions);
    }

    /**
     * The shorter overload gives a non-looping fk action.
     */
    private static StateEntry createLegacyActionState(
            String vmd, float strength, Condition... conditions) {
        return createLegacyActionState(vmd, false, strength, conditions);
    }

    private static StateEntry createLegacyActionState(
            String vmd, boolean loop, float blendWeight, Condition... conditions) {
        return createLegacyConditionalState("fk", vmd, loop, blendWeight, conditions);
    }

    /**
     * Each legacy upper-body state needs mc.upperBodyEnabled true, mc.dualMode false, and
     * mc.upperBodyMode equal to its own name. Weights come from stateBlendWeights with a default
     * of 1. The layer is an overlay with no default source that returns when its one-shot clip
     * ends.
     */
    private static LayerConfig buildLegacyUpperBodyLayer(boolean[] upperMask, Map<String, Float> w, Map<String, String> spearVmds) {
        LayerConfig l = new LayerConfig();
        l.name = "upper_body";
        l.stateInput = "UpperBodyMode";
        l.blendMode = "overlay";
        l.boneMask = upperMask;
        l.crossfadeTime = 0.15f;
        l.defaultSource = "none";
        l.autoReturn = true;

        l.states.put("attack_stick_up", createLegacyActionState("wavingStick_UP.vmd", false, w.getOrDefault("attack_stick_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "attack_stick_up")));
        l.states.put("attack_item_up", createLegacyActionState("wavingItem_UP.vmd", false, w.getOrDefault("attack_item_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "attack_item_up")));
        l.states.put("punch_right_up", createLegacyActionState("punchRight_UP.vmd", false, w.getOrDefault("punch_right_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "punch_right_up")));
        l.states.put("punch_left_up", createLegacyActionState("punchLeft_UP.vmd", false, w.getOrDefault("punch_left_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "punch_left_up")));
        l.states.put("bow_draw_up", createLegacyActionState("useBow_UP.vmd", false, w.getOrDefault("bow_draw_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "bow_draw_up")));
        l.states.put("hold_bow_up", createLegacyActionState("holdBow_UP.vmd", true, w.getOrDefault("hold_bow_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_bow_up")));
        l.states.put("crossbow_draw_up", createLegacyActionState("use_crossbow_UP.vmd", false, w.getOrDefault("crossbow_draw_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "crossbow_draw_up")));
        l.states.put("hold_crossbow_up", createLegacyActionState("hold_crossbow_UP.vmd", true, w.getOrDefault("hold_crossbow_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_crossbow_up")));
        l.states.put("hold_stick_up", createLegacyActionState("holdStick_UP.vmd", true, w.getOrDefault("hold_stick_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_stick_up")));
        // Falls back to the weight given for hold_item_up when hold_item_right has none.
        l.states.put("hold_item_right", createLegacyActionState("holdBlock_UP.vmd", true, w.getOrDefault("hold_item_right", w.getOrDefault("hold_item_up", 1f)),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "hold_item_right")));
        l.states.put("eat_up", createLegacyActionState("DrinkRight.vmd", false, w.getOrDefault("eat_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "eat_up")));
        l.states.put("barehanded_up", createLegacyActionState("barehanded_UP.vmd", true, w.getOrDefault("barehanded_up", 1f),
                new Condition("mc.upperBodyEnabled", "==", true),
                new Condition("mc.dualMode", "==", false),
                new Condition("mc.upperBodyMode", "==", "barehanded_up")));

        // The spear states outrank the others: hold at 15, and attack and bracing at 100 and 101
        // with instant switching, so they cut in without an enter clip or crossfade.
        if (!spearVmds.isEmpty()) {
            String holdPath = spearVmds.getOrDefault("hold", "holdSpear_UP.vmd");
            String attackPath = spearVmds.getOrDefault("attack", "wavingSpear_UP.vmd");
            String bracingPath = spearVmds.getOrDefault("bracing", "bracing_UP.vmd");
            StateEntry holdState = createLegacyActionState(holdPath, true, w.getOrDefault("hold_spear_up", 1f),
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", false),
                    new Condition("mc.upperBodyMode", "==", "hold_spear_up"));
            holdState.priority = 15;
            l.states.put("hold_spear_up", holdState);

            StateEntry attackState = createLegacyActionState(attackPath, false, w.getOrDefault("attack_spear_up", 1f),
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", false),
                    new Condition("mc.upperBodyMode", "==", "attack_spear_up"));
            attackState.priority = 100;
            attackState.instantSwitch = true;
            l.states.put("attack_spear_up", attackState);

            StateEntry bracingState = createLegacyActionState(bracingPath, true, w.getOrDefault("bracing_up", 1f),
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", false),
                    new Condition("mc.upperBodyMode", "==", "bracing_up"));
            bracingState.priority = 101;
            bracingState.instantSwitch = true;
            l.states.put("bracing_up", bracingState);
        }
        return l;
    }

    /**
     * Builds one dual-mode action layer. Each pair needs mc.dualMode true, and the third condition
     * key is derived from stateInput; for example, "RightActionState" gives "mc.rightActionState".
     * Only the three hold states loop.
     */
    private static LayerConfig buildLegacyActionLayer(String name, String stateInput, boolean[] boneMask,
            boolean mirrorVmd, String vmdList, Map<String, Float> w) {
        LayerConfig l = new LayerConfig();
        l.name = name;
        l.stateInput = stateInput;
        l.blendMode = "overlay";
        l.boneMask = boneMask;
        l.crossfadeTime = 0.15f;
        l.defaultSource = "none";
        l.autoReturn = true;

        String[] pairs = vmdList.split(",");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String state = pair.substring(0, eq).trim();
            String vmd = pair.substring(eq + 1).trim();
            if (state.isEmpty() || vmd.isEmpty()) continue;
            if (mirrorVmd) {
                vmd = deriveOppositeHandVmd(vmd);
            }
            float defaultW = w.getOrDefault(state, 1f);
            boolean loop = "shield_hold".equals(state) || "stick_hold".equals(state) || "item_hold".equals(state);
            l.states.put(state, createLegacyActionState(vmd, loop, defaultW,
                    new Condition("mc.upperBodyEnabled", "==", true),
                    new Condition("mc.dualMode", "==", true),
                    new Condition("mc." + Character.toLowerCase(stateInput.charAt(0)) + stateInput.substring(1), "==", state)));
        }
        return l;
    }

    /**
     * A full-body overlay driven by PlayerActive, with zero crossfade and one runtime playback
     * state.
     */
    private static LayerConfig buildPlayerPlaybackLayer(boolean[] boneMask) {
        LayerConfig layer = new LayerConfig();
        layer.name = "player_only_playback";
        layer.stateInput = "PlayerActive";
        layer.blendMode = "overlay";
        layer.boneMask = boneMask;
        layer.crossfadeTime = 0f;
        layer.defaultSource = "none";
        layer.autoReturn = false;
        layer.states.put("player_only_playback", createRuntimePlaybackState());
        return layer;
    }

    /**
     * Both the clip and the expression VMD come from the player override. It is instant, loops by
     * default, and has priority 999.
     */
    private static StateEntry createRuntimePlaybackState() {
        StateEntry entry = new StateEntry("fk", PLAYER_RUNTIME_VMD_TOKEN, true);
        entry.priority = PLAYER_PLAYBACK_PRIORITY;
        entry.instantSwitch = true;
        entry.blendWeight = 1f;
        entry.exprVmd = PLAYER_RUNTIME_VMD_TOKEN;
        entry.exprLoop = true;
        entry.exprBlendMode = "override";
        return entry;
    }

    /**
     * The same entry, gated on the context flag that execute writes each frame for upper-body
     * gesture playback.
     */
    private static StateEntry createUpperBodyRuntimePlaybackState() {
        StateEntry entry = createRuntimePlaybackState();
        entry.conditions = new ArrayList<>();
        entry.conditions.add(new Condition(PLAYER_UPPER_BODY_PLAYBACK_CTX_KEY, "==", Boolean.TRUE));
        entry.conditionMode = "and";
        return entry;
    }

    /**
     * Adds the upper-body playback state once, to the upper-body layer. Configs without such a
     * layer are left unchanged.
     */
    private static void ensureRuntimePlaybackStates(AnimConfig config) {
        if (config == null || config.layers == null || config.layers.isEmpty()) {
            return;
        }
        LayerConfig upperBodyLayer = findUpperBodyPlaybackLayer(config);
        if (upperBodyLayer != null && upperBodyLayer.states != null
                && !upperBodyLayer.states.containsKey("player_upper_body_playback")) {
            upperBodyLayer.states.put("player_upper_body_playback", createUpperBodyRuntimePlaybackState());
        }
    }

    /**
     * Prefers a layer named upper_body. Otherwise it returns the first layer driven by
     * UpperBodyMode.
     */
    private static LayerConfig findUpperBodyPlaybackLayer(AnimConfig config) {
        LayerConfig fallback = null;
        for (LayerConfig layer : config.layers) {
            if (layer == null) {
                continue;
            }
            if ("upper_body".equals(layer.name)) {
                return layer;
            }
            if (fallback == null && "UpperBodyMode".equals(layer.stateInput)) {
                fallback = layer;
            }
        }
        return fallback;
    }

    /**
     * True only when a gesture is playing, restricted to the upper body, and a player override is
     * active.
     */
    private boolean isUpperBodyGesturePlaybackActive() {
        return GesturePlaybackRuntime.get().isActive()
                && GesturePlaybackRuntime.get().isUpperBodyOnly()
                && readPlayerOverrideRequest().active();
    }

    /**
     * During upper-body gestures, the full-body player layer is muted so the upper-body layer can
     * take over.
     */
    private boolean shouldSuppressPlayerPlaybackLayer(LayerConfig layer) {
        return layer != null
                && "player_only_playback".equals(layer.name)
                && isUpperBodyGesturePlaybackActive();
    }

    /**
     * Forces the upper-body playback state on the upper-body layer while an upper-body gesture
     * plays, provided that layer defines the state.
     */
    private String resolveRuntimeOverrideState(LayerConfig layer) {
        if (layer == null || !isUpperBodyGesturePlaybackActive()) {
            return null;
        }
        if (!"upper_body".equals(layer.name) && !"UpperBodyMode".equals(layer.stateInput)) {
            return null;
        }
        if (layer.states != null && layer.states.containsKey("player_upper_body_playback")) {
            return "player_upper_body_playback";
        }
        return null;
    }

    /**
     * Points the player layer at the config's upper_body or full_body mask, as the same array
     * object, on every frame. A missing mask leaves the current one.
     */
    private void updatePlayerPlaybackBoneMask() {
        if (animConfig == null) return;
        for (LayerState ls : layerStates) {
            if (ls == null || ls.config == null) continue;
            if (!"player_only_playback".equals(ls.config.name)) continue;
            String key = GesturePlaybackRuntime.get().isUpperBodyOnly() ? "upper_body" : "full_body";
            boolean[] mask = animConfig.boneMasks.get(key);
            if (mask != null) {
                ls.config.boneMask = mask;
            }
            break;
        }
    }

    /**
     * Parses key=number pairs. A pair with no key before "=" or with a bad number is skipped; for
     * example, "eat_up=0.5,bad=x" yields only eat_up → 0.5.
     */
    private static Map<String, Float> parseWeightMap(String str) {
        Map<String, Float> map = new HashMap<>();
        if (str == null || str.isBlank()) return map;
        for (String pair : str.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String val = pair.substring(eq + 1).trim();
            try {
                map.put(key, Float.parseFloat(val));
            } catch (NumberFormatException ignored) {
            }
        }
        return map;
    }

    /**
     * Parses key=path pairs, skipping empty keys or values. A later duplicate key replaces the
     * earlier one.
     */
    private static Map<String, String> parseSpearVmdMap(String str) {
        Map<String, String> map = new HashMap<>();
        if (str == null || str.isBlank()) return map;
        for (String pair : str.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String val = pair.substring(eq + 1).trim();
            if (key.isEmpty() || val.isEmpty()) continue;
            map.put(key, val);
        }
        return map;
    }

    /**
     * Replaces every "Right" with "Left", or, if there is none, every "right" with "left". For
     * example, "punchRight_UP.vmd" becomes "punchLeft_UP.vmd". Names without either are returned
     * unchanged.
     */
    private static String deriveOppositeHandVmd(String rightVmdPath) {
        if (rightVmdPath == null || rightVmdPath.isBlank()) return rightVmdPath;
        if (rightVmdPath.contains("Right")) return rightVmdPath.replace("Right", "Left");
        if (rightVmdPath.contains("right")) return rightVmdPath.replace("right", "left");
        return rightVmdPath;
    }

    /**
     * These return the live objects, so callers see later changes and can alter runtime state.
     */
    public AnimConfig getAnimConfig() { return animConfig; }
    public List<LayerState> getLayerStates() { return layerStates; }

    /**
     * One name per layer that reports a state, in layer order. Inactive overlay layers are
     * omitted.
     */
    public List<String> getRuntimeStateNames() {
        if (layerStates == null || layerStates.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        for (LayerState ls : layerStates) {
            String value = resolveRuntimeStateName(ls);
            if (!value.isBlank()) {
                result.add(value);
            }
        }
        return result;
    }

    public String getLoadedConfigPath() {
        return loadedConfigPath;
    }

    /**
     * For each input kind, the first layer in list order that reports a state supplies the value.
     */
    public RuntimeStateSnapshot getRuntimeStateSnapshot() {
        if (layerStates == null || layerStates.isEmpty()) {
            return new RuntimeStateSnapshot("", "", "", "");
        }
        String bodyState = "";
        String upperBodyMode = "";
        String rightActionState = "";
        String leftActionState = "";
        for (LayerState ls : layerStates) {
            if (ls == null || ls.config == null) {
                continue;
            }
            String state = resolveRuntimeStateName(ls);
            if (state.isBlank()) {
                continue;
            }
            switch (ls.config.stateInput) {
                case "BodyState" -> {
                    if (bodyState.isBlank()) bodyState = state;
                }
                case "UpperBodyMode" -> {
                    if (upperBodyMode.isBlank()) upperBodyMode = state;
                }
                case "RightActionState" -> {
                    if (rightActionState.isBlank()) rightActionState = state;
                }
                case "LeftActionState" -> {
                    if (leftActionState.isBlank()) leftActionState = state;
                }
                default -> {
                }
            }
        }
        return new RuntimeStateSnapshot(bodyState, upperBodyMode, rightActionState, leftActionState);
    }

    /**
     * Forgetting the loaded path makes the next loadConfigIfNeeded re-read the file in file mode.
     */
    public void reloadConfig() {
        loadedConfigPath = null;
    }

    /**
     * Inactive overlay layers report nothing. During enter and exit clips, the pending target is
     * reported instead of the marker state.
     */
    private static String resolveRuntimeStateName(LayerState ls) {
        if (ls == null || ls.config == null) {
            return "";
        }
        if ("overlay".equals(ls.config.blendMode)
                && !ls.active
                && !ls.inTransition
                && !ls.fadingOut
                && !ls.pendingDeactivation) {
            return "";
        }
        String currentState = ls.currentState;
        if (currentState == null || currentState.isBlank()) {
            return "";
        }
        if ("__entering__".equals(currentState) || "__exiting__".equals(currentState)) {
            return ls.pendingState != null ? ls.pendingState : "";
        }
        return currentState;
    }

    /**
     * Resolves clip paths for the given state names across all layers with that input. The
     * absolute config path is used as the first search directory, and duplicates are removed while
     * the first-seen order is kept.
     */
    public List<String> collectPreviewAnimationPaths(String stateInput, List<String> runtimeStateNames, String absoluteConfigPath) {
        loadConfigIfNeeded();
        if (animConfig == null || runtimeStateNames == null || runtimeStateNames.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> resolved = new LinkedHashSet<>();
        for (LayerConfig layer : animConfig.layers) {
            if (!Objects.equals(layer.stateInput, stateInput) || layer.states == null || layer.states.isEmpty()) {
                continue;
            }
            for (String runtimeStateName : runtimeStateNames) {
                StateEntry entry = layer.states.get(runtimeStateName);
                if (entry == null) continue;
                collectPreviewPathsForEntry(resolved, entry, absoluteConfigPath);
            }
        }
        return new ArrayList<>(resolved);
    }

    /**
     * Chooses a state per matching layer from the given port values, placed in a temporary
     * context, or from cameraState, and returns the resolved clip paths without duplicates.
     */
    public List<String> collectPreviewAnimationPaths(String stateInput, String cameraState, Map<String, Object> sourcePorts, String absoluteConfigPath) {
        loadConfigIfNeeded();
        if (animConfig == null || stateInput == null || stateInput.isBlank()) {
            return Collections.emptyList();
        }
        FrameContext context = new FrameContext();
        if (sourcePorts != null && !sourcePorts.isEmpty()) {
            for (Map.Entry<String, Object> entry : sourcePorts.entrySet()) {
                context.put(entry.getKey(), entry.getValue());
            }
        }
        LinkedHashSet<String> resolved = new LinkedHashSet<>();
        for (LayerConfig layer : animConfig.layers) {
            if (!Objects.equals(layer.stateInput, stateInput) || layer.states == null || layer.states.isEmpty()) {
                continue;
            }
            String selected = selectPreviewState(layer, cameraState, context);
            if (selected == null || selected.isBlank()) continue;
            StateEntry entry = layer.states.get(selected);
            if (entry == null) continue;
            collectPreviewPathsForEntry(resolved, entry, absoluteConfigPath);
        }
        return new ArrayList<>(resolved);
    }

    // Falls back to the given state when no entry of the layer carries conditions.
    private String selectPreviewState(LayerConfig layer, String cameraState, FrameContext context) {
        // Layers whose states carry conditions are judged by those conditions; otherwise the
        // caller's state name is used as it is.
        boolean hasPortConditions = false;
        for (StateEntry state : layer.states.values()) {
            if (state.conditions != null && !state.conditions.isEmpty()) {
                hasPortConditions = true;
                break;
            }
        }
        if (hasPortConditions) {
            return selectByConditions(layer, context);
        }
        return cameraState;
    }

    /**
     * Collects the fk clip of the entry and of each fk random sub-entry. Paths that resolve to
     * null, such as the runtime token with no active override, are skipped.
     */
    private void collectPreviewPathsForEntry(LinkedHashSet<String> resolved, StateEntry entry, String absoluteConfigPath) {
        if (entry == null) {
            return;
        }
        if ("fk".equals(entry.source) && entry.vmd != null && !entry.vmd.isBlank()) {
            String resolvedPath = resolveRuntimeVmdPath(entry.vmd, absoluteConfigPath);
            if (resolvedPath != null && !resolvedPath.isBlank()) {
                resolved.add(resolvedPath);
            }
        }
        if (entry.randomEntries == null || entry.randomEntries.isEmpty()) {
            return;
        }
        for (RandomSubEntry sub : entry.randomEntries) {
            if (!"fk".equals(sub.source) || sub.vmd == null || sub.vmd.isBlank()) {
                continue;
            }
            String resolvedPath = resolveRuntimeVmdPath(sub.vmd, absoluteConfigPath);
            if (resolvedPath != null && !resolvedPath.isBlank()) {
                resolved.add(resolvedPath);
            }
        }
    }

	/**
	 * Missing keys and JSON null give null instead of throwing.
	 */
	private static String getStringOrNull(JsonObject obj, String key) {
		if (!obj.has(key)) return null;
		JsonElement el = obj.get(key);
		if (el == null || el.isJsonNull()) return null;
		return el.getAsString();
	}

	// ── JSON condition parsing helpers ──

	private static Object parseConditionValue(JsonElement el) {
		// Booleans and numbers keep their JSON types, strings stay strings, arrays become lists
		// converted recursively, and objects become their JSON text.
		if (el == null || el.isJsonNull()) return null;
		if (el.isJsonPrimitive()) {
			JsonPrimitive p = el.getAsJsonPrimitive();
			if (p.isBoolean()) return p.getAsBoolean();
			if (p.isNumber()) return p.getAsNumber();
			return p.getAsString();
		}
		if (el.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonElement item : el.getAsJsonArray()) {
				list.add(parseConditionValue(item));
			}
			return list;
		}
		return el.toString();
	}

	/**
	 * The parsed value is passed through the same normalizer that evaluateCondition uses.
	 */
	private static Object parseConditionValue(String key, JsonElement el) {
		return McStateDetectorNode.normalizeConditionValue(key, parseConditionValue(el));
	}

	// ── Provenance buffer recording (only live when FrameBuffer.enabled) ──

	/**
	 * Record per-layer rendering state to the active provenance buffer.
	 */
	private void recordProvenanceLayerStates(FrameContext ctx, long pmxPtr) {
		// Copies each layer's decision state into its provenance record. It runs before clips are
		// evaluated, so clip frames are the ones left by the previous frame. The expression fields
		// likewise still hold last frame's outputs.
		if (!FrameBuffer.enabled) return;

		// Set upstream names from current input values
		FrameBuffer.setStates(
			inBodyState instanceof String s ? s : null,
			inUpperBodyMode instanceof String s ? s : null,
			inRightActionState instanceof String s ? s : null,
			inLeftActionState instanceof String s ? s : null);

		// Set expression outputs
		FrameBuffer.setExpression(outExprState, outExprVmd, outExprLoop);

		// Record per-layer state
		for (int i = 0; i < layerStates.size(); i++) {
			LayerState ls = layerStates.get(i);
			// Layers for which the buffer has no record are skipped.
			RenderState.Label lr = FrameBuffer.layerRecord(i);
			if (lr == null) continue;
			lr.layerName = ls.config.name;
			lr.blendMode = ls.config.blendMode;
			lr.currentState = ls.currentState;
			lr.currentSource = ls.currentSource;
			lr.prevSource = ls.prevSource;
			lr.inTransition = ls.inTransition;
			lr.fadingOut = ls.fadingOut;
			lr.blendTimer = ls.blendTimer;
			lr.crossfadeTime = ls.effectiveCrossfadeTime;
			lr.effectiveAlpha = computeLayerAlpha(ls);
			lr.blendWeight = ls.currentBlendWeight;
			lr.active = ls.active;
			lr.vmdPath = ls.loadedVmdPath;
			if (ls.motionCtxPtr != 0) {
				lr.vmdFrame = DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr); // vmdFrame
				lr.totalFrames = ls.totalFrames; // vmdTotal
			}
		}
	}

	/**
	 * Record the base pose.
	 */
	private void recordProvenanceBasePose(long basePoseBufPtr) {
		// Records the input pose as the base contribution at full weight, using the base scratch
		// arrays.
		if (!FrameBuffer.enabled) return;

		DataFlowBridge.dfHumanoidBufferGetRotations(basePoseBufPtr, baseWorldRot, baseTposeRot, baseActive, ROLE_COUNT);
		DataFlowBridge.dfHumanoidBufferGetPositions(basePoseBufPtr, basePos, baseValid, ROLE_COUNT);
		FrameBuffer.addRoleContributions("AnimSM.base", "mm3", 1.0f,
			baseWorldRot, basePos, baseActive, null);
	}

	/**
	 * Record per-layer VMD blend outputs.
	 */
	private void recordProvenanceLayerBlend(int layerIdx, LayerState ls,
	                                         float alpha, String layerName) {
		// Records a layer's contribution with its weight and a source tag. When the PMX mapping
		// and arrays exist, it also records the layer's PMX local, world-position and derived
		// world-rotation data.
		if (!FrameBuffer.enabled) return;
		if (ls.humanoidBufPtr == 0) return;

		String tag = "AnimSM." + (ls.config.name != null ? ls.config.name : ("layer" + layerIdx)) + "_" + layerName;
		String src;
		if (ls.loadedVmdPath != null) {
			String fileName = ls.loadedVmdPath;
			int lastSep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			if (lastSep >= 0) fileName = fileName.substring(lastSep + 1);
			float frame = (ls.motionCtxPtr != 0)
				? DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr) : 0.0f;
			src = "vmd:" + fileName + "@" + String.format("%.1f", frame) + "f/" + ls.totalFrames + "f";
		} else {
			src = "fk:" + ls.currentSource;
		}

		DataFlowBridge.dfHumanoidBufferGetRotations(ls.humanoidBufPtr, fkWorldRot, fkTposeRot, fkActive, ROLE_COUNT);
		DataFlowBridge.dfHumanoidBufferGetPositions(ls.humanoidBufPtr, fkPos, fkValid, ROLE_COUNT);

		if (ls.bonesPtr != 0 && pmxBoneCount > 0
				&& provenanceRoleToPmxBoneIndex != null
				&& layerPmxLocalRot != null && layerPmxLocalPos != null
				&& layerPmxWorldRot != null && layerPmxWorldPos != null) {
			DataFlowBridge.dfBoneBufferCopyLocalRotations(ls.bonesPtr, layerPmxLocalRot, pmxBoneCount);
			DataFlowBridge.dfBoneBufferCopyLocalPositions(ls.bonesPtr, layerPmxLocalPos, pmxBoneCount);
			DataFlowBridge.dfBoneBufferCopyWorldPositions(ls.bonesPtr, layerPmxWorldPos, pmxBoneCount);
			computePmxWorldRotations(layerPmxLocalRot, layerPmxWorldRot);
			FrameBuffer.addRoleContributions(tag, src, alpha, fkWorldRot, fkPos,
				fkActive, ls.config.boneMask,
				provenanceRoleToPmxBoneIndex,
				provenancePmxBoneNames, layerPmxLocalRot, layerPmxLocalPos, layerPmxWorldRot, layerPmxWorldPos);
		} else {
			FrameBuffer.addRoleContributions(tag, src, alpha, fkWorldRot, fkPos,
				fkActive, ls.config.boneMask);
		}
	}

	/**
	 * Record the final output buffer, bone by bone.
	 */
	private void recordProvenanceFinalOutput(long outputHbufPtr) {
		// Records every role of the final output with its active flag, after all layers have
		// blended.
		if (!FrameBuffer.enabled) return;

		DataFlowBridge.dfHumanoidBufferGetRotations(outputHbufPtr, baseWorldRot, baseTposeRot, baseActive, ROLE_COUNT);
		DataFlowBridge.dfHumanoidBufferGetPositions(outputHbufPtr, basePos, baseValid, ROLE_COUNT);

		for (int i = 0; i < ROLE_COUNT; i++) {
			int ri = i * 4;
			int pi = i * 3;
			FrameBuffer.setRoleFinal(i, baseActive[i] != 0,
				baseWorldRot[ri], baseWorldRot[ri + 1], baseWorldRot[ri + 2], baseWorldRot[ri + 3],
				basePos[pi], basePos[pi + 1], basePos[pi + 2]);
		}
	}

	// ── Provenance PMX mapping helpers ──

	private void ensureProvenanceSourceMapping(HumanoidSkelHandle anchorHumanoid, long mappingPmxPtr) {
		// Builds the role-to-PMX-bone table, using the handle's mapping or a fresh detection when
		// the handle has none. Roles beyond the source table stay -1. Names and parents are
		// re-read only when the PMX pointer changes or the arrays no longer match the bone count.
		if (anchorHumanoid == null || !anchorHumanoid.isValid() || mappingPmxPtr == 0 || pmxBoneCount <= 0) return;
		int[] roleToBone = anchorHumanoid.getBoneMapping();
		if (roleToBone == null || roleToBone.length == 0)
			roleToBone = DataFlowBridge.dfHumanoidDetect(mappingPmxPtr);
		int[] normalized = new int[ROLE_COUNT];
		java.util.Arrays.fill(normalized, -1);
		if (roleToBone != null) System.arraycopy(roleToBone, 0, normalized, 0, Math.min(ROLE_COUNT, roleToBone.length));

		boolean sameMapping = provenanceMappingPmxPtr == mappingPmxPtr;
		boolean samePerm = provenanceRoleToPmxBoneIndex != null && java.util.Arrays.equals(provenanceRoleToPmxBoneIndex, normalized);
		boolean hasNames = provenancePmxBoneNames != null && provenancePmxBoneNames.length == pmxBoneCount;
		boolean hasParents = provenancePmxParentIndices != null && provenancePmxParentIndices.length == pmxBoneCount;
		// An unchanged PMX, mapping, name list and parent list means the cached data is reused.
		if (sameMapping && samePerm && hasNames && hasParents) return;

		provenanceRoleToPmxBoneIndex = normalized;
		if (!sameMapping || provenancePmxBoneNames == null || provenancePmxBoneNames.length != pmxBoneCount) {
			provenancePmxBoneNames = new String[pmxBoneCount];
			for (int i = 0; i < pmxBoneCount; i++) {
				String n = DataFlowBridge.dfPmxGetBoneName(mappingPmxPtr, i);
				provenancePmxBoneNames[i] = n != null ? n : "";
			}
		}
		if (!sameMapping || provenancePmxParentIndices == null || provenancePmxParentIndices.length != pmxBoneCount) {
			provenancePmxParentIndices = new int[pmxBoneCount];
			DataFlowBridge.dfPmxBoneParentIndices(mappingPmxPtr, provenancePmxParentIndices, pmxBoneCount);
		}
		if (provenanceWorldRotState == null || provenanceWorldRotState.length != pmxBoneCount)
			provenanceWorldRotState = new byte[pmxBoneCount];
		provenanceMappingPmxPtr = mappingPmxPtr;
	}

	/**
	 * Clears the visit flags and then derives every bone's world rotation from its parent chain.
	 */
	private void computePmxWorldRotations(float[] localRot, float[] worldRot) {
		if (localRot == null || worldRot == null || provenancePmxParentIndices == null || provenanceWorldRotState == null || pmxBoneCount <= 0) return;
		java.util.Arrays.fill(provenanceWorldRotState, (byte) 0);
		for (int i = 0; i < pmxBoneCount; i++) computePmxWorldRotation(i, localRot, worldRot);
	}

	// State per bone: 0 = not visited, 1 = in progress (cycle), 2 = done
	private void computePmxWorldRotation(int idx, float[] localRot, float[] worldRot) {
		// A memoized depth-first walk: the world rotation is the parent's world rotation times the
		// local one, normalized. A missing parent, an out-of-range parent or a self parent makes
		// the bone a root. Reaching a bone that is still in progress, which means a cycle, also
		// treats it as a root.
		if (idx < 0 || idx >= pmxBoneCount) return;
		byte state = provenanceWorldRotState[idx];
		if (state == 2) return;
		int off = idx << 2;
		if (state == 1) {
			worldRot[off] = localRot[off]; worldRot[off + 1] = localRot[off + 1];
			worldRot[off + 2] = localRot[off + 2]; worldRot[off + 3] = localRot[off + 3];
			normalizeQuat(worldRot, off); provenanceWorldRotState[idx] = 2; return;
		}
		provenanceWorldRotState[idx] = 1;
		int pi = provenancePmxParentIndices[idx];
		if (pi < 0 || pi >= pmxBoneCount || pi == idx) {
			worldRot[off] = localRot[off]; worldRot[off + 1] = localRot[off + 1];
			worldRot[off + 2] = localRot[off + 2]; worldRot[off + 3] = localRot[off + 3];
			normalizeQuat(worldRot, off); provenanceWorldRotState[idx] = 2; return;
		}
		computePmxWorldRotation(pi, localRot, worldRot);
		int po = pi << 2;
		quatMul(worldRot[po], worldRot[po+1], worldRot[po+2], worldRot[po+3],
			localRot[off], localRot[off+1], localRot[off+2], localRot[off+3], worldRot, off);
		normalizeQuat(worldRot, off); provenanceWorldRotState[idx] = 2;
	}

	// ── SLERP / blend helpers ──

	private static float smoothstep(float t) {
		// The smooth curve 3t² - 2t³ after clamping t to 0..1, with zero slope at both ends. For
		// example, t = 0.25 gives 0.15625.
		float clamped = Math.max(0f, Math.min(1f, t));
		return clamped * clamped * (3f - 2f * clamped);
	}

	static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

	/**
	 * The factor is clamped, so out-of-range alphas cannot overshoot either end.
	 */
	private static float lerp(float a, float b, float t) {
		t = clamp01(t);
		return a + (b - a) * t;
	}

	/**
	 * SLERP between two quaternions with hemisphere selection.
	 * t=0→a, t=1→b.  Result written as xyzw to out[off..off+3].
	 */
	private static void slerp(float ax, float ay, float az, float aw,
							  float bx, float by, float bz, float bw,
							  float t, float[] out, int off) {
		// If the dot product is negative, b is negated so the arc is the short one. Above 0.9995
		// it blends linearly to avoid dividing by a tiny sine. The components are kept in the
		// order the arrays hold them, and the result is not renormalized.
		float dot = ax * bx + ay * by + az * bz + aw * bw;
		if (dot < 0f) { bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot; }
		float k0, k1;
		if (dot > 0.9995f) { k0 = 1.0f - t; k1 = t; }
		else {
			float angle = (float) Math.acos(dot);
			float sinA = (float) Math.sin(angle);
			k0 = (float) Math.sin((1.0f - t) * angle) / sinA;
			k1 = (float) Math.sin(t * angle) / sinA;
		}
		out[off] = k0*ax + k1*bx; out[off+1] = k0*ay + k1*by;
		out[off+2] = k0*az + k1*bz; out[off+3] = k0*aw + k1*bw;
	}

	/** SLERP without hemisphere check; the result is normalized. */
	private static void slerpNoFlip(float ax, float ay, float az, float aw,
									float bx, float by, float bz, float bw,
									float t, float[] out, int off) {
		// Keeps both inputs as given; callers have already aligned them with a reference. The dot
		// product is clamped for acos, and near-parallel or near-opposite inputs blend linearly
		// before the result is normalized.
		float dot = Math.max(-1f, Math.min(1f, ax * bx + ay * by + az * bz + aw * bw));
		float k0, k1;
		if (Math.abs(dot) > 0.9995f) { k0 = 1.0f - t; k1 = t; }
		else {
			float angle = (float) Math.acos(dot);
			float sinA = (float) Math.sin(angle);
			k0 = (float) Math.sin((1.0f - t) * angle) / sinA;
			k1 = (float) Math.sin(t * angle) / sinA;
		}
		out[off] = k0*ax + k1*bx; out[off+1] = k0*ay + k1*by;
		out[off+2] = k0*az + k1*bz; out[off+3] = k0*aw + k1*bw;
		normalizeQuat(out, off);
	}

	private static float quatDot(float ax, float ay, float az, float aw,
								 float bx, float by, float bz, float bw) {
		return ax * bx + ay * by + az * bz + aw * bw;
	}

	/**
	 * Hamilton quaternion product: (ax,ay,az,aw) * (bx,by,bz,bw).
	 * Result written as xyzw to out[off..off+3].
	 */
	private static void quatMul(float ax, float ay, float az, float aw,
								float bx, float by, float bz, float bw,
								float[] out, int off) {
		// Components are read and written as x, y, z, w, so callers must store quaternions in that
		// order for the product to hold.
		float ow = aw * bw - ax * bx - ay * by - az * bz;
		float ox = aw * bx + ax * bw + ay * bz - az * by;
		float oy = aw * by - ax * bz + ay * bw + az * bx;
		float oz = aw * bz + ax * by - ay * bx + az * bw;
		out[off] = ox; out[off+1] = oy; out[off+2] = oz; out[off+3] = ow;
	}

	/**
	 * A length at or below 1e-8 becomes the identity quaternion (0,0,0,1) instead of dividing by
	 * zero.
	 */
	private static void normalizeQuat(float[] q, int off) {
		float x = q[off], y = q[off+1], z = q[off+2], w = q[off+3];
		float len = (float) Math.sqrt(x*x + y*y + z*z + w*w);
		if (len <= 1e-8f) { q[off] = 0; q[off+1] = 0; q[off+2] = 0; q[off+3] = 1; return; }
		float inv = 1.0f / len;
		q[off] = x * inv; q[off+1] = y * inv; q[off+2] = z * inv; q[off+3] = w * inv;
	}

	/**
	 * Frees each layer's clip and its four buffer clones and zeroes the pointers, then does the
	 * same for the player layer. The shared output, residual and morph buffers are left for
	 * destroy.
	 */
	private void destroyAllLayers() {
		if (layerStates != null) {
			for (LayerState ls : layerStates) {
				destroyLayerVmd(ls);
				if (ls.bonesPtr != 0)     { DataFlowBridge.dfBoneBufferDestroy(ls.bonesPtr);            ls.bonesPtr = 0; }
				if (ls.prevBonesPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(ls.prevBonesPtr);        ls.prevBonesPtr = 0; }
				if (ls.humanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(ls.humanoidBufPtr); ls.humanoidBufPtr = 0; }
				if (ls.prevHumanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(ls.prevHumanoidBufPtr); ls.prevHumanoidBufPtr = 0; }
			}
		}
		// Clean up player layer state
		destroyLayerVmd(playerLayerState);
		if (playerLayerState.bonesPtr != 0)     { DataFlowBridge.dfBoneBufferDestroy(playerLayerState.bonesPtr);            playerLayerState.bonesPtr = 0; }
		if (playerLayerState.prevBonesPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(playerLayerState.prevBonesPtr);        playerLayerState.prevBonesPtr = 0; }
		if (playerLayerState.humanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.humanoidBufPtr); playerLayerState.humanoidBufPtr = 0; }
		if (playerLayerState.prevHumanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.prevHumanoidBufPtr); playerLayerState.prevHumanoidBufPtr = 0; }
	}

	/**
	 * Puts the player layer back to an fk source with no clip and no buffers. It is called from
	 * init, where the pointers are zeroed without being freed.
	 */
	private void resetPlayerLayerState() {
		playerLayerState.config = null;
		playerLayerState.currentState = null;
		playerLayerState.currentSource = "fk";
		playerLayerState.prevSource = "fk";
		playerLayerState.blendTimer = 0f;
		playerLayerState.inTransition = false;
		playerLayerState.active = false;
		playerLayerState.fadingOut = false;
		playerLayerState.transPhase = TransPhase.NONE;
		playerLayerState.pendingState = null;
		playerLayerState.pendingSource = null;
		playerLayerState.debouncedState = null;
		playerLayerState.debounceTimer = 0f;
		playerLayerState.currentSubIndex = -1;
		playerLayerState.lastSubIndex = -1;
		playerLayerState.subTimer = 0f;
		playerLayerState.vmdPtr = 0;
		playerLayerState.motionCtxPtr = 0;
		playerLayerState.loadedVmdPath = null;
		playerLayerState.totalFrames = 0;
		playerLayerState.singleFramePoseHold = false;
		playerLayerState.finished = false;
		playerLayerState.currentLoop = true;
		playerLayerState.currentBlendWeight = 1.0f;
		playerLayerState.prevBlendWeight = 1.0f;
		playerLayerState.bonesPtr = 0;
		playerLayerState.prevBonesPtr = 0;
		playerLayerState.humanoidBufPtr = 0;
		playerLayerState.prevHumanoidBufPtr = 0;
		playerLayerState.fkHipsYDelta = 0f;
		playerLayerState.effectiveCrossfadeTime = 0f;
		playerLayerState.postFinishFromState = null;
		playerLayerState.pendingDeactivation = false;
		playerLayerState.sampledMorphs = java.util.List.of();
		playerLayerState.sampledMorphFrame = 0f;
		playerLayerState.prevSampledStateName = null;
		playerLayerState.prevSampledVmdPath = null;
		playerLayerState.prevSampledLoop = true;
		playerLayerState.prevSampledPriority = 0;
		playerLayerState.prevSampledMorphs = java.util.List.of();
		playerLayerState.prevSampledMorphFrame = 0f;
	}

	/**
	 * Frees every native object the node owns: layer buffers and clips through destroyAllLayers,
	 * then the shared output, previous-output, residual and morph buffers. It also drops the
	 * cached provenance mapping, so a later init starts clean.
	 */
	@Override
	public void destroy() {
		destroyAllLayers();
		if (outputBufPtr != 0)     { DataFlowBridge.dfHumanoidBufferDestroy(outputBufPtr);             outputBufPtr = 0; }
		if (prevOutputBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(prevOutputBufPtr);         prevOutputBufPtr = 0; }
		if (residualPmxBufPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(residualPmxBufPtr);           residualPmxBufPtr = 0; }
		if (sharedMorphBufPtr != 0) { DataFlowBridge.dfMorphBufferDestroy(sharedMorphBufPtr);           sharedMorphBufPtr = 0; }
		if (activeExternalConditionKeys != null) activeExternalConditionKeys.clear();
		provenanceRoleToPmxBoneIndex = null;
		provenancePmxBoneNames = null;
		provenancePmxParentIndices = null;
		provenanceWorldRotState = null;
		provenanceMappingPmxPtr = 0;
	}

}
