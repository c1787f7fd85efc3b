/*
 * Each frame, execute finds a native ragdoll context pointer, taken from a valid connected
 * RagdollHandle or else from the FrameContext's "ragdollCtxPtr". It asks DataFlowBridge to fill
 * diagData with per-body records, at most MAX_BODIES of DIAG_STRIDE floats each. From these it
 * draws error-colored points and the hips target/current markers into the shared "debugDraw" list.
 * It also pushes one message into a fixed-size ring buffer for each body whose error exceeds the
 * alert threshold. renderInspector edits the parameters on this node and its live counterpart,
 * then shows diagData, diagCount and the alert log. It reads them from the live node when one is
 * found, otherwise from this node.
 */
package com.zalbetro.ngengine.nodes.render;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

/**
 * Debug visualization node that renders per-body PD controller diagnostics
 * as 3D overlays in the viewport and provides an ImGui inspector panel for
 * tuning. Reads data from the Ragdoll node's exposed ctx pointer.
 *
 * Viewport overlays (via DebugDrawList):
 *   - Target hips position (green crosshair) and error line (yellow)
 *   - Per-body error point (colored by angular error)
 *
 * Inspector panel (ImGui):
 *   - Per-body angular error bars
 *   - Force/torque magnitudes
 *   - Alert/crisis thresholds
 */
@NodeInfo(name = "PD Diagnostics", category = "Debug")
public class DebugRenderPdNode extends Node implements CustomInspectable {

    /**
     * Typed as Object; only a RagdollHandle with isValid true supplies the pointer, otherwise the
     * FrameContext fallback is tried.
     */
    @In("Ragdoll") public Object inputRagdoll = null;

    // ── Parameters ───────────────────────────────────────────────────────────
    @Param("Enable")          public boolean enable = true;
    @Param("Show Hips Target") public boolean showHipsTarget = true;
    @Param("Show Error Color") public boolean showErrorColor = true;
    /**
     * Error in degrees above which execute logs an alert and the Summary counts the body.
     */
    @Param(value = "Alert Threshold", min = 5f, max = 180f)
    public float alertThresholdDeg = 45f;
    /**
     * In both execute and the panel, an error above this value is labeled CRISIS instead of ALERT.
     */
    @Param(value = "Crisis Threshold", min = 10f, max = 180f)
    public float crisisThresholdDeg = 90f;

    // ── Diagnostic data layout ────
    private static final int MAX_BODIES = 24;
    /**
     * Floats per body record; record i starts at i * 16, so body 3 occupies 48..63.
     */
    private static final int DIAG_STRIDE = 16;

    /**
     * The error angle is read as radians (it is always multiplied by RAD2DEG); the axis fills
     * slots 1..3 and angular velocity fills slots 4..6.
     */
    private static final int OFF_ERR_ANGLE  = 0;
    private static final int OFF_ERR_AXIS   = 1;  // 3
    private static final int OFF_ANG_VEL    = 4;  // 3
    private static final int OFF_TORQUE_MAG = 7;
    private static final int OFF_POS_CUR    = 8;  // 3
    private static final int OFF_POS_TGT    = 11; // 3
    /**
     * Shown in the panel as a force in newtons; only the hips record's value is displayed.
     */
    private static final int OFF_POS_FORCE  = 14;
    /**
     * Stored as a float and cast to int when read; 1 is compared against as HIPS.
     */
    private static final int OFF_ROLE       = 15;

    /**
     * 180/π, used to turn radian errors into degrees.
     */
    private static final float RAD2DEG = 57.295776F;

    /** Human-readable names for bone roles. */
    private static final String[] ROLE_NAMES = {
        "NONE", "HIPS", "SPINE", "CHEST", "UP_CHEST", "NECK", "HEAD",
        "L_UP_ARM", "L_LO_ARM", "L_HAND",
        "R_UP_ARM", "R_LO_ARM", "R_HAND",
        "L_UP_LEG", "L_LO_LEG", "L_FOOT", "L_TOES",
        "R_UP_LEG", "R_LO_LEG", "R_FOOT", "R_TOES",
        "L_SHOULDER", "R_SHOULDER"
    };

