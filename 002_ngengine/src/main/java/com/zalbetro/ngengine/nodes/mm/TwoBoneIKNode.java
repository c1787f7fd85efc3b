/*
 * Rewrites the leg, foot and toe transforms of a humanoid pose so the feet reach the targets in
 * LegIKData, optionally raised to a fixed ground height or to terrain heights read from the frame
 * context. Each execute call clones the incoming native humanoid buffer into a buffer this node
 * owns. It solves each leg with TwoBoneIK.solve, and solveLeg turns the solved knee and foot
 * positions into bone rotations relative to the T-pose. The results are written into the clone,
 * and a new handle around it is emitted. destroy frees whichever clone is still held.
 */
package com.zalbetro.ngengine.nodes.mm;

import static com.zalbetro.jni.nativebridge.DataFlowBridge.dfHumanoidBufferClone;
import static com.zalbetro.jni.nativebridge.DataFlowBridge.dfHumanoidBufferDestroy;
import static com.zalbetro.jni.nativebridge.DataFlowBridge.dfHumanoidBufferSetTransform;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

/**
 * Two-Bone Inverse Kinematics node.
 *
 * <h3>T-pose reference method</h3>
 * <ol>
 *   <li>Each frame, clone the incoming Humanoid buffer.</li>
 *   <li>Optionally clamp the foot targets to the ground plane or the terrain.</li>
 *   <li>Solve each leg and compute each bone's world rotation hRot
 *       satisfying "T-pose direction → current frame IK target direction".</li>
 *   <li>Write leg, foot and toe results to the cloned Humanoid buffer.</li>
 * </ol>
 */
@NodeInfo(name = "Two-Bone IK", category = "Motion Matching")
public class TwoBoneIKNode extends Node {
    /**
     * Only a LegIKData instance lets execute do any work; any other value, null included, makes
     * the node pass the input pose through untouched.
     */
    @In("LegIKData")
    public Object inLegIKData = null;

    @In("HumanoidSkel")
    public Object inHumanoid = null;

    /**
     * Holds either the unchanged input or a handle around ownedBufPtr that reuses the input's bone
     * mapping, PMX and bones pointers.
     */
    @Out("HumanoidSkel")
    public Object outHumanoid = null;

    // ---- Debug params ----
    @Param(value = "Ground Y", min = -10.0f, max = 10.0f)
    public float groundY = 0.0f;

    /**
     * Added to groundY to form the clamp floor, and read only while enableGroundClamp is on.
     */
    @Param(value = "Foot Offset Y", min = -0.5f, max = 0.5f)
    public float footOffsetY = 0.0f;

    @Param("Enable Ground Clamp")
    public boolean enableGroundClamp = false;

    /**
     * When on, the terrain floor is applied after the ground clamp, so the higher of the two
     * floors wins.
     */
    @Param("Enable Terrain Adapt")
    public boolean enableTerrainAdapt = false;

    // ---- Internal role IDs ----
    private static final int ROLE_LEFT_UPPER_LEG  = 13;
    private static final int ROLE_LEFT_LOWER_LEG  = 14;
    private static final int ROLE_LEFT_FOOT        = 15;
    private static final int ROLE_LEFT_TOES        = 16;
    private static final int ROLE_RIGHT_UPPER_LEG = 17;
    private static final int ROLE_RIGHT_LOWER_LEG = 18;
    private static final int ROLE_RIGHT_FOOT       = 19;
    private static final int ROLE_RIGHT_TOES       = 20;

    /**
     * Native clone owned by this node, or 0 when none is held. Each execute destroys the previous
     * clone before making a new one, so a handle emitted on an earlier frame points at a destroyed
     * buffer.
     */
    private transient long ownedBufPtr;
    private transient boolean debugLogged;

    // Scratch quaternion reused by solveLeg
    private final transient float[] hRot = new float[4];

