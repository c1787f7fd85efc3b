/*
 * Writes a humanoid pose back onto a PMX skeleton. The node keeps its own clone of the input bone
 * buffer, recreated only when the input bones pointer changes. It copies the upstream local pose
 * into that clone each frame. It then optionally places bone 0 from the humanoid root, converted
 * by the context's pmxScale, and computes world transforms. Next it clones the humanoid buffer,
 * blanks roles 23 and 24, applies the humanoid onto the bones, and re-places the root. The output
 * is always a fresh PmxSkelHandle over the owned bone buffer. For the first three frames with a
 * valid humanoid, it prints diagnostics.
 */
package com.zalbetro.ngengine.nodes.humanoid;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

@NodeInfo(name = "Humanoid -> PMX", category = "Humanoid")
public class Humanoid2PmxNode extends Node {

    @In("HumanoidSkel")
    public Object inputHumanoid = null;

    @In("PmxSkel")
    public Object inputSkel = null;

    @Out("PmxSkel")
    public Object outputSkel = null;

    /**
     * Native bone buffer owned by this node. It is created by dfBoneBufferClone and freed either
     * when replaced or in destroy.
     */
    private transient long ownedBonesPtr;
    /**
     * Input bones pointer the owned clone was made from. A different pointer forces a new clone.
     */
    private transient long lastInputBonesPtr;
    /**
     * Native humanoid buffer owned by this node. Each successful clone replaces it and frees the
     * previous one.
     */
    private transient long ownedHumanoidBufPtr;
    private transient long lastInputHumanoidBufPtr;
    /**
     * Counts only executes that reach the end with a valid humanoid. Diagnostics print while it is
     * below 3.
     */
    private transient int diagFrameCount;

    /**
     * Number of humanoid roles. It sizes the scratch arrays at 4 floats per rotation and 3 per
     * position.
     */
    private static final int H_ROLE_COUNT = 56;

    @Override
    public void init(FrameContext ctx) {
        ownedBonesPtr = 0L;
        lastInputBonesPtr = 0L;
        ownedHumanoidBufPtr = 0L;
        lastInputHumanoidBufPtr = 0L;
        diagFrameCount = 0;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Anything other than a valid PMX skeleton handle is passed through unchanged. The owned
        // buffers are left as they are.
        if (!(inputSkel instanceof PmxSkelHandle skel && skel.isValid())) {
            outputSkel = inputSkel;
            return;
        }

        long pmx = skel.getPmxPtr();
        long inputBones = skel.getBonesPtr();

        // A clone is made once and reused. It is remade only if none exists yet or the upstream
        // bone buffer is a different one. The old clone is freed first.
        if (ownedBonesPtr == 0L || lastInputBonesPtr != inputBones) {
            if (ownedBonesPtr != 0L) DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(inputBones);
            lastInputBonesPtr = inputBones;
        }
        // Runs every frame, including right after a fresh clone, so the owned buffer starts from
        // the upstream's current local pose without writing to it.
        DataFlowBridge.dfBoneBufferCopyLocals(ownedBonesPtr, inputBones);

        if (!(inputHumanoid instanceof HumanoidSkelHandle hh && hh.isValid())) {
            // Without a valid humanoid, the output still points at the node's own copy, not at the
            // upstream bone buffer.
            outputSkel = new PmxSkelHandle(pmx, ownedBonesPtr);
            return;
        }

        if (hh.isRootActive()) {
            Float pmxScale = (Float) ctx.get("pmxScale");
            // Root positions are divided by pmxScale. For pmxScale 0.08, invScale is 12.5, so a
            // root Y of 1.0 becomes 12.5 in PMX units. A missing scale, or one at or below 0.001,
            // leaves positions unscaled.
            float invScale = (pmxScale != null && pmxScale > 0.001f) ? 1.0f / pmxScale : 1.0f;
            DataFlowBridge.dfBoneBufferSetLocalPosition(
                ownedBonesPtr, 0,
                hh.getRootPosX() * invScale,
                hh.getRootPosY() * invScale,
                hh.getRootPosZ() * invScale);
            DataFlowBridge.dfBoneBufferSetLocalRotation(
                ownedBonesPtr, 0,
                hh.getRootRotX(), hh.getRootRotY(),
                hh.getRootRotZ(), hh.getRootRotW());
            if (diagFrameCount < 3) {
                System.out.printf("[H2P] frame=%d rootActive=true rootPosY=%.4f(m) bone0LocalY=%.4f(PMX) invScale=%.2f%n",
                    diagFrameCount, hh.getRootPosY(), hh.getRootPosY() * invScale, invScale);
            }
        } else if (diagFrameCount < 3) {
            System.out.printf("[H2P] frame=%d rootActive=false%n", diagFrameCount);
        }

        // 每帧预计算 world
        DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmx);

