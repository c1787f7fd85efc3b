/*
 * Blends two humanoid skeleton handles into one output handle, weighted by an alpha that comes
 * from the input or the parameter. execute first handles pass-through cases. Otherwise it reads
 * per-role rotations and positions from both native buffers and writes the blended transforms into
 * a node-owned clone of input A's buffer. It then wraps that clone in a new handle whose root is
 * blended from both handles. init must run before execute, since execute fills the arrays it
 * allocates; destroy frees the owned clone.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;

import jaltalix.FrameBuffer;

/**
 * Humanoid blend node.
 *
 * <p>Blends {@code inHumanoidA} and {@code inHumanoidB} per humanoid role:
 * rotations are slerped in quaternion space, positions are linearly
 * interpolated. The root position is lerped and the root rotation slerped.
 * Near alpha 0 or 1, or when an input is missing or invalid, one of the
 * inputs is passed through unchanged.</p>
 */
@NodeInfo(name = "Humanoid Blend", category = "Humanoid")
public class HumanoidBlendNode extends Node {

    /**
     * Each per-role array holds this many roles: rotations take 4 floats and positions 3, so role
     * i starts at i*4 and i*3.
     */
    private static final int ROLE_COUNT = 56;

    @In("HumanoidA") public Object inHumanoidA = null;
    @In("HumanoidB") public Object inHumanoidB = null;
    @In("BlendAlpha") public Object inBlendAlpha = null;
    @Param(value = "Alpha", min = 0, max = 1) public float paramAlpha = 0f;
    @Out("HumanoidSkel") public Object outHumanoid = null;

    // Per-role buffers for both inputs
    private transient float[] worldRotA, worldRotB;
    private transient float[] tposeRotA, tposeRotB;
    private transient int[] activeA, activeB;
    private transient float[] posA, posB;
    private transient int[] validA, validB;
    /**
     * The owned native clone is tied to lastInputBufPtrA. It is reused across frames and freed
     * only when A's buffer pointer changes or in destroy.
     */
    private transient long ownedBufPtr;
    private transient long lastInputBufPtrA;

    // Root blending temp buffer (persistent — avoids alloc in hot loop)
    private transient float[] rootRotBuf = new float[4];

    @Override
    public void init(FrameContext ctx) {
        worldRotA = new float[ROLE_COUNT * 4];
        worldRotB = new float[ROLE_COUNT * 4];
        tposeRotA = new float[ROLE_COUNT * 4];
        tposeRotB = new float[ROLE_COUNT * 4];
        activeA = new int[ROLE_COUNT];
        activeB = new int[ROLE_COUNT];
        posA = new float[ROLE_COUNT * 3];
        posB = new float[ROLE_COUNT * 3];
        validA = new int[ROLE_COUNT];
        validB = new int[ROLE_COUNT];
        rootRotBuf = new float[4];
        ownedBufPtr = 0; lastInputBufPtrA = 0;
    }

