package com.zalbetro.ngengine.nodes.model;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;

/**
 * Loads a VMD motion file, evaluates it at the current animation time,
 * and outputs an updated PmxSkelHandle with an active motion context.
 *
 * ── OWNED BUFFERS ───────────────────────────────────────────────────────────────
 *
 *   The node clones the incoming bone buffer (and morph buffer, when a Mesh
 *   input is present) and owns the copies thereafter, re-cloning whenever the
 *   input pointer changes. Motion data is evaluated into these copies.
 *
 * Properties:
 *   motionPath    (VMD file)  — path to a .vmd motion file
 *   playbackSpeed (float)     — frame rate multiplier, default 1.0
 *   looping       (bool)      — whether to loop the motion, default true
 *   playing       (bool)      — pause/resume without losing the context
 */
@NodeInfo(name = "VMD Motion", category = "Animation")
public class VmdMotionNode extends Node {

    // ── Ports ────────────────────────────────────────────────────────────────────
    /** Upstream PmxSkel. */
    @In("PmxSkel")
    public Object inputSkel  = null;

    /** Upstream Mesh. */
    @In("Mesh")
    public Object inputMesh  = null;

    /** VMD motion file path. Accepts .vmd files. */
    @Param(value = "Motion", fileType = "vmd")
    public String motionPath    = "";

    /** Playback speed multiplier: 1.0 = original frame rate. */
    @Param(value = "Playback Speed", min = 0f, max = 10f)
    public float  playbackSpeed  = 1.0f;

    /** Whether the motion loops at the end. */
    @Param("Looping")
    public boolean looping       = true;

    /** Play / pause toggle (does not destroy the motion context). */
    @Param("Playing")
    public boolean playing       = true;

    /** Output PmxSkel carrying the motion context. */
    @Out("PmxSkel")
    public Object outputSkel = null;

    /** Mesh output (uses the owned morph buffer when an input Mesh exists). */
    @Out("Mesh")
    public Object outputMesh = null;

    /** Current animation frame (fractional). Read-only output for UI display. */
    @Out("Frame")
    public float  currentFrame = 0f;

    // ── Internal state ───────────────────────────────────────────────────────────
    private long    vmdPtr;          // loaded VMD (owned, freed on destroy)
    private long    motionCtxPtr;    // motion context (owned, freed on destroy)
    private long    boundPmxPtr;     // pmxPtr this context was built for
    private int     totalFrames;     // from dfMotionCtxGetTotalFrames
    private long    ownedBonesPtr;   // bone buffer we evaluate into
    private long    ownedMorphsPtr;  // morph buffer we evaluate into
    private long    lastInputBonesPtr;
    private long    lastInputMorphsPtr;

