/*
 * Pushes terrain foot-adaptation settings to a native ragdoll context each frame, reads back a
 * diagnostics array, and shows those settings and diagnostics in an editor inspector. execute
 * packs the tuning fields into a fixed-order 27-float array, sends it through DataFlowBridge, and
 * reads 31 diagnostic floats into a reusable cache. It then publishes a copy to a static field and
 * to the frame context, and forwards the ragdoll unchanged. renderInspector edits the fields on
 * this instance and copies each change onto the node with the same id in the live graph, marking
 * the manager dirty. It draws diagnostics from the static snapshot, which every instance shares.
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
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.type.ImFloat;

/**
 * Terrain foot-adaptation node.
 *
 * <p>Each frame the Java side pushes the terrain-adapt configuration to the native ragdoll
 * context, reads back the native diagnostics, and passes the ragdoll through unchanged.</p>
 */
@NodeInfo(name = "Terrain Adapt", category = "Physics")
public class TerrainAdaptNode extends Node implements CustomInspectable {

    // ── Ports ──────────────────────────────────────────────────────────────

    @In("Ragdoll")
    public Object inputRagdoll = null;

    /**
     * Set on every execute: either the same RagdollHandle object that came in, or whatever
     * inputRagdoll holds when no native context is present.
     */
    @Out("Ragdoll")
    public Object outputRagdoll = null;

    // ── Raycast IK Config ──────────────────────────────────────────────────

    @Param("Enabled")
    public boolean enabled = false;

    /**
     * These min/max bounds match the slider bounds used in renderInspector, so a range change has
     * to be made in both places.
     */
    @Param(value = "Foot Clearance", min = 0.0f, max = 0.2f)
    public float footClearance = 0.02f;

    @Param(value = "Max Foot Raise", min = 0.0f, max = 1.0f)
    public float maxFootRaise = 0.40f;

    @Param(value = "Max Foot Lower", min = 0.0f, max = 1.0f)
    public float maxFootLower = 0.20f;

    @Param(value = "Max Hips Adjust", min = 0.0f, max = 0.5f)
    public float maxHipsAdjust = 0.30f;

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
    public float maxStepHeight = 0.60f;

    // ── Stair Climbing Config ──────────────────────────────────────────────

    public boolean stairClimbEnabled = false;
    public float swingVelThreshold = 0.10f;
    public float stanceHeightMargin = 0.05f;
    public float plantHeightMargin = 0.08f;
    public float minSwingTime = 0.08f;
    public float probeAheadBase = 0.30f;
    public float probeAheadSpeedScale = 0.15f;
    /**
     * Sent in the last config slot (26), not next to the other forward-probe values at slots 17
     * and 18.
     */
    public float probeAheadAngle = 30.0f;
    public float swingClearanceRatio = 1.5f;
    public float swingMinClearance = 0.05f;
    public float swingSpeed = 3.0f;
    public float swingLiftForceScale = 0.60f;
    public float plantDampingScale = 2.0f;
    public float hipsRiseOmega = 30.0f;
    public float hipsFallOmega = 8.0f;

    // ── Diagnostics ────────────────────────────────────────────────────────
    private static final int DIAG_COUNT = 31;
    /**
     * Length of the config array built in execute, which assigns every index 0 to 26; adding a
     * setting means raising this count and filling the new slot.
     */
    private static final int CONFIG_COUNT = 27;

    /**
     * Reused every frame as the array the native diagnostics call writes into. The inspector reads
     * index 0 as the active flag, 1 to 6 as left/right hit, surface and body Y, 7 as hips offset,
     * 8 as ground Y, 15 and 16 as ankle forces, and 17 to 30 as stair-climb values. It is
     * transient, so it is left out of serialization.
     */
    private transient float[] diagCache = new float[DIAG_COUNT];

    /** Latest diagnostics snapshot read by the inspector.
     *  Replaced by a fresh copy each frame, so readers never see a partially written array. */
    private static volatile float[] sharedDiag = new float[DIAG_COUNT];

