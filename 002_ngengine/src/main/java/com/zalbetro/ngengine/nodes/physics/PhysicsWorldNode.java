/*
 * Advances up to two native physics simulations each graph frame and passes the physics handles it
 * receives through to its outputs. execute keeps only valid RigidBody and Ragdoll handles and uses
 * tickMode to choose which worlds run. It creates a cloth context bound to the rigid body's model
 * pointer only when needed, then steps the ragdoll world first and the cloth world second. Before
 * each cloth step it copies entity position, velocity and acceleration from the FrameContext into
 * the native context and derives a fix threshold that grows with motion; snapshot records are
 * taken around every native stage. The inspector edits this node's fields, mirrors each change
 * onto the matching node in the live graph, and pushes new config into the live native contexts at
 * once.
 */
package com.zalbetro.ngengine.nodes.physics;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.type.ImFloat;
import imgui.type.ImInt;

import java.util.function.Consumer;

/**
 * Physics World: Manages simulation contexts for character physics.
 * Three modes:
 *   RB Only      — cloth world only
 *   Ragdoll Only — ragdoll world only
 *   Dual         — both simultaneously
 *
 * Inputs:  RigidBody, Ragdoll, SceneBoxes
 * Outputs: RigidBody, Ragdoll (passthrough)
 */
@NodeInfo(name = "Physics World", category = "Physics")
public class PhysicsWorldNode extends Node implements CustomInspectable {

    // ── Mode constants ────────────────────────────────────────────────────────

    public static final int MODE_RB_ONLY      = 0;
    /**
     * Values of tickMode. The cloth world runs for 0 and 2 and the ragdoll world for 1 and 2; any
     * other value runs neither.
     */
    public static final int MODE_RAGDOLL_ONLY = 1;
    public static final int MODE_DUAL         = 2;

    /** Bits passed to the native physics debug flags. */
    private static final int DF_PHYSICS_DEBUG_DISABLE_TRANSPORT_FRAME = 1 << 0;
    /**
     * Exactly one of these two bits is sent per frame: bit 0 when the context asks to disable the
     * transport frame, and bit 4 otherwise.
     */
    private static final int DF_PHYSICS_DEBUG_PARTIAL_TRANSPORT_SHIFT = 1 << 4;
    /**
     * Shift scale sent to the cloth context only on frames where the transport frame stays
     * enabled.
     */
    private static final float CLOTH_PARTIAL_TRANSPORT_SHIFT_SCALE = 0.8f;
    /**
     * Multiplier on the dynamic fix threshold, applied in the same case, so a threshold of 1.0 is
     * sent as 1.25.
     */
    private static final float CLOTH_PARTIAL_TRANSPORT_FIX_THRESHOLD_SCALE = 1.25f;

    /**
     * FrameContext keys read on each cloth step. The vector keys count only when they hold a float
     * array with at least three entries; see getVec3.
     */
    private static final String CTX_PHYSICS_ENTITY_POS  = "physicsEntityPos";
    private static final String CTX_PHYSICS_ENTITY_VEL  = "physicsEntityVel";
    private static final String CTX_PHYSICS_ENTITY_ACCEL = "physicsEntityAccel";
    private static final String CTX_PHYSICS_ENTITY_TARGET_POS = "physicsEntityTargetPos";
    /**
     * Read as a Boolean. Any value other than Boolean.TRUE, including no value at all, leaves the
     * transport frame enabled.
     */
    private static final String CTX_PHYSICS_DISABLE_TRANSPORT = "physicsDisableTransportFrame";

    // ── Unified ports ─────────────────────────────────────────────────────────

    @In("RigidBody")
    public Object inputRigidBody = null;

    /**
     * Used only when it is a RagdollHandle whose isValid() is true; otherwise the Ragdoll output
     * becomes null while the node is enabled.
     */
    @In("Ragdoll")
    public Object inputRagdoll = null;

    /** SceneBoxData from Terrain Scanner. Applied to ragdoll world on change. */
    @In("SceneBoxes")
    public Object inputSceneBoxes = null;

    // ── Tick mode ─────────────────────────────────────────────────────────────

    @Param("Enable")
    public boolean enable = true;

    /**
     * Index into the choices list, matching the MODE_ constants. It is read on every execute, so a
     * change takes effect on the next frame.
     */
    @Param(value = "Tick Mode", choices = {"RB Only", "Ragdoll Only", "Dual"})
    public int tickMode = MODE_RB_ONLY;

    // ── Cloth World Config ────────────────────────────────────────────────────

    @Param(value = "Fix Threshold", min = 0.0f, max = 20.0f)
    public float fixThreshold = 1f;

    /**
     * Solver iterations, fixed timestep and gravity reach the cloth context only through
     * buildConfig. That happens when the context is created or when the inspector edits one of
     * them, not on every frame.
     */
    @Param(value = "Solver Iter", min = 1, max = 100)
    public int solverIterations = 20;

    @Param(value = "Fixed Timestep", min = 0.001f, max = 0.1f)
    public float fixedTimestep = 1f / 60f;

    /**
     * Also sent as the cloth world's Y acceleration on frames where physicsMode is 0.
     */
    @Param(value = "Gravity Y", min = -200f, max = 0f)
    public float gravityY = -9.81f;

    @Param("Use Spring Input")
    public boolean useSpringPhysicsInput = true;

    // ── Ragdoll World Config ──────────────────────────────────────────────────

    @Param(value = "Rag Solver Iter", min = 1, max = 100)
    public int ragSolverIter = 20;

