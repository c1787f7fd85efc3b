/*
 * Drives a native ragdoll context each frame from a humanoid target pose, with PD gains that can
 * be tuned in the editor or set from built-in presets. execute first copies preset values into the
 * tuning fields when the preset changes, then requires a valid ragdoll handle. It mirrors the
 * incoming humanoid buffer into a node-owned buffer attached to that handle, and recreates the
 * native context when the PMX pointer or config array changes. It then pushes a packed gain array
 * and a root override, and syncs targets from a second copy in which eye, jaw and finger roles are
 * reset. renderInspector writes every edit to both this node and its counterpart in the live
 * graph, and destroy frees the native context and both owned buffers.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.type.ImInt;

/**
 * Ragdoll PD tracking controller with presets: Moderate (default) / Ultra Stable / Motion Matching / Custom /
 * Character Ctrl.
 */
@NodeInfo(name = "PD Controller", category = "Physics")
public class PdControllerNode extends Node implements CustomInspectable {

    /**
     * Declared as Object so any upstream value can connect; execute uses it only when it is a
     * valid HumanoidSkelHandle, and otherwise skips both the clone and the root override.
     */
    @In("HumanoidSkel")
    public Object inputHumanoid = null;
    /**
     * Required input: anything other than a valid RagdollHandle makes execute output null.
     */
    @In("Ragdoll")
    public Object inputRagdoll = null;

    /**
     * Set to the same RagdollHandle that was received, after execute has attached the owned
     * humanoid buffer and the context pointer to it.
     */
    @Out("Ragdoll")
    public Object outputRagdoll = null;

    /* ---- Preset system ---- */
    public static final int PRESET_MODERATE      = 0;
    public static final int PRESET_ULTRA_STABLE  = 1;
    public static final int PRESET_MOTION_MATCH  = 2;
    /**
     * applyPreset never applies Custom; it marks fields edited by hand, and execute skips preset
     * application while it is selected.
     */
    public static final int PRESET_CUSTOM        = 3;
    public static final int PRESET_CHARACTER_CTRL = 4;

    /**
     * Index order must match the PRESET_ constants and the pdPreset choices, because the combo
     * index is stored directly as the preset value.
     */
    private static final String[] PRESET_LABELS = {
            "Moderate", "Ultra Stable", "Motion Matching", "Custom", "Character Ctrl"
    };

    @Param(value = "PD Preset", choices = {"Moderate", "Ultra Stable", "Motion Matching", "Custom", "Character Ctrl"})
    public int pdPreset = PRESET_MODERATE;

    @Param("PD Enabled") public boolean pdEnabled       = true;
    @Param(value = "Angular Damping", min = 0f, max = 1f) public float angularDamping = 0.85f;
    @Param(value = "Max DOmega P",    min = 1f, max = 200f) public float maxDOmega = 35.0f;
    @Param(value = "Max DOmega D",    min = 0f, max = 200f) public float maxDOmegaD = 0.0f;
    @Param(value = "Limit Margin",    min = 0f, max = 3.14f) public float limitMargin = 0.5f;
    @Param("Baked Omega")             public boolean useBakedOmega = false;
    @Param(value = "Gravity Comp",    min = 0f, max = 1f) public float gravityComp = 0.8f;
    /**
     * These hips defaults only last until the first execute with a non-Custom preset: lastPreset
     * starts at -1, so Moderate is applied and replaces them with 400, 80 and 300.
     */
    @Param(value = "Hips Pos Kp",     min = 0f, max = 20000f) public float hipsPosKp = 3000.0f;
    @Param(value = "Hips Pos Kd",     min = 0f, max = 5000f)  public float hipsPosKd = 400.0f;
    @Param(value = "Hips Pos MaxF",   min = 0f, max = 20000f) public float hipsPosMaxF = 1600.0f;

    // Balance controller
    @Param("Balance Enabled")         public boolean balanceEnabled = false;
    @Param(value = "Balance Kp",      min = 0f, max = 1000f) public float balanceKp   = 70.0f;
    @Param(value = "Balance Kd",      min = 0f, max = 500f)  public float balanceKd   = 50.0f;
    @Param(value = "Balance MaxF",    min = 0f, max = 1600f) public float balanceMaxF = 40.0f;

