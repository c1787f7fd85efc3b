package net.norterio.jaltalix.core.nodes;
import com.google.gson.JsonObject;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import jaltalix.FrameBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    // ---- Inputs / Outputs ----
    @In("HumanoidSkel") public Object inHumanoid = null;
    @In("PmxSkel") public Object inPmxSkel = null;
    @In("BodyState") public Object inBodyState = null;
    @In("DualMode") public Object inDualMode = null;
    @In("UpperBodyMode") public Object inUpperBodyMode = null;
    @In("RightActionState") public Object inRightActionState = null;
    @In("LeftActionState") public Object inLeftActionState = null;
    @In("ExternalConditions") public Object inExternalConditions = null;
    @In("PlayerActive") public Object inPlayerActive = null;
    @In("PlayerVmdPath") public Object inPlayerVmdPath = null;
    @In("PlayerLoop") public Object inPlayerLoop = null;
    @In("PlayerFrame") public Object inPlayerFrame = null;

    @Param("Config Path") public String configPath = "";
    @Param("VMD Base Dir") public String vmdBaseDir = "";
    public String modelMotionDir = "";
    @Param("Body VMD Map") public String bodyVmdMap = "";
    @Param("Action VMD Map") public String actionVmdMap = "";
    @Param("State Blend Weights") public String stateBlendWeights = "";
    @Param("Spear VMD Map") public String spearVmdMap = "";

    @Out("HumanoidSkel") public Object outHumanoid = null;
    @Out("DebugPmxSkel") public Object outDebugPmxSkel = null;
    @Out("DirectPmxSkel") public Object outDirectPmxSkel = null;
    @Out("ResidualPmxSkel") public Object outResidualPmxSkel = null;
    @Out("ResidualBoneMask") public Object outResidualBoneMask = null;
    @Out("ExprState") public String outExprState = "";
    @Out("ExprVmd") public String outExprVmd = "";
    @Out("ExprLoop") public boolean outExprLoop = true;
    @Out("ExprStack") public Object outExprStack = List.of();
    @Out("ExprStackJson") public String outExprStackJson = "[]";

    // ---- Condition / Config Model ----

    public static class Condition {
        public String param;
        public String op;
        public Object value;

        public Condition(String p, String o, Object v) {
            this.param = p; this.op = o; this.value = v;
        }

        @Override
        public String toString() {
            return param + " " + op + " " + McStateDetectorNode.describeConditionValue(param, value);
        }
    }

    public static class RandomSubEntry {
        public String name;
        public String source;
        public String vmd;
        public boolean loop;
        public float weight;
        public float blendWeight;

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

        public boolean isRandomGroup() {
            return randomEntries != null && !randomEntries.isEmpty();
        }
    }

    public static class PostFinishConfig {
        public Condition condition;
        public String stateIfTrue;
        public String stateIfFalse;
        public float crossfadeTime = -1f;
        public Map<String, Object> contextWrites;
    }

    public static StateEntry createStateEntry(String source, String vmd, boolean loop) {
        return new StateEntry(source, vmd, loop);
    }

    public record MorphSample(int index, float weight) {}

    public record RuntimeStateSnapshot(String bodyState, String upperBodyMode, String rightActionState,
            String leftActionState) {
        public RuntimeStateSnapshot(String bodyState, String upperBodyMode, String rightActionState,
                String leftActionState) {
            this.bodyState = bodyState != null ? bodyState : "";
            this.upperBodyMode = upperBodyMode != null ? upperBodyMode : "";
            this.rightActionState = rightActionState != null ? rightActionState : "";
            this.leftActionState = leftActionState != null ? leftActionState : "";
        }
    }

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

    public static class LayerConfig {
        public String name;
        public String stateInput;
        public String blendMode; // crossfade | overlay
        public boolean[] boneMask;
        public float crossfadeTime;
        public float transitionDebounce;
        public String defaultSource;
        public boolean autoReturn;
        public String enterVmd;
        public String exitVmd;
        public Map<String, StateEntry> states = new LinkedHashMap<>();
    }

    // ---- Config Model ----

    public static class AnimConfig {
        public String vmdBaseDir = "";
        public Map<String, boolean[]> boneMasks = new LinkedHashMap<>();
        public List<LayerConfig> layers = new ArrayList<>();
        public JsonObject editorGraph = null;
    }

    // ---- Per-layer execution state ----

    public enum TransPhase { NONE, ENTERING, ACTIVE, EXITING }

    public static class LayerState {
        public LayerConfig config;
        public String currentState;
        public String currentSource;
        public String prevSource;
        public float blendTimer;
        public boolean inTransition;
        public boolean active;
        public boolean fadingOut;
        public TransPhase transPhase = TransPhase.NONE;
        public String pendingState;
        public String pendingSource;
        public String debouncedState;
        public float debounceTimer;
        public int currentSubIndex = -1;
        public int lastSubIndex = -1;
        public float subTimer = 0f;
        public long vmdPtr;
        public long motionCtxPtr;
        public String loadedVmdPath;
        public int totalFrames;
        public boolean singleFramePoseHold;
        public boolean finished;
        public boolean currentLoop;
        public float currentBlendWeight = 1.0f;
        public float prevBlendWeight = 1.0f;
        public long bonesPtr;
        public long prevBonesPtr;
        public long humanoidBufPtr;
        public long prevHumanoidBufPtr;
        public float fkHipsYDelta;
        public float effectiveCrossfadeTime;
        public String postFinishFromState;
        public boolean pendingDeactivation;
        public List<MorphSample> sampledMorphs = List.of();
        public float sampledMorphFrame;
        public String prevSampledStateName;
        public String prevSampledVmdPath;
        public boolean prevSampledLoop;
        public int prevSampledPriority;
        public List<MorphSample> prevSampledMorphs = List.of();
        public float prevSampledMorphFrame;
    }

    // ---- Runtime State ----

    private transient AnimConfig animConfig;
    private transient List<LayerState> layerStates;
    private final transient LayerState playerLayerState = new LayerState();
    private transient String loadedConfigPath;
    private final transient Random rng = new Random();
    private transient long outputBufPtr;
    private transient long prevOutputBufPtr;
    private transient long residualPmxBufPtr;
    private transient long sharedMorphBufPtr;
    private transient long morphBufBoundPmx;
    private transient int morphCount;
    private transient long lastInputBonesPtr;
    private transient long lastInputHumanoidPtr;
    private transient String lastStateBlendWeightsStr;
    private transient String lastSpearVmdMapStr;
    private transient int debugFrameCounter;

    // ---- Pre-allocated FK buffers (avoids per-frame allocation) ----
    private transient float[] baseWorldRot;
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
    private transient int pmxBoneCount;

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

    private transient Set<String> activeExternalConditionKeys;

    private transient float currentRootRotX;
    private transient float currentRootRotY;
    private transient float currentRootRotZ;
    private transient float currentRootRotW;

    // ---- Provenance mapping (cached per-PMX) ----

    private transient int[] provenanceRoleToPmxBoneIndex;
    private transient String[] provenancePmxBoneNames;
    private transient int[] provenancePmxParentIndices;
    private transient byte[] provenanceWorldRotState;
    private transient long provenanceMappingPmxPtr;

    record PlayerOverrideRequest(boolean active, String vmdPath, boolean loop, float frame) {}

    // ---- Role constants ----
    private static final int ROLE_HIPS = 1;
    private static final String PLAYER_PLAYBACK_LAYER_NAME = "player_only_playback";
    private static final String PLAYER_PLAYBACK_STATE_NAME = "player_only_playback";
    private static final String PLAYER_UPPER_BODY_PLAYBACK_STATE_NAME = "player_upper_body_playback";
    private static final String UPPER_BODY_LAYER_NAME = "upper_body";
    private static final String PLAYER_UPPER_BODY_PLAYBACK_CTX_KEY = "csm.playerUpperBodyPlaybackActive";
    private static final String PLAYER_RUNTIME_VMD_TOKEN = "__player_runtime__";
    private static final int PLAYER_PLAYBACK_PRIORITY = 999;

    private static final int ROLE_COUNT = 56;

    private static boolean[] createFullBodyMask() {
        boolean[] mask = new boolean[ROLE_COUNT];
        Arrays.fill(mask, true);
        return mask;
    }

    // ---- Lifecycle ----

    @Override
    public void init(FrameContext ctx) {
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

    public void execute(FrameContext ctx) {
        float dt = ctx.dt;
        debugFrameCounter++;

        Object humanoidObj = inHumanoid;
        HumanoidSkelHandle humanoid = humanoidObj instanceof HumanoidSkelHandle h ? h : null;
        Object pmxObj = inPmxSkel;
        PmxSkelHandle pmxHandle = pmxObj instanceof PmxSkelHandle h ? h : null;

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

        loadConfigIfNeeded();

        long pmxPtr = (pmxHandle != null && pmxHandle.isValid()) ? pmxHandle.getPmxPtr() : 0;
        long pmxBonesPtr = (pmxHandle != null && pmxHandle.isValid()) ? pmxHandle.getBonesPtr() : 0;
        long inBuf = humanoid.getHumanoidBufPtr();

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

        applyExternalConditions(ctx);
        ctx.put(PLAYER_UPPER_BODY_PLAYBACK_CTX_KEY, isUpperBodyGesturePlaybackActive());

        boolean hasLayers = animConfig != null && !layerStates.isEmpty();
        if (hasLayers) {
            updatePlayerPlaybackBoneMask();
        }

        if (hasLayers) {
            for (LayerState layer : layerStates) {
                String stateName = selectLayerState(layer, ctx);
                updateLayerDecision(layer, stateName, dt, ctx.enginePtr, pmxHandle, ctx);
            }
            recordProvenanceLayerStates(ctx, pmxPtr);
        }

        copyHumanoidBuffer(outputBufPtr, inBuf);
        recordProvenanceBasePose(inBuf);

        boolean[] layerWasAnimated = hasLayers ? new boolean[layerStates.size()] : null;
        float[] layerBlendAlpha = hasLayers ? new float[layerStates.size()] : null;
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

                boolean evaluated = evaluateLayerVmd(layer, dt, pmxPtr, ctx.enginePtr, pmxHandle);

                float contributionAlpha = 0.0f;
                layer.fkHipsYDelta = 0;
                if (evaluated && !Float.isNaN(humanoid.getTposeHipsY())) {
                    DataFlowBridge.dfHumanoidBufferGetPositions(layer.humanoidBufPtr, fkPos, fkValid, ROLE_COUNT);
                    if (fkValid[ROLE_HIPS] != 0) {
                        layer.fkHipsYDelta = fkPos[ROLE_HIPS * 3 + 1] - humanoid.getTposeHipsY();
                    }
                }

                if (layer.config.autoReturn) {
                    layer.finished = checkVmdFinished(layer);
                } else {
                    StateEntry livePost = layer.currentState != null ? layer.config.states.get(layer.currentState) : null;
                    if (!layer.finished && livePost != null && livePost.postFinish != null) {
                        layer.finished = checkVmdFinished(layer);
                    }
                }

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
                layerWasAnimated[layerIdx] = evaluated && contributionAlpha > 0.001f;
                layerBlendAlpha[layerIdx] = contributionAlpha;
            }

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
        RuntimeStateSnapshot runtimeSnapshot = getRuntimeStateSnapshot();
        ctx.put("anim.bodyLayerState",
                runtimeSnapshot.bodyState().isBlank() ? bodyLayerState : runtimeSnapshot.bodyState());
        ctx.put("anim.upperBodyLayerState", runtimeSnapshot.upperBodyMode());
        ctx.put("anim.rightActionLayerState", runtimeSnapshot.rightActionState());
        ctx.put("anim.leftActionLayerState", runtimeSnapshot.leftActionState());

        HumanoidSkelHandle outH = new HumanoidSkelHandle(outputBufPtr, humanoid.getBoneMapping(), humanoid.getPmxPtr(), humanoid.getBonesPtr());
        outH.copyRootFrom(humanoid);
        if (!Float.isNaN(humanoid.getTposeHipsY())) {
            outH.setTposeHipsY(humanoid.getTposeHipsY());
        }
        this.outHumanoid = outH;

        if (hasLayers) {
            buildResidualPmxOutput(pmxHandle, pmxBonesPtr, pmxPtr, layerWasAnimated, layerBlendAlpha, layerExecutionOrder);
        } else {
            this.outResidualPmxSkel = pmxHandle;
            this.outResidualBoneMask = null;
        }
        recordProvenanceFinalOutput(outputBufPtr);

        if (prevOutputBufPtr != 0) {
            copyHumanoidBuffer(prevOutputBufPtr, outputBufPtr);
        }

        this.outDebugPmxSkel = null;
        this.outDirectPmxSkel = null;
        ctx.put("csm.sleepDirectActive", Boolean.FALSE);
        if (pmxHandle != null && pmxHandle.isValid()) {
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

        updateExpressionOutputs(ctx);
        ctx.put("equipmentAttachmentMotionClips", collectAttachmentMotionClips(layerExecutionOrder));
    }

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

}