    /**
     * The seven ragdoll values are packed in the same order in stepRagdoll and in the inspector:
     * gravity, iterations, timestep, substeps, ground Y, friction, ground flag.
     */
    @Param(value = "Rag Max Substeps", min = 1, max = 10000)
    public int ragMaxSubsteps = 1000;

    @Param(value = "Rag Timestep", min = 0.0001f, max = 0.05f)
    public float ragTimestep = 1f / 240f;

    @Param(value = "Rag Gravity Y", min = -200f, max = 0f)
    public float ragGravityY = -9.81f;

    @Param("Rag Ground Enabled")
    public boolean ragGroundEnabled = true;

    /**
     * Ground Y and friction are sent even while the ground is disabled; only the inspector hides
     * their sliders.
     */
    @Param(value = "Rag Ground Y", min = -100f, max = 100f)
    public float ragGroundY = -1f;

    @Param(value = "Rag Ground Friction", min = 0f, max = 2f)
    public float ragGroundFriction = 0.8f;

    // ── Outputs ───────────────────────────────────────────────────────────────

    @Out("RigidBody")
    public Object outputRigidBody = null;

    /**
     * Holds the filtered handle, or null when the input was not a valid handle.
     */
    @Out("Ragdoll")
    public Object outputRagdoll = null;

    // ── Internal ──────────────────────────────────────────────────────────────

    /** Cloth world context. */
    long clothWorldPtr = 0;
    /**
     * Model pointer the cloth context was created for. When the incoming handle carries a
     * different pointer, the context is destroyed and rebuilt.
     */
    private long boundClothPmx = 0;

    /** Internal fallback ragdoll body (when no external Ragdoll input). */
    long fallbackBodyPtr = 0;
    /**
     * Model pointer the fallback body was built from; a change rebuilds the body.
     */
    private long boundFallbackPmx = 0;
    /**
     * Compared by reference, not by content, so passing a new array with equal values still
     * rebuilds the fallback body.
     */
    private float[] boundFallbackConfig = null;

    /** Last loaded scene boxes version (avoid reload on same data). */
    private int loadedSceneVersion = -1;

    /** Ragdoll ctx that the last loaded scene boxes were applied to. */
    private long loadedSceneCtx = 0;

    /** Last active ragdoll ctx we configured (avoid per-frame full reconfig). */
    private long lastConfiguredRagCtx = 0;

    /**
     * Static flags. The first UnsatisfiedLinkError from a snapshot entry point turns that capture
     * off for every node instance for the rest of the process.
     */
    private static boolean snapshotSupported = true;
    private static boolean snapshotPmxCaptureSupported = true;
    private static boolean snapshotHumanoidCaptureSupported = true;
    /**
     * Shared zero vector used in place of absent vectors in snapshots. It is handed out by
     * reference, so nothing may write to it.
     */
    private static final float[] SNAPSHOT_ZERO3 = new float[] { 0f, 0f, 0f };
    /**
     * Per-instance scratch buffers reused on every call. snapshotWorldAccel is zeroed at the start
     * of each cloth step, before the new acceleration is filled in.
     */
    private final float[] snapshotExtras = new float[4];
    private final float[] snapshotWorldAccel = new float[3];

    // ── Execute ───────────────────────────────────────────────────────────────

    @Override
    public void execute(FrameContext ctx) {
        // When disabled, the raw inputs pass through unchanged, invalid ones included, and no
        // native world is created or stepped.
        if (!enable) {
            outputRigidBody = inputRigidBody;
            outputRagdoll   = inputRagdoll;
            return;
        }

        // Resolve inputs
        RigidBodyHandle rbHandle = (inputRigidBody instanceof RigidBodyHandle rh && rh.isValid()) ? rh : null;
        // The pattern variable yields a handle only when the input has the right type and reports
        // itself valid; otherwise the result is null.
        RagdollHandle ragHandle  = (inputRagdoll instanceof RagdollHandle rh && rh.isValid()) ? rh : null;

        // Example: tickMode 2 sets both flags. tickMode 1 skips cloth entirely, and an existing
        // cloth context stays alive but is not stepped.
        boolean doCloth  = (tickMode == MODE_RB_ONLY || tickMode == MODE_DUAL);
        boolean doRagdoll = (tickMode == MODE_RAGDOLL_ONLY || tickMode == MODE_DUAL);

        // Ensure cloth world
        if (doCloth) {
            // Creates or rebinds the cloth context before any stepping. A null handle leaves an
            // existing context untouched.
            ensureClothWorld(rbHandle);
        }

        // Ensure ragdoll world
        if (doRagdoll && ragHandle != null && ragHandle.getRagdollCtxPtr() != 0) {
            // External ragdoll available
            destroyFallbackBody();
        }
        // When an external ragdoll context is present, the fallback body has just been released,
        // so stepRagdoll steps the external one. Without any handle no ragdoll step happens.
        if (doRagdoll) {
            stepRagdoll(ragHandle, ctx);
        }

        // Step cloth world after ragdoll
        if (doCloth) {
            // In Dual mode the ragdoll world has already been stepped by the time cloth runs.
            stepCloth(rbHandle, ctx);
        }

        // Build outputs
        outputRigidBody = rbHandle;
        // The outputs are the filtered handles, so an invalid input becomes null for downstream
        // nodes.
        outputRagdoll   = ragHandle;
    }

    // ── Config helpers ────────────────────────────────────────────────────────