    // Target smoothing / idle lock
    @Param(value = "Target Halflife", min = 0f, max = 0.5f) public float targetHalflife = 0.0f;
    @Param(value = "Idle Lock Time",  min = 0f, max = 2.0f) public float idleLockTime = 0.0f;

    /**
     * Native ragdoll context owned by this node; zero means none, and it is rebuilt whenever
     * boundPmx or boundConfig no longer match the handle.
     */
    private long    ragdollCtxPtr  = 0;
    private long    boundPmx       = 0;
    /**
     * Compared by reference, not by contents, so a new config array with equal values still forces
     * a rebuild.
     */
    private float[] boundConfig    = null;
    /**
     * Preset last copied into the fields; the initial -1 makes the chosen preset apply on the
     * first frame.
     */
    private int     lastPreset     = -1;
    /**
     * Reused every frame: x, y, z position in PMX units followed by the x, y, z, w rotation taken
     * unchanged from the humanoid root.
     */
    private final float[] rootOverride = new float[7];

    /**
     * Number of humanoid roles read from and written to each buffer; the scratch arrays below hold
     * 4 floats per role for rotations and 3 for positions.
     */
    private static final int ROLE_COUNT = 56;
    private static final int ROLE_L_EYE = 23;
    private static final int ROLE_R_EYE = 24;
    /**
     * Roles 23 to 55 (eyes, jaw and the finger range) are the ones reset in the filtered target
     * buffer.
     */
    private static final int ROLE_JAW = 25;
    private static final int ROLE_FINGER_START = 26;
    private static final int ROLE_FINGER_END = 55;

    // node-owned copies of the pipeline humanoid buffer and of the filtered target buffer
    private long ownedHumanoidBufPtr = 0;
    /**
     * Pipeline buffer the owned clone was made from; a different pointer forces a fresh clone
     * instead of an in-place copy.
     */
    private long lastPipelineBufPtr  = 0;
    /**
     * Second node-owned buffer, cloned from the ragdoll's humanoid buffer and handed to the target
     * sync with selected roles reset; lastFilteredSourcePtr tracks its source the same way
     * lastPipelineBufPtr does.
     */
    private long filteredTargetBufPtr = 0;
    private long lastFilteredSourcePtr = 0;

    /**
     * Scratch arrays shared by copyHumanoidBuffer and clearFilteredRoles; each of those methods
     * refills them from its own source buffer before using them.
     */
    private final float[] filterWorldRot = new float[ROLE_COUNT * 4];
    private final float[] filterTposeRot = new float[ROLE_COUNT * 4];
    private final int[] filterActive = new int[ROLE_COUNT];
    private final float[] filterPos = new float[ROLE_COUNT * 3];
    private final int[] filterValid = new int[ROLE_COUNT];

    /* debug capture - runtime capability */
    private static boolean ragdollDebugFrameSupported = true;
    /**
     * Static like the debug-frame flag above: after one UnsatisfiedLinkError, every instance skips
     * the snapshot capture call.
     */
    private static boolean snapshotHumanoidCaptureSupported = true;

