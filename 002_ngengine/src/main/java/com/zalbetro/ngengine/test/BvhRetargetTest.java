/*
 * Runs an automated bone-dump check one frame at a time: tick dispatches on the current State to a
 * handler, which either keeps waiting, advances via transition, or calls fail. It builds the
 * animation-player preset with a fixed model path and IK off, hands it to the LiveGraphManager as
 * a draft and applies it. Once the graph is live, it points the clip player at a named clip and
 * frame and pauses it, then waits a dt-based delay. It then asks the debug bones node for a dump,
 * polls for the path, and checks that the file exists and has bytes. Every failure records its
 * reason and jumps to EXIT, where the window is asked to close and getExitCode reports 0 or 1.
 */
package com.zalbetro.ngengine.test;

import com.zalbetro.ngengine.editor.DefaultPipelineBuilder;
import com.zalbetro.ngengine.editor.NodeEditorUI;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.mm.Mmdb3ClipPlayerNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3Handle;
import com.zalbetro.ngengine.nodes.model.ModelUpdateNode;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderBonesNode;
import com.zalbetro.ngengine.runtime.GraphTransaction;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import java.io.File;

import org.lwjgl.glfw.GLFW;

/**
 * Automated BVH retarget test: loads a preset, poses a clip frame and dumps the bones.
 *
 * State machine:
 *   BUILD       - Load MM3_ANIMATION_PLAYER default preset,
 *                 set model path on PmxModelNode, disable IK on ModelUpdateNode
 *   APPLY       - Apply draft to live graph
 *   WAIT_LIVE   - Wait until graph is live
 *   CONFIGURE   - Set clip "walk1_subject1", frame 7503
 *   STABILIZE   - Wait at least 5 seconds for graph to stabilize
 *   DUMP        - Request a bone dump from DebugRenderBonesNode
 *   WAIT_DUMP   - Wait for dump path to be returned
 *   VERIFY      - Verify dump file exists and is not empty
 *   EXIT        - Signal exit
 *
 * Fail-fast: any state failure logs the error and goes to EXIT; exit code is then 1.
 */
public class BvhRetargetTest {

    /**
     * Prefix for every log line, so this test's output can be picked out of the engine log.
     */
    private static final String TAG = "BvhRetargetTest";

    // ── Config ──
    static final String MODEL_PATH    = "../assets/pmx_models/ゆかりver7/ゆかりver7.pmx";
    static final String CLIP_NAME     = "walk1_subject1";
    static final int    TARGET_FRAME  = 7503;
    /**
     * Seconds, compared against the sum of ctx.dt, not a frame count.
     */
    static final float  STABILIZE_SECONDS = 5.0f;

    // Timeouts (frames)
    static final int MAX_WAIT_LIVE  = 60;
    /**
     * Counted in ticks through framesInState, so a timeout fires on the 61st tick spent in that
     * state (the first tick sees 1, and the check is > 60).
     */
    static final int MAX_WAIT_DUMP  = 60;

    // ── States ──
    private enum State {
        /**
         * INIT only moves to BUILD, so graph building happens on the second tick rather than the
         * first.
         */
        INIT,
        BUILD,
        APPLY,
        WAIT_LIVE,
        CONFIGURE,
        STABILIZE,
        DUMP,
        WAIT_DUMP,
        VERIFY,
        EXIT
    }

    private State state = State.INIT;
    /**
     * Ticks since the last transition; the WAIT_LIVE and WAIT_DUMP timeouts read it.
     */
    private int   framesInState = 0;
    private float stabilizeTimer = 0f;
    /**
     * Set true only after VERIFY succeeds; fail forces it back to false.
     */
    private boolean passed = false;
    /**
     * Stays null unless fail runs; EXIT prints it on failure.
     */
    private String  failReason = null;

    public BvhRetargetTest() {
        System.out.printf("[%s] === BVH Retarget Test ===%n", TAG);
    }

    /**
     * Call once per frame.
     */
    public void tick(FrameContext ctx, LiveGraphManager liveGraphManager,
                     NodeEditorUI editorUI, long window) {
        // Incremented before dispatch, so after a transition (which sets 0) the handler sees 1 on
        // its first tick.
        framesInState++;

        switch (state) {
            case INIT:         doInit(); break;
            case BUILD:        doBuild(liveGraphManager); break;
            case APPLY:        doApply(ctx, liveGraphManager); break;
            case WAIT_LIVE:    doWaitLive(liveGraphManager); break;
            case CONFIGURE:    doConfigure(liveGraphManager); break;
            case STABILIZE:    doStabilize(ctx); break;
            case DUMP:         doDump(liveGraphManager); break;
            case WAIT_DUMP:    doWaitDump(liveGraphManager); break;
            case VERIFY:       doVerify(liveGraphManager); break;
            // EXIT never transitions, so each further tick repeats the result line and the close
            // request.
            case EXIT:         doExit(window); break;
        }
    }

    private void doInit() {
        transition(State.BUILD);
    }

