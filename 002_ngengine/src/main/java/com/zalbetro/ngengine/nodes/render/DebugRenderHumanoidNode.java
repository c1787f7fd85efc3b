/*
 * Each frame, execute draws a connected humanoid skeleton into the shared debug draw list, but
 * only if three things hold: the context's "csm.debugDrawEnabled" flag is on, Enable is on, and a
 * valid HumanoidSkelHandle is connected. It copies per-role joint positions and validity flags out
 * of the handle's native buffer through DataFlowBridge and scales them by the context's
 * "pmxScale". It then adds one cyan line for each BONES pair whose two ends are valid and one cyan
 * dot per valid joint. renderInspector shows the two toggles and writes each change to this node
 * and, when found, to the node with the same id in the live graph.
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
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

import java.util.function.Consumer;

/**
 * Renders the skeleton of a HumanoidSkel connected via the {@code "HumanoidSkel"} port.
 * Draws bone segments and joint markers only; nothing is rendered when no
 * HumanoidSkelHandle is connected.
 */
@NodeInfo(name = "Debug Humanoid", category = "Render")
public class DebugRenderHumanoidNode extends Node implements CustomInspectable {

    /**
     * Typed as Object: execute draws only when this is a HumanoidSkelHandle whose isValid returns
     * true, and returns quietly for null or any other value.
     */
    @In("HumanoidSkel") public Object inputHumanoid = null;

    @Param("Enable") public boolean enable = true;
    /**
     * Passed as the last argument of every addLine and addPoint call this node makes.
     */
    @Param("X-Ray") public boolean xray   = true;

    // ── Bone role indices ──
    private static final int HIPS=1, SPINE=2, CHEST=3, UPPER_CHEST=4, NECK=5, HEAD=6;
    private static final int L_UPPER_ARM=7, L_LOWER_ARM=8, L_HAND=9;
    private static final int R_UPPER_ARM=10, R_LOWER_ARM=11, R_HAND=12;
    private static final int L_UPPER_LEG=13, L_LOWER_LEG=14, L_FOOT=15, L_TOES=16;
    private static final int R_UPPER_LEG=17, R_LOWER_LEG=18, R_FOOT=19, R_TOES=20;
    private static final int L_SHOULDER=21, R_SHOULDER=22;
    /**
     * Sizes both arrays and is the count passed to the native read, so indices 0..55 are covered;
     * the highest used role is R_LITTLE_D at 55. Roles not named here, such as 0 and 23..25, get
     * no segment but still get a dot if flagged valid.
     */
    private static final int ROLE_COUNT=56; // upper bound for valid[] array

    // Fingers (P=Proximal, I=Intermediate, D=Distal) – L then R
    private static final int L_THUMB_P=26,L_THUMB_I=27,L_THUMB_D=28;
    /**
     * These indices are only used to build BONES below.
     */
    private static final int L_INDEX_P=29,L_INDEX_I=30,L_INDEX_D=31;
    private static final int L_MIDDLE_P=32,L_MIDDLE_I=33,L_MIDDLE_D=34;
    private static final int L_RING_P=35,L_RING_I=36,L_RING_D=37;
    private static final int L_LITTLE_P=38,L_LITTLE_I=39,L_LITTLE_D=40;
    private static final int R_THUMB_P=41,R_THUMB_I=42,R_THUMB_D=43;
    private static final int R_INDEX_P=44,R_INDEX_I=45,R_INDEX_D=46;
    private static final int R_MIDDLE_P=47,R_MIDDLE_I=48,R_MIDDLE_D=49;
    private static final int R_RING_P=50,R_RING_I=51,R_RING_D=52;
    private static final int R_LITTLE_P=53,R_LITTLE_I=54,R_LITTLE_D=55;

    /** Parent→child bone connections. */
    private static final int[][] BONES = {
        // Spine
        {HIPS,SPINE},{SPINE,CHEST},{CHEST,UPPER_CHEST},{UPPER_CHEST,NECK},{NECK,HEAD},
        // L shoulder → arm
        {UPPER_CHEST,L_SHOULDER},{L_SHOULDER,L_UPPER_ARM},{L_UPPER_ARM,L_LOWER_ARM},{L_LOWER_ARM,L_HAND},
        // R shoulder → arm
        {UPPER_CHEST,R_SHOULDER},{R_SHOULDER,R_UPPER_ARM},{R_UPPER_ARM,R_LOWER_ARM},{R_LOWER_ARM,R_HAND},
        // L leg
        {HIPS,L_UPPER_LEG},{L_UPPER_LEG,L_LOWER_LEG},{L_LOWER_LEG,L_FOOT},{L_FOOT,L_TOES},
        // R leg
        {HIPS,R_UPPER_LEG},{R_UPPER_LEG,R_LOWER_LEG},{R_LOWER_LEG,R_FOOT},{R_FOOT,R_TOES},
        // L fingers
        {L_HAND,L_THUMB_P},{L_THUMB_P,L_THUMB_I},{L_THUMB_I,L_THUMB_D},
        {L_HAND,L_INDEX_P},{L_INDEX_P,L_INDEX_I},{L_INDEX_I,L_INDEX_D},
        {L_HAND,L_MIDDLE_P},{L_MIDDLE_P,L_MIDDLE_I},{L_MIDDLE_I,L_MIDDLE_D},
        {L_HAND,L_RING_P},{L_RING_P,L_RING_I},{L_RING_I,L_RING_D},
        {L_HAND,L_LITTLE_P},{L_LITTLE_P,L_LITTLE_I},{L_LITTLE_I,L_LITTLE_D},
        // R fingers
        {R_HAND,R_THUMB_P},{R_THUMB_P,R_THUMB_I},{R_THUMB_I,R_THUMB_D},
        {R_HAND,R_INDEX_P},{R_INDEX_P,R_INDEX_I},{R_INDEX_I,R_INDEX_D},
        {R_HAND,R_MIDDLE_P},{R_MIDDLE_P,R_MIDDLE_I},{R_MIDDLE_I,R_MIDDLE_D},
        {R_HAND,R_RING_P},{R_RING_P,R_RING_I},{R_RING_I,R_RING_D},
        {R_HAND,R_LITTLE_P},{R_LITTLE_P,R_LITTLE_I},{R_LITTLE_I,R_LITTLE_D},
    };

