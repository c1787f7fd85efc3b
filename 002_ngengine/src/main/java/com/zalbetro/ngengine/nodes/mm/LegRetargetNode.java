package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@NodeInfo(name = "Leg Retarget", category = "Motion Matching")
public class LegRetargetNode extends Node {
    @In("BvhSkelState")   public Object inBvhSkelState = null;
    @In("HumanoidSkel")   public Object inHumanoid     = null;
    @In("Database")       public Object inDatabase     = null;
    @Out("LegIKData")     public Object outLegIKData    = null;

    // Humanoid roles
    private static final int ROLE_LEFT_UPPER_LEG  = 13, ROLE_LEFT_LOWER_LEG  = 14, ROLE_LEFT_FOOT     = 15;
    private static final int ROLE_RIGHT_UPPER_LEG = 17, ROLE_RIGHT_LOWER_LEG = 18, ROLE_RIGHT_FOOT    = 19;
    private static final int ROLE_COUNT = 56;

    private transient boolean       debugLogged;
    private transient boolean       tposeReady;

    // BVH-to-PMX scale, computed once in initTpose.
    // Y/Z: ratio of PMX leg chain length to BVH leg chain length; X: ratio of hip half-widths.
    private transient float         scaleX, scaleY, scaleZ;

    // Cached HS T-pose data
    private transient float[]       hsTposePos;
    private transient int[]         hsTposeValid;
    private final transient LegIKData cachedTpose = new LegIKData();

    // Cached PMX T-pose role positions
    private final transient float[] hsTposeHipL    = new float[3];
    private final transient float[] hsTposeHipR    = new float[3];
    private final transient float[] hsTposeKneeL   = new float[3];
    private final transient float[] hsTposeKneeR   = new float[3];
    private final transient float[] hsTposeFootL   = new float[3];
    private final transient float[] hsTposeFootR   = new float[3];

    // BVH T-pose bone offsets from hip (for delta-based knee/foot mapping)
    private final transient float[] bvhTposeKneeOffL = new float[3];
    private final transient float[] bvhTposeKneeOffR = new float[3];
    private final transient float[] bvhTposeFootOffL = new float[3];
    private final transient float[] bvhTposeFootOffR = new float[3];

    // Scratch values
    private transient Quaternionf tq1, tq2, tq3, tq4;
    private transient Vector3f    tv1, tv2;

    @Override
    public void init(FrameContext ctx) {
        debugLogged = false; tposeReady = false;
        tq1 = new Quaternionf(); tq2 = new Quaternionf(); tq3 = new Quaternionf(); tq4 = new Quaternionf();
        tv1 = new Vector3f(); tv2 = new Vector3f();
    }

