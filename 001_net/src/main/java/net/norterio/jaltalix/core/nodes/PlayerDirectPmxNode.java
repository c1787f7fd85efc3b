/*
 * Chooses one skeleton each frame and publishes it downstream: the direct-driven skeleton when
 * player or sleep direct mode is active and its handle is usable, otherwise the base skeleton.
 * When a working copy is needed, execute calls ensureWorkspace to keep a node-owned bone buffer
 * cloned from the selected bones. It then copies the selected local pose into that buffer and can
 * turn one yaw bone by the BodyYaw input. The yaw bone index and scratch arrays are cached per
 * model pointer, while the owned buffer is recloned whenever the source bone pointer changes.
 */
package net.norterio.jaltalix.core.nodes;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import jaltalix.ModelConfig;

import net.norterio.jaltalix.core.playback.VmdPlayerRuntime;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@NodeInfo(name = "Player Direct PMX", category = "Model")
public class PlayerDirectPmxNode extends Node {

    /**
     * Bone name checked first when locating the yaw bone; the first bone with this name ends the
     * search.
     */
    private static final String PRIMARY_YAW_BONE_NAME = "\u5168\u3066\u306e\u89aa";
    /**
     * Used only when no bone has the primary name; among bones with this name, the lowest index
     * wins.
     */
    private static final String FALLBACK_YAW_BONE_NAME = "\u30bb\u30f3\u30bf\u30fc";

    @In("BasePmxSkel")
    public Object inBasePmxSkel = null;
    @In("DirectPmxSkel")
    public Object inDirectPmxSkel = null;
    @In("BodyYaw")
    public Object inBodyYaw = null;
    @Out("PmxSkel")
    public Object outPmxSkel = null;

    private transient long cachedPmxPtr = 0L;
    /**
     * Node-owned clone that receives the modified locals; it is destroyed and recloned whenever
     * the selected bone pointer changes.
     */
    private transient long ownedBonesPtr = 0L;
    private transient long lastDirectBonesPtr = 0L;
    /**
     * -1 means neither name was found, which disables the yaw step entirely.
     */
    private transient int yawBoneIndex = -1;
    /**
     * Flat x,y,z,w values per bone, sized boneCount*4 only when the model pointer changes.
     */
    private transient float[] localRotScratch = new float[0];
    private transient float[] localPosScratch = new float[0];
    private transient int boneCount = 0;

