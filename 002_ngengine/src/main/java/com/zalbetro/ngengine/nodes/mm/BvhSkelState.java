package com.zalbetro.ngengine.nodes.mm;

/**
 * Internal mutable state for the BVH editing pipeline.
 *
 * Holds an FK hierarchy that can be read, modified (e.g. IK), and output
 * as a BvhSkelData value for downstream inspector visualisation.
 */
public class BvhSkelState {

    /** FK world rotations [nbones*4] (x,y,z,w). */
    public final float[] worldRot;
    /** FK world positions [nbones*3]. Mutated by IK. */
    public final float[] worldPos;
    /** Parent topology. */
    public final int[] parents;
    /** Bone count. */
    public final int nbones;

    /** Sim orientation quaternion (x,y,z,w) from FK. */
    public float simRotX, simRotY, simRotZ, simRotW;
    /** Sim world position (x,y,z) from FK. */
    public float simPosX, simPosY, simPosZ;
    /** Yaw angle (radians). */
    public float yaw;

    /** Character leg height, used to normalise pose features. */
    public final float legHeight;
    /** Position scale. */
    public float posScale;

    /** Leg bone lengths measured from the T-pose. */
    public float upperLegLenL, lowerLegLenL;
    public float upperLegLenR, lowerLegLenR;

    // ---- Previous-frame state for velocity features ----
    // World-space positions at the time of the previous frame.
    private final float[] prevFootLPos  = new float[3];  // L_FOOT position last frame
    private final float[] prevFootRPos  = new float[3];  // R_FOOT position last frame
    private final float[] prevHipsPos   = new float[3];  // HIPS position last frame
    private final float[] prevHandLPos  = new float[3];  // L_HAND position last frame
    private final float[] prevHandRPos  = new float[3];  // R_HAND position last frame
    private final float[] prevChestPos  = new float[3];  // SPINE2 position last frame
    private boolean hasPrevFrame = false;

    /** Bone indices. */
    public static final int HIPS         = 1;
    public static final int L_HAND       = 39;
    public static final int R_HAND       = 13;
    public static final int SPINE2       = 4;
    public static final int L_UPPER_LEG  = 69;
    public static final int L_LOWER_LEG  = 70;
    public static final int L_FOOT       = 71;
    public static final int R_UPPER_LEG  = 62;
    public static final int R_LOWER_LEG  = 63;
    public static final int R_FOOT       = 64;

    // Scratch
    private final org.joml.Quaternionf tq1 = new org.joml.Quaternionf();
    private final org.joml.Quaternionf tq2 = new org.joml.Quaternionf();
    private final org.joml.Quaternionf tq3 = new org.joml.Quaternionf();
    private final org.joml.Vector3f    tv1 = new org.joml.Vector3f();
    private final org.joml.Vector3f    tv2 = new org.joml.Vector3f();

    /**
     * The parents array is kept by reference. Bone indices up to 71 are read below, so nbones must
     * be at least 72 for feature computation and leg IK.
     */
    public BvhSkelState(int nbones, int[] parents, float legHeight, float posScale) {
        this.nbones = nbones;
        this.parents = parents;
        this.legHeight = legHeight;
        this.posScale  = posScale;
        worldRot = new float[nbones * 4];
        worldPos = new float[nbones * 3];
    }

    /**
     * Record leg bone lengths from the given T-pose world positions.
     */
    public void initBoneLengths(float[] tposeWorldPos) {
        // A null T-pose leaves the lengths at their previous values, which are 0 until the first
        // successful call.
        if (tposeWorldPos == null) return;
        upperLegLenL = dist3(tposeWorldPos, L_UPPER_LEG,  tposeWorldPos, L_LOWER_LEG);
        lowerLegLenL = dist3(tposeWorldPos, L_LOWER_LEG,  tposeWorldPos, L_FOOT);
        upperLegLenR = dist3(tposeWorldPos, R_UPPER_LEG,  tposeWorldPos, R_LOWER_LEG);
        lowerLegLenR = dist3(tposeWorldPos, R_LOWER_LEG,  tposeWorldPos, R_FOOT);
    }

