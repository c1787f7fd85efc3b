package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode;

/**
 * Trajectory Simulation Node — trajectory generation for Motion Matching.
 *
 * <p>Simulates character movement from keyboard or stick input with velocity/rotation springs
 * and collision against scene boxes, stepping at a fixed 60 Hz. Outputs the simulated state plus
 * predicted future and past trajectory samples relative to the character's facing.
 */
@NodeInfo(name = "Trajectory Sim", category = "Motion Matching")
public class TrajectorySimNode extends Node implements CustomInspectable {

    // ── Traj Preset Constants ──
    public static final int TRAJ_RAPID = 0;
    public static final int TRAJ_SMOOTH = 1;
    public static final int TRAJ_CUSTOM = 2;

    // Preset combo items for ImGui (must be String[] for imgui combo API)
    private static final String[] PRESET_LABELS = {"Rapid", "Smooth", "Custom"};

    // Trajectory sample frames ahead
    private static final int[] TRAJ_FRAMES = { 10, 20, 40 };

    // Past trajectory sample frames back
    private static final int[] PAST_FRAMES = { 40, 20 };
    /**
     * Must stay larger than the largest PAST_FRAMES entry. Reading 40 steps back needs the current
     * entry plus 40 older ones, so 41 slots. With 40 slots the 40-step sample would never leave
     * the velocity fallback.
     */
    private static final int HISTORY_SIZE = 41;

    // Physics substep: fixed 60 Hz
    private static final float FRAME_DT = 1.0f / 60.0f;

    // ── Inputs ──
    @In("StickX") public Object stickXIn = null;
    @In("StickZ") public Object stickZIn = null;
    @In("LookYaw") public Object lookYawIn = null;
    // Jump Y offset relative to ground, for the obstacle height filter
    @In("RootYOffset") public Object rootYOffsetIn = null;
    /**
     * Any other value clears the boxes and turns collision off for that frame.
     */
    @In("SceneBoxes") public Object sceneBoxesIn = null;  // TerrainScannerNode.SceneBoxData

    @Param(value = "Enable", min = 0, max = 1)
    public boolean enable = true;

    // ── Mode ──
    @Param("Turn Mode")
    public boolean turnMode = false;  // false: WASD-style, true: direct turn speed

    // ── Traj Preset ──
    @Param(value = "Traj Preset", choices = {"Rapid", "Smooth", "Custom"})
    public int trajPreset = TRAJ_RAPID;

    // ── Parameters ──
    @Param(value = "Fwd Speed", min = 0, max = 10)
    public float fwdSpeed = 2.0f;

    @Param(value = "Back Speed", min = 0, max = 10)
    public float backSpeed = 1.5f;

    @Param(value = "Side Speed", min = 0, max = 10)
    public float sideSpeed = 2.0f;

    @Param(value = "Turn Speed", min = 0.5f, max = 10.0f)
    public float turnSpeed = 3.0f;  // turn mode: yaw input * speed

    @Param(value = "Vel Halflife", min = 0.01f, max = 2.0f)
    public float velHalflife = 0.15f;

    @Param(value = "Rot Halflife", min = 0.01f, max = 2.0f)
    public float rotHalflife = 0.15f;

    @Param(value = "Capsule Radius", min = 0.0f, max = 1.0f)
    public float capsuleRadius = 0.30f;

    @Param(value = "Ramp Duration", min = 0.0f, max = 1.0f)
    public float rampDuration = 0.2f;  // seconds to ramp up from idle (reduces start slide)

    @Param(value = "Dead Zone Speed", min = 0.0f, max = 0.5f)
    public float deadZoneSpeed = 0.1f;  // full stop when vel < this AND desVel ≈ 0

    @Param(value = "Turn Min Forward", min = 0.0f, max = 3.0f)
    public float turnMinForward = 0.8f;  // min simulated forward speed when turning in-place (0=disable)

    // ── External desired facing angle ──
    public float externalDesAngle = Float.NaN;  // NaN = use computed desAngle

    // ── Ramp state ──
    private float rampTimer = 0f;
    private boolean wasIdle = true;

