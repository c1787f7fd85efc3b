/*
 * Runs a motion-matching graph without a window for a fixed number of 60 fps frames and prints a
 * quality report. main reads tuning values from system properties, loads the native bridge and
 * creates an engine, then wires four nodes: simulated stick input drives a trajectory simulator,
 * and the simulator's predicted positions and directions, plus a database node's output, feed the
 * matching runtime node. After each executor pass, main reads public output fields of the
 * simulator and runtime nodes to build continuity, trajectory-error and movement figures, mostly
 * from frames after the warmup. The executor and engine are destroyed before the report, which
 * uses only values already gathered plus the simulator's last outSimPos.
 */
package com.zalbetro.ngengine;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphExecutor;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.nodes.mm.MM3RuntimeNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3DatabaseNode;
import com.zalbetro.ngengine.nodes.mm.SimInputNode;
import com.zalbetro.ngengine.nodes.mm.TrajectorySimNode;

/**
 * Headless test for MM3 (Motion Matching v3) node in the graph.
 *
 * Metrics collected over a steady-state window (after warmup):
 *   - Frame continuity       sequential vs transition frames
 *   - Trajectory accuracy    match vs simulator-predicted positions & directions
 *   - Movement quality       total distance, lateral deviation, speed
 *
 * System properties (all optional, have defaults):
 *   mm.duration    (float, seconds)  total simulation length  (default 10)
 *   mm.warmup      (float, seconds)  ignored warmup period    (default 2)
 *   mm.cooldown    (int,   frames)   searchCooldown param     (default 10)
 *   mm.inertHL     (float, seconds)  inertHalflife param      (default 0.10)
 *   mm.velHL       (float, seconds)  velHalflife param        (default 0.15)
 *   mm.rotHL       (float, seconds)  rotHalflife param        (default 0.15)
 *   mm.fwdSpeed    (float, m/s)      fwdSpeed param           (default 2.0)
 *   mm.stickX      (float)           joystick X               (default 0)
 *   mm.stickZ      (float)           joystick Z (-1=back,+1=fwd) (default 1)
 */
public final class HeadlessMMTest {

    /**
     * No system property overrides this path, so pointing the test at another database means
     * editing this constant.
     */
    private static final String DB_PATH =
            "D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3";

    /**
     * Fixed timestep; frame counts, event times and the steady-state duration all derive from it.
     */
    private static final float FRAME_DT = 1.0f / 60.0f;