    @Override
    public void execute(FrameContext ctx) {
        // handle preset change
        if (pdPreset != PRESET_CUSTOM && pdPreset != lastPreset) {
            applyPreset(pdPreset);
            lastPreset = pdPreset;
        }
        // Recording Custom means that picking any built-in preset afterwards, even the one used
        // before, differs from lastPreset and is applied again.
        if (pdPreset == PRESET_CUSTOM) lastPreset = PRESET_CUSTOM;

        // The preset step above still runs without a ragdoll; only the native work below is
        // skipped.
        if (!(inputRagdoll instanceof RagdollHandle rh) || !rh.isValid()) {
            outputRagdoll = null;
            return;
        }

        // PD consumes a node-owned clone, not the shared pipeline buffer.
        if (inputHumanoid instanceof HumanoidSkelHandle hh && hh.isValid()) {
            long pipelineBuf = hh.getHumanoidBufPtr();
            if (pipelineBuf != 0) {
                // Clone when nothing is owned yet or the upstream pointer changed, freeing the old
                // clone first; otherwise the existing clone is overwritten in place and no new
                // buffer is allocated.
                if (ownedHumanoidBufPtr == 0 || lastPipelineBufPtr != pipelineBuf) {
                    if (ownedHumanoidBufPtr != 0) DataFlowBridge.dfHumanoidBufferDestroy(ownedHumanoidBufPtr);
                    ownedHumanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(pipelineBuf);
                    lastPipelineBufPtr = pipelineBuf;
                } else {
                    copyHumanoidBuffer(ownedHumanoidBufPtr, pipelineBuf);
                }
                // The ragdoll handle now points at the owned clone, so the target buffer read
                // further down comes from this copy and not from the pipeline buffer.
                rh.setHumanoidBufPtr(ownedHumanoidBufPtr);
            }
        }

        long pmx = rh.getPmxPtr();
        float[] configFloats = rh.getConfigFloats();

        // create or rebuild ragdoll context if PMX or config changed
        if (ragdollCtxPtr == 0 || boundPmx != pmx || configFloats != boundConfig) {
            destroyCtx();
            if (configFloats != null) {
                ragdollCtxPtr = DataFlowBridge.dfRagdollCtxCreate(pmx, configFloats, 1);
                boundPmx = pmx;
                boundConfig = configFloats;
            }
        }
        if (ragdollCtxPtr != 0) {
            // Positional layout: 0 constant 1, 1 enabled flag, 2 gravity comp, 3 damping, 4 max
            // dOmega P, 5 limit margin, 6 to 8 hips Kp, Kd, MaxF, 9 max dOmega D, 10 baked flag,
            // 11 to 14 balance flag, Kp, Kd, MaxF, 15 and 16 zero, 17 halflife, 18 idle lock. The
            // array is rebuilt and sent every frame, so edits reach the context on the next
            // execute, and moving a field shifts every later index.
            float[] pdConfig = {
                    1.0f,
                    pdEnabled ? 1.0f : 0.0f,
                    gravityComp,
                    angularDamping,
                    maxDOmega,
                    limitMargin,
                    hipsPosKp,
                    hipsPosKd,
                    hipsPosMaxF,
                    maxDOmegaD,
                    useBakedOmega ? 1.0f : 0.0f,
                    balanceEnabled ? 1.0f : 0.0f,
                    balanceKp,
                    balanceKd,
                    balanceMaxF,
                    0.0f,                 // reserved
                    0.0f,                 // reserved
                    targetHalflife,       // idx 17
                    idleLockTime,         // idx 18
            };
            DataFlowBridge.dfRagdollSetPdConfig(ragdollCtxPtr, pdConfig);

            // pass root override to ragdoll while the humanoid root is active
            if (inputHumanoid instanceof HumanoidSkelHandle hh2 && hh2.isRootActive()) {
                // The physics-to-PMX scale comes from the frame context and defaults to 0.08 when
                // absent or not a Number; example: scale 0.08 gives invS 12.5, so a root x of 2.0
                // becomes 25.0 PMX units.
                Object scaleObj = ctx.get("pmxScale");
                float pmxScale = (scaleObj instanceof Number _n) ? _n.floatValue() : 0.08f;
                float invS = 1f / pmxScale;
                rootOverride[0] = hh2.getRootPosX() * invS;  // physics rootPos.x → PMX units
                rootOverride[1] = hh2.getRootPosY() * invS;  // physics rootPos.y → PMX units
                rootOverride[2] = hh2.getRootPosZ() * invS;  // physics rootPos.z → PMX units
                // Rotation components pass through unscaled, in x, y, z, w order.
                rootOverride[3] = hh2.getRootRotX();  rootOverride[4] = hh2.getRootRotY();
                rootOverride[5] = hh2.getRootRotZ();  rootOverride[6] = hh2.getRootRotW();
                DataFlowBridge.dfRagdollSetRootOverride(ragdollCtxPtr, rootOverride);
            } else {
                // Cleared on every frame where the humanoid is missing or its root is inactive, so
                // an override set on an earlier frame does not carry over.
                DataFlowBridge.dfRagdollClearRootOverride(ragdollCtxPtr);
            }

            // Normally the owned clone set above; it is copied once more into the filtered buffer,
            // so resetting roles leaves the buffer attached to the handle intact.
            long targetBuf = rh.getHumanoidBufPtr();
            if (targetBuf != 0) {
                targetBuf = getFilteredTargetBuffer(targetBuf);
            }

            // An UnsatisfiedLinkError means the native library lacks this entry point; the static
            // flag then turns the call off for all instances.
            if (ragdollDebugFrameSupported) {
                try {
                    DataFlowBridge.dfRagdollSetDebugFrame(ragdollCtxPtr, getDebugFrame(ctx));
                } catch (UnsatisfiedLinkError ignored) {
                    ragdollDebugFrameSupported = false;
                }
            }
            // Capture receives the filtered buffer and runs before the sync; it is skipped when
            // pmx or the buffer is zero.
            captureSnapshotHumanoid(ctx, ragdollCtxPtr, pmx, targetBuf);
            // A zero targetBuf is passed on unchanged when the handle carries no humanoid buffer.
            DataFlowBridge.dfRagdollSyncTargets(ragdollCtxPtr, targetBuf);
            // Publishes the context both on the handle and under the frame context key
            // ragdollCtxPtr, so readers of either can reach it.
            rh.setRagdollCtxPtr(ragdollCtxPtr);
            ctx.put("ragdollCtxPtr", ragdollCtxPtr);
        }

        // Also reached when no context could be created, in which case the handle is forwarded
        // without this node setting a context pointer.
        outputRagdoll = rh;
    }

