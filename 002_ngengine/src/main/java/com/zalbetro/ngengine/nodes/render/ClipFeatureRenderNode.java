/*
 * Visualizes motion-matching feature vectors from a database handle as debug geometry. On the
 * first execute it reads the database's normalization offset and scale; after that it denormalizes
 * every frame of the selected clip into a cache. Each execute then draws a dot cloud over the
 * clip, a detailed view of one frame, that frame's skeleton and an optional query vector, all into
 * a DebugDrawList kept in the frame context. Positions are scaled by the database's leg height,
 * then rotated about the vertical axis and moved into the simulation's frame unless origin display
 * is chosen. renderInspector reads and writes the node with the same id in the live graph through
 * reflection and mirrors each change onto this instance; a clip change also clears that node's
 * cached clip index so it reloads.
 */
package com.zalbetro.ngengine.nodes.render;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.mm.BvhSkelData;
import com.zalbetro.ngengine.nodes.mm.Mm3FeatureQuery;
import com.zalbetro.ngengine.nodes.mm.Mmdb3Handle;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

import java.lang.reflect.Field;

/**
 * Debug visualization node for MotionMatching feature vectors.
 *
 * Reads the full 54-dim feature vector per frame and renders all features
 * as 3D trajectories and points in the viewport. Supports both database
 * frames and query features for side-by-side comparison.
 *
 * Feature layout (54 dims):
 *   [0:3]   LFoot position
 *   [3:6]   RFoot position
 *   [6:9]   LFoot velocity
 *   [9:12]  RFoot velocity
 *   [12:15] LHand position
 *   [15:18] RHand position
 *   [18:21] LHand velocity
 *   [21:24] RHand velocity
 *   [24:27] Pelvis velocity
 *   [27:28] Pelvis height
 *   [28:31] Chest position
 *   [31:34] Chest velocity
 *   [34:38] Past trajectory positions (2 pairs: x,z per timestep)
 *   [38:44] Future trajectory positions (3 pairs: x,z per timestep)
 *   [44:48] Past direction vectors (2 pairs: nx,nz)
 *   [48:54] Future direction vectors (3 pairs: nx,nz)
 */
@NodeInfo(name = "Clip Feature Render", category = "Render")
public class ClipFeatureRenderNode extends Node implements CustomInspectable {

    /**
     * Inputs arrive as plain Objects, and execute and the inspector check them with instanceof, so
     * a value of the wrong type behaves exactly like a disconnected input.
     */
    @In("Database") public Object inputDatabase = null;
    @In("SimPos")   public Object inSimPos = null;
    @In("SimRot")   public Object inSimRot = null;
    @In("FeatureQuery") public Object inFeatureQuery = null;

    /**
     * Boolean parameters with a 0..1 range; enable gates all drawing in execute, and xray is
     * passed to every addPoint and addLine call.
     */
    @Param(value = "Enable", min = 0, max = 1)  public boolean enable = true;
    @Param(value = "X-Ray", min = 0, max = 1)   public boolean xray = true;

    // -- Clip / frame navigation --
    public int selectedClip = 0;
    /**
     * Clip-relative frame index; playback advances it and wraps it to 0, and execute clamps it to
     * the cached clip length before using it.
     */
    public int selectedLocalFrame = 0;

    // -- Display toggles --
    public boolean showAllFrames = true;       // colored dot cloud of all frames
    public boolean showSingleFrame = true;     // detailed vectors for selected frame
    /**
     * When true, features are drawn around (0,0) with no rotation, and SimPos and SimRot are
     * ignored.
     */
    public boolean showAtOrigin = true;        // render in identity space
    public boolean showFootPos = true;
    public boolean showFootVel = false;
    public boolean showHipVel = false;
    public boolean showTrajPos = true;
    public boolean showTrajDir = true;
    public boolean showPastTraj = true;
    public boolean showFutureTraj = true;
    public boolean showQueryOverlay = true;

    /**
     * Stride through the clip for the dot cloud; execute treats values below 1 as 1, and the
     * inspector slider limits it to 1..20.
     */
    public int frameSampleStep = 1;  // sample every Nth frame for cloud mode

    // -- Skeleton --
    public boolean showSkeleton = true;

    // -- Playback --
    public boolean playing = false;

    // -- Internal state --
    private transient int cachedClipIdx = -1;
    /**
     * Denormalized features for the current clip, one 54-float array per clip-relative frame;
     * rebuilt by cacheClipFeatures whenever the clamped clip differs from cachedClipIdx.
     */
    private transient float[][] cachedRawFeatures;   // [nframes_in_clip][54]
    private transient int cachedClipFrames;
    /**
     * Per-dimension normalization read from native code once; null means not loaded, so init and
     * destroy reset it to force a fresh read on the next execute.
     */
    private transient float[] featureOffset;
    private transient float[] featureScale;
    /**
     * Copied from the database together with offset and scale, and multiplied into every position
     * and velocity feature before drawing; direction features are left unscaled.
     */
    private transient float cachedLegHeight;

    /**
     * Carries leftover time between engine frames, so playback steps at db.fps whatever the engine
     * frame rate is.
     */
    private transient float playAccum;

    /**
     * Last outcome of execute, shown in the inspector's Status section for the live node.
     */
    transient String statusText = "";

