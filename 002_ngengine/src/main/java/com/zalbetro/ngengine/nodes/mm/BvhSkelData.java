package com.zalbetro.ngengine.nodes.mm;

/**
 * Data object flowing through edges carrying only world-space bone positions.
 *
 * simRot is an auxiliary quaternion: the orientation of the root (sim) bone.
 */
public class BvhSkelData {
    /** World-space bone positions. [nbones * 3]. */
    public final float[] worldPositions;
    /** Parent index per bone. -1 = root. */
    public final int[] parents;
    /** Bone count. */
    public final int nbones;

    /** Sim orientation quaternion (x,y,z,w). Default identity. */
    public float simRotX, simRotY, simRotZ, simRotW = 1.0f;

    public BvhSkelData(float[] worldPositions, int[] parents, int nbones) {
        this.worldPositions = worldPositions;
        this.parents = parents;
        this.nbones = nbones;
    }

    /**
     * Build BvhSkelData by running forward kinematics from local rotations + positions.
     * The local offset per bone equals localPos (rest offset from parent in BVH file).
     * Root uses position directly.
     */
    public static BvhSkelData fromLocal(float[] localRot, float[] localPos, int[] parents, int nbones) {
        float[] worldRot = new float[nbones * 4];
        float[] worldPos = new float[nbones * 3];

        org.joml.Quaternionf pq = new org.joml.Quaternionf();
        org.joml.Quaternionf lq = new org.joml.Quaternionf();
        org.joml.Quaternionf wq = new org.joml.Quaternionf();
        org.joml.Vector3f lp = new org.joml.Vector3f();
        org.joml.Vector3f wp = new org.joml.Vector3f();

        for (int i = 0; i < nbones; i++) {
            int ri = i * 4, pi = i * 3;
            int p = parents[i];

            if (p < 0) {
                worldRot[ri] = localRot[ri]; worldRot[ri+1] = localRot[ri+1];
                worldRot[ri+2] = localRot[ri+2]; worldRot[ri+3] = localRot[ri+3];
                worldPos[pi] = localPos[pi]; worldPos[pi+1] = localPos[pi+1];
                worldPos[pi+2] = localPos[pi+2];
            } else {
                int rp = p * 4, pp = p * 3;
                pq.set(worldRot[rp], worldRot[rp+1], worldRot[rp+2], worldRot[rp+3]);
                lq.set(localRot[ri], localRot[ri+1], localRot[ri+2], localRot[ri+3]);
                pq.mul(lq, wq);
                worldRot[ri] = wq.x; worldRot[ri+1] = wq.y;
                worldRot[ri+2] = wq.z; worldRot[ri+3] = wq.w;

                // Rotate the rest offset by the parent's world rotation
                lp.set(localPos[pi], localPos[pi+1], localPos[pi+2]);
                pq.transform(lp, wp);
                worldPos[pi]   = worldPos[pp]   + wp.x;
                worldPos[pi+1] = worldPos[pp+1] + wp.y;
                worldPos[pi+2] = worldPos[pp+2] + wp.z;
            }
        }

        BvhSkelData data = new BvhSkelData(worldPos, parents, nbones);
        // Derive sim rotation from root bone world rotation
        if (nbones > 0) {
            data.simRotX = worldRot[0]; data.simRotY = worldRot[1];
            data.simRotZ = worldRot[2]; data.simRotW = worldRot[3];
        }
        return data;
    }
}