    // ── Gait phase names for UI display ────────────────────────────────────
    private static final String[] GAIT_PHASE_NAMES = {"STANCE", "LIFTOFF", "SWING", "PLANT"};

    // ── Temp buffer for sliders ────────────────────────────────────────────
    private final transient ImFloat tmpFloat = new ImFloat();

    @Override
    public void execute(FrameContext ctx) {
        // A zero context pointer is treated the same as a missing or non-handle input, and both
        // take the pass-through branch.
        if (inputRagdoll instanceof RagdollHandle rh && rh.getRagdollCtxPtr() != 0L) {
            long ctxPtr = rh.getRagdollCtxPtr();

            // A new array is built on each call, and its slot order is the layout handed to the
            // native side; moving a value to another index changes which setting it feeds.
            float[] config = new float[CONFIG_COUNT];
            config[0]  = enabled ? 1.0f : 0.0f;
            config[1]  = probeRadius;
            config[2]  = probeAbove;
            config[3]  = probeBelow;
            // Slot 4 takes a fixed 0.03 that no field or slider sets.
            config[4]  = 0.03f;
            config[5]  = maxStepHeight;
            config[6]  = footClearance;
            config[7]  = maxFootRaise;
            config[8]  = maxFootLower;
            config[9]  = footAdaptSpeed;
            config[10] = maxHipsAdjust;
            config[11] = hipsAdaptSpeed;
            config[12] = stairClimbEnabled ? 1.0f : 0.0f;
            config[13] = swingVelThreshold;
            config[14] = stanceHeightMargin;
            config[15] = plantHeightMargin;
            config[16] = minSwingTime;
            config[17] = probeAheadBase;
            config[18] = probeAheadSpeedScale;
            config[19] = swingClearanceRatio;
            config[20] = swingMinClearance;
            config[21] = swingSpeed;
            config[22] = swingLiftForceScale;
            config[23] = plantDampingScale;
            config[24] = hipsRiseOmega;
            config[25] = hipsFallOmega;
            config[26] = probeAheadAngle;

            // The config is pushed before diagnostics are read, so each frame's snapshot is taken
            // after the call that carries that frame's settings.
            DataFlowBridge.dfRagdollSetTerrainAdaptConfig(ctxPtr, config);
            // Fills diagCache in place rather than returning a new array, which is why a copy is
            // made before publishing.
            DataFlowBridge.dfRagdollGetTerrainAdaptDiagnostics(ctxPtr, diagCache);

            // Copy array so the next frame's write to diagCache doesn't affect inspector reads
            float[] snap = new float[DIAG_COUNT];
            // The copy keeps the next frame's write into diagCache from changing an array the
            // inspector or later nodes may still be reading.
            System.arraycopy(diagCache, 0, snap, 0, DIAG_COUNT);
            // sharedDiag is static, so with several Terrain Adapt nodes the inspector of any one
            // of them shows the diagnostics of whichever node executed last.
            sharedDiag = snap;

            // Only store terrainGroundY when enabled
            if (enabled) {
                // Index 8 is the value the inspector labels Ground Y. When disabled, this call
                // writes no terrainGroundY key to the context.
                ctx.put("terrainGroundY", diagCache[8]);
            }
            // The same array object as sharedDiag, so a change made through the context entry also
            // shows up in the inspector.
            ctx.put("terrainDiag", snap);

            // Probe extents are published on every frame that has a native context, whether or not
            // adaptation is enabled.
            ctx.put("terrainProbeAbove", probeAbove);
            ctx.put("terrainProbeBelow", probeBelow);

            // No copy is made; downstream nodes get the same handle and native pointer.
            outputRagdoll = rh;
        } else {
            // Null, a non-handle object, or a handle with a zero pointer is forwarded as is, and
            // nothing is sent to native code or published to the context.
            outputRagdoll = inputRagdoll;
        }
    }

