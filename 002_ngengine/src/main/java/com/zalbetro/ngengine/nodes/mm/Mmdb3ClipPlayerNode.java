/*
 * Plays one clip range of a motion database handle. Each execute call advances a float frame
 * offset by dt × speed × fps and wraps it inside the clip. It then seeks one native context, kept
 * across frames, to the resulting absolute frame and copies that frame's local bone rotations and
 * positions into new arrays. Those arrays go out directly, as a skeleton built from local
 * transforms, and through a persistent BvhSkelState whose forward kinematics feed pose features
 * stored in the frame context. The context is created lazily, recreated whenever the incoming
 * database pointer changes, and freed in destroy. The inspector does not edit this instance: it
 * finds the node with the same id in the live graph, changes that node's clip, offset, play state
 * and speed, and seeks its context directly.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import org.lwjgl.glfw.GLFW;

/**
 * MMDB3 Clip Player.
 * Plays back a single clip with interactive controls,
 * then feeds the current pose into a persistent BvhSkelState for PoseFeatures.
 *
 * A single persistent MM3 context is seeked to the target frame each frame
 * instead of being destroyed and recreated.
 *
 * Outputs:
 *   - BoneRotations: quat[nbones*4] for remapNode / viewport
 *   - BonePositions: float[nbones*3] for LocalToGlobal
 *   - Database: Mmdb3Handle passthrough
 *   - BvhSkelState: persistent skeleton for pose feature computation
 */
@NodeInfo(name = "MM3 Clip Player", category = "Motion Matching")
public class Mmdb3ClipPlayerNode extends Node implements CustomInspectable {

    // ─── Input ──────────────────────────────────────────
    @In("Database")
    public Object inputDatabase = null;

    // ─── Outputs ────────────────────────────────────────
    @Out("BoneRotations")
    public Object outBoneRotations = null;

    @Out("BonePositions")
    public Object outBonePositions = null;

    @Out("Database")
    public Object outDatabase = null;

    @Out("BvhSkel")
    public Object outBvhSkel = null;

    @Out("BvhSkelState")
    public Object outBvhSkelState = null;

    /**
     * Frame index the native context reports after the seek, and -1 whenever the outputs are
     * cleared.
     */
    @Out("Frame")
    public int outFrame = -1;

    // ─── Parameters ─────────────────────────────────────
    @Param(value = "Clip Index", min = 0, max = 999)
    public int clipIndex = 0;

    /**
     * Multiplier on the database fps; with a negative value the offset decreases and the wrap loop
     * in execute brings it back into the clip.
     */
    @Param(value = "Speed", min = -2.0f, max = 3.0f)
    public float speed = 1.0f;

    /**
     * Cleared by arrow-key stepping and by the inspector's step buttons, so any manual seek pauses
     * playback.
     */
    @Param("Playing")
    public boolean playing = true;

    /**
     * One-shot flags so that the database summary or missing-input warning, and the first-frame
     * bone dump, each print once per init instead of every frame.
     */
    private transient boolean debugLogged = false;
    private transient boolean debugBoneLogged = false;

    // ─── Engine-owned state ─────────────────────────────
    private transient long ctxPtr = 0;
    /**
     * Database pointer the current context was created for; when the incoming pointer differs,
     * execute destroys and recreates the context.
     */
    private transient long boundDbPtr = 0;
    /**
     * Offset relative to the clip start, not an absolute frame; only its integer part selects the
     * frame that is shown.
     */
    transient float frameOffset = 0;       // float so fractional playback advances accumulate
    /**
     * Created on first use and kept while the bone count stays the same, so its state carries over
     * from frame to frame.
     */
    private transient BvhSkelState bvhSkelState;

    /** Set the current frame offset within the clip. */
    public void setFrameOffset(float offset) { this.frameOffset = offset; }

    // ─── ImGui widget state ─────────────────────────────
    private final transient imgui.type.ImInt imClipIdx = new imgui.type.ImInt(0);
    /**
     * Reused ImGui value holders: the inspector copies the live node's value in before drawing a
     * slider and writes it back only when the slider reports a change.
     */
    private final transient imgui.type.ImFloat imSpeed = new imgui.type.ImFloat(1.0f);

    // ═══════════════════════════════════════════════════════
    // Engine lifecycle
    // ═══════════════════════════════════════════════════════