    @Override
    public void execute(FrameContext ctx) {
        // Any missing or invalid input clears the output for this frame.
        if (!(inBvhSkelState instanceof BvhSkelState bvh)
         || !(inHumanoid     instanceof HumanoidSkelHandle hh) || !hh.isValid()
         || !(inDatabase     instanceof Mmdb3Handle db) || !db.isValid()) {
            outLegIKData = null; return;
        }

        // The T-pose and the scales are computed once, from the first frame whose inputs are all
        // valid. The BVH leg lengths are read from that frame's state. Only init clears
        // tposeReady, so later changes to the humanoid or database are not picked up.
        if (!tposeReady) { initTpose(hh.getHumanoidBufPtr(), db, bvh); tposeReady = true; }

        // 1. Yaw-align BVH
        tq1.set(bvh.simRotX, bvh.simRotY, bvh.simRotZ, bvh.simRotW);
        tq1.conjugate(tq2);                 // tq2 = inv(simRot)
        tq3.rotationY(bvh.yaw);
        tq3.conjugate(tq4);                 // tq4 = inv(Ry)
        // tq3 is the yaw-sim inverse passed to every helper below. The helpers overwrite tq1, tq2
        // and tq4 as scratch but never tq3, so they must keep leaving it alone.
        tq4.mul(tq2, tq3);                  // tq3 = inv(Ry)*inv(simRot)

        // 2. Output
        LegIKData d = new LegIKData();

        // Copy tpose constants
        System.arraycopy(cachedTpose.tpDirUL,0,d.tpDirUL,0,3);
        System.arraycopy(cachedTpose.tpDirLL,0,d.tpDirLL,0,3);
        System.arraycopy(cachedTpose.tpPoleL,0,d.tpPoleL,0,3);
        System.arraycopy(cachedTpose.tpDirUR,0,d.tpDirUR,0,3);
        System.arraycopy(cachedTpose.tpDirLR,0,d.tpDirLR,0,3);
        System.arraycopy(cachedTpose.tpPoleR,0,d.tpPoleR,0,3);
        d.upperLenL = cachedTpose.upperLenL; d.lowerLenL = cachedTpose.lowerLenL;
        d.upperLenR = cachedTpose.upperLenR; d.lowerLenR = cachedTpose.lowerLenR;

        // ── Leg target positions ──────────────────────────────────────────
        float[] bvhHipL = new float[3], bvhHipR = new float[3];
        bvhToLocalRaw(bvh, 69, tq3, bvhHipL);   // left hip
        bvhToLocalRaw(bvh, 62, tq3, bvhHipR);   // right hip

        // Hips are pinned to the PMX T-pose; only knee and foot follow the BVH motion.
        System.arraycopy(hsTposeHipL, 0, d.hipL, 0, 3);
        System.arraycopy(hsTposeHipR, 0, d.hipR, 0, 3);

        // Knee/foot = HS T-pose position + scaled BVH offset from its T-pose pose relative to the hip.
        bvhDeltaToTpose(bvh, 70, tq3, bvhHipL, bvhTposeKneeOffL, hsTposeKneeL, d.kneeL);   // left knee
        bvhDeltaToTpose(bvh, 71, tq3, bvhHipL, bvhTposeFootOffL, hsTposeFootL, d.footL);   // left ankle
        bvhDeltaToTpose(bvh, 63, tq3, bvhHipR, bvhTposeKneeOffR, hsTposeKneeR, d.kneeR);   // right knee
        bvhDeltaToTpose(bvh, 64, tq3, bvhHipR, bvhTposeFootOffR, hsTposeFootR, d.footR);   // right ankle
        d.tposeFootYL = hsTposeFootL[1];
        d.tposeFootYR = hsTposeFootR[1];

        // ── Foot rotations ────────────────────────────────────────────────
        // Foot rotations: align world orientation to T-pose.
        computeFootRot(bvh, db, tq3, 71, d.footRotL);   // left ankle
        computeFootRot(bvh, db, tq3, 64, d.footRotR);   // right ankle
        // Short-circuit: toe rotation is computed only when the toe bone exists. Otherwise toesRot
        // keeps its default contents and hasToes is false.
        d.hasToesL = 72 < bvh.nbones                     // left toes
                  && computeFootRot(bvh, db, tq3, 72, d.toesRotL);
        d.hasToesR = 65 < bvh.nbones                     // right toes
                  && computeFootRot(bvh, db, tq3, 65, d.toesRotR);

        outLegIKData = d;
    }