    // ------------------------------------------------------------------
    // FK
    // ------------------------------------------------------------------

    public void updateFK(float[] localRot, float[] localPos) {
        // Parents must come before children in bone order, because each child reads its parent's
        // world values written earlier in this same pass.
        for (int i = 0; i < nbones; i++) {
            int ri = i * 4, pi3 = i * 3;
            int p = parents[i];
            // A bone with a negative parent index is a root, so its local values are copied
            // straight into world space.
            if (p < 0) {
                worldRot[ri]   = localRot[ri];   worldRot[ri+1] = localRot[ri+1];
                worldRot[ri+2] = localRot[ri+2]; worldRot[ri+3] = localRot[ri+3];
                worldPos[pi3]   = localPos[pi3];
                worldPos[pi3+1] = localPos[pi3+1];
                worldPos[pi3+2] = localPos[pi3+2];
            } else {
                int rp = p * 4, pp3 = p * 3;
                tq1.set(worldRot[rp], worldRot[rp+1], worldRot[rp+2], worldRot[rp+3]);
                tq2.set(localRot[ri], localRot[ri+1], localRot[ri+2], localRot[ri+3]);
                // The child's world rotation is parentWorld * local, with the local rotation
                // applied in the parent's frame.
                tq1.mul(tq2, tq3);
                worldRot[ri]   = tq3.x; worldRot[ri+1] = tq3.y;
                worldRot[ri+2] = tq3.z; worldRot[ri+3] = tq3.w;

                tv1.set(localPos[pi3], localPos[pi3+1], localPos[pi3+2]);
                // The child's offset is rotated by the parent's world rotation, then added to the
                // parent's world position.
                tq1.transform(tv1, tv2);
                worldPos[pi3]   = worldPos[pp3]   + tv2.x;
                worldPos[pi3+1] = worldPos[pp3+1] + tv2.y;
                worldPos[pi3+2] = worldPos[pp3+2] + tv2.z;
            }
        }
        // Derive sim
        simRotX = worldRot[0]; simRotY = worldRot[1];
        simRotZ = worldRot[2]; simRotW = worldRot[3];
        simPosX = worldPos[0]; simPosY = worldPos[1]; simPosZ = worldPos[2];
        // With a single bone, yaw is not touched and keeps its last value.
        if (nbones > 1) {
            // Yaw of bone 1 relative to the sim rotation
            tq1.set(simRotX, simRotY, simRotZ, simRotW);
            // Conjugate is used as the inverse, which holds only for unit quaternions. The result
            // is inverse(sim) * bone1 world.
            tq1.conjugate(tq2);
            tq3.set(worldRot[4], worldRot[5], worldRot[6], worldRot[7]);
            tq2.mul(tq3, tq1);
            // This gives the rotation about Y. For a pure Y turn by θ, q = (0, sin θ/2, 0, cos
            // θ/2), so atan2(sin θ, cos θ) = θ.
            yaw = (float) Math.atan2(
                    2.0 * (tq1.w * tq1.y + tq1.x * tq1.z),
                    1.0 - 2.0 * (tq1.x * tq1.x + tq1.y * tq1.y));
        }
    }

    // ------------------------------------------------------------------
    // Bone position accessors (for IK)
    // ------------------------------------------------------------------

    public void getBoneWorldPos(int boneIdx, org.joml.Vector3f out) {
        int pi3 = boneIdx * 3;
        out.set(worldPos[pi3], worldPos[pi3+1], worldPos[pi3+2]);
    }

    public void setBoneWorldPos(int boneIdx, float x, float y, float z) {
        int pi3 = boneIdx * 3;
        worldPos[pi3]   = x;
        worldPos[pi3+1] = y;
        worldPos[pi3+2] = z;
    }

    // ------------------------------------------------------------------
    // LegIK solve
    // ------------------------------------------------------------------

