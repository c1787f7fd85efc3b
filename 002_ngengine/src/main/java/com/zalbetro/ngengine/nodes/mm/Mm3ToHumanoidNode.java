package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

import java.util.Arrays;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Converts MM3/DPG motion-matching output to Humanoid skeleton format.
 *
 * Takes BoneRotations (local rotations per BVH bone) and BonePositions,
 * performs forward kinematics to build world-space transforms, and writes
 * them to a HumanoidBuffer at standard humanoid roles.
 *
 * After FK, applies a yaw-strip around the world Y axis to remove the
 * hips heading rotation, converting to facing-relative coordinates.
 *
 * The MM3 LAFAN1 BVH skeleton has 76 bones; bones without a humanoid
 * role (aux/twist/end bones) are ignored.
 *
 * LAFAN1 BVH bones:
 *   0:Sim, 1:Hips, 2:Spine, 4:Spine3, 5:Neck, 6:Neck1, 8:Head,
 *   10:RightShoulder, 11:RightArm, 12:RightForeArm, 13:RightHand,
 *   14:RightHandThumb1, 15:RightHandThumb2, 16:RightHandThumb3,
 *   18:RightHandIndex1, 19:RightHandIndex2, 20:RightHandIndex3,
 *   22:RightHandMiddle1, 23:RightHandMiddle2, 24:RightHandMiddle3,
 *   26:RightHandRing1, 27:RightHandRing2, 28:RightHandRing3,
 *   30:RightHandPinky1, 31:RightHandPinky2, 32:RightHandPinky3,
 *   36:LeftShoulder, 37:LeftArm, 38:LeftForeArm, 39:LeftHand,
 *   40-58: left hand fingers, 62:RightUpLeg, 63:RightLeg, 64:RightFoot,
 *   65:RightToeBase, 69:LeftUpLeg, 70:LeftLeg, 71:LeftFoot, 72:LeftToeBase
 */
@NodeInfo(name = "MM3 -> Humanoid", category = "Motion Matching")
public class Mm3ToHumanoidNode extends Node {

    // ── Input ports ──
    @In("BoneRotations") public Object inBoneRotations = null;  // float[] quaternions (nbones*4), local
    @In("BonePositions") public Object inBonePositions = null;  // float[] vec3 (nbones*3), local offsets
    @In("HumanoidSkel")  public Object inHumanoid = null;       // HumanoidSkelHandle
    @In("Database")      public Object inDatabase = null;        // Mmdb3Handle (for bone hierarchy)

    // ── Output port ──
    @Out("HumanoidSkel") public Object outHumanoid = null;      // HumanoidSkelHandle over the owned buffer

    // ── Parameters ──
    @Param("Skip Legs")  public boolean skipLegs = false;   // Skip leg bone transforms
    @Param("Skip Arms")  public boolean skipArms = false;   // Skip arm bone transforms