        // 诊断：覆盖前 bone0 的 worldPos
        final int bc = DataFlowBridge.dfBoneBufferCount(ownedBonesPtr);
        float[] preWorldPos = null;
        if (diagFrameCount < 3) {
            // The snapshot is taken only on diagnostic frames, so it can be compared with the
            // post-overlay positions below. Positions use stride 3, so index 1 is bone 0's Y.
            preWorldPos = new float[bc * 3];
            DataFlowBridge.dfBoneBufferCopyWorldPositions(ownedBonesPtr, preWorldPos, bc);
            System.out.printf("[H2P] frame=%d BEFORE overlay: bone0.worldY=%.4f%n",
                diagFrameCount, preWorldPos[1]);
        }

        long inputHumanoidBuf = hh.getHumanoidBufPtr();
        // The humanoid buffer is cloned anew every frame it is non-zero. If a clone returns 0, the
        // earlier owned clone is kept.
        if (inputHumanoidBuf != 0L) {
            long clonedHumanoidBuf = DataFlowBridge.dfHumanoidBufferClone(inputHumanoidBuf);
            if (clonedHumanoidBuf != 0L) {
                if (ownedHumanoidBufPtr != 0L) DataFlowBridge.dfHumanoidBufferDestroy(ownedHumanoidBufPtr);
                ownedHumanoidBufPtr = clonedHumanoidBuf;
                lastInputHumanoidBufPtr = inputHumanoidBuf;
            }
        }
        // Falls back to the upstream buffer only when no clone has ever succeeded. In that case
        // the transform writes below go into the upstream buffer.
        long humanoidBuf = (ownedHumanoidBufPtr != 0L) ? ownedHumanoidBufPtr : inputHumanoidBuf;

        // 每帧将角色 23、24 覆写为恒等变换
        DataFlowBridge.dfHumanoidBufferSetTransform(humanoidBuf,
            23,
            0, 0, 0, 1, 0, 0, 0, 0);
        // The arguments match copyHumanoidBuffer's order: a rotation quaternion, then a position,
        // then the active flag. Here that means an identity rotation, a zero position, and a flag
        // of 0.
        DataFlowBridge.dfHumanoidBufferSetTransform(humanoidBuf,
            24,
            0, 0, 0, 1, 0, 0, 0, 0);

        // Writes the humanoid role transforms into the owned bone buffer using the PMX model. The
        // buffer's world transforms were computed above.
        DataFlowBridge.dfBonesApplyHumanoid(ownedBonesPtr, pmx, humanoidBuf);