    // Feature group definitions for display
    private static final int[][] GROUP_RANGES = {
        {0, 3},    // LFoot Pos
        {3, 6},    // RFoot Pos
        {6, 9},    // LFoot Vel
        {9, 12},   // RFoot Vel
        {12, 15},  // LHand Pos
        {15, 18},  // RHand Pos
        {18, 21},  // LHand Vel
        {21, 24},  // RHand Vel
        {24, 27},  // Pelvis Vel
        {27, 28},  // Pelvis H
        {28, 31},  // Chest Pos
        {31, 34},  // Chest Vel
        {34, 38},  // Past Traj Pos
        {38, 44},  // Fut Traj Pos
        {44, 48},  // Past Traj Dir
        {48, 54},  // Fut Traj Dir
    };
    /**
     * Labels paired index for index with GROUP_RANGES, whose rows are half-open [start, end)
     * slices of the 54-float vector; both arrays must keep the same length because the inspector
     * loops over one and indexes the other.
     */
    private static final String[] GROUP_NAMES = {
        "LFoot Pos", "RFoot Pos", "LFoot Vel", "RFoot Vel",
        "LHand Pos", "RHand Pos", "LHand Vel", "RHand Vel",
        "Pelvis Vel", "Pelvis H", "Chest Pos", "Chest Vel",
        "Past Traj Pos", "Fut Traj Pos", "Past Traj Dir", "Fut Traj Dir"
    };

    /**
     * Must equal db.nfeatures; execute rejects any database of another width, which keeps every
     * hard-coded index below inside a 54-float array.
     */
    private static final int NFEATURES = 54;

    // ================================================================
    //  Engine hooks
    // ================================================================

    @Override
    public void init(FrameContext ctx) {
        // Clearing the cache index and arrays makes the next execute reload offset and scale and
        // re-read the clip from native memory.
        cachedClipIdx = -1;
        cachedRawFeatures = null;
        featureOffset = null;
        featureScale = null;
    }

    @Override
    public void execute(FrameContext ctx) {
        // A context-wide switch, true by default, turns this drawing off without touching the
        // node's own enable flag.
        if (!ctx.get("csm.clipFeatureDrawEnabled", Boolean.TRUE)) return;
        if (!enable) return;

        // The pattern binding both type-checks the input and names it db; without a native context
        // the reads below have nothing to read from.
        if (!(inputDatabase instanceof Mmdb3Handle db) || !db.isValid() || !db.hasContext()) {
            statusText = "No database/context";
            return;
        }
        // Clip boundaries are needed to locate frames, and the feature width must match the fixed
        // index layout used by every drawing method.
        if (db.rangeStarts == null || db.nfeatures != NFEATURES) {
            statusText = "Bad database";
            return;
        }

        // Lazy-load feature offset/scale from native
        if (featureOffset == null) {
            // Offset and scale come from one native call, only on the first run; leg height is
            // captured at the same moment, so a later change of db.legHeight shows only after init
            // or destroy clears featureOffset.
            featureOffset = new float[NFEATURES];
            featureScale = new float[NFEATURES];
            DataFlowBridge.dfMm3GetFeatureOffsetScale(db.ctxPtr, featureOffset, featureScale);
            cachedLegHeight = db.legHeight;
        }

        // Clamps the choice into [0, nranges-1] without rewriting selectedClip; for example
        // selectedClip 7 with 5 ranges draws clip 4.
        int clip = Math.max(0, Math.min(selectedClip, db.nranges - 1));

        // Cache features when clip changes
        if (clip != cachedClipIdx) {
            // Re-reads every frame of the clip through native calls, which is why it runs only
            // when the clip changes and not on every frame.
            cacheClipFeatures(db, clip);
        }
        // A zero-length clip leaves cachedClipFrames at 0, so drawing stops here with a status
        // message.
        if (cachedRawFeatures == null || cachedClipFrames == 0) {
            statusText = "No features cached";
            return;
        }

        // Advance playback
        if (playing && cachedClipFrames > 0) {
            // Accumulated time is spent in whole source frames. Example: fps 30 gives frameDt of
            // about 0.0333, so a 0.1 s engine step advances three frames and keeps the small
            // remainder in playAccum; stepping past the last frame wraps to 0.
            playAccum += ctx.dt;
            float frameDt = 1.0f / db.fps;
            while (playAccum >= frameDt) {
                playAccum -= frameDt;
                selectedLocalFrame++;
                if (selectedLocalFrame >= cachedClipFrames) {
                    selectedLocalFrame = 0;
                }
            }
        }

        // Clamped again because the inspector can set selectedLocalFrame beyond the current clip,
        // for example just after switching to a shorter clip.
        int localFrame = Math.max(0, Math.min(selectedLocalFrame, cachedClipFrames - 1));

        // Compute simSpace -> world transform
        float cx, cz, cosA, sinA;
        // cx, cz, cosA and sinA define a yaw plus horizontal translation applied to each local
        // point: wx = cx + x·cos + z·sin, wz = cz − x·sin + z·cos.
        if (showAtOrigin) {
            cx = 0; cz = 0; cosA = 1; sinA = 0;
        } else if (inSimPos instanceof float[] sp && sp.length >= 3
                && inSimRot instanceof float[] sr && sr.length >= 4) {
            cx = sp[0]; cz = sp[2];
            // sr is read as a quaternion with y at index 1 and w at index 3; for a pure rotation
            // about the vertical axis, twice atan2(y, w) is the yaw. Example: sr = (0, 0.7071, 0,
            // 0.7071) gives angle π/2, cosA 0 and sinA 1, so local point (1, 0) lands at (cx, cz −
            // 1).
            float angle = 2.0f * (float) Math.atan2(sr[1], sr[3]);
            cosA = (float) Math.cos(angle);
            sinA = (float) Math.sin(angle);
        } else {
            // Missing or too-short SimPos or SimRot arrays fall back to the same identity
            // placement as showAtOrigin.
            cx = 0; cz = 0; cosA = 1; sinA = 0;
        }

        // Get or create draw list
        DebugDrawList dl = (DebugDrawList) ctx.get("clipFeatureDraw");
        if (dl == null) {
            dl = new DebugDrawList();
            ctx.put("clipFeatureDraw", dl);
        }

        // Trajectory geometry sits at this fixed height, while foot markers use the heights stored
        // in the features.
        float groundY = 0.05f;

        // All frames in clip (colored dot cloud)
        if (showAllFrames) {
            // Cloud mode draws only trajectory points for every step-th frame, with
            // detailed=false: 3-pixel dots at alpha 0.4 and no lines or arrows.
            int step = Math.max(1, frameSampleStep);
            for (int f = 0; f < cachedClipFrames; f += step) {
                drawFrameTrajectory(dl, cachedRawFeatures[f], cx, cz, cosA, sinA, groundY, 0.4f, false);
            }
        }

        // Single frame (detailed)
        if (showSingleFrame && localFrame < cachedClipFrames) {
            float[] raw = cachedRawFeatures[localFrame];
            // Detailed mode adds connecting lines and direction arrows at full alpha, and
            // drawFramePose then adds foot and hip markers.
            drawFrameTrajectory(dl, raw, cx, cz, cosA, sinA, groundY, 1.0f, true);
            drawFramePose(dl, raw, cx, cz, cosA, sinA, groundY);
        }

        // Skeleton
        if (showSkeleton && localFrame < cachedClipFrames && db.boneParents != null) {
            // Bone data is addressed by global frame, the clip start plus the local offset; clip
            // start 1200 and local frame 15 read frame 1215.
            int globalFrame = db.rangeStarts[clip] + localFrame;
            int nbones = db.nbones;
            float[] bonePos = new float[nbones * 3];
            float[] boneRot = new float[nbones * 4];
            DataFlowBridge.dfMm3ReadFrameBones(db.ctxPtr, globalFrame, bonePos, boneRot, nbones);
            // Local rotations (4 floats per bone) and positions (3 per bone) are combined with the
            // parent table; the skeleton is drawn without the cx/cz rotation used for the
            // features.
            BvhSkelData skel = BvhSkelData.fromLocal(boneRot, bonePos, db.boneParents, nbones);
            drawSkeleton(dl, skel, xray);
        }

        // Query overlay
        if (showQueryOverlay && inFeatureQuery instanceof Mm3FeatureQuery fq
                && fq.rawQuery != null && fq.rawQuery.length >= NFEATURES) {
            // The query must hold at least 54 floats because the overlay indexes up to 53.
            drawQueryOverlay(dl, fq.rawQuery, cx, cz, cosA, sinA, groundY);
        }

        // Status
        String clipName = (db.clipNames != null && clip < db.clipNames.length && db.clipNames[clip] != null)
                ? db.clipNames[clip] : "clip_" + clip;
        // Same global-index formula as the skeleton block, recomputed because that variable is
        // scoped inside it.
        int globalFrame = db.rangeStarts[clip] + localFrame;
        statusText = String.format("%s | frame %d/%d (global %d)",
                clipName, localFrame, cachedClipFrames, globalFrame);
    }

