package net.norterio.jaltalix.core.nodes;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Manages an animation state machine: loads VMD clips per layer,
 * converts humanoid world rotations to root-local ones,
 * and blends PMX pose sets via per-bone SLERP.
 * Pose data lives in native buffers; Java holds only
 * opaque long handles and scalar timing values.
 */
@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    @Out("ResidualPmxSkel")
    public Object outResidualPmxSkel = null;

    @Out("ResidualBoneMask")
    public Object outResidualBoneMask = null;

    private transient List<LayerState> layerStates;

    private final transient LayerState playerLayerState = new LayerState();

    private transient long outputBufPtr = 0;

    private transient long prevOutputBufPtr = 0;

    private transient long residualPmxBufPtr = 0;

    private transient long lastInputBonesPtr = 0;
    private transient long lastInputHumanoidPtr = 0;
    private transient float[] fkWorldRot;
    private transient float[] fkTposeRot;
    private transient int[] fkActive;
    private transient float[] fkPos;
    private transient int[] fkValid;
    private transient int pmxBoneCount;
    private transient float[] basePmxLocalRot;
    private transient float[] basePmxLocalPos;
    private transient float[] layerPmxLocalRot;
    private transient float[] layerPmxLocalPos;
    private transient float[] layerPmxWorldRot;
    private transient float[] layerPmxWorldPos;
    private transient float[] prevLayerPmxLocalRot;
    private transient float[] prevLayerPmxLocalPos;
    private transient float[] residualPmxLocalRot;
    private transient float[] residualPmxLocalPos;
    private transient float currentRootRotX;
    private transient float currentRootRotY;
    private transient float currentRootRotZ;
    private transient float currentRootRotW;
    private transient int[] provenancePmxParentIndices;
    private transient byte[] provenanceWorldRotState;

    private void ensureBuffers(long bonesPtr, long humanoidPtr) {
        boolean bonesChanged = bonesPtr != 0 && lastInputBonesPtr != bonesPtr;
        boolean humanoidChanged = humanoidPtr != 0 && lastInputHumanoidPtr != humanoidPtr;

        if (bonesChanged) {
            for (LayerState ls : layerStates) {
                if (ls.bonesPtr != 0) {
                    DataFlowBridge.dfBoneBufferDestroy(ls.bonesPtr);
                }
                ls.bonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
                if (ls.prevBonesPtr != 0) {
                    DataFlowBridge.dfBoneBufferDestroy(ls.prevBonesPtr);
                }
                ls.prevBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            }
            if (playerLayerState.bonesPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(playerLayerState.bonesPtr);
            }
            playerLayerState.bonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            if (playerLayerState.prevBonesPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(playerLayerState.prevBonesPtr);
            }
            playerLayerState.prevBonesPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            if (residualPmxBufPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(residualPmxBufPtr);
            }
            residualPmxBufPtr = DataFlowBridge.dfBoneBufferClone(bonesPtr);
            pmxBoneCount = DataFlowBridge.dfBoneBufferCount(bonesPtr);
            basePmxLocalRot = new float[pmxBoneCount * 4];
            basePmxLocalPos = new float[pmxBoneCount * 3];
            layerPmxLocalRot = new float[pmxBoneCount * 4];
            layerPmxLocalPos = new float[pmxBoneCount * 3];
            layerPmxWorldRot = new float[pmxBoneCount * 4];
            layerPmxWorldPos = new float[pmxBoneCount * 3];
            prevLayerPmxLocalRot = new float[pmxBoneCount * 4];
            prevLayerPmxLocalPos = new float[pmxBoneCount * 3];
            residualPmxLocalRot = new float[pmxBoneCount * 4];
            residualPmxLocalPos = new float[pmxBoneCount * 3];
            provenancePmxParentIndices = new int[pmxBoneCount];
            provenanceWorldRotState = new byte[pmxBoneCount];
            lastInputBonesPtr = bonesPtr;
        }

        if (humanoidChanged) {
            for (LayerState ls : layerStates) {
                if (ls.humanoidBufPtr != 0) {
                    DataFlowBridge.dfHumanoidBufferDestroy(ls.humanoidBufPtr);
                }
                ls.humanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
                if (ls.prevHumanoidBufPtr != 0) {
                    DataFlowBridge.dfHumanoidBufferDestroy(ls.prevHumanoidBufPtr);
                }
                ls.prevHumanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            }
            if (playerLayerState.humanoidBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.humanoidBufPtr);
            }
            playerLayerState.humanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            if (playerLayerState.prevHumanoidBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(playerLayerState.prevHumanoidBufPtr);
            }
            playerLayerState.prevHumanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            if (outputBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(outputBufPtr);
            }
            outputBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            if (prevOutputBufPtr != 0) {
                DataFlowBridge.dfHumanoidBufferDestroy(prevOutputBufPtr);
            }
            prevOutputBufPtr = DataFlowBridge.dfHumanoidBufferClone(humanoidPtr);
            lastInputHumanoidPtr = humanoidPtr;
        }
    }

    private void copyHumanoidBuffer(long targetPtr, long sourcePtr) {
        DataFlowBridge.dfHumanoidBufferClearActive(targetPtr);
        DataFlowBridge.dfHumanoidBufferGetRotations(sourcePtr, fkWorldRot, fkTposeRot, fkActive, 56);
        DataFlowBridge.dfHumanoidBufferGetPositions(sourcePtr, fkPos, fkValid, 56);
        for (int bi = 0; bi < 56; bi++) {
            if (fkActive[bi] == 0) {
                continue;
            }
            int ri = bi * 4;
            int pi = bi * 3;
            DataFlowBridge.dfHumanoidBufferSetTransform(targetPtr, bi,
                    fkWorldRot[ri], fkWorldRot[ri + 1], fkWorldRot[ri + 2], fkWorldRot[ri + 3],
                    fkPos[pi], fkPos[pi + 1], fkPos[pi + 2], 1);
        }
    }

    private void snapshotOverlayPose(LayerState ls) {
        if (ls == null || ls.config == null || !"overlay".equals(ls.config.blendMode)) {
            return;
        }
        if (ls.humanoidBufPtr == 0 || ls.prevHumanoidBufPtr == 0) {
            return;
        }
        if (!"fk".equals(ls.currentSource) && !(ls.inTransition && "fk".equals(ls.prevSource))) {
            return;
        }
        if (ls.bonesPtr != 0 && ls.prevBonesPtr != 0) {
            DataFlowBridge.dfBoneBufferCopyLocals(ls.prevBonesPtr, ls.bonesPtr);
        }
        copyHumanoidBufferWorldToLocal(ls.prevHumanoidBufPtr, ls.humanoidBufPtr);
        ls.prevSampledStateName = ls.currentState;
        ls.prevSampledVmdPath = ls.loadedVmdPath;
        ls.prevSampledLoop = ls.currentLoop;
        ls.prevSampledPriority = resolveStatePriority(ls);
        ls.prevSampledMorphs = ls.sampledMorphs != null ? List.copyOf(ls.sampledMorphs) : List.of();
        ls.prevSampledMorphFrame = ls.sampledMorphFrame;
    }

    private static int resolveMorphCount(long pmxPtr) {
        if (pmxPtr == 0) {
            return 0;
        }
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        return info != null && info.length > 3 ? info[3] : 0;
    }

    private void copyHumanoidBufferWorldToLocal(long targetPtr, long sourcePtr) {
        DataFlowBridge.dfHumanoidBufferClearActive(targetPtr);
        DataFlowBridge.dfHumanoidBufferGetRotations(sourcePtr, fkWorldRot, fkTposeRot, fkActive, 56);
        DataFlowBridge.dfHumanoidBufferGetPositions(sourcePtr, fkPos, fkValid, 56);
        convertHumanoidWorldToLocal(fkWorldRot, fkActive);
        for (int bi = 0; bi < 56; bi++) {
            if (fkActive[bi] == 0) {
                continue;
            }
            int ri = bi * 4;
            int pi = bi * 3;
            DataFlowBridge.dfHumanoidBufferSetTransform(targetPtr, bi,
                    fkWorldRot[ri], fkWorldRot[ri + 1], fkWorldRot[ri + 2], fkWorldRot[ri + 3],
                    fkPos[pi], fkPos[pi + 1], fkPos[pi + 2], 1);
        }
    }

    private void convertHumanoidWorldToLocal(float[] rot, int[] active) {
        float cx = -currentRootRotX;
        float cy = -currentRootRotY;
        float cz = -currentRootRotZ;
        float cw = currentRootRotW;

        for (int bi = 0; bi < 56; bi++) {
            if (active[bi] == 0) {
                continue;
            }
            int ri = bi * 4;
            quatMul(cx, cy, cz, cw, rot[ri], rot[ri + 1], rot[ri + 2], rot[ri + 3], rot, ri);
            normalizeQuat(rot, ri);
        }
    }

    /**
     * Build the PMX residual output: starts from the base PMX local pose and,
     * for each included layer in execution order, blends in the bones whose
     * local pose differs from the base. If nothing changed, the base skeleton
     * is published unchanged.
     */
    private void buildResidualPmxOutput(PmxSkelHandle basePmxSkel,
                                        long basePmxBonesPtr,
                                        long basePmxSkelPtr,
                                        boolean[] includeLayerResidual,
                                        float[] layerWeights,
                                        int[] layerExecutionOrder) {
        outResidualPmxSkel = basePmxSkel;
        outResidualBoneMask = null;
        if (basePmxSkel == null || !basePmxSkel.isValid() || residualPmxBufPtr == 0
                || basePmxBonesPtr == 0 || pmxBoneCount <= 0) {
            return;
        }
        if (includeLayerResidual == null || layerWeights == null) {
            return;
        }
        // 先把原模型的姿势存了
        DataFlowBridge.dfBoneBufferCopyLocals(residualPmxBufPtr, basePmxBonesPtr);
        DataFlowBridge.dfBoneBufferCopyLocalRotations(basePmxBonesPtr, basePmxLocalRot, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(basePmxBonesPtr, basePmxLocalPos, pmxBoneCount);
        System.arraycopy(basePmxLocalRot, 0, residualPmxLocalRot, 0, basePmxLocalRot.length);
        System.arraycopy(basePmxLocalPos, 0, residualPmxLocalPos, 0, basePmxLocalPos.length);

        // ── 遍历姿势 ────────────────────────────────────────────────
        boolean changed = false;
        int safeLayerCount = Math.min(layerStates.size(), Math.min(includeLayerResidual.length, layerWeights.length));
        int iterationCount = layerExecutionOrder != null
                ? Math.min(layerExecutionOrder.length, safeLayerCount)
                : safeLayerCount;
        for (int orderIndex = 0; orderIndex < iterationCount; orderIndex++) {
            int layerIndex = layerExecutionOrder != null ? layerExecutionOrder[orderIndex] : orderIndex;
            if (!includeLayerResidual[layerIndex]) {
                continue;
            }
            LayerState layer = layerStates.get(layerIndex);
            if (layer.bonesPtr == 0 || !loadResidualLayerPose(layer)) {
                continue;
            }
            changed |= blendResidualLayer(layerWeights[layerIndex]);
        }
        if (!changed) {
            return;
        }
        // 写回残差骨骼缓冲
        for (int boneIndex = 0; boneIndex < pmxBoneCount; boneIndex++) {
            int rotIndex = boneIndex * 4;
            int posIndex = boneIndex * 3;
            DataFlowBridge.dfBoneBufferSetLocalRotation(residualPmxBufPtr, boneIndex,
                    residualPmxLocalRot[rotIndex], residualPmxLocalRot[rotIndex + 1],
                    residualPmxLocalRot[rotIndex + 2], residualPmxLocalRot[rotIndex + 3]);
            DataFlowBridge.dfBoneBufferSetLocalPosition(residualPmxBufPtr, boneIndex,
                    residualPmxLocalPos[posIndex], residualPmxLocalPos[posIndex + 1], residualPmxLocalPos[posIndex + 2]);
        }
        DataFlowBridge.dfBonesComputeWorld(residualPmxBufPtr, basePmxSkelPtr);
        outResidualPmxSkel = new PmxSkelHandle(basePmxSkelPtr, residualPmxBufPtr);
    }

    private boolean blendResidualLayer(float layerWeight) {
        float clampedWeight = clamp01(layerWeight);
        if (clampedWeight <= 0.001f) {
            return false;
        }
        float residualWeight = 1f - clampedWeight;
        boolean changed = false;
        for (int boneIndex = 0; boneIndex < pmxBoneCount; boneIndex++) {
            int rotIndex = boneIndex * 4;
            int posIndex = boneIndex * 3;
            if (!hasResidualDelta(rotIndex, posIndex)) {
                continue;
            }
            slerp(residualPmxLocalRot[rotIndex], residualPmxLocalRot[rotIndex + 1],
                  residualPmxLocalRot[rotIndex + 2], residualPmxLocalRot[rotIndex + 3],
                  layerPmxLocalRot[rotIndex], layerPmxLocalRot[rotIndex + 1],
                  layerPmxLocalRot[rotIndex + 2], layerPmxLocalRot[rotIndex + 3],
                  clampedWeight, residualPmxLocalRot, rotIndex);
            residualPmxLocalPos[posIndex] = residualPmxLocalPos[posIndex] * residualWeight + layerPmxLocalPos[posIndex] * clampedWeight;
            residualPmxLocalPos[posIndex + 1] = residualPmxLocalPos[posIndex + 1] * residualWeight + layerPmxLocalPos[posIndex + 1] * clampedWeight;
            residualPmxLocalPos[posIndex + 2] = residualPmxLocalPos[posIndex + 2] * residualWeight + layerPmxLocalPos[posIndex + 2] * clampedWeight;
            changed = true;
        }
        return changed;
    }

    private boolean loadResidualLayerPose(LayerState layer) {
        if (layer == null || layer.bonesPtr == 0) {
            return false;
        }
        boolean hasCurrent = true;
        boolean hasPrev = false;
        float currentWeight = 1f;
        if (layer.config != null && "overlay".equals(layer.config.blendMode) && layer.prevBonesPtr != 0) {
            float alpha = computeLayerAlpha(layer);
            float currentUnit = "fk".equals(layer.currentSource) && layer.motionCtxPtr != 0
                    ? alpha * sourceFkFactor(layer.currentSource, layer.currentBlendWeight) : 0f;
            float prevUnit = 0f;
            if (layer.fadingOut) {
                if (currentUnit <= 0.001f && "fk".equals(layer.currentSource)) {
                    prevUnit = alpha * sourceFkFactor(layer.currentSource, layer.currentBlendWeight);
                }
            } else if (layer.inTransition && "fk".equals(layer.prevSource)) {
                prevUnit = (1f - alpha) * sourceFkFactor(layer.prevSource, layer.prevBlendWeight);
            }
            float total = clamp01(prevUnit + currentUnit);
            hasCurrent = currentUnit > 0.001f;
            hasPrev = prevUnit > 0.001f;
            currentWeight = hasCurrent && total > 0.001f ? clamp01(currentUnit / total) : 0f;
        }
        if (hasCurrent) {
            DataFlowBridge.dfBoneBufferCopyLocalRotations(layer.bonesPtr, layerPmxLocalRot, pmxBoneCount);
            DataFlowBridge.dfBoneBufferCopyLocalPositions(layer.bonesPtr, layerPmxLocalPos, pmxBoneCount);
        }
        if (!hasPrev) {
            return hasCurrent;
        }
        DataFlowBridge.dfBoneBufferCopyLocalRotations(layer.prevBonesPtr, prevLayerPmxLocalRot, pmxBoneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(layer.prevBonesPtr, prevLayerPmxLocalPos, pmxBoneCount);
        if (!hasCurrent) {
            System.arraycopy(prevLayerPmxLocalRot, 0, layerPmxLocalRot, 0, prevLayerPmxLocalRot.length);
            System.arraycopy(prevLayerPmxLocalPos, 0, layerPmxLocalPos, 0, prevLayerPmxLocalPos.length);
            return true;
        }
        for (int boneIndex = 0; boneIndex < pmxBoneCount; boneIndex++) {
            int rotIndex = boneIndex * 4;
            int posIndex = boneIndex * 3;
            slerp(prevLayerPmxLocalRot[rotIndex], prevLayerPmxLocalRot[rotIndex + 1],
                  prevLayerPmxLocalRot[rotIndex + 2], prevLayerPmxLocalRot[rotIndex + 3],
                  layerPmxLocalRot[rotIndex], layerPmxLocalRot[rotIndex + 1],
                  layerPmxLocalRot[rotIndex + 2], layerPmxLocalRot[rotIndex + 3],
                  currentWeight, layerPmxLocalRot, rotIndex);
            layerPmxLocalPos[posIndex] = prevLayerPmxLocalPos[posIndex] * (1f - currentWeight) + layerPmxLocalPos[posIndex] * currentWeight;
            layerPmxLocalPos[posIndex + 1] = prevLayerPmxLocalPos[posIndex + 1] * (1f - currentWeight) + layerPmxLocalPos[posIndex + 1] * currentWeight;
            layerPmxLocalPos[posIndex + 2] = prevLayerPmxLocalPos[posIndex + 2] * (1f - currentWeight) + layerPmxLocalPos[posIndex + 2] * currentWeight;
        }
        return true;
    }

    private boolean hasResidualDelta(int rotIndex, int posIndex) {
        float dot = basePmxLocalRot[rotIndex] * layerPmxLocalRot[rotIndex]
                + basePmxLocalRot[rotIndex + 1] * layerPmxLocalRot[rotIndex + 1]
                + basePmxLocalRot[rotIndex + 2] * layerPmxLocalRot[rotIndex + 2]
                + basePmxLocalRot[rotIndex + 3] * layerPmxLocalRot[rotIndex + 3];
        if (1f - Math.min(Math.abs(dot), 1f) > 0.0001f) {
            return true;
        }
        float dx = layerPmxLocalPos[posIndex] - basePmxLocalPos[posIndex];
        float dy = layerPmxLocalPos[posIndex + 1] - basePmxLocalPos[posIndex + 1];
        float dz = layerPmxLocalPos[posIndex + 2] - basePmxLocalPos[posIndex + 2];
        return dx * dx + dy * dy + dz * dz > 1e-8f;
    }

    private void loadLayerVmd(LayerState l, long pmxPtr, PmxSkelHandle pmxSkel, String vmdPath, boolean loop) {
        if (vmdPath != null && !vmdPath.equals(l.loadedVmdPath)) {
            destroyLayerVmd(l);
            if (pmxSkel == null || !pmxSkel.isValid() || pmxPtr == 0) {
                return;
            }

            long parsedPmxPtr = pmxSkel.getPmxPtr();

            l.vmdPtr = DataFlowBridge.dfVmdLoadFile(pmxPtr, vmdPath);
            if (l.vmdPtr != 0) {
                l.motionCtxPtr = DataFlowBridge.dfMotionCtxCreate(parsedPmxPtr, l.vmdPtr);
                if (l.motionCtxPtr != 0) {
                    l.totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(l.motionCtxPtr);
                    DataFlowBridge.dfMotionCtxSetLoop(l.motionCtxPtr, loop ? 1 : 0);
                    l.singleFramePoseHold = l.totalFrames <= 1;
                    l.loadedVmdPath = vmdPath;
                    l.finished = false;
                }
            }
            return;
        }

        // Same clip (or no path): restart the already loaded motion
        if (l.motionCtxPtr != 0) {
            DataFlowBridge.dfMotionCtxSetFrame(l.motionCtxPtr, 0.0f);
            DataFlowBridge.dfMotionCtxSetLoop(l.motionCtxPtr, loop ? 1 : 0);
            l.singleFramePoseHold = l.totalFrames <= 1;
            l.finished = false;
        }
    }

    private int[] buildLayerExecutionOrder() {
        Integer[] indices = new Integer[layerStates.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        Arrays.sort(indices, Comparator.comparingInt(this::resolveLayerExecutionPriority)
                .thenComparingInt(Integer::intValue));
        int[] order = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            order[i] = indices[i];
        }
        return order;
    }

    private int resolveLayerExecutionPriority(int layerIndex) {
        if (layerIndex < 0 || layerIndex >= layerStates.size()) {
            return Integer.MIN_VALUE;
        }
        LayerState layer = layerStates.get(layerIndex);
        if (layer == null || layer.config == null || layer.currentState == null || layer.currentState.isBlank()) {
            return Integer.MIN_VALUE;
        }
        StateEntry entry = layer.config.states.get(layer.currentState);
        return entry != null ? entry.priority : Integer.MIN_VALUE;
    }

    private void destroyLayerVmd(LayerState l) {
        if (l.motionCtxPtr != 0) {
            DataFlowBridge.dfMotionCtxDestroy(l.motionCtxPtr);
            l.motionCtxPtr = 0;
        }
        if (l.vmdPtr != 0) {
            DataFlowBridge.dfVmdDestroy(l.vmdPtr);
            l.vmdPtr = 0;
        }
        l.loadedVmdPath = null;
        l.totalFrames = 0;
        l.singleFramePoseHold = false;
        l.finished = false;
    }

    /** Reloads the VMD cache of every layer and of the player layer; returns how many were reloaded. */
    public int reloadAllLayerVmdCaches(long pmxPtr, PmxSkelHandle pmxSkel) {
        int reloaded = 0;
        if (layerStates != null) {
            for (LayerState layer : layerStates) {
                if (reloadLayerVmdCache(layer, pmxPtr, pmxSkel)) {
                    reloaded++;
                }
            }
        }
        if (reloadLayerVmdCache(playerLayerState, pmxPtr, pmxSkel)) {
            reloaded++;
        }
        return reloaded;
    }

}