    @Override
    public void init(FrameContext ctx) {
        // Starts with no owned buffer and re-arms the one-time debug print.
        ownedBufPtr = 0;
        debugLogged = false;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Invalid or missing input is forwarded as is, so downstream nodes still receive a pose.
        if (!(inHumanoid instanceof HumanoidSkelHandle hh) || !hh.isValid()) {
            outHumanoid = inHumanoid;
            return;
        }
        if (!(inLegIKData instanceof LegIKData d)) {
            outHumanoid = inHumanoid;
            return;
        }

        long inputBufPtr = hh.getHumanoidBufPtr();

        // Clone to output buffer
        if (ownedBufPtr != 0) dfHumanoidBufferDestroy(ownedBufPtr);
        // The solver edits a copy, so the upstream buffer is never modified.
        ownedBufPtr = dfHumanoidBufferClone(inputBufPtr);

        // ---- Ground clamp + Terrain adapt ----
        float footLY = d.footL[1];
        float footRY = d.footR[1];

        // Only the Y of each target is adjusted; X and Z reach the solver unchanged. Example:
        // groundY 0 and footOffsetY 0.1 lift a target at Y 0.05 to 0.1, while a target at 0.3 is
        // left alone.
        if (enableGroundClamp) {
            float g = groundY + footOffsetY;
            if (footLY < g) footLY = g;
            if (footRY < g) footRY = g;
        }

        if (enableTerrainAdapt) {
            float[] tdiag = (float[]) ctx.get("terrainDiag");
            Object scaleObj = ctx.get("pmxScale");
            // The array must have at least 17 entries and a set flag in slot 0. Slots 1 and 4 are
            // per-foot hit flags, slots 2 and 5 are surface heights, and slot 8 is the base height
            // they are measured from.
            if (tdiag != null && tdiag.length >= 17 && tdiag[0] > 0.5f) {
                // The scale falls back to 0.08 when the context has no numeric value.
                float pmxScale = scaleObj instanceof Number ns ? ns.floatValue() : 0.08f;
                float invScale = 1.0f / pmxScale;
                boolean leftHit  = tdiag[1] > 0.5f;
                boolean rightHit = tdiag[4] > 0.5f;
                float baseGroundY = tdiag[8];
                if (leftHit) {
                    float leftSurfY = tdiag[2];
                    float offsetMeters = leftSurfY - baseGroundY;
                    // The height offset is divided by the scale before it is added to the T-pose
                    // foot height. Example: surface 0.2 and base 0.0 with scale 0.08 give invScale
                    // 12.5, so the floor is tposeFootYL plus 2.5. Like the ground clamp, it can
                    // only raise the target.
                    float terrainFloor = d.tposeFootYL + offsetMeters * invScale;
                    if (footLY < terrainFloor) footLY = terrainFloor;
                }
                if (rightHit) {
                    float rightSurfY = tdiag[5];
                    float offsetMeters = rightSurfY - baseGroundY;
                    float terrainFloor = d.tposeFootYR + offsetMeters * invScale;
                    if (footRY < terrainFloor) footRY = terrainFloor;
                }
            }
        }

        // ---- Two-Bone IK solve ----
        TwoBoneIK.Result ikL = TwoBoneIK.solve(
            d.hipL[0], d.hipL[1], d.hipL[2],
            d.upperLenL, d.lowerLenL,
            d.footL[0], footLY, d.footL[2],
            d.kneeL[0], d.kneeL[1], d.kneeL[2]);

        // A null result leaves this leg's upper and lower bones as they were cloned.
        if (ikL != null) {
            solveLeg(d.hipL, d.kneeL, ikL,
                     d.tpDirUL, d.tpDirLL, d.tpPoleL,
                     ROLE_LEFT_UPPER_LEG, ROLE_LEFT_LOWER_LEG);
        }

        TwoBoneIK.Result ikR = TwoBoneIK.solve(
            d.hipR[0], d.hipR[1], d.hipR[2],
            d.upperLenR, d.lowerLenR,
            d.footR[0], footRY, d.footR[2],
            d.kneeR[0], d.kneeR[1], d.kneeR[2]);

        if (ikR != null) {
            solveLeg(d.hipR, d.kneeR, ikR,
                     d.tpDirUR, d.tpDirLR, d.tpPoleR,
                     ROLE_RIGHT_UPPER_LEG, ROLE_RIGHT_LOWER_LEG);
        }

        // ---- Foot + Toes ----
        float flx = ikL != null ? ikL.footX : d.footL[0];
        float fly = ikL != null ? ikL.footY : d.footL[1];
        float flz = ikL != null ? ikL.footZ : d.footL[2];
        float frx = ikR != null ? ikR.footX : d.footR[0];
        float fry = ikR != null ? ikR.footY : d.footR[1];
        float frz = ikR != null ? ikR.footZ : d.footR[2];

        // When a solve returned null, the foot takes the raw target position, whose Y has not been
        // clamped. Foot rotation always comes straight from the data, not from the solver.
        dfHumanoidBufferSetTransform(ownedBufPtr, ROLE_LEFT_FOOT,
                d.footRotL[0], d.footRotL[1], d.footRotL[2], d.footRotL[3],
                flx, fly, flz, 1);
        dfHumanoidBufferSetTransform(ownedBufPtr, ROLE_RIGHT_FOOT,
                d.footRotR[0], d.footRotR[1], d.footRotR[2], d.footRotR[3],
                frx, fry, frz, 1);

        // Toes reuse the foot's position and take their own rotation only.
        if (d.hasToesL) {
            dfHumanoidBufferSetTransform(ownedBufPtr, ROLE_LEFT_TOES,
                    d.toesRotL[0], d.toesRotL[1], d.toesRotL[2], d.toesRotL[3],
                    flx, fly, flz, 1);
        }
        if (d.hasToesR) {
            dfHumanoidBufferSetTransform(ownedBufPtr, ROLE_RIGHT_TOES,
                    d.toesRotR[0], d.toesRotR[1], d.toesRotR[2], d.toesRotR[3],
                    frx, fry, frz, 1);
        }

        // A fresh handle wraps the owned buffer every frame.
        outHumanoid = new HumanoidSkelHandle(ownedBufPtr,
                hh.getBoneMapping(), hh.getPmxPtr(), hh.getBonesPtr());

        // Prints once after each init, showing the first frame's solved knee and foot positions.
        if (!debugLogged) {
            System.out.printf("[TwoBoneIK] L: ikL=%s | R: ikR=%s%n",
                ikL != null ? String.format("knee(%.2f,%.2f,%.2f) foot(%.2f,%.2f,%.2f)",
                    ikL.kneeX, ikL.kneeY, ikL.kneeZ, ikL.footX, ikL.footY, ikL.footZ) : "null",
                ikR != null ? String.format("knee(%.2f,%.2f,%.2f) foot(%.2f,%.2f,%.2f)",
                    ikR.kneeX, ikR.kneeY, ikR.kneeZ, ikR.footX, ikR.footY, ikR.footZ) : "null");
            debugLogged = true;
        }
    }