    private void doBuild(LiveGraphManager mgr) {
        System.out.printf("[%s] BUILD: Loading MM3_ANIMATION_PLAYER preset%n", TAG);
        Graph defaultGraph = DefaultPipelineBuilder.build(DefaultPipelineBuilder.Preset.MM3_ANIMATION_PLAYER);

        // Set model path on PmxModelNode and disable IK on ModelUpdateNode
        for (Node n : defaultGraph.getNodes().values()) {
            // Both checks are independent and the loop does not break, so every matching node gets
            // the setting.
            if (n instanceof PmxModelNode) {
                PmxModelNode pmx = (PmxModelNode) n;
                pmx.modelPath = MODEL_PATH;
                System.out.printf("[%s] BUILD: Model path set: %s%n", TAG, MODEL_PATH);
            }
            if (n instanceof ModelUpdateNode) {
                ModelUpdateNode upd = (ModelUpdateNode) n;
                upd.enableIk = false;
                System.out.printf("[%s] BUILD: IK disabled on ModelUpdateNode%n", TAG);
            }
        }

        // Only the draft changes here; nothing runs live until APPLY on the next tick.
        mgr.replaceDraft(defaultGraph);
        transition(State.APPLY);
    }

    private void doApply(FrameContext ctx, LiveGraphManager mgr) {
        System.out.printf("[%s] APPLY: Applying draft...%n", TAG);
        // On failure, the manager's errorMessage becomes failReason.
        GraphTransaction.Result result = mgr.applyDraft(ctx);
        if (result.success) {
            System.out.printf("[%s] APPLY: Draft applied successfully%n", TAG);
            transition(State.WAIT_LIVE);
        } else {
            fail("APPLY failed: " + result.errorMessage);
        }
    }

    private void doWaitLive(LiveGraphManager mgr) {
        // Polled each tick, because a successful apply is not assumed to mean isLive is already
        // true.
        if (mgr.isLive()) {
            System.out.printf("[%s] WAIT_LIVE: Graph is live%n", TAG);
            transition(State.CONFIGURE);
        } else if (framesInState > MAX_WAIT_LIVE) {
            fail("WAIT_LIVE timeout: graph not live after " + MAX_WAIT_LIVE + " frames");
        }
    }

    private void doConfigure(LiveGraphManager mgr) {
        // The clip player is looked up in the live graph, since that is the graph being executed.
        Graph live = mgr.getLiveGraph();
        if (live == null) {
            fail("CONFIGURE: live graph is null");
            return;
        }

        // Find ClipPlayer node
        Mmdb3ClipPlayerNode clipPlayer = null;
        // The first clip player found is used; any others are left unchanged.
        for (Node n : live.getNodes().values()) {
            if (n instanceof Mmdb3ClipPlayerNode) {
                clipPlayer = (Mmdb3ClipPlayerNode) n;
                break;
            }
        }
        if (clipPlayer == null) {
            fail("CONFIGURE: Mmdb3ClipPlayerNode not found in live graph");
            return;
        }

        // Set clip index to match CLIP_NAME and set frame
        if (clipPlayer.inputDatabase instanceof Mmdb3Handle) {
            Mmdb3Handle dbHandle = (Mmdb3Handle) clipPlayer.inputDatabase;
            if (dbHandle.isValid()) {
                int clipIdx = -1;
                // Find clip by name
                if (dbHandle.clipNames != null) {
                    for (int i = 0; i < dbHandle.clipNames.length; i++) {
                        if (CLIP_NAME.equals(dbHandle.clipNames[i])) {
                            clipIdx = i;
                            break;
                        }
                    }
                }
                if (clipIdx < 0) {
                    fail("CONFIGURE: Clip '" + CLIP_NAME + "' not found in database");
                    return;
                }
                System.out.printf("[%s] CONFIGURE: Found clip '%s' at index %d%n", TAG, CLIP_NAME, clipIdx);
                // Use absolute frame → clip-relative offset
                int clipStart = dbHandle.rangeStarts[clipIdx];
                int clipEnd = dbHandle.rangeStops[clipIdx];
                float offset = (float)(TARGET_FRAME - clipStart);
                // The absolute frame becomes an offset into the clip and is clamped into [0,
                // length-1]. With a range of 7000..8000 the offset is 503 and is kept; with
                // 8000..9000 it is -497, clamped to 0; with 6000..7000 it is 1503, clamped to 999.
                if (TARGET_FRAME < clipStart || TARGET_FRAME >= clipEnd) {
                    System.out.printf("[%s] CONFIGURE: WARNING: TARGET_FRAME %d outside clip range %d..%d, clamping%n",
                            TAG, TARGET_FRAME, clipStart, clipEnd);
                    offset = Math.max(0, Math.min(offset, clipEnd - clipStart - 1));
                }
                System.out.printf("[%s] CONFIGURE: Frame %d (offset %.0f within clip range %d..%d)%n",
                        TAG, TARGET_FRAME, offset, clipStart, clipEnd);
                clipPlayer.clipIndex = clipIdx;
                // Paused so the pose holds at this offset through STABILIZE and the dump.
                clipPlayer.playing = false;
                clipPlayer.setFrameOffset(offset);
            } else {
                fail("CONFIGURE: ClipPlayer has no valid database (may need more frames to load)");
                return;
            }
        } else {
            fail("CONFIGURE: ClipPlayer has no valid database (may need more frames to load)");
            return;
        }

        transition(State.STABILIZE);
        // Reset here because doStabilize only adds to the timer and never clears it.
        stabilizeTimer = 0f;
        System.out.printf("[%s] STABILIZE: Waiting %.1f seconds...%n", TAG, STABILIZE_SECONDS);
    }

