/*
 * Graph node that applies morphs and then runs grants, IK and world-transform passes on its own
 * copy of the input bones. It outputs a new skeleton handle over that copy and passes the mesh
 * through unchanged. The copy is cloned once for each distinct input bone buffer and refreshed
 * every frame by copying the locals. A second native morph buffer keeps the last seen weights, so
 * vertex morphs are reapplied only on the first frame or when the weights change. Invalid skeleton
 * input is forwarded as is.
 */
package com.zalbetro.ngengine.nodes.model;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

/**
 * 赋权 + IK 运动学节点。
 * 优化: 变形器克隆(仅输入变化时) + 首次顶点变形 + 权重变化检测。
 */
@NodeInfo(name = "Animation Update", category = "Model")
public class ModelUpdateNode extends Node {

    @In("PmxSkel") public Object inputSkel = null;
    @In("Mesh") public Object inputMesh = null;

    @Param("Morphs") public boolean enableMorphs = true;
    @Param("Grants") public boolean enableGrants = true;
    @Param("IK") public boolean enableIk = true;

    @Out("PmxSkel") public Object outputSkel = null;
    @Out("Mesh") public Object outputMesh = null;

    /**
     * Bone buffer owned by this node; lastInputBonesPtr records which input it was cloned from, so
     * a different input pointer triggers a new clone.
     */
    private long ownedBonesPtr;
    private long lastInputBonesPtr;

    /**
     * Snapshot of the last seen morph weights, compared each frame with the input to detect
     * changes.
     */
    private long cachedMorphWeightsPtr;
    private long lastInputMorphsPtr;
    private boolean vertexMorphsInitialized;
    /**
     * Whether the last seen weights had any non-zero value; bone morphs are applied only while
     * this is true.
     */
    private boolean lastMorphWeightsNonZero;

