package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

/**
 * Humanoid Foot IK Bridge — bridges body motion's foot position onto
 * the IK target bones.
 *
 * <p>When body motion is active ({@code anim.bodyMmFraction} above zero),
 * this node moves the foot IK and toe IK target bones (ＩＫ / IK) to the
 * world positions of the humanoid foot and toe bones, so a following IK
 * solve keeps the legs where the body motion placed the feet. Otherwise
 * the cloned bone buffer is passed on unchanged.</p>
 */
@NodeInfo(name = "Humanoid Foot IK Bridge", category = "Model")
public class HumanoidFootIkBridgeNode extends Node {

    // PmxRole indices for foot/toe bones
    private static final int ROLE_LEFT_FOOT = 15;
    private static final int ROLE_RIGHT_FOOT = 19;
    private static final int ROLE_LEFT_TOES = 16;
    private static final int ROLE_RIGHT_TOES = 20;

    @In("PmxSkel") public Object inputSkel = null;
    @Out("PmxSkel") public Object outputSkel = null;

    // Bone index cache
    private transient long cachedPmxPtr;
    private transient int boneCount;
    private transient int[] parentIndices;
    private transient int leftFootBoneIdx = -1;
    private transient int rightFootBoneIdx = -1;
    private transient int leftToesBoneIdx = -1;
    private transient int rightToesBoneIdx = -1;
    private transient int leftFootIkIdx = -1;
    private transient int rightFootIkIdx = -1;
    private transient int leftToeIkIdx = -1;
    private transient int rightToeIkIdx = -1;
    private transient int leftFootIkParent = -1;
    private transient int rightFootIkParent = -1;
    private transient int leftToeIkParent = -1;
    private transient int rightToeIkParent = -1;

    // Working buffers
    private transient float[] worldPos;
    private transient float[] localPos;
    private transient float[] localRot;
    private transient long ownedBonesPtr;
    private transient long lastInputBones;

    private transient int debugFrameCount;

    @Override
    public void init(FrameContext ctx) {
        cachedPmxPtr = 0;
        ownedBonesPtr = 0;
        lastInputBones = 0;
        debugFrameCount = 0;
    }

