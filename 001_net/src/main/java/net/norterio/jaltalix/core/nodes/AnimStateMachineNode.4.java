package net.norterio.jaltalix.core.nodes;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import jaltalix.AttachmentMotionClip;
import jaltalix.FrameBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Animation state machine node.
 *
 * N-layer state-machine backend: multiple layers stacked over a base pose.
 * Each layer carries its own motion context, VMD path and state info.
 */
@NodeInfo(name = "Anim State Machine", category = "Animation")
public class AnimStateMachineNode extends Node {

    public record MorphSample(int index, float weight) {}

    public record ExpressionRequest(
            String stateName,
            String vmdPath,
            boolean loop,
            int priority,
            String blendMode,
            float weight,
            float frame,
            boolean frameSynced,
            List<MorphSample> sampledMorphs
    ) {}

    @Out("ExprStack")
    public Object outExprStack = List.of();

    private transient List<LayerState> layerStates;

    private transient long outputBufPtr;
    private transient long prevOutputBufPtr;
    private transient long sharedMorphBufPtr;     // shared scratch used to sample per-layer morph output from dfMotionEvaluate
    private transient long morphBufBoundPmx;      // bound pmxPtr for shared morph buf
    private transient int morphCount;
    private transient float[] baseWorldRot, baseTposeRot, basePos;
    private transient int[] baseActive, baseValid;
    private transient float[] fkWorldRot, fkTposeRot, fkPos;
    private transient int[] fkActive, fkValid;
    private transient float[] prevWorldRot, prevTposeRot, prevPos;
    private transient int[] prevActive, prevValid;
    private transient float[] refWorldRot, refTposeRot, refPos;
    private transient int[] refActive, refValid;

    record PlayerOverrideRequest(boolean active, String vmdPath, boolean loop, float frame) {}