    @Override
    public void execute(FrameContext ctx) {
        // The default TRUE means a context without the key still draws.
        if (!ctx.get("csm.debugDrawEnabled", Boolean.TRUE)) return;
        if (!enable) return;
        if (!(inputHumanoid instanceof HumanoidSkelHandle hsh) || !hsh.isValid()) return;

        // ── Read 56 joint positions from HumanoidBuf ───────────────────────
        long buf = hsh.getHumanoidBufPtr();
        // Flat xyz triples: role i sits at [i*3, i*3+1, i*3+2], so HEAD (6) is at 18..20.
        float[] positions = new float[ROLE_COUNT * 3];
        int[]   valid     = new int[ROLE_COUNT];
        // Fills both arrays in place; valid[i] == 0 marks a role with no joint, and both loops
        // below skip such roles.
        DataFlowBridge.dfHumanoidBufferGetPositions(buf, positions, valid, ROLE_COUNT);

        DebugDrawList drawList = (DebugDrawList) ctx.get("debugDraw");
        // The first drawing node in a frame creates the list and stores it under "debugDraw", so
        // later nodes append to the same list.
        if (drawList == null) { drawList = new DebugDrawList(); ctx.put("debugDraw", drawList); }

        // ── Scale positions by pmxScale ────
        Float ws = (Float) ctx.get("pmxScale");
        // Without "pmxScale" the positions stay as read; with S = 0.08, a joint at y = 10 is drawn
        // at y = 0.8.
        float S  = (ws != null) ? ws : 1f;
        for (int i = 0; i < ROLE_COUNT * 3; i++) positions[i] *= S;

        // ── Single-color skeleton ────────────────────────────────────────
        float r = 0.2f, g = 0.9f, b = 1.0f, a = 1.0f;

        // ── Draw bone segments ─────────────────────────────────────────────
        for (int[] bone : BONES) {
            int from = bone[0];
            int to   = bone[1];
            // A segment is dropped if either end is missing; for example, a rig without L_SHOULDER
            // loses both UPPER_CHEST→L_SHOULDER and L_SHOULDER→L_UPPER_ARM, so no line joins chest
            // and left arm.
            if (valid[from] == 0 || valid[to] == 0) continue;
            drawList.addLine(
                positions[from*3],   positions[from*3+1], positions[from*3+2],
                positions[to*3],     positions[to*3+1],   positions[to*3+2],
                r, g, b, a, xray);
        }

        // ── Draw joint dots ────────────────────────────────────────────────
        for (int i = 0; i < ROLE_COUNT; i++) {
            if (valid[i] == 0) continue;
            // Fixed point size 6, same color as the bones.
            drawList.addPoint(positions[i*3], positions[i*3+1], positions[i*3+2], r, g, b, a, 6f, xray);
        }

    }

    // ── Inspector ─────────────────────────────────────────────────────────────

    private DebugRenderHumanoidNode getLiveNode(LiveGraphManager manager) {
        // Returns null when there is no live graph, or when the node with this id there is not of
        // this class; callers then update only this node.
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof DebugRenderHumanoidNode dh) ? dh : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        DebugRenderHumanoidNode live = getLiveNode(manager);

        if (section("Visibility", true)) {
            // The second consumer is passed only when a live node exists, so liveToggle knows
            // whether to mirror the change.
            liveToggle("Enable", enable,
                v -> enable = v, live != null ? v -> live.enable = v : null);
            liveToggle("X-Ray",  xray,
                v -> xray   = v, live != null ? v -> live.xray   = v : null);
        }
    }

    private static void liveToggle(String label, boolean current,
                                   Consumer<Boolean> setDraft,
                                   Consumer<Boolean> setLive) {
        // ImGui.checkbox returns true on the frame it is clicked; because the flag is passed by
        // value, the new value is computed as !current, set on the draft, and then set on the live
        // node if setLive is not null.
        if (ImGui.checkbox(label, current)) {
            boolean v = !current;
            setDraft.accept(v);
            if (setLive != null) setLive.accept(v);
        }
    }
}