    @Override
    public void init(FrameContext ctx) {
        // Only resets the tracking fields; owned buffers are freed in destroy, not here.
        ownedBonesPtr = 0;
        lastInputBonesPtr = 0;
        cachedMorphWeightsPtr = 0;
        lastInputMorphsPtr = 0;
        vertexMorphsInitialized = false;
        lastMorphWeightsNonZero = false;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Without a valid skeleton, both inputs pass straight through and no native work is done.
        if (!(inputSkel instanceof PmxSkelHandle skel) || !skel.isValid()) {
            outputSkel = inputSkel;
            outputMesh = inputMesh;
            return;
        }

        long pmx = skel.getPmxPtr();
        long inputBones = skel.getBonesPtr();
        long motionCtx = skel.getMotionCtxPtr();
        // When upstream already ran the full update, only world transforms are recomputed below.
        boolean fullUpdateAppliedUpstream = skel.isFullUpdateApplied();

        // 1. 骨骼缓冲仅在首次或输入缓冲变化时克隆
        if (ownedBonesPtr == 0 || lastInputBonesPtr != inputBones) {
            if (ownedBonesPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            }
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(inputBones);
            lastInputBonesPtr = inputBones;
        }

        // 2. 复制局部变换 (每帧)
        DataFlowBridge.dfBoneBufferCopyLocals(ownedBonesPtr, inputBones);

        // 3. 变形器顶点变形 — 仅在首次或权重变化时执行
        if (enableMorphs && inputMesh instanceof MeshHandle mh && mh.isValid()) {
            long inputMorphs = mh.getMorphsPtr();
            if (inputMorphs != 0) {
                // On the first frame after a reset, vertices are refreshed even if the weights
                // look unchanged.
                boolean forceVertexRefresh = !vertexMorphsInitialized;
                boolean morphWeightsChanged = forceVertexRefresh;

                // A new or different input morph buffer gets a fresh snapshot, which counts as a
                // change.
                if (cachedMorphWeightsPtr == 0 || lastInputMorphsPtr != inputMorphs) {
                    if (cachedMorphWeightsPtr != 0) {
                        DataFlowBridge.dfMorphBufferDestroy(cachedMorphWeightsPtr);
                    }
                    cachedMorphWeightsPtr = DataFlowBridge.dfMorphBufferClone(inputMorphs);
                    // If the clone fails, the input pointer is not recorded, so the next frame
                    // tries to clone again.
                    lastInputMorphsPtr = cachedMorphWeightsPtr != 0 ? inputMorphs : 0;
                    lastMorphWeightsNonZero = DataFlowBridge.dfMorphBufferHasNonZeroWeights(inputMorphs);
                    morphWeightsChanged = true;
                } else {
                    // Otherwise the weights are compared with the snapshot, and the snapshot and
                    // non-zero flag are updated only when they differ.
                    morphWeightsChanged = forceVertexRefresh
                            || !DataFlowBridge.dfMorphBufferWeightsEqual(cachedMorphWeightsPtr, inputMorphs);
                    if (morphWeightsChanged) {
                        DataFlowBridge.dfMorphBufferCopyWeights(cachedMorphWeightsPtr, inputMorphs);
                        lastMorphWeightsNonZero = DataFlowBridge.dfMorphBufferHasNonZeroWeights(inputMorphs);
                    }
                }

                if (!vertexMorphsInitialized || morphWeightsChanged) {
                    // Writes morphed positions into the mesh's vertex buffer, so this runs only on
                    // the first frame or when the weights change.
                    DataFlowBridge.dfMorphsApply(pmx, inputMorphs, mh.getVertsPtr());
                    vertexMorphsInitialized = true;
                }

                // Runs every frame while any weight is non-zero, because the owned bones were just
                // overwritten with fresh locals.
                if (lastMorphWeightsNonZero) {
                    DataFlowBridge.dfApplyBoneMorphs(pmx, inputMorphs, ownedBonesPtr);
                }
            } else {
                // A mesh without morphs drops the snapshot and resets the flags, so morphs are set
                // up again if they return.
                if (cachedMorphWeightsPtr != 0) {
                    DataFlowBridge.dfMorphBufferDestroy(cachedMorphWeightsPtr);
                    cachedMorphWeightsPtr = 0;
                }
                lastInputMorphsPtr = 0;
                vertexMorphsInitialized = false;
                lastMorphWeightsNonZero = false;
            }
        } else {
            // With morphs disabled or no valid mesh, the flags reset so vertex morphs are
            // reapplied once both are available again.
            vertexMorphsInitialized = false;
            lastMorphWeightsNonZero = false;
        }

        // 4. 赋权 + IK + 世界变换
        boolean processedWithFullUpdate = fullUpdateAppliedUpstream;
        if (fullUpdateAppliedUpstream) {
            DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmx);
        } else {
            // With both IK and grants on, one combined native call is used, taking the motion
            // context when it is present.
            if (enableIk && enableGrants) {
                if (motionCtx != 0) {
                    DataFlowBridge.dfBonesFullUpdateWithMotion(motionCtx, ownedBonesPtr, pmx);
                } else {
                    DataFlowBridge.dfBonesFullUpdate(ownedBonesPtr, pmx);
                }
                processedWithFullUpdate = true;
            } else {
                // Otherwise world transforms are computed both before and after the optional
                // steps, with IK running ahead of grants.
                DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmx);
                if (enableIk) {
                    if (motionCtx != 0) {
                        DataFlowBridge.dfBonesSolveIkWithMotion(motionCtx, ownedBonesPtr, pmx);
                    } else {
                        DataFlowBridge.dfBonesSolveIk(ownedBonesPtr, pmx);
                    }
                }
                if (enableGrants) {
                    DataFlowBridge.dfBonesApplyGrants(ownedBonesPtr, pmx);
                }
                DataFlowBridge.dfBonesComputeWorld(ownedBonesPtr, pmx);
            }
        }

        // A new handle is created every frame around the same owned buffer, carrying whether a
        // full update was applied.
        outputSkel = new PmxSkelHandle(pmx, ownedBonesPtr, motionCtx, processedWithFullUpdate);
        outputMesh = inputMesh;
    }

    @Override
    public void destroy() {
        // Frees only the two buffers this node created; input buffers are never freed here.
        if (ownedBonesPtr != 0) {
            DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = 0;
        }
        if (cachedMorphWeightsPtr != 0) {
            DataFlowBridge.dfMorphBufferDestroy(cachedMorphWeightsPtr);
            cachedMorphWeightsPtr = 0;
        }
        lastInputMorphsPtr = 0;
        vertexMorphsInitialized = false;
        lastMorphWeightsNonZero = false;
    }
}
