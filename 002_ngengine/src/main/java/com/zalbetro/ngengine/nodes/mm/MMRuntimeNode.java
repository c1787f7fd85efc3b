/*
 * Drives a motion-matching character from keyboard input. Each frame it copies the upstream bones
 * into a native buffer it owns and binds a native matching context that pairs the database with
 * the current model. It then advances playback in fixed steps at the source frame rate. Each step
 * smooths a speed and spring-filtered trajectory into a query, and either plays on during a
 * cooldown or searches for a better clip and frame. After any step the chosen pose is written into
 * the owned bones, which go downstream with the current frame number.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;

import imgui.ImGui;

import org.lwjgl.glfw.GLFW;

@NodeInfo(name = "MM Runtime", category = "Motion Matching")
public class MMRuntimeNode extends Node {
    /**
     * Length of the query sent to the search; buildQuery fills indices 0–15 (three future samples
     * of four floats, then four foot entries) and leaves the rest zero.
     */
    private static final int FEATURE_DIM = 44;
    /**
     * Future sample points in source frames, ascending; buildQuery simulates up to the last one
     * and records position and direction when each is reached.
     */
    private static final int[] FUTURE_OFFSETS = {20, 40, 60};

    @In("PmxSkel") public Object inputSkel = null;
    @In("Database") public Object inputDatabase = null;
    @Out("PmxSkel") public Object outputSkel = null;
    @Out("Frame") public int outputFrame = 0;

    @Param(value = "Search Cooldown", min = 0, max = 120) public int searchCooldown = 10;
    @Param("Inertialization") public boolean inertEnabled = true;
    @Param(value = "Inert Halflife", min = 0.01f, max = 1.0f) public float inertHalflife = 0.1f;
    @Param(value = "Traj Halflife", min = 0.01f, max = 2.0f) public float trajHalflife = 0.27f;
    @Param(value = "Speed Ramp Up Tau", min = 0.01f, max = 1.0f) public float speedRampUpTau = 0.10f;
    @Param(value = "Speed Ramp Down Tau", min = 0.01f, max = 1.0f) public float speedRampDownTau = 0.05f;

    private transient int currentClip;
    /**
     * Holds the frame after the one whose pose is shown, which is why applyFrame reads
     * currentFrame - 1.
     */
    private transient int currentFrame;
    private transient float timeAccum;
    private transient int cooldownCounter;
    private transient boolean idleActive;
    private transient float filteredSpeedNorm;
    private transient float facingYaw;

    /**
     * The model the native context was created for; a different model forces a new context and a
     * playback reset.
     */
    private transient long boundPmxPtr;
    private transient float sourceFps;

    /**
     * Native bone buffer created and freed by this node; poses are written into it, and
     * lastInputBonesPtr records which input buffer it was cloned from.
     */
    private transient long ownedBonesPtr;
    private transient long lastInputBonesPtr;
    /**
     * Running sums of the root translation (0–2) and yaw (3) returned by dfMmGetRoot on each
     * searched tick.
     */
    private final transient float[] accumulatedOffset = new float[3];
    private transient boolean anchorValid;

    /**
     * Persistent spring state for the query trajectory: velocity and facing direction on X and Z
     * plus their derivatives, rebuilt whenever tsValid is false.
     */
    private transient float tsVelX, tsVelZ;
    private transient float tsVelDerX, tsVelDerZ;
    /**
     * The 1.0f initializer applies only to tsDirZ; tsDirX starts at zero.
     */
    private transient float tsDirX, tsDirZ = 1.0f;
    private transient float tsDirDerX, tsDirDerZ;
    private transient boolean tsValid;
    private final transient float[] lastQuery = new float[FEATURE_DIM];

    @Override
    public void init(FrameContext ctx) {
        // Pointers are only cleared here, not freed; freeing is done in execute when rebinding and
        // in destroy.
        ownedBonesPtr = 0;
        lastInputBonesPtr = 0;
        resetState();
    }

    @Override
    public void execute(FrameContext ctx) {
        if (!(inputSkel instanceof PmxSkelHandle skel) || !skel.isValid()) {
            outputSkel = inputSkel;
            return;
        }

        if (!(inputDatabase instanceof DbHandle db) || !db.isValid()) {
            outputSkel = skel;
            return;
        }

        long pmx = skel.getPmxPtr();
        long inputBones = skel.getBonesPtr();

        // A new upstream buffer means the old clone no longer matches, so it is freed and a fresh
        // clone is made.
        if (ownedBonesPtr == 0 || lastInputBonesPtr != inputBones) {
            if (ownedBonesPtr != 0) {
                DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            }
            ownedBonesPtr = DataFlowBridge.dfBoneBufferClone(inputBones);
            lastInputBonesPtr = inputBones;
        }

        // Refreshes the owned buffer from upstream every frame; applyFrame only overwrites it on
        // frames where a tick ran.
        DataFlowBridge.dfBoneBufferCopyLocals(ownedBonesPtr, inputBones);
        DataFlowBridge.dfBoneBufferCopyMatrices(ownedBonesPtr, inputBones);

        // resetState clears boundPmxPtr, so the new model is recorded only after the reset; the
        // source rate is fixed at 30 frames per second.
        if (!db.hasContext() || boundPmxPtr != pmx) {
            db.destroyContext();
            db.mmCtxPtr = DataFlowBridge.dfMmCtxCreate(db.dbPtr, pmx);
            sourceFps = 30f;
            resetState();
            boundPmxPtr = pmx;
        }

        // If no context exists after creation, the copied upstream pose is output and no playback
        // happens.
        if (!db.hasContext()) {
            outputSkel = new PmxSkelHandle(pmx, ownedBonesPtr);
            return;
        }

        // Fixed-step accumulator: at 30 fps a step is about 0.0333 s, and a 0.05 s frame runs one
        // tick with 0.0167 s left. The cap of four steps bounds the catch-up after a stall.
        float frameDuration = 1.0f / sourceFps;
        timeAccum += ctx.dt;
        if (timeAccum > frameDuration * 4.0f) {
            timeAccum = frameDuration * 4.0f;
        }

        boolean ticked = false;
        while (timeAccum >= frameDuration) {
            timeAccum -= frameDuration;
            ticked = true;
            tickOneFrame(ctx.windowHandle, pmx, db);
        }

        // The pose is fetched once, for the last frame chosen by the ticks.
        if (ticked) {
            applyFrame(pmx, db);
        }

        outputFrame = currentFrame;
        outputSkel = new PmxSkelHandle(pmx, ownedBonesPtr);
    }

    @Override
    public void destroy() {
        if (ownedBonesPtr != 0) {
            DataFlowBridge.dfBoneBufferDestroy(ownedBonesPtr);
            ownedBonesPtr = 0;
        }
        lastInputBonesPtr = 0;
        resetState();
    }

    private void tickOneFrame(long window, long pmx, DbHandle db) {
        float inX = 0.0f;
        float inZ = 0.0f;

        // Keys are ignored while ImGui wants the keyboard or when there is no window, which reads
        // as no input.
        final boolean allowKeyboard = !ImGui.getIO().getWantCaptureKeyboard();
        if (allowKeyboard && window != 0) {
            // W and S move along -Z and +Z, A and D along -X and +X; W with D normalises below to
            // about (0.707, -0.707).
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS) inZ -= 1.0f;
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS) inZ += 1.0f;
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS) inX -= 1.0f;
            if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_D) == GLFW.GLFW_PRESS) inX += 1.0f;
        }

        final float inputLen2 = inX * inX + inZ * inZ;
        final boolean hasInput = inputLen2 > 0.000001f;

        float rawDirX = 0.0f;
        float rawDirZ = -1.0f;
        if (hasInput) {
            final float inv = 1f / (float) Math.sqrt(inputLen2);
            rawDirX = inX * inv;
            rawDirZ = inZ * inv;
        }

        // The target speed is a fixed 0.04 while any key is held and zero otherwise.
        final float rawSpeedNorm = hasInput ? 0.04f : 0.0f;
        final float frameDt = 1f / sourceFps;
        final float tau = (rawSpeedNorm > filteredSpeedNorm) ? speedRampUpTau : speedRampDownTau;
        // Exponential smoothing: with dt 1/30 and tau 0.10, alpha is about 0.283, so the first
        // tick from rest gives about 0.0113.
        final float alpha = 1.0f - (float) Math.exp(-frameDt / tau);
        filteredSpeedNorm += (rawSpeedNorm - filteredSpeedNorm) * alpha;
        // With no input rawSpeedNorm is zero, so the filtered speed drops straight to zero on
        // release.
        if (!hasInput && rawSpeedNorm < 0.001f) filteredSpeedNorm = 0.0f;

        final boolean isIdle = !hasInput && filteredSpeedNorm < 0.001f;
        // Returning before the search freezes clip and frame; applyFrame then resets the bones.
        if (isIdle) {
            idleActive = true;
            return;
        }
        // On leaving idle, the search runs immediately and the trajectory springs restart from the
        // current goal.
        if (idleActive) {
            cooldownCounter = 0;
            tsValid = false;
        }
        idleActive = false;

        buildQuery(rawDirX, rawDirZ, filteredSpeedNorm);

        // During cooldown the query is still built so the springs keep evolving, but playback
        // simply advances one frame.
        if (cooldownCounter > 0) {
            cooldownCounter--;
            currentFrame++;
            return;
        }

        int[] result = DataFlowBridge.dfMmSearch(db.mmCtxPtr, lastQuery, FEATURE_DIM);
        // Only the first two entries are used; a null or short result leaves clip, frame and
        // offsets unchanged for this tick.
        if (result == null || result.length < 3) return;

        int newClip = result[0];
        int newFrame = result[1];
        // currentFrame already points at the next frame, so continuing playback matches: playing
        // clip 2 with currentFrame 15 and a result of (2, 15) is no transition.
        boolean isTransition = (newClip != currentClip) || (newFrame != currentFrame);

        if (isTransition) {
            cooldownCounter = searchCooldown;
            if (inertEnabled) {
                // The blend starts from the pose currently in the owned bones.
                DataFlowBridge.dfMmInertTransition(db.mmCtxPtr, ownedBonesPtr, inertHalflife);
            }

            float[] rootNew = DataFlowBridge.dfMmGetRoot(db.mmCtxPtr, newClip, newFrame);
            if (rootNew != null) {
                accumulatedOffset[0] += rootNew[0];
                accumulatedOffset[1] += rootNew[1];
                accumulatedOffset[2] += rootNew[2];
                facingYaw += rootNew[3];
            }
        } else {
            float[] rootDelta = DataFlowBridge.dfMmGetRoot(db.mmCtxPtr, currentClip, currentFrame);
            if (rootDelta != null) {
                accumulatedOffset[0] += rootDelta[0];
                accumulatedOffset[1] += rootDelta[1];
                accumulatedOffset[2] += rootDelta[2];
                facingYaw += rootDelta[3];
            }
        }

        currentClip = newClip;
        // Stores the frame after the chosen one; applyFrame subtracts one when fetching the pose.
        currentFrame = newFrame + 1;
    }

    private void applyFrame(long pmx, DbHandle db) {
        if (idleActive) {
            // While idle, the owned bones go back to the model's reset pose instead of a database
            // pose.
            DataFlowBridge.dfBonesReset(ownedBonesPtr, pmx);
            return;
        }
        DataFlowBridge.dfMmGetPose(
            db.mmCtxPtr,
            currentClip,
            Math.max(0, currentFrame - 1),
            ownedBonesPtr
        );
    }

    /**
     * Builds the search query from the smoothed speed and the spring trajectory, and updates the
     * persistent spring state once per call. The direction springs here always target (0, 1), so
     * dirX and dirZ only affect the query through the goal velocity.
     */
    private void buildQuery(float dirX, float dirZ, float speedNorm) {
        final float[] query = new float[FEATURE_DIM];
        final float dt = 1f / sourceFps;

        final float goalVelX = dirX * speedNorm;
        final float goalVelZ = dirZ * speedNorm;
        // Starting the velocity at its goal avoids a jump in the predicted path after a reset.
        if (!tsValid) {
            tsVelX = goalVelX;
            tsVelZ = goalVelZ;
            tsVelDerX = 0f;
            tsVelDerZ = 0f;
            tsDirX = 0f;
            tsDirZ = 1f;
            tsDirDerX = 0f;
            tsDirDerZ = 0f;
            tsValid = true;
        }

        final float[] xv = new float[2];

        xv[0] = tsVelX;
        xv[1] = tsVelDerX;
        springSimple(xv, goalVelX, trajHalflife, dt);
        tsVelX = xv[0];
        tsVelDerX = xv[1];

        xv[0] = tsVelZ;
        xv[1] = tsVelDerZ;
        springSimple(xv, goalVelZ, trajHalflife, dt);
        tsVelZ = xv[0];
        tsVelDerZ = xv[1];

        xv[0] = tsDirX;
        xv[1] = tsDirDerX;
        springSimple(xv, 0f, trajHalflife, dt);
        tsDirX = xv[0];
        tsDirDerX = xv[1];

        xv[0] = tsDirZ;
        xv[1] = tsDirDerZ;
        springSimple(xv, 1f, trajHalflife, dt);
        tsDirZ = xv[0];
        tsDirDerZ = xv[1];

        float dLen = (float) Math.sqrt(tsDirX * tsDirX + tsDirZ * tsDirZ);
        // Renormalises the facing so later samples stay unit length; near-zero vectors are left as
        // they are.
        if (dLen > 1e-6f) { tsDirX /= dLen; tsDirZ /= dLen; }

        // Simulate trajectory forward to build future features.
        float simPosX = 0f;
        float simPosZ = 0f;
        // Works on copies so the forward simulation leaves the persistent spring state untouched.
        float sVX = tsVelX, sVZ = tsVelZ, sVDX = tsVelDerX, sVDZ = tsVelDerZ;
        float sDX = tsDirX, sDZ = tsDirZ, sDDX = tsDirDerX, sDDZ = tsDirDerZ;
        int horizonIdx = 0;
        final int maxStep = FUTURE_OFFSETS[FUTURE_OFFSETS.length - 1];

        for (int step = 1; step <= maxStep && horizonIdx < FUTURE_OFFSETS.length; step++) {
            // Position adds the per-step velocity without dt: a steady (0, -0.04) reaches Z = -0.8
            // after 20 steps.
            simPosX += sVX;
            simPosZ += sVZ;

            xv[0] = sVX; xv[1] = sVDX;
            springSimple(xv, goalVelX, trajHalflife, dt);
            sVX = xv[0]; sVDX = xv[1];

            xv[0] = sVZ; xv[1] = sVDZ;
            springSimple(xv, goalVelZ, trajHalflife, dt);
            sVZ = xv[0]; sVDZ = xv[1];

            xv[0] = sDX; xv[1] = sDDX;
            springSimple(xv, 0f, trajHalflife, dt);
            sDX = xv[0]; sDDX = xv[1];

            xv[0] = sDZ; xv[1] = sDDZ;
            springSimple(xv, 1f, trajHalflife, dt);
            sDZ = xv[0]; sDDZ = xv[1];

            float l = (float) Math.sqrt(sDX * sDX + sDZ * sDZ);
            if (l > 1e-6f) {
                sDX /= l;
                sDZ /= l;
            }

            if (step == FUTURE_OFFSETS[horizonIdx]) {
                // The three horizons fill slots 0–3, 4–7 and 8–11.
                int base = horizonIdx * 4;
                query[base + 0] = simPosX;
                query[base + 1] = simPosZ;
                query[base + 2] = sDX;
                query[base + 3] = sDZ;
                horizonIdx++;
            }
        }

        // 0.04 at 30 fps gives 1.2, used for both foot entries; slots 14 and 15 are fixed at 1.
        float footVel = speedNorm * sourceFps;
        query[12] = footVel;
        query[13] = footVel;
        query[14] = 1f;
        query[15] = 1f;

        System.arraycopy(query, 0, lastQuery, 0, FEATURE_DIM);
    }

    /**
     * Damping is 4·ln2 / halflife, e.g. 0.27 gives about 10.27; tiny halflives return 1e8 instead
     * of dividing by near zero.
     */
    private static float halflifeToDamping(float halflife) {
        final float kLn2x4 = 4f * 0.69314718056f;
        return halflife > 1e-8f ? (kLn2x4 / halflife) : 1e8f;
    }

    private static float fastNegexp(float x) {
        // Rational approximation of e^-x for x ≥ 0, equal to 1 at zero: x = 0.342 gives about
        // 0.710, matching the exact value.
        return 1.0f / (1.0f + x + 0.480000019f * x * x + 0.234999999f * x * x * x);
    }

    /**
     * Critically damped spring toward zero: j1 folds the position into the velocity, and the
     * closed form updates both over dt.
     */
    private static void springDecay(float[] xv, float halflife, float dt) {
        float d = halflifeToDamping(halflife);
        float j1 = xv[1] + xv[0] * d;
        float eydt = fastNegexp(d * dt);
        xv[0] = eydt * (xv[0] + j1 * dt);
        xv[1] = eydt * (xv[1] - j1 * d * dt);
    }

    private static void springSimple(float[] xv, float goal, float halflife, float dt) {
        // Shifts to goal-relative coordinates so springDecay can settle toward zero, then shifts
        // back.
        xv[0] -= goal;
        springDecay(xv, halflife, dt);
        xv[0] += goal;
    }

    private void resetState() {
        currentClip = 0;
        currentFrame = 0;
        timeAccum = 0f;
        cooldownCounter = 0;
        idleActive = false;
        filteredSpeedNorm = 0f;
        // Facing starts at PI, and boundPmxPtr is cleared, so callers that rebind must set the
        // model after calling this.
        facingYaw = (float) Math.PI;
        anchorValid = false;
        accumulatedOffset[0] = 0f;
        accumulatedOffset[1] = 0f;
        accumulatedOffset[2] = 0f;
        tsValid = false;
        boundPmxPtr = 0;
    }

}