    /**
     * Apply analytical two-bone IK. Sets positions of lowerIdx and footIdx.
     * Uses the given upperLen and lowerLen as bone lengths.
     */
    public void applyLegIK(int upperIdx, int lowerIdx, int footIdx,
                           float targetX, float targetY, float targetZ,
                           float poleX, float poleY, float poleZ,
                           float upperLen, float lowerLen) {
        float rootX = worldPos[upperIdx * 3];
        float rootY = worldPos[upperIdx * 3 + 1];
        float rootZ = worldPos[upperIdx * 3 + 2];

        TwoBoneIK.Result r = TwoBoneIK.solve(rootX, rootY, rootZ,
                upperLen, lowerLen,
                targetX, targetY, targetZ,
                poleX, poleY, poleZ);
        // Only positions change here. worldRot keeps its FK values for these bones.
        if (r == null) return; // no solution — leave pose as-is

        setBoneWorldPos(lowerIdx, r.kneeX, r.kneeY, r.kneeZ);
        setBoneWorldPos(footIdx,  r.footX, r.footY, r.footZ);
    }

    // ------------------------------------------------------------------
    // Pose feature computation
    // ------------------------------------------------------------------

    /**
     * Compute the 34-dim pose feature vector for this frame in sim-local space.
     *
     * Layout:
     *   [0..2]   L_FOOT position  (sim-local, / legHeight)
     *   [3..5]   R_FOOT position
     *   [6..8]   L_FOOT velocity
     *   [9..11]  R_FOOT velocity
     *   [12..14] L_HAND position
     *   [15..17] R_HAND position
     *   [18..20] L_HAND velocity
     *   [21..23] R_HAND velocity
     *   [24..26] HIPS velocity
     *   [27]     HIPS height (world Y / legHeight)
     *   [28..30] SPINE2 position
     *   [31..33] SPINE2 velocity
     *
     * Velocities stay zero until a previous frame has been recorded.
     *
     * @param dt Delta time since last frame (seconds)
     * @return 34-float pose feature vector in BVH file units / legHeight
     */
    public float[] computePoseFeatures(float dt) {
        float[] features = new float[34];
        // When legHeight is 0.001 or less, the scale falls back to 1 to avoid a division blow-up.
        // For example, legHeight 0.9 gives invLeg ≈ 1.111.
        float invLeg = legHeight > 0.001f ? 1f / legHeight : 1f;

        // Build inverse sim rotation to map world→sim-local
        tq1.set(simRotX, simRotY, simRotZ, simRotW);
        // Features read worldPos as it is at call time, so any IK edits made earlier in the frame
        // are included.
        tq1.conjugate(tq2); // tq2 = inverse sim rot

        // --- FOOT_L (idx 0-2) ---
        toSimLocal(L_FOOT, tq2, features, 0, invLeg);

        // --- FOOT_R (idx 3-5) ---
        toSimLocal(R_FOOT, tq2, features, 3, invLeg);

        // --- hand positions (idx 12-17) ---
        toSimLocal(L_HAND, tq2, features, 12, invLeg);
        toSimLocal(R_HAND, tq2, features, 15, invLeg);

        // --- SPINE2 position (idx 28-30) ---
        toSimLocal(SPINE2, tq2, features, 28, invLeg);

        // --- Velocity features (idx 6-11: foot vel, idx 18-26: hand and hips vel, idx 31-33: spine vel) ---
        if (hasPrevFrame && dt > 1e-4f) {
            // Example: legHeight 1 and dt 1/60 give 60. A 0.05 world move then becomes 3.0.
            float invDtLeg = invLeg / dt; // map world vel to sim-local vel

            velSimLocal(L_FOOT,  prevFootLPos, tq2, features, 6,  invDtLeg);
            velSimLocal(R_FOOT,  prevFootRPos, tq2, features, 9,  invDtLeg);
            velSimLocal(L_HAND,  prevHandLPos, tq2, features, 18, invDtLeg);
            velSimLocal(R_HAND,  prevHandRPos, tq2, features, 21, invDtLeg);
            velSimLocal(HIPS,    prevHipsPos,  tq2, features, 24, invDtLeg);
            velSimLocal(SPINE2,  prevChestPos, tq2, features, 31, invDtLeg);
        }

        // This is the raw world Y, not an offset from the sim position, and it is not rotated.
        features[27] = worldPos[HIPS * 3 + 1] * invLeg; // hips height as scalar feature

        // Save current pose for next frame's velocity computation
        storePrev(L_FOOT, prevFootLPos);
        storePrev(R_FOOT, prevFootRPos);
        storePrev(L_HAND, prevHandLPos);
        storePrev(R_HAND, prevHandRPos);
        storePrev(HIPS,   prevHipsPos);
        storePrev(SPINE2, prevChestPos);
        hasPrevFrame = true;

        return features;
    }