    // ── Humanoid role indices ──
    private static final int ROLE_HIPS                   = 1;
    private static final int ROLE_SPINE                  = 2;
    private static final int ROLE_CHEST                  = 3;
    private static final int ROLE_UPPER_CHEST            = 4;
    private static final int ROLE_NECK                   = 5;
    private static final int ROLE_HEAD                   = 6;
    private static final int ROLE_LEFT_UPPER_ARM         = 7;
    private static final int ROLE_LEFT_LOWER_ARM         = 8;
    private static final int ROLE_LEFT_HAND              = 9;
    private static final int ROLE_RIGHT_UPPER_ARM        = 10;
    private static final int ROLE_RIGHT_LOWER_ARM        = 11;
    private static final int ROLE_RIGHT_HAND             = 12;
    private static final int ROLE_LEFT_UPPER_LEG         = 13;
    private static final int ROLE_LEFT_LOWER_LEG         = 14;
    private static final int ROLE_LEFT_FOOT              = 15;
    private static final int ROLE_LEFT_TOES              = 16;
    private static final int ROLE_RIGHT_UPPER_LEG        = 17;
    private static final int ROLE_RIGHT_LOWER_LEG        = 18;
    private static final int ROLE_RIGHT_FOOT             = 19;
    private static final int ROLE_RIGHT_TOES             = 20;
    private static final int ROLE_LEFT_SHOULDER          = 21;
    private static final int ROLE_RIGHT_SHOULDER         = 22;
    // Left thumb
    private static final int ROLE_LEFT_THUMB_PROXIMAL   = 26;
    private static final int ROLE_LEFT_THUMB_INTERMEDIATE = 27;
    private static final int ROLE_LEFT_THUMB_DISTAL      = 28;
    // Left index
    private static final int ROLE_LEFT_INDEX_PROXIMAL   = 29;
    private static final int ROLE_LEFT_INDEX_INTERMEDIATE = 30;
    private static final int ROLE_LEFT_INDEX_DISTAL      = 31;
    // Left middle
    private static final int ROLE_LEFT_MIDDLE_PROXIMAL  = 32;
    private static final int ROLE_LEFT_MIDDLE_INTERMEDIATE = 33;
    private static final int ROLE_LEFT_MIDDLE_DISTAL     = 34;
    // Left ring
    private static final int ROLE_LEFT_RING_PROXIMAL    = 35;
    private static final int ROLE_LEFT_RING_INTERMEDIATE = 36;
    private static final int ROLE_LEFT_RING_DISTAL       = 37;
    // Left little
    private static final int ROLE_LEFT_LITTLE_PROXIMAL  = 38;
    private static final int ROLE_LEFT_LITTLE_INTERMEDIATE = 39;
    private static final int ROLE_LEFT_LITTLE_DISTAL     = 40;
    // Right thumb
    private static final int ROLE_RIGHT_THUMB_PROXIMAL  = 41;
    private static final int ROLE_RIGHT_THUMB_INTERMEDIATE = 42;
    private static final int ROLE_RIGHT_THUMB_DISTAL     = 43;
    // Right index
    private static final int ROLE_RIGHT_INDEX_PROXIMAL  = 44;
    private static final int ROLE_RIGHT_INDEX_INTERMEDIATE = 45;
    private static final int ROLE_RIGHT_INDEX_DISTAL     = 46;
    // Right middle
    private static final int ROLE_RIGHT_MIDDLE_PROXIMAL = 47;
    private static final int ROLE_RIGHT_MIDDLE_INTERMEDIATE = 48;
    private static final int ROLE_RIGHT_MIDDLE_DISTAL    = 49;
    // Right ring
    private static final int ROLE_RIGHT_RING_PROXIMAL   = 50;
    private static final int ROLE_RIGHT_RING_INTERMEDIATE = 51;
    private static final int ROLE_RIGHT_RING_DISTAL      = 52;
    // Right little
    private static final int ROLE_RIGHT_LITTLE_PROXIMAL = 53;
    private static final int ROLE_RIGHT_LITTLE_INTERMEDIATE = 54;
    private static final int ROLE_RIGHT_LITTLE_DISTAL    = 55;

    /** Map LAFAN1 BVH bone indices to Humanoid roles. -1 = no mapping (aux/twist/end). */
    private static final int[] LAFAN1_BONE_TO_ROLE = new int[76];

