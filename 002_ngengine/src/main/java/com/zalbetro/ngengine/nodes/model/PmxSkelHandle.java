package com.zalbetro.ngengine.nodes.model;

/**
 * Lightweight typed slot for passing PMX skeleton context through the node graph.
 * All handles are bare long pointers to native data owned by the native backend —
 * no Java-side buffers, no copying.
 */
public class PmxSkelHandle {
    private final long pmxPtr;          // native PMX model

    /**
     * Bone buffer holding the current pose for this frame.
     */
    private final long bonesPtr;

    /**
     * Opaque handle to a native motion context.
     *
     * This is 0 by default; VmdMotionNode sets it on its output.
     */
    private final long motionCtxPtr;

    private final boolean fullUpdateApplied;

    public PmxSkelHandle(long pmxPtr, long bonesPtr) {
        this(pmxPtr, bonesPtr, 0L, false);
    }

    /**
     * Full constructor — accepts a motion context pointer.
     *
     * @param motionCtxPtr  0 means "no active motion context on this wire"
     */
    public PmxSkelHandle(long pmxPtr, long bonesPtr, long motionCtxPtr, boolean fullUpdateApplied) {
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
        this.motionCtxPtr = motionCtxPtr;
        this.fullUpdateApplied = fullUpdateApplied;
    }

    public long getPmxPtr() { return pmxPtr; }
    public long getBonesPtr() { return bonesPtr; }
    public long getMotionCtxPtr() { return motionCtxPtr; }
    public boolean hasMotionCtx() { return motionCtxPtr != 0L; }
    public boolean isFullUpdateApplied() { return fullUpdateApplied; }

    /**
     * Create a new handle with an updated bones pointer (preserves pmx, motionCtx and update flag).
     */
    public PmxSkelHandle withBones(long bonesPtr) {
        return new PmxSkelHandle(pmxPtr, bonesPtr, motionCtxPtr, fullUpdateApplied);
    }

    /**
     * Create a new handle with bones, motion context and update flag replaced in one shot.
     */
    public PmxSkelHandle withProcessingState(long bonesPtr, long motionCtxPtr, boolean fullUpdateApplied) {
        return new PmxSkelHandle(pmxPtr, bonesPtr, motionCtxPtr, fullUpdateApplied);
    }

    public boolean isValid() { return pmxPtr != 0 && bonesPtr != 0; }

    @Override
    public String toString() {
        return "PmxSkelHandle[pmx=" + pmxPtr + ", bones=" + bonesPtr
                + ", motionCtx=" + motionCtxPtr
                + ", fullUpdateApplied=" + fullUpdateApplied + "]";
    }
}