    // ── Simulation State (velocity-smoothed + collision-corrected) ──
    private float posX, posZ;        // world XZ position
    private float velX, velZ;        // world-space velocity
    private float angle;             // character facing angle (Y rotation)
    private float angVel;            // angular velocity (rad/s) for in-place turn detection
    private float desVelX, desVelZ;  // desired velocity (input direction * speed)
    private float desAngle;          // desired facing angle
    private float lookYaw;           // camera yaw from the LookYaw input
    private float charFootY;        // Character's ground Y = terrainGroundY + jumpY (for obstacle filter)

    // ── Per-sample simulation arrays ──
    // Predicted future trajectory (relative to current pos and facing)
    private final float[] trajPX = new float[TRAJ_FRAMES.length];
    private final float[] trajPZ = new float[TRAJ_FRAMES.length];
    private final float[] trajDX = new float[TRAJ_FRAMES.length];
    private final float[] trajDZ = new float[TRAJ_FRAMES.length];

    // Past trajectory positions/dirs (relative to current pos)
    private final float[] pastPX = new float[2];
    private final float[] pastPZ = new float[2];
    private final float[] pastDX = new float[2];
    private final float[] pastDZ = new float[2];

    // Fixed-step accumulator
    private float timeAccum = 0f;

    // Transient: scene boxes (updated each execute frame)
    private transient float[] sceneBoxes;

    // Scratch for collision resolve
    private final float[] collBuf = new float[4];

    // Position/angle history ring buffer for past trajectory
    private final float[] histPosX = new float[HISTORY_SIZE];
    private final float[] histPosZ = new float[HISTORY_SIZE];
    private final float[] histAngle = new float[HISTORY_SIZE];
    private int histHead = 0;
    private int histCount = 0;

    @Out("SimPos") public float[] outSimPos = new float[3];       // simulated position
    @Out("SimRot") public float[] outSimRot = new float[4];       // simulated facing quaternion
    @Out("SimVel") public float[] outSimVel = new float[3];       // smoothed velocity
    @Out("DesVel") public float[] outDesVel = new float[3];       // desired input velocity
    @Out("TrajPos") public float[] outTrajPos = new float[3 * 2]; // predicted trajectory positions (relative)
    @Out("TrajDir") public float[] outTrajDir = new float[3 * 2]; // predicted trajectory directions (relative)
    @Out("PastTrajPos") public float[] outPastTrajPos = new float[2 * 2];
    @Out("PastTrajDir") public float[] outPastTrajDir = new float[2 * 2];
    @Out("InPlaceTurn") public boolean outInPlaceTurn = false;   // true when in-place turn mode active

    @Override
    public void init(FrameContext ctx) {
        posX = posZ = velX = velZ = angle = angVel = desVelX = desVelZ = desAngle = 0f;
        timeAccum = 0f;
        for (int i = 0; i < TRAJ_FRAMES.length; i++) {
            trajPX[i] = trajPZ[i] = trajDX[i] = 0f;
            // (0, 1) is straight ahead in facing space.
            trajDZ[i] = 1f;
        }
        for (int i = 0; i < 2; i++) {
            pastPX[i] = pastPZ[i] = pastDX[i] = 0f;
            pastDZ[i] = 1f;
        }
        histHead = 0;
        histCount = 0;
        rampTimer = 0f;
        wasIdle = true;
    }