    @Override
    public void init(FrameContext ctx) {
        // Resets the log flags, pointers and offset, so the first execute after init logs again
        // and creates a new native context.
        debugLogged = false;
        debugBoneLogged = false;
        ctxPtr = 0;
        boundDbPtr = 0;
        frameOffset = 0;
    }

    @Override
    public void execute(FrameContext ctx) {
        // Missing, wrong-typed or invalid input clears every output, so downstream nodes see null
        // instead of the last pose; the warning prints once because debugLogged is then set.
        if (!(inputDatabase instanceof Mmdb3Handle h) || !h.isValid()) {
            if (!debugLogged) {
                System.err.printf("[MM3 ClipPlayer] No valid database input! inputDatabase=%s (type=%s)%n",
                        inputDatabase, inputDatabase != null ? inputDatabase.getClass().getSimpleName() : "null");
                debugLogged = true;
            }
            clearOutputs();
            return;
        }
        Mmdb3Handle db = h;

        if (!debugLogged) {
            System.out.printf("[MM3 ClipPlayer] Database received: %s (frames=%d, bones=%d, ranges=%d, fps=%.0f)%n",
                    db, db.nframes, db.nbones, db.nranges, db.fps);
            debugLogged = true;
        }

        // Lazy-create or recreate persistent MM3 context when dbPtr changes
        if (ctxPtr == 0 || boundDbPtr != db.dbPtr) {
            // Frees the context bound to the previous database before creating one for the new
            // pointer.
            if (ctxPtr != 0) DataFlowBridge.dfMm3CtxDestroy(ctxPtr);
            ctxPtr = DataFlowBridge.dfMm3CtxCreate(db.dbPtr);
            boundDbPtr = db.dbPtr;
            System.out.printf("[MM3 ClipPlayer] Created MM3 context: 0x%X (dbPtr=0x%X)%n", ctxPtr, db.dbPtr);
            // On failure ctxPtr stays 0, so the next execute tries to create the context again.
            if (ctxPtr == 0) {
                System.err.println("[MM3 ClipPlayer] ERROR: Failed to create MM3 context!");
                clearOutputs();
                return;
            }
            // Fresh context — seek to clip start
            frameOffset = 0;
            // The offset is reset together with this seek, because a fresh context may be bound to
            // a database with a different clip layout.
            DataFlowBridge.dfMm3SetFrame(ctxPtr, getClipStart(db));
        }

        // Arrow keys step through the clip (pauses playback)
        if (ctx.windowHandle != 0L && db.rangeStarts != null && !imgui.ImGui.getIO().getWantCaptureKeyboard()) {
            // Keys are read only when there is a window, range data exists and ImGui is not
            // capturing the keyboard, so typing into an ImGui field does not move the clip.
            boolean arrowLeft = GLFW.glfwGetKey(ctx.windowHandle, GLFW.GLFW_KEY_LEFT) == GLFW.GLFW_PRESS;
            boolean arrowRight = GLFW.glfwGetKey(ctx.windowHandle, GLFW.GLFW_KEY_RIGHT) == GLFW.GLFW_PRESS;
            if (arrowLeft || arrowRight) {
                // The timer counts down while either key is held, and a step happens each time it
                // reaches zero.
                keyRepeatTimer -= ctx.dt;
                if (keyRepeatTimer <= 0) {
                    playing = false;
                    int clipLen = getClipEnd(db) - getClipStart(db);
                    int dir = arrowRight ? 1 : -1;
                    // Whole-frame step clamped to 0..clipLen-1; for example, offset 3.7 with the
                    // right arrow becomes 4, and offset 0 with the left arrow stays 0.
                    frameOffset = Math.max(0, Math.min(clipLen - 1, (int)frameOffset + dir));
                    // Reloads KEY_REPEAT_FIRST unless the timer fell more than KEY_REPEAT_FIRST
                    // below zero, which gives KEY_REPEAT_RATE; at dt 0.016 the timer only dips to
                    // about -0.016, so a held key steps every 0.4 s.
                    keyRepeatTimer = (keyRepeatTimer < -KEY_REPEAT_FIRST) ? KEY_REPEAT_RATE : KEY_REPEAT_FIRST;
                }
            } else {
                // Releasing both keys zeroes the timer, so the next press steps on its first
                // frame.
                keyRepeatTimer = 0;
            }
        }

        // Advance frame when playing
        if (playing && db.rangeStarts != null) {
            // For example, dt 0.016, speed 1 and 60 fps add 0.96 frames per call.
            frameOffset += ctx.dt * speed * db.fps;
            int clipStart = getClipStart(db);
            int clipEnd = getClipEnd(db);
            int clipLen = clipEnd - clipStart;
            // Wraps in both directions: with clip length 100, offset 100.5 becomes 0.5 and offset
            // -0.3 becomes 99.7; a zero or negative length skips wrapping and relies on the clamp
            // below.
            if (clipLen > 0) {
                while (frameOffset >= clipLen) frameOffset -= clipLen;
                while (frameOffset < 0) frameOffset += clipLen;
            }
        }

        int clipStart = getClipStart(db);
        int clipEnd = getClipEnd(db);
        // Truncation picks the frame and the two clamps keep it in clipStart..clipEnd-1; for an
        // empty range the second clamp wins and clipStart is used.
        int targetFrame = clipStart + (int) frameOffset;
        if (targetFrame >= clipEnd) targetFrame = clipEnd - 1;
        if (targetFrame < clipStart) targetFrame = clipStart;

        // Seek directly to the target frame.
        DataFlowBridge.dfMm3SetFrame(ctxPtr, targetFrame);
        // Reads back the index the context holds after the seek, rather than reusing targetFrame.
        outFrame = DataFlowBridge.dfMm3GetFrameIndex(ctxPtr);

        // Extract current pose into Java arrays
        int nbones = db.nbones;
        // New arrays every frame, 4 floats per bone for rotations and 3 per bone for positions, so
        // an array already handed downstream is never overwritten by a later frame.
        float[] rots = new float[nbones * 4];
        float[] pos = new float[nbones * 3];
        DataFlowBridge.dfMm3GetAllRotations(ctxPtr, rots, nbones);
        DataFlowBridge.dfMm3GetAllPositions(ctxPtr, pos, nbones);

        // Debug: print bone[0] (Sim) and bone[1] (Hips) once for verification
        if (!debugBoneLogged && outFrame >= 0) {
            // Bone 0 is pos[0..2] and rots[0..3], bone 1 is pos[3..5] and rots[4..7], which is why
            // the second print is guarded by nbones > 1.
            System.out.printf("[MM3 ClipPlayer] Frame=%d | Bone[0](Sim) pos=(%.3f,%.3f,%.3f) rot=(%.3f,%.3f,%.3f,%.3f)%n",
                    outFrame, pos[0], pos[1], pos[2], rots[0], rots[1], rots[2], rots[3]);
            if (nbones > 1) {
                System.out.printf("[MM3 ClipPlayer] Frame=%d | Bone[1](Hips) pos=(%.3f,%.3f,%.3f) rot=(%.3f,%.3f,%.3f,%.3f)%n",
                        outFrame, pos[3], pos[4], pos[5], rots[4], rots[5], rots[6], rots[7]);
            }
            debugBoneLogged = true;
        }

        // Set outputs
        outBoneRotations = rots;
        outBonePositions = pos;
        outDatabase = db;

        // Build BvhSkelData for remapNode
        if (db.boneParents != null && db.boneParents.length == nbones) {
            // Skeleton outputs are produced only when there is exactly one parent index per bone;
            // otherwise outBvhSkel and outBvhSkelState keep their previous values.
            outBvhSkel = BvhSkelData.fromLocal(rots, pos, db.boneParents, nbones);

            // Create/update persistent BvhSkelState for PoseFeatures
            if (bvhSkelState == null || bvhSkelState.nbones != nbones) {
                // Rebuilt only when missing or when the bone count changes, so a new database with
                // the same count keeps the existing state and its bone lengths.
                bvhSkelState = new BvhSkelState(nbones, db.boneParents, db.legHeight, 1.0f);
                if (db.tposeWorldPositions != null) {
                    // Bone lengths are taken from T-pose world positions only when the database
                    // provides them.
                    bvhSkelState.initBoneLengths(db.tposeWorldPositions);
                }
            }

            // Always update FK so world positions/rotations are current
            bvhSkelState.updateFK(rots, pos);
            outBvhSkelState = bvhSkelState;

            // Compute and store pose features in FrameContext
            float[] poseFeatures = bvhSkelState.computePoseFeatures(ctx.dt);
            // The features are computed from the FK just updated, so updateFK must come first;
            // they reach other nodes through the frame context under "mm3PoseFeatures" rather than
            // through an output port.
            ctx.put("mm3PoseFeatures", poseFeatures);
        }
    }