    /**
     * ROLE_NAMES covers roles 0..22 only, so a role such as 30 shows as "R30", and a negative role
     * -1 shows as "R-1".
     */
    private static String roleName(int role) {
        return (role >= 0 && role < ROLE_NAMES.length) ? ROLE_NAMES[role] : "R" + role;
    }

    // ── Transient cached data ────────────────────────────────────────────────
    private transient float[] diagData = new float[MAX_BODIES * DIAG_STRIDE];
    /**
     * Number of records from the last read; it is set to 0 when no ragdoll pointer is found, so
     * the panel stops showing old rows.
     */
    private transient int diagCount = 0;
    /**
     * Counts only frames on which diagnostics were read, and tags each alert as [F<n>].
     */
    private transient long frameNumber = 0;

    // Alert log: ring buffer of last N alerts
    private static final int MAX_ALERTS = 20;
    /**
     * alertHead is the next slot to write and alertSize grows up to MAX_ALERTS and then stays
     * there, so the oldest entry is overwritten.
     */
    private transient String[] alertLog = new String[MAX_ALERTS];
    private transient int alertHead = 0;
    private transient int alertSize = 0;

    // ── Execute (runs in the render pipeline) ────────────────────────────────

    @Override
    public void execute(FrameContext ctx) {
        if (!ctx.get("csm.debugDrawEnabled", Boolean.TRUE)) return;
        if (!enable) return;

        // Resolve ragdoll ctx pointer: prefer connected input, fall back to FrameContext
        long ragCtxPtr = 0;
        if (inputRagdoll instanceof RagdollHandle rh && rh.isValid()) {
            ragCtxPtr = rh.getRagdollCtxPtr();
        }
        // The FrameContext pointer is used only when the input gave none, including when the
        // handle is invalid.
        if (ragCtxPtr == 0) {
            Long ptr = (Long) ctx.get("ragdollCtxPtr");
            if (ptr != null) ragCtxPtr = ptr;
        }
        // A pointer of 0 is treated as no ragdoll.
        if (ragCtxPtr == 0) { diagCount = 0; return; }

        // Read diagnostic data from native side
        diagCount = DataFlowBridge.dfRagdollGetPdDiagnostics(ragCtxPtr, diagData, MAX_BODIES);
        // diagCount keeps the native return value, so a zero or negative count also makes the
        // panel show "No PD diagnostics available."
        if (diagCount <= 0) return;

        frameNumber++;

        DebugDrawList drawList = (DebugDrawList) ctx.get("debugDraw");
        // Shared with other drawing nodes of the same frame; the first one to need it creates it.
        if (drawList == null) { drawList = new DebugDrawList(); ctx.put("debugDraw", drawList); }

        // ── Per-body diagnostic overlays ─────────────────────────────────────

        for (int i = 0; i < diagCount; i++) {
            int base = i * DIAG_STRIDE;
            float errAngle = diagData[base + OFF_ERR_ANGLE] * RAD2DEG;
            float cx = diagData[base + OFF_POS_CUR];
            float cy = diagData[base + OFF_POS_CUR + 1];
            float cz = diagData[base + OFF_POS_CUR + 2];
            int role = (int) diagData[base + OFF_ROLE];

            // Error color overlay on body position
            if (showErrorColor) {
                // Errors map to t in 0..1, with 90° and above clamped to 1. The green-to-yellow
                // split at t = 0.28 is 25.2°. Example: 20° gives t = 0.222 and s = 0.79, color
                // (0.79, 1, 0). Example: 45° gives t = 0.5 and s = 0.306, color (1, 0.69, 0).
                float t = Math.min(errAngle / 90f, 1.0f);
                float r, g, b;
                if (t < 0.28f) {
                    // Green -> Yellow (0-25 deg)
                    float s = t / 0.28f;
                    r = s; g = 1f; b = 0f;
                } else {
                    // Yellow -> Red (25-90 deg)
                    float s = (t - 0.28f) / 0.72f;
                    r = 1f; g = 1f - s; b = 0f;
                }
                drawList.addPoint(cx, cy, cz, r, g, b, 0.9f, 6f, true);
            }

            // Hips target position + error line
            if (showHipsTarget && role == 1) { // role 1 = HIPS
                // A target of exactly (0, 0, 0) is taken as unset, and nothing is drawn for the
                // hips then.
                float tx = diagData[base + OFF_POS_TGT];
                float ty = diagData[base + OFF_POS_TGT + 1];
                float tz = diagData[base + OFF_POS_TGT + 2];

                // Skip if target is at origin
                if (tx != 0f || ty != 0f || tz != 0f) {
                    // Green crosshair at target
                    float s = 0.02f;
                    // Each crosshair arm spans ±0.02 around the point on one axis; green marks the
                    // target and red marks the current position.
                    drawList.addLine(tx - s, ty, tz, tx + s, ty, tz, 0.2f, 1f, 0.2f, 1f, true);
                    drawList.addLine(tx, ty - s, tz, tx, ty + s, tz, 0.2f, 1f, 0.2f, 1f, true);
                    drawList.addLine(tx, ty, tz - s, tx, ty, tz + s, 0.2f, 1f, 0.2f, 1f, true);

                    // Red crosshair at current position
                    drawList.addLine(cx - s, cy, cz, cx + s, cy, cz, 1f, 0.2f, 0.2f, 1f, true);
                    drawList.addLine(cx, cy - s, cz, cx, cy + s, cz, 1f, 0.2f, 0.2f, 1f, true);
                    drawList.addLine(cx, cy, cz - s, cx, cy, cz + s, 1f, 0.2f, 0.2f, 1f, true);

                    // Yellow error line
                    drawList.addLine(tx, ty, tz, cx, cy, cz, 1f, 1f, 0f, 0.9f, true);
                }
            }

            // Alert log entry
            if (errAngle > alertThresholdDeg) {
                // This is only reached for errors above the alert threshold, then split by the
                // crisis threshold.
                String level = errAngle > crisisThresholdDeg ? "CRISIS" : "ALERT";
                // The threshold shown is the one crossed; for example, frame 12 with hips at 52.3°
                // and an alert threshold of 45 gives "[F12] HIPS: 52.3° > 45° ALERT".
                String msg = String.format("[F%d] %s: %.1f° > %.0f° %s",
                    frameNumber, roleName(role), errAngle,
                    errAngle > crisisThresholdDeg ? crisisThresholdDeg : alertThresholdDeg, level);
                // One entry per offending body per frame, so a few bad frames can fill all 20
                // slots.
                pushAlert(msg);
            }
        }
    }