    static {
        // -1 marks bones with no role. Phases 2 and 3 skip them.
        Arrays.fill(LAFAN1_BONE_TO_ROLE, -1);
        LAFAN1_BONE_TO_ROLE[1]  = ROLE_HIPS;
        LAFAN1_BONE_TO_ROLE[2]  = ROLE_SPINE;
        LAFAN1_BONE_TO_ROLE[4]  = ROLE_CHEST;
        LAFAN1_BONE_TO_ROLE[5]  = ROLE_UPPER_CHEST;
        LAFAN1_BONE_TO_ROLE[6]  = ROLE_NECK;
        LAFAN1_BONE_TO_ROLE[8]  = ROLE_HEAD;
        // Right arm
        LAFAN1_BONE_TO_ROLE[10] = ROLE_RIGHT_SHOULDER;
        LAFAN1_BONE_TO_ROLE[11] = ROLE_RIGHT_UPPER_ARM;
        LAFAN1_BONE_TO_ROLE[12] = ROLE_RIGHT_LOWER_ARM;
        LAFAN1_BONE_TO_ROLE[13] = ROLE_RIGHT_HAND;
        // Right hand fingers
        LAFAN1_BONE_TO_ROLE[14] = ROLE_RIGHT_THUMB_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[15] = ROLE_RIGHT_THUMB_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[16] = ROLE_RIGHT_THUMB_DISTAL;
        LAFAN1_BONE_TO_ROLE[18] = ROLE_RIGHT_INDEX_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[19] = ROLE_RIGHT_INDEX_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[20] = ROLE_RIGHT_INDEX_DISTAL;
        LAFAN1_BONE_TO_ROLE[22] = ROLE_RIGHT_MIDDLE_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[23] = ROLE_RIGHT_MIDDLE_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[24] = ROLE_RIGHT_MIDDLE_DISTAL;
        LAFAN1_BONE_TO_ROLE[26] = ROLE_RIGHT_RING_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[27] = ROLE_RIGHT_RING_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[28] = ROLE_RIGHT_RING_DISTAL;
        LAFAN1_BONE_TO_ROLE[30] = ROLE_RIGHT_LITTLE_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[31] = ROLE_RIGHT_LITTLE_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[32] = ROLE_RIGHT_LITTLE_DISTAL;
        // Left arm
        LAFAN1_BONE_TO_ROLE[36] = ROLE_LEFT_SHOULDER;
        LAFAN1_BONE_TO_ROLE[37] = ROLE_LEFT_UPPER_ARM;
        LAFAN1_BONE_TO_ROLE[38] = ROLE_LEFT_LOWER_ARM;
        LAFAN1_BONE_TO_ROLE[39] = ROLE_LEFT_HAND;
        // Left hand fingers
        LAFAN1_BONE_TO_ROLE[40] = ROLE_LEFT_THUMB_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[41] = ROLE_LEFT_THUMB_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[42] = ROLE_LEFT_THUMB_DISTAL;
        LAFAN1_BONE_TO_ROLE[44] = ROLE_LEFT_INDEX_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[45] = ROLE_LEFT_INDEX_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[46] = ROLE_LEFT_INDEX_DISTAL;
        LAFAN1_BONE_TO_ROLE[48] = ROLE_LEFT_MIDDLE_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[49] = ROLE_LEFT_MIDDLE_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[50] = ROLE_LEFT_MIDDLE_DISTAL;
        LAFAN1_BONE_TO_ROLE[52] = ROLE_LEFT_RING_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[53] = ROLE_LEFT_RING_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[54] = ROLE_LEFT_RING_DISTAL;
        LAFAN1_BONE_TO_ROLE[56] = ROLE_LEFT_LITTLE_PROXIMAL;
        LAFAN1_BONE_TO_ROLE[57] = ROLE_LEFT_LITTLE_INTERMEDIATE;
        LAFAN1_BONE_TO_ROLE[58] = ROLE_LEFT_LITTLE_DISTAL;
        // Right leg
        LAFAN1_BONE_TO_ROLE[62] = ROLE_RIGHT_UPPER_LEG;
        LAFAN1_BONE_TO_ROLE[63] = ROLE_RIGHT_LOWER_LEG;
        LAFAN1_BONE_TO_ROLE[64] = ROLE_RIGHT_FOOT;
        LAFAN1_BONE_TO_ROLE[65] = ROLE_RIGHT_TOES;
        // Left leg
        LAFAN1_BONE_TO_ROLE[69] = ROLE_LEFT_UPPER_LEG;
        LAFAN1_BONE_TO_ROLE[70] = ROLE_LEFT_LOWER_LEG;
        LAFAN1_BONE_TO_ROLE[71] = ROLE_LEFT_FOOT;
        LAFAN1_BONE_TO_ROLE[72] = ROLE_LEFT_TOES;
    }

    // Debug: log once
    private transient boolean debugLogged = false;
    private transient int debugFrameCount = 0;

    // Pre-allocated FK buffers (sized on first frame)
    private transient float[] worldRot;    // nbones*4
    private transient float[] worldPos;    // nbones*3
    private transient int cachedNbones = 0;

    // Reusable quaternion temps
    private transient Quaternionf tq1, tq2, tq3;
    private transient Vector3f tv1, tv2;

