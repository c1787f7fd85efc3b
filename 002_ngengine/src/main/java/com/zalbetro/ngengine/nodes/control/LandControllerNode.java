package com.zalbetro.ngengine.nodes.control;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

/**
 * Converts mesh simulation world position to humanoid root transform for Land mode.
 *
 * Per-frame pipeline:
 *   Receive: SimPos (Rigidbody) or SimBonePos (Springbone) — world position
 *   Y-axis: set humanoid root Y = tposeHipsY + terrainGroundY + RootYOffset,
 *           clamped to be no lower than Ground Y
 *   XZ-axis: direct passthrough (no delta, no clamp, no smoothing)
 *   Rotation: passthrough from sim module (SimRot / SimBoneRot)
 *   Also output controllerCapsule = [rootX, rootY+0.9, rootZ, 0.3, 0.9] to ctx
 *   for self-collision detection
 */
@NodeInfo(name = "Land Controller", category = "Control")
public class LandControllerNode extends Node {

    @In("Enable")       public Object inputEnable = null;
    @In("HumanoidSkel") public Object inHumanoidSkel = null;
    @In("SimPos")       public Object inSimPos = null;     // float[3] from Rigidbody
    @In("SimRot")       public Object inSimRot = null;     // float[4] from Rigidbody
    @In("SimBonePos")   public Object inSimBonePos = null; // float[3] from Springbone
    @In("SimBoneRot")   public Object inSimBoneRot = null; // float[4] from Springbone
    @In("RootYOffset")  public Object inRootYOffset = null; // float

    @Out("HumanoidSkel") public Object outHumanoidSkel = null;

    @Param(value = "Ground Y", min = -50f, max = 50f)
    public float groundY = 0f;

    // Player dimensions
    private static final float PLAYER_HEIGHT = 1.8f;
    private static final float PLAYER_WIDTH = 0.6f;
    private static final float PLAYER_EYE_HEIGHT = 1.625f;
    private static final float CAP_HALF_H = 0.9f;
    private static final float CAP_RADIUS = PLAYER_WIDTH * 0.5f;

    private transient float tposeHipsYMeters = Float.NaN;

    @Override
    public void execute(FrameContext ctx) {
        Object pass = inHumanoidSkel;
        if (!(pass instanceof HumanoidSkelHandle hh) || !hh.isValid()) {
            outHumanoidSkel = pass;
            return;
        }

        if (inputEnable instanceof Boolean b && !b) {
            outHumanoidSkel = pass;
            return;
        }

        float yOffset = (inRootYOffset instanceof Float f) ? f
                : (inRootYOffset instanceof Number n) ? n.floatValue() : 0f;

        // Compute tposeHipsYMeters from intrinsic T-pose data
        if (Float.isNaN(tposeHipsYMeters) && !Float.isNaN(hh.getTposeHipsY())) {
            Object scaleObj = ctx.get("pmxScale");
            float pmxScale = (scaleObj instanceof Number sn) ? sn.floatValue() : 0.08f;
            tposeHipsYMeters = hh.getTposeHipsY() * pmxScale;
            System.out.printf("[LandCtrl] T-pose HIPS Y: %.4f PMX \u2192 %.4f m%n",
                    hh.getTposeHipsY(), tposeHipsYMeters);
        }

        if (Float.isNaN(tposeHipsYMeters)) {
            outHumanoidSkel = pass;
            return;
        }

        float terrainGroundY = 0f;
        Object tgy = ctx.get("terrainGroundY");
        if (tgy instanceof Number terrainNumber) {
            terrainGroundY = terrainNumber.floatValue();
        }

        float rootX, rootY, rootZ;

        if (inSimPos instanceof float[] sp && sp.length >= 3) {
            // Direct world position from Rigidbody
            rootX = sp[0];
            rootY = tposeHipsYMeters + terrainGroundY + yOffset;
            rootZ = sp[2];
        } else if (inSimBonePos instanceof float[] sbp && sbp.length >= 3) {
            // World position from Springbone
            rootX = sbp[0];
            rootY = tposeHipsYMeters + terrainGroundY + yOffset;
            rootZ = sbp[2];
        } else {
            outHumanoidSkel = pass; // no position data
            return;
        }

        if (rootY < groundY) {
            rootY = groundY;
        }

        HumanoidSkelHandle out = new HumanoidSkelHandle(
                hh.getHumanoidBufPtr(), hh.getBoneMapping(), hh.getPmxPtr(), hh.getBonesPtr());
        out.copyRootFrom(hh);
        if (!Float.isNaN(hh.getTposeHipsY()))
            out.setTposeHipsY(hh.getTposeHipsY());
        out.setRootPosition(rootX, rootY, rootZ);
        ctx.put("humanoidRootPos", new float[]{rootX, rootY, rootZ});

        // Rotation passthrough
        if (inSimRot instanceof float[] sr && sr.length >= 4) {
            out.setRootRotation(sr[0], sr[1], sr[2], sr[3]);
            ctx.put("humanoidRootRot", sr);
        } else if (inSimBoneRot instanceof float[] sbr && sbr.length >= 4) {
            out.setRootRotation(sbr[0], sbr[1], sbr[2], sbr[3]);
            ctx.put("humanoidRootRot", sbr);
        }
        outHumanoidSkel = out;

        // Capsule for self-collision
        float capCenterY = rootY + CAP_HALF_H;
        float[] capsule = {rootX, capCenterY, rootZ, CAP_RADIUS, CAP_HALF_H};
        ctx.put("controllerCapsule", capsule);
    }
}