    private void doStabilize(FrameContext ctx) {
        // At a steady 60 fps (dt about 0.0167) this takes about 300 ticks.
        stabilizeTimer += ctx.dt;
        if (stabilizeTimer >= STABILIZE_SECONDS) {
            System.out.printf("[%s] STABILIZE: Complete (%.1fs elapsed)%n", TAG, stabilizeTimer);
            transition(State.DUMP);
        }
    }

    private void doDump(LiveGraphManager mgr) {
        Graph live = mgr.getLiveGraph();
        if (live == null) {
            fail("DUMP: live graph is null");
            return;
        }

        // Find DebugRenderBonesNode and trigger dump
        DebugRenderBonesNode debugNode = findNode(live, DebugRenderBonesNode.class);
        if (debugNode == null) {
            fail("DUMP: DebugRenderBonesNode not found in live graph");
            return;
        }

        // The node reports its result later through getLastDumpPath, which WAIT_DUMP polls.
        debugNode.requestDump();
        System.out.printf("[%s] DUMP: Triggered bone dump%n", TAG);
        transition(State.WAIT_DUMP);
    }

    private void doWaitDump(LiveGraphManager mgr) {
        Graph live = mgr.getLiveGraph();
        if (live == null) {
            fail("WAIT_DUMP: live graph is null");
            return;
        }

        DebugRenderBonesNode debugNode = findNode(live, DebugRenderBonesNode.class);
        if (debugNode == null) {
            fail("WAIT_DUMP: DebugRenderBonesNode not found");
            return;
        }

        // A null path means the dump has not finished yet.
        String path = debugNode.getLastDumpPath();
        if (path != null) {
            System.out.printf("[%s] WAIT_DUMP: Dump path received: %s%n", TAG, path);
            transition(State.VERIFY);
        } else if (framesInState > MAX_WAIT_DUMP) {
            fail("WAIT_DUMP timeout: no dump path after " + MAX_WAIT_DUMP + " frames");
        }
    }

    private void doVerify(LiveGraphManager mgr) {
        Graph live = mgr.getLiveGraph();
        DebugRenderBonesNode debugNode = (live != null) ? findNode(live, DebugRenderBonesNode.class) : null;
        if (debugNode == null) {
            fail("VERIFY: DebugRenderBonesNode not found");
            return;
        }

        String path = debugNode.getLastDumpPath();
        // The node reports a failed dump as a path string beginning with "ERROR:", so such a path
        // counts as a failure.
        if (path == null || path.startsWith("ERROR:")) {
            fail("VERIFY: Dump failed: " + path);
            return;
        }

        File f = new File(path);
        if (!f.exists()) {
            fail("VERIFY: Dump file does not exist: " + path);
            return;
        }
        // Catches a dump that created the file but wrote nothing to it.
        if (f.length() == 0) {
            fail("VERIFY: Dump file is empty: " + path);
            return;
        }

        System.out.printf("[%s] VERIFY: Dump file: %s (%d bytes)%n", TAG, path, f.length());
        passed = true;
        transition(State.EXIT);
    }

    private void doExit(long window) {
        if (passed) {
            System.out.printf("[%s] === PASS ===%n", TAG);
        } else {
            System.out.printf("[%s] === FAIL: %s ===%n", TAG, failReason);
        }
        // Only requests a close; the main loop has to stop and then read getExitCode.
        GLFW.glfwSetWindowShouldClose(window, true);
    }

    /**
     * Resetting the counter makes each timeout apply to the current state alone.
     */
    private void transition(State next) {
        state = next;
        framesInState = 0;
    }

    /**
     * Errors go to stderr while progress goes to stdout; the test always ends through EXIT.
     */
    private void fail(String reason) {
        System.err.printf("[%s] FAIL: %s%n", TAG, reason);
        failReason = reason;
        passed = false;
        transition(State.EXIT);
    }

    /**
     * The cast is guarded by isInstance, so the unchecked warning cannot turn into a wrong type
     * here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T findNode(Graph graph, Class<T> type) {
        for (Node n : graph.getNodes().values()) {
            if (type.isInstance(n)) return (T) n;
        }
        return null;
    }

    /**
     * Returns 1 until VERIFY passes, including when it is called before the test has finished.
     */
    public int getExitCode() {
        return passed ? 0 : 1;
    }
}
