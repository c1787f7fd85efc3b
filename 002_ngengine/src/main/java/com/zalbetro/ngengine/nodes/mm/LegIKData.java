package com.zalbetro.ngengine.nodes.mm;

/**
 * LegIK output data: leg chain positions + T-pose directions + foot rotations.
 * All arrays are [3] (x,y,z) or [4] (x,y,z,w quaternion).
 */
public class LegIKData {
    public final float[] hipL   = new float[3];
    public final float[] hipR   = new float[3];
    public final float[] kneeL  = new float[3];
    public final float[] kneeR  = new float[3];
    public final float[] footL  = new float[3];
    public final float[] footR  = new float[3];

    // Bone chain lengths
    public float upperLenL, lowerLenL, upperLenR, lowerLenR;

    // T-pose bone directions and pole vectors
    public final float[] tpDirUL = new float[3];   // upper leg dir (L)
    public final float[] tpDirLL = new float[3];   // lower leg dir (L)
    public final float[] tpDirUR = new float[3];   // upper leg dir (R)
    public final float[] tpDirLR = new float[3];   // lower leg dir (R)
    public final float[] tpPoleL = new float[3];   // pole (L)
    public final float[] tpPoleR = new float[3];   // pole (R)

    // Foot rotation quaternions [x, y, z, w]
    public final float[] footRotL = new float[4];
    public final float[] footRotR = new float[4];
    public final float[] toesRotL = new float[4];
    public final float[] toesRotR = new float[4];
    public boolean hasToesL, hasToesR;

    // Rest foot heights (T-pose Y values)
    public float tposeFootYL, tposeFootYR;
}