    private void initTpose(long humanoidBufPtr, Mmdb3Handle db, BvhSkelState bvh) {
        hsTposePos   = new float[ROLE_COUNT * 3];
        hsTposeValid = new int[ROLE_COUNT];
        // Fills ROLE_COUNT*3 floats, with role r at index r*3. hsTposeValid is filled but not
        // consulted here.
        DataFlowBridge.dfHumanoidBufferGetPositions(humanoidBufPtr, hsTposePos, hsTposeValid, ROLE_COUNT);

        cachedTpose.upperLenL = roleDist(ROLE_LEFT_UPPER_LEG,  ROLE_LEFT_LOWER_LEG);
        cachedTpose.lowerLenL = roleDist(ROLE_LEFT_LOWER_LEG,  ROLE_LEFT_FOOT);
        boneDir(ROLE_LEFT_UPPER_LEG, ROLE_LEFT_LOWER_LEG, cachedTpose.tpDirUL);
        boneDir(ROLE_LEFT_LOWER_LEG, ROLE_LEFT_FOOT,      cachedTpose.tpDirLL);
        poleFwd(cachedTpose.tpDirUL, cachedTpose.tpPoleL);

        cachedTpose.upperLenR = roleDist(ROLE_RIGHT_UPPER_LEG, ROLE_RIGHT_LOWER_LEG);
        cachedTpose.lowerLenR = roleDist(ROLE_RIGHT_LOWER_LEG, ROLE_RIGHT_FOOT);
        boneDir(ROLE_RIGHT_UPPER_LEG, ROLE_RIGHT_LOWER_LEG, cachedTpose.tpDirUR);
        boneDir(ROLE_RIGHT_LOWER_LEG, ROLE_RIGHT_FOOT,      cachedTpose.tpDirLR);
        poleFwd(cachedTpose.tpDirUR, cachedTpose.tpPoleR);

        // Cache PMX T-pose absolute positions
        cacheRolePos(ROLE_LEFT_UPPER_LEG,  hsTposeHipL);
        cacheRolePos(ROLE_LEFT_LOWER_LEG,  hsTposeKneeL);
        cacheRolePos(ROLE_LEFT_FOOT,       hsTposeFootL);
        cacheRolePos(ROLE_RIGHT_UPPER_LEG, hsTposeHipR);
        cacheRolePos(ROLE_RIGHT_LOWER_LEG, hsTposeKneeR);
        cacheRolePos(ROLE_RIGHT_FOOT,      hsTposeFootR);

        // Cache BVH T-pose bone offsets from hip
        float[] bvhTpose = db.tposeWorldPositions;
        // Without BVH T-pose positions the four offsets stay zero. Knee and foot then become the
        // PMX T-pose plus the whole scaled hip-relative position. The hip half-width also stays 0,
        // so scaleX falls back to scaleY.
        if (bvhTpose != null) {
            bvhTposeOffset(bvhTpose, 69, 70, bvhTposeKneeOffL);   // left hip -> left knee
            bvhTposeOffset(bvhTpose, 69, 71, bvhTposeFootOffL);   // left hip -> left ankle
            bvhTposeOffset(bvhTpose, 62, 63, bvhTposeKneeOffR);   // right hip -> right knee
            bvhTposeOffset(bvhTpose, 62, 64, bvhTposeFootOffR);   // right hip -> right ankle
        }

        // Y/Z scale: PMX leg chain length / BVH leg chain length (1 if the BVH chain is degenerate).
        float pmxChainL = cachedTpose.upperLenL + cachedTpose.lowerLenL;
        float bvhChainL = bvh.upperLegLenL + bvh.lowerLegLenL;
        // Example: a PMX chain of 0.9 and a BVH chain of 45 give scaleY = 0.02. Chains of 0.01 or
        // less use 1 to avoid dividing by near zero.
        scaleY = (bvhChainL > 0.01f) ? (pmxChainL / bvhChainL) : 1f;
        scaleZ = scaleY;

        // X scale: PMX hip half-width / BVH hip half-width, falling back to scaleY.
        float hsHipHalfW = Math.abs(hsTposeHipL[0] - hsTposeHipR[0]) / 2f;
        float bvhHipHalfW = 0f;
        if (bvhTpose != null) {
            int lIdx = 69 * 3, rIdx = 62 * 3;
            bvhHipHalfW = Math.abs(bvhTpose[lIdx] - bvhTpose[rIdx]) / 2f;
        }
        // Example: a PMX half-width of 0.1 and a BVH half-width of 10 give scaleX = 0.01.
        scaleX = (bvhHipHalfW > 0.001f) ? (hsHipHalfW / bvhHipHalfW) : scaleY;
        System.out.printf("[LegRetarget] scaleX=%.3f scaleY=%.3f scaleZ=%.3f (hsHipHW=%.3f bvhHipHW=%.4f PMXchain=%.3f BVHchain=%.4f)%n",
            scaleX, scaleY, scaleZ, hsHipHalfW, bvhHipHalfW, pmxChainL, bvhChainL);
        System.out.printf("[LegRetarget] PMX anchor L=(%.3f,%.3f,%.3f) R=(%.3f,%.3f,%.3f)%n",
            hsTposeHipL[0], hsTposeHipL[1], hsTposeHipL[2],
            hsTposeHipR[0], hsTposeHipR[1], hsTposeHipR[2]);
    }

    /** (BVH world pos - BVH simPos), rotated by invYawSim. */
    private void bvhToLocalRaw(BvhSkelState bvh, int bone, Quaternionf invYawSim, float[] out) {
        int i = bone * 3;
        // worldPos holds bone b at index b*3; bone indices here must be below nbones.
        tv1.set(bvh.worldPos[i] - bvh.simPosX, bvh.worldPos[i+1] - bvh.simPosY, bvh.worldPos[i+2] - bvh.simPosZ);
        invYawSim.transform(tv1, tv2);
        out[0] = tv2.x; out[1] = tv2.y; out[2] = tv2.z;
    }

    /**
     * Compute an HS-space IK end-effector position from the BVH hip-relative delta.
     *
     * Formula: hsTpose + ((bone - hip) - bvhTposeOff) * (scaleX, scaleY, scaleZ)
     *
     * (bone - hip) = current BVH bone position relative to the current BVH hip
     * bvhTposeOff  = target − hip in BVH T-pose
     * The difference is the motion offset from the T-pose in BVH scale, scaled per axis to PMX.
     */
    private void bvhDeltaToTpose(BvhSkelState bvh, int bone, Quaternionf invYawSim,
                                 float[] bvhHipLocal, float[] bvhTposeOff,
                                 float[] hsTpose, float[] out) {
        float[] raw = new float[3];
        bvhToLocalRaw(bvh, bone, invYawSim, raw);
        // Delta from current hip position
        float cx = raw[0] - bvhHipLocal[0];
        float cy = raw[1] - bvhHipLocal[1];
        float cz = raw[2] - bvhHipLocal[2];
        // Example: cx = 5 and offset 3 give a motion of 2 BVH units, placed at hsTpose[0] +
        // 2*scaleX.
        out[0] = hsTpose[0] + (cx - bvhTposeOff[0]) * scaleX;
        out[1] = hsTpose[1] + (cy - bvhTposeOff[1]) * scaleY;
        out[2] = hsTpose[2] + (cz - bvhTposeOff[2]) * scaleZ;
    }