    @Override
    public void execute(FrameContext ctx) {
        if (!enable) return;  // disabled: skip simulation, outputs keep last values

        // Read camera yaw
        if (lookYawIn instanceof Number n) lookYaw = n.floatValue();

        // Character ground Y for obstacle height filter: boxes whose top is below foot + step height are skipped
        float terrainY = 0f;
        // A missing or non-numeric context value counts as ground at 0.
        Object tgy = ctx.get("terrainGroundY");
        if (tgy instanceof Number tgn) terrainY = tgn.floatValue();
        float jumpY = 0f;
        if (rootYOffsetIn instanceof Number yn) jumpY = yn.floatValue();
        charFootY = terrainY + jumpY;

        // Read scene boxes
        if (sceneBoxesIn instanceof TerrainScannerNode.SceneBoxData sbd) {
            sceneBoxes = sbd.packed;
        } else {
            sceneBoxes = null;
        }

        // Fixed-step accumulator: run physics at FRAME_DT intervals
        timeAccum += ctx.dt;
        // Cap to avoid spiral of death on first frame or lag spike
        if (timeAccum > FRAME_DT * 4) timeAccum = FRAME_DT * 4;
        while (timeAccum >= FRAME_DT) {
            timeAccum -= FRAME_DT;
            stepSimulation(ctx.windowHandle, FRAME_DT);
        }

        // Write output (physics step result, no interpolation)
        outSimPos[0] = posX;
        outSimPos[1] = 0f;
        outSimPos[2] = posZ;
        // Pure Y-axis rotation quaternion in x, y, z, w order.
        float halfAngle = angle * 0.5f;
        outSimRot[0] = 0f;
        outSimRot[1] = (float) Math.sin(halfAngle);
        outSimRot[2] = 0f;
        outSimRot[3] = (float) Math.cos(halfAngle);

        // Smoothed velocity
        outSimVel[0] = velX;
        outSimVel[1] = 0f;
        outSimVel[2] = velZ;

        // Desired velocity: raw input × speed
        outDesVel[0] = desVelX;
        outDesVel[1] = 0f;
        outDesVel[2] = desVelZ;

        // Truly idle: no input + no residual velocity
        boolean idle = (desVelX * desVelX + desVelZ * desVelZ < 0.001f)
                      && (velX * velX + velZ * velZ < 0.01f);

        for (int i = 0; i < TRAJ_FRAMES.length; i++) {
            outTrajPos[i * 2] = trajPX[i];
            outTrajPos[i * 2 + 1] = trajPZ[i];
            outTrajDir[i * 2] = trajDX[i];
            outTrajDir[i * 2 + 1] = trajDZ[i];
        }
        if (idle) {
            // Neutral past trajectory: all past samples at current position, facing forward
            for (int i = 0; i < 2; i++) {
                outPastTrajPos[i * 2] = 0f;
                outPastTrajPos[i * 2 + 1] = 0f;
                outPastTrajDir[i * 2] = 0f;
                outPastTrajDir[i * 2 + 1] = 1f;
            }
        } else {
            for (int i = 0; i < 2; i++) {
                outPastTrajPos[i * 2] = pastPX[i];
                outPastTrajPos[i * 2 + 1] = pastPZ[i];
                outPastTrajDir[i * 2] = pastDX[i];
                outPastTrajDir[i * 2 + 1] = pastDZ[i];
            }
        }

        // Publish position to context
        ctx.put("simPos", outSimPos);
    }