    /// Evaluate a VMD layer (FK cascade) and sample the internal morph buf.
    private boolean evaluateLayerVmd(LayerState ls, float deltaTime, long pmxPtr, long vmdPtr, PmxSkelHandle pmx) {
        if (!"fk".equals(ls.currentSource) && !("fk".equals(ls.prevSource) && ls.inTransition)) return false;
        if (ls.bonesPtr == 0 || pmxPtr == 0) return false;
        StateEntry entry = ls.config != null && ls.currentState != null ? ls.config.states.get(ls.currentState) : null;
        if (entry == null && !("fk".equals(ls.prevSource) && ls.inTransition)) return false;
        PlayerOverrideRequest playerOverride = null;
        if (isPlayerPlaybackEntry(entry)) {
            playerOverride = syncPlayerPlaybackLayer(ls, vmdPtr, pmx);
            if (playerOverride == null) return false;
        }
        if (ls.motionCtxPtr == 0) return false;
        float dtFrames = deltaTime * 30f;
        if (playerOverride != null || ls.singleFramePoseHold) {
            dtFrames = 0f;
        }

        if (sharedMorphBufPtr == 0 || morphBufBoundPmx != pmxPtr) {
            if (sharedMorphBufPtr != 0) DataFlowBridge.dfMorphBufferDestroy(sharedMorphBufPtr);
            sharedMorphBufPtr = DataFlowBridge.dfMorphBufferCreate(pmxPtr);
            morphBufBoundPmx = pmxPtr;
            morphCount = resolveMorphCount(pmxPtr);
        }

        DataFlowBridge.dfBonesReset(ls.bonesPtr, pmxPtr);
        DataFlowBridge.dfMotionCtxSetLoop(ls.motionCtxPtr, ls.currentLoop ? 1 : 0);
        if (playerOverride != null) {
            float targetFrame = Math.max(0f, playerOverride.frame());
            if (ls.totalFrames > 0) targetFrame = Math.min(targetFrame, ls.totalFrames - 1.0f);
            DataFlowBridge.dfMotionCtxSetFrame(ls.motionCtxPtr, targetFrame);
        } else if (ls.singleFramePoseHold) {
            // Keep the VMD frame at 0.
            DataFlowBridge.dfMotionCtxSetFrame(ls.motionCtxPtr, 0.0f);
        }
        DataFlowBridge.dfMotionEvaluate(ls.motionCtxPtr, dtFrames, ls.bonesPtr, sharedMorphBufPtr);

        captureLayerMorphSamples(ls);
        // Player playback runs the full update with motion; other VMD layers only recompute world transforms.
        if (playerOverride != null) {
            DataFlowBridge.dfBonesFullUpdateWithMotion(ls.motionCtxPtr, ls.bonesPtr, pmxPtr);
        } else {
            DataFlowBridge.dfBonesComputeWorld(ls.bonesPtr, pmxPtr);
        }
        if (playerOverride != null) {
            FrameBuffer.setDataFlowBones(
                    "AnimSM.vmdSampledRaw",
                    pmxPtr,
                    ls.bonesPtr,
                    ls.motionCtxPtr,
                    ls.vmdPtr,
                    DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr));
        }
        DataFlowBridge.dfBonesExtractHumanoid(ls.bonesPtr, pmxPtr, ls.humanoidBufPtr);
        return true;
    }

    private List<AttachmentMotionClip> collectAttachmentMotionClips(int[] layerIndices) {
        List<AttachmentMotionClip> clips = new ArrayList<>();
        if (layerStates != null && !layerStates.isEmpty()) {
            if (layerIndices != null && layerIndices.length > 0) {
                for (int index : layerIndices) {
                    appendAttachmentMotionClip(clips, index);
                }
            } else {
                for (int i = 0; i < layerStates.size(); i++) {
                    appendAttachmentMotionClip(clips, i);
                }
            }
        }
        appendAttachmentExpressionMotionClips(clips);
        return clips.isEmpty() ? List.of() : List.copyOf(clips);
    }

    private void appendAttachmentMotionClip(List<AttachmentMotionClip> clips, int layerIndex) {
        if (clips == null || layerIndex < 0 || layerIndex >= layerStates.size()) {
            return;
        }
        LayerState ls = layerStates.get(layerIndex);
        if (!shouldExportAttachmentMotion(ls)) {
            return;
        }
        float weight = resolveAttachmentMotionWeight(ls);
        if (weight <= 1.0e-4f) {
            return;
        }
        String stateName = ls.config != null && ls.config.name != null && !ls.config.name.isBlank()
                ? ls.config.name
                : "layer" + layerIndex;
        clips.add(new AttachmentMotionClip(
                stateName,
                ls.loadedVmdPath,
                DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr),
                ls.currentLoop,
                weight,
                clips.size(),
                true
        ));
    }

    private void appendAttachmentExpressionMotionClips(List<AttachmentMotionClip> clips) {
        if (clips == null || !(outExprStack instanceof List<?> exprStack) || exprStack.isEmpty()) {
            return;
        }
        for (Object item : exprStack) {
            if (!(item instanceof ExpressionRequest request)) {
                continue;
            }
            if (request.vmdPath() == null || request.vmdPath().isBlank()) {
                continue;
            }
            float weight = clamp01(request.weight());
            if (weight <= 1.0e-4f) {
                continue;
            }
            int matchingIndex = findAttachmentMotionClipByPath(clips, request.vmdPath());
            if (matchingIndex >= 0) {
                AttachmentMotionClip current = clips.get(matchingIndex);
                clips.set(matchingIndex, new AttachmentMotionClip(
                        current.stateName,
                        current.vmdPath,
                        current.frame,
                        current.loop,
                        current.weight,
                        current.order,
                        current.fromLayer
                ));
                continue;
            }
            clips.add(new AttachmentMotionClip(
                    request.stateName(),
                    request.vmdPath(),
                    request.frame(),
                    request.loop(),
                    weight,
                    clips.size(),
                    false
            ));
        }
    }

    private static int findAttachmentMotionClipByPath(List<AttachmentMotionClip> clips, String path) {
        if (clips == null || clips.isEmpty() || path == null || path.isBlank()) {
            return -1;
        }
        for (int i = 0; i < clips.size(); i++) {
            AttachmentMotionClip clip = clips.get(i);
            if (clip != null && path.equals(clip.vmdPath)) {
                return i;
            }
        }
        return -1;
    }

    private boolean shouldExportAttachmentMotion(LayerState ls) {
        if (ls == null || ls.motionCtxPtr == 0 || ls.loadedVmdPath == null || ls.loadedVmdPath.isBlank()) {
            return false;
        }
        if ("fk".equals(ls.currentSource)) {
            return ls.active || ls.inTransition || ls.fadingOut;
        }
        if (ls.inTransition && "fk".equals(ls.prevSource)) {
            return true;
        }
        return false;
    }

    private float resolveAttachmentMotionWeight(LayerState ls) {
        if (ls == null) {
            return 0.0f;
        }
        float layerAlpha = computeLayerAlpha(ls);
        float currentContribution = computeCrossfadeFkFactor(ls, layerAlpha);
        boolean overlayLayer = "overlay".equals(ls.config != null ? ls.config.blendMode : "");
        if (overlayLayer) {
            float overlayAlpha = computeOverlayContributionAlpha(ls, layerAlpha,
                    "fk".equals(ls.currentSource) || (ls.inTransition && "fk".equals(ls.prevSource)));
            return overlayAlpha;
        }
        return currentContribution;
    }

    private void captureLayerMorphSamples(LayerState ls) {
        if (ls == null || sharedMorphBufPtr == 0 || morphCount <= 0 || ls.motionCtxPtr == 0) {
            if (ls != null) {
                ls.sampledMorphs = List.of();
                ls.sampledMorphFrame = 0.0f;
            }
            return;
        }
        List<MorphSample> samples = new java.util.ArrayList<>();
        for (int i = 0; i < morphCount; i++) {
            float weight = DataFlowBridge.dfMorphBufferGetWeight(sharedMorphBufPtr, i);
            if (Math.abs(weight) <= 1.0e-4f) {
                continue;
            }
            samples.add(new MorphSample(i, weight));
        }
        ls.sampledMorphs = List.copyOf(samples);
        ls.sampledMorphFrame = DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr);
    }

    private boolean checkVmdFinished(LayerState ls) {
        if (ls != null && ls.config != null && ls.currentState != null) {
            StateEntry entry = ls.config.states.get(ls.currentState);
            if (isPlayerPlaybackEntry(entry)) return false;
        }
        if (ls.motionCtxPtr == 0 || ls.currentLoop || ls.singleFramePoseHold) return false;
        float frame = DataFlowBridge.dfMotionCtxGetFrame(ls.motionCtxPtr);
        return frame >= ls.totalFrames - 1;
    }

    // ── Layer application ──

    private void applyCrossfadeLayer(LayerState ls, long basePtr, float blend) {
        blendToOutput(basePtr, ls.humanoidBufPtr, blend, ls.config.boneMask);
    }

    private void applyOverlayLayer(LayerState ls, float blend, boolean currentIsFk) {
        DataFlowBridge.dfHumanoidBufferGetRotations(outputBufPtr, baseWorldRot, baseTposeRot, baseActive, 56);
        DataFlowBridge.dfHumanoidBufferGetPositions(outputBufPtr, basePos, baseValid, 56);

        boolean hasRefPose = prevOutputBufPtr != 0;
        if (hasRefPose) {
            DataFlowBridge.dfHumanoidBufferGetRotations(prevOutputBufPtr, refWorldRot, refTposeRot, refActive, 56);
            DataFlowBridge.dfHumanoidBufferGetPositions(prevOutputBufPtr, refPos, refValid, 56);
        } else {
            Arrays.fill(refActive, 0);
            Arrays.fill(refValid, 0);
        }

        float currentAlpha = currentIsFk ? blend * sourceFkFactor(ls.currentSource, ls.currentBlendWeight) : 0.0f;
        float previousAlpha = 0.0f;
        if (ls.fadingOut) {
            if (currentAlpha <= 0.001f && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.currentSource)) {
                previousAlpha = blend * sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
            }
        } else if (ls.inTransition && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.prevSource)) {
            previousAlpha = (1.0f - blend) * sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
        }

        float totalAlpha = clamp01(previousAlpha + currentAlpha);
        if (totalAlpha <= 0.001f) return;

        if (previousAlpha > 0.001f) {
            DataFlowBridge.dfHumanoidBufferGetRotations(ls.prevHumanoidBufPtr, prevWorldRot, prevTposeRot, prevActive, 56);
            DataFlowBridge.dfHumanoidBufferGetPositions(ls.prevHumanoidBufPtr, prevPos, prevValid, 56);
        } else {
            Arrays.fill(prevActive, 0);
            Arrays.fill(prevValid, 0);
        }

        if (currentAlpha > 0.001f) {
            DataFlowBridge.dfHumanoidBufferGetRotations(ls.humanoidBufPtr, fkWorldRot, fkTposeRot, fkActive, 56);
            DataFlowBridge.dfHumanoidBufferGetPositions(ls.humanoidBufPtr, fkPos, fkValid, 56);
            convertHumanoidWorldToLocal(fkWorldRot, fkActive);
        } else {
            Arrays.fill(fkActive, 0);
            Arrays.fill(fkValid, 0);
        }

        boolean[] mask = ls.config.boneMask;
        float baseWeight = 1.0f - totalAlpha;
        float fkShare = (currentAlpha > 0.001f && totalAlpha > 0.001f) ? clamp01(currentAlpha / totalAlpha) : 0.0f;

        for (int bone = 0; bone < 56; bone++) {
            if (mask != null && !mask[bone]) continue;

            int idx4 = bone << 2;
            int idx3 = bone * 3;

            boolean hasPrev = prevActive[bone] != 0;
            boolean hasFk = fkActive[bone] != 0;
            if (!hasPrev && !hasFk) continue;

            float layerRotW, layerRotX, layerRotY, layerRotZ;
            float layerPosX, layerPosY, layerPosZ;

            if (hasPrev && hasFk) {
                slerp(prevWorldRot[idx4], prevWorldRot[idx4 + 1], prevWorldRot[idx4 + 2], prevWorldRot[idx4 + 3],
                        fkWorldRot[idx4], fkWorldRot[idx4 + 1], fkWorldRot[idx4 + 2], fkWorldRot[idx4 + 3],
                        fkShare, prevWorldRot, idx4);
                layerRotW = prevWorldRot[idx4];
                layerRotX = prevWorldRot[idx4 + 1];
                layerRotY = prevWorldRot[idx4 + 2];
                layerRotZ = prevWorldRot[idx4 + 3];

                layerPosX = prevPos[idx3] * (1.0f - fkShare) + fkPos[idx3] * fkShare;
                layerPosY = prevPos[idx3 + 1] * (1.0f - fkShare) + fkPos[idx3 + 1] * fkShare;
                layerPosZ = prevPos[idx3 + 2] * (1.0f - fkShare) + fkPos[idx3 + 2] * fkShare;
            } else if (hasFk) {
                layerRotW = fkWorldRot[idx4];
                layerRotX = fkWorldRot[idx4 + 1];
                layerRotY = fkWorldRot[idx4 + 2];
                layerRotZ = fkWorldRot[idx4 + 3];
                layerPosX = fkPos[idx3];
                layerPosY = fkPos[idx3 + 1];
                layerPosZ = fkPos[idx3 + 2];
            } else {
                layerRotW = prevWorldRot[idx4];
                layerRotX = prevWorldRot[idx4 + 1];
                layerRotY = prevWorldRot[idx4 + 2];
                layerRotZ = prevWorldRot[idx4 + 3];
                layerPosX = prevPos[idx3];
                layerPosY = prevPos[idx3 + 1];
                layerPosZ = prevPos[idx3 + 2];
            }

            if (baseActive[bone] != 0) {
                float baseRotW = baseWorldRot[idx4];
                float baseRotX = baseWorldRot[idx4 + 1];
                float baseRotY = baseWorldRot[idx4 + 2];
                float baseRotZ = baseWorldRot[idx4 + 3];

                if (hasRefPose && refActive[bone] != 0) {
                    float refRotW = refWorldRot[idx4];
                    float refRotX = refWorldRot[idx4 + 1];
                    float refRotY = refWorldRot[idx4 + 2];
                    float refRotZ = refWorldRot[idx4 + 3];
                    if (quatDot(baseRotW, baseRotX, baseRotY, baseRotZ, refRotW, refRotX, refRotY, refRotZ) < 0.0f) {
                        baseRotW = -baseRotW;
                        baseRotX = -baseRotX;
                        baseRotY = -baseRotY;
                        baseRotZ = -baseRotZ;
                    }
                    if (quatDot(layerRotW, layerRotX, layerRotY, layerRotZ, refRotW, refRotX, refRotY, refRotZ) < 0.0f) {
                        layerRotW = -layerRotW;
                        layerRotX = -layerRotX;
                        layerRotY = -layerRotY;
                        layerRotZ = -layerRotZ;
                    }
                    slerpNoFlip(baseRotW, baseRotX, baseRotY, baseRotZ,
                            layerRotW, layerRotX, layerRotY, layerRotZ,
                            totalAlpha, baseWorldRot, idx4);
                } else {
                    slerp(baseRotW, baseRotX, baseRotY, baseRotZ,
                            layerRotW, layerRotX, layerRotY, layerRotZ,
                            totalAlpha, baseWorldRot, idx4);
                }
                float blendedPosX = basePos[idx3] * baseWeight + layerPosX * totalAlpha;
                float blendedPosY = basePos[idx3 + 1] * baseWeight + layerPosY * totalAlpha;
                float blendedPosZ = basePos[idx3 + 2] * baseWeight + layerPosZ * totalAlpha;

                DataFlowBridge.dfHumanoidBufferSetTransform(
                        outputBufPtr,
                        bone,
                        baseWorldRot[idx4], baseWorldRot[idx4 + 1], baseWorldRot[idx4 + 2], baseWorldRot[idx4 + 3],
                        blendedPosX, blendedPosY, blendedPosZ,
                        1);
            } else {
                DataFlowBridge.dfHumanoidBufferSetTransform(
                        outputBufPtr,
                        bone,
                        layerRotW, layerRotX, layerRotY, layerRotZ,
                        layerPosX, layerPosY, layerPosZ,
                        1);
            }
        }
    }

    // Returns the alpha that layer `ls` contributed to the overlay blend this frame.
    private float computeOverlayContributionAlpha(LayerState ls, float layerAlpha, boolean currentIsFk) {
        float currentAlpha = currentIsFk ? layerAlpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight) : 0.0f;
        if (ls.fadingOut) {
            if (currentAlpha > 0.001f) return currentAlpha;
            if (ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.currentSource)) {
                return layerAlpha * sourceFkFactor(ls.currentSource, ls.currentBlendWeight);
            }
            return 0f;
        }
        float previousAlpha = 0f;
        if (ls.inTransition && ls.prevHumanoidBufPtr != 0 && "fk".equals(ls.prevSource)) {
            previousAlpha = (1.0f - layerAlpha) * sourceFkFactor(ls.prevSource, ls.prevBlendWeight);
        }
        return clamp01(currentAlpha + previousAlpha);
    }

    // ── Blending ──

    private void blendToOutput(long aPtr, long bPtr, float blend, boolean[] mask) {
        DataFlowBridge.dfHumanoidBufferGetRotations(aPtr, baseWorldRot, baseTposeRot, baseActive, 56);
        DataFlowBridge.dfHumanoidBufferGetPositions(aPtr, basePos, baseValid, 56);
        DataFlowBridge.dfHumanoidBufferGetRotations(bPtr, fkWorldRot, fkTposeRot, fkActive, 56);
        DataFlowBridge.dfHumanoidBufferGetPositions(bPtr, fkPos, fkValid, 56);
        convertHumanoidWorldToLocal(fkWorldRot, fkActive);
        float inv = 1.0f - blend;
        for (int bone = 0; bone < 56; bone++) {
            if (mask != null && !mask[bone]) continue;
            boolean a = baseActive[bone] != 0;
            boolean b = fkActive[bone] != 0;
            if (!a && !b) continue;
            float rotW, rotX, rotY, rotZ;
            float posX, posY, posZ;
            int idx4 = bone << 2;
            int idx3 = bone * 3;
            if (a && b) {
                slerp(baseWorldRot[idx4], baseWorldRot[idx4 + 1], baseWorldRot[idx4 + 2], baseWorldRot[idx4 + 3],
                        fkWorldRot[idx4], fkWorldRot[idx4 + 1], fkWorldRot[idx4 + 2], fkWorldRot[idx4 + 3],
                        blend, baseWorldRot, idx4);
                rotW = baseWorldRot[idx4];
                rotX = baseWorldRot[idx4 + 1];
                rotY = baseWorldRot[idx4 + 2];
                rotZ = baseWorldRot[idx4 + 3];
                posX = basePos[idx3] * inv + fkPos[idx3] * blend;
                posY = basePos[idx3 + 1] * inv + fkPos[idx3 + 1] * blend;
                posZ = basePos[idx3 + 2] * inv + fkPos[idx3 + 2] * blend;
            } else if (b) {
                rotW = fkWorldRot[idx4];
                rotX = fkWorldRot[idx4 + 1];
                rotY = fkWorldRot[idx4 + 2];
                rotZ = fkWorldRot[idx4 + 3];
                posX = fkPos[idx3];
                posY = fkPos[idx3 + 1];
                posZ = fkPos[idx3 + 2];
            } else {
                rotW = baseWorldRot[idx4];
                rotX = baseWorldRot[idx4 + 1];
                rotY = baseWorldRot[idx4 + 2];
                rotZ = baseWorldRot[idx4 + 3];
                posX = basePos[idx3];
                posY = basePos[idx3 + 1];
                posZ = basePos[idx3 + 2];
            }
            DataFlowBridge.dfHumanoidBufferSetTransform(
                    outputBufPtr,
                    bone,
                    rotW, rotX, rotY, rotZ,
                    posX, posY, posZ,
                    1);
        }
    }
}