    @Override
    public void destroy() {
        // Freeing the context and zeroing both pointers means a later execute creates a new
        // context.
        if (ctxPtr != 0) {
            DataFlowBridge.dfMm3CtxDestroy(ctxPtr);
            ctxPtr = 0;
        }
        boundDbPtr = 0;
    }

    // ═══════════════════════════════════════════════════════
    // Clip Range Helpers
    // ═══════════════════════════════════════════════════════

    private int getClipStart(Mmdb3Handle db) {
        // A clip index past the last range falls back to the whole database: start 0 here and
        // nframes in getClipEnd.
        if (db.rangeStarts != null && clipIndex < db.nranges)
            return db.rangeStarts[clipIndex];
        return 0;
    }

    private int getClipEnd(Mmdb3Handle db) {
        if (db.rangeStops != null && clipIndex < db.nranges)
            return db.rangeStops[clipIndex];
        return db.nframes;
    }

    /**
     * Only the outputs are reset; the native context, frame offset and skeleton state are kept.
     */
    private void clearOutputs() {
        outBoneRotations = null;
        outBonePositions = null;
        outDatabase = null;
        outBvhSkel = null;
        outBvhSkelState = null;
        outFrame = -1;
    }

    // ── Key repeat state for continuous seek ──
    private transient float keyRepeatTimer = 0f;
    private static final float KEY_REPEAT_FIRST = 0.4f;  // initial delay before repeat
    private static final float KEY_REPEAT_RATE = 0.05f;  // interval between repeats