    @Override
    public void destroy() {
        // Zeroing the pointer keeps a second destroy call from freeing the buffer again.
        if (ownedBufPtr != 0) {
            dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = 0;
        }
    }

    // ----------------------------------------------------------------
    // Per-leg solve — T-pose reference method
    // ----------------------------------------------------------------

    private void solveLeg(float[] hip, float[] origKnee, TwoBoneIK.Result ik,
                          float[] tpDirU, float[] tpDirL, float[] tpPole,
                          int upperRole, int lowerRole) {
        // ---- Upper bone: IK current direction (hip → knee_ik) ----
        float udx = ik.kneeX - hip[0], udy = ik.kneeY - hip[1], udz = ik.kneeZ - hip[2];
        // The upper direction runs from the hip to the solved knee. A length of 1e-4 or less
        // leaves the vector unnormalized, which happens when the knee sits on the hip.
        float ulen = (float) Math.sqrt(udx*udx + udy*udy + udz*udz);
        if (ulen > 1e-4f) { udx /= ulen; udy /= ulen; udz /= ulen; }

        // ---- Lower bone: IK current direction (knee_ik → foot_ik) ----
        float ldx = ik.footX - ik.kneeX, ldy = ik.footY - ik.kneeY, ldz = ik.footZ - ik.kneeZ;
        float llen = (float) Math.sqrt(ldx*ldx + ldy*ldy + ldz*ldz);
        if (llen > 1e-4f) { ldx /= llen; ldy /= llen; ldz /= llen; }

        // ---- Pole from IK plane cross: u × l ----
        float nx = udy*ldz - udz*ldy, ny = udz*ldx - udx*ldz, nz = udx*ldy - udy*ldx;
        float nlen = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
        // The bend plane is missing when the two bones are nearly parallel. Example: a straight
        // leg with u = l = (0,-1,0) gives a zero cross product.
        boolean hasPlane = nlen > 1e-4f;
        if (hasPlane) { nx /= nlen; ny /= nlen; nz /= nlen; }

        // ---- Pole_u, Pole_l ----
        float puX, puY, puZ, plX, plY, plZ;
        if (hasPlane) {
            // u × n lies in the bend plane, perpendicular to the upper bone, and l × n does the
            // same for the lower bone. Both are unit length because each pair is unit and
            // orthogonal.
            puX = udy*nz - udz*ny; puY = udz*nx - udx*nz; puZ = udx*ny - udy*nx;
            plX = ldy*nz - ldz*ny; plY = ldz*nx - ldx*nz; plZ = ldx*ny - ldy*nx;
        } else {
            // Without a plane, the original knee offset is projected off the upper direction to
            // keep the input pose's bend side. If that projection also vanishes, the T-pose pole
            // is used. Either way, both bones share the same pole.
            float kx = origKnee[0] - hip[0], ky = origKnee[1] - hip[1], kz = origKnee[2] - hip[2];
            float dot = kx*udx + ky*udy + kz*udz;
            puX = kx - dot*udx; puY = ky - dot*udy; puZ = kz - dot*udz;
            float plen = (float) Math.sqrt(puX*puX + puY*puY + puZ*puZ);
            if (plen > 1e-4f) { puX /= plen; puY /= plen; puZ /= plen; }
            else {
                puX = tpPole[0]; puY = tpPole[1]; puZ = tpPole[2];
            }
            plX = puX; plY = puY; plZ = puZ;
        }

        // ---- Upper bone hRot (hip = root of upper) ----
        TwoBoneIK.computeHRot(tpDirU[0], tpDirU[1], tpDirU[2], udx, udy, udz,
                              tpPole[0], tpPole[1], tpPole[2], puX, puY, puZ, hRot);
        // hRot is scratch space shared by both bones, so the upper result must be written before
        // the lower computation overwrites it. The upper bone is placed at the hip.
        dfHumanoidBufferSetTransform(ownedBufPtr, upperRole,
                hRot[0], hRot[1], hRot[2], hRot[3],
                hip[0], hip[1], hip[2], 1);

        // ---- Lower bone hRot (knee = root of lower) ----
        TwoBoneIK.computeHRot(tpDirL[0], tpDirL[1], tpDirL[2], ldx, ldy, ldz,
                              tpPole[0], tpPole[1], tpPole[2], plX, plY, plZ, hRot);
        // The lower bone is rooted at the solved knee, not at the input knee.
        dfHumanoidBufferSetTransform(ownedBufPtr, lowerRole,
                hRot[0], hRot[1], hRot[2], hRot[3],
                ik.kneeX, ik.kneeY, ik.kneeZ, 1);
    }
}
