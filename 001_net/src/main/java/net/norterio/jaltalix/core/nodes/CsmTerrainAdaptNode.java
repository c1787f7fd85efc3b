/*
 * Pushes terrain adaptation settings into a native ragdoll context on every execution and
 * republishes what the native side reports. execute checks the incoming ragdoll handle, packs the
 * enabled flag and all tuning fields into a fixed-order float array for DataFlowBridge, and then
 * fills a reusable diagnostics buffer. It writes a copy of that buffer, the probe extents and,
 * when enabled, one ground value into the FrameContext. The ragdoll object itself always passes
 * through to the output unchanged.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;

/**
 * Terrain adaptation control node.
 * <p>
 * Sends terrain adaptation configuration to the native ragdoll context and
 * publishes the native diagnostics to the frame context.
 */
@NodeInfo(name = "CSM Terrain Adapt", category = "Physics")
public class CsmTerrainAdaptNode extends Node {

    @In("Ragdoll")
    public Object inputRagdoll = null;

    @Out("Ragdoll")
    public Object outputRagdoll = null;

    @Param("Enabled")
    public boolean enabled = false;

    @Param(value = "Foot Clearance", min = 0.0f, max = 0.2f)
    public float footClearance = 0.02f;

    @Param(value = "Max Foot Raise", min = 0.0f, max = 1.0f)
    public float maxFootRaise = 0.4f;

    @Param(value = "Max Foot Lower", min = 0.0f, max = 1.0f)
    public float maxFootLower = 0.2f;

    @Param(value = "Max Hips Adjust", min = 0.0f, max = 0.5f)
    public float maxHipsAdjust = 0.3f;

    @Param(value = "Foot Adapt Speed", min = 1.0f, max = 60.0f)
    public float footAdaptSpeed = 15.0f;

    @Param(value = "Hips Adapt Speed", min = 1.0f, max = 60.0f)
    public float hipsAdaptSpeed = 10.0f;

    @Param(value = "Probe Radius", min = 0.01f, max = 0.2f)
    public float probeRadius = 0.05f;

    @Param(value = "Probe Above", min = 0.1f, max = 2.0f)
    public float probeAbove = 0.5f;

    @Param(value = "Probe Below", min = 0.1f, max = 3.0f)
    public float probeBelow = 1.0f;

    @Param(value = "Max Step Height", min = 0.1f, max = 2.0f)
    public float maxStepHeight = 0.6f;

    public boolean stairClimbEnabled = false;

    public float swingVelThreshold = 0.1f;

    public float stanceHeightMargin = 0.05f;

    public float plantHeightMargin = 0.08f;

    public float minSwingTime = 0.08f;

    public float probeAheadBase = 0.30f;

    public float probeAheadSpeedScale = 0.15f;

    public float probeAheadAngle = 30.0f;

    public float swingClearanceRatio = 1.5f;

    public float swingMinClearance = 0.05f;

    public float swingSpeed = 3.0f;

    public float swingLiftForceScale = 0.6f;

    public float plantDampingScale = 2.0f;

    public float hipsRiseOmega = 30.0f;

    public float hipsFallOmega = 8.0f;

    // Number of diagnostic floats returned by the native side
    private static final int DIAG_COUNT = 31;
    /**
     * Reused scratch buffer sized to the native diagnostic count, so reading diagnostics allocates
     * nothing; it is transient and is overwritten on each call.
     */
    private transient float[] diagCache = new float[DIAG_COUNT];

    public void execute(FrameContext ctx) {
        // Null, a non-RagdollHandle value or a zero context pointer all fall through here, because
        // instanceof is false for null, and the node then skips every native call but still
        // forwards the input.
        if (!(inputRagdoll instanceof RagdollHandle rh) || rh.getRagdollCtxPtr() == 0L) {
            outputRagdoll = inputRagdoll;
            return;
        }

        long ctxPtr = rh.getRagdollCtxPtr();

        // 27 config params in the order expected by the native side
        float[] config = new float[] {
            enabled ? 1.0f : 0.0f,
            probeRadius,
            probeAbove,
            probeBelow,
            0.03f,
            maxStepHeight,
            footClearance,
            maxFootRaise,
            maxFootLower,
            footAdaptSpeed,
            maxHipsAdjust,
            hipsAdaptSpeed,
            stairClimbEnabled ? 1.0f : 0.0f,
            swingVelThreshold,
            stanceHeightMargin,
            plantHeightMargin,
            minSwingTime,
            probeAheadBase,
            probeAheadSpeedScale,
            swingClearanceRatio,
            swingMinClearance,
            swingSpeed,
            swingLiftForceScale,
            plantDampingScale,
            hipsRiseOmega,
            hipsFallOmega,
            probeAheadAngle
        };

        // The configuration is sent before the diagnostics are read, so both calls target the same
        // context pointer within one execution.
        DataFlowBridge.dfRagdollSetTerrainAdaptConfig(ctxPtr, config);

        DataFlowBridge.dfRagdollGetTerrainAdaptDiagnostics(ctxPtr, diagCache);

        // Slot 8 of the diagnostics is published as the ground height only while adaptation is
        // enabled; otherwise this key is not written by this node.
        if (enabled) {
            ctx.put("terrainGroundY", diagCache[8]);
        }

        // Publish a copy of the full diagnostics
        float[] hud = new float[DIAG_COUNT];
        System.arraycopy(diagCache, 0, hud, 0, DIAG_COUNT);
        ctx.put("terrainDiag", hud);
        ctx.put("terrainProbeAbove", probeAbove);
        ctx.put("terrainProbeBelow", probeBelow);

        // The output is the same object as the input, so downstream nodes receive the handle whose
        // native context was just configured.
        outputRagdoll = inputRagdoll;
    }
}