    @Override
    public void execute(FrameContext context) {
        // The context flag takes priority; the playback runtime snapshot is read only when the
        // flag is not true.
        boolean playerDirect = Boolean.TRUE.equals(context.get("csm.playerActive"));
        if (!playerDirect) {
            VmdPlayerRuntime.Snapshot snapshot = VmdPlayerRuntime.snapshot();
            playerDirect = snapshot.active();
        }

        boolean sleepDirect = Boolean.TRUE.equals(context.get("csm.sleepDirectActive"));
        boolean useDirect = playerDirect || sleepDirect;
        PmxSkelHandle selected = null;
        boolean selectedDirectPath = false;

        Object directObj = inDirectPmxSkel;
        // The direct skeleton is used only when a direct mode is active and its handle is valid
        // with a nonzero bone pointer; otherwise the base handle is tried under the same checks.
        if (useDirect && directObj instanceof PmxSkelHandle directHandle && directHandle.isValid() && directHandle.getBonesPtr() != 0L) {
            selected = directHandle;
            selectedDirectPath = true;
        } else {
            Object baseObj = inBasePmxSkel;
            if (baseObj instanceof PmxSkelHandle baseHandle && baseHandle.isValid() && baseHandle.getBonesPtr() != 0L) {
                selected = baseHandle;
            }
        }

        if (selected == null) {
            // Neither handle qualified, so the raw input object passes through (base preferred,
            // even if invalid) and the workspace is not touched.
            outPmxSkel = inBasePmxSkel != null ? inBasePmxSkel : inDirectPmxSkel;
            return;
        }

        String flow = context != null ? context.get("csm.pipelineFlowProfile", "base") : "base";
        // The base skeleton is passed through untouched unless the flow profile is "base".
        boolean needsWorkspace = selectedDirectPath || "base".equals(ModelConfig.normalizePipelineFlow(flow));
        if (!needsWorkspace) {
            outPmxSkel = selected;
            return;
        }

        ensureWorkspace(selected.getPmxPtr(), selected.getBonesPtr());
        // Refreshing the locals every frame restarts from the selected pose, so the yaw is never
        // stacked on the previous frame's result.
        DataFlowBridge.dfBoneBufferCopyLocals(ownedBonesPtr, selected.getBonesPtr());
        if (boneCount > 0 && yawBoneIndex >= 0) {
            // A missing or non-numeric BodyYaw yields NaN, which skips the yaw step and leaves a
            // plain copy.
            float bodyYaw = numberInput(inBodyYaw, Float.NaN);
            if (!Float.isNaN(bodyYaw)) {
                // Reads from the selected buffer rather than the owned one, so the input's own
                // pose is the base for the yaw.
                DataFlowBridge.dfBoneBufferCopyLocalPositions(selected.getBonesPtr(), localPosScratch, boneCount);
                DataFlowBridge.dfBoneBufferCopyLocalRotations(selected.getBonesPtr(), localRotScratch, boneCount);
                // Flat offsets into the scratch arrays; for yaw bone 2 the position starts at 6
                // and the rotation starts at 8.
                int posOffset = yawBoneIndex * 3;
                int rotOffset = yawBoneIndex * 4;
                Vector3f localPos = new Vector3f(
                    localPosScratch[posOffset],
                    localPosScratch[posOffset + 1],
                    localPosScratch[posOffset + 2]);
                // Rotating the position and prepending the Y rotation turns the bone about the
                // vertical axis of its parent space, which carries its whole subtree; JOML takes
                // bodyYaw in radians.
                localPos.rotateY(bodyYaw);
                Quaternionf localRot = new Quaternionf()
                    .rotationY(bodyYaw)
                    .mul(new Quaternionf(
                        localRotScratch[rotOffset],
                        localRotScratch[rotOffset + 1],
                        localRotScratch[rotOffset + 2],
                        localRotScratch[rotOffset + 3]))
                    .normalize();
                DataFlowBridge.dfBoneBufferSetLocalRotation(ownedBonesPtr, yawBoneIndex, localRot.x, localRot.y, localRot.z, localRot.w);
                DataFlowBridge.dfBoneBufferSetLocalPosition(ownedBonesPtr, yawBoneIndex, localPos.x, localPos.y, localPos.z);
            }
        }
        // Emits a handle on the owned buffer, so the selected input buffer itself is left
        // unchanged.
        outPmxSkel = selected.withBones(ownedBonesPtr);
    }

    /**
     * Has two independent refresh steps: the clone follows the bone pointer, while the name lookup
     * and scratch sizing follow the model pointer.
     */
    private void ensureWorkspace(long pmxPtr, long directBonesPtr) {
        if (ownedBonesPtr == 0L || lastDirectBonesPtr != directBonesPtr) {
            if (ownedBonesPtr != 0L) {
                DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            }
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(directBonesPtr);
            lastDirectBonesPtr = directBonesPtr;
        }

        if (pmxPtr == cachedPmxPtr) {
            return;
        }

        cachedPmxPtr = pmxPtr;
        // A negative count clamps to zero, which leaves empty scratch arrays and no yaw bone.
        boneCount = Math.max(0, DataFlowBridge.dfBoneBufferCount(directBonesPtr));
        localRotScratch = boneCount > 0 ? new float[boneCount * 4] : new float[0];
        localPosScratch = boneCount > 0 ? new float[boneCount * 3] : new float[0];
        yawBoneIndex = -1;
        int fallbackIndex = -1;
        for (int i = 0; i < boneCount; i++) {
            String name = DataFlowBridge.dfPmxGetBoneName(pmxPtr, i);
            if (name == null) continue;
            if (PRIMARY_YAW_BONE_NAME.equals(name)) {
                yawBoneIndex = i;
                break;
            }
            if (fallbackIndex < 0 && FALLBACK_YAW_BONE_NAME.equals(name)) {
                fallbackIndex = i;
            }
        }
        if (yawBoneIndex < 0) {
            yawBoneIndex = fallbackIndex;
        }
    }

    /**
     * Any Number is accepted and narrowed to float; null and every other type return the fallback.
     */
    private static float numberInput(Object value, float fallback) {
        if (value instanceof Number number) {
            return number.floatValue();
        }
        return fallback;
    }
}