    @Override
    public void destroy() {
        // Drops the cached arrays the same way init does, so any later run starts with a native
        // reload.
        cachedClipIdx = -1;
        cachedRawFeatures = null;
        featureOffset = null;
        featureScale = null;
    }

    // ================================================================
    //  Feature caching
    // ================================================================

    private void cacheClipFeatures(Mmdb3Handle db, int clip) {
        // rangeStarts and rangeStops give a half-open span of global frames; start 100 and stop
        // 160 cache 60 frames, 100 through 159.
        int start = db.rangeStarts[clip];
        int stop = db.rangeStops[clip];
        int nframes = stop - start;
        cachedRawFeatures = new float[nframes][];
        // One scratch buffer receives each normalized frame, while each denormalized row gets its
        // own array, so cached rows do not change when the buffer is reused.
        float[] normBuf = new float[NFEATURES];
        for (int f = 0; f < nframes; f++) {
            DataFlowBridge.dfMm3ReadFrameFeatures(db.ctxPtr, start + f, normBuf, NFEATURES);
            float[] raw = new float[NFEATURES];
            for (int j = 0; j < NFEATURES; j++) {
                // Undoes the database normalization, raw = norm × scale + offset; norm 0.5, scale
                // 2.0 and offset 0.1 give 1.1.
                raw[j] = normBuf[j] * featureScale[j] + featureOffset[j];
            }
            cachedRawFeatures[f] = raw;
        }
        // Index and frame count are set only after every row is filled.
        cachedClipIdx = clip;
        cachedClipFrames = nframes;
        System.out.printf("[ClipFeatureRender] Cached clip %d (%s): %d frames%n",
                clip, db.clipNames != null && clip < db.clipNames.length ? db.clipNames[clip] : "?", nframes);
    }

    // ================================================================
    //  Drawing: trajectory
    // ================================================================

    // Future traj temporal brightness: near=1.0, mid=0.65, far=0.35
    private static final float[] TRAJ_BRIGHTNESS = {1.0f, 0.65f, 0.35f};