    // ═══════════════════════════════════════════════════════
    // Custom Inspector (ImGui)
    // ═══════════════════════════════════════════════════════

    /**
     * Get the node instance with this node's id from the live graph,
     * or null if there is no live graph or no matching clip player.
     */
    private Mmdb3ClipPlayerNode getLiveNode(LiveGraphManager manager) {
        var live = manager.getLiveGraph();
        if (live == null) return null;
        var n = live.getNode(this.getId());
        return n instanceof Mmdb3ClipPlayerNode cp ? cp : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // Always use the live node for state display
        Mmdb3ClipPlayerNode live = getLiveNode(manager);
        // All displayed and edited state belongs to the live node, so without a live graph the
        // inspector shows only this message.
        if (live == null) {
            imgui.ImGui.textColored(1f, 0.5f, 0f, 1f, "Live node not available");
            return;
        }

        // Read database from the live node's input
        Mmdb3Handle db = (live.inputDatabase instanceof Mmdb3Handle h && h.isValid())
                ? h : null;

        // ── Playback Controls ──
        if (section("Playback", true)) {
            // Returning here also skips the Database section, so with no database only this
            // message is drawn.
            if (db == null) {
                imgui.ImGui.textDisabled("No database connected");
                return;
            }

            int nranges = db.nranges;

            // Clip selector
            imClipIdx.set(live.clipIndex);
            // The slider spans 0..nranges-1, or 0 when there are no ranges; a change restarts the
            // live node at offset 0 and seeks its context to the new clip's start at once.
            if (imgui.ImGui.sliderInt("Clip", imClipIdx.getData(), 0, Math.max(0, nranges - 1))) {
                live.clipIndex = imClipIdx.get();
                live.frameOffset = 0;
                if (live.ctxPtr != 0)
                    DataFlowBridge.dfMm3SetFrame(live.ctxPtr, live.getClipStart(db));
            }

            if (live.clipIndex < db.nranges) {
                // Falls back to "Clip N" when the names array is absent, too short or holds null
                // at that index.
                String clipName = (db.clipNames != null && live.clipIndex < db.clipNames.length
                        && db.clipNames[live.clipIndex] != null)
                        ? db.clipNames[live.clipIndex] : "Clip " + live.clipIndex;
                imgui.ImGui.textColored(0.4f, 1f, 0.8f, 1f, clipName);
            }

            if (db.rangeStarts != null && live.clipIndex < db.nranges) {
                int start = db.rangeStarts[live.clipIndex];
                int stop = db.rangeStops[live.clipIndex];
                // Duration is frames divided by fps; for example, 120 frames at 30 fps shows 4.0s.
                imgui.ImGui.text(String.format("Range: %d..%d (%d frames, %.1fs)",
                        start, stop, stop - start, (stop - start) / db.fps));
            }

            // Frame slider
            int clipLen = 0;
            if (db.rangeStarts != null && live.clipIndex < db.nranges) {
                clipLen = db.rangeStops[live.clipIndex] - db.rangeStarts[live.clipIndex];
                // A new holder is created each draw from the live offset; only a drag writes the
                // value back, and the seek uses the truncated frame while the fractional offset is
                // kept.
                imgui.type.ImFloat imFrame = new imgui.type.ImFloat(live.frameOffset);
                if (imgui.ImGui.sliderFloat("Frame", imFrame.getData(), 0, clipLen - 1, "%.0f")) {
                    live.frameOffset = imFrame.get();
                    int target = db.rangeStarts[live.clipIndex] + (int) live.frameOffset;
                    if (live.ctxPtr != 0)
                        DataFlowBridge.dfMm3SetFrame(live.ctxPtr, target);
                }
            }

            // Frame step buttons (shown when the clip range is non-empty)
            if (clipLen > 0) {
                int clipStart = db.rangeStarts[live.clipIndex];

                // The outer buttons jump to the first and last frame of the clip and the arrows
                // step one frame; each of them pauses playback.
                if (imgui.ImGui.button("|<"))
                    { stepTo(live, db, 0); }
                imgui.ImGui.sameLine();
                if (imgui.ImGui.arrowButton("##stepBack", imgui.flag.ImGuiDir.Left))
                    { stepBy(live, db, -1); }
                imgui.ImGui.sameLine();
                if (imgui.ImGui.arrowButton("##stepFwd", imgui.flag.ImGuiDir.Right))
                    { stepBy(live, db, 1); }
                imgui.ImGui.sameLine();
                if (imgui.ImGui.button(">|"))
                    { stepTo(live, db, clipLen - 1); }
                imgui.ImGui.sameLine();
                // Shows the truncated offset against the last valid offset, clipLen-1.
                imgui.ImGui.text(String.format(" %d / %d", (int) live.frameOffset, clipLen - 1));
            }

            imgui.ImGui.separator();

            // Play/Pause + Speed
            if (imgui.ImGui.button(live.playing ? "Pause" : "Play")) {
                live.playing = !live.playing;
            }
            imgui.ImGui.sameLine();
            // Copies the live speed in each draw, so changes made elsewhere show in the slider.
            imSpeed.set(live.speed);
            imgui.ImGui.setNextItemWidth(100);
            if (imgui.ImGui.sliderFloat("Speed", imSpeed.getData(), -2.0f, 3.0f, "%.1fx")) {
                live.speed = imSpeed.get();
            }
        }

        // ── Database Info ──
        if (section("Database", false)) {
            if (db != null) {
                imgui.ImGui.text(String.format("Frames: %d | Bones: %d", db.nframes, db.nbones));
                imgui.ImGui.text(String.format("Ranges: %d | FPS: %.0f", db.nranges, db.fps));
                imgui.ImGui.text(String.format("Leg Height: %.4f", db.legHeight));
            } else {
                imgui.ImGui.textDisabled("No database");
            }
        }
    }

