/*
 * Draws each box in a packed scene-box array as a wireframe oriented box into the frame's shared
 * debug draw list. execute reads the SceneBoxes input and, for each box, stores a position and a
 * Y-axis rotation quaternion in scratch fields. drawBox and addTransformedLine then read those
 * fields to rotate and offset the twelve edges before passing them to DebugDrawList.addLine. The
 * inspector toggles Enable and X-Ray on this node and also on the live graph's node with the same
 * id, when one exists.
 */
package com.zalbetro.ngengine.nodes.render;

import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

import java.util.function.Consumer;

/** Renders terrain as wireframe OBBs in the 3D viewport via DebugDrawList. */
@NodeInfo(name = "Terrain Render", category = "Render")
public class TerrainRenderNode extends Node implements CustomInspectable {

    /**
     * Typed as Object; only a TerrainScannerNode.SceneBoxData is drawn, so any other value or null
     * draws nothing.
     */
    @In("SceneBoxes") public Object inputSceneBoxes = null;

    @Param("Enable")  public boolean enable = true;
    /**
     * Sends every line to the list's x-ray buffer instead of the normal one.
     */
    @Param("X-Ray")   public boolean xray   = false;

    // Scratch buffers for quaternion application — avoids per-segment allocation
    private final float[] pos    = new float[3];
    /**
     * Quaternion (x, y, z, w) of the box being drawn. execute sets it before drawBox and
     * addTransformedLine reads it, so it must hold the current box's rotation while that box's
     * edges are emitted.
     */
    private final float[] rot    = new float[4];
    /**
     * tmpA and tmpB take the rotated endpoints of one edge and are overwritten for every line.
     */
    private final float[] tmpA   = new float[3];
    private final float[] tmpB   = new float[3];

    /** Frame counter for the periodic debug log. */
    private transient int dbgFrame_;

    @Override
    public void execute(FrameContext ctx) {
        // This frame flag is checked before the node's own enable, with TRUE passed as the
        // fallback.
        if (!ctx.get("csm.debugDrawEnabled", Boolean.TRUE)) return;
        if (!enable) return;
        float[] sceneData = null;
        if (inputSceneBoxes instanceof TerrainScannerNode.SceneBoxData sbd) {
            sceneData = sbd.packed;
        }

        // The post-increment makes the log print on runs 0, 600, 1200 and so on, so the first run
        // always logs.
        if (dbgFrame_++ % 600 == 0)
            System.out.printf("[TerrainRender] inputSceneBoxes=%s sceneData=%s len=%d%n",
                    inputSceneBoxes != null ? inputSceneBoxes.getClass().getSimpleName() : "null",
                    sceneData != null ? "ok" : "null", sceneData != null ? sceneData.length : 0);

        // Each box takes 10 floats: center xyz, half-extents xyz, Y rotation in degrees, then rgb.
        // Fewer than 10 floats means there is no whole box.
        if (sceneData == null || sceneData.length < 10) return;

        DebugDrawList dl = (DebugDrawList) ctx.get("debugDraw");
        // When no list exists, one is created and stored under "debugDraw" so later nodes and the
        // renderer use the same list.
        if (dl == null) { dl = new DebugDrawList(); ctx.put("debugDraw", dl); }

        // Integer division drops a trailing partial record, e.g. 25 floats give 2 boxes and the
        // last 5 floats are ignored.
        int count = sceneData.length / 10;
        for (int i = 0; i < count; i++) {
            int off = i * 10;
            float px  = sceneData[off],   py = sceneData[off+1], pz = sceneData[off+2];
            float hx  = sceneData[off+3], hy = sceneData[off+4], hz = sceneData[off+5];
            float rotYDeg = sceneData[off+6];
            float r   = sceneData[off+7], g  = sceneData[off+8], b  = sceneData[off+9];

            pos[0] = px; pos[1] = py; pos[2] = pz;

            // Pre-compute quaternion for Y-axis rotation: (0, sin(θ/2), 0, cos(θ/2))
            float halfAngle = rotYDeg * 0.017453292f * 0.5f;
            rot[0] = 0f; rot[1] = (float)Math.sin(halfAngle);
            rot[2] = 0f; rot[3] = (float)Math.cos(halfAngle);

            // Alpha is fixed at 0.85 for every box; only rgb comes from the data.
            drawBox(dl, hx, hy, hz, r, g, b, 0.85f);
        }
    }