    /**
     * Past samples (indices 34..37) and future samples (38..43) are x,z pairs scaled by leg
     * height; the directions at 44..47 and 48..53 are rotated but not scaled, and both
     * trajectories also need showTrajPos.
     */
    private void drawFrameTrajectory(DebugDrawList dl, float[] raw,
                                      float cx, float cz, float cosA, float sinA,
                                      float y, float alpha, boolean detailed) {
        float lh = cachedLegHeight;

        // Past trajectory
        if (showPastTraj && showTrajPos) {
            // The line chain starts at the root (cx, cz), so the first segment joins the root to
            // sample 0 and the next joins sample 0 to sample 1.
            float prevPx = cx, prevPz = cz;
            for (int i = 0; i < 2; i++) {
                float lpx = raw[34 + i * 2] * lh;
                float lpz = raw[34 + i * 2 + 1] * lh;
                float wx = cx + lpx * cosA + lpz * sinA;
                float wz = cz - lpx * sinA + lpz * cosA;
                // The second past sample is drawn brighter than the first, 1.0 against 0.6 of the
                // base green.
                float b = (i == 0) ? 0.6f : 1.0f;
                dl.addPoint(wx, y, wz, 0.2f * b, 0.8f * b, 0.2f * b, alpha, detailed ? 8f : 3f, xray);
                if (detailed) {
                    // Connecting lines appear only in detailed mode, at 60 percent of the point
                    // alpha.
                    dl.addLine(prevPx, y, prevPz, wx, y, wz, 0.2f * b, 0.8f * b, 0.2f * b, alpha * 0.6f, xray);
                    if (showTrajDir) {
                        float dx = raw[44 + i * 2];
                        float dz = raw[44 + i * 2 + 1];
                        // Directions take the same rotation as positions but no translation, since
                        // they are vectors rather than points.
                        float dirWx = dx * cosA + dz * sinA;
                        float dirWz = -dx * sinA + dz * cosA;
                        // The line is 0.4 times the direction's own length, so a unit direction
                        // gives 0.4 units, capped by an arrowhead of size 0.08.
                        dl.addLine(wx, y, wz, wx + dirWx * 0.4f, y, wz + dirWz * 0.4f, 0.1f * b, 0.6f * b, 0.1f * b, alpha, xray);
                        drawArrowHead(dl, wx, wz, wx + dirWx * 0.4f, wz + dirWz * 0.4f, y, 0.1f * b, 0.6f * b, 0.1f * b, alpha, 0.08f);
                    }
                }
                prevPx = wx; prevPz = wz;
            }
        }

        // Future trajectory -- temporal brightness: near=bright, far=dim
        if (showFutureTraj && showTrajPos) {
            float prevWx = cx, prevWz = cz;
            for (int i = 0; i < 3; i++) {
                float lpx = raw[38 + i * 2] * lh;
                float lpz = raw[38 + i * 2 + 1] * lh;
                float wx = cx + lpx * cosA + lpz * sinA;
                float wz = cz - lpx * sinA + lpz * cosA;
                // Brightness falls with sample index through TRAJ_BRIGHTNESS: index 0 uses 1.0,
                // index 1 0.65 and index 2 0.35.
                float b = TRAJ_BRIGHTNESS[i];
                dl.addPoint(wx, y, wz, 1.0f * b, 0.5f * b, 0.0f, alpha, detailed ? 8f : 3f, xray);
                if (detailed) {
                    dl.addLine(prevWx, y, prevWz, wx, y, wz, 1.0f * b, 0.5f * b, 0f, alpha * 0.6f, xray);
                    // prev only matters for connecting lines, which exist only in detailed mode,
                    // so it is advanced just there.
                    prevWx = wx; prevWz = wz;
                    if (showTrajDir) {
                        float dx = raw[48 + i * 2];
                        float dz = raw[48 + i * 2 + 1];
                        float dirWx = dx * cosA + dz * sinA;
                        float dirWz = -dx * sinA + dz * cosA;
                        dl.addLine(wx, y, wz, wx + dirWx * 0.4f, y, wz + dirWz * 0.4f, 0.8f * b, 0.4f * b, 0.0f, alpha, xray);
                        drawArrowHead(dl, wx, wz, wx + dirWx * 0.4f, wz + dirWz * 0.4f, y, 0.8f * b, 0.4f * b, 0.0f, alpha, 0.08f);
                    }
                }
            }
        }
    }

    // ================================================================
    //  Drawing: foot / body
    // ================================================================

    private void drawFramePose(DebugDrawList dl, float[] raw,
                                float cx, float cz, float cosA, float sinA, float y) {
        // Only the x and z of each foot are rotated and moved; y times leg height is used directly
        // as the height.
        float lh = cachedLegHeight;

        // Left foot
        if (showFootPos) {
            // Example: raw (0.2, 0.05, 0.1) with lh 0.9 gives a local foot at (0.18, 0.045, 0.09)
            // before the yaw is applied.
            float lfx = raw[0] * lh, lfy = raw[1] * lh, lfz = raw[2] * lh;
            float wlfx = cx + lfx * cosA + lfz * sinA;
            float wlfz = cz - lfx * sinA + lfz * cosA;
            dl.addPoint(wlfx, lfy, wlfz, 1.0f, 0.2f, 0.2f, 1.0f, 10f, xray);

            // Right foot
            float rfx = raw[3] * lh, rfy = raw[4] * lh, rfz = raw[5] * lh;
            float wrfx = cx + rfx * cosA + rfz * sinA;
            float wrfz = cz - rfx * sinA + rfz * cosA;
            dl.addPoint(wrfx, rfy, wrfz, 0.2f, 0.4f, 1.0f, 1.0f, 10f, xray);

            // Foot velocities
            if (showFootVel) {
                float velScale = 0.05f;
                float lvx = raw[6] * lh * velScale, lvy = raw[7] * lh * velScale, lvz = raw[8] * lh * velScale;
                float wlvx = lvx * cosA + lvz * sinA;
                float wlvz = -lvx * sinA + lvz * cosA;
                // The velocity line starts at the foot marker, and only its horizontal part is
                // rotated.
                dl.addLine(wlfx, lfy, wlfz, wlfx + wlvx, lfy + lvy, wlfz + wlvz, 1.0f, 0.5f, 0.5f, 0.8f, xray);

                float rvx = raw[9] * lh * velScale, rvy = raw[10] * lh * velScale, rvz = raw[11] * lh * velScale;
                float wrvx = rvx * cosA + rvz * sinA;
                float wrvz = -rvx * sinA + rvz * cosA;
                dl.addLine(wrfx, rfy, wrfz, wrfx + wrvx, rfy + rvy, wrfz + wrvz, 0.5f, 0.6f, 1.0f, 0.8f, xray);
            }
        }

        // Hip velocity (at origin)
        if (showHipVel) {
            // The hip velocity line starts at the root at trajectory height rather than at a
            // stored pelvis position.
            float velScale = 0.05f;
            float hvx = raw[24] * lh * velScale, hvy = raw[25] * lh * velScale, hvz = raw[26] * lh * velScale;
            float whvx = hvx * cosA + hvz * sinA;
            float whvz = -hvx * sinA + hvz * cosA;
            dl.addLine(cx, y, cz, cx + whvx, y + hvy, cz + whvz, 0.3f, 1.0f, 0.3f, 0.8f, xray);
        }
    }