    /**
     * Returns the Integer stored under physicsDebugFrameId, or -1 when the key is absent or holds
     * another type.
     */
    private static int getDebugFrame(FrameContext ctx) {
        Object debugFrameObj = ctx.get("physicsDebugFrameId");
        return debugFrameObj instanceof Integer ? (Integer) debugFrameObj : -1;
    }

    /**
     * Records the humanoid target buffer for the current debug frame id through the native
     * snapshot capture, tagged with the context and PMX pointers.
     */
    private void captureSnapshotHumanoid(FrameContext ctx, long ctxHandle, long pmx, long humanoidBuf) {
        if (!snapshotHumanoidCaptureSupported || pmx == 0 || humanoidBuf == 0) return;
        try {
            DataFlowBridge.dfPhysicsSnapshotCaptureHumanoid(
                    getDebugFrame(ctx), 2, 200, ctxHandle, pmx, humanoidBuf);
        } catch (UnsatisfiedLinkError ignored) {
            snapshotHumanoidCaptureSupported = false;
        }
    }

    /**
     * Keeps a node-owned copy of sourceBuf: it is cloned on first use or when the source pointer
     * changes, and copied in place otherwise, then the eye, jaw and finger roles are reset. If
     * cloning returns zero, the unfiltered source is returned instead.
     */
    private long getFilteredTargetBuffer(long sourceBuf) {
        if (sourceBuf == 0) return 0;

        if (filteredTargetBufPtr == 0 || lastFilteredSourcePtr != sourceBuf) {
            if (filteredTargetBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(filteredTargetBufPtr);
            }
            filteredTargetBufPtr = DataFlowBridge.dfHumanoidBufferClone(sourceBuf);
            lastFilteredSourcePtr = sourceBuf;
        } else {
            copyHumanoidBuffer(filteredTargetBufPtr, sourceBuf);
        }

        if (filteredTargetBufPtr == 0) return sourceBuf;

        clearFilteredRoles(filteredTargetBufPtr);
        return filteredTargetBufPtr;
    }