    /** Step by delta frames and pause (uses live node state). */
    private void stepBy(Mmdb3ClipPlayerNode live, Mmdb3Handle db, int delta) {
        live.playing = false;
        int clipLen = db.rangeStops[live.clipIndex] - db.rangeStarts[live.clipIndex];
        // Same clamp as the arrow keys: the truncated offset is moved by delta, kept in
        // 0..clipLen-1, then converted to an absolute frame for the seek.
        live.frameOffset = Math.max(0, Math.min(clipLen - 1, (int) live.frameOffset + delta));
        int target = db.rangeStarts[live.clipIndex] + (int) live.frameOffset;
        if (live.ctxPtr != 0) DataFlowBridge.dfMm3SetFrame(live.ctxPtr, target);
    }

    /** Seek to a specific frame index within the clip and pause (uses live node state). */
    private void stepTo(Mmdb3ClipPlayerNode live, Mmdb3Handle db, int frame) {
        live.playing = false;
        int clipLen = db.rangeStops[live.clipIndex] - db.rangeStarts[live.clipIndex];
        // The requested frame is clamped; for example, on a 50-frame clip the >| button lands on
        // offset 49, and a seek happens only if the live node already has a context.
        live.frameOffset = Math.max(0, Math.min(clipLen - 1, frame));
        int target = db.rangeStarts[live.clipIndex] + (int) live.frameOffset;
        if (live.ctxPtr != 0) DataFlowBridge.dfMm3SetFrame(live.ctxPtr, target);
    }
}