    // ================================================================
    //  Drawing: query overlay
    // ================================================================

    private void drawQueryOverlay(DebugDrawList dl, float[] queryRaw,
                                   float cx, float cz, float cosA, float sinA, float y) {
        // Query values are scaled with the database's leg height, so both overlays share units.
        float lh = cachedLegHeight;
        // Raised 0.02 above the database geometry so query lines stay visible where the two
        // coincide.
        float qy = y + 0.02f;  // slightly above DB features

        // Past trajectory positions
        if (showPastTraj) {
            // Query trajectories ignore showTrajPos and always draw in full style: 12-pixel
            // points, connecting lines and 0.5-long direction lines without arrowheads.
            float prevPx = cx, prevPz = cz;
            for (int i = 0; i < 2; i++) {
                float lpx = queryRaw[34 + i * 2] * lh;
                float lpz = queryRaw[34 + i * 2 + 1] * lh;
                float wx = cx + lpx * cosA + lpz * sinA;
                float wz = cz - lpx * sinA + lpz * cosA;
                dl.addPoint(wx, qy, wz, 1.0f, 0.0f, 1.0f, 1.0f, 12f, xray);
                dl.addLine(prevPx, qy, prevPz, wx, qy, wz, 1.0f, 0.0f, 1.0f, 0.7f, xray);
                if (showTrajDir) {
                    float dx = queryRaw[44 + i * 2], dz = queryRaw[44 + i * 2 + 1];
                    float dirWx = dx * cosA + dz * sinA;
                    float dirWz = -dx * sinA + dz * cosA;
                    dl.addLine(wx, qy, wz, wx + dirWx * 0.5f, qy, wz + dirWz * 0.5f, 0.8f, 0.0f, 0.8f, 0.8f, xray);
                }
                prevPx = wx; prevPz = wz;
            }
        }

        // Future trajectory positions
        if (showFutureTraj) {
            float prevWx = cx, prevWz = cz;
            for (int i = 0; i < 3; i++) {
                float lpx = queryRaw[38 + i * 2] * lh;
                float lpz = queryRaw[38 + i * 2 + 1] * lh;
                float wx = cx + lpx * cosA + lpz * sinA;
                float wz = cz - lpx * sinA + lpz * cosA;
                dl.addPoint(wx, qy, wz, 1.0f, 1.0f, 0.0f, 1.0f, 12f, xray);
                dl.addLine(prevWx, qy, prevWz, wx, qy, wz, 1.0f, 1.0f, 0.0f, 0.7f, xray);
                prevWx = wx; prevWz = wz;
                if (showTrajDir) {
                    float dx = queryRaw[48 + i * 2], dz = queryRaw[48 + i * 2 + 1];
                    float dirWx = dx * cosA + dz * sinA;
                    float dirWz = -dx * sinA + dz * cosA;
                    dl.addLine(wx, qy, wz, wx + dirWx * 0.5f, qy, wz + dirWz * 0.5f, 0.8f, 0.8f, 0.0f, 0.8f, xray);
                }
            }
        }

        // Foot positions
        if (showFootPos) {
            float lfx = queryRaw[0] * lh, lfy = queryRaw[1] * lh, lfz = queryRaw[2] * lh;
            float wlfx = cx + lfx * cosA + lfz * sinA;
            float wlfz = cz - lfx * sinA + lfz * cosA;
            // Query feet are raised 0.02 above their feature heights so they stay visible over
            // database foot dots at the same spot.
            dl.addPoint(wlfx, lfy + 0.02f, wlfz, 1.0f, 0.5f, 0.8f, 0.9f, 12f, xray);

            float rfx = queryRaw[3] * lh, rfy = queryRaw[4] * lh, rfz = queryRaw[5] * lh;
            float wrfx = cx + rfx * cosA + rfz * sinA;
            float wrfz = cz - rfx * sinA + rfz * cosA;
            dl.addPoint(wrfx, rfy + 0.02f, wrfz, 0.5f, 0.8f, 1.0f, 0.9f, 12f, xray);
        }
    }

    // ================================================================
    //  Utility
    // ================================================================

    private void drawArrowHead(DebugDrawList dl, float fromX, float fromZ,
                                float toX, float toZ, float y,
                                float r, float g, float b, float a, float size) {
        // Two wings go back from the tip along the unit direction and out along its perpendicular.
        // Example: from (0,0) to (0.4,0) with size 0.08 gives base (0.32,0) and wing ends (0.32,
        // ±0.04).
        float dx = toX - fromX, dz = toZ - fromZ;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // A zero-length arrow has no direction; returning here avoids dividing by zero.
        if (len < 1e-6f) return;
        dx /= len; dz /= len;
        float perpX = -dz, perpZ = dx;
        float bx = toX - dx * size, bz = toZ - dz * size;
        dl.addLine(toX, y, toZ, bx + perpX * size * 0.5f, y, bz + perpZ * size * 0.5f, r, g, b, a, xray);
        dl.addLine(toX, y, toZ, bx - perpX * size * 0.5f, y, bz - perpZ * size * 0.5f, r, g, b, a, xray);
    }