    public static void main(String[] args) {
        // ---- Parse parameters from system properties ----
        float duration   = Float.parseFloat(System.getProperty("mm.duration",   "10"));
        // Values are parsed with parseFloat/parseInt, so a malformed property throws
        // NumberFormatException and ends the run before the engine exists.
        float warmup     = Float.parseFloat(System.getProperty("mm.warmup",     "2"));
        int   cooldown   = Integer.parseInt(System.getProperty("mm.cooldown",   "10"));
        float inertHL    = Float.parseFloat(System.getProperty("mm.inertHL",    "0.1"));
        float velHL      = Float.parseFloat(System.getProperty("mm.velHL",      "0.15"));
        float rotHL      = Float.parseFloat(System.getProperty("mm.rotHL",      "0.15"));
        float fwdSpd     = Float.parseFloat(System.getProperty("mm.fwdSpeed",   "2.0"));
        float stickX     = Float.parseFloat(System.getProperty("mm.stickX",     "0"));
        float stickZ     = Float.parseFloat(System.getProperty("mm.stickZ",     "1"));

        // The casts truncate: a 10 s duration and 2 s warmup give about 600 and 120 frames. If
        // warmup is not shorter than duration, no frame is steady and the steady metrics stay at
        // zero.
        int totalFrames  = (int)(duration / FRAME_DT);
        int warmupFrames = (int)(warmup   / FRAME_DT);

        // ---- Initialize native bridge and engine ----
        System.out.println("Loading native bridge...");
        // The bridge must be loaded before any other bridge call. A zero engine handle means
        // creation failed, and the process exits with status 1 before any graph is built.
        DataFlowBridge.load();
        long engine = DataFlowBridge.dfEngineCreate();
        if (engine == 0) { System.err.println("FATAL: dfEngineCreate failed"); System.exit(1); }

        // ---- Build minimal graph ----
        Mmdb3DatabaseNode dbNode = new Mmdb3DatabaseNode();
        // Node settings are plain public fields, assigned before the graph is built and
        // initialized.
        dbNode.databasePath = DB_PATH;

        SimInputNode inputNode = new SimInputNode();
        // The stick values stay constant for the whole run; nothing else drives this node.
        inputNode.stickX = stickX;
        inputNode.stickZ = stickZ;

        TrajectorySimNode trajSim = new TrajectorySimNode();
        trajSim.velHalflife = velHL;
        trajSim.rotHalflife = rotHL;
        trajSim.fwdSpeed    = fwdSpd;

        MM3RuntimeNode mm3 = new MM3RuntimeNode();
        mm3.searchCooldown  = cooldown;
        mm3.inertHalflife   = inertHL;

        Graph graph = new Graph();
        graph.addNode(dbNode);
        graph.addNode(inputNode);
        graph.addNode(trajSim);
        graph.addNode(mm3);
        // Ports are linked by name: stick outputs drive the simulator, its TrajPos/TrajDir reach
        // the runtime node, and the database reaches the runtime node through its Database port.
        graph.linkByName(inputNode.getId(), "StickX",    trajSim.getId(), "StickX");
        graph.linkByName(inputNode.getId(), "StickZ",    trajSim.getId(), "StickZ");
        graph.linkByName(trajSim.getId(),   "TrajPos",   mm3.getId(),     "TrajPos");
        graph.linkByName(trajSim.getId(),   "TrajDir",   mm3.getId(),     "TrajDir");
        graph.linkByName(dbNode.getId(),    "Database",  mm3.getId(),     "Database");

        FrameContext ctx = new FrameContext();
        ctx.enginePtr    = engine;
        // No window is created in this run, so the handle is zero; the engine handle is the only
        // native resource passed to the nodes.
        ctx.windowHandle = 0L;

        GraphExecutor executor = new GraphExecutor(graph);
        // Init failures are reported through node status rather than exceptions, so the loop below
        // checks every node in execution order.
        executor.init(ctx);

        // Check for init errors
        for (Node n : executor.getExecutionOrder()) {
            if (n.getStatus() == NodeStatus.ERROR) {
                System.err.println("FATAL: Node '" + n.getDisplayName() + "' init failed: " + n.getErrorMessage());
                // On the first failed node, cleanup runs in reverse order of creation (executor,
                // then engine) before exiting with status 1.
                executor.destroy();
                DataFlowBridge.dfEngineDestroy(engine);
                System.exit(1);
            }
        }

        // ---- Metrics collectors ----
        int lastFrame = -1;
        // lastFrame starts at -1 so the first frame is never compared. The steady counters cover
        // only post-warmup frames, while transitionCount counts every transition and is the total
        // shown in the event header.
        int sequentialCount = 0;
        int transitionCount = 0;
        int transitionCountSteady = 0;  // transitions only in steady-state window

        // Trajectory error: per-point sum over steady-state window
        // [point0: T+0.33s, point1: T+0.67s, point2: T+1.00s]
        double[] trajPosErrors = new double[3];  // sum of Euclidean distance
        // Both sums are divided by metricSamples when the report is built.
        double[] trajDirErrors = new double[3];  // sum of angle in radians
        // Counts steady frames whose matched position array had at least six floats.
        int metricSamples = 0;

        // Movement quality
        float maxLateralDev  = 0f;
        // NaN marks "not yet set"; the first steady frame with a matched frame stores its Z here.
        float firstSteadyZ   = Float.NaN;  // Z at first steady frame

        // Transition event log (for debugging continuous issues)
        int maxTransEvents = 20;
        // Only the first 20 transitions are logged; later ones still raise transitionCount.
        int transEventCount = 0;
        float[] transEventTime = new float[maxTransEvents];
        int[]   transEventFrom = new int[maxTransEvents];
        int[]   transEventTo   = new int[maxTransEvents];

        System.out.printf("Running %d frames (%.1fs) at 60fps, warmup=%d frames (%.1fs)...%n",
            totalFrames, duration, warmupFrames, warmup);
        // Timing covers only the frame loop, and feeds the realtime factor in the report.
        long startNanos = System.nanoTime();

        // ---- Main loop ----
        for (int frame = 0; frame < totalFrames; frame++) {
            ctx.dt = FRAME_DT;
            // totalTime accumulates in float, so the first execute already sees one step (about
            // 0.0167 s), not zero.
            ctx.totalTime += FRAME_DT;
            executor.execute(ctx);

            // Read MM3 state directly via public fields (no getters)
            int curFrame = mm3.outputFrame;

            // With 120 warmup frames, frames 0 to 119 are warmup and frame 120 is the first steady
            // one.
            boolean isSteady = (frame >= warmupFrames);

            // ---- Frame continuity tracking ----
            // Transitions are recorded during ALL frames (search at frame 0 with no lastFrame
            // is initialization, not a transition). Continuity % is only measured in steady window.
            if (lastFrame >= 0 && curFrame >= 0) {
                // A repeated or next frame counts as continuous; any other change is a transition.
                // For example, 41→42 and 41→41 are sequential, while 41→43 and 41→12 are
                // transitions.
                boolean seq = (curFrame == lastFrame + 1 || curFrame == lastFrame);
                if (isSteady) {
                    if (seq) sequentialCount++;
                    else transitionCountSteady++;
                }
                // Record all transition events (including warmup) for debugging
                if (!seq) {
                    transitionCount++;
                    if (transEventCount < maxTransEvents) {
                        // Logged time is the frame's start time, one step behind ctx.totalTime;
                        // frame 120 logs 2.00 s.
                        transEventTime[transEventCount] = frame * FRAME_DT;
                        transEventFrom[transEventCount] = lastFrame;
                        transEventTo[transEventCount]   = curFrame;
                        transEventCount++;
                    }
                }
            }
            // Updated even when curFrame is negative, so the first valid frame after a -1 is not
            // compared.
            lastFrame = curFrame;

            if (!isSteady) continue;
            // Continuity was handled above, so these skips affect only the accuracy and movement
            // metrics.
            if (curFrame < 0) continue;  // no matched frame yet

            // ---- Trajectory accuracy (steady-state only) ----
            float[] predTrajPos = trajSim.outTrajPos;   // [x0,z0,x1,z1,x2,z2]
            // Each point i uses indices 2i and 2i+1 as its X and Z.
            float[] predTrajDir = trajSim.outTrajDir;   // [dx0,dz0,...]
            // The matched outputs are held as Object; the pattern matches below skip a sample
            // unless the output is a float[] with at least six entries.
            Object matchPosObj  = mm3.outMatchedTrajPos;
            Object matchDirObj  = mm3.outMatchedTrajDir;

            if (matchPosObj instanceof float[] matchPos && matchPos.length >= 6) {
                for (int i = 0; i < 3; i++) {
                    float dx = predTrajPos[i*2]   - matchPos[i*2];
                    float dz = predTrajPos[i*2+1] - matchPos[i*2+1];
                    // Distance in the XZ plane; an offset of dx 0.3 and dz 0.4 adds 0.5 m.
                    trajPosErrors[i] += Math.sqrt(dx*dx + dz*dz);
                }
                metricSamples++;
            }
            if (matchDirObj instanceof float[] matchDir && matchDir.length >= 6) {
                for (int i = 0; i < 3; i++) {
                    float pdx = predTrajDir[i*2];
                    float pdz = predTrajDir[i*2+1];
                    float mdx = matchDir[i*2];
                    float mdz = matchDir[i*2+1];
                    float dot = pdx * mdx + pdz * mdz;
                    float plen = (float)Math.sqrt(pdx*pdx + pdz*pdz);
                    float mlen = (float)Math.sqrt(mdx*mdx + mdz*mdz);
                    if (plen > 1e-6f && mlen > 1e-6f) {
                        // Clamping keeps rounding from pushing the cosine outside [-1, 1], where
                        // acos would return NaN. Vectors (1,0) and (0,1) give cos 0, which adds
                        // π/2 (90°). A near-zero vector adds nothing for that point.
                        float cosTheta = Math.max(-1f, Math.min(1f, dot / (plen * mlen)));
                        trajDirErrors[i] += Math.acos(cosTheta);
                    }
                }
            }

            // ---- Movement quality ----
            float posX = trajSim.outSimPos[0];
            // Indices 0 and 2 are read as X and Z. Lateral deviation is the largest |X| from X = 0
            // over the steady frames.
            float posZ = trajSim.outSimPos[2];
            maxLateralDev = Math.max(maxLateralDev, Math.abs(posX));
            if (Float.isNaN(firstSteadyZ)) {
                firstSteadyZ = posZ;
            }
        }

        long elapsedNanos = System.nanoTime() - startNanos;

        executor.destroy();
        DataFlowBridge.dfEngineDestroy(engine);

        // ---- Compute final metrics ----
        int steadyTotal = sequentialCount + transitionCountSteady;
        // Zero steady samples give 0% instead of dividing by zero. For example, 470 sequential and
        // 10 transitions give 97.9%.
        float continuityPct = (steadyTotal > 0) ? (100f * sequentialCount / steadyTotal) : 0f;
        // Uses the truncated frame counts: (600 − 120) / 60 gives 8 s.
        float steadyDuration = (totalFrames - warmupFrames) * FRAME_DT;
        float transPerSec = (steadyDuration > 0) ? (transitionCountSteady / steadyDuration) : 0f;

        float finalZ     = trajSim.outSimPos[2];
        // Distance is only the net Z change between the first steady sample and the final frame,
        // so sideways or back-and-forth motion adds nothing. At 2.0 m/s over 8 s, the expected
        // distance is 16 m.
        float totalDist  = Float.isNaN(firstSteadyZ) ? 0f : Math.abs(finalZ - firstSteadyZ);
        float expectedDist = fwdSpd * steadyDuration;
        float avgSpeed   = (steadyDuration > 0) ? (totalDist / steadyDuration) : 0f;

        // ---- Print report ----
        System.out.println();
        System.out.println("=" .repeat(52));
        System.out.println("  MM3 Headless Test — " + describeInput(stickX, stickZ));
        System.out.println("=" .repeat(52));
        System.out.printf("  Database: %s%n", DB_PATH);
        System.out.println();
        System.out.println("  Parameters:");
        System.out.printf("    Search Cooldown .. %d%n",        cooldown);
        System.out.printf("    Inert Halflife ... %.2fs%n",     inertHL);
        System.out.printf("    Vel Halflife ..... %.2fs%n",     velHL);
        System.out.printf("    Rot Halflife ..... %.2fs%n",     rotHL);
        System.out.printf("    Fwd Speed ........ %.2f m/s%n",  fwdSpd);
        System.out.println();
        System.out.println("  Test Config:");
        System.out.printf("    Duration ......... %.1fs (%d frames @ 60fps)%n", duration, totalFrames);
        System.out.printf("    Warmup ........... %.1fs (%d frames)%n",          warmup,   warmupFrames);
        System.out.printf("    Input ............ stickX=%.1f stickZ=%.1f%n",    stickX, stickZ);
        // The realtime factor divides the requested duration, not frames times dt, by wall
        // seconds; 10 s simulated in 0.5 s prints 20.0x.
        System.out.printf("    Wall Time ........ %.2fs (%.1fx realtime)%n",
            elapsedNanos * 1e-9, duration / (elapsedNanos * 1e-9));
        System.out.println();
        System.out.println("-".repeat(52));
        System.out.println("  Results (steady-state)");
        System.out.println("-".repeat(52));
        System.out.printf("  Frame Continuity ... %.1f%% (%d/%d sequential)%n",
            continuityPct, sequentialCount, steadyTotal);
        System.out.printf("  Transitions ........ %d (%.2f/s)%n", transitionCountSteady, transPerSec);

        // Skipped when no valid samples were taken, which avoids dividing by zero below.
        if (metricSamples > 0) {
            System.out.println();
            System.out.println("  Trajectory Position Error:");
            float avgPosErr = 0f;
            // The labels are fixed strings, not derived from the simulator's output.
            String[] labels = {"T+0.33s", "T+0.67s", "T+1.00s"};
            for (int i = 0; i < 3; i++) {
                float err = (float)(trajPosErrors[i] / metricSamples);
                avgPosErr += err;
                System.out.printf("    Point %d (%s) .. %.3f m%n", i+1, labels[i], err);
            }
            // The printed average is the mean of the three per-point means.
            System.out.printf("    Average .......... %.3f m%n", avgPosErr / 3f);

            System.out.println();
            System.out.println("  Trajectory Direction Error:");
            float avgDirErr = 0f;
            for (int i = 0; i < 3; i++) {
                // Radians are averaged first, then converted to degrees.
                float err = (float)Math.toDegrees(trajDirErrors[i] / metricSamples);
                avgDirErr += err;
                System.out.printf("    Point %d (%s) .. %.1f deg%n", i+1, labels[i], err);
            }
            System.out.printf("    Average .......... %.1f deg%n", avgDirErr / 3f);
        }

        System.out.println();
        System.out.println("  Movement Quality:");
        System.out.printf("    Total Distance ... %.2f m (expected %.2f m)%n", totalDist, expectedDist);
        System.out.printf("    Lateral Dev ...... +/-%.3f m (max)%n", maxLateralDev);
        System.out.printf("    Avg Speed ........ %.2f m/s%n", avgSpeed);

        if (transEventCount > 0) {
            System.out.println();
            // At most 10 of the up to 20 stored events are printed, while the header's total
            // includes warmup transitions.
            int show = Math.min(transEventCount, 10);
            System.out.printf("  Transition Events (first %d of %d total):%n", show, transitionCount);
            for (int i = 0; i < show; i++) {
                System.out.printf("    t=%.2fs: frame %d -> %d%n",
                    transEventTime[i], transEventFrom[i], transEventTo[i]);
            }
        }
        System.out.println("=".repeat(52));
    }

    /**
     * Checks run in order and the first match wins. (0, 1) gives "Forward Walk 10.0s" because
     * sz*10 is appended as a float, (0, 0) reaches "Idle", and (0.5, 0.5) falls through to "Custom
     * (0.5, 0.5)".
     */
    private static String describeInput(float sx, float sz) {
        if (sx == 0 && sz > 0)  return "Forward Walk " + (sz * 10) + "s";
        if (sx == 0 && sz < 0)  return "Backward Walk";
        if (sz == 0 && sx > 0)  return "Strafe Left";
        if (sz == 0 && sx < 0)  return "Strafe Right";
        if (sx == 0 && sz == 0) return "Idle";
        return String.format("Custom (%.1f, %.1f)", sx, sz);
    }
}
