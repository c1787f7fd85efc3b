package com.zalbetro.ngengine.nodes.humanoid;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

/**
 * Loads a VMD (Vocaloid Motion Data) file bound to a PmxSkel source and
 * outputs the animated HumanoidSkel, the (optionally morphed) mesh, the
 * current frame and a finished flag.
 *
 * <p>The VMD animation is bound to a specific PmxSkel via the C++
 * {@code DfMotionCtx} layer.  This node creates an internal
 * {@code DfBoneBuffer} copy so the upstream PmxSkel is left untouched.</p>
 *
 * <h3>Workflow</h3>
 * <ul>
 *   <li>Input PmxSkel, HumanoidSkel and optional mesh morph state are cloned into internal buffers</li>
 *   <li>The working bone buffer is reset to bind-pose every frame while playing</li>
 *   <li>{@code DfMotionCtx.evaluate()} writes VMD keyframe poses into the working buffer</li>
 *   <li>{@code DfBoneBuffer.fullUpdate()} computes world transforms</li>
 *   <li>{@code DfBoneBuffer.extractHumanoid()} maps animated bones to canonical SoA</li>
 * </ul>
 */
@NodeInfo(name = "VMD Humanoid", category = "Animation")
public class VmdHumanoidNode extends Node {

    @In("PmxSkel")  public Object inPmxSkel = null;
    @In("HumanoidSkel") public Object inHumanoid = null;
    @In("Playing")   public Object inPlaying = null;
    @In("MotionPath") public Object inMotionPath = null;
    @In("Mesh")      public Object inMesh = null;

    @Param(value = "Motion", fileType = "vmd")
    public String motionPath = "";

    @Param(value = "Playback Speed", min = 0.0f, max = 10.0f)
    public float playbackSpeed = 1.0f;

    @Param("Looping")
    public boolean looping = true;

    @Param("Playing")
    public boolean paramPlaying = true;

    @Out("HumanoidSkel") public Object outHumanoid = null;
    @Out("Mesh")         public Object outMesh = null;
    @Out("Frame")        public float outFrame = 0.0f;
    @Out("Finished")     public boolean outFinished = false;

    private long vmdPtr     = 0;
    private long motionCtxPtr = 0;
    private long boundPmxPtr = 0; // PmxSkel bound to motion

    private int   totalFrames;
    private String loadedMotionPath;

    /** Internal working POSE bone buffer (owned clone). */
    private long ownedBonesPtr = 0;

    /** Optional morph clone so MorphAnim can be applied per execute(). */
    private long ownedMorphsPtr = 0;

    /** Internal working HumanoidBuffer (owned clone). */
    private long ownedHumanoidBufPtr = 0;

    private long lastInputBonesPtr = 0;
    private long lastInputMorphsPtr = 0;
    private long lastInputHumanoidBufPtr = 0;

    @Override
    public void init(FrameContext ctx) {
        vmdPtr = motionCtxPtr = boundPmxPtr = 0;
        ownedBonesPtr = ownedMorphsPtr = ownedHumanoidBufPtr = 0;
        lastInputBonesPtr = lastInputMorphsPtr = lastInputHumanoidBufPtr = 0;
        loadedMotionPath = null;
    }