    // Owned HumanoidBuffer clone (avoids modifying shared input)
    private transient long ownedBufPtr = 0;
    private transient long lastInputBufPtr = 0;

    // Position scale factor: bvhLegHeight → pmxLegHeight
    private transient float posScale = 1.0f;

    // Per-bind scale computation (DB legHeight vs PMX hip/foot height)
    private transient boolean scaleComputed = false;

    // One-shot diagnostic of arm rotations
    private transient boolean hrotDiagDone = false;

    /**
     * Resets all per-run state. The FK buffers are resized and the scale is measured again on the
     * next execute.
     */
    @Override
    public void init(FrameContext ctx) {
        debugLogged = false;
        debugFrameCount = 0;
        worldRot = null;
        worldPos = null;
        cachedNbones = 0;
        ownedBufPtr = 0;
        lastInputBufPtr = 0;
        posScale = 1.0f;
        scaleComputed = false;
        hrotDiagDone = false;
        tq1 = new Quaternionf();
        tq2 = new Quaternionf();
        tq3 = new Quaternionf();
        tv1 = new Vector3f();
        tv2 = new Vector3f();
    }

    @Override
    public void execute(FrameContext ctx) {
        // ── Validate inputs ──
        if (!(inHumanoid instanceof HumanoidSkelHandle human) || !human.isValid()) {
            if (!debugLogged) {
                System.err.printf("[MM3->Humanoid] Missing HumanoidSkel input: %s%n",
                    inHumanoid != null ? inHumanoid.getClass().getSimpleName() : "null");
                debugLogged = true;
            }
            outHumanoid = inHumanoid;
            return;
        }

        if (!(inDatabase instanceof Mmdb3Handle db) || !db.isValid()) {
            if (!debugLogged) {
                System.err.printf("[MM3->Humanoid] Missing Database input: %s%n",
                    inDatabase != null ? inDatabase.getClass().getSimpleName() : "null");
                debugLogged = true;
            }
            outHumanoid = inHumanoid;
            return;
        }

        if (!(inBoneRotations instanceof float[] localRot) || !(inBonePositions instanceof float[] localPos)) {
            if (!debugLogged) {
                System.err.printf("[MM3->Humanoid] Missing BoneRotations/Positions: rot=%s, pos=%s%n",
                    inBoneRotations != null ? inBoneRotations.getClass().getSimpleName() : "null",
                    inBonePositions != null ? inBonePositions.getClass().getSimpleName() : "null");
                debugLogged = true;
            }
            outHumanoid = inHumanoid;
            return;
        }

        // ── Phase 1: Forward Kinematics ──
        final int nbones = db.nbones;
        final int[] parents = db.boneParents;
        // A missing parent table, or one whose length differs from nbones, would break the FK
        // indexing. In that case the input is passed through instead.
        if (parents == null || parents.length != nbones) {
            outHumanoid = inHumanoid;
            return;
        }

        // ── Ensure owned buffer matches input (recreate if input buffer changed) ──
        long inputBufPtr = human.getHumanoidBufPtr();
        // The clone is remade only when the input buffer pointer changes, and the old clone is
        // destroyed first. scaleComputed is reset so the scale is measured against the new
        // skeleton.
        if (ownedBufPtr == 0 || lastInputBufPtr != inputBufPtr) {
            if (ownedBufPtr != 0) DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = DataFlowBridge.dfHumanoidBufferClone(inputBufPtr);
            lastInputBufPtr = inputBufPtr;
            scaleComputed = false;
            // Clear the active flags on the fresh clone
            DataFlowBridge.dfHumanoidBufferClearActive(ownedBufPtr);
        }

        // ── Compute scale (once per input buffer) ──
        if (!scaleComputed) {
            // This is set before the measurement, so it runs once per input buffer. If the heights
            // are missing or too small, posScale keeps the value it already had.
            scaleComputed = true;
            float bvhLeg = db.legHeight;
            // The 0.01 floor keeps a zero or near-zero DB leg height out of the division below.
            if (bvhLeg > 0.01f) {
                // Read PMX ankle and hip heights from input buffer
                int roleCount = 56;
                float[] tpos = new float[roleCount * 3];
                int[] tvalid = new int[roleCount];
                DataFlowBridge.dfHumanoidBufferGetPositions(inputBufPtr, tpos, tvalid, roleCount);
                // Both hips and left foot must be valid. Otherwise neither the scale nor the
                // T-pose hips Y is set.
                if (tvalid[ROLE_HIPS] != 0 && tvalid[ROLE_LEFT_FOOT] != 0) {
                    // Positions are packed xyz per role, so role*3+1 is the Y component.
                    float hipsY = tpos[ROLE_HIPS * 3 + 1];
                    float footY = tpos[ROLE_LEFT_FOOT * 3 + 1];
                    float pmxLeg = Math.abs(hipsY - footY);  // hip → ankle distance
                    if (pmxLeg > 0.01f) {
                        // Example: hipsY 10.0 and footY 1.0 give pmxLeg 9.0. With bvhLeg 0.9 that
                        // gives posScale 10.0.
                        posScale = pmxLeg / bvhLeg;
                    }
                    // Store PMX T-pose hip Y
                    human.setTposeHipsY(hipsY);
                }
            }
            System.out.printf("[MM3->Humanoid] Position scale: %.3f (bvhLeg=%.4f)%n", posScale, db.legHeight);
        }

        // Allocate or resize buffers
        if (worldRot == null || cachedNbones != nbones) {
            // Buffers are reallocated only when the bone count changes. The FK loop writes every
            // bone each frame, so old contents never leak into a new frame.
            worldRot = new float[nbones * 4];
            worldPos = new float[nbones * 3];
            cachedNbones = nbones;
        }

        // Tracing is on only for the first frame that reaches Phase 3 after init, because
        // debugFrameCount is incremented only there.
        boolean doTrace = (debugFrameCount == 0);

        // FK: bone 0 = Sim (identity), children of bone 0 take their local transform as world.
        // Parents are expected to precede their children.
        for (int i = 0; i < nbones; i++) {
            int p = parents[i];
            int ri = i * 4;
            int pi3 = i * 3;

            // A negative parent or bone 0 is treated as a root with identity rotation at the
            // origin.
            if (p < 0 || i == 0) {
                // Root bone (Sim): identity
                worldRot[ri]     = 0.0f;
                worldRot[ri + 1] = 0.0f;
                worldRot[ri + 2] = 0.0f;
                worldRot[ri + 3] = 1.0f;
                worldPos[pi3]     = 0.0f;
                worldPos[pi3 + 1] = 0.0f;
                worldPos[pi3 + 2] = 0.0f;
                continue;
            }

            // The parent here is bone 0, which is identity at the origin. The local transform is
            // therefore already world, and only the position needs scaling.
            if (p == 0) {
                // Direct child of root (Hips): world = local
                worldRot[ri]     = localRot[ri];
                worldRot[ri + 1] = localRot[ri + 1];
                worldRot[ri + 2] = localRot[ri + 2];
                worldRot[ri + 3] = localRot[ri + 3];
                worldPos[pi3]     = localPos[pi3] * posScale;
                worldPos[pi3 + 1] = localPos[pi3 + 1] * posScale;
                worldPos[pi3 + 2] = localPos[pi3 + 2] * posScale;
                continue;
            }

            // worldRot[i] = worldRot[p] * localRot[i]
            int rp = p * 4;
            int pp3 = p * 3;

            tq1.set(worldRot[rp], worldRot[rp + 1], worldRot[rp + 2], worldRot[rp + 3]);
            tq2.set(localRot[ri], localRot[ri + 1], localRot[ri + 2], localRot[ri + 3]);
            tq1.mul(tq2, tq3);

            worldRot[ri]     = tq3.x;
            worldRot[ri + 1] = tq3.y;
            worldRot[ri + 2] = tq3.z;
            worldRot[ri + 3] = tq3.w;

            // worldPos[i] = worldPos[p] + worldRot[p] * localPos[i]
            tv1.set(localPos[pi3], localPos[pi3 + 1], localPos[pi3 + 2]);
            tq1.transform(tv1, tv2);

            // This reads the parent's world position from this frame. That is only correct when
            // parents[i] < i. Otherwise it picks up the previous frame's values, or zeros on the
            // first frame.
            worldPos[pi3]     = worldPos[pp3]     + tv2.x * posScale;
            worldPos[pi3 + 1] = worldPos[pp3 + 1] + tv2.y * posScale;
            worldPos[pi3 + 2] = worldPos[pp3 + 2] + tv2.z * posScale;
        }

        if (doTrace) {
            System.out.printf("[MM3->Humanoid] === TRACE frame 0 nbones=%d (sim-free FK) ===%n", nbones);
            traceArmChain("after_FK_nosim", worldRot, localRot, parents, nbones);
        }

        // ── Phase 1b: Strip hips heading from all bones ──
        // Rotates every bone (except root) by the inverse of the hips yaw around world Y,
        // so rotations and positions become facing-relative.
        if (nbones > 1) {
            // Extract hips yaw from worldRot[1] (quaternion)
            tq1.set(worldRot[4], worldRot[5], worldRot[6], worldRot[7]);
            float yaw = (float) Math.atan2(
                2.0 * (tq1.w * tq1.y + tq1.x * tq1.z),
                1.0 - 2.0 * (tq1.x * tq1.x + tq1.y * tq1.y));

            if (doTrace) System.out.printf("[MM3->Humanoid] hips_yaw=%.4f rad (%.1f deg)%n",
                yaw, Math.toDegrees(yaw));

            // Build inverse yaw quaternion (rotation around global Y axis)
            tq2.rotationY(yaw);
            // tq3 holds the inverse yaw for the whole loop. tq1 and tq2 are free to use as
            // scratch.
            tq2.conjugate(tq3);  // tq3 = inverse yaw (strip rotation)

            // Apply to all bones except root (bone 0 = sim, skipped)
            for (int i = 1; i < nbones; i++) {
                int ri = i * 4;
                int pi3 = i * 3;

                // Strip heading from bone rotation
                tq1.set(worldRot[ri], worldRot[ri + 1], worldRot[ri + 2], worldRot[ri + 3]);
                // Pre-multiplying applies the yaw in the world frame, so each bone turns about
                // world Y rather than its own axis.
                tq3.mul(tq1, tq2);
                worldRot[ri]     = tq2.x;
                worldRot[ri + 1] = tq2.y;
                worldRot[ri + 2] = tq2.z;
                worldRot[ri + 3] = tq2.w;

                // Strip heading from bone position (rotate around world Y)
                tv1.set(worldPos[pi3], worldPos[pi3 + 1], worldPos[pi3 + 2]);
                // Positions are rotated about the world origin, so the hips' XZ translation is
                // turned into the facing frame as well. Bone 0 is skipped; it is identity at the
                // origin.
                tq3.transform(tv1, tv2);
                worldPos[pi3]     = tv2.x;
                worldPos[pi3 + 1] = tv2.y;
                worldPos[pi3 + 2] = tv2.z;
            }
        }

        if (doTrace) traceArmChain("after_yaw_strip", worldRot, null, parents, nbones);

        // ── Phase 2: Remove the database T-pose world rotation from each mapped bone ──
        // worldRot[i] = worldRot[i] * conjugate(tposeRot[i])
        int[] bvhToRole = LAFAN1_BONE_TO_ROLE;
        // The table has 76 entries. Bones at index 76 or above are never mapped, and a smaller
        // skeleton stops early.
        int mapLen = Math.min(nbones, bvhToRole.length);

        // The T-pose rotations must use the same nbones*4 layout and bone order as worldRot.
        float[] tposeRot = db.tposeWorldRotations;
        if (tposeRot != null) {
            for (int i = 0; i < mapLen; i++) {
                int role = bvhToRole[i];
                if (role < 0) continue;
                int ri = i * 4;
                float tw = tposeRot[ri + 3];
                // w ≥ 0.999 means a T-pose rotation of at most about 5.1° (2*acos(0.999) ≈ 0.089
                // rad). Such a bone keeps its world rotation as is.
                if (tw >= 0.999f) continue;  // skip near-identity T-pose rotations
                tq1.set(worldRot[ri], worldRot[ri + 1], worldRot[ri + 2], worldRot[ri + 3]);
                tq2.set(tposeRot[ri], tposeRot[ri + 1], tposeRot[ri + 2], tposeRot[ri + 3]);
                tq2.conjugate(tq3);
                // Right-multiplying by the conjugate gives the rotation relative to the bone's
                // T-pose orientation, expressed in world space. Swapping the operands changes the
                // result.
                tq1.mul(tq3, tq2);
                worldRot[ri]     = tq2.x;
                worldRot[ri + 1] = tq2.y;
                worldRot[ri + 2] = tq2.z;
                worldRot[ri + 3] = tq2.w;
            }
        }

        // One-shot diagnostic: log arm bone rotation angles, warning when above 30°.
        if (!hrotDiagDone) {
            hrotDiagDone = true;
            int[] diagBones = {10, 11, 12, 36, 37, 38};
            String[] diagNames = {"RShoulder", "RArm", "RForeArm", "LShoulder", "LArm", "LForeArm"};
            System.out.printf("[MM3->Humanoid] === h_rot ARM DIAGNOSTIC ===%n");
            // The ids are ascending, so stopping at the first out-of-range id skips only ids that
            // are also out of range.
            for (int d = 0; d < diagBones.length && diagBones[d] < nbones; d++) {
                int bi = diagBones[d];
                int ri = bi * 4;
                float qx = worldRot[ri], qy = worldRot[ri+1], qz = worldRot[ri+2], qw = worldRot[ri+3];
                // |w| makes q and -q report the same angle. Clamping to 1 keeps rounding from
                // sending acos to NaN. Example: w = 0.9659 gives 30.0°.
                float angleDeg = (float) Math.toDegrees(2.0 * Math.acos(Math.min(1.0f, Math.abs(qw))));
                System.out.printf("[MM3->Humanoid]   [%d]%s h_rot=(%.4f,%.4f,%.4f,%.4f) angle=%.1f°%s%n",
                    bi, diagNames[d], qx, qy, qz, qw, angleDeg,
                    angleDeg > 30 ? " WARNING>30°" : " OK");
            }
            System.out.printf("[MM3->Humanoid] === END h_rot DIAGNOSTIC ===%n");
        }

        if (doTrace) {
            traceArmChain("after_tpose_strip(=h_rot)", worldRot, null, parents, nbones);
            System.out.printf("[MM3->Humanoid] === END TRACE ===%n");
        }

        debugFrameCount++;

        // ── Phase 3: Write to output buffer ──
        // Position is written only for Hips; all other bones are rotation-only.
        float[] tposePos = db.tposeWorldPositions;
        final int HIPS_BVH = 1;

        // Hips Y is written relative to the scaled T-pose hips height.
        float tposeHipsYScaled = 0.0f;
        // Without T-pose positions, the hips Y is written as an absolute height rather than an
        // offset.
        if (tposePos != null) {
            tposeHipsYScaled = tposePos[HIPS_BVH * 3 + 1] * posScale;
        }

        // Roles removed by Skip Legs or Skip Arms are not written this frame. Those roles keep
        // whatever the owned buffer already holds.
        for (int i = 0; i < mapLen; i++) {
            int role = bvhToRole[i];
            if (role < 0) continue;
            if (skipLegs && isLegRole(role)) continue;
            if (skipArms && isArmRole(role)) continue;

            int ri = i * 4;
            int pi3 = i * 3;

            float rx = worldRot[ri], ry = worldRot[ri + 1];
            float rz = worldRot[ri + 2], rw = worldRot[ri + 3];

            float hx = 0, hy = 0, hz = 0;
            // Only Hips gets a position. Every other role is written with a zero position.
            if (role == ROLE_HIPS) {
                hx = worldPos[pi3];
                hy = worldPos[pi3 + 1] - tposeHipsYScaled;
                hz = worldPos[pi3 + 2];
            }

            DataFlowBridge.dfHumanoidBufferSetTransform(ownedBufPtr, role,
                rx, ry, rz, rw, hx, hy, hz, 1);
        }

        // Output updated handle wrapping the owned buffer
        HumanoidSkelHandle out = new HumanoidSkelHandle(
            ownedBufPtr, human.getBoneMapping(), human.getPmxPtr(), human.getBonesPtr());
        out.copyRootFrom(human);
        // NaN marks a T-pose hips height that was never set, so it is not copied.
        if (!Float.isNaN(human.getTposeHipsY())) {
            out.setTposeHipsY(human.getTposeHipsY());
        }
        outHumanoid = out;
    }