    /**
     * Reset previous-frame state so velocities start at zero.
     */
    public void resetPrevFrame() {
        // The next computePoseFeatures call gives zero velocities and re-seeds the previous
        // positions.
        hasPrevFrame = false;
    }

    // ------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------

    /** Write (worldPos[boneIdx] - simPos) rotated into sim-local space * scale into out[offset..offset+2]. */
    private void toSimLocal(int boneIdx, org.joml.Quaternionf invSimRot, float[] out, int offset, float scale) {
        int pi3 = boneIdx * 3;
        // The position is taken relative to the sim root, then rotated by the inverse sim rotation
        // into the sim frame.
        tv1.set(worldPos[pi3] - simPosX, worldPos[pi3+1] - simPosY, worldPos[pi3+2] - simPosZ);
        invSimRot.transform(tv1, tv2);
        out[offset]   = tv2.x * scale;
        out[offset+1] = tv2.y * scale;
        out[offset+2] = tv2.z * scale;
    }

    /** Write (worldPos[boneIdx] - prevPos) in sim-local * invDtLeg into out[offset..offset+2]. */
    private void velSimLocal(int boneIdx, float[] prevPos, org.joml.Quaternionf invSimRot,
                              float[] out, int offset, float invDtLeg) {
        int pi3 = boneIdx * 3;
        // The displacement over the frame is rotated by the current frame's sim rotation only.
        tv1.set(worldPos[pi3] - prevPos[0], worldPos[pi3+1] - prevPos[1], worldPos[pi3+2] - prevPos[2]);
        invSimRot.transform(tv1, tv2);
        out[offset]   = tv2.x * invDtLeg;
        out[offset+1] = tv2.y * invDtLeg;
        out[offset+2] = tv2.z * invDtLeg;
    }

    /** Store current world pos of boneIdx for next frame's velocity. */
    private void storePrev(int boneIdx, float[] prevBuf) {
        int pi3 = boneIdx * 3;
        prevBuf[0] = worldPos[pi3];
        prevBuf[1] = worldPos[pi3+1];
        prevBuf[2] = worldPos[pi3+2];
    }

    private static float dist3(float[] pos, int idxA, float[] posB, int idxB) {
        int a = idxA * 3, b = idxB * 3;
        float dx = posB[b]   - pos[a];
        float dy = posB[b+1] - pos[a+1];
        float dz = posB[b+2] - pos[a+2];
        return (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    // ------------------------------------------------------------------
    // Output
    // ------------------------------------------------------------------

    public BvhSkelData toBvhSkelData() {
        // worldPos is copied so later FK or IK passes do not alter emitted data. The parents array
        // is passed without a copy.
        float[] posCopy = new float[worldPos.length];
        System.arraycopy(worldPos, 0, posCopy, 0, worldPos.length);
        BvhSkelData data = new BvhSkelData(posCopy, parents, nbones);
        data.simRotX = simRotX; data.simRotY = simRotY;
        data.simRotZ = simRotZ; data.simRotW = simRotW;
        return data;
    }
}