    /**
     * Foot rotation: output = invYawSim × bvhWorldRot × inverse(tposeWorldRot).
     * When the T-pose rotation is near identity (w >= 0.999) the division is skipped.
     * Returns false if the bone or its T-pose rotation is unavailable.
     */
    private boolean computeFootRot(BvhSkelState bvh, Mmdb3Handle db, Quaternionf invYawSim, int bvhBone, float[] out) {
        if (bvhBone >= bvh.nbones) return false;
        float[] tpRot = db.tposeWorldRotations;
        // Bounds check so a rotation table shorter than the bone count returns false instead of
        // indexing past its end.
        if (tpRot == null || (bvhBone * 4 + 3) >= tpRot.length) return false;
        int ri = bvhBone * 4;
        tq1.set(bvh.worldRot[ri], bvh.worldRot[ri+1], bvh.worldRot[ri+2], bvh.worldRot[ri+3]);
        // tq2 = invYawSim * worldRot; the order matters, since the yaw-sim inverse is applied on
        // the left.
        invYawSim.mul(tq1, tq2);
        float tw = tpRot[ri+3];
        // Only a positive w near 1 takes the shortcut. A T-pose rotation with w near -1 goes
        // through the full path, which gives the same result.
        if (tw < 0.999f) {
            tq1.set(tpRot[ri], tpRot[ri+1], tpRot[ri+2], tpRot[ri+3]);
            tq1.conjugate(tq4);
            // tq1 = tq2 * inv(tposeRot), which removes the bone's rest orientation.
            tq2.mul(tq4, tq1);
        } else {
            tq1.set(tq2);
        }
        out[0]=tq1.x; out[1]=tq1.y; out[2]=tq1.z; out[3]=tq1.w; return true;
    }

    private float roleDist(int a, int b) {
        int ia=a*3, ib=b*3;
        float dx=hsTposePos[ib]-hsTposePos[ia], dy=hsTposePos[ib+1]-hsTposePos[ia+1], dz=hsTposePos[ib+2]-hsTposePos[ia+2];
        return (float) Math.sqrt(dx*dx+dy*dy+dz*dz);
    }
    private void boneDir(int from, int to, float[] out) {
        int a=from*3, b=to*3;
        float dx=hsTposePos[b]-hsTposePos[a], dy=hsTposePos[b+1]-hsTposePos[a+1], dz=hsTposePos[b+2]-hsTposePos[a+2];
        float len=(float) Math.sqrt(dx*dx+dy*dy+dz*dz);
        // A bone shorter than 1e-4 falls back to pointing straight down (0,-1,0).
        if (len > 1e-4f) { out[0]=dx/len; out[1]=dy/len; out[2]=dz/len; } else { out[0]=0; out[1]=-1; out[2]=0; }
    }
    private void poleFwd(float[] bd, float[] out) {
        float dot=bd[2];
        // Removes from +Z its component along the bone direction. Example: a bone direction of
        // (0,-1,0) gives a pole of (0,0,1).
        out[0]=-dot*bd[0]; out[1]=-dot*bd[1]; out[2]=1f-dot*bd[2];
        float len=(float) Math.sqrt(out[0]*out[0]+out[1]*out[1]+out[2]*out[2]);
        // When the bone lies along Z the projection vanishes, so +Z is used as the pole.
        if (len > 1e-4f) { out[0]/=len; out[1]/=len; out[2]/=len; } else { out[0]=0; out[1]=0; out[2]=1; }
    }
    private void cacheRolePos(int role, float[] out) {
        int i=role*3; out[0]=hsTposePos[i]; out[1]=hsTposePos[i+1]; out[2]=hsTposePos[i+2];
    }
    /** Compute BVH T-pose bone offset from hip: offset = (targetPos - hipPos) in world space. */
    private void bvhTposeOffset(float[] tpose, int hipBone, int targetBone, float[] out) {
        int h = hipBone*3, t = targetBone*3;
        out[0] = tpose[t]   - tpose[h];
        out[1] = tpose[t+1] - tpose[h+1];
        out[2] = tpose[t+2] - tpose[h+2];
    }
}