    private float[] buildConfig() {
        // Fourteen floats indexed by position. Only slots 0, 2 and 7 follow node parameters; every
        // other slot is a fixed value. A new array is built on each call.
        return new float[]{
                solverIterations,           // [0]  solverIterations
                32768f,                     // [1]  rangeLimit
                fixedTimestep,              // [2]  fixedTimestep
                0f, 0f, 0f, 0f,            // [3-6] spare
                gravityY,                   // [7]  gravityY
                0f,                         // [8]  spare
                200f,                       // [9]
                1.0f,                       // [10] mvrRatio
                200.0f,                     // [11] transformThreshold
                -1f,                        // [12] idleThreshold
                0.8f,                       // [13] correctionScale
        };
    }

    // ── Cloth world ───────────────────────────────────────────────────────────

    private void ensureClothWorld(RigidBodyHandle rbHandle) {
        // Rebuilds when no context exists yet or the handle's model pointer has changed. The old
        // context is destroyed first, so each node owns at most one.
        if (rbHandle == null) return;
        long pmx = rbHandle.getPmxPtr();
        if (clothWorldPtr == 0 || boundClothPmx != pmx) {
            destroyClothWorld();
            // If creation returns zero, no config is sent, stepCloth skips the frame, and the next
            // frame tries to create the context again.
            clothWorldPtr = DataFlowBridge.dfPhysicsCtxCreate(pmx, 1);
            boundClothPmx = pmx;
            if (clothWorldPtr != 0L)
                DataFlowBridge.dfPhysicsCtxSetConfig(clothWorldPtr, buildConfig());
        }
    }

    /**
     * Static flag per native entry point. The first UnsatisfiedLinkError disables only that call,
     * for all nodes, and the rest of the step still runs.
     */
    private static boolean fixThresholdSupported = true;
    private static boolean worldAccelSupported = true;
    private static boolean analyticalVelSupported = true;
    private static boolean debugFrameSupported = true;
    private static boolean debugFlagsSupported = true;
    private static boolean debugTransportShiftScaleSupported = true;

    /**
     * Returns the Integer stored under physicsDebugFrameId, or -1 when the key is missing or holds
     * another type.
     */
    private static int getDebugFrame(FrameContext ctx) {
        Object debugFrameObj = ctx.get("physicsDebugFrameId");
        return debugFrameObj instanceof Integer ? (Integer) debugFrameObj : -1;
    }

    /**
     * Forwards one phase marker to the native snapshot recorder. Null vectors become the zero
     * vector, and the four extras are copied into the reused snapshotExtras buffer. Cloth records
     * use world kind 1 with phases 100 to 103; ragdoll records use kind 2 with phases 200 to 202.
     */
    private void recordSnapshotNodePhase(
            FrameContext ctx,
            int worldKind,
            int phase,
            long ctxHandle,
            float[] worldOffset,
            float[] analyticalVel,
            float[] worldAccel,
            float extra0,
            float extra1,
            float extra2,
            float extra3) {
        if (!snapshotSupported) {
            return;
        }
        try {
            snapshotExtras[0] = extra0;
            snapshotExtras[1] = extra1;
            snapshotExtras[2] = extra2;
            snapshotExtras[3] = extra3;
            int debugFrame = getDebugFrame(ctx);
            // Falls back to 1 when physicsMode is absent, the same default stepCloth uses.
            int physicsMode = ctx.get("physicsMode", 1);
            DataFlowBridge.dfPhysicsSnapshotRecordNodePhase(
                debugFrame,
                worldKind,
                phase,
                ctxHandle,
                ctx.dt,
                tickMode,
                physicsMode,
                worldOffset != null ? worldOffset : SNAPSHOT_ZERO3,
                analyticalVel != null ? analyticalVel : SNAPSHOT_ZERO3,
                worldAccel != null ? worldAccel : SNAPSHOT_ZERO3,
                snapshotExtras);
        } catch (UnsatisfiedLinkError ignored) {
            snapshotSupported = false;
        }
    }

    /**
     * Captures the model skeleton before the cloth sync and after the reverse sync. It is skipped
     * when either pointer is zero or the entry point proved missing.
     */
    private void captureSnapshotPmxSkel(
            FrameContext ctx,
            int worldKind,
            int phase,
            long ctxHandle,
            long pmx,
            long bones) {
        if (!snapshotPmxCaptureSupported || pmx == 0L || bones == 0L) {
            return;
        }
        try {
            DataFlowBridge.dfPhysicsSnapshotCapturePmxSkel(getDebugFrame(ctx), worldKind, phase, ctxHandle, pmx, bones);
        } catch (UnsatisfiedLinkError ignored) {
            snapshotPmxCaptureSupported = false;
        }
    }

    /**
     * Same pattern for the ragdoll humanoid buffer: captured before the step and again after the
     * step is synced back.
     */
    private void captureSnapshotHumanoid(
            FrameContext ctx,
            int worldKind,
            int phase,
            long ctxHandle,
            long pmx,
            long humanoidBuf) {
        if (!snapshotHumanoidCaptureSupported || pmx == 0L || humanoidBuf == 0L) {
            return;
        }
        try {
            DataFlowBridge.dfPhysicsSnapshotCaptureHumanoid(
                getDebugFrame(ctx),
                worldKind,
                phase,
                ctxHandle,
                pmx,
                humanoidBuf);
        } catch (UnsatisfiedLinkError ignored) {
            snapshotHumanoidCaptureSupported = false;
        }
    }

    /**
     * Returns the stored array itself, not a copy. A shorter array, a non-array value or a missing
     * key all yield null.
     */
    private static float[] getVec3(FrameContext ctx, String key) {
        Object obj = ctx.get(key);
        return (obj instanceof float[] vec && vec.length >= 3) ? vec : null;
    }

