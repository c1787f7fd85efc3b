/*
 * Builds a per-frame wireframe overlay of physics state: PBD bodies and joints, ragdoll shapes, a
 * controller capsule and terrain foot probes. execute reads the rigid-body input and frame-context
 * entries, fills flat float/int arrays through native bridge calls, and passes them to draw
 * helpers. Every helper appends lines and points to the one DebugDrawList kept under "debugDraw"
 * in the context. Shape helpers share the pos and rot fields: the caller sets them first, then
 * addTransformedLine rotates local points by rot and offsets them by pos. The inspector draws
 * checkboxes that write to this node and also to the node with the same id in the live graph.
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
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

import java.util.function.Consumer;

/**
 * Debug visualization: PBD cloth collision proxies + joints.
 * <p>
 * Reads PBD/Ragdoll/Controller/TerrainDiag context data and produces
 * a DebugDrawList in the frame context.
 */
@NodeInfo(name = "Debug Physics", category = "Render")
public class DebugRenderPhysicsNode extends Node implements CustomInspectable {

    /**
     * Segments per full circle, so each circle wire is 16 lines and a sphere is 48 lines.
     */
    private static final int CIRCLE_SEGMENTS = 16;
    /**
     * Segments per half arc on a capsule cap; each cap draws two arcs of 8 lines.
     */
    private static final int HEMI_SEGMENTS = 8;

    /**
     * Shape codes compared with the third int per PBD body and with float slot 7 per ragdoll body.
     * Unmatched PBD codes draw an axis cross, while the ragdoll path draws any non-box code as a
     * capsule.
     */
    private static final int SHAPE_SPHERE = 0;
    private static final int SHAPE_BOX = 1;
    private static final int SHAPE_CAPSULE = 2;

    /**
     * Used only when it is a valid RigidBodyHandle; any other object leaves the PBD section
     * skipped.
     */
    @In("RigidBody")
    public Object inputRigidBody = null;

    @In("Ragdoll")
    public Object inputRagdoll = null;

    @Param("Enable")
    public boolean enable = true;

    @Param("Cloth")
    public boolean showCloth = true;

    @Param("Cloth Joints")
    public boolean showClothJoints = false;

    @Param("Ragdoll")
    public boolean showRagdoll = true;

    @Param("Controller")
    public boolean showController = true;

    @Param("Terrain Probe")
    public boolean showTerrainProbe = true;

    /**
     * Passed as the final argument of every addLine and addPoint call in this node.
     */
    @Param("X-Ray")
    public boolean xray = true;

    /**
     * The one pose used by the shape helpers: set pos and rot before calling drawSphere, drawBox
     * or drawCapsule, because addTransformedLine reads them for every line.
     */
    private final float[] pos = new float[3];
    private final float[] rot = new float[4];
    /**
     * Outputs of quatRotateVec3, reused for each line instead of allocating new arrays.
     */
    private final float[] tmpA = new float[3];
    private final float[] tmpB = new float[3];

    /**
     * Reset on each execute from "pmxScale"; it scales PBD body and joint positions and sizes
     * only, not ragdoll, controller or terrain coordinates.
     */
    private float worldScaleValue = 1.0f;

