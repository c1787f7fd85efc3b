package com.zalbetro.ngengine.nodes.model;

/**
 * Carrier for PMX rigidbody and joint information.
 * <p>
 * A RigidBodyHandle holds the model and bone buffer pointers together with
 * the rigidbody and joint counts of a PMX model.
 */
public class RigidBodyHandle {
    private final long pmxPtr;          // native PMX model
    private final long bonesPtr;        // native bone buffer
    private final int rigidBodyCount;
    private final int jointCount;

    public RigidBodyHandle(long pmxPtr, long bonesPtr, int rigidBodyCount, int jointCount) {
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
        this.rigidBodyCount = rigidBodyCount;
        this.jointCount = jointCount;
    }

    public long getPmxPtr()       { return pmxPtr; }
    public long getBonesPtr()     { return bonesPtr; }
    public int  getRigidBodyCount() { return rigidBodyCount; }
    public int  getJointCount()   { return jointCount; }

    public boolean isValid() { return pmxPtr != 0 && bonesPtr != 0 && rigidBodyCount > 0; }
}