    @Override
    public void destroy() {
        if (ownedBufPtr != 0) {
            DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = 0;
        }
        lastInputBufPtr = 0;
    }

    /**
     * Includes toes. These are the roles left out by Skip Legs.
     */
    private static boolean isLegRole(int role) {
        return role == ROLE_LEFT_UPPER_LEG || role == ROLE_LEFT_LOWER_LEG
            || role == ROLE_LEFT_FOOT || role == ROLE_LEFT_TOES
            || role == ROLE_RIGHT_UPPER_LEG || role == ROLE_RIGHT_LOWER_LEG
            || role == ROLE_RIGHT_FOOT || role == ROLE_RIGHT_TOES;
    }

    private static boolean isShoulderRole(int role) {
        return role == ROLE_LEFT_SHOULDER || role == ROLE_RIGHT_SHOULDER;
    }

    /**
     * Shoulders and fingers are not arm roles here, so Skip Arms still writes them.
     */
    private static boolean isArmRole(int role) {
        return role == ROLE_LEFT_UPPER_ARM || role == ROLE_LEFT_LOWER_ARM
            || role == ROLE_LEFT_HAND
            || role == ROLE_RIGHT_UPPER_ARM || role == ROLE_RIGHT_LOWER_ARM
            || role == ROLE_RIGHT_HAND;
    }