    // ── Inspector ──────────────────────────────────────────────────────────

    private TerrainAdaptNode getLiveNode(LiveGraphManager manager) {
        // Looks up the node with this node's id in the running graph so inspector edits also reach
        // it. It returns null when no live graph exists or that id holds a different node type.
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof TerrainAdaptNode ta) ? ta : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // May be null, in which case edits change only this instance and markDirty is still
        // called.
        TerrainAdaptNode live = getLiveNode(manager);

        // ── Raycast IK Config ──
        if (section("Config", true)) {
            // The boolean overload of checkbox only reports a click, so the field is toggled by
            // hand before being copied to the live node.
            if (ImGui.checkbox("Enabled", enabled)) {
                enabled = !enabled;
                if (live != null) live.enabled = enabled;
                manager.markDirty();
            }
            // The single ImFloat is loaded with the current field before each slider, so one
            // buffer serves every slider without carrying a value over from the previous one.
            tmpFloat.set(footClearance);
            // The slider writes into the array from getData; the field is updated only when the
            // call reports a change.
            if (ImGui.sliderFloat("Foot Clearance", tmpFloat.getData(), 0.0f, 0.2f)) {
                footClearance = tmpFloat.get();
                if (live != null) live.footClearance = footClearance;
                manager.markDirty();
            }
            tmpFloat.set(maxFootRaise);
            if (ImGui.sliderFloat("Max Foot Raise", tmpFloat.getData(), 0.0f, 1.0f)) {
                maxFootRaise = tmpFloat.get();
                if (live != null) live.maxFootRaise = maxFootRaise;
                manager.markDirty();
            }
            tmpFloat.set(maxFootLower);
            if (ImGui.sliderFloat("Max Foot Lower", tmpFloat.getData(), 0.0f, 1.0f)) {
                maxFootLower = tmpFloat.get();
                if (live != null) live.maxFootLower = maxFootLower;
                manager.markDirty();
            }
            tmpFloat.set(maxHipsAdjust);
            if (ImGui.sliderFloat("Max Hips Adjust", tmpFloat.getData(), 0.0f, 0.5f)) {
                maxHipsAdjust = tmpFloat.get();
                if (live != null) live.maxHipsAdjust = maxHipsAdjust;
                manager.markDirty();
            }

            ImGui.separator();
            tmpFloat.set(footAdaptSpeed);
            if (ImGui.sliderFloat("Foot Adapt Speed", tmpFloat.getData(), 1.0f, 60.0f)) {
                footAdaptSpeed = tmpFloat.get();
                if (live != null) live.footAdaptSpeed = footAdaptSpeed;
                manager.markDirty();
            }
            tmpFloat.set(hipsAdaptSpeed);
            if (ImGui.sliderFloat("Hips Adapt Speed", tmpFloat.getData(), 1.0f, 60.0f)) {
                hipsAdaptSpeed = tmpFloat.get();
                if (live != null) live.hipsAdaptSpeed = hipsAdaptSpeed;
                manager.markDirty();
            }

            ImGui.separator();
            tmpFloat.set(probeRadius);
            if (ImGui.sliderFloat("Probe Radius", tmpFloat.getData(), 0.01f, 0.2f)) {
                probeRadius = tmpFloat.get();
                if (live != null) live.probeRadius = probeRadius;
                manager.markDirty();
            }
            tmpFloat.set(probeAbove);
            if (ImGui.sliderFloat("Probe Above", tmpFloat.getData(), 0.1f, 2.0f)) {
                probeAbove = tmpFloat.get();
                if (live != null) live.probeAbove = probeAbove;
                manager.markDirty();
            }
            tmpFloat.set(probeBelow);
            if (ImGui.sliderFloat("Probe Below", tmpFloat.getData(), 0.1f, 3.0f)) {
                probeBelow = tmpFloat.get();
                if (live != null) live.probeBelow = probeBelow;
                manager.markDirty();
            }
            tmpFloat.set(maxStepHeight);
            if (ImGui.sliderFloat("Max Step Height", tmpFloat.getData(), 0.1f, 2.0f)) {
                maxStepHeight = tmpFloat.get();
                if (live != null) live.maxStepHeight = maxStepHeight;
                manager.markDirty();
            }
        }

