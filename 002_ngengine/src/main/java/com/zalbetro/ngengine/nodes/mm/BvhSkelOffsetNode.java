/*
 * Turns a skeleton's world-space bone positions into a frame local to its simulation root, then
 * scales and offsets them. It subtracts the sim position, undoes the sim rotation and yaw, and
 * emits BvhSkelData that reuses the input's parent indices. init must run before execute, because
 * it allocates the scratch objects that execute reuses every frame. The inspector edits the node
 * with this id in the live graph, not necessarily this instance.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

@NodeInfo(name = "BVH Skel Local", category = "Motion Matching")
public class BvhSkelOffsetNode extends Node implements CustomInspectable {

    // ---- Ins ----
    @In("BvhSkelState")
    public Object inBvhSkelState = null;

    // ---- Outs ----
    @Out("BvhSkel")
    public Object outBvhSkel = null;

    // ---- Inspector params ----
    @Param(value = "Offset X")
    public float offsetX = 2.0f;
    @Param(value = "Offset Y")
    public float offsetY = 0.0f;
    @Param(value = "Offset Z")
    public float offsetZ = 0.0f;
    @Param(value = "Scale")
    public float scale = 1.0f;

    // ---- Transient scratch ----
    private transient org.joml.Quaternionf tq1, tq2, tq3, tq4;
    private transient org.joml.Vector3f tv1, tv2;

    @Override
    public void init(com.zalbetro.ngengine.graph.FrameContext ctx) {
        tq1 = new org.joml.Quaternionf();
        tq2 = new org.joml.Quaternionf();
        tq3 = new org.joml.Quaternionf();
        tq4 = new org.joml.Quaternionf();
        tv1 = new org.joml.Vector3f();
        tv2 = new org.joml.Vector3f();
    }

    @Override
    public void execute(com.zalbetro.ngengine.graph.FrameContext ctx) {
        // A missing input, a wrong input type or zero bones clears the output, so downstream nodes
        // never see a stale skeleton.
        if (!(inBvhSkelState instanceof BvhSkelState bvh) || bvh.nbones <= 0) {
            outBvhSkel = null;
            return;
        }

        // tq3 = inverse(yaw rotation) * inverse(sim rotation)
        tq1.set(bvh.simRotX, bvh.simRotY, bvh.simRotZ, bvh.simRotW);
        // The conjugate is the inverse only for a unit quaternion, so this assumes the sim
        // rotation is normalized.
        tq1.conjugate(tq2);
        tq3.rotationY(bvh.yaw);
        tq3.conjugate(tq4);
        // tq3 = invYaw * invSim, so when transforming, the inverse sim rotation is applied first
        // and the inverse yaw second.
        tq4.mul(tq2, tq3);

        int n = bvh.nbones;
        // A fresh array is allocated each frame because the output object is handed downstream.
        float[] pos = new float[n * 3];

        for (int i = 0; i < n; i++) {
            int j = i * 3;
            tv1.set(bvh.worldPos[j]   - bvh.simPosX,
                    bvh.worldPos[j+1] - bvh.simPosY,
                    bvh.worldPos[j+2] - bvh.simPosZ);
            tq3.transform(tv1, tv2);
            // For example, a bone that ends up at local x = 1, with scale 1 and the default Offset
            // X of 2, comes out at x = 3.
            pos[j]   = tv2.x * scale + offsetX;
            pos[j+1] = tv2.y * scale + offsetY;
            pos[j+2] = tv2.z * scale + offsetZ;
        }

        // The input's parents array is passed on by reference.
        outBvhSkel = new BvhSkelData(pos, bvh.parents, n);
    }

    private BvhSkelOffsetNode getLiveNode(com.zalbetro.ngengine.runtime.LiveGraphManager manager) {
        com.zalbetro.ngengine.graph.Graph live = manager.getLiveGraph();
        if (live == null) return null;
        com.zalbetro.ngengine.graph.Node n = live.getNode(getId());
        // Returns null when the id is absent from the live graph or names a node of another type.
        return n instanceof BvhSkelOffsetNode bo ? bo : null;
    }

    @Override
    public void renderInspector(com.zalbetro.ngengine.runtime.LiveGraphManager manager) {
        BvhSkelOffsetNode live = getLiveNode(manager);
        if (live == null) { imgui.ImGui.textDisabled("Live node not available"); return; }

        if (section("Position", true)) {
            imgui.type.ImFloat ix = new imgui.type.ImFloat(live.offsetX);
            imgui.type.ImFloat iy = new imgui.type.ImFloat(live.offsetY);
            imgui.type.ImFloat iz = new imgui.type.ImFloat(live.offsetZ);
            imgui.type.ImFloat is = new imgui.type.ImFloat(live.scale);
            if (imgui.ImGui.dragFloat("Offset X", ix.getData(), 0.05f, -50f, 50f, "%.2f")) live.offsetX = ix.get();
            if (imgui.ImGui.dragFloat("Offset Y", iy.getData(), 0.05f, -50f, 50f, "%.2f")) live.offsetY = iy.get();
            if (imgui.ImGui.dragFloat("Offset Z", iz.getData(), 0.05f, -50f, 50f, "%.2f")) live.offsetZ = iz.get();
            // The scale drag has a minimum of 0.01, which keeps the scale positive, while the
            // offsets are limited to ±50.
            if (imgui.ImGui.dragFloat("Scale",    is.getData(), 0.01f, 0.01f, 10f, "%.3f")) live.scale   = is.get();
        }
        if (section("Info", false)) {
            if (live.inBvhSkelState instanceof BvhSkelState bvh) {
                imgui.ImGui.text(String.format("Bones: %d", bvh.nbones));
                imgui.ImGui.text(String.format("Sim pos: (%.3f, %.3f, %.3f)",
                        bvh.simPosX, bvh.simPosY, bvh.simPosZ));
                // Yaw is in radians, as rotationY expects, so it is converted to degrees for
                // display.
                imgui.ImGui.text(String.format("Yaw: %.1f deg", Math.toDegrees(bvh.yaw)));
            } else {
                imgui.ImGui.textDisabled("No BvhSkelState");
            }
        }
    }
}