    @Override
    public void execute(FrameContext ctx) {
        // Global gate in the context; a missing key counts as enabled.
        if (!ctx.get("csm.debugDrawEnabled", Boolean.TRUE)) return;

        if (!enable) return;

        // Zero means no handle; the PBD section runs only when both pointers are nonzero.
        long pmx = 0L;
        long bones = 0L;
        int bodyCount = 0;
        int jointCount = 0;

        if (inputRigidBody instanceof RigidBodyHandle rbh && rbh.isValid()) {
            pmx = rbh.getPmxPtr();
            bones = rbh.getBonesPtr();
            bodyCount = rbh.getRigidBodyCount();
            jointCount = rbh.getJointCount();
        }

        // Created and stored when absent, so nodes later in the frame read the same list.
        DebugDrawList drawList = (DebugDrawList) ctx.get("debugDraw");
        if (drawList == null) {
            drawList = new DebugDrawList();
            ctx.put("debugDraw", drawList);
        }

        // ─── PBD Cloth Collision Proxies + Joints ───
        Float ws = ctx.get("pmxScale");
        // Falls back to 1 when the context has no scale.
        worldScaleValue = (ws != null) ? ws : 1.0f;

        if (pmx != 0L && bones != 0L) {
            if (showCloth && bodyCount > 0) {
                // Ten floats per body (position 3, quaternion xyzw 4, size 3) and three ints, of
                // which only index 1 (mode) and index 2 (shape) are read. Body 2, for example,
                // starts at float 20 and int 6.
                float[] bodyFloats = new float[bodyCount * 10];
                int[] bodyInts = new int[bodyCount * 3];
                DataFlowBridge.dfPmxComputeBodyDebug(pmx, bones, bodyFloats, bodyInts, bodyCount);
                drawBodies(drawList, bodyFloats, bodyInts, bodyCount);
            }

            if (showClothJoints && jointCount > 0) {
                // Twelve floats per joint: anchor A, anchor B, then one point linked to each
                // anchor. drawJoints does not read the ints.
                float[] jointFloats = new float[jointCount * 12];
                int[] jointInts = new int[jointCount * 2];
                DataFlowBridge.dfPmxComputeJointDebug(pmx, bones, jointFloats, jointInts, jointCount);
                drawJoints(drawList, jointFloats, jointInts, jointCount);
            }
        }

        // ─── Ragdoll Collision Shapes ───
        if (showRagdoll) {
            // Both null and 0 skip the ragdoll shapes.
            Long ragCtxPtr = ctx.get("ragdollCtxPtr");
            if (ragCtxPtr != null && ragCtxPtr != 0L) {
                drawRagdollBodies(drawList, ragCtxPtr);
            }
        }

        // ─── Controller Capsule ───
        if (showController) {
            float[] cap = ctx.get("controllerCapsule");
            // Slots 0 to 2 hold the center, 3 the radius, 4 a half height. It is doubled because
            // drawCapsule halves its height argument, and the identity rotation keeps the capsule
            // along world Y.
            if (cap != null && cap.length >= 5) {
                pos[0] = cap[0]; pos[1] = cap[1]; pos[2] = cap[2];
                rot[0] = 0f; rot[1] = 0f; rot[2] = 0f; rot[3] = 1f;
                drawCapsule(drawList, cap[3], cap[4] * 2.0f, 1.0f, 0.9f, 0.0f, 0.8f);
            }
        }

        // ─── Terrain Multi-Probe ───
        if (showTerrainProbe) {
            float[] tdiag = ctx.get("terrainDiag");
            // Slot 0 above 0.5 acts as a valid flag; at least 15 entries are needed because
            // drawTerrainProbes reads up to index 14.
            if (tdiag != null && tdiag.length >= 15 && tdiag[0] > 0.5f) {
                Float pAbove = ctx.get("terrainProbeAbove");
                Float pBelow = ctx.get("terrainProbeBelow");
                // Probe extents default to 0.5 above and 1.0 below the foot when the context lacks
                // them.
                float above = (pAbove != null) ? pAbove : 0.5f;
                float below = (pBelow != null) ? pBelow : 1.0f;
                drawTerrainProbes(drawList, tdiag, above, below);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  PBD Drawing
    // ════════════════════════════════════════════════════════════════

    private void drawBodies(DebugDrawList dl, float[] bf, int[] bi, int count) {
        // Native positions and sizes are multiplied by S; a position x of 10 with S of 0.5 lands
        // at 5.
        float S = worldScaleValue;
        for (int i = 0; i < count; i++) {
            pos[0] = bf[i * 10] * S;
            pos[1] = bf[i * 10 + 1] * S;
            pos[2] = bf[i * 10 + 2] * S;

            rot[0] = bf[i * 10 + 3];
            rot[1] = bf[i * 10 + 4];
            rot[2] = bf[i * 10 + 5];
            rot[3] = bf[i * 10 + 6];
            // Renormalized so the rotation does not scale shapes; a zero or non-finite quaternion
            // becomes identity.
            safeNormalizeQuat(rot);

            // Absolute values keep a negative native size from flipping the extents.
            float sx = Math.abs(bf[i * 10 + 7]) * S;
            float sy = Math.abs(bf[i * 10 + 8]) * S;
            float sz = Math.abs(bf[i * 10 + 9]) * S;

            // Mode 0 draws green, 1 orange, any other value purple.
            int mode = bi[i * 3 + 1];
            int shape = bi[i * 3 + 2];

            float r, g, b, a;
            if (mode == 0) { r = 0.39f; g = 0.78f; b = 0.39f; a = 0.85f; }
            else if (mode == 1) { r = 1.0f; g = 0.47f; b = 0.24f; a = 0.85f; }
            else { r = 0.78f; g = 0.39f; b = 1.0f; a = 0.85f; }

            // A sphere uses sx as radius, a box uses sx, sy and sz as half extents, and a capsule
            // uses sx as radius and sy as full height.
            if (shape == SHAPE_SPHERE) drawSphere(dl, sx, r, g, b, a);
            else if (shape == SHAPE_BOX) drawBox(dl, sx, sy, sz, r, g, b, a);
            else if (shape == SHAPE_CAPSULE) drawCapsule(dl, sx, sy, r, g, b, a);
            else {
                // An unknown shape gets a local cross of half length 0.1, turned by the body
                // rotation but not scaled by S.
                float s = 0.1f;
                addTransformedLine(dl, -s, 0, 0, s, 0, 0, r, g, b, a);
                addTransformedLine(dl, 0, -s, 0, 0, s, 0, r, g, b, a);
                addTransformedLine(dl, 0, 0, -s, 0, 0, s, r, g, b, a);
            }

            // Center dot of size 5, drawn for every body whatever its shape.
            dl.addPoint(pos[0], pos[1], pos[2], r, g, b, a, 5.0f, xray);
        }
    }

    private void drawSphere(DebugDrawList dl, float sx, float r, float g, float b, float a) {
        // The 0.0001 floor keeps a zero size from collapsing the wire to a point.
        float radius = Math.max(0.0001f, sx);
        // Three circles through the center, on the XY, XZ and YZ planes.
        appendCircleWire(dl, radius, 0, 1, 2, 0f, r, g, b, a);
        appendCircleWire(dl, radius, 0, 2, 1, 0f, r, g, b, a);
        appendCircleWire(dl, radius, 1, 2, 0, 0f, r, g, b, a);
    }

    private void drawBox(DebugDrawList dl, float sx, float sy, float sz, float r, float g, float b, float a) {
        float hx = Math.max(0.0001f, sx);
        float hy = Math.max(0.0001f, sy);
        float hz = Math.max(0.0001f, sz);
        // The first four corners lie at -hz and the last four at +hz, each set ordered around its
        // face. Edges 0–3 and 4–7 close the two rings, and 0-4 to 3-7 join them.
        float[][] c = { {-hx,-hy,-hz},{hx,-hy,-hz},{hx,hy,-hz},{-hx,hy,-hz},{-hx,-hy,hz},{hx,-hy,hz},{hx,hy,hz},{-hx,hy,hz} };
        int[][] edges = { {0,1},{1,2},{2,3},{3,0},{4,5},{5,6},{6,7},{7,4},{0,4},{1,5},{2,6},{3,7} };
        for (int[] e : edges)
            addTransformedLine(dl, c[e[0]][0],c[e[0]][1],c[e[0]][2], c[e[1]][0],c[e[1]][1],c[e[1]][2], r,g,b,a);
    }

    private void drawCapsule(DebugDrawList dl, float sx, float sy, float r, float g, float b, float a) {
        float radius = Math.max(0.0001f, sx);
        // halfH is half the cylinder length; a negative height clamps to 0, leaving just the two
        // hemispheres.
        float halfH = Math.max(0.0f, sy * 0.5f);

        // Rings at plus and minus halfH in the local XZ plane; the capsule axis is local Y.
        appendCircleWire(dl, radius, 0, 2, 1, halfH, r, g, b, a);
        appendCircleWire(dl, radius, 0, 2, 1, -halfH, r, g, b, a);

        // Four vertical lines at 0, 90, 180 and 270 degrees join the two rings.
        for (int s = 0; s < 4; s++) {
            float angle = 2.0f * (float) Math.PI * s / 4.0f;
            float lx = radius * (float)Math.cos(angle);
            float lz = radius * (float)Math.sin(angle);
            addTransformedLine(dl, lx, halfH, lz, lx, -halfH, lz, r, g, b, a);
        }

        // XY plane arcs
        float prevX = radius, prevY = halfH;
        // The angle runs from 0 to π, sweeping from (radius, halfH) over the top to (-radius,
        // halfH); at s = 4 the angle is π/2 and y is halfH + radius.
        for (int s = 1; s <= HEMI_SEGMENTS; s++) {
            float angle = (float) Math.PI * s / HEMI_SEGMENTS;
            float x = radius * (float)Math.cos(angle);
            float y = halfH + radius * (float)Math.sin(angle);
            addTransformedLine(dl, prevX, prevY, 0f, x, y, 0f, r, g, b, a);
            prevX = x; prevY = y;
        }
        // YZ plane arcs
        float prevZ = radius; prevY = halfH;
        // The same top arc in the YZ plane, with z running from +radius to -radius.
        for (int s = 1; s <= HEMI_SEGMENTS; s++) {
            float angle = (float) Math.PI * s / HEMI_SEGMENTS;
            float y = halfH + radius * (float)Math.sin(angle);
            float z = radius * (float)Math.cos(angle);
            addTransformedLine(dl, 0f, prevY, prevZ, 0f, y, z, r, g, b, a);
            prevY = y; prevZ = z;
        }
        // XY bottom arcs
        prevX = radius; prevY = -halfH;
        // Negative angles sweep below the bottom ring, reaching y = -halfH - radius at s = 4.
        for (int s = 1; s <= HEMI_SEGMENTS; s++) {
            float angle = -(float) Math.PI * s / HEMI_SEGMENTS;
            float x = radius * (float)Math.cos(angle);
            float y = -halfH + radius * (float)Math.sin(angle);
            addTransformedLine(dl, prevX, prevY, 0f, x, y, 0f, r, g, b, a);
            prevX = x; prevY = y;
        }
        // YZ bottom arcs
        prevZ = radius; prevY = -halfH;
        for (int s = 1; s <= HEMI_SEGMENTS; s++) {
            float angle = -(float) Math.PI * s / HEMI_SEGMENTS;
            float y = -halfH + radius * (float)Math.sin(angle);
            float z = radius * (float)Math.cos(angle);
            addTransformedLine(dl, 0f, prevY, prevZ, 0f, y, z, r, g, b, a);
            prevY = y; prevZ = z;
        }
    }

    /**
     * Joint points are scaled but drawn in world space without the pos/rot transform, all in one
     * pink-purple color.
     */
    private void drawJoints(DebugDrawList dl, float[] jf, int[] ji, int jCount) {
        float S = worldScaleValue;
        float jr = 0.9f, jg = 0.3f, jb = 0.9f;
        for (int i = 0; i < jCount; i++) {
            int off = i * 12;
            float aax = jf[off]*S, aay = jf[off+1]*S, aaz = jf[off+2]*S;
            float abx = jf[off+3]*S, aby = jf[off+4]*S, abz = jf[off+5]*S;
            float cax = jf[off+6]*S, cay = jf[off+7]*S, caz = jf[off+8]*S;
            float cbx = jf[off+9]*S, cby = jf[off+10]*S, cbz = jf[off+11]*S;

            // Each joint's third and fourth points are linked to anchor A and anchor B, then
            // size-7 dots mark the anchors.
            dl.addLine(cax, cay, caz, aax, aay, aaz, jr, jg, jb, 1.0f, xray);
            dl.addLine(cbx, cby, cbz, abx, aby, abz, jr, jg, jb, 1.0f, xray);
            dl.addPoint(aax, aay, aaz, jr, jg, jb, 1.0f, 7.0f, xray);
            dl.addPoint(abx, aby, abz, jr, jg, jb, 1.0f, 7.0f, xray);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Ragdoll Collision Shapes
    // ════════════════════════════════════════════════════════════════

    private static final int MAX_RAGDOLL_BODIES = 24;
    /**
     * Shifts the left probe by +0.04 X and the right probe by -0.04 X so the two lines stay apart.
     */
    private static final float PROBE_X_OFFSET = 0.04f;

    private void drawRagdollBodies(DebugDrawList dl, long ragCtxPtr) {
        float[] data = new float[MAX_RAGDOLL_BODIES * 12];
        // The buffer holds 24 bodies of 12 floats (288) and the call returns how many it filled;
        // zero or less draws nothing. Positions are not multiplied by the world scale.
        int count = DataFlowBridge.dfRagdollGetBodyDebug(ragCtxPtr, data, MAX_RAGDOLL_BODIES);
        if (count <= 0) return;

        for (int i = 0; i < count; i++) {
            int off = i * 12;
            pos[0] = data[off]; pos[1] = data[off + 1]; pos[2] = data[off + 2];
            rot[0] = data[off + 3]; rot[1] = data[off + 4];
            rot[2] = data[off + 5]; rot[3] = data[off + 6];
            safeNormalizeQuat(rot);

            // The shape code is stored as a float, and the cast truncates it.
            int shapeType = (int) data[off + 7];
            float hx = data[off + 8], hy = data[off + 9], hz = data[off + 10];

            // Cyan color for ragdoll bodies
            float r = 0.0f, g = 0.85f, b = 0.95f, a = 0.9f;

            // Every non-box code, sphere included, draws as a capsule with hx as radius.
            if (shapeType == SHAPE_BOX) {
                drawBox(dl, hx, hy, hz, r, g, b, a);
            } else {
                // Capsule halfHeight*2 = full height, radius = hx
                drawCapsule(dl, hx, hy * 2.0f, r, g, b, a);
            }

            dl.addPoint(pos[0], pos[1], pos[2], r, g, b, a, 4.0f, xray);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Terrain Multi-Probe
    // ════════════════════════════════════════════════════════════════
    //  Draws: lines per probe + foot cross + mid-point + ground plane

    private void drawTerrainProbes(DebugDrawList dl, float[] td, float above, float below) {
        // Layout as read here: [1] and [4] are the left and right hit flags, [2] and [5] the
        // surface heights, [8] the ground Y, and [9..11] and [12..14] the left and right foot
        // positions.
        boolean lHit = td[1] > 0.5f, rHit = td[4] > 0.5f;

        // Left foot: green if hit, magenta if miss
        drawOneProbe(dl, td[9] + PROBE_X_OFFSET, td[10], td[11], lHit, td[2], above, below);
        // Right foot
        drawOneProbe(dl, td[12] - PROBE_X_OFFSET, td[13], td[14], rHit, td[5], above, below);

        float gy = td[8];

        // Mid-foot position (average of feet XZ)
        float mx = (td[9] + td[12]) * 0.5f;
        float mz = (td[11] + td[14]) * 0.5f;
        // Half size of the diamond and crosshair, so each spans 0.5 across.
        float sz = 0.25f;

        // Ground plane diamond (cyan) - always shown at detected ground level
        dl.addLine(mx - sz, gy, mz, mx, gy, mz + sz, 0.0f, 1f, 1f, 0.9f, xray);
        dl.addLine(mx, gy, mz + sz, mx + sz, gy, mz, 0.0f, 1f, 1f, 0.9f, xray);
        dl.addLine(mx + sz, gy, mz, mx, gy, mz - sz, 0.0f, 1f, 1f, 0.9f, xray);
        dl.addLine(mx, gy, mz - sz, mx - sz, gy, mz, 0.0f, 1f, 1f, 0.9f, xray);

        // Ground plane crosshair (dimmer)
        dl.addLine(mx - sz, gy, mz, mx + sz, gy, mz, 0.0f, 1f, 1f, 0.7f, xray);
        dl.addLine(mx, gy, mz - sz, mx, gy, mz + sz, 0.0f, 1f, 1f, 0.7f, xray);

        // Vertical line from origin to ground (shows ground level)
        if (Math.abs(gy) > 0.001f) {
            // Drawn only when the ground is more than 0.001 from y = 0, running from world y = 0
            // to the ground height.
            dl.addLine(mx, 0f, mz, mx, gy, mz, 0.0f, 1f, 1f, 0.5f, xray);
            dl.addPoint(mx, gy, mz, 0.0f, 1f, 1f, 1f, 10.0f, xray);
        }

        // Foot contact indicators (small squares at contact points)
        if (lHit) {
            // Square of side 0.24 at the hit height, centered on the unshifted foot XZ, so it can
            // sit slightly off the probe line.
            float sh = td[2], fx = td[9], fz = td[11];
            float bsz = 0.12f;
            dl.addLine(fx - bsz, sh, fz - bsz, fx + bsz, sh, fz - bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
            dl.addLine(fx + bsz, sh, fz - bsz, fx + bsz, sh, fz + bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
            dl.addLine(fx + bsz, sh, fz + bsz, fx - bsz, sh, fz + bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
            dl.addLine(fx - bsz, sh, fz + bsz, fx - bsz, sh, fz - bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
        }
        if (rHit) {
            float sh = td[5], fx = td[12], fz = td[14];
            float bsz = 0.12f;
            dl.addLine(fx - bsz, sh, fz - bsz, fx + bsz, sh, fz - bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
            dl.addLine(fx + bsz, sh, fz - bsz, fx + bsz, sh, fz + bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
            dl.addLine(fx + bsz, sh, fz + bsz, fx - bsz, sh, fz + bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
            dl.addLine(fx - bsz, sh, fz + bsz, fx - bsz, sh, fz - bsz, 0.2f, 1f, 0.2f, 0.8f, xray);
        }
    }

    /** Single probe visualization: green line for hit, magenta line for miss. */
    private void drawOneProbe(DebugDrawList dl, float fx, float fy, float fz,
                              boolean hit, float surfH, float above, float below) {
        // Ray start/end in world Y
        float fromY = fy + above;
        // With fy = 1, above = 0.5 and below = 1, the ray spans y = 1.5 down to y = 0.
        float toY = fy - below;

        // A hit splits the ray at the surface height into a bright part and a dim part; a miss
        // draws the whole span in magenta.
        if (hit) {
            // Green line from above origin to hit surface
            dl.addLine(fx, fromY, fz, fx, surfH, fz, 0.2f, 1.0f, 0.2f, 0.8f, xray);
            // Dim green line from hit surface to ray end (unconsumed portion)
            dl.addLine(fx, surfH, fz, fx, toY, fz, 0.2f, 0.4f, 0.2f, 0.2f, xray);
            // Hit point on surface
            dl.addPoint(fx, surfH, fz, 0.2f, 1.0f, 0.2f, 1.0f, 10.0f, xray);
            // Small cross at hit surface
            float sz = 0.1f;
            dl.addLine(fx-sz, surfH, fz, fx+sz, surfH, fz, 0.2f, 1.0f, 0.2f, 0.9f, xray);
            dl.addLine(fx, surfH, fz-sz, fx, surfH, fz+sz, 0.2f, 1.0f, 0.2f, 0.9f, xray);
        } else {
            // Magenta line for full ray miss
            dl.addLine(fx, fromY, fz, fx, toY, fz, 1.0f, 0.3f, 0.8f, 0.6f, xray);
        }

        // Origin dot (white)
        dl.addPoint(fx, fy, fz, 1f, 1f, 1f, 0.9f, 6.0f, xray);
    }

    // ════════════════════════════════════════════════════════════════
    //  Utility
    // ════════════════════════════════════════════════════════════════

    private void addTransformedLine(DebugDrawList dl, float ax, float ay, float az,
                                     float bx, float by, float bz, float r, float g, float b, float a) {
        // Local endpoints are rotated by rot, then translated by pos, giving world coordinates.
        quatRotateVec3(rot, ax, ay, az, tmpA);
        quatRotateVec3(rot, bx, by, bz, tmpB);
        dl.addLine(tmpA[0] + pos[0], tmpA[1] + pos[1], tmpA[2] + pos[2],
                   tmpB[0] + pos[0], tmpB[1] + pos[1], tmpB[2] + pos[2], r, g, b, a, xray);
    }

    /**
     * axis0 gets the cosine, axis1 the sine and axis2 the fixed offset. It starts at angle 0 and
     * the sixteenth step returns there, closing the loop; axes 0, 2, 1 with offset 0.5 give a ring
     * in the XZ plane at y = 0.5.
     */
    private void appendCircleWire(DebugDrawList dl, float radius, int axis0, int axis1, int axis2,
                                   float offset, float r, float g, float b, float a) {
        float prevX = 0f, prevY = 0f, prevZ = 0f;
        if (axis0 == 0) prevX = radius;
        if (axis0 == 1) prevY = radius;
        if (axis0 == 2) prevZ = radius;
        if (axis2 == 0) prevX = offset;
        if (axis2 == 1) prevY = offset;
        if (axis2 == 2) prevZ = offset;

        for (int s = 1; s <= CIRCLE_SEGMENTS; s++) {
            float angle = 2.0f * (float) Math.PI * s / CIRCLE_SEGMENTS;
            float v0 = radius * (float)Math.cos(angle);
            float v1 = radius * (float)Math.sin(angle);
            float cx = 0, cy = 0, cz = 0;
            if (axis0 == 0) cx = v0;
            if (axis0 == 1) cy = v0;
            if (axis0 == 2) cz = v0;
            if (axis1 == 0) cx = v1;
            if (axis1 == 1) cy = v1;
            if (axis1 == 2) cz = v1;
            if (axis2 == 0) cx = offset;
            if (axis2 == 1) cy = offset;
            if (axis2 == 2) cz = offset;
            addTransformedLine(dl, prevX, prevY, prevZ, cx, cy, cz, r, g, b, a);
            prevX = cx; prevY = cy; prevZ = cz;
        }
    }

    private static void safeNormalizeQuat(float[] q) {
        // Components are ordered x, y, z, w.
        float n2 = q[0]*q[0] + q[1]*q[1] + q[2]*q[2] + q[3]*q[3];
        // A squared norm at or below 1e-12, or NaN or infinite, resets to identity rather than
        // dividing by a near-zero length.
        if (n2 <= 1e-12f || !Float.isFinite(n2)) { q[0]=0; q[1]=0; q[2]=0; q[3]=1; return; }
        float inv = 1f / (float) Math.sqrt(n2);
        q[0]*=inv; q[1]*=inv; q[2]*=inv; q[3]*=inv;
    }

    private static void quatRotateVec3(float[] q, float vx, float vy, float vz, float[] out) {
        float qx = q[0], qy = q[1], qz = q[2], qw = q[3];
        // Uses the form v + 2w(q×v) + q×(q×v), which holds only for unit quaternions; the callers
        // normalize rot first.
        float tx = 2f*(qy*vz - qz*vy), ty = 2f*(qz*vx - qx*vz), tz = 2f*(qx*vy - qy*vx);
        out[0] = vx + qw*tx + (qy*tz - qz*ty);
        out[1] = vy + qw*ty + (qz*tx - qx*tz);
        out[2] = vz + qw*tz + (qx*ty - qy*tx);
    }

    // ════════════════════════════════════════════════════════════════
    //  Inspector
    // ════════════════════════════════════════════════════════════════

    private DebugRenderPhysicsNode getLiveNode(LiveGraphManager manager) {
        // Returns null with no live graph or when this node's id maps to another type, so the
        // inspector then edits only this node.
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof DebugRenderPhysicsNode dp) ? dp : null;
    }

    private static boolean liveCheckbox(String label, boolean current,
                                        Consumer<Boolean> setDraft,
                                        Consumer<Boolean> setLive) {
        // The new value is the negation of current rather than a read-back, since this checkbox
        // overload takes a plain boolean.
        if (ImGui.checkbox(label, current)) {
            boolean v = !current;
            setDraft.accept(v);
            // A null setter means no live node, so only this node changes.
            if (setLive != null) setLive.accept(v);
            return true;
        }
        return false;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // Looked up once per inspector draw; each checkbox writes both this node and the live node
        // so the running graph sees the change.
        DebugRenderPhysicsNode live = getLiveNode(manager);
        // Checkboxes are drawn only while section returns true.
        if (section("Visibility", true)) {
            liveCheckbox("Enable", enable, v -> enable = v,
                    live != null ? (v -> live.enable = v) : null);
            liveCheckbox("Cloth", showCloth, v -> showCloth = v,
                    live != null ? (v -> live.showCloth = v) : null);
            liveCheckbox("Cloth Joints", showClothJoints, v -> showClothJoints = v,
                    live != null ? (v -> live.showClothJoints = v) : null);
            liveCheckbox("Ragdoll", showRagdoll, v -> showRagdoll = v,
                    live != null ? (v -> live.showRagdoll = v) : null);
            liveCheckbox("Controller", showController, v -> showController = v,
                    live != null ? (v -> live.showController = v) : null);
            liveCheckbox("Terrain Probe", showTerrainProbe, v -> showTerrainProbe = v,
                    live != null ? (v -> live.showTerrainProbe = v) : null);
            liveCheckbox("X-Ray", xray, v -> xray = v,
                    live != null ? (v -> live.xray = v) : null);
        }
    }
}