    /**
     * Both reads must come first: clearRole takes the T-pose rotation and current position of each
     * role from the scratch arrays filled here.
     */
    private void clearFilteredRoles(long bufPtr) {
        DataFlowBridge.dfHumanoidBufferGetRotations(bufPtr, filterWorldRot, filterTposeRot, filterActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(bufPtr, filterPos, filterValid, ROLE_COUNT);

        clearRole(bufPtr, ROLE_L_EYE);
        clearRole(bufPtr, ROLE_R_EYE);
        clearRole(bufPtr, ROLE_JAW);
        // Covers roles 26 through 55 inclusive, 30 roles, which with the eyes and jaw makes 33
        // reset roles.
        for (int role = ROLE_FINGER_START; role <= ROLE_FINGER_END; role++) {
            clearRole(bufPtr, role);
        }
    }

    /**
     * Writes the role's T-pose rotation with its existing position, and a 0 in the slot that
     * copyHumanoidBuffer fills from the active flags, which marks the role inactive. Example: role
     * 23 reads rotation indices 92 to 95 and position indices 69 to 71.
     */
    private void clearRole(long bufPtr, int role) {
        int ri = role * 4;
        int pi = role * 3;
        DataFlowBridge.dfHumanoidBufferSetTransform(bufPtr, role,
                filterTposeRot[ri], filterTposeRot[ri + 1], filterTposeRot[ri + 2], filterTposeRot[ri + 3],
                filterPos[pi], filterPos[pi + 1], filterPos[pi + 2], 0);
    }

    /**
     * Copies the world rotation, position and active flag of each of the 56 roles from srcBuf into
     * dstBuf through the scratch arrays.
     */
    private void copyHumanoidBuffer(long dstBuf, long srcBuf) {
        DataFlowBridge.dfHumanoidBufferGetRotations(srcBuf, filterWorldRot, filterTposeRot, filterActive, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(srcBuf, filterPos, filterValid, ROLE_COUNT);

        for (int role = 0; role < ROLE_COUNT; role++) {
            // Rotation arrays use 4 floats per role and position arrays use 3, so role 10 maps to
            // indices 40 to 43 and 30 to 32.
            int ri = role * 4;
            int pi = role * 3;
            DataFlowBridge.dfHumanoidBufferSetTransform(dstBuf, role,
                    filterWorldRot[ri], filterWorldRot[ri + 1], filterWorldRot[ri + 2], filterWorldRot[ri + 3],
                    filterPos[pi], filterPos[pi + 1], filterPos[pi + 2], filterActive[role]);
        }
    }

    /** Apply built-in PD presets. No-op for PRESET_CUSTOM. */
    public void applyPreset(int preset) {
        // Each built-in case sets every tuning field except pdEnabled, so a preset fully replaces
        // earlier hand edits; Custom and unknown values fall through to the empty default.
        switch (preset) {
            case PRESET_MODERATE -> {
                angularDamping = 0.85f;
                maxDOmega      = 35.0f;
                maxDOmegaD     = 0.0f; useBakedOmega = false;
                gravityComp    = 0.8f;
                limitMargin    = 0.5f;
                hipsPosKp      = 400.0f; hipsPosKd = 80.0f; hipsPosMaxF = 300.0f;
                balanceEnabled = false; balanceKp = 70.0f; balanceKd = 50.0f; balanceMaxF = 40.0f;
                targetHalflife = 0.0f; idleLockTime = 0.0f;
            }
            case PRESET_ULTRA_STABLE -> {
                angularDamping = 0.95f;
                maxDOmega      = 30.0f; maxDOmegaD = 0.0f; useBakedOmega = false;
                gravityComp    = 0.99f;
                limitMargin    = 0.5f;
                hipsPosKp = 600.0f; hipsPosKd = 100.0f; hipsPosMaxF = 400.0f;
                balanceEnabled = false; balanceKp = 70.0f; balanceKd = 50.0f; balanceMaxF = 40.0f;
                targetHalflife = 0.0f; idleLockTime = 0.0f;
            }
            case PRESET_MOTION_MATCH -> {
                angularDamping = 0.55f;
                maxDOmega      = 80.0f;
                maxDOmegaD     = 0.0f; useBakedOmega = false;
                gravityComp    = 0.88f;
                limitMargin    = 0.5f;
                hipsPosKp = 450.0f; hipsPosKd = 90.0f; hipsPosMaxF = 400.0f;
                // Enable balance controller
                balanceEnabled = true;  balanceKp = 70.0f; balanceKd = 50.0f; balanceMaxF = 40.0f;
                targetHalflife = 0.0f; idleLockTime = 0.0f;
            }
            case PRESET_CHARACTER_CTRL -> {
                angularDamping  = 0.7f;
                maxDOmega       = 45.0f;
                maxDOmegaD      = 0.0f;
                useBakedOmega   = false;
                gravityComp     = 0.9f;
                limitMargin     = 0.5f;
                hipsPosKp = 500.0f; hipsPosKd = 100.0f; hipsPosMaxF = 400.0f;
                // Stronger balance gains than Motion Matching: Kp 100, Kd 60 and MaxF 80, against
                // 70, 50 and 40.
                balanceEnabled = true; balanceKp = 100.0f; balanceKd = 60.0f; balanceMaxF = 80.0f;
                // target filters, only enabled by this preset
                targetHalflife  = 0.1f;
                idleLockTime    = 0.3f;
            }
            default -> {}
        }
    }

    /**
     * Finds the node with this node's id in the live graph; returns null when no live graph exists
     * or that id belongs to another node type.
     */
    private PdControllerNode getLiveNode(LiveGraphManager manager) {
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return n instanceof PdControllerNode p ? p : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // Every edit is written to this node and, when found, to its live counterpart, so the
        // running graph's copy changes too.
        PdControllerNode live = getLiveNode(manager);
        // One-element holder reused by every slider, which reads and writes through the array.
        float[] v = new float[1];

        if (section("Preset", true)) {
            ImInt presetVal = new ImInt(pdPreset);
            // Choosing a built-in preset applies its values to both nodes at once; choosing Custom
            // leaves the current values untouched.
            if (ImGui.combo("PD Preset", presetVal, PRESET_LABELS)) {
                pdPreset = presetVal.get();
                if (pdPreset != PRESET_CUSTOM) applyPreset(pdPreset);
                if (live != null) {
                    live.pdPreset = pdPreset;
                    if (pdPreset != PRESET_CUSTOM) live.applyPreset(pdPreset);
                }
            }
            // This checkbox overload takes a primitive that cannot be written back and returns
            // true on a click, so the field is flipped here.
            if (ImGui.checkbox("PD Enabled", pdEnabled)) {
                pdEnabled = !pdEnabled;
                if (live != null) live.pdEnabled = pdEnabled;
                markCustom(live);
            }
        }

        if (section("Omega", true)) {
            v[0] = angularDamping;
            if (ImGui.sliderFloat("AngDamp", v, 0f, 1f)) {
                angularDamping = v[0]; if (live != null) live.angularDamping = v[0]; markCustom(live);
            }
            v[0] = maxDOmega;
            if (ImGui.sliderFloat("MaxDOmega P", v, 1f, 200f)) {
                maxDOmega = v[0]; if (live != null) live.maxDOmega = v[0]; markCustom(live);
            }
            v[0] = maxDOmegaD;
            if (ImGui.sliderFloat("MaxDOmega D", v, 0f, 200f)) {
                maxDOmegaD = v[0]; if (live != null) live.maxDOmegaD = v[0]; markCustom(live);
            }
            v[0] = limitMargin;
            if (ImGui.sliderFloat("LimitMargin", v, 0f, 3.14f)) {
                limitMargin = v[0]; if (live != null) live.limitMargin = v[0]; markCustom(live);
            }
            if (ImGui.checkbox("Baked Omega", useBakedOmega)) {
                useBakedOmega = !useBakedOmega;
                if (live != null) live.useBakedOmega = useBakedOmega;
                markCustom(live);
            }
        }

        if (section("Gravity Comp", true)) {
            v[0] = gravityComp;
            if (ImGui.sliderFloat("GravComp", v, 0f, 1f)) {
                gravityComp = v[0]; if (live != null) live.gravityComp = v[0]; markCustom(live);
            }
        }

        if (section("Hips Position PD", true)) {
            v[0] = hipsPosKp;
            if (ImGui.sliderFloat("Pos Kp", v, 0f, 20000f)) {
                hipsPosKp = v[0]; if (live != null) live.hipsPosKp = v[0]; markCustom(live);
            }
            v[0] = hipsPosKd;
            if (ImGui.sliderFloat("Pos Kd", v, 0f, 2000f)) {
                hipsPosKd = v[0]; if (live != null) live.hipsPosKd = v[0]; markCustom(live);
            }
            v[0] = hipsPosMaxF;
            if (ImGui.sliderFloat("Pos MaxF", v, 0f, 8000f)) {
                hipsPosMaxF = v[0]; if (live != null) live.hipsPosMaxF = v[0]; markCustom(live);
            }
        }

        if (section("Balance Controller", true)) {
            if (ImGui.checkbox("Balance Enabled", balanceEnabled)) {
                balanceEnabled = !balanceEnabled;
                if (live != null) live.balanceEnabled = balanceEnabled;
                markCustom(live);
            }
            // The gain sliders are hidden while balance is off, but the stored gains are still
            // sent in the config array.
            if (balanceEnabled) {
                v[0] = balanceKp;
                if (ImGui.sliderFloat("Bal Kp", v, 0f, 1000f)) {
                    balanceKp = v[0]; if (live != null) live.balanceKp = v[0]; markCustom(live);
                }
                v[0] = balanceKd;
                if (ImGui.sliderFloat("Bal Kd", v, 0f, 500f)) {
                    balanceKd = v[0]; if (live != null) live.balanceKd = v[0]; markCustom(live);
                }
                v[0] = balanceMaxF;
                if (ImGui.sliderFloat("Bal MaxF", v, 0f, 1600f)) {
                    balanceMaxF = v[0]; if (live != null) live.balanceMaxF = v[0]; markCustom(live);
                }
            } else {
                ImGui.textDisabled("Enable to configure balance parameters");
            }
        }

        if (section("Target Smoothing", true)) {
            v[0] = targetHalflife;
            if (ImGui.sliderFloat("TgtHalflife", v, 0f, 0.5f)) {
                targetHalflife = v[0]; if (live != null) live.targetHalflife = v[0]; markCustom(live);
            }
            v[0] = idleLockTime;
            if (ImGui.sliderFloat("IdleLockTime", v, 0f, 2f)) {
                idleLockTime = v[0]; if (live != null) live.idleLockTime = v[0]; markCustom(live);
            }
        }
    }

    /**
     * Switches this node and the live node to Custom after a manual edit, so the combo shows
     * Custom and a later pick of a built-in preset differs from lastPreset and is reapplied by
     * execute.
     */
    private void markCustom(PdControllerNode live) {
        pdPreset = PRESET_CUSTOM;
        if (live != null) live.pdPreset = PRESET_CUSTOM;
    }

    /**
     * Zeroes the pointer and boundPmx before the native destroy, so a later execute finds no
     * context and creates a new one; boundConfig is left as it is.
     */
    private void destroyCtx() {
        if (ragdollCtxPtr != 0) {
            long ptr = ragdollCtxPtr;
            ragdollCtxPtr = 0; boundPmx = 0;
            DataFlowBridge.dfRagdollCtxDestroy(ptr);
        }
    }

    /**
     * Frees the native context and both owned buffers and resets the source pointers, so a later
     * execute would clone fresh buffers.
     */
    @Override
    public void destroy() {
        destroyCtx();
        if (ownedHumanoidBufPtr != 0) {
            DataFlowBridge.dfHumanoidBufferDestroy(ownedHumanoidBufPtr);
            ownedHumanoidBufPtr = 0;
        }
        lastPipelineBufPtr = 0;
        if (filteredTargetBufPtr != 0) {
            DataFlowBridge.dfHumanoidBufferDestroy(filteredTargetBufPtr);
            filteredTargetBufPtr = 0;
        }
        lastFilteredSourcePtr = 0;
    }
}
