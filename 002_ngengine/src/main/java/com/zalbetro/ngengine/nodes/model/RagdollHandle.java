package com.zalbetro.ngengine.nodes.model;

/**
 * Carrier for ragdolled humanoid skeleton state.
 * <p>
 * Packages a humanoid buffer pointer alongside the bone mapping and
 * configuration data of a model.
 * Similar to PmxSkelHandle but with additional humanoid-specific metadata.
 */
public class RagdollHandle {
    private final long pmxPtr;              // native PMX model
    private final long bonesPtr;            // native bone buffer
    private volatile long humanoidBufPtr;   // mutable: may be replaced after construction

    private final int[] boneMapping;        // humanoid index -> PMX bone index
    private final float totalMass;
    private final float bodyScale;
    private final float[] configFloats;

    /** Native ragdoll context pointer, set after construction. */
    private volatile long ragdollCtxPtr;

    /** Per-instance scale multipliers. */
    private final float kpScale;
    private final float kdScale;
    private final float maxTorqueScale;

    public RagdollHandle(long pmxPtr, long bonesPtr, long humanoidBufPtr,
                         int[] boneMapping, float totalMass, float bodyScale, float[] configFloats,
                         float kpScale, float kdScale, float maxTorqueScale) {
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
        this.humanoidBufPtr = humanoidBufPtr;
        this.boneMapping = boneMapping;
        this.totalMass = totalMass;
        this.bodyScale = bodyScale;
        this.configFloats = configFloats;
        this.kpScale = kpScale;
        this.kdScale = kdScale;
        this.maxTorqueScale = maxTorqueScale;
    }

    public long getPmxPtr() { return pmxPtr; }
    public long getBonesPtr() { return bonesPtr; }
    public long getHumanoidBufPtr() { return humanoidBufPtr; }
    public void setHumanoidBufPtr(long ptr) { this.humanoidBufPtr = ptr; }
    public int[] getBoneMapping() { return boneMapping; }
    public float getTotalMass() { return totalMass; }
    public float getBodyScale() { return bodyScale; }
    public float[] getConfigFloats() { return configFloats; }
    public float getKpScale() { return kpScale; }
    public float getKdScale() { return kdScale; }
    public float getMaxTorqueScale() { return maxTorqueScale; }

    public long getRagdollCtxPtr() { return ragdollCtxPtr; }
    public void setRagdollCtxPtr(long ptr) { this.ragdollCtxPtr = ptr; }

    public boolean isValid() {
        return pmxPtr != 0 && bonesPtr != 0 && humanoidBufPtr != 0 &&
               boneMapping != null && configFloats != null;
    }

}