        // ── Stair Climbing Config ──
        if (section("Stair Climbing", true)) {
            // Toggling this also controls whether the Stair Climb Diag section is drawn, because
            // that section checks this instance's flag.
            if (ImGui.checkbox("Stair Climb Enabled", stairClimbEnabled)) {
                stairClimbEnabled = !stairClimbEnabled;
                if (live != null) live.stairClimbEnabled = stairClimbEnabled;
                manager.markDirty();
            }

            ImGui.separator();
            ImGui.text("Gait Detection");
            tmpFloat.set(swingVelThreshold);
            // The stair-climb ranges exist only in these slider calls, since these fields have no
            // @Param bounds.
            if (ImGui.sliderFloat("Swing Vel Threshold", tmpFloat.getData(), 0.01f, 1.0f)) {
                swingVelThreshold = tmpFloat.get();
                if (live != null) live.swingVelThreshold = swingVelThreshold;
                manager.markDirty();
            }
            tmpFloat.set(stanceHeightMargin);
            if (ImGui.sliderFloat("Stance Height Margin", tmpFloat.getData(), 0.01f, 0.2f)) {
                stanceHeightMargin = tmpFloat.get();
                if (live != null) live.stanceHeightMargin = stanceHeightMargin;
                manager.markDirty();
            }
            tmpFloat.set(plantHeightMargin);
            if (ImGui.sliderFloat("Plant Height Margin", tmpFloat.getData(), 0.01f, 0.3f)) {
                plantHeightMargin = tmpFloat.get();
                if (live != null) live.plantHeightMargin = plantHeightMargin;
                manager.markDirty();
            }
            tmpFloat.set(minSwingTime);
            if (ImGui.sliderFloat("Min Swing Time", tmpFloat.getData(), 0.01f, 0.3f)) {
                minSwingTime = tmpFloat.get();
                if (live != null) live.minSwingTime = minSwingTime;
                manager.markDirty();
            }

            ImGui.separator();
            ImGui.text("Forward Probe");
            tmpFloat.set(probeAheadBase);
            if (ImGui.sliderFloat("Probe Ahead Base", tmpFloat.getData(), 0.1f, 1.0f)) {
                probeAheadBase = tmpFloat.get();
                if (live != null) live.probeAheadBase = probeAheadBase;
                manager.markDirty();
            }
            tmpFloat.set(probeAheadSpeedScale);
            if (ImGui.sliderFloat("Probe Ahead Speed Scale", tmpFloat.getData(), 0.0f, 0.5f)) {
                probeAheadSpeedScale = tmpFloat.get();
                if (live != null) live.probeAheadSpeedScale = probeAheadSpeedScale;
                manager.markDirty();
            }
            // The angle slider runs from 0 to 60, and the value travels in config slot 26.
            tmpFloat.set(probeAheadAngle);
            if (ImGui.sliderFloat("Probe Ahead Angle", tmpFloat.getData(), 0.0f, 60.0f)) {
                probeAheadAngle = tmpFloat.get();
                if (live != null) live.probeAheadAngle = probeAheadAngle;
                manager.markDirty();
            }

            ImGui.separator();
            ImGui.text("Swing Trajectory");
            tmpFloat.set(swingClearanceRatio);
            if (ImGui.sliderFloat("Swing Clearance Ratio", tmpFloat.getData(), 0.5f, 3.0f)) {
                swingClearanceRatio = tmpFloat.get();
                if (live != null) live.swingClearanceRatio = swingClearanceRatio;
                manager.markDirty();
            }
            tmpFloat.set(swingMinClearance);
            if (ImGui.sliderFloat("Swing Min Clearance", tmpFloat.getData(), 0.01f, 0.2f)) {
                swingMinClearance = tmpFloat.get();
                if (live != null) live.swingMinClearance = swingMinClearance;
                manager.markDirty();
            }
            tmpFloat.set(swingSpeed);
            if (ImGui.sliderFloat("Swing Speed", tmpFloat.getData(), 0.5f, 10.0f)) {
                swingSpeed = tmpFloat.get();
                if (live != null) live.swingSpeed = swingSpeed;
                manager.markDirty();
            }

            ImGui.separator();
            ImGui.text("Force Modulation");
            tmpFloat.set(swingLiftForceScale);
            if (ImGui.sliderFloat("Swing Lift Force Scale", tmpFloat.getData(), 0.1f, 2.0f)) {
                swingLiftForceScale = tmpFloat.get();
                if (live != null) live.swingLiftForceScale = swingLiftForceScale;
                manager.markDirty();
            }
            tmpFloat.set(plantDampingScale);
            if (ImGui.sliderFloat("Plant Damping Scale", tmpFloat.getData(), 0.5f, 5.0f)) {
                plantDampingScale = tmpFloat.get();
                if (live != null) live.plantDampingScale = plantDampingScale;
                manager.markDirty();
            }

            ImGui.separator();
            ImGui.text("Hips Tracking");
            tmpFloat.set(hipsRiseOmega);
            // Rise and fall use separate fields and separate ranges (5 to 60 and 1 to 30), sent in
            // config slots 24 and 25.
            if (ImGui.sliderFloat("Hips Rise Omega", tmpFloat.getData(), 5.0f, 60.0f)) {
                hipsRiseOmega = tmpFloat.get();
                if (live != null) live.hipsRiseOmega = hipsRiseOmega;
                manager.markDirty();
            }
            tmpFloat.set(hipsFallOmega);
            if (ImGui.sliderFloat("Hips Fall Omega", tmpFloat.getData(), 1.0f, 30.0f)) {
                hipsFallOmega = tmpFloat.get();
                if (live != null) live.hipsFallOmega = hipsFallOmega;
                manager.markDirty();
            }
        }