    @Override
    public void execute(FrameContext ctx) {
        // A Number on the input wins over the parameter, and the value is clamped to [0,1], so an
        // input of 1.7 gives alpha 1.
        Object o = inBlendAlpha; float alpha = Math.max(0, Math.min(1, o instanceof Number ? ((Number) o).floatValue() : paramAlpha));

        HumanoidSkelHandle hA = (o = inHumanoidA) instanceof HumanoidSkelHandle ? (HumanoidSkelHandle) o : null;
        HumanoidSkelHandle hB = (o = inHumanoidB) instanceof HumanoidSkelHandle ? (HumanoidSkelHandle) o : null;

        // This check runs before the next, so after both of them hA and hB are non-null. If both
        // are null, the output becomes null.
        if (alpha <= 0.001f || hB == null) { outHumanoid = hA != null ? hA : hB; return; }
        if (alpha >= 0.999f || hA == null) { outHumanoid = hB != null ? hB : hA; return; }
        // If A is invalid, B is output even when B is invalid too.
        if (!hA.isValid() || !hB.isValid()) { outHumanoid = hA.isValid() ? hA : hB; return; }

        long ptrA = hA.getHumanoidBufPtr(), ptrB = hB.getHumanoidBufPtr();
        // A zero buffer pointer on either side passes A through without blending.
        if (ptrA == 0 || ptrB == 0) { outHumanoid = hA; return; }

        // Clone output buffer only when input A changes
        if (ownedBufPtr == 0 || lastInputBufPtrA != ptrA) {
            // The previous clone is freed before A's new buffer is cloned, so the node holds one
            // owned buffer at a time.
            if (ownedBufPtr != 0) DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr);
            ownedBufPtr = DataFlowBridge.dfHumanoidBufferClone(ptrA);
            lastInputBufPtrA = ptrA;
        }
        DataFlowBridge.dfHumanoidBufferGetRotations(ptrA, worldRotA, tposeRotA, activeA, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetRotations(ptrB, worldRotB, tposeRotB, activeB, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(ptrA, posA, validA, ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(ptrB, posB, validB, ROLE_COUNT);

        // beta weights A and alpha weights B. With alpha 0.25, a position is 0.75*A + 0.25*B.
        float beta = 1f - alpha;
        // Blend each active bone: slerp rotation + LERP translation.
        for (int i = 0; i < ROLE_COUNT; i++) {
            boolean inA = activeA[i] != 0;
            boolean inB = activeB[i] != 0;
            // Roles active in neither input are not written, so the clone keeps the values it
            // already held for them.
            if (!inA && !inB) continue;
            int ri = i * 4; int pi = i * 3;
            // Pass each active input's transform and weight to FrameBuffer when enabled
            if (FrameBuffer.enabled) {
                if (inA) FrameBuffer.addContribution(i, "HumanoidBlend.A", "inputA", beta,
                        worldRotA[ri], worldRotA[ri+1], worldRotA[ri+2], worldRotA[ri+3],
                        posA[pi], posA[pi+1], posA[pi+2]);
                if (inB) FrameBuffer.addContribution(i, "HumanoidBlend.B", "inputB", alpha,
                        worldRotB[ri], worldRotB[ri+1], worldRotB[ri+2], worldRotB[ri+3],
                        posB[pi], posB[pi+1], posB[pi+2]);
            }

            float fr, fx, fy, fz;
            float px, py, pz;
            // Both active: blend; otherwise take the single active input as is
            if (inA && inB) {
                // The result overwrites A's rotation slot in place. A's components were passed by
                // value first, so the overwrite does not disturb the computation, and worldRotA is
                // refilled on the next frame.
                slerp(worldRotA[ri], worldRotA[ri+1], worldRotA[ri+2], worldRotA[ri+3],
                      worldRotB[ri], worldRotB[ri+1], worldRotB[ri+2], worldRotB[ri+3],
                      alpha, worldRotA, ri);
                fr=worldRotA[ri]; fx=worldRotA[ri+1]; fy=worldRotA[ri+2]; fz=worldRotA[ri+3];
                px = posA[pi]   * beta + posB[pi]   * alpha;
                py = posA[pi+1] * beta + posB[pi+1] * alpha;
                pz = posA[pi+2] * beta + posB[pi+2] * alpha;
            } else if (inB) {
                fr=worldRotB[ri]; fx=worldRotB[ri+1]; fy=worldRotB[ri+2]; fz=worldRotB[ri+3];
                px = posB[pi]; py = posB[pi+1]; pz = posB[pi+2];
            } else {
                fr=worldRotA[ri]; fx=worldRotA[ri+1]; fy=worldRotA[ri+2]; fz=worldRotA[ri+3];
                px = posA[pi]; py = posA[pi+1]; pz = posA[pi+2];
            }

            DataFlowBridge.dfHumanoidBufferSetTransform(ownedBufPtr, i, fr, fx, fy, fz,
                    px, py, pz, 1);
        }

        // Blend root transform to keep consistent with skeleton rotations
        HumanoidSkelHandle result = new HumanoidSkelHandle(
                ownedBufPtr, hA.getBoneMapping(), hA.getPmxPtr(), hA.getBonesPtr());
        // Root position and rotation come from the handles, not the buffers, and use the same
        // weights as the roles.
        result.setRootPosition(
                hA.getRootPosX() * beta + hB.getRootPosX() * alpha,
                hA.getRootPosY() * beta + hB.getRootPosY() * alpha,
                hA.getRootPosZ() * beta + hB.getRootPosZ() * alpha);
        slerp(hA.getRootRotX(), hA.getRootRotY(), hA.getRootRotZ(), hA.getRootRotW(),
              hB.getRootRotX(), hB.getRootRotY(), hB.getRootRotZ(), hB.getRootRotW(),
              alpha, rootRotBuf, 0);
        result.setRootRotation(rootRotBuf[0], rootRotBuf[1], rootRotBuf[2], rootRotBuf[3]);
        // A's T-pose hips height is copied only when it is a number. Otherwise the result keeps
        // whatever the new handle starts with.
        if (!Float.isNaN(hA.getTposeHipsY())) {
            result.setTposeHipsY(hA.getTposeHipsY());
        }

        outHumanoid = result;
    }

    @Override
    public void destroy() {
        // Zeroing the pointer means a later execute clones afresh instead of reusing a freed
        // buffer.
        if (ownedBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(ownedBufPtr); ownedBufPtr = 0; }
        lastInputBufPtrA = 0;
    }

    /**
     * Takes the shorter arc by negating B when the dot product is negative. Above 0.9995 it uses
     * plain linear weights, since sin(omega) nears zero there; that result is not renormalized.
     * Example: dot 0 and alpha 0.5 give omega pi/2, so s0 = s1 = sin(pi/4) ≈ 0.707.
     */
    private static void slerp(float ax, float ay, float az, float aw,
                               float bx, float by, float bz, float bw,
                               float alpha, float[] out, int off) {
        float dot = ax*bx + ay*by + az*bz + aw*bw;
        if (dot < 0) { bx=-bx; by=-by; bz=-bz; bw=-bw; dot=-dot; }
        float s0, s1;
        if (dot > 0.9995f) { s0 = 1f - alpha; s1 = alpha; }
        else {
            float omega = (float) Math.acos(dot);
            float so = (float) Math.sin(omega);
            s0 = (float) Math.sin((1f - alpha) * omega) / so;
            s1 = (float) Math.sin(alpha * omega) / so;
        }
        out[off]   = s0*ax + s1*bx;
        out[off+1] = s0*ay + s1*by;
        out[off+2] = s0*az + s1*bz;
        out[off+3] = s0*aw + s1*bw;
    }
}