        // overlay 后重设置 root 并重算 world
        if (hh.isRootActive()) {
            // Same scale rule as the first root block. The root is set again here because the
            // overlay is applied after that first placement.
            Float pmxScale = (Float) ctx.get("pmxScale");
            float invScale = (pmxScale != null && pmxScale > 0.001f) ? 1.0f / pmxScale : 1.0f;
            DataFlowBridge.dfBoneBufferSetLocalPosition(
                ownedBonesPtr, 0,
                hh.getRootPosX() * invScale, hh.getRootPosY() * invScale, hh.getRootPosZ() * invScale);
            DataFlowBridge.dfBoneBufferSetLocalRotation(
                ownedBonesPtr, 0,
                hh.getRootRotX(), hh.getRootRotY(), hh.getRootRotZ(), hh.getRootRotW());
            // World transforms are recomputed here only when the root is active.
            DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmx);
        }

        // 诊断：覆盖后 worldPos
        if (diagFrameCount < 3) {
            float[] postWorldPos = new float[bc * 3];
            DataFlowBridge.dfBoneBufferCopyWorldPositions(ownedBonesPtr, postWorldPos, bc);
            System.out.printf("[H2P] frame=%d AFTER overlay: bone0.worldY=%.4f (delta=%.4f)%n",
                diagFrameCount, postWorldPos[1], postWorldPos[1] - (preWorldPos != null ? preWorldPos[1] : 0f));
            // 诊断：HIPS / LEFT_FOOT 对应 bone 的 worldPos.Y
            int[] mapping = hh.getBoneMapping();
            // The mapping is indexed by role, and each entry holds a bone index or a negative
            // value when unmapped. The length checks cover mappings shorter than the role used.
            if (mapping != null) {
                final int ROLE_HIPS = 1;
                final int ROLE_LEFT_FOOT = 15;
                int hipsBi = (mapping.length > ROLE_HIPS) ? mapping[ROLE_HIPS] : -1;
                int lFootBi = (mapping.length > ROLE_LEFT_FOOT) ? mapping[ROLE_LEFT_FOOT] : -1;
                // A bone's Y is at index*3+1. For example, hips mapped to bone 5 reads
                // postWorldPos[16].
                if (hipsBi >= 0)
                    System.out.printf("[H2P] frame=%d HIPS(bone%d).worldY=%.4f%n",
                        diagFrameCount, hipsBi, postWorldPos[hipsBi * 3 + 1]);
                if (lFootBi >= 0)
                    System.out.printf("[H2P] frame=%d LEFT_FOOT(bone%d).worldY=%.4f%n",
                        diagFrameCount, lFootBi, postWorldPos[lFootBi * 3 + 1]);
                // 诊断：对应 bone 的 rest 位置 Y
                float[] restPos = new float[bc * 3];
                DataFlowBridge.dfBoneBufferCopyRestPositions(ownedBonesPtr, restPos, bc);
                // Rest positions use the same stride-3 layout as the world positions.
                System.out.printf("[H2P] frame=%d REST: bone0.Y=%.4f", diagFrameCount, restPos[1]);
                if (hipsBi >= 0) System.out.printf(" HIPS.Y=%.4f", restPos[hipsBi * 3 + 1]);
                if (lFootBi >= 0) System.out.printf(" LFOOT.Y=%.4f", restPos[lFootBi * 3 + 1]);
                System.out.println();
            }
        }
        diagFrameCount++;

        // A new handle is emitted each frame. Its bones pointer stays the same while the clone is
        // reused.
        outputSkel = new PmxSkelHandle(pmx, ownedBonesPtr);
    }

    // copyHumanoidBuffer 当前未被调用
    private final float[] hWorldRot = new float[H_ROLE_COUNT * 4];
    private final float[] hTposeRot = new float[H_ROLE_COUNT * 4];
    private final int[] hActive = new int[H_ROLE_COUNT];
    private final float[] hPos = new float[H_ROLE_COUNT * 3];
    private final int[] hValid = new int[H_ROLE_COUNT];

    @SuppressWarnings("unused")
    private void copyHumanoidBuffer(long dst, long src) {
        // T-pose rotations and valid flags are read but not copied. Only world rotations,
        // positions, and active flags reach dst.
        DataFlowBridge.dfHumanoidBufferGetRotations(src, hWorldRot, hTposeRot, hActive, H_ROLE_COUNT);
        DataFlowBridge.dfHumanoidBufferGetPositions(src, hPos, hValid, H_ROLE_COUNT);
        for (int role = 0; role < H_ROLE_COUNT; role++) {
            int ri = role * 4, pi = role * 3;
            DataFlowBridge.dfHumanoidBufferSetTransform(dst, role,
                hWorldRot[ri], hWorldRot[ri + 1], hWorldRot[ri + 2], hWorldRot[ri + 3],
                hPos[pi], hPos[pi + 1], hPos[pi + 2], hActive[role]);
        }
    }

    @Override
    public void destroy() {
        // Each pointer is zeroed after freeing, so a second destroy frees nothing twice.
        if (ownedBonesPtr != 0L) {
            DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = 0L;
        }
        lastInputBonesPtr = 0L;
        if (ownedHumanoidBufPtr != 0L) {
            DataFlowBridge.dfHumanoidBufferDestroy(ownedHumanoidBufPtr);
            ownedHumanoidBufPtr = 0L;
        }
        lastInputHumanoidBufPtr = 0L;
    }
}