    @Override
    public void init(FrameContext ctx) {
        // A value of 0 means "nothing allocated" throughout execute, destroyMotion and destroy.
        vmdPtr            = 0L;
        motionCtxPtr      = 0L;
        boundPmxPtr       = 0L;
        ownedBonesPtr     = 0L;
        ownedMorphsPtr    = 0L;
        lastInputBonesPtr = 0L;
        lastInputMorphsPtr= 0L;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Without a valid skeleton both inputs pass through unchanged, and the owned buffers and
        // motion context are kept for when it returns.
        if (!(inputSkel instanceof PmxSkelHandle inSkel) || !inSkel.isValid()) {
            outputSkel = inputSkel;
            outputMesh = inputMesh;
            return;
        }

        long pmxPtr   = inSkel.getPmxPtr();
        long inBonesPtr = inSkel.getBonesPtr();
        long inMorphsPtr = 0L;
        MeshHandle inMesh = null;
        if (inputMesh instanceof MeshHandle mh && mh.isValid()) {
            inMorphsPtr = mh.getMorphsPtr();
            inMesh = mh;
        }

        // ── Allocate / rebind our owned bones buffer ──────────────────────────
        if (ownedBonesPtr == 0L || lastInputBonesPtr != inBonesPtr) {
            // The previous clone is freed before being replaced, so only one owned copy exists at
            // a time.
            if (ownedBonesPtr != 0L)
                DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr     = DataFlowBridge.dfBoneBufferClone(inBonesPtr);
            lastInputBonesPtr = inBonesPtr;
        }

        // ── Allocate / rebind our owned morphs buffer ─────────────────────────
        if (inMorphsPtr != 0L &&
            (ownedMorphsPtr == 0L || lastInputMorphsPtr != inMorphsPtr)) {
            if (ownedMorphsPtr != 0L)
                DataFlowBridge.dfMorphBufferDestroy(ownedMorphsPtr);
            ownedMorphsPtr     = DataFlowBridge.dfMorphBufferClone(inMorphsPtr);
            lastInputMorphsPtr = inMorphsPtr;
        }

        // ── Load motion file (when no context exists yet or the PMX changes) ─
        if (motionCtxPtr == 0L || boundPmxPtr != pmxPtr) {
            destroyMotion();
            if (motionPath != null && !motionPath.isBlank()) {
                vmdPtr = DataFlowBridge.dfVmdLoadFile(ctx.enginePtr, motionPath);
                if (vmdPtr != 0L) {
                    motionCtxPtr = DataFlowBridge.dfMotionCtxCreate(pmxPtr, vmdPtr);
                    if (motionCtxPtr != 0L) {
                        // The context is only marked as bound once creation succeeds. A failed
                        // create leaves a loaded vmdPtr, which the next destroyMotion call frees.
                        boundPmxPtr = pmxPtr;
                        totalFrames = DataFlowBridge.dfMotionCtxGetTotalFrames(motionCtxPtr);
                        DataFlowBridge.dfMotionCtxSetLoop(motionCtxPtr, looping ? 1 : 0);
                        System.out.println("[VmdMotionNode] Motion loaded: " + motionPath
                            + " (" + totalFrames + " frames)");
                    }
                }
            }
        }

        // ── Evaluate at current frame ─────────────────────────────────────────
        if (motionCtxPtr != 0L && ownedBonesPtr != 0L) {
            // This is reapplied every frame so that toggling Looping takes effect without
            // reloading the motion.
            DataFlowBridge.dfMotionCtxSetLoop(motionCtxPtr, looping ? 1 : 0);
            // While paused the step stays 0, so evaluation still runs after the reset and holds
            // the pose at the current frame.
            float frameDt = 0f;
            if (playing) {
                // Example: dt = 1/60 s gives 0.5 VMD frames, and Playback Speed 2.0 turns that
                // into 1 frame per tick.
                float fps = ctx.dt * 30f;  // VMD timeline runs at 30 frames per second
                frameDt = fps * playbackSpeed;
            }
            // Reset bones before each evaluation to avoid accumulating transforms
            DataFlowBridge.dfBonesReset(ownedBonesPtr, pmxPtr);
            // This is 0 when no Mesh has ever been connected. Once a morph buffer has been cloned,
            // it keeps receiving morphs even after the Mesh input goes away.
            long morphsForEval = (ownedMorphsPtr != 0L) ? ownedMorphsPtr : inMorphsPtr;
            DataFlowBridge.dfMotionEvaluate(
                motionCtxPtr,
                frameDt,
                ownedBonesPtr,
                morphsForEval
            );
            currentFrame = DataFlowBridge.dfMotionCtxGetFrame(motionCtxPtr);
        }

        // ── Emit output with motionCtxPtr for downstream nodes ───────────────
        outputSkel = new PmxSkelHandle(pmxPtr, ownedBonesPtr, motionCtxPtr, false);
        // A new Mesh is emitted only when a cloned morph buffer exists. It shares the input vertex
        // buffer and substitutes the owned morphs.
        if (inMesh != null && ownedMorphsPtr != 0L) {
            outputMesh = new MeshHandle(
                pmxPtr,
                inMesh.getVertsPtr(),
                ownedMorphsPtr,
                inMesh.getVertexCount(),
                inMesh.getIndexCount(),
                inMesh.getMaterialCount(),
                inMesh.getTextureCount(),
                inMesh.getModelPath()
            );
        } else {
            outputMesh = inputMesh;
        }
    }

    /**
     * The context is freed before the VMD it was created from, which is the reverse of creation
     * order.
     */
    private void destroyMotion() {
        if (motionCtxPtr != 0L) {
            DataFlowBridge.dfMotionCtxDestroy(motionCtxPtr);
            motionCtxPtr = 0L;
        }
        if (vmdPtr != 0L) {
            DataFlowBridge.dfVmdDestroy(vmdPtr);
            vmdPtr = 0L;
        }
        boundPmxPtr = 0L;
    }

    @Override
    public void destroy() {
        destroyMotion();
        // Each pointer is zeroed after it is freed, so calling destroy again frees nothing twice.
        if (ownedBonesPtr != 0L) {
            DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = 0L;
        }
        if (ownedMorphsPtr != 0L) {
            DataFlowBridge.dfMorphBufferDestroy(ownedMorphsPtr);
            ownedMorphsPtr = 0L;
        }
    }
}