    /** Transforms the 8 canonical corners by the precomputed quaternion and emits 12 line pairs. */
    private void drawBox(DebugDrawList dl, float hx, float hy, float hz,
                         float r, float g, float b, float a) {
        // Local-space corners (center at origin, half-extents applied)
        hx = Math.max(0.0001f, hx);
        // Half extents at or below zero become 0.0001, so a degenerate box still draws as a tiny
        // box.
        hy = Math.max(0.0001f, hy);
        hz = Math.max(0.0001f, hz);
        float[][] corners = {
            {-hx,-hy,-hz}, {hx,-hy,-hz}, {hx,hy,-hz}, {-hx,hy,-hz},
            {-hx,-hy, hz}, {hx,-hy, hz}, {hx,hy, hz}, {-hx,hy, hz},
        };
        // 12 edges as (cornerA, cornerB) index pairs
        int[][] edges = {
            {0,1},{1,2},{2,3},{3,0}, // bottom face
            {4,5},{5,6},{6,7},{7,4}, // top face
            {0,4},{1,5},{2,6},{3,7}  // verticals
        };
        // Each edge rotates both of its endpoints, so every corner is rotated three times, and
        // each box makes twelve addLine calls.
        for (int[] e : edges) {
            addTransformedLine(dl, corners[e[0]][0], corners[e[0]][1], corners[e[0]][2],
                                   corners[e[1]][0], corners[e[1]][1], corners[e[1]][2], r, g, b, a);
        }
    }

    private void addTransformedLine(DebugDrawList dl,
                                    float ax, float ay, float az,
                                    float bx, float by, float bz,
                                    float r, float g, float b, float a) {
        quatRotateVec3(rot, ax, ay, az, tmpA);
        quatRotateVec3(rot, bx, by, bz, tmpB);
        // Corners are rotated about the box center and then offset by the center, which gives
        // world coordinates.
        dl.addLine(tmpA[0]+pos[0], tmpA[1]+pos[1], tmpA[2]+pos[2],
                   tmpB[0]+pos[0], tmpB[1]+pos[1], tmpB[2]+pos[2],
                   r, g, b, a, xray);
    }

    // ── Inline quaternion–vector rotation (t = 2·cross(q.xyz, v); result = v + q.w·t + cross(q.xyz, t)) ──
    private static void quatRotateVec3(float[] q, float vx, float vy, float vz, float[] out) {
        // For the 90-degree rot, corner (1,0,0) gives t = (0,0,-1.414), x = 1 + 0.7071*(-1.414) =
        // 0 and z = 0.7071*(-1.414) = -1, so it maps to (0,0,-1).
        float qx = q[0], qy = q[1], qz = q[2], qw = q[3];
        // t = 2 * cross(q.xyz, v)
        float tx = 2f * (qy * vz - qz * vy);
        float ty = 2f * (qz * vx - qx * vz);
        float tz = 2f * (qx * vy - qy * vx);
        // result = v + qw * t + cross(q.xyz, t)
        out[0] = vx + qw * tx + (qy * tz - qz * ty);
        out[1] = vy + qw * ty + (qz * tx - qx * tz);
        out[2] = vz + qw * tz + (qx * ty - qy * tx);
    }

    /**
     * Returns null when there is no live graph or when the node with this id is not a
     * TerrainRenderNode, which turns off live edits.
     */
    private TerrainRenderNode getLiveNode(LiveGraphManager manager) {
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return n instanceof TerrainRenderNode tr ? tr : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        TerrainRenderNode live = getLiveNode(manager);

        if (section("Visibility", true)) {
            // The draft setter always runs; a live setter is passed only when a live node was
            // found.
            liveToggle("Enable", enable, v -> enable = v, live != null ? v -> live.enable = v : null);
            liveToggle("X-Ray",  xray,   v -> xray   = v, live != null ? v -> live.xray   = v : null);
        }
    }

    private static void liveToggle(String label, boolean current,
                                    Consumer<Boolean> setDraft,
                                    Consumer<Boolean> setLive) {
        if (ImGui.checkbox(label, current)) {
            // ImGui.checkbox returns true on the frame the box is clicked, so the new value is the
            // inverse of the value passed in.
            boolean v = !current;
            setDraft.accept(v);
            if (setLive != null) setLive.accept(v);
        }
    }
}