    /**
     * Finds the node with this node's id in the manager's live graph; returns null when there is
     * no live graph or when that id holds another node type.
     */
    private ClipFeatureRenderNode getLiveNode(LiveGraphManager manager) {
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return (n instanceof ClipFeatureRenderNode c) ? c : null;
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // Each control shows the live node's value when one exists, otherwise this instance's, and
        // edits are written to both.
        ClipFeatureRenderNode live = getLiveNode(manager);
        Mmdb3Handle db = null;
        // Database details come only from the live node's input, so without a live node the Clip
        // section reports no database.
        if (live != null && live.inputDatabase instanceof Mmdb3Handle h && h.isValid()) {
            db = h;
        }

        if (section("Control", true)) {
            boolean lEn = live != null ? live.enable : this.enable;
            boolean lXr = live != null ? live.xray : this.xray;
            boolean lOr = live != null ? live.showAtOrigin : this.showAtOrigin;
            // A click flips the live field by reflection and sets this copy to the negation of the
            // shown value, leaving both with the same new state.
            if (ImGui.checkbox("Enable", lEn)) { toggleLive(live, "enable"); this.enable = !lEn; }
            if (ImGui.checkbox("X-Ray", lXr)) { toggleLive(live, "xray"); this.xray = !lXr; }
            if (ImGui.checkbox("At Origin", lOr)) { toggleLive(live, "showAtOrigin"); this.showAtOrigin = !lOr; }
        }

        if (section("Clip", true)) {
            if (db != null && db.rangeStarts != null) {
                int safeClip = Math.max(0, Math.min(this.selectedClip, db.nranges - 1));
                int curClip = live != null ? live.selectedClip : this.selectedClip;
                int curFrame = live != null ? live.selectedLocalFrame : this.selectedLocalFrame;
                int curStep = live != null ? live.frameSampleStep : this.frameSampleStep;

                // Clip navigation
                int safeClipLive = Math.max(0, Math.min(curClip, db.nranges - 1));
                ImGui.text("Clip " + safeClipLive + "/" + (db.nranges - 1));
                ImGui.sameLine();
                // At the first clip the button still renders but the bound check ignores it; a
                // step resets the frame to 0 and sets live.cachedClipIdx to -1 so the live node
                // re-caches.
                if (ImGui.button("<##clipPrev") && safeClipLive > 0) {
                    setLiveInt(live, "selectedClip", safeClipLive - 1);
                    setLiveInt(live, "selectedLocalFrame", 0);
                    this.selectedClip = safeClipLive - 1; this.selectedLocalFrame = 0;
                    if (live != null) live.cachedClipIdx = -1;
                }
                ImGui.sameLine();
                if (ImGui.button(">##clipNext") && safeClipLive < db.nranges - 1) {
                    setLiveInt(live, "selectedClip", safeClipLive + 1);
                    setLiveInt(live, "selectedLocalFrame", 0);
                    this.selectedClip = safeClipLive + 1; this.selectedLocalFrame = 0;
                    if (live != null) live.cachedClipIdx = -1;
                }

                // Clip info
                String clipName = (db.clipNames != null && safeClipLive < db.clipNames.length && db.clipNames[safeClipLive] != null)
                        ? db.clipNames[safeClipLive] : "?";
                // Taken from the database's ranges rather than the live cache, so the slider
                // matches the displayed clip even before the re-cache.
                int clipLen = db.rangeStops[safeClipLive] - db.rangeStarts[safeClipLive];
                ImGui.textColored(0.4f, 1.0f, 0.4f, 1f, String.format(
                        "%s (%d frames, global %d-%d)", clipName, clipLen, db.rangeStarts[safeClipLive], db.rangeStops[safeClipLive] - 1));

                // Play + frame slider
                boolean lPlaying = live != null ? live.playing : this.playing;
                // Play/Pause sets both copies to the negation of the displayed state.
                if (ImGui.button(lPlaying ? "Pause" : "Play")) {
                    if (live != null) live.playing = !lPlaying;
                    this.playing = !lPlaying;
                }
                ImGui.sameLine();
                curFrame = live != null ? live.selectedLocalFrame : this.selectedLocalFrame;
                // Skipped for empty clips because the slider range would be 0..-1.
                if (clipLen > 0) {
                    int[] frameVal = {curFrame};
                    if (ImGui.sliderInt("Frame", frameVal, 0, clipLen - 1)) {
                        setLiveInt(live, "selectedLocalFrame", frameVal[0]);
                        this.selectedLocalFrame = frameVal[0];
                        // Dragging the slider stops playback so the chosen frame holds.
                        if (live != null) live.playing = false;
                        this.playing = false;
                    }
                }

                int[] stepVal = {curStep};
                if (ImGui.sliderInt("Sample Step", stepVal, 1, 20)) {
                    setLiveInt(live, "frameSampleStep", stepVal[0]);
                    this.frameSampleStep = stepVal[0];
                }

                ImGui.textColored(0.5f, 0.5f, 0.5f, 1f, String.format(
                        "Total: %d frames, %d ranges, legH=%.3f", db.nframes, db.nranges, db.legHeight));
            } else {
                ImGui.textDisabled("No database connected");
            }
        }

        if (section("Display", true)) {
            boolean lAll = live != null ? live.showAllFrames : this.showAllFrames;
            boolean lSingle = live != null ? live.showSingleFrame : this.showSingleFrame;
            boolean lQuery = live != null ? live.showQueryOverlay : this.showQueryOverlay;
            boolean lTP = live != null ? live.showTrajPos : this.showTrajPos;
            boolean lTD = live != null ? live.showTrajDir : this.showTrajDir;
            boolean lPast = live != null ? live.showPastTraj : this.showPastTraj;
            boolean lFut = live != null ? live.showFutureTraj : this.showFutureTraj;
            boolean lSkel = live != null ? live.showSkeleton : this.showSkeleton;
            boolean lFP = live != null ? live.showFootPos : this.showFootPos;
            boolean lFV = live != null ? live.showFootVel : this.showFootVel;
            boolean lHV = live != null ? live.showHipVel : this.showHipVel;

            if (ImGui.checkbox("All Frames Cloud", lAll)) { toggleLive(live, "showAllFrames"); this.showAllFrames = !lAll; }
            if (ImGui.checkbox("Single Frame Detail", lSingle)) { toggleLive(live, "showSingleFrame"); this.showSingleFrame = !lSingle; }
            if (ImGui.checkbox("Query Overlay", lQuery)) { toggleLive(live, "showQueryOverlay"); this.showQueryOverlay = !lQuery; }
            ImGui.separator();
            if (ImGui.checkbox("Traj Positions", lTP)) { toggleLive(live, "showTrajPos"); this.showTrajPos = !lTP; }
            if (ImGui.checkbox("Traj Directions", lTD)) { toggleLive(live, "showTrajDir"); this.showTrajDir = !lTD; }
            if (ImGui.checkbox("Past Traj", lPast)) { toggleLive(live, "showPastTraj"); this.showPastTraj = !lPast; }
            if (ImGui.checkbox("Future Traj", lFut)) { toggleLive(live, "showFutureTraj"); this.showFutureTraj = !lFut; }
            ImGui.separator();
            if (ImGui.checkbox("Skeleton", lSkel)) { toggleLive(live, "showSkeleton"); this.showSkeleton = !lSkel; }
            if (ImGui.checkbox("Foot Pos", lFP)) { toggleLive(live, "showFootPos"); this.showFootPos = !lFP; }
            if (ImGui.checkbox("Foot Vel", lFV)) { toggleLive(live, "showFootVel"); this.showFootVel = !lFV; }
            if (ImGui.checkbox("Hip Vel", lHV)) { toggleLive(live, "showHipVel"); this.showHipVel = !lHV; }
        }

        if (section("Feature Values", true)) {
            // Frame index clamped as in execute, because the cache may still be shorter than
            // selectedLocalFrame.
            if (live != null && live.cachedRawFeatures != null && live.cachedClipFrames > 0) {
                int f = Math.min(live.selectedLocalFrame, live.cachedClipFrames - 1);
                float[] raw = live.cachedRawFeatures[f];
                float lh = live.cachedLegHeight;
                // Positions and velocities are shown multiplied by leg height, while the direction
                // values below stay raw.
                ImGui.textColored(1f, 0.2f, 0.2f, 1f, String.format("LFoot: (%.3f, %.3f, %.3f)", raw[0]*lh, raw[1]*lh, raw[2]*lh));
                ImGui.textColored(0.2f, 0.4f, 1f, 1f, String.format("RFoot: (%.3f, %.3f, %.3f)", raw[3]*lh, raw[4]*lh, raw[5]*lh));
                ImGui.separator();
                ImGui.textColored(1f, 0.5f, 0.5f, 1f, String.format("LFoot vel: (%.2f, %.2f, %.2f)", raw[6]*lh, raw[7]*lh, raw[8]*lh));
                ImGui.textColored(0.5f, 0.6f, 1f, 1f, String.format("RFoot vel: (%.2f, %.2f, %.2f)", raw[9]*lh, raw[10]*lh, raw[11]*lh));
                ImGui.textColored(0.3f, 1f, 0.3f, 1f, String.format("Pelvis vel:(%.2f, %.2f, %.2f)", raw[24]*lh, raw[25]*lh, raw[26]*lh));
                ImGui.text(String.format("Pelvis H:  %.3f", raw[27]*lh));
                ImGui.text(String.format("Chest pos: (%.3f, %.3f, %.3f)", raw[28]*lh, raw[29]*lh, raw[30]*lh));
                ImGui.text(String.format("Chest vel: (%.2f, %.2f, %.2f)", raw[31]*lh, raw[32]*lh, raw[33]*lh));
                ImGui.separator();
                ImGui.textColored(0.2f, 0.8f, 0.2f, 1f, "Past Traj (T-0.67/0.33s):");
                for (int i = 0; i < 2; i++) {
                    float px = raw[34 + i*2]*lh, pz = raw[34 + i*2+1]*lh;
                    float dx = raw[44 + i*2], dz = raw[44 + i*2+1];
                    ImGui.text(String.format("  P%d pos(%+.3f,%+.3f) dir(%+.3f,%+.3f)", i+1, px, pz, dx, dz));
                }
                ImGui.textColored(1f, 0.5f, 0f, 1f, "Future Traj (T+0.17/0.33/0.67s):");
                for (int i = 0; i < 3; i++) {
                    float px = raw[38 + i*2]*lh, pz = raw[38 + i*2+1]*lh;
                    float dx = raw[48 + i*2], dz = raw[48 + i*2+1];
                    ImGui.text(String.format("  F%d pos(%+.3f,%+.3f) dir(%+.3f,%+.3f)", i+1, px, pz, dx, dz));
                }
                if (live.featureOffset != null) {
                    ImGui.separator();
                    ImGui.textColored(0.6f, 0.6f, 0.6f, 1f, "Normalized (search space):");
                    for (int g = 0; g < GROUP_NAMES.length; g++) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format("  %s: ", GROUP_NAMES[g]));
                        for (int j = GROUP_RANGES[g][0]; j < GROUP_RANGES[g][1]; j++) {
                            // Recomputes the search-space value by inverting cacheClipFeatures,
                            // (raw − offset) / scale; raw 1.1, offset 0.1 and scale 2.0 give
                            // +0.50.
                            float norm = (raw[j] - live.featureOffset[j]) / live.featureScale[j];
                            sb.append(String.format("%+.2f ", norm));
                        }
                        ImGui.text(sb.toString());
                    }
                }
            } else {
                ImGui.textDisabled("No data");
            }
        }

        if (section("Query Comparison", false)) {
            if (live != null && live.cachedRawFeatures != null && live.cachedClipFrames > 0) {
                // fq is null both when the input is missing and when it is another type.
                Mm3FeatureQuery fq = (live.inFeatureQuery instanceof Mm3FeatureQuery q) ? q : null;
                if (fq != null && fq.rawQuery != null) {
                    float lh = live.cachedLegHeight;
                    int f = Math.min(live.selectedLocalFrame, live.cachedClipFrames - 1);
                    float[] dbRaw = live.cachedRawFeatures[f];
                    ImGui.text("Query vs DB (selected frame):");
                    ImGui.text("       Query           Database         Delta");
                    for (int g = 0; g < GROUP_NAMES.length; g++) {
                        // Per group, the Euclidean lengths of the query slice, the database slice
                        // and their difference, on unscaled raw values. Example: q = (1,0,0), d =
                        // (0,1,0) gives |q| 1, |d| 1 and L2 about 1.414.
                        float qSum = 0, dSum = 0, deltaSum = 0;
                        for (int j = GROUP_RANGES[g][0]; j < GROUP_RANGES[g][1]; j++) {
                            float qv = fq.rawQuery[j], dv = dbRaw[j];
                            qSum += qv * qv; dSum += dv * dv;
                            float diff = qv - dv; deltaSum += diff * diff;
                        }
                        ImGui.text(String.format("  %13s: |q|=%.3f |d|=%.3f  L2=%.3f",
                                GROUP_NAMES[g], (float) Math.sqrt(qSum), (float) Math.sqrt(dSum), (float) Math.sqrt(deltaSum)));
                    }
                } else {
                    ImGui.textDisabled("No FeatureQuery input connected");
                }
            } else {
                ImGui.textDisabled("No data");
            }
        }

        if (section("Status", true)) {
            // statusText is written by the live node's execute, so this copy's own text is not
            // shown.
            if (live != null) ImGui.textWrapped(live.statusText);
            else ImGui.textDisabled("Live node not available");
        }

        if (section("Legend", true)) {
            // Legend colors match those passed to addPoint and addLine in the drawing methods.
            colorLabel(0.2f, 0.8f, 0.2f, "Green      -- DB past trajectory");
            colorLabel(1.0f, 0.5f, 0.0f, "Orange     -- DB future trajectory");
            colorLabel(1.0f, 0.2f, 0.2f, "Red dot    -- DB left foot position");
            colorLabel(0.2f, 0.4f, 1.0f, "Blue dot   -- DB right foot position");
            ImGui.separator();
            colorLabel(1.0f, 0.0f, 1.0f, "Magenta    -- Query past trajectory");
            colorLabel(1.0f, 1.0f, 0.0f, "Yellow     -- Query future trajectory");
            colorLabel(1.0f, 0.5f, 0.8f, "Pink dot   -- Query left foot");
            colorLabel(0.5f, 0.8f, 1.0f, "LightBlue  -- Query right foot");
        }
    }

    // ================================================================
    //  Skeleton visualization
    // ================================================================

    private void drawSkeleton(DebugDrawList dl, BvhSkelData skel, boolean xr) {
        // The loop starts at 1, so bone 0 appears only as the root dot; bones with a negative
        // parent are skipped.
        float[] pos = skel.worldPositions;
        int[] parents = skel.parents;
        for (int i = 1; i < skel.nbones; i++) {
            int p = parents[i];
            if (p < 0) continue;
            int pi3 = p * 3, ci3 = i * 3;
            dl.addLine(pos[pi3], pos[pi3+1], pos[pi3+2], pos[ci3], pos[ci3+1], pos[ci3+2],
                    0.9f, 0.9f, 0.2f, 0.8f, xr);
        }
        // Root larger dot
        dl.addPoint(pos[0], pos[1], pos[2], 1.0f, 1.0f, 0.0f, 1.0f, 8f, xr);
    }

    // ================================================================
    //  Reflection helpers
    // ================================================================

    private static void setLiveInt(ClipFeatureRenderNode live, String field, int value) {
        // getField finds only public fields, so every name passed here must be a public field of
        // this class; any exception leaves the field unchanged.
        if (live == null) return;
        try { ClipFeatureRenderNode.class.getField(field).setInt(live, value); } catch (Exception ignored) {}
    }

    private static void toggleLive(ClipFeatureRenderNode live, String field) {
        if (live == null) return;
        try {
            // Reads the live node's current value and writes its negation.
            Field f = ClipFeatureRenderNode.class.getField(field);
            f.setBoolean(live, !f.getBoolean(live));
        } catch (Exception ignored) {}
    }

    /**
     * Formats "[index] name (frames)" and falls back to "clip_i" for a missing name; clip 3 named
     * walk with 120 frames gives "[3] walk (120)".
     */
    private static String clipDisplayName(Mmdb3Handle db, int i) {
        String name = (db.clipNames != null && i < db.clipNames.length && db.clipNames[i] != null)
                ? db.clipNames[i] : "clip_" + i;
        int len = db.rangeStops[i] - db.rangeStarts[i];
        return String.format("[%d] %s (%d)", i, name, len);
    }

    private static void colorLabel(float r, float g, float b, String text) {
        // The "##" prefix gives the 12×12 color swatch a unique ImGui ID from the text without
        // showing a label.
        ImGui.colorButton("##" + text, new float[]{r, g, b, 1f}, 0, 12f, 12f);
        ImGui.sameLine();
        ImGui.textWrapped(text);
    }
}
