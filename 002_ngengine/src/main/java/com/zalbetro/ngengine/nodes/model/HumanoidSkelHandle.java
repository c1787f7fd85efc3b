package com.zalbetro.ngengine.nodes.model;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

/**
 * Handle to a Humanoid Skeleton with optional PMX model data.
 *
 * @see MeshHandle
 */
public class HumanoidSkelHandle {
    private long humanoidBufPtr;
    private final long pmxPtr;
    private final long bonesPtr;
    private int[] boneMapping;
    private int mappedCount;

    /**
     * Create a HumanoidSkelHandle from a raw humanoid buffer pointer.
     *
     * @param humanoidBufPtr native pointer to the humanoid buffer
     * @param boneMapping    reference to the caller's bone array
     *                       (clone if you intend to mutate the original later)
     * @param pmxPtr         native PMX model pointer (0 if not available)
     * @param bonesPtr       native PMX bones pointer (0 if not available)
     */
    public HumanoidSkelHandle(long humanoidBufPtr, int[] boneMapping, long pmxPtr, long bonesPtr) {
        this.humanoidBufPtr = humanoidBufPtr;
        this.boneMapping = boneMapping;
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
        int cnt = 0;
        if (boneMapping != null) {
            for (int b : boneMapping) if (b >= 0) cnt++;
        }
        this.mappedCount = cnt;
    }

    public long getHumanoidBufPtr() {
        return humanoidBufPtr;
    }

    /** Native PMX model pointer. 0 if not available. */
    public long getPmxPtr() {
        return pmxPtr;
    }

    /** Native PMX bones pointer. 0 if not available. */
    public long getBonesPtr() {
        return bonesPtr;
    }

    public int[] getBoneMapping() {
        return boneMapping;
    }

    public int getMappedCount() {
        return mappedCount;
    }

    public boolean isValid() {
        return humanoidBufPtr != 0;
    }

    // ---- T-pose rest-pose data and root bone ----

    // T-pose hips Y; NaN until set
    private float tposeHipsY = Float.NaN;

    // Root bone position and rotation
    private float rootPosX, rootPosY, rootPosZ;
    private float rootRotX, rootRotY, rootRotZ;

    public void setTposeHipsY(float y) { this.tposeHipsY = y; }
    public float getTposeHipsY() { return tposeHipsY; }

    private float rootRotW = 1f;
    private boolean rootActive; // false until a root position or rotation is set

    public void setRootPosition(float x, float y, float z) {
        this.rootPosX = x;
        this.rootPosY = y;
        this.rootPosZ = z;
        this.rootActive = true;
    }

    public void setRootRotation(float x, float y, float z, float w) {
        this.rootRotX = x;
        this.rootRotY = y;
        this.rootRotZ = z;
        this.rootRotW = w;
        this.rootActive = true;
    }

    public float getRootPosX() { return rootPosX; }
    public float getRootPosY() { return rootPosY; }
    public float getRootPosZ() { return rootPosZ; }
    public float getRootRotX() { return rootRotX; }
    public float getRootRotY() { return rootRotY; }
    public float getRootRotZ() { return rootRotZ; }
    public float getRootRotW() { return rootRotW; }
    public boolean isRootActive() { return rootActive; }

    public void getRootPosition(float[] out3) {
        out3[0] = rootPosX; out3[1] = rootPosY; out3[2] = rootPosZ;
    }

    public void getRootRotation(float[] out4) {
        out4[0] = rootRotX; out4[1] = rootRotY; out4[2] = rootRotZ; out4[3] = rootRotW;
    }

    /** Copy root bone data from another handle. */
    public void copyRootFrom(HumanoidSkelHandle src) {
        this.rootPosX   = src.rootPosX;
        this.rootPosY   = src.rootPosY;
        this.rootPosZ   = src.rootPosZ;
        this.rootRotX   = src.rootRotX;
        this.rootRotY   = src.rootRotY;
        this.rootRotZ   = src.rootRotZ;
        this.rootRotW   = src.rootRotW;
        this.rootActive = src.rootActive;
    }

    public void destroy() {
        if (humanoidBufPtr != 0) {
            DataFlowBridge.dfHumanoidBufferDestroy(humanoidBufPtr);
            humanoidBufPtr = 0;
        }
    }

    @Override
    public String toString() {
        return "HumanoidSkelHandle[mapped=" + mappedCount + "]";
    }
}