        // ── Diagnostics (always shown) ──
        float[] diag = sharedDiag;
        // sharedDiag is read once into a local, so this whole section draws from one snapshot even
        // if execute swaps in a new array while it runs.
        if (section("Diagnostics", true)) {
            // Flags arrive as floats and count as true above 0.5, so 1.0 reads as ON and 0.0 as
            // OFF.
            boolean active = diag[0] > 0.5f;
            ImGui.text("Active: " + (active ? "ON" : "OFF"));

            float groundY = diag[8];
            ImGui.separator();
            // Any ground Y more than 0.001 from zero is drawn in cyan. An exact zero, as in the
            // initial all-zero snapshot before any execute, is drawn as plain text.
            if (Math.abs(groundY) > 0.001f) {
                ImGui.textColored(0.0f, 1.0f, 1.0f, 1.0f,
                    String.format("Ground Y: %.3f m", groundY));
            } else {
                ImGui.text(String.format("Ground Y: %.3f m", groundY));
            }
            ImGui.text(String.format("Hips Offset: %.4f m", diag[7]));

            ImGui.separator();
            // Each side reads a hit flag, a surface Y and a body Y in consecutive slots: 1 to 3
            // for left and 4 to 6 for right. On a miss only the body Y is shown.
            boolean leftHit = diag[1] > 0.5f;
            ImGui.text("L:"); ImGui.sameLine();
            if (leftHit) {
                ImGui.textColored(0.2f, 1.0f, 0.2f, 1.0f,
                    String.format("HIT surf=%.3f  body_y=%.3f", diag[2], diag[3]));
            } else {
                ImGui.textColored(1.0f, 0.3f, 0.3f, 1.0f,
                    String.format("MISS  body_y=%.3f", diag[3]));
            }

            boolean rightHit = diag[4] > 0.5f;
            ImGui.text("R:"); ImGui.sameLine();
            if (rightHit) {
                ImGui.textColored(0.2f, 1.0f, 0.2f, 1.0f,
                    String.format("HIT surf=%.3f  body_y=%.3f", diag[5], diag[6]));
            } else {
                ImGui.textColored(1.0f, 0.3f, 0.3f, 1.0f,
                    String.format("MISS  body_y=%.3f", diag[6]));
            }

            ImGui.separator();
            float lForce = diag[15];
            float rForce = diag[16];
            // The forces are highlighted when either magnitude exceeds 0.1 N; for example, L =
            // 0.05 and R = -0.3 is highlighted because 0.3 > 0.1.
            if (Math.abs(lForce) > 0.1f || Math.abs(rForce) > 0.1f) {
                ImGui.textColored(1.0f, 0.8f, 0.2f, 1.0f,
                    String.format("Ankle L: %.1f N  R: %.1f N", lForce, rForce));
            } else {
                ImGui.text(String.format("Ankle L: %.1f N  R: %.1f N", lForce, rForce));
            }
        }