    private void pushAlert(String msg) {
        if (alertLog == null) alertLog = new String[MAX_ALERTS];  // guard for deserialized instances
        alertLog[alertHead] = msg;
        // Wraps from slot 19 back to 0, overwriting the oldest message once the buffer is full.
        alertHead = (alertHead + 1) % MAX_ALERTS;
        if (alertSize < MAX_ALERTS) alertSize++;
    }

    // ── Live node resolution ─────────────────────────────────────────────────

    private DebugRenderPdNode getLiveNode(LiveGraphManager manager) {
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof DebugRenderPdNode dp) ? dp : null;
    }

    // ── Inspector panel ──────────────────────────────────────────────────────

    @Override
    public void renderInspector(LiveGraphManager manager) {
        DebugRenderPdNode live = getLiveNode(manager);
        // Diagnostics and the alert log are read from src below, while the controls edit this
        // node's fields.
        DebugRenderPdNode src  = (live != null) ? live : this;

        // ── Controls section ─────────────────────────────────────────────────
        if (section("Controls", true)) {
            // Checkboxes write to both this (draft) and the live node.
            if (ImGui.checkbox("Enable", enable))        { enable = !enable; if (live != null) live.enable = enable; }
            // Each control uses the same pattern: on a click the draft field is flipped, then
            // copied to the live node when one exists.
            if (ImGui.checkbox("Show Hips Target", showHipsTarget)) {
                showHipsTarget = !showHipsTarget; if (live != null) live.showHipsTarget = showHipsTarget;
            }
            if (ImGui.checkbox("Show Error Color", showErrorColor)) {
                showErrorColor = !showErrorColor; if (live != null) live.showErrorColor = showErrorColor;
            }
            float[] alertArr  = { alertThresholdDeg };
            // sliderFloat writes the new value into the one-element array; it is then copied to
            // both nodes.
            if (ImGui.sliderFloat("Alert Threshold", alertArr, 5f, 180f, "%.0f deg")) {
                alertThresholdDeg = alertArr[0]; if (live != null) live.alertThresholdDeg = alertArr[0];
            }
            float[] crisisArr = { crisisThresholdDeg };
            if (ImGui.sliderFloat("Crisis Threshold", crisisArr, 10f, 180f, "%.0f deg")) {
                crisisThresholdDeg = crisisArr[0]; if (live != null) live.crisisThresholdDeg = crisisArr[0];
            }
        }

        // A zero count hides every section after Controls.
        int count = src.diagCount;
        if (count <= 0) {
            ImGui.textColored(0.6f, 0.6f, 0.6f, 1f, "No PD diagnostics available.");
            return;
        }

        float[] data = src.diagData;

        // ── Hips Position section ────────────────────────────────────────────
        if (section("Hips Position", true)) {
            int hipsIdx = -1;
            for (int i = 0; i < count; i++) {
                // Uses the first record whose role is 1; if several records have role 1, the later
                // ones are not shown.
                if ((int) data[i * DIAG_STRIDE + OFF_ROLE] == 1) { hipsIdx = i; break; }
            }
            if (hipsIdx >= 0) {
                int base = hipsIdx * DIAG_STRIDE;
                float tx = data[base + OFF_POS_TGT];
                float ty = data[base + OFF_POS_TGT + 1];
                float tz = data[base + OFF_POS_TGT + 2];
                float cx = data[base + OFF_POS_CUR];
                float cy = data[base + OFF_POS_CUR + 1];
                float cz = data[base + OFF_POS_CUR + 2];
                float posForce = data[base + OFF_POS_FORCE];

                // Position error distance
                float errX = cx - tx, errY = cy - ty, errZ = cz - tz;
                // Euclidean distance; an error of (0.03, -0.04, 0) gives 0.05.
                float errDist = (float) Math.sqrt(errX * errX + errY * errY + errZ * errZ);

                ImGui.text(String.format("Target:  (%.3f, %.3f, %.3f) m", tx, ty, tz));
                ImGui.text(String.format("Current: (%.3f, %.3f, %.3f) m", cx, cy, cz));
                ImGui.text(String.format("Error:   %.4f m  (Y: %+.4f m)", errDist, errY));

                // POS_FORCE visualization — normalized to 5000N range
                float forceRatio = Math.min(posForce / 5000f, 1f);
                // 5000 N fills the bar; for example, 1250 N gives 0.25, and anything higher is
                // clamped to 1.
                ImGui.progressBar(forceRatio, 200, 14, String.format("Force: %.1f N", posForce));
            } else {
                ImGui.textColored(0.6f, 0.6f, 0.6f, 1f, "Hips body not found.");
            }
        }

        // ── Per-Body Error section ───────────────────────────────────────────
        if (section("Per-Body Error", true)) {
            // Sort by error angle (descending) for display — indices only
            int[] indices = new int[count];
            // Sorts an index list instead of the records, so diagData is left unchanged.
            float[] errors = new float[count];
            for (int i = 0; i < count; i++) {
                indices[i] = i;
                errors[i] = data[i * DIAG_STRIDE + OFF_ERR_ANGLE] * RAD2DEG;
            }
            // Insertion sort, descending, moving errors and indices together so errors[k] still
            // belongs to record indices[k]. Example: errors [10, 40, 25] become [40, 25, 10] with
            // indices [1, 2, 0]. Equal errors keep their read order because the comparison is
            // strict.
            for (int i = 1; i < count; i++) {
                int key = indices[i];
                float keyErr = errors[i];
                int j = i - 1;
                while (j >= 0 && errors[j] < keyErr) {
                    errors[j + 1] = errors[j];
                    indices[j + 1] = indices[j];
                    j--;
                }
                errors[j + 1] = keyErr;
                indices[j + 1] = key;
            }

            for (int k = 0; k < count; k++) {
                int i = indices[k];
                int base = i * DIAG_STRIDE;
                int role = (int) data[base + OFF_ROLE];
                float errDeg = errors[k];
                float torque = data[base + OFF_TORQUE_MAG];

                // Color based on alert level
                float sr, sg, sb;
                String status;
                // Crisis is checked first, so an error above both thresholds shows CRISIS.
                if (errDeg > src.crisisThresholdDeg) {
                    sr = 1f; sg = 0f; sb = 0f; status = "CRISIS";
                } else if (errDeg > src.alertThresholdDeg) {
                    sr = 1f; sg = 0.6f; sb = 0f; status = "ALERT";
                } else {
                    sr = 0.3f; sg = 1f; sb = 0.3f; status = "OK";
                }

                // Error bar (0-180 deg range)
                float barFraction = Math.min(errDeg / 180f, 1f);
                // Left-aligned 12-character role name and the error in degrees, drawn inside the
                // bar.
                String label = String.format("%-12s %6.1f°", roleName(role), errDeg);
                // The bar is full at 180°; 45° fills a quarter.
                ImGui.progressBar(barFraction, 200, 14, label);
                ImGui.sameLine();
                ImGui.textColored(sr, sg, sb, 1f, status);

                // Tooltip with details on hover
                if (ImGui.isItemHovered()) {
                    // isItemHovered refers to the last item drawn, which is the status text placed
                    // after sameLine.
                    ImGui.beginTooltip();
                    ImGui.text(String.format("Torque: %.1f Nm", torque));
                    ImGui.text(String.format("Ang Vel: (%.2f, %.2f, %.2f) rad/s",
                        data[base + OFF_ANG_VEL], data[base + OFF_ANG_VEL + 1], data[base + OFF_ANG_VEL + 2]));
                    ImGui.text(String.format("Pos: (%.3f, %.3f, %.3f) m",
                        data[base + OFF_POS_CUR], data[base + OFF_POS_CUR + 1], data[base + OFF_POS_CUR + 2]));
                    ImGui.endTooltip();
                }
            }
        }

        // ── Summary section ──────────────────────────────────────────────────
        if (section("Summary", true)) {
            // The maxima start at 0 and role 0, so if no error or torque is above 0, the lines
            // read "NONE 0.0".
            float maxErr = 0, maxTorque = 0;
            int maxErrRole = 0, maxTorqueRole = 0;
            int alertCount = 0;

            for (int i = 0; i < count; i++) {
                int base = i * DIAG_STRIDE;
                float err = data[base + OFF_ERR_ANGLE] * RAD2DEG;
                float torque = data[base + OFF_TORQUE_MAG];
                int role = (int) data[base + OFF_ROLE];

                if (err > maxErr) { maxErr = err; maxErrRole = role; }
                if (torque > maxTorque) { maxTorque = torque; maxTorqueRole = role; }
                if (err > src.alertThresholdDeg) alertCount++;
            }

            ImGui.text(String.format("Max Error:  %s %.1f\u00b0", roleName(maxErrRole), maxErr));
            ImGui.text(String.format("Max Torque: %s %.1f Nm", roleName(maxTorqueRole), maxTorque));

            float cr, cg, cb;
            // Color by how many bodies are over the alert threshold: 0 is green, 1 to 3 is orange,
            // 4 or more is red.
            if (alertCount == 0) { cr = 0.3f; cg = 1.0f; cb = 0.3f; }
            else if (alertCount <= 3) { cr = 1.0f; cg = 0.6f; cb = 0.0f; }
            else { cr = 1.0f; cg = 0.0f; cb = 0.0f; }
            ImGui.textColored(cr, cg, cb, 1f, String.format("Bodies > Alert: %d/%d", alertCount, count));
        }

        // ── Alert Log section (collapsed by default) ─────────────────────────
        if (section("Alert Log", false)) {
            if (src.alertSize == 0) {
                ImGui.textColored(0.5f, 0.5f, 0.5f, 1f, "(no alerts)");
            } else {
                for (int k = 0; k < src.alertSize; k++) {
                    // Walks newest first; with alertHead = 0 and k = 0, the slot is (0 - 1 + 20) %
                    // 20 = 19.
                    int idx = (src.alertHead - 1 - k + MAX_ALERTS) % MAX_ALERTS;
                    String msg = src.alertLog[idx];
                    if (msg != null) {
                        // Color is chosen by whether the stored text contains "CRISIS".
                        if (msg.contains("CRISIS")) {
                            ImGui.textColored(1f, 0.2f, 0.2f, 1f, msg);
                        } else {
                            ImGui.textColored(1f, 0.7f, 0.2f, 1f, msg);
                        }
                    }
                }
            }
        }
    }
}
