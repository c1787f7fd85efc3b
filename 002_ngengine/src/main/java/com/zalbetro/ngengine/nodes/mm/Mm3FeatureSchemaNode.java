/*
 * Builds a 54-value motion-matching query each frame from a database handle, pose features and
 * past and future trajectory inputs, then emits it as an Mm3FeatureQuery. execute lazily loads
 * per-feature offset and scale from the database through the native bridge, fills the raw vector,
 * normalizes it and derives per-feature weights from the group sliders, an idle test, a
 * past-trajectory fade timer and a trajectory-magnitude falloff. The trajectory magnitude, last
 * future direction and fade timer carry over between frames, and init clears them together with
 * the cached offset and scale so the next execute reloads them. renderInspector reads lastQuery
 * from the matching node in the live graph and writes slider edits back as parameters.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.type.ImFloat;

@NodeInfo(name = "MM3 Feature Schema", category = "Motion Matching")
public class Mm3FeatureSchemaNode extends Node implements CustomInspectable {

    /**
     * Must equal the database's nfeatures; on a mismatch execute logs once per frame and outputs
     * null.
     */
    private static final int NFEATURES = 54;
    private static final int NGROUPS = 16;

    /**
     * Each row is a half-open [start, end) range into the 54-value vector, and the 16 rows tile
     * 0..54 without gaps, e.g. row 9 {27, 28} is the single pelvis height value and row 13 {38,
     * 44} is three (x, z) future points; the row order must match getGroupWeights and GROUP_NAMES.
     */
    private static final int[][] GROUP_RANGES = {
            {0, 3},
            {3, 6},
            {6, 9},
            {9, 12},
            {12, 15},
            {15, 18},
            {18, 21},
            {21, 24},
            {24, 27},
            {27, 28},
            {28, 31},
            {31, 34},
            {34, 38},
            {38, 44},
            {44, 48},
            {48, 54}
    };

    /**
     * Display labels indexed by group, used only by the Cost section of the inspector.
     */
    private static final String[] GROUP_NAMES = {
            "LFoot Pos", "RFoot Pos", "LFoot Vel", "RFoot Vel",
            "LHand Pos", "RHand Pos", "LHand Vel", "RHand Vel",
            "Pelvis Vel", "Pelvis H", "Chest Pos", "Chest Vel",
            "Past Traj Pos", "Fut Traj Pos", "Past Traj Dir", "Fut Traj Dir"
    };

    /**
     * Inputs arrive untyped; execute checks each type and length before use.
     */
    @In("Database") public Object inputDatabase = null;
    @In("TrajPos") public Object inputTrajPos = null;
    @In("TrajDir") public Object inputTrajDir = null;
    /**
     * Past inputs need at least 4 floats (two x, z points), future inputs at least 6 (three
     * points).
     */
    @In("PastTrajPos") public Object inputPastTrajPos = null;
    @In("PastTrajDir") public Object inputPastTrajDir = null;

    /**
     * Set to a fresh Mm3FeatureQuery on success, or null when the database is invalid, has the
     * wrong feature count, or offset and scale are not yet loaded.
     */
    @Out("FeatureQuery") public Object outputFeatureQuery = null;

    /**
     * Twelve group weights feed sixteen groups: the foot and hand weights each serve both the left
     * and right group.
     */
    @Param(value = "wFootPos", min = 0.1f, max = 10.0f) public float wFootPos = 1.5f;
    @Param(value = "wFootVel", min = 0.1f, max = 10.0f) public float wFootVel = 1.0f;
    @Param(value = "wHandPos", min = 0.1f, max = 10.0f) public float wHandPos = 1.0f;
    @Param(value = "wHandVel", min = 0.1f, max = 10.0f) public float wHandVel = 1.0f;
    @Param(value = "wPelvisVel", min = 0.1f, max = 10.0f) public float wPelvisVel = 1.0f;
    @Param(value = "wPelvisH", min = 0.1f, max = 10.0f) public float wPelvisH = 0.5f;
    @Param(value = "wChestPos", min = 0.1f, max = 10.0f) public float wChestPos = 1.0f;
    @Param(value = "wChestVel", min = 0.1f, max = 10.0f) public float wChestVel = 1.0f;
    @Param(value = "wPastTrajPos", min = 0.1f, max = 10.0f) public float wPastTrajPos = 1.0f;
    @Param(value = "wTrajPos", min = 0.1f, max = 10.0f) public float wTrajPos = 1.5f;
    @Param(value = "wPastTrajDir", min = 0.1f, max = 10.0f) public float wPastTrajDir = 1.0f;
    @Param(value = "wTrajDir", min = 0.1f, max = 10.0f) public float wTrajDir = 1.0f;

    /**
     * Length of the past-trajectory fade, in execute calls, started whenever a forced search is
     * detected.
     */
    @Param(value = "Past Fade Frames", min = 5, max = 120) public int pastFadeFrames = 30;
    /**
     * Multiplier for the pose groups 0..11 while moving; idle frames use 0.1 instead.
     */
    @Param(value = "Pose Scale Active", min = 0.0f, max = 1.0f) public float poseScaleActive = 0.5f;

    /**
     * Null until loaded from the database, and doubles as the "loaded" flag in execute and the
     * inspector.
     */
    private transient float[] featureOffset;
    private transient float[] featureScale;
    /**
     * Divisor for trajectory positions; stays 1.0 until a database is loaded.
     */
    private transient float targetLegHeight = 1.0f;

    /**
     * Previous frame's magnitude and last future direction, compared with the current ones to
     * detect sudden input changes.
     */
    private transient float prevTrajMag;
    private transient float prevTrajDirX;
    private transient float prevTrajDirZ;
    private transient int pastFadeTimer;

    /**
     * Package-visible so the inspector can read the live node's most recent query.
     */
    transient Mm3FeatureQuery lastQuery;

    public Mm3FeatureSchemaNode() {
    }

    @Override
    public void init(FrameContext ctx) {
        // Clearing offset and scale makes the next execute reload them, so a changed database is
        // picked up.
        featureOffset = null;
        featureScale = null;
        prevTrajMag = 0f;
        prevTrajDirX = 0f;
        prevTrajDirZ = 0f;
        pastFadeTimer = 0;
        lastQuery = null;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Pattern match binds dbHandle; a missing or invalid handle yields null output without
        // touching the carried state.
        if (!(inputDatabase instanceof Mmdb3Handle dbHandle) || !dbHandle.isValid()) {
            outputFeatureQuery = null;
            return;
        }

        // Loads only once per init; hasContext is required because ctxPtr is handed to the native
        // call.
        if (featureOffset == null && dbHandle.hasContext()) {
            if (dbHandle.nfeatures != NFEATURES) {
                System.err.printf("[MM3 FeatureSchema] Database has %d features, expected %d. Please regenerate database.%n",
                        dbHandle.nfeatures, NFEATURES);
                outputFeatureQuery = null;
                return;
            }
            featureOffset = new float[NFEATURES];
            featureScale = new float[NFEATURES];
            // The native call fills both arrays in place, one offset and one scale per feature.
            DataFlowBridge.dfMm3GetFeatureOffsetScale(dbHandle.ctxPtr, featureOffset, featureScale);
            targetLegHeight = dbHandle.legHeight;
        }
        // Reached when the handle is valid but has no context yet, so nothing can be normalized.
        if (featureOffset == null) {
            outputFeatureQuery = null;
            return;
        }

        // Missing or short inputs become zero arrays, so the node then behaves as if the character
        // stands still with no trajectory.
        float[] trajPos = (inputTrajPos instanceof float[] tp && tp.length >= 6) ? tp
                : new float[6];
        float[] trajDir = (inputTrajDir instanceof float[] td && td.length >= 6) ? td
                : new float[6];
        float[] pastTrajPos = (inputPastTrajPos instanceof float[] ptp && ptp.length >= 4) ? ptp
                : new float[4];
        float[] pastTrajDir = (inputPastTrajDir instanceof float[] ptd && ptd.length >= 4) ? ptd
                : new float[4];

        float[] raw = new float[NFEATURES];

        // Pose features 0..33 come from the frame context when another node has stored at least 34
        // values there; otherwise they are copied from the database's current query.
        Object extObj = ctx.get("mm3PoseFeatures");
        if (extObj instanceof float[] ext && ext.length >= 34) {
            System.arraycopy(ext, 0, raw, 0, 34);
        } else {
            DataFlowBridge.dfMm3QueryCopyFeature(dbHandle.ctxPtr, raw, 0, 34);
        }

        // Past positions are divided by leg height so the query is in leg-length units; directions
        // below are copied unscaled.
        for (int i = 0; i < 4; i++) {
            raw[34 + i] = pastTrajPos[i] / targetLegHeight;
        }

        // Interleaved (x, z) for three future points, e.g. i = 2 writes indices 42 and 43 from
        // trajPos[4] and trajPos[5].
        for (int i = 0; i < 3; i++) {
            raw[38 + i * 2] = trajPos[i * 2] / targetLegHeight;
            raw[38 + i * 2 + 1] = trajPos[i * 2 + 1] / targetLegHeight;
        }

        for (int i = 0; i < 4; i++) {
            raw[44 + i] = pastTrajDir[i];
        }

        for (int i = 0; i < 3; i++) {
            raw[48 + i * 2] = trajDir[i * 2];
            raw[48 + i * 2 + 1] = trajDir[i * 2 + 1];
        }

        // Standard score per feature, e.g. raw 0.5 with offset 0.1 and scale 0.2 gives 2.0.
        float[] norm = new float[NFEATURES];
        for (int j = 0; j < NFEATURES; j++) {
            norm[j] = (raw[j] - featureOffset[j]) / featureScale[j];
        }

        float[] weights = getGroupWeights();

        // Costs come from a previous search stored in the frame context; without them all group
        // costs and the total stay 0, and the total is read only when the cost array is present.
        float[] groupCosts = new float[NGROUPS];
        float totalCost = 0f;
        Object costsObj = ctx.get("mm3SearchGroupCosts");
        Object totalObj = ctx.get("mm3SearchTotalCost");
        if (costsObj instanceof float[] costs && costs.length >= NGROUPS) {
            System.arraycopy(costs, 0, groupCosts, 0, NGROUPS);
            totalCost = (totalObj instanceof Float f) ? f : 0f;
        }

        // Background state machine: idle detection + past trajectory fade
        float trajMag = 0;
        // Magnitude over all six future position values, unscaled by leg height.
        for (int i = 0; i < 6; i++) trajMag += trajPos[i] * trajPos[i];
        trajMag = (float) Math.sqrt(trajMag);

        // A jump of more than 0.5 in magnitude between consecutive frames forces a search.
        boolean force = Math.abs(trajMag - prevTrajMag) > 0.5f;
        prevTrajMag = trajMag;
        // The direction test runs only while moving and compares the farthest future direction
        // (indices 4, 5) with last frame's; on the first frame the previous direction is zero, so
        // the dot is 0 and a moving character forces a search.
        if (!force && trajMag > 0.1f) {
            float dx = trajDir[4], dz = trajDir[5];
            float dot = dx * prevTrajDirX + dz * prevTrajDirZ;
            if (dot < 0.87f) force = true; // ~30 degrees
        }
        prevTrajDirX = trajDir[4];
        prevTrajDirZ = trajDir[5];

        // Reset then decrement: with 30 fade frames the timer reads 29 on the forcing frame and
        // reaches 0 after 29 more frames, so past groups are faded for 29 frames.
        if (force) {
            pastFadeTimer = pastFadeFrames;
        }
        if (pastFadeTimer > 0) pastFadeTimer--;

        // Idle is judged on the same magnitude, so any future offset below 0.01 counts as standing
        // still.
        boolean isIdle = trajMag < 0.01f;
        float poseScale = isIdle ? 0.1f : poseScaleActive;

        // Fading drops the past position and direction groups to a tenth of their weight.
        float pastScale = (pastFadeTimer > 0) ? 0.1f : 1.0f;

        // Trajectory weight decay:
        //   |traj| < 0.30: strong near, weak mid, very weak far
        //   |traj| >= 1.50: all equal
        //   in between: linear interpolation between the two regimes
        float tNear, tMid, tFar;
        if (trajMag < 0.30f) {
            tNear = 1.0f; tMid = 0.2f; tFar = 0.1f;
        } else if (trajMag < 1.50f) {
            // Example: magnitude 0.9 gives t = 0.5, so tMid = 0.6 and tFar = 0.55 while tNear
            // stays 1.0.
            float t = (trajMag - 0.30f) / 1.20f;
            tNear = 1.0f;
            tMid = 0.2f + (1.0f - 0.2f) * t;
            tFar = 0.1f + (1.0f - 0.1f) * t;
        } else {
            tNear = tMid = tFar = 1.0f;
        }
        // Per-landmark scales within position/direction groups
        // Past: two (x, z) points, the later one (indices 2,3) is near
        float[] pastPointScale = {tFar, tFar, tNear, tNear};
        // Future: three (x, z) points, the first (indices 0,1) is near, the last is far
        float[] futPointScale = {tNear, tNear, tMid, tMid, tFar, tFar};

        // Example: group 13 with weight 1.5 at magnitude 0.2 gives per-feature weights 1.5, 1.5,
        // 0.3, 0.3, 0.15, 0.15; trajectory groups are never scaled by poseScale.
        float[] featureWeights = new float[NFEATURES];
        for (int g = 0; g < NGROUPS; g++) {
            float w = weights[g];
            // Only the pose groups 0..11 are scaled by idle state; groups 12..15 keep their slider
            // weight.
            if (g < 12) w *= poseScale;
            if (g == 12 || g == 14) w *= pastScale;

            int start = GROUP_RANGES[g][0];
            int size = GROUP_RANGES[g][1] - start;

            for (int j = 0; j < size; j++) {
                float pw = w;
                // pastPointScale has 4 entries for the 4-wide groups 12 and 14, and futPointScale
                // 6 entries for the 6-wide groups 13 and 15; resizing those ranges needs these
                // arrays resized too.
                if (g == 12 || g == 14) pw *= pastPointScale[j];
                if (g == 13 || g == 15) pw *= futPointScale[j];
                featureWeights[start + j] = pw;
            }
        }

        // A new query with freshly allocated arrays each frame, so a consumer holding last frame's
        // query does not see it change.
        Mm3FeatureQuery fq = new Mm3FeatureQuery();
        fq.rawQuery = raw;
        fq.normalizedQuery = norm;
        fq.featureWeights = featureWeights;
        fq.trajMagnitude = trajMag;
        fq.forceSearch = force;
        fq.groupCosts = groupCosts;
        fq.totalCost = totalCost;
        fq.isIdle = isIdle;
        fq.poseScale = poseScale;
        outputFeatureQuery = fq;
        // Kept for the inspector, which reads it from the live node.
        lastQuery = fq;
    }

    @Override
    public void destroy() {
        // Drops the cached arrays and query; the frame-to-frame trajectory state is left as is and
        // only init resets it.
        featureOffset = null;
        featureScale = null;
        lastQuery = null;
    }

    /**
     * Index order matches GROUP_RANGES, so index g is the weight of group g.
     */
    private float[] getGroupWeights() {
        return new float[]{
                wFootPos, wFootPos, wFootVel, wFootVel,
                wHandPos, wHandPos, wHandVel, wHandVel,
                wPelvisVel, wPelvisH, wChestPos, wChestVel,
                wPastTrajPos, wTrajPos, wPastTrajDir, wTrajDir
        };
    }

    /**
     * The inspected instance may differ from the one the live graph executes, so the live one is
     * found by id; returns null when there is no live graph or the node there is of another type.
     */
    private Mm3FeatureSchemaNode getLiveNode(LiveGraphManager manager) {
        Graph g = manager.getLiveGraph();
        if (g == null) return null;
        Node n = g.getNode(getId());
        return (n instanceof Mm3FeatureSchemaNode fs) ? fs : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // Displayed values come from the live node's last query, while the weight sliders below
        // edit this instance.
        Mm3FeatureSchemaNode live = getLiveNode(manager);
        Mm3FeatureQuery fq = (live != null) ? live.lastQuery : null;

        // Each block draws only when section returns true.
        if (section("Foot Pose", true)) {
            if (fq != null && fq.rawQuery != null) {
                ImGui.text(String.format("LFoot pos: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[0], fq.rawQuery[1], fq.rawQuery[2]));
                ImGui.text(String.format("RFoot pos: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[3], fq.rawQuery[4], fq.rawQuery[5]));
                ImGui.text(String.format("LFoot vel: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[6], fq.rawQuery[7], fq.rawQuery[8]));
                ImGui.text(String.format("RFoot vel: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[9], fq.rawQuery[10], fq.rawQuery[11]));
            } else {
                ImGui.textDisabled("No data");
            }
        }

        if (section("Hand & Torso", true)) {
            if (fq != null && fq.rawQuery != null) {
                ImGui.text(String.format("LHand pos: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[12], fq.rawQuery[13], fq.rawQuery[14]));
                ImGui.text(String.format("RHand pos: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[15], fq.rawQuery[16], fq.rawQuery[17]));
                ImGui.text(String.format("LHand vel: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[18], fq.rawQuery[19], fq.rawQuery[20]));
                ImGui.text(String.format("RHand vel: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[21], fq.rawQuery[22], fq.rawQuery[23]));
                ImGui.separator();
                ImGui.text(String.format("Pelvis vel: (%.3f, %.3f, %.3f)",
                        fq.rawQuery[24], fq.rawQuery[25], fq.rawQuery[26]));
                ImGui.text(String.format("Pelvis H:   %.3f", fq.rawQuery[27]));
                ImGui.text(String.format("Chest pos:  (%.3f, %.3f, %.3f)",
                        fq.rawQuery[28], fq.rawQuery[29], fq.rawQuery[30]));
                ImGui.text(String.format("Chest vel:  (%.3f, %.3f, %.3f)",
                        fq.rawQuery[31], fq.rawQuery[32], fq.rawQuery[33]));
            } else {
                ImGui.textDisabled("No data");
            }
        }

        if (section("Trajectory", true)) {
            if (fq != null && fq.rawQuery != null && fq.normalizedQuery != null) {
                ImGui.textColored(0.2f, 0.8f, 0.2f, 1.0f,
                        "Past (T-0.67s, T-0.33s):");
                // Raw and normalized values appear side by side so the offset and scale effect can
                // be checked per point.
                ImGui.text("       raw pos    raw dir       norm pos    norm dir");
                for (int i = 0; i < 2; i++) {
                    float px = fq.rawQuery[34 + i * 2];
                    float pz = fq.rawQuery[34 + i * 2 + 1];
                    float dx = fq.rawQuery[44 + i * 2];
                    float dz = fq.rawQuery[44 + i * 2 + 1];
                    float npx = fq.normalizedQuery[34 + i * 2];
                    float npz = fq.normalizedQuery[34 + i * 2 + 1];
                    float ndx = fq.normalizedQuery[44 + i * 2];
                    float ndz = fq.normalizedQuery[44 + i * 2 + 1];
                    ImGui.text(String.format("P%d (%+.2f,%+.2f) (%+.2f,%+.2f)  (%+.1f,%+.1f) (%+.1f,%+.1f)",
                            i + 1, px, pz, dx, dz, npx, npz, ndx, ndz));
                }
                ImGui.separator();
                ImGui.textColored(1.0f, 0.5f, 0.0f, 1.0f,
                        "Future (T+0.17/0.33/0.67s):");
                ImGui.text("       raw pos    raw dir       norm pos    norm dir");
                for (int i = 0; i < 3; i++) {
                    float px = fq.rawQuery[38 + i * 2];
                    float pz = fq.rawQuery[38 + i * 2 + 1];
                    float dx = fq.rawQuery[48 + i * 2];
                    float dz = fq.rawQuery[48 + i * 2 + 1];
                    float npx = fq.normalizedQuery[38 + i * 2];
                    float npz = fq.normalizedQuery[38 + i * 2 + 1];
                    float ndx = fq.normalizedQuery[48 + i * 2];
                    float ndz = fq.normalizedQuery[48 + i * 2 + 1];
                    ImGui.text(String.format("F%d (%+.2f,%+.2f) (%+.2f,%+.2f)  (%+.1f,%+.1f) (%+.1f,%+.1f)",
                            i + 1, px, pz, dx, dz, npx, npz, ndx, ndz));
                }
                ImGui.separator();
                ImGui.text(String.format("Traj magnitude: %.3f", fq.trajMagnitude));

                // Only position groups are shown, and each line shows just the x feature's scale.
                Mm3FeatureSchemaNode liveRef = getLiveNode(manager);
                if (liveRef != null && liveRef.featureOffset != null) {
                    ImGui.separator();
                    ImGui.textColored(0.6f, 0.6f, 0.6f, 1.0f,
                            "Norm params (offset / scale):");
                    for (int i = 0; i < 2; i++) {
                        int ppi = 34 + i * 2;
                        ImGui.textColored(0.5f, 0.5f, 0.5f, 1.0f,
                                String.format("  pPos(%+.3f,%+.3f)/%.3f",
                                        liveRef.featureOffset[ppi], liveRef.featureOffset[ppi + 1],
                                        liveRef.featureScale[ppi]));
                    }
                    for (int i = 0; i < 3; i++) {
                        int fpi = 38 + i * 2;
                        ImGui.textColored(0.5f, 0.5f, 0.5f, 1.0f,
                                String.format("  fPos(%+.3f,%+.3f)/%.3f",
                                        liveRef.featureOffset[fpi], liveRef.featureOffset[fpi + 1],
                                        liveRef.featureScale[fpi]));
                    }
                }
            } else {
                ImGui.textDisabled("No data");
            }
        }

        if (section("Cost", true)) {
            if (fq != null && fq.groupCosts != null) {
                // The 0.01 floor keeps the division nonzero; bars are relative to the largest
                // group cost, e.g. 0.5 against a maximum of 2.0 fills a quarter.
                float maxCost = 0.01f;
                for (float c : fq.groupCosts) {
                    if (c > maxCost) maxCost = c;
                }
                for (int g = 0; g < NGROUPS; g++) {
                    float frac = fq.groupCosts[g] / maxCost;
                    ImGui.progressBar(frac, 120, 14,
                            String.format("%.3f", fq.groupCosts[g]));
                    ImGui.sameLine();
                    ImGui.text(GROUP_NAMES[g]);
                }
                ImGui.separator();
                ImGui.text(String.format("Total cost: %.3f", fq.totalCost));
            } else {
                ImGui.textDisabled("No cost data");
            }
        }

        if (section("Status", true)) {
            if (fq != null) {
                if (fq.isIdle) {
                    ImGui.textColored(0.3f, 0.7f, 1.0f, 1.0f,
                            String.format("Idle: YES  poseScale=%.2f", fq.poseScale));
                } else {
                    ImGui.textColored(0.4f, 1.0f, 0.4f, 1.0f,
                            String.format("Idle: no   poseScale=%.2f", fq.poseScale));
                }
                if (fq.forceSearch) {
                    ImGui.textColored(1.0f, 0.8f, 0.2f, 1.0f, "Force Search: YES");
                } else {
                    ImGui.textColored(0.4f, 1.0f, 0.4f, 1.0f, "Force Search: no");
                }
            }
            // Input status is read from the live node, since this instance's inputs may not be
            // wired at runtime.
            if (live != null) {
                boolean dbOk = live.inputDatabase instanceof Mmdb3Handle dbh && dbh.isValid();
                boolean trajOk = live.inputTrajPos instanceof float[];
                ImGui.text(String.format("Database: %s | Traj: %s",
                        dbOk ? "OK" : "N/A", trajOk ? "OK" : "N/A"));
            } else {
                ImGui.textColored(1.0f, 0.5f, 0.0f, 1.0f, "Live node not available");
            }
            ImGui.separator();
            ImGui.text("Weights:");
            ImGui.text(String.format("  FootPos=%.2f  FootVel=%.2f", wFootPos, wFootVel));
            ImGui.text(String.format("  HandPos=%.2f  HandVel=%.2f", wHandPos, wHandVel));
            ImGui.text(String.format("  PelvisVel=%.2f  PelvisH=%.2f  ChestPos=%.2f  ChestVel=%.2f",
                    wPelvisVel, wPelvisH, wChestPos, wChestVel));
            ImGui.text(String.format("  PastTrajPos=%.2f  TrajPos=%.2f", wPastTrajPos, wTrajPos));
            ImGui.text(String.format("  PastTrajDir=%.2f  TrajDir=%.2f", wPastTrajDir, wTrajDir));
            ImGui.separator();
            ImGui.text("Feature Tuning:");
            // The pose scale and fade sliders write both this node and the live node, so the
            // running graph changes at once.
            ImFloat pfa = new ImFloat(poseScaleActive);
            if (ImGui.sliderFloat("Pose Scale Active", pfa.getData(), 0.0f, 1.0f, "%.2f")) {
                poseScaleActive = pfa.get();
                if (live != null) live.poseScaleActive = poseScaleActive;
                manager.markDirty();
            }
            ImFloat pff = new ImFloat(pastFadeFrames);
            if (ImGui.sliderFloat("Past Fade Frames", pff.getData(), 5, 120, "%.0f")) {
                // The float slider value is truncated to an int.
                pastFadeFrames = (int) pff.get();
                if (live != null) live.pastFadeFrames = pastFadeFrames;
                manager.markDirty();
            }
            ImGui.separator();
            // The weight sliders update only this instance's fields before marking the graph
            // dirty, unlike the two sliders above.
            ImFloat fp = new ImFloat(wFootPos);
            if (ImGui.sliderFloat("Foot Pos W", fp.getData(), 0.1f, 10.0f, "%.2f")) {
                wFootPos = fp.get();
                manager.markDirty();
            }
            ImFloat fv = new ImFloat(wFootVel);
            if (ImGui.sliderFloat("Foot Vel W", fv.getData(), 0.1f, 10.0f, "%.2f")) {
                wFootVel = fv.get();
                manager.markDirty();
            }
            ImFloat hp = new ImFloat(wHandPos);
            if (ImGui.sliderFloat("Hand Pos W", hp.getData(), 0.1f, 10.0f, "%.2f")) {
                wHandPos = hp.get();
                manager.markDirty();
            }
            ImFloat hv = new ImFloat(wHandVel);
            if (ImGui.sliderFloat("Hand Vel W", hv.getData(), 0.1f, 10.0f, "%.2f")) {
                wHandVel = hv.get();
                manager.markDirty();
            }
            ImFloat pv = new ImFloat(wPelvisVel);
            if (ImGui.sliderFloat("Pelvis Vel W", pv.getData(), 0.1f, 10.0f, "%.2f")) {
                wPelvisVel = pv.get();
                manager.markDirty();
            }
            ImFloat ph = new ImFloat(wPelvisH);
            if (ImGui.sliderFloat("Pelvis H W", ph.getData(), 0.1f, 10.0f, "%.2f")) {
                wPelvisH = ph.get();
                manager.markDirty();
            }
            ImFloat cp = new ImFloat(wChestPos);
            if (ImGui.sliderFloat("Chest Pos W", cp.getData(), 0.1f, 10.0f, "%.2f")) {
                wChestPos = cp.get();
                manager.markDirty();
            }
            ImFloat cv = new ImFloat(wChestVel);
            if (ImGui.sliderFloat("Chest Vel W", cv.getData(), 0.1f, 10.0f, "%.2f")) {
                wChestVel = cv.get();
                manager.markDirty();
            }
            ImFloat ptp = new ImFloat(wPastTrajPos);
            if (ImGui.sliderFloat("Past Traj Pos W", ptp.getData(), 0.1f, 10.0f, "%.2f")) {
                wPastTrajPos = ptp.get();
                manager.markDirty();
            }
            ImFloat tp = new ImFloat(wTrajPos);
            if (ImGui.sliderFloat("Fut Traj Pos W", tp.getData(), 0.1f, 10.0f, "%.2f")) {
                wTrajPos = tp.get();
                manager.markDirty();
            }
            ImFloat ptd = new ImFloat(wPastTrajDir);
            if (ImGui.sliderFloat("Past Traj Dir W", ptd.getData(), 0.1f, 10.0f, "%.2f")) {
                wPastTrajDir = ptd.get();
                manager.markDirty();
            }
            ImFloat td = new ImFloat(wTrajDir);
            if (ImGui.sliderFloat("Fut Traj Dir W", td.getData(), 0.1f, 10.0f, "%.2f")) {
                wTrajDir = td.get();
                manager.markDirty();
            }
        }
    }
}