    /**
     * One physics step: read input, smooth velocity, update position with collision,
     * update orientation, predict future trajectory and update past trajectory.
     */
    private void stepSimulation(long window, float dt) {
        // ── 1. Read input ──
        float stickX = 0f, stickZ = 0f;

        // Raw keyboard (WASD)
        if (window != 0) {
            // Any exception ends keyboard reading for this step; keys already counted stay
            // counted.
            try {
                // While an ImGui widget has keyboard focus, keys are not read, so typing in a
                // field does not move the character.
                boolean allowKb = !imgui.ImGui.getIO().getWantCaptureKeyboard();
                if (allowKb) {
                    if (org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_W) == org.lwjgl.glfw.GLFW.GLFW_PRESS) stickZ += 1f;
                    if (org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_S) == org.lwjgl.glfw.GLFW.GLFW_PRESS) stickZ -= 1f;
                    // A moves toward +X and D toward -X; opposite keys cancel.
                    if (org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_A) == org.lwjgl.glfw.GLFW.GLFW_PRESS) stickX += 1f;
                    if (org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_D) == org.lwjgl.glfw.GLFW.GLFW_PRESS) stickX -= 1f;
                }
            } catch (Exception ignored) { }
        }

        // External stick inputs (override keyboard if connected)
        if (stickXIn instanceof Number n) stickX = n.floatValue();
        if (stickZIn instanceof Number n) stickZ = n.floatValue();

        // ── 2. Direction mapping ──
        if (turnMode) {
            // Turn mode: stickX → yaw rotation, stickZ → forward/back along facing
            desAngle += stickX * turnSpeed * dt;
            desAngle = wrapAngle(desAngle);
            float speed = (stickZ > 0) ? fwdSpeed * stickZ : backSpeed * stickZ;
            float sa = (float) Math.sin(angle);
            float ca = (float) Math.cos(angle);
            desVelX = speed * sa;
            desVelZ = speed * ca;
        } else {
            // Free mode: normalized stick → desired velocity along world X/Z
            float stickLen = (float) Math.sqrt(stickX * stickX + stickZ * stickZ);
            // Normalising discards analog magnitude: any deflection past the threshold gives full
            // speed, and a diagonal keeps unit length before the per-axis speeds apply.
            if (stickLen > 0.0001f) {
                stickX /= stickLen;
                stickZ /= stickLen;
            } else {
                stickX = 0f;
                stickZ = 0f;
            }

            desVelX = sideSpeed * stickX;
            // Forward and back use different speeds; with stickZ negative, backSpeed * stickZ is
            // negative.
            desVelZ = (stickZ > 0) ? fwdSpeed * stickZ : backSpeed * stickZ;

            // Desired facing angle: external or default 0 (no input-based orientation)
            desAngle = !Float.isNaN(externalDesAngle) ? externalDesAngle : 0f;
        }

        // ── 3. Spring velocity smoothing ──
        float velDecay = fastNegexp(LN2 / velHalflife * dt);
        velX = desVelX + (velX - desVelX) * velDecay;
        velZ = desVelZ + (velZ - desVelZ) * velDecay;

        // Dead zone: full stop when nearly idle
        float velMag = (float) Math.sqrt(velX * velX + velZ * velZ);
        float desVelMag = (float) Math.sqrt(desVelX * desVelX + desVelZ * desVelZ);
        // The spring only approaches zero asymptotically. Once input is released and speed drops
        // below deadZoneSpeed, velocity is snapped to zero so the character stops creeping.
        boolean isIdleNow = (desVelMag < 0.001f && velMag < deadZoneSpeed);

        // Ramp: reset on idle→move transition, ease-in to reduce start slide
        float rampFactor;
        if (isIdleNow) {
            velX = 0f;
            velZ = 0f;
            rampTimer = 0f;
            wasIdle = true;
            rampFactor = 0f;
        } else {
            // The timer restarts only on an idle-to-input transition. Coasting without input above
            // the dead zone keeps the current ramp.
            if (wasIdle && desVelMag > 0.001f) {
                rampTimer = 0f;
                wasIdle = false;
            }
            // Smoothstep ease-in for position update
            rampTimer += dt;
            rampFactor = (rampDuration > 0.001f)
                ? Math.min(rampTimer / rampDuration, 1.0f)
                : 1.0f;
            // Hermite: smooth start and end (0→1, 3t²-2t³)
            rampFactor = rampFactor * rampFactor * (3.0f - 2.0f * rampFactor);
        }

        // ── 4. Position update ──
        posX += velX * dt * rampFactor;
        posZ += velZ * dt * rampFactor;

        // ── 5. Collision resolve against scene boxes (XZ only) ──
        if (sceneBoxes != null) {
            // Use collBuf: [posX, posZ, velX, velZ]
            collBuf[0] = posX;
            collBuf[1] = posZ;
            collBuf[2] = velX;
            collBuf[3] = velZ;
            resolveCollisionXZ();
            posX = collBuf[0];
            posZ = collBuf[1];
            velX = collBuf[2];
            velZ = collBuf[3];
        }

        // ── 6. Spring angle update (shortest-path wrapping) ──
        float rotDecay = fastNegexp(LN2 / rotHalflife * dt);
        // The difference is wrapped so the turn takes the shorter way. angle itself is not wrapped
        // and can leave ±π; only sin/cos and wrapped differences read it.
        float diff = wrapAngle(desAngle - angle);
        angle += diff * (1f - rotDecay);
        // Angular velocity from spring: ω = remaining_diff * spring_strength / dt
        angVel = diff * (1f - rotDecay) / dt;

        // ── 7. Future trajectory prediction ──
        // Copy current state → forward simulate up to the last sample frame (velocity spring + collision)
        float predPX = posX, predPZ = posZ;
        float predVX = velX, predVZ = velZ;
        float predA = angle;
        int tidx = 0;
        // In-place turn: yaw rate > 0.3 rad/s AND desired speed below turnMinForward.
        // The predicted velocity then follows the predicted facing at turnMinForward speed,
        // so the trajectory points where the character is rotating toward.
        boolean inPlaceTurn = turnMinForward > 0 && Math.abs(angVel) > 0.3f &&
            (desVelX * desVelX + desVelZ * desVelZ) < turnMinForward * turnMinForward;
        outInPlaceTurn = inPlaceTurn;
        // Steps 1..40 at 60 Hz cover 2/3 s; samples are taken at steps 10, 20 and 40. TRAJ_FRAMES
        // must be strictly ascending, because tidx only advances when step equals the current
        // entry.
        for (int step = 1; step <= TRAJ_FRAMES[TRAJ_FRAMES.length - 1] && tidx < TRAJ_FRAMES.length; step++) {
            float predDecay = fastNegexp(LN2 / velHalflife * dt);
            float pdvx = desVelX, pdvz = desVelZ;
            if (inPlaceTurn) {
                // Desired velocity along the predicted facing
                float sa = (float) Math.sin(predA);
                float ca = (float) Math.cos(predA);
                pdvx = turnMinForward * sa;
                pdvz = turnMinForward * ca;
            }
            // Same velocity spring as step 3, applied to the predicted state.
            predVX = pdvx + (predVX - pdvx) * predDecay;
            predVZ = pdvz + (predVZ - pdvz) * predDecay;
            predPX += predVX * dt;
            predPZ += predVZ * dt;

            // Collision resolve on the predicted state
            if (sceneBoxes != null) {
                collBuf[0] = predPX; collBuf[1] = predPZ;
                collBuf[2] = predVX; collBuf[3] = predVZ;
                resolveCollisionXZ();
                predPX = collBuf[0]; predPZ = collBuf[1];
                predVX = collBuf[2]; predVZ = collBuf[3];
            }
            // Predicted angle: extrapolate angVel during in-place turn so rotation continues
            float predDesAngle = inPlaceTurn ? desAngle + angVel * step * dt : desAngle;
            float predDiff = wrapAngle(predDesAngle - predA);
            predA += predDiff * (1f - rotDecay);

            if (step == TRAJ_FRAMES[tidx]) {
                // Position relative to current pos, rotated into facing space
                float dX = predPX - posX, dZ = predPZ - posZ;
                float invCos = (float) Math.cos(-angle);
                float invSin = (float) Math.sin(-angle);
                // Rotation by -angle into facing space, where the facing direction (sin angle, cos
                // angle) maps to (0, 1), so +Z is forward.
                trajPX[tidx] = dX * invCos + dZ * invSin;
                trajPZ[tidx] = -dX * invSin + dZ * invCos;

                // Direction at predicted angle (turn rate or settled facing)
                float fwdX = (float) Math.sin(predA);
                float fwdZ = (float) Math.cos(predA);
                trajDX[tidx] = fwdX * invCos + fwdZ * invSin;
                trajDZ[tidx] = -fwdX * invSin + fwdZ * invCos;
                tidx++;
            }
        }

        // ── 8. Position history (for past trajectory) ──
        histPosX[histHead] = posX;
        histPosZ[histHead] = posZ;
        histAngle[histHead] = angle;
        histHead = (histHead + 1) % HISTORY_SIZE;
        if (histCount < HISTORY_SIZE) histCount++;

        // ── 9. Past trajectory ──
        computePastTrajectory();
    }

    /**
     * Compute past trajectory from position history ring buffer.
     */
    private void computePastTrajectory() {
        float invCos = (float) Math.cos(-angle);
        float invSin = (float) Math.sin(-angle);

        for (int i = 0; i < PAST_FRAMES.length; i++) {
            int framesBack = PAST_FRAMES[i];
            // Strictly greater: 20 steps back needs 21 stored steps. Until then, including right
            // after init or teleportReset, the sample is extrapolated from current velocity.
            if (histCount > framesBack) {
                // histHead points at the next slot to write, so histHead - 1 is the newest entry.
                // Adding HISTORY_SIZE keeps the dividend non-negative; e.g. histHead 5, 20 back
                // gives (5 - 1 - 20 + 41) % 41 = 25.
                int pastIdx = (histHead - 1 - framesBack + HISTORY_SIZE) % HISTORY_SIZE;
                float dX = histPosX[pastIdx] - posX;
                float dZ = histPosZ[pastIdx] - posZ;
                pastPX[i] = dX * invCos + dZ * invSin;
                pastPZ[i] = -dX * invSin + dZ * invCos;

                float pastA = histAngle[pastIdx];
                float fwdX = (float) Math.sin(pastA);
                float fwdZ = (float) Math.cos(pastA);
                pastDX[i] = fwdX * invCos + fwdZ * invSin;
                pastDZ[i] = -fwdX * invSin + fwdZ * invCos;
            } else {
                // Not enough history: extrapolate from current velocity
                float t = framesBack * FRAME_DT;
                float dX = -velX * t;
                float dZ = -velZ * t;
                pastPX[i] = dX * invCos + dZ * invSin;
                pastPZ[i] = -dX * invSin + dZ * invCos;

                // Direction: project current facing backwards (same as current, rotated)
                float fwdX = (float) Math.sin(angle);
                float fwdZ = (float) Math.cos(angle);
                pastDX[i] = fwdX * invCos + fwdZ * invSin;
                pastDZ[i] = -fwdX * invSin + fwdZ * invCos;
            }
        }
    }

    /**
     * Reset simulation state to the origin, clearing velocity, history and ramp state.
     */
    public void teleportReset() {
        // All state = 0 (posX=posZ=0), output = initial values.
        posX = posZ = 0f;
        velX = velZ = 0f;
        // The angle starts at the external facing if one is set. Trajectory arrays, desAngle,
        // outSimRot and timeAccum are left as they are. Past samples fall back to velocity
        // extrapolation until the history refills.
        angle = !Float.isNaN(externalDesAngle) ? externalDesAngle : 0f;
        angVel = 0f;
        outSimPos[0] = 0f; outSimPos[1] = 0f; outSimPos[2] = 0f;
        outSimVel[0] = 0f; outSimVel[1] = 0f; outSimVel[2] = 0f;
        histHead = 0;
        histCount = 0;
        rampTimer = 0f;
        wasIdle = true;
    }

    private int lastPreset = -1;

    // ── Traj Preset: apply the parameter profile of the given preset ──
    public void applyPreset(int preset) {
        switch (preset) {
            case TRAJ_RAPID:
                // Rapid Start/Stop: snappy, minimal inertia
                velHalflife = 0.07f;
                rotHalflife = 0.07f;
                rampDuration = 0.15f;
                deadZoneSpeed = 0.10f;
                turnMinForward = 0.80f;
                break;
            case TRAJ_SMOOTH:
                // Smooth Start/Stop: heavier inertia, more ramp
                velHalflife = 0.15f;
                rotHalflife = 0.15f;
                rampDuration = 0.25f;
                deadZoneSpeed = 0.10f;
                turnMinForward = 0.80f;
                break;
            case TRAJ_CUSTOM:
                // Custom: do not touch any params, preserve current values
                break;
        }
    }

    private static final float DEG2RAD = 0.017453292f;  // π/180
    private static final float MAX_STEP_HEIGHT = 0.4f;   // boxes whose top is below foot + this are ignored
    private static final float LN2 = 0.6931472f;

    // ── ImGui Inspector ──
    // Edits apply to this node and to its counterpart in the live graph, if any.
    private TrajectorySimNode getLiveNode(com.zalbetro.ngengine.runtime.LiveGraphManager manager) {
        com.zalbetro.ngengine.graph.Graph live = manager.getLiveGraph();
        if (live == null) return null;
        // Matched by node id. Returns null when there is no live graph or the node found there has
        // another type.
        com.zalbetro.ngengine.graph.Node n = live.getNode(getId());
        return (n instanceof TrajectorySimNode node) ? node : null;
    }

    @Override
    public void renderInspector(com.zalbetro.ngengine.runtime.LiveGraphManager manager) {
        TrajectorySimNode live = getLiveNode(manager);
        float[] v = new float[1];
        if (section("Mode", true)) {
            if (imgui.ImGui.checkbox("Turn Mode", turnMode)) {
                // The imgui checkbox takes the value by copy and returns true on click, so the
                // field is flipped here.
                turnMode = !turnMode; if (live != null) live.turnMode = turnMode;
            }
            if (turnMode) {
                v[0] = turnSpeed; if (imgui.ImGui.sliderFloat("Turn Speed", v, 0.5f, 10f)) { turnSpeed = v[0]; if (live != null) live.turnSpeed = v[0]; }
            }
            v[0] = turnMinForward; if (imgui.ImGui.sliderFloat("Turn Min Forward", v, 0f, 3f)) { turnMinForward = v[0]; if (live != null) live.turnMinForward = v[0]; markCustom(live); }
        }
        if (section("Preset", true)) {
            imgui.type.ImInt presetVal = new imgui.type.ImInt(trajPreset);
            if (imgui.ImGui.combo("Traj Preset", presetVal, PRESET_LABELS)) {
                trajPreset = presetVal.get();
                // Custom only changes the selection; parameters keep their current values.
                if (trajPreset != TRAJ_CUSTOM) applyPreset(trajPreset);
                if (live != null) { live.trajPreset = trajPreset; if (trajPreset != TRAJ_CUSTOM) live.applyPreset(trajPreset); }
            }
        }
        if (section("Velocity", true)) {
            v[0] = velHalflife; if (imgui.ImGui.sliderFloat("Vel Halflife", v, 0.01f, 2f)) { velHalflife = v[0]; if (live != null) live.velHalflife = v[0]; markCustom(live); }
            v[0] = rotHalflife; if (imgui.ImGui.sliderFloat("Rot Halflife", v, 0.01f, 2f)) { rotHalflife = v[0]; if (live != null) live.rotHalflife = v[0]; markCustom(live); }
            v[0] = fwdSpeed; if (imgui.ImGui.sliderFloat("Fwd Speed", v, 0, 10)) { fwdSpeed = v[0]; if (live != null) live.fwdSpeed = v[0]; markCustom(live); }
            v[0] = backSpeed; if (imgui.ImGui.sliderFloat("Back Speed", v, 0, 10)) { backSpeed = v[0]; if (live != null) live.backSpeed = v[0]; markCustom(live); }
            v[0] = sideSpeed; if (imgui.ImGui.sliderFloat("Side Speed", v, 0, 10)) { sideSpeed = v[0]; if (live != null) live.sideSpeed = v[0]; markCustom(live); }
        }
        if (section("Collision", false)) {
            v[0] = capsuleRadius; if (imgui.ImGui.sliderFloat("Capsule Radius", v, 0, 1)) { capsuleRadius = v[0]; if (live != null) live.capsuleRadius = v[0]; markCustom(live); }
        }
        if (section("Anti-Slide", true)) {
            v[0] = rampDuration; if (imgui.ImGui.sliderFloat("Ramp Duration", v, 0, 1)) { rampDuration = v[0]; if (live != null) live.rampDuration = v[0]; markCustom(live); }
            v[0] = deadZoneSpeed; if (imgui.ImGui.sliderFloat("Dead Zone Speed", v, 0, 0.5f)) { deadZoneSpeed = v[0]; if (live != null) live.deadZoneSpeed = v[0]; markCustom(live); }
            if (live != null) {
                float curRamp = rampDuration > 0.001f ? Math.min(live.rampTimer / rampDuration, 1f) : 1f;
                imgui.ImGui.text(String.format("Ramp: %.0f%%  Timer: %.3fs  %s", curRamp * 100f, live.rampTimer, live.wasIdle ? "IDLE" : "MOVING"));
            }
        }
        if (section("Status", false)) {
            if (live != null) {
                imgui.ImGui.text(String.format("Pos: (%.2f, %.2f)", live.posX, live.posZ));
                imgui.ImGui.text(String.format("Vel: (%.2f, %.2f)", live.velX, live.velZ));
                imgui.ImGui.text(String.format("DesVel: (%.2f, %.2f)", live.desVelX, live.desVelZ));
                imgui.ImGui.text(String.format("Angle: %.1f deg", live.angle * 180f / 3.1415927f));
            }
            else { imgui.ImGui.textDisabled("No live data"); }
        }
    }

    /**
     * Called after any slider edit, including speeds and capsule radius, which presets do not set.
     */
    private void markCustom(TrajectorySimNode live) { trajPreset = TRAJ_CUSTOM; if (live != null) live.trajPreset = TRAJ_CUSTOM; }

    /** Capsule vs Box resolve on XZ plane only. collBuf = [posX, posZ, velX, velZ]. */
    private void resolveCollisionXZ() {
        float skipBelow = charFootY + MAX_STEP_HEIGHT;
        // Each box takes 10 floats: center x, y, z at 0..2, half-extents at 3..5, Y rotation in
        // degrees at 6; the rest are not read here. A trailing partial record is ignored.
        int boxCount = sceneBoxes.length / 10;
        // Boxes are resolved one after another in a single pass, each starting from the position
        // left by the previous one.
        for (int bi = 0; bi < boxCount; bi++) {
            int off = bi * 10;
            float by = sceneBoxes[off + 1], hy = sceneBoxes[off + 4];
            // E.g. with the foot at 0, a box centred at y 0.15 with half-height 0.2 has its top at
            // 0.35 < 0.4 and is stepped over. A jump offset raises the foot, so higher boxes are
            // ignored in the air.
            if (by + hy < skipBelow) continue;  // too low (ground helper)

            float bx = sceneBoxes[off], bz = sceneBoxes[off + 2];
            float hx = sceneBoxes[off + 3], hz = sceneBoxes[off + 5];
            float rotRad = sceneBoxes[off + 6] * DEG2RAD;
            float cosR = (float) Math.cos(rotRad), sinR = (float) Math.sin(rotRad);

            // Transforms the position into the box's local frame, rotated by the box's Y angle;
            // the writes to collBuf below apply the inverse rotation.
            float dx = collBuf[0] - bx, dz = collBuf[1] - bz;
            float lx = dx * cosR + dz * sinR, lz = -dx * sinR + dz * cosR;

            // Capsule radius inflates the half-extents
            float ihx = hx + capsuleRadius, ihz = hz + capsuleRadius;

            if (!(Math.abs(lx) < ihx && Math.abs(lz) < ihz)) continue;

            // Push out along the shallower local axis
            float pushX = ihx - Math.abs(lx);
            float pushZ = ihz - Math.abs(lz);
            float lvx = collBuf[2] * cosR + collBuf[3] * sinR;
            float lvz = -collBuf[2] * sinR + collBuf[3] * cosR;
            // Push along the axis with less penetration; on a tie Z is used. The position snaps to
            // the inflated face and the whole local velocity component on that axis is zeroed. The
            // other component is kept, so the capsule slides along the face.
            if (pushX < pushZ) {
                lx = (lx >= 0) ? ihx : -ihx;
                lvx = 0f;
            } else {
                lz = (lz >= 0) ? ihz : -ihz;
                lvz = 0f;
            }
            collBuf[0] = bx + lx * cosR - lz * sinR;
            collBuf[1] = bz + lx * sinR + lz * cosR;
            collBuf[2] = lvx * cosR - lvz * sinR;
            collBuf[3] = lvx * sinR + lvz * cosR;
        }
    }

    /**
     * Rational approximation of exp(-x) for x >= 0, used as the per-step decay of a spring toward
     * its target. With halflife 0.15 s and dt 1/60, x ≈ 0.0770 and the result ≈ 0.926.
     */
    private static float fastNegexp(float x) {
        return 1.0f / (1.0f + x + 0.48f * x * x + 0.235f * x * x * x);
    }

    /**
     * The result lies in [-π, π]; NaN passes through unchanged.
     */
    private static float wrapAngle(float a) {
        while (a >  Math.PI) a -= 2f * (float) Math.PI;
        while (a < -Math.PI) a += 2f * (float) Math.PI;
        return a;
    }
}