    @Override
    public void execute(FrameContext ctx) {
        Object o;
        if (!((o = inputSkel) instanceof PmxSkelHandle)) {
            outputSkel = inputSkel;
            return;
        }
        PmxSkelHandle handle = (PmxSkelHandle) o;
        if (!handle.isValid()) {
            outputSkel = inputSkel;
            return;
        }

        long pmxPtr = handle.getPmxPtr();
        long inputBones = handle.getBonesPtr();

        // Clone bone buffer when the input buffer changes
        if (ownedBonesPtr == 0 || lastInputBones != inputBones) {
            if (ownedBonesPtr != 0) DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(inputBones);
            lastInputBones = inputBones;
        }

        // Copy locals from upstream to owned buffer
        DataFlowBridge.dfBoneBufferCopyLocals(ownedBonesPtr, inputBones);

        // Bone detection on PMX change
        if (pmxPtr != cachedPmxPtr) {
            detectBones(pmxPtr);
        }

        // Check if body motion is active
        Float bodyFrac = (Float) ctx.get("anim.bodyMmFraction");
        boolean hasBodyMotion = bodyFrac != null && bodyFrac > 0.001f;
        boolean hasIkTargets = (leftFootIkIdx >= 0 || rightFootIkIdx >= 0
                || leftToeIkIdx >= 0 || rightToeIkIdx >= 0);

        if (!hasIkTargets || !hasBodyMotion) {
            if (debugFrameCount < 3) {
                System.out.printf("[FootIkBridge] skip: anyTarget=%b bridgeActive=%b mmFrac=%s%n",
                        hasIkTargets, hasBodyMotion, bodyFrac);
                debugFrameCount++;
            }
            outputSkel = new PmxSkelHandle(pmxPtr, ownedBonesPtr);
            return;
        }

        // Compute world FK to get current foot world positions
        DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmxPtr);
        DataFlowBridge.dfBoneBufferCopyWorldPositions(ownedBonesPtr, worldPos, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(ownedBonesPtr, localPos, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalRotations(ownedBonesPtr, localRot, boneCount);

        // Round 1: Foot IK (左足ＩＫ, 右足ＩＫ) → foot bone world position (ankle)
        bridgeIkTarget(leftFootIkIdx, leftFootIkParent, leftFootBoneIdx);
        bridgeIkTarget(rightFootIkIdx, rightFootIkParent, rightFootBoneIdx);

        // Recompute FK after foot IK moved
        DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmxPtr);
        DataFlowBridge.dfBoneBufferCopyWorldPositions(ownedBonesPtr, worldPos, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(ownedBonesPtr, localPos, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalRotations(ownedBonesPtr, localRot, boneCount);

        // Round 2: Toe IK (左つま先ＩＫ, 右つま先ＩＫ) → toe bone world position
        bridgeIkTarget(leftToeIkIdx, leftToeIkParent, leftToesBoneIdx);
        bridgeIkTarget(rightToeIkIdx, rightToeIkParent, rightToesBoneIdx);

        if (debugFrameCount < 3) {
            System.out.printf("[FootIkBridge] frame %d: mmFrac=%.3f bridged (L foot world=%.3f,%.3f,%.3f)%n",
                    debugFrameCount, bodyFrac,
                    leftFootBoneIdx >= 0 ? worldPos[leftFootBoneIdx*3] : 0f,
                    leftFootBoneIdx >= 0 ? worldPos[leftFootBoneIdx*3+1] : 0f,
                    leftFootBoneIdx >= 0 ? worldPos[leftFootBoneIdx*3+2] : 0f);
            debugFrameCount++;
        }
        outputSkel = new PmxSkelHandle(pmxPtr, ownedBonesPtr);
    }

    /**
     * Move an IK target bone to the current world position of the source
     * bone (foot or toes).
     *
     * <p>The world-space offset between the IK target and the source bone is
     * rotated into the parent's frame and added to the IK target's local
     * position.</p>
     *
     * @param ikIdx    IK target bone index
     * @param parentIdx IK target's parent bone
     * @param srcIdx   source bone (foot or toes) to read target world pos from
     */
    private void bridgeIkTarget(int ikIdx, int parentIdx, int srcIdx) {
        if (ikIdx < 0 || srcIdx < 0) return;
        writeIkTarget(ikIdx, parentIdx, worldPos[srcIdx * 3], worldPos[srcIdx * 3 + 1], worldPos[srcIdx * 3 + 2]);
    }

    private void writeIkTarget(int ikIdx, int parentIdx, float targetX, float targetY, float targetZ) {
        float oldX = worldPos[ikIdx * 3];
        float oldY = worldPos[ikIdx * 3 + 1];
        float oldZ = worldPos[ikIdx * 3 + 2];

        float dx = targetX - oldX;
        float dy = targetY - oldY;
        float dz = targetZ - oldZ;

        // Transform delta into parent's local frame: qInv * delta * q
        float[] parentRot = computeWorldRotation(parentIdx);
        float qix = -parentRot[0], qiy = -parentRot[1], qiz = -parentRot[2], qiw = parentRot[3];
        float cx = qiy * dz - qiz * dy;
        float cy = qiz * dx - qix * dz;
        float cz = qix * dy - qiy * dx;
        float dLocalX = dx + 2f * (qiy * cz - qiz * cy + qiw * cx);
        float dLocalY = dy + 2f * (qiz * cx - qix * cz + qiw * cy);
        float dLocalZ = dz + 2f * (qix * cy - qiy * cx + qiw * cz);

        DataFlowBridge.dfBoneBufferSetLocalPosition(ownedBonesPtr, ikIdx,
                localPos[ikIdx * 3] + dLocalX,
                localPos[ikIdx * 3 + 1] + dLocalY,
                localPos[ikIdx * 3 + 2] + dLocalZ);
    }

    /**
     * Compute world rotation of a bone by traversing the local rotation
     * chain from the bone up to the root.
     *
     * @return [qx, qy, qz, qw] world rotation
     */
    private float[] computeWorldRotation(int boneIdx) {
        float[] worldRot = {0, 0, 0, 1};
        if (boneIdx < 0) return worldRot;

        int[] chain = new int[64];
        int count = 0;
        for (int b = boneIdx; b >= 0 && count < 64; b = parentIndices[b]) {
            chain[count++] = b;
        }
        // Apply in reverse (root first → toward boneIdx)
        for (int i = count - 1; i >= 0; i--) {
            int b = chain[i];
            float lx = localRot[b * 4];
            float ly = localRot[b * 4 + 1];
            float lz = localRot[b * 4 + 2];
            float lw = localRot[b * 4 + 3];
            // Quaternion multiply: res = worldRot * local
            float rx = worldRot[3]*lx + worldRot[0]*lw + worldRot[1]*lz - worldRot[2]*ly;
            float ry = worldRot[3]*ly - worldRot[0]*lz + worldRot[1]*lw + worldRot[2]*lx;
            float rz = worldRot[3]*lz + worldRot[0]*ly - worldRot[1]*lx + worldRot[2]*lw;
            float rw = worldRot[3]*lw - worldRot[0]*lx - worldRot[1]*ly - worldRot[2]*lz;
            worldRot[0] = rx; worldRot[1] = ry; worldRot[2] = rz; worldRot[3] = rw;
        }
        return worldRot;
    }

    // ─── Bone Detection ──────────────────────────────────────────

    private void detectBones(long pmxPtr) {
        cachedPmxPtr = pmxPtr;

        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        boneCount = info != null && info.length >= 3 ? info[2] : 0;
        System.out.println("[FootIkBridge] detectBones: boneCount=" + boneCount);
        if (boneCount <= 0) return;

        worldPos = new float[boneCount * 3];
        localPos = new float[boneCount * 3];
        localRot = new float[boneCount * 4];

        parentIndices = new int[boneCount];
        DataFlowBridge.dfPmxBoneParentIndices(pmxPtr, parentIndices, boneCount);

        // Find foot and toes bone indices using humanoid role detection
        leftFootBoneIdx = -1;
        rightFootBoneIdx = -1;
        leftToesBoneIdx = -1;
        rightToesBoneIdx = -1;

        int[] roles = DataFlowBridge.dfHumanoidDetect(pmxPtr);
        if (roles != null) {
            if (roles.length > ROLE_LEFT_FOOT)       leftFootBoneIdx = roles[ROLE_LEFT_FOOT];
            if (roles.length > ROLE_RIGHT_FOOT)      rightFootBoneIdx = roles[ROLE_RIGHT_FOOT];
            if (roles.length > ROLE_LEFT_TOES)       leftToesBoneIdx = roles[ROLE_LEFT_TOES];
            if (roles.length > ROLE_RIGHT_TOES)      rightToesBoneIdx = roles[ROLE_RIGHT_TOES];
        }

        // Find IK target bones (names containing "ＩＫ" or "IK", not ending in "先")
        leftFootIkIdx = -1;
        rightFootIkIdx = -1;
        leftToeIkIdx = -1;
        rightToeIkIdx = -1;

        for (int i = 0; i < boneCount; i++) {
            String name = DataFlowBridge.dfPmxGetBoneName(pmxPtr, i);
            if (name == null) continue;
            boolean isIk = name.contains("ＩＫ") || name.contains("IK");
            boolean isTip = name.endsWith("先");
            if (!isIk || isTip) continue;

            boolean isToeIk = name.contains("つま先") || name.contains("つまさき");
            boolean isLeft = name.contains("左");

            if (isToeIk) {
                if (isLeft) { leftToeIkIdx = i; leftToeIkParent = parentIndices[i]; }
                else { rightToeIkIdx = i; rightToeIkParent = parentIndices[i]; }
            } else if (name.contains("足") || name.contains("脚")) {
                if (isLeft) { leftFootIkIdx = i; leftFootIkParent = parentIndices[i]; }
                else { rightFootIkIdx = i; rightFootIkParent = parentIndices[i]; }
            }
        }

        System.out.println("[FootIkBridge] FK sources: LFoot=" + leftFootBoneIdx
                + " RFoot=" + rightFootBoneIdx + " LToe=" + leftToesBoneIdx
                + " RToe=" + rightToesBoneIdx);
        System.out.println("[FootIkBridge] IK targets: LFootIK=" + leftFootIkIdx
                + " RFootIK=" + rightFootIkIdx + " LToeIK=" + leftToeIkIdx
                + " RToeIK=" + rightToeIkIdx);
    }

    @Override
    public void destroy() {
        if (ownedBonesPtr != 0) {
            DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = 0;
        }
        lastInputBones = 0;
    }
}