    /** Trace: print world rotations for arm chain and legs. When lRot!=null, shows local too. */
    private static void traceArmChain(String stage, float[] wRot, float[] lRot, int[] parents, int nbones) {
        int[] ids    = {  0,     1,        2,         5,           10,            11,             12          };
        String[] names = { "Sim", "Hips",  "Spine",   "Spine3",    "RShoulder",   "RArm",         "RForeArm"  };
        for (int t = 0; t < ids.length; t++) {
            int bi = ids[t];
            if (bi >= nbones) continue;
            int ri = bi * 4;
            if (lRot != null) {
                System.out.printf("[MM3->Humanoid] %s  [%d]%s local=(%.4f,%.4f,%.4f,%.4f) world=(%.4f,%.4f,%.4f,%.4f) p=%d%n",
                    stage, bi, names[t],
                    lRot[ri], lRot[ri+1], lRot[ri+2], lRot[ri+3],
                    wRot[ri], wRot[ri+1], wRot[ri+2], wRot[ri+3],
                    parents[bi]);
            } else {
                System.out.printf("[MM3->Humanoid] %s  [%d]%s rot=(%.4f,%.4f,%.4f,%.4f) p=%d%n",
                    stage, bi, names[t],
                    wRot[ri], wRot[ri+1], wRot[ri+2], wRot[ri+3],
                    parents[bi]);
            }
        }
        // Also trace legs
        int[] legIds = {62, 63, 64, 69, 70, 71};
        String[] legNames = {"RUpLeg", "RLeg", "RFoot", "LUpLeg", "LLeg", "LFoot"};
        for (int t = 0; t < legIds.length; t++) {
            int bi = legIds[t];
            if (bi >= nbones) continue;
            int ri = bi * 4;
            if (lRot != null) {
                System.out.printf("[MM3->Humanoid] %s  [%d]%s local=(%.4f,%.4f,%.4f,%.4f) world=(%.4f,%.4f,%.4f,%.4f) p=%d%n",
                    stage, bi, legNames[t],
                    lRot[ri], lRot[ri+1], lRot[ri+2], lRot[ri+3],
                    wRot[ri], wRot[ri+1], wRot[ri+2], wRot[ri+3],
                    parents[bi]);
            } else {
                System.out.printf("[MM3->Humanoid] %s  [%d]%s rot=(%.4f,%.4f,%.4f,%.4f) p=%d%n",
                    stage, bi, legNames[t],
                    wRot[ri], wRot[ri+1], wRot[ri+2], wRot[ri+3],
                    parents[bi]);
            }
        }
    }
}