        // ── Stair Climb Diagnostics ──
        if (stairClimbEnabled && section("Stair Climb Diag", true)) {
            // Reads sharedDiag again, which may be a newer snapshot than the one used by the
            // Diagnostics section above.
            float[] d = sharedDiag;

            // Phase display (colored by phase)
            int leftPhase = Math.round(d[17]);
            // Phases arrive as floats and are rounded to the nearest integer; a value outside 0 to
            // 3 is labelled "?".
            int rightPhase = Math.round(d[18]);
            String lp = (leftPhase >= 0 && leftPhase < 4) ? GAIT_PHASE_NAMES[leftPhase] : "?";
            String rp = (rightPhase >= 0 && rightPhase < 4) ? GAIT_PHASE_NAMES[rightPhase] : "?";
            float[] phaseColors = {
                0.5f, 1.0f, 0.5f,  // STANCE - green
                1.0f, 1.0f, 0.3f,  // LIFTOFF - yellow
                0.3f, 0.7f, 1.0f,  // SWING - blue
                1.0f, 0.6f, 0.3f   // PLANT - orange
            };
            // The clamp keeps the color lookup inside the table even for an out-of-range phase.
            // For example, phase 2 gives index 6 and the blue triple 0.3, 0.7, 1.0, while phase 7
            // clamps to 3 and gets the orange PLANT color with a "?" label.
            int li = Math.max(0, Math.min(leftPhase, 3)) * 3;
            int ri = Math.max(0, Math.min(rightPhase, 3)) * 3;
            ImGui.textColored(phaseColors[li], phaseColors[li+1], phaseColors[li+2], 1.0f,
                String.format("L: %s (t=%.2f)", lp, d[19]));
            ImGui.textColored(phaseColors[ri], phaseColors[ri+1], phaseColors[ri+2], 1.0f,
                String.format("R: %s (t=%.2f)", rp, d[20]));

            ImGui.separator();
            ImGui.text(String.format("Step H: L=%.3f R=%.3f", d[21], d[22]));
            // Forward-probe hit flags are in slots 27 and 28, but their distances are in 23 and
            // 24, so flag and value are not adjacent.
            boolean lFwd = d[27] > 0.5f;
            boolean rFwd = d[28] > 0.5f;
            ImGui.text(String.format("Fwd: L=%s(%.3f) R=%s(%.3f)",
                lFwd ? "HIT" : "miss", d[23], rFwd ? "HIT" : "miss", d[24]));

            ImGui.separator();
            ImGui.textColored(0.0f, 1.0f, 1.0f, 1.0f,
                String.format("Hips Climb Y: %.3f  Stance Surf: %.3f", d[25], d[26]));
            // Slots 29 and 30 are the left and right swing targets, the last two of the 31
            // diagnostic values.
            ImGui.text(String.format("Swing Tgt: L=%.3f R=%.3f", d[29], d[30]));
        }
    }
}