    @Override
    public void execute(FrameContext ctx) {
        boolean currentlyPlaying = paramPlaying;
        if (inPlaying instanceof Boolean playingValue) {
            currentlyPlaying = playingValue;
        }

        // Resolve input motion path (Input overrides param)
        String effectivePath = motionPath;
        if (inMotionPath instanceof String motionPathValue && !motionPathValue.isBlank()) {
            effectivePath = motionPathValue;
        }

        PmxSkelHandle skel = inPmxSkel instanceof PmxSkelHandle pmxSkelIn ? pmxSkelIn : null;
        HumanoidSkelHandle hh = inHumanoid instanceof HumanoidSkelHandle humanoidIn ? humanoidIn : null;

        if (skel == null || !skel.isValid() || hh == null || !hh.isValid()) {
            outHumanoid = hh;
            outMesh = inMesh;
            outFinished = false;
            return;
        }

        long pmx = skel.getPmxPtr();
        long inputBones = skel.getBonesPtr();
        long inputHumanoidBuf = hh.getHumanoidBufPtr();
        long inputMorphs = 0;
        MeshHandle inputMh = null;
        if (inMesh instanceof MeshHandle meshIn && meshIn.isValid()) {
            inputMorphs = meshIn.getMorphsPtr();
            inputMh = meshIn;
        }

        // Clone the incoming POSE buffer only when the source pointer changes.
        if (ownedBonesPtr == 0 || lastInputBonesPtr != inputBones) {
            if (ownedBonesPtr != 0) DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(inputBones);
            lastInputBonesPtr = inputBones;
        }

        if (inputMorphs != 0 && (ownedMorphsPtr == 0 || lastInputMorphsPtr != inputMorphs)) {
            if (ownedMorphsPtr != 0) DataFlowBridge.dfMorphBufferDestroy(ownedMorphsPtr);
            ownedMorphsPtr = DataFlowBridge.dfMorphBufferClone(inputMorphs);
            lastInputMorphsPtr = inputMorphs;
        }

        if (ownedHumanoidBufPtr == 0 || lastInputHumanoidBufPtr != inputHumanoidBuf) {
            if (ownedHumanoidBufPtr != 0) DataFlowBridge.dfHumanoidBufferDestroy(ownedHumanoidBufPtr);
            ownedHumanoidBufPtr = DataFlowBridge.dfHumanoidBufferClone(inputHumanoidBuf);
            lastInputHumanoidBufPtr = inputHumanoidBuf;
        }

        // ── Load / reload VMD on path change ────────────────────────
        if (effectivePath != null && !effectivePath.isBlank() && !effectivePath.equals(loadedMotionPath)) {
            destroyMotion();
            vmdPtr = DataFlowBridge.dfVmdLoadFile(ctx.enginePtr, effectivePath);
            if (vmdPtr != 0) {
                // Bind the motion to the PMX model of the input PmxSkel.
                motionCtxPtr = DataFlowBridge.dfMotionCtxCreate(pmx, vmdPtr);
                if (motionCtxPtr != 0) {
                    boundPmxPtr = pmx;
                    totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(motionCtxPtr);
                    DataFlowBridge.dfMotionCtxSetLoop(motionCtxPtr, looping ? 1 : 0);
                    loadedMotionPath = effectivePath;
                    System.out.println("[VmdHumanoidNode] Motion loaded: " + effectivePath + " (" + totalFrames + " frames)");
                }
            }
        }

        // Re-create motion context if PmxSkel source changed
        if (motionCtxPtr != 0 && boundPmxPtr != pmx) {
            destroyMotion();
            if (loadedMotionPath != null && !loadedMotionPath.isBlank()) {
                vmdPtr = DataFlowBridge.dfVmdLoadFile(ctx.enginePtr, loadedMotionPath);
                if (vmdPtr != 0) {
                    motionCtxPtr = DataFlowBridge.dfMotionCtxCreate(pmx, vmdPtr);
                    if (motionCtxPtr != 0) {
                        boundPmxPtr = pmx;
                        totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(motionCtxPtr);
                        DataFlowBridge.dfMotionCtxSetLoop(motionCtxPtr, looping ? 1 : 0);
                    }
                }
            }
        }

        // ── Evaluate motion and extract ─────────────────────────────
        if (motionCtxPtr != 0 && currentlyPlaying) {
            DataFlowBridge.dfMotionCtxSetLoop(motionCtxPtr, looping ? 1 : 0);

            // Advance frame: dt * 30 to convert to VMD frames
            float frameDt = ctx.dt * 30.0f * playbackSpeed;

            DataFlowBridge.dfBonesReset(ownedBonesPtr, pmx);

            // Apply morph animation onto the cloned morph state when available.
            long morphsForEval = ownedMorphsPtr != 0 ? ownedMorphsPtr : inputMorphs;
            if (morphsForEval != 0) {
                DataFlowBridge.dfMotionEvaluate(motionCtxPtr, frameDt, ownedBonesPtr, morphsForEval);
            } else {
                DataFlowBridge.dfMotionEvaluate(motionCtxPtr, frameDt, ownedBonesPtr, 0);
            }

            outFrame = DataFlowBridge.dfMotionCtxGetFrame(motionCtxPtr);
            outFinished = !looping && outFrame >= totalFrames - 1;

            // Recompute world transforms from the working POSE buffer.
            DataFlowBridge.dfBonesFullUpdate(ownedBonesPtr, pmx);
            DataFlowBridge.dfBonesExtractHumanoid(ownedBonesPtr, pmx, ownedHumanoidBufPtr);

            // Output a handle on the working humanoid buffer.
            HumanoidSkelHandle out = new HumanoidSkelHandle(
                    ownedHumanoidBufPtr, hh.getBoneMapping(), pmx, ownedBonesPtr);
            // Preserve root orientation/position from input
            out.copyRootFrom(hh);
            // Preserve calibrated Hips Y if input has it
            if (!Float.isNaN(hh.getTposeHipsY())) {
                out.setTposeHipsY(hh.getTposeHipsY());
            }
            outHumanoid = out;
            if (inputMh != null && ownedMorphsPtr != 0) {
                MeshHandle outMh = new MeshHandle(
                                        pmx, inputMh.getVertsPtr(), ownedMorphsPtr,
                                        inputMh.getVertexCount(), inputMh.getIndexCount(),
                                        inputMh.getMaterialCount(), inputMh.getTextureCount(),
                                        inputMh.getModelPath());
                outMesh = outMh;
            } else {
                outMesh = inMesh;
            }
            return;
        }else {
            outHumanoid = hh;
            outMesh = inMesh;
            outFrame = 0.0f;
            outFinished = false;
            return;
        }
    }

    private void destroyMotion() {
        if (motionCtxPtr != 0) { DataFlowBridge.dfMotionCtxDestroy(motionCtxPtr); motionCtxPtr = 0; }
        if (vmdPtr != 0)       { DataFlowBridge.dfVmdDestroy(vmdPtr); vmdPtr = 0; }
        boundPmxPtr = 0;
    }

    @Override
    public void destroy() {
        destroyMotion();
        if (ownedBonesPtr != 0) { DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr); ownedBonesPtr = 0; }
        if (ownedMorphsPtr != 0) { DataFlowBridge.dfMorphBufferDestroy(ownedMorphsPtr); ownedMorphsPtr = 0; }
        if (ownedHumanoidBufPtr != 0) { DataFlowBridge.dfHumanoidBufferDestroy(ownedHumanoidBufPtr); ownedHumanoidBufPtr = 0; }
        loadedMotionPath = null;
    }
}