    /**
     * Euclidean length. A null vector counts as zero, so a missing velocity or acceleration adds
     * no allowance.
     */
    private static float length3(float[] vec) {
        if (vec == null) return 0f;
        return (float) Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
    }

    /**
     * Distance with null treated as zero, so a missing target position adds no lag allowance.
     */
    private static float distance3(float[] a, float[] b) {
        if (a == null || b == null) return 0f;
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        float dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Widens the fix threshold with motion. It adds 0.25, two reference steps of travel, accel
     * times the step squared, and half of any target lag beyond the base, and never returns less
     * than fixThreshold. Example with fixThreshold 1, dt and fixedTimestep 1/60, accel 9 and lag
     * 2: at speed 30 the sum is 0.25 + 1.0 + 0.0025 + 0.5 = 1.7525 and wins; at speed 3 the sum is
     * 0.8525 and the base 1 wins.
     */
    private float computeDynamicFixThreshold(FrameContext ctx, float[] worldOffset, float[] analyticalVel, float[] worldAccel) {
        float baseThreshold = fixThreshold;
        // Without an entity position there is no motion reference, so the base threshold is
        // returned unchanged.
        if (worldOffset == null) {
            return baseThreshold;
        }

        // A negative dt is clamped to zero, and the reference step is never smaller than the fixed
        // timestep, so a very short frame still gets a full step of allowance.
        float dt = Math.max(0f, ctx.dt);
        float referenceDt = Math.max(dt, fixedTimestep);
        float speed = length3(analyticalVel);
        float accel = length3(worldAccel);
        // stepCloth passes the zero vector when the entity position is missing, so the lag is then
        // measured from the origin to the target.
        float targetLag = distance3(worldOffset, getVec3(ctx, CTX_PHYSICS_ENTITY_TARGET_POS));

        float travelAllowance = speed * referenceDt * 2.0f;
        float accelAllowance = accel * referenceDt * referenceDt;
        float lagAllowance = Math.max(0f, targetLag - baseThreshold) * 0.5f;
        return Math.max(baseThreshold, 0.25f + travelAllowance + accelAllowance + lagAllowance);
    }

    /**
     * Only an actual Boolean.TRUE in the context disables the transport frame.
     */
    private boolean shouldDisableTransportFrame(FrameContext ctx) {
        return Boolean.TRUE.equals(ctx.get(CTX_PHYSICS_DISABLE_TRANSPORT));
    }

    /**
     * Pushes this frame's motion inputs into the cloth context, then syncs the bones in, steps by
     * ctx.dt and syncs the bones back, with a snapshot record around each stage. Returns at once
     * without a valid handle or a cloth context.
     */
    private void stepCloth(RigidBodyHandle rbHandle, FrameContext ctx) {
        if (rbHandle == null || clothWorldPtr == 0) return;
        long bones = rbHandle.getBonesPtr();
        // The snapshot vectors start as zero and are replaced only by values that were actually
        // sent to the native side.
        float[] snapshotWorldOffset = SNAPSHOT_ZERO3;
        float[] snapshotAnalyticalVel = SNAPSHOT_ZERO3;
        snapshotWorldAccel[0] = 0f;
        snapshotWorldAccel[1] = 0f;
        snapshotWorldAccel[2] = 0f;

        // World offset comes only from the SmoothDamp physics entity position.
        float[] smoothWorldOffset = getVec3(ctx, CTX_PHYSICS_ENTITY_POS);

        boolean disableTransportFrame = shouldDisableTransportFrame(ctx);
        if (debugFlagsSupported) {
            try {
                // Example: with the disable flag absent, the flags are bit 4 only; with the flag
                // TRUE, they are bit 0 only.
                int debugFlags = disableTransportFrame ? DF_PHYSICS_DEBUG_DISABLE_TRANSPORT_FRAME : 0;
                if (!disableTransportFrame) {
                    debugFlags |= DF_PHYSICS_DEBUG_PARTIAL_TRANSPORT_SHIFT;
                }
                DataFlowBridge.dfPhysicsSetDebugFlags(clothWorldPtr, debugFlags);
            } catch (java.lang.UnsatisfiedLinkError e) {
                debugFlagsSupported = false;
            }
        }
        // The shift scale is pushed only while the transport frame is on; when it is off, the last
        // scale sent is left in place.
        if (!disableTransportFrame && debugTransportShiftScaleSupported) {
            try {
                DataFlowBridge.dfPhysicsSetDebugTransportShiftScale(
                        clothWorldPtr, CLOTH_PARTIAL_TRANSPORT_SHIFT_SCALE);
            } catch (java.lang.UnsatisfiedLinkError e) {
                debugTransportShiftScaleSupported = false;
            }
        }

        // A missing position leaves the context with whatever offset it last had. A warning is
        // printed once per node instance.
        if (smoothWorldOffset != null) {
            DataFlowBridge.dfPhysicsSetWorldOffset(clothWorldPtr,
                    smoothWorldOffset[0], smoothWorldOffset[1], smoothWorldOffset[2]);
            snapshotWorldOffset = smoothWorldOffset;
        } else if (!missingSmoothWorldOffsetWarned) {
            missingSmoothWorldOffsetWarned = true;
            System.out.println("[PhysicsWorld] Missing " + CTX_PHYSICS_ENTITY_POS
                + "; cloth now requires SmoothDamp worldOffset input.");
        }

        // ── Set debug frame for native diagnostics ────────────────────────────
        if (debugFrameSupported) {
            try {
                DataFlowBridge.dfPhysicsSetDebugFrame(clothWorldPtr, getDebugFrame(ctx));
            } catch (java.lang.UnsatisfiedLinkError e) {
                debugFrameSupported = false;
            }
        }

        // ── Feed SmoothDamp analytical velocity to cloth world ─────────────────
        if (analyticalVelSupported) {
            // A missing velocity is sent as zero on every frame rather than left stale, unlike the
            // world offset.
            try {
                float[] entityVel = getVec3(ctx, CTX_PHYSICS_ENTITY_VEL);
                if (entityVel != null) {
                    DataFlowBridge.dfPhysicsSetWorldAnalyticalVel(clothWorldPtr,
                            entityVel[0], entityVel[1], entityVel[2]);
                    snapshotAnalyticalVel = entityVel;
                } else {
                    if (!missingSmoothVelocityWarned) {
                        missingSmoothVelocityWarned = true;
                        System.out.println("[PhysicsWorld] Missing " + CTX_PHYSICS_ENTITY_VEL
                            + "; cloth analyticalVel is zero until SmoothDamp input arrives.");
                    }
                    DataFlowBridge.dfPhysicsSetWorldAnalyticalVel(clothWorldPtr, 0f, 0f, 0f);
                }
            } catch (java.lang.UnsatisfiedLinkError e) {
                analyticalVelSupported = false;
            }
        }

        // ── Feed SmoothDamp analytical acceleration to cloth ───────────────────
        // Mode 0 (RigidBody Dynamic): force Y = gravity so cloth falls with world.
        // Other modes: force = SmoothDamp accel.
        Object modeObj = ctx.get("physicsMode");
        // A non-Integer or absent physicsMode counts as 1.
        int physicsMode = (modeObj instanceof Integer) ? (Integer) modeObj : 1;
        // With the transport frame disabled, the entity acceleration is ignored both for the world
        // acceleration and for the fix threshold.
        float[] entityAccel = disableTransportFrame ? null : getVec3(ctx, CTX_PHYSICS_ENTITY_ACCEL);
        if (worldAccelSupported) {
            try {
                // Mode 0 sends gravity even when an entity acceleration exists. Other modes send
                // the entity acceleration, or zero when none is available.
                if (physicsMode == 0) {
                    // RigidBody Dynamic: cloth uses full gravity as world accel
                    DataFlowBridge.dfPhysicsSetWorldAccel(clothWorldPtr, 0f, gravityY, 0f);
                    snapshotWorldAccel[1] = gravityY;
                } else if (entityAccel != null) {
                    DataFlowBridge.dfPhysicsSetWorldAccel(clothWorldPtr,
                            entityAccel[0], entityAccel[1], entityAccel[2]);
                    snapshotWorldAccel[0] = entityAccel[0];
                    snapshotWorldAccel[1] = entityAccel[1];
                    snapshotWorldAccel[2] = entityAccel[2];
                } else {
                    DataFlowBridge.dfPhysicsSetWorldAccel(clothWorldPtr, 0f, 0f, 0f);
                }
            } catch (java.lang.UnsatisfiedLinkError e) {
                worldAccelSupported = false;
            }
        }

        // The threshold uses entityAccel even in mode 0, not the gravity that was sent.
        float effectiveFixThreshold = computeDynamicFixThreshold(
            ctx, snapshotWorldOffset, snapshotAnalyticalVel, entityAccel);
        // Example: an effective threshold of 1.6 is sent as 2.0 while the transport frame is on,
        // and stays 1.6 when it is off.
        float liveFixThreshold = disableTransportFrame
            ? effectiveFixThreshold
            : effectiveFixThreshold * CLOTH_PARTIAL_TRANSPORT_FIX_THRESHOLD_SCALE;
        if (fixThresholdSupported) {
            try {
                DataFlowBridge.dfPhysicsSetFixThreshold(clothWorldPtr, liveFixThreshold);
            } catch (java.lang.UnsatisfiedLinkError e) {
                fixThresholdSupported = false;
            }
        }

        // The extras carry solver iterations, fixed timestep, base threshold and live threshold,
        // so each snapshot shows the settings in force.
        recordSnapshotNodePhase(
            ctx,
            1,
            100,
            clothWorldPtr,
            snapshotWorldOffset,
            snapshotAnalyticalVel,
            snapshotWorldAccel,
            solverIterations,
            fixedTimestep,
            fixThreshold,
            liveFixThreshold);
        captureSnapshotPmxSkel(ctx, 1, 100, clothWorldPtr, rbHandle.getPmxPtr(), bones);

        // The sync in, the step and the sync back run in that order on the same bone pointer.
        // Snapshots 101 and 102 sit between them, so each native stage can be inspected on its
        // own.
        DataFlowBridge.dfPhysicsSyncTo(clothWorldPtr, bones);
        recordSnapshotNodePhase(
            ctx,
            1,
            101,
            clothWorldPtr,
            snapshotWorldOffset,
            snapshotAnalyticalVel,
            snapshotWorldAccel,
            solverIterations,
            fixedTimestep,
            fixThreshold,
            liveFixThreshold);
        // Steps by the frame's dt; the fixed timestep was handed over earlier through the config.
        DataFlowBridge.dfPhysicsStep(clothWorldPtr, ctx.dt);
        recordSnapshotNodePhase(
            ctx,
            1,
            102,
            clothWorldPtr,
            snapshotWorldOffset,
            snapshotAnalyticalVel,
            snapshotWorldAccel,
            solverIterations,
            fixedTimestep,
            fixThreshold,
            liveFixThreshold);
        DataFlowBridge.dfPhysicsSyncFrom(clothWorldPtr, bones);
        captureSnapshotPmxSkel(ctx, 1, 101, clothWorldPtr, rbHandle.getPmxPtr(), bones);
        recordSnapshotNodePhase(
            ctx,
            1,
            103,
            clothWorldPtr,
            snapshotWorldOffset,
            snapshotAnalyticalVel,
            snapshotWorldAccel,
            solverIterations,
            fixedTimestep,
            fixThreshold,
            liveFixThreshold);
    }

    // ── Ragdoll world ─────────────────────────────────────────────────────────

    private static boolean ragdollDebugFrameSupported = true;
    /**
     * Per-instance flags, so each node prints each missing-input warning only once.
     */
    private boolean missingSmoothWorldOffsetWarned = false;
    private boolean missingSmoothVelocityWarned = false;

    /**
     * Uses the external ragdoll context, or a fallback body built from the handle's model when the
     * handle has none. It then configures the world, loads scene boxes, steps by the frame dt,
     * writes the result into the humanoid buffer and publishes the context it used under
     * ragdollCtxPtr.
     */
    private void stepRagdoll(RagdollHandle ragHandle, FrameContext fctx) {
        if (ragHandle == null) return;

        long ctx = ragHandle.getRagdollCtxPtr();
        // A zero external context means the fallback body is created or reused. If that body
        // cannot be built, ctx stays zero and the step is skipped.
        if (ctx == 0) {
            // Fallback: internal body
            ensureFallbackBody(ragHandle);
            ctx = fallbackBodyPtr;
        }
        if (ctx == 0) return;

        if (ragdollDebugFrameSupported) {
            try {
                DataFlowBridge.dfRagdollSetDebugFrame(ctx, getDebugFrame(fctx));
            } catch (java.lang.UnsatisfiedLinkError e) {
                ragdollDebugFrameSupported = false;
            }
        }

        // Configure PD defaults for fallback body
        if (ctx == fallbackBodyPtr) {
            // PD defaults are resent on every frame, but only to the fallback body; an external
            // context keeps its own PD settings.
            float[] pdConfig = new float[]{
                    1f,           // [0] enabled
                    0f,           // [1] defaultMotorType
                    0.85f,        // [2] defaultKp
                    0.05f,        // [3] defaultKd
                    50f,          // [4] defaultMaxTorque
                    0.5f,         // [5] defaultStrength
                    1000f,        // [6] torsoMaxTorque
                    100f,         // [7] limbMaxTorque
                    5000f,        // [8] rootForce
            };
            DataFlowBridge.dfRagdollSetPdConfig(ctx, pdConfig);
        }

        // Apply config only when ragdoll context changes
        if (ctx != lastConfiguredRagCtx) {
            // Sent once for each new context. Later edits reach the native world only through the
            // inspector, which pushes the same seven-value layout directly.
            float[] cfg = new float[]{
                    ragGravityY,
                    (float) ragSolverIter,
                    ragTimestep,
                    (float) ragMaxSubsteps,
                    ragGroundY,
                    ragGroundFriction,
                    ragGroundEnabled ? 1f : 0f,
            };
            DataFlowBridge.dfRagdollSetWorldConfig(ctx, cfg);
            lastConfiguredRagCtx = ctx;
        }

        // Load scene boxes if updated
        syncSceneBoxes(ctx);

        // A missing entity position is recorded as zero. The offset goes only into the snapshots,
        // not into the ragdoll step.
        float[] worldOffset = getVec3(fctx, CTX_PHYSICS_ENTITY_POS);
        if (worldOffset == null) {
            worldOffset = SNAPSHOT_ZERO3;
        }

        recordSnapshotNodePhase(
            fctx,
            2,
            200,
            ctx,
            worldOffset,
            SNAPSHOT_ZERO3,
            SNAPSHOT_ZERO3,
            ragSolverIter,
            ragTimestep,
            ragMaxSubsteps,
            ragGroundEnabled ? 1f : 0f);
        // Captured before the step and again after the humanoid sync, so the two captures bracket
        // the whole update.
        captureSnapshotHumanoid(fctx, 2, 200, ctx, ragHandle.getPmxPtr(), ragHandle.getHumanoidBufPtr());
        DataFlowBridge.dfRagdollStep(ctx, fctx.dt);
        recordSnapshotNodePhase(
            fctx,
            2,
            201,
            ctx,
            worldOffset,
            SNAPSHOT_ZERO3,
            SNAPSHOT_ZERO3,
            ragSolverIter,
            ragTimestep,
            ragMaxSubsteps,
            ragGroundEnabled ? 1f : 0f);
        // Writes the stepped state into the handle's humanoid buffer, even when the fallback body
        // was the one stepped.
        DataFlowBridge.dfRagdollSyncToHumanoid(ctx, ragHandle.getHumanoidBufPtr());
        captureSnapshotHumanoid(fctx, 2, 201, ctx, ragHandle.getPmxPtr(), ragHandle.getHumanoidBufPtr());
        recordSnapshotNodePhase(
            fctx,
            2,
            202,
            ctx,
            worldOffset,
            SNAPSHOT_ZERO3,
            SNAPSHOT_ZERO3,
            ragSolverIter,
            ragTimestep,
            ragMaxSubsteps,
            ragGroundEnabled ? 1f : 0f);

        // Output the actual ctx (may be external or fallback)
        fctx.put("ragdollCtxPtr", ctx);
    }

    /**
     * Rebuilds the fallback body on first use, when the model pointer changes, or when a different
     * config array arrives. With null config the old body is destroyed and none is built, so
     * stepRagdoll skips until config arrives.
     */
    private void ensureFallbackBody(RagdollHandle ragHandle) {
        long pmx = ragHandle.getPmxPtr();
        float[] configFloats = ragHandle.getConfigFloats();
        if (fallbackBodyPtr == 0 || boundFallbackPmx != pmx || configFloats != boundFallbackConfig) {
            destroyFallbackBody();
            if (configFloats != null) {
                fallbackBodyPtr = DataFlowBridge.dfRagdollCtxCreate(pmx, configFloats, 1);
                boundFallbackPmx = pmx;
                boundFallbackConfig = configFloats;
            }
        }
    }

    /**
     * Reloads only when the scene version or the target context differs from the last load. It
     * clears the boxes first, so they never accumulate. Input of another type leaves the
     * previously loaded boxes in place. Example: version 3 is loaded into body A, then the
     * fallback is rebuilt; loadedSceneCtx was reset, so version 3 loads again into the new body.
     */
    private void syncSceneBoxes(long ragCtx) {
        if (!(inputSceneBoxes instanceof TerrainScannerNode.SceneBoxData sbd)) return;
        if (sbd.version == loadedSceneVersion && ragCtx == loadedSceneCtx) return;

        // Rebuild scene boxes in ragdoll world
        DataFlowBridge.dfRagdollClearSceneBoxes(ragCtx);
        int count = sbd.getBoxCount();
        for (int i = 0; i < count; i++) {
            DataFlowBridge.dfRagdollAddSceneBox(ragCtx, sbd.getPhysicsData(i));
        }
        loadedSceneVersion = sbd.version;
        loadedSceneCtx = ragCtx;
        System.out.printf("[PhysicsWorld] Loaded %d scene boxes (v%d)%n", count, sbd.version);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void resetClothPhysics() {
        // NaN stands for no position, so only the reset runs.
        resetClothPhysicsTo(Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * The offset is applied only when all three components are numbers; a single NaN skips it, but
     * the reset still runs. Does nothing without a cloth context.
     */
    public void resetClothPhysicsTo(float worldX, float worldY, float worldZ) {
        if (clothWorldPtr != 0) {
            if (!Float.isNaN(worldX) && !Float.isNaN(worldY) && !Float.isNaN(worldZ)) {
                DataFlowBridge.dfPhysicsSetWorldOffset(clothWorldPtr, worldX, worldY, worldZ);
            }
            DataFlowBridge.dfPhysicsReset(clothWorldPtr);
        }
    }

    /**
     * Notifies both the external context and the fallback body when both exist. A zero external
     * pointer is skipped.
     */
    public void notifyRagdollTeleport() {
        if (inputRagdoll instanceof RagdollHandle rh && rh.getRagdollCtxPtr() != 0) {
            DataFlowBridge.dfRagdollNotifyTeleport(rh.getRagdollCtxPtr());
        }
        if (fallbackBodyPtr != 0) {
            DataFlowBridge.dfRagdollNotifyTeleport(fallbackBodyPtr);
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void destroy() {
        // Frees the two contexts this node created. The external ragdoll context belongs to the
        // handle and is left alone.
        destroyClothWorld();
        destroyFallbackBody();
    }

    /**
     * Zeroing the bound pointer along with the context makes ensureClothWorld rebuild on the next
     * cloth frame.
     */
    private void destroyClothWorld() {
        if (clothWorldPtr != 0) {
            DataFlowBridge.dfPhysicsCtxDestroy(clothWorldPtr);
            clothWorldPtr = 0; boundClothPmx = 0;
        }
    }

    /**
     * Clearing loadedSceneCtx and lastConfiguredRagCtx means the next context, even one at the
     * same address, gets its world config and scene boxes again.
     */
    private void destroyFallbackBody() {
        if (fallbackBodyPtr != 0) {
            DataFlowBridge.dfRagdollCtxDestroy(fallbackBodyPtr);
            fallbackBodyPtr = 0; boundFallbackPmx = 0;
            loadedSceneCtx = 0; lastConfiguredRagCtx = 0;
        }
    }

    // ── Inspector ─────────────────────────────────────────────────────────────

    private PhysicsWorldNode getLiveNode(LiveGraphManager manager) {
        // The inspector can run on a copy of the node; the running instance is found in the live
        // graph by this node's id. Returns null when there is no live graph or the id maps to
        // another node type.
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof PhysicsWorldNode pw) ? pw : null;
    }

    /**
     * Same choice as stepRagdoll: the external context when the input has one, otherwise the live
     * node's fallback body, which may be 0.
     */
    private long getRagdollCtx(PhysicsWorldNode live) {
        if (live == null) return 0;
        if (live.inputRagdoll instanceof RagdollHandle rh && rh.getRagdollCtxPtr() != 0)
            return rh.getRagdollCtxPtr();
        return live.fallbackBodyPtr;
    }

    /** Helper: checkbox + immediate sync to live node */
    private static void liveToggle(String label, boolean current,
                                    Consumer<Boolean> setDraft,
                                    Consumer<Boolean> setLive) {
        // When the checkbox reports a click, the new value is taken as the negation of current.
        // setLive is null when there is no live node, and then only the draft changes.
        if (ImGui.checkbox(label, current)) {
            boolean v = !current;
            setDraft.accept(v);
            if (setLive != null) setLive.accept(v);
        }
    }

    /**
     * Each widget writes the draft field, copies the value to the live node when one exists, and
     * marks its world as changed. Changed cloth settings rebuild the config from the live node;
     * changed ragdoll settings go straight to the active ragdoll context.
     */
    @Override
    public void renderInspector(LiveGraphManager manager) {
        PhysicsWorldNode live = getLiveNode(manager);

        // ── Mode Selection ────────────────────────────────────────────────────
        if (section("Mode", true)) {
            ImInt modeVal = new ImInt(tickMode);
            if (ImGui.combo("Tick Mode", modeVal, new String[]{"RB Only", "Ragdoll Only", "Dual"})) {
                tickMode = modeVal.get();
                // Copying to the live node makes the new mode apply on the next execute, without
                // rebuilding the graph.
                if (live != null) live.tickMode = tickMode;
            }
            liveToggle("Enable", enable,
                    v -> enable = v,
                    live != null ? v -> live.enable = v : null);
        }

        // ── Cloth World Config ────────────────────────────────────────────────
        if (section("Cloth World (60Hz RB)", true)) {
            boolean clothChanged = false;
            ImInt iv = new ImInt();
            ImFloat fv = new ImFloat();

            iv.set(solverIterations);
            if (ImGui.sliderInt("Solver Iter##cloth", iv.getData(), 1, 100)) {
                solverIterations = iv.get();
                if (live != null) live.solverIterations = solverIterations;
                clothChanged = true;
            }
            fv.set(fixedTimestep);
            if (ImGui.sliderFloat("Timestep##cloth", fv.getData(), 0.001f, 0.1f, "%.4f")) {
                fixedTimestep = fv.get();
                if (live != null) live.fixedTimestep = fixedTimestep;
                clothChanged = true;
            }
            fv.set(gravityY);
            if (ImGui.sliderFloat("Gravity Y##cloth", fv.getData(), -200f, 0f, "%.2f")) {
                gravityY = fv.get();
                if (live != null) live.gravityY = gravityY;
                clothChanged = true;
            }
            // The config is built from the live node's fields, so the native state matches the
            // values that node runs with.
            if (clothChanged && live != null && live.clothWorldPtr != 0) {
                DataFlowBridge.dfPhysicsCtxSetConfig(live.clothWorldPtr, live.buildConfig());
            }
        }

        // ── Ragdoll World Config ──────────────────────────────────────────────
        if (section("Ragdoll World (240Hz Body)", true)) {
            long ragCtx = getRagdollCtx(live);
            if (ragCtx != 0) {
                // Slots 6 to 9 are shown as scale, bodies, joints and scene boxes. The line
                // appears only when the returned array has at least ten entries.
                float[] info = DataFlowBridge.dfRagdollGetWorldConfig(ragCtx);
                if (info != null && info.length >= 10) {
                    ImGui.textColored(0.5f, 0.9f, 1f, 1f, String.format(
                            "Bodies: %d  Joints: %d  SceneBoxes: %d  Scale: %.3f",
                            (int) info[7], (int) info[8], (int) info[9], info[6]));
                }
            }

            boolean ragChanged = false;
            ImInt iv = new ImInt();
            ImFloat fv = new ImFloat();

            fv.set(ragGravityY);
            if (ImGui.sliderFloat("Gravity Y##rag", fv.getData(), -200f, 0f, "%.2f")) {
                ragGravityY = fv.get();
                if (live != null) live.ragGravityY = ragGravityY;
                ragChanged = true;
            }
            iv.set(ragSolverIter);
            if (ImGui.sliderInt("Solver Iter##rag", iv.getData(), 1, 100)) {
                ragSolverIter = iv.get();
                if (live != null) live.ragSolverIter = ragSolverIter;
                ragChanged = true;
            }
            fv.set(ragTimestep);
            if (ImGui.sliderFloat("Timestep##rag", fv.getData(), 0.0001f, 0.05f, "%.5f")) {
                ragTimestep = fv.get();
                if (live != null) live.ragTimestep = ragTimestep;
                ragChanged = true;
            }
            iv.set(ragMaxSubsteps);
            if (ImGui.sliderInt("Max Substeps##rag", iv.getData(), 1, 10000)) {
                ragMaxSubsteps = iv.get();
                if (live != null) live.ragMaxSubsteps = ragMaxSubsteps;
                ragChanged = true;
            }
            if (ImGui.checkbox("Ground Enabled##rag", ragGroundEnabled)) {
                ragGroundEnabled = !ragGroundEnabled;
                if (live != null) live.ragGroundEnabled = ragGroundEnabled;
                ragChanged = true;
            }
            // The ground sliders are hidden while the ground is off, though their values are still
            // sent with every config.
            if (ragGroundEnabled) {
                fv.set(ragGroundY);
                if (ImGui.sliderFloat("Ground Y##rag", fv.getData(), -100f, 100f, "%.2f")) {
                    ragGroundY = fv.get();
                    if (live != null) live.ragGroundY = ragGroundY;
                    ragChanged = true;
                }
                fv.set(ragGroundFriction);
                if (ImGui.sliderFloat("Ground Friction##rag", fv.getData(), 0f, 2f, "%.2f")) {
                    ragGroundFriction = fv.get();
                    if (live != null) live.ragGroundFriction = ragGroundFriction;
                    ragChanged = true;
                }
            }
            // With no live node or no context, ragCtx is 0 and edits stay in the fields. They
            // reach a context when stepRagdoll first configures a new one.
            if (ragChanged && ragCtx != 0) {
                float[] cfg = new float[]{ragGravityY, ragSolverIter, ragTimestep,
                        ragMaxSubsteps, ragGroundY, ragGroundFriction, ragGroundEnabled ? 1f : 0f};
                DataFlowBridge.dfRagdollSetWorldConfig(ragCtx, cfg);
            }

            // Shown whenever the live node has neither an external context nor a fallback body,
            // including when there is no live node.
            if (ragCtx == 0) {
                ImGui.textColored(1f, 0.6f, 0f, 1f, "No ragdoll context active");
            }
        }
    }
}
