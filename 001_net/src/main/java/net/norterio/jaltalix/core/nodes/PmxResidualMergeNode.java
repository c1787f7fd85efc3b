/*
 * Combines two posed skeletons of the same model, a primary pose and a residual pose, into a
 * node-owned bone buffer. Each frame, execute clones or refreshes that buffer from the primary
 * bones. ensureWorkspace then builds per-model tables: the rest pose, the parent indices and the
 * humanoid-mapped flags. Each bone takes the residual rotation if it is unmapped, or a
 * twist-corrected primary rotation if it is a mapped bone under an unmapped parent; otherwise it
 * keeps the primary rotation. Every bone's position gets the residual's offset from rest added.
 * When FrameBuffer is enabled, the decision for each bone below index 56 is recorded as a
 * contribution.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import jaltalix.FrameBuffer;

@NodeInfo(name = "PMX Residual Merge", category = "Model")
public class PmxResidualMergeNode extends Node {

    @In("PrimaryPmxSkel")
    public Object inPrimaryPmxSkel = null;
    @In("ResidualPmxSkel")
    public Object inResidualPmxSkel = null;
    @Deprecated
    @In("ResidualBoneMask")
    public Object inResidualBoneMask = null;
    @Out("PmxSkel")
    public Object outPmxSkel = null;

    /**
     * Owned clone of the primary bones; it is recloned when the primary bone pointer changes and
     * freed in destroy.
     */
    private transient long ownedBonesPtr = 0L;
    private transient long lastPrimaryBonesPtr = 0L;
    private transient long cachedPmxPtr = 0L;
    private transient int boneCount = 0;
    /**
     * True for bones reported by humanoid detection, plus bone 0; decides which rotation source
     * each bone uses.
     */
    private transient boolean[] humanoidMappedBones;
    private transient int[] boneParents;
    private transient float[] residualLocalRot;
    private transient float[] residualLocalPos;
    private transient float[] primaryLocalRot;
    private transient float[] primaryLocalPos;
    /**
     * Rest pose read once per model from a freshly created bone buffer; it stays all zeros if
     * creation returns 0.
     */
    private transient float[] defaultLocalRot;
    private transient float[] defaultLocalPos;

    @Override
    public void init(FrameContext ctx) {
        // Clears the fields only; unlike destroy, it does not free an existing owned buffer.
        ownedBonesPtr = 0L;
        lastPrimaryBonesPtr = 0L;
        cachedPmxPtr = 0L;
        boneCount = 0;
        humanoidMappedBones = null;
        boneParents = null;
        residualLocalRot = null;
        residualLocalPos = null;
        primaryLocalRot = null;
        primaryLocalPos = null;
        defaultLocalRot = null;
        defaultLocalPos = null;
    }

    @Override
    public void execute(FrameContext ctx) {
        Object primaryObj = inPrimaryPmxSkel;
        // An invalid handle or a non-handle primary is forwarded unchanged, so downstream sees the
        // same object.
        if (!(primaryObj instanceof PmxSkelHandle primary) || !primary.isValid()) {
            outPmxSkel = inPrimaryPmxSkel;
            return;
        }

        long pmxPtr = primary.getPmxPtr();
        long primaryBonesPtr = primary.getBonesPtr();
        if (primaryBonesPtr == 0L) {
            outPmxSkel = inPrimaryPmxSkel;
            return;
        }

        if (ownedBonesPtr == 0L || lastPrimaryBonesPtr != primaryBonesPtr) {
            if (ownedBonesPtr != 0L) DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(primaryBonesPtr);
            lastPrimaryBonesPtr = primaryBonesPtr;
        }

        // The copy runs before the residual checks so that even the early return below emits the
        // current primary pose.
        DataFlowBridge.dfBoneBufferCopyLocals(ownedBonesPtr, primaryBonesPtr);
        // Runs after the clone so the tables match the model and bone count of the current primary
        // buffer.
        ensureWorkspace(pmxPtr, primaryBonesPtr);

        Object residualObj = inResidualPmxSkel;
        // A residual from a different model would index into mismatched arrays, so it is rejected
        // and the output is a plain copy of the primary.
        if (!(residualObj instanceof PmxSkelHandle residual) || !residual.isValid() || residual.getPmxPtr() != pmxPtr || residual.getBonesPtr() == 0L) {
            outPmxSkel = new PmxSkelHandle(pmxPtr, ownedBonesPtr);
            return;
        }

        DataFlowBridge.dfBoneBufferCopyLocalRotations(residual.getBonesPtr(), residualLocalRot, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(residual.getBonesPtr(), residualLocalPos, boneCount);
        // Reads the primary values back from the owned copy, which holds exactly the primary
        // locals at this point.
        DataFlowBridge.dfBoneBufferCopyLocalRotations(ownedBonesPtr, primaryLocalRot, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(ownedBonesPtr, primaryLocalPos, boneCount);

        // Example: with primary position (0,1,0), residual (0,1.2,0) and rest (0,1,0), the
        // position written for that bone is (0,1.2,0).
        for (int i = 0; i < boneCount; i++) {
            int ro = i << 2;
            int po = i * 3;
            // A parent index of -1 never counts as an unmapped parent, and because the unmapped
            // test comes first, a twist child is always itself mapped.
            boolean isUnmapped = !humanoidMappedBones[i];
            boolean parentIsUnmapped = boneParents[i] >= 0 && !humanoidMappedBones[boneParents[i]];
            boolean isTwistChild = humanoidMappedBones[i] && parentIsUnmapped;

            if (isUnmapped) {
                DataFlowBridge.dfBoneBufferSetLocalRotation(ownedBonesPtr, i,
                        residualLocalRot[ro], residualLocalRot[ro + 1], residualLocalRot[ro + 2], residualLocalRot[ro + 3]);
                // For unmapped bones the rotation comes from the residual wholesale; only the
                // position is blended.
                if (FrameBuffer.enabled && i < 56) {
                    FrameBuffer.addContribution(i, "ResidualMerge", "residual:unmapped_rot", 1.0f,
                            residualLocalRot[ro], residualLocalRot[ro + 1], residualLocalRot[ro + 2], residualLocalRot[ro + 3],
                            primaryLocalPos[po] + residualLocalPos[po] - defaultLocalPos[po],
                            primaryLocalPos[po + 1] + residualLocalPos[po + 1] - defaultLocalPos[po + 1],
                            primaryLocalPos[po + 2] + residualLocalPos[po + 2] - defaultLocalPos[po + 2]);
                }
            } else if (isTwistChild) {
                applyTwistCorrection(i, ro, po);
            } else {
                // Mapped bones keep the primary rotation; a position delta is recorded only if
                // some axis differs from rest by more than 0.00001.
                if (FrameBuffer.enabled && i < 56) {
                    float drPzx = residualLocalPos[po] - defaultLocalPos[po];
                    float drPzy = residualLocalPos[po + 1] - defaultLocalPos[po + 1];
                    float drPzz = residualLocalPos[po + 2] - defaultLocalPos[po + 2];
                    if (Math.abs(drPzx) > 0.00001f || Math.abs(drPzy) > 0.00001f || Math.abs(drPzz) > 0.00001f) {
                        FrameBuffer.addContribution(i, "ResidualMerge", "residual:pos_delta", 1.0f,
                                0.0f, 0.0f, 0.0f, 1.0f,
                                primaryLocalPos[po] + drPzx,
                                primaryLocalPos[po + 1] + drPzy,
                                primaryLocalPos[po + 2] + drPzz);
                    }
                }
            }
            // Position = primary + (residual - rest pose) for every bone.
            DataFlowBridge.dfBoneBufferSetLocalPosition(ownedBonesPtr, i,
                    primaryLocalPos[po] + residualLocalPos[po] - defaultLocalPos[po],
                    primaryLocalPos[po + 1] + residualLocalPos[po + 1] - defaultLocalPos[po + 1],
                    primaryLocalPos[po + 2] + residualLocalPos[po + 2] - defaultLocalPos[po + 2]);
        }

        outPmxSkel = new PmxSkelHandle(pmxPtr, ownedBonesPtr);
    }

    /**
     * Gives a mapped bone under unmapped ancestors the rotation c⁻¹·d·q. Here c is the product of
     * the residual rotations along the unmapped ancestor chain, d is the product of the rest
     * rotations along that chain, and q is the bone's primary rotation. Since those ancestors are
     * now posed by c, the bone's orientation beneath them equals d·q, as if the chain were at
     * rest.
     */
    private void applyTwistCorrection(int i, int ro, int po) {
        float cx = 0f, cy = 0f, cz = 0f, cw = 1f;
        float dx = 0f, dy = 0f, dz = 0f, dw = 1f;
        // Accumulate residual and rest-pose rotations of the unmapped ancestor chain.
        int p = boneParents[i];
        // Walks up until it reaches a mapped ancestor or a negative parent, prepending each
        // ancestor so the result is top ancestor·…·parent; bone 0 is forced mapped and is never
        // included.
        while (p >= 0 && !humanoidMappedBones[p]) {
            int qo = p << 2;
            float qr_x = residualLocalRot[qo], qr_y = residualLocalRot[qo + 1], qr_z = residualLocalRot[qo + 2], qr_w = residualLocalRot[qo + 3];
            // Hamilton product qr·c, written in x,y,z,w order.
            float rx = qr_w * cx + qr_x * cw + qr_y * cz - qr_z * cy;
            float ry = qr_w * cy - qr_x * cz + qr_y * cw + qr_z * cx;
            float rz = qr_w * cz + qr_x * cy - qr_y * cx + qr_z * cw;
            float rw = qr_w * cw - qr_x * cx - qr_y * cy - qr_z * cz;
            cx = rx; cy = ry; cz = rz; cw = rw;

            float dr_x = defaultLocalRot[qo], dr_y = defaultLocalRot[qo + 1], dr_z = defaultLocalRot[qo + 2], dr_w = defaultLocalRot[qo + 3];
            float drx = dr_w * dx + dr_x * dw + dr_y * dz - dr_z * dy;
            float dry = dr_w * dy - dr_x * dz + dr_y * dw + dr_z * dx;
            float drz = dr_w * dz + dr_x * dy - dr_y * dx + dr_z * dw;
            float drw = dr_w * dw - dr_x * dx - dr_y * dy - dr_z * dz;
            dx = drx; dy = dry; dz = drz; dw = drw;
            p = boneParents[p];
        }

        // An absolute dot near 1 means c and d are the same rotation (q and -q alike), so the
        // correction is identity and the primary rotation already copied into the owned buffer
        // stays.
        float dot = cx * dx + cy * dy + cz * dz + cw * dw;
        if (Math.abs(dot) > 0.99999f) {
            if (FrameBuffer.enabled && i < 56) {
                FrameBuffer.addContribution(i, "ResidualMerge", "residual:twist_child_identity", 1.0f,
                        primaryLocalRot[ro], primaryLocalRot[ro + 1], primaryLocalRot[ro + 2], primaryLocalRot[ro + 3],
                        primaryLocalPos[po] + residualLocalPos[po] - defaultLocalPos[po],
                        primaryLocalPos[po + 1] + residualLocalPos[po + 1] - defaultLocalPos[po + 1],
                        primaryLocalPos[po + 2] + residualLocalPos[po + 2] - defaultLocalPos[po + 2]);
            }
            return;
        }

        // Undo the chain's residual rotation relative to its rest pose, then apply the primary rotation.
        float dcx = -cx, dcy = -cy, dcz = -cz, dcw = cw;
        float dpx = dcw * dx + dcx * dw + dcy * dz - dcz * dy;
        float dpy = dcw * dy - dcx * dz + dcy * dw + dcz * dx;
        float dpz = dcw * dz + dcx * dy - dcy * dx + dcz * dw;
        float dpw = dcw * dw - dcx * dx - dcy * dy - dcz * dz;

        float qr_x = primaryLocalRot[ro], qr_y = primaryLocalRot[ro + 1], qr_z = primaryLocalRot[ro + 2], qr_w = primaryLocalRot[ro + 3];
        // Computes r = dp·q, where q is this bone's primary local rotation.
        float rx = dpw * qr_x + dpx * qr_w + dpy * qr_z - dpz * qr_y;
        float ry = dpw * qr_y - dpx * qr_z + dpy * qr_w + dpz * qr_x;
        float rz = dpw * qr_z + dpx * qr_y - dpy * qr_x + dpz * qr_w;
        float rw = dpw * qr_w - dpx * qr_x - dpy * qr_y - dpz * qr_z;
        DataFlowBridge.dfBoneBufferSetLocalRotation(ownedBonesPtr, i, rx, ry, rz, rw);
        if (FrameBuffer.enabled && i < 56) {
            FrameBuffer.addContribution(i, "ResidualMerge", "residual:twist_corrected_rot", 1.0f,
                    rx, ry, rz, rw,
                    primaryLocalPos[po] + residualLocalPos[po] - defaultLocalPos[po],
                    primaryLocalPos[po + 1] + residualLocalPos[po + 1] - defaultLocalPos[po + 1],
                    primaryLocalPos[po + 2] + residualLocalPos[po + 2] - defaultLocalPos[po + 2]);
        }
    }

    /**
     * Rebuilds all tables when the model pointer or bone count differs, or when the tables do not
     * exist yet; otherwise it returns at once.
     */
    private void ensureWorkspace(long pmxPtr, long primaryBonesPtr) {
        int count = DataFlowBridge.dfBoneBufferCount(primaryBonesPtr);
        if (pmxPtr == cachedPmxPtr && count == boneCount && humanoidMappedBones != null) {
            return;
        }
        cachedPmxPtr = pmxPtr;
        boneCount = count;
        humanoidMappedBones = new boolean[boneCount];
        boneParents = new int[boneCount];
        residualLocalRot = new float[boneCount << 2];
        residualLocalPos = new float[boneCount * 3];
        primaryLocalRot = new float[boneCount << 2];
        primaryLocalPos = new float[boneCount * 3];
        defaultLocalRot = new float[boneCount << 2];
        defaultLocalPos = new float[boneCount * 3];

        // Temporary buffer, destroyed right after its rest pose is read.
        long defaultBones = DataFlowBridge.dfBoneBufferCreate(pmxPtr);
        if (defaultBones != 0L) {
            DataFlowBridge.dfBoneBufferCopyLocalRotations(defaultBones, defaultLocalRot, boneCount);
            DataFlowBridge.dfBoneBufferCopyLocalPositions(defaultBones, defaultLocalPos, boneCount);
            DataFlowBridge.dfBoneBufferDestroy(defaultBones);
        }

        DataFlowBridge.dfPmxBoneParentIndices(pmxPtr, boneParents, boneCount);

        int[] detected = DataFlowBridge.dfHumanoidDetect(pmxPtr);
        if (detected != null) {
            for (int b : detected) {
                // Indices outside 0..boneCount-1 are ignored; a null detection result leaves only
                // bone 0 mapped.
                if (b >= 0 && b < boneCount) humanoidMappedBones[b] = true;
            }
        }
        // Forcing the root to be mapped keeps its primary rotation and stops every ancestor walk
        // at it.
        if (boneCount > 0) humanoidMappedBones[0] = true;
    }

    @Override
    public void destroy() {
        // Frees the owned buffer and zeroes the pointer, so a later execute clones a fresh one
        // instead of reusing freed memory.
        if (ownedBonesPtr != 0L) {
            DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = 0L;
        }
        lastPrimaryBonesPtr = 0L;
        cachedPmxPtr = 0L;
        boneCount = 0;
        humanoidMappedBones = null;
        boneParents = null;
        residualLocalRot = null;
        residualLocalPos = null;
        primaryLocalRot = null;
        primaryLocalPos = null;
        defaultLocalRot = null;
        defaultLocalPos = null;
    }
}
