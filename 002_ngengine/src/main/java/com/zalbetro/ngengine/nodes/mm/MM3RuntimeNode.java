/*
 * Drives motion-matching playback for one graph node. Each execute checks the database handle,
 * creates a native context once, loads the feature offset and scale, then turns elapsed time into
 * whole database frames and runs tickOneFrame once per frame. Each tick copies or builds a
 * 54-value normalized query, uses cooldown counters and force flags to decide whether to search,
 * moves the native context to the frame found and advances it. After the ticks, execute reads
 * bones, the simulation root and the matched features back from the native side and publishes them
 * as output fields and FrameContext entries. The inspector edits tuning fields on this node and
 * copies them onto its live-graph counterpart.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.type.ImInt;

import java.util.Locale;
import java.util.Objects;

/**
 * Motion Matching runtime graph node.
 *
 * <p>Builds a normalized feature query, searches the database on a cooldown
 * (or when forced), transitions the native context to the best frame and
 * exposes the resulting pose, skeleton and debug data.
 */
@NodeInfo(name = "MM3 Runtime", category = "Motion Matching")
public class MM3RuntimeNode extends Node implements CustomInspectable {

    // MM3 preset constants.
    public static final int MM3_RAPID  = 0;
    public static final int MM3_SMOOTH = 1;
    public static final int MM3_CUSTOM = 2;
    /**
     * Labels are indexed by the preset constants, so their order must stay Rapid, Smooth, Custom
     * for the combo box to pick the right preset.
     */
    private static final String[] PRESET_LABELS = {"Rapid", "Smooth", "Custom"};

    /**
     * Feature layout as used below: indices 0 to 33 are pose features, 34 to 37 past trajectory
     * positions, 38 to 43 future positions, 44 to 47 past directions and 48 to 53 future
     * directions, each as XZ pairs. Execute rejects a database whose feature count differs.
     */
    private static final int NFEATURES = 54;

    // === Inputs ===
    @In("Database")
    public Object inputDatabase = null;           // Mmdb3Handle

    /**
     * Read as three future XZ waypoints; a shorter array or another type is replaced by a zero
     * array.
     */
    @In("TrajPos")
    public Object inputTrajPos = null;            // float[6]

    @In("TrajDir")
    public Object inputTrajDir = null;            // float[6]

    /**
     * When it carries a normalized array of at least 54 values, the node uses that array as is and
     * skips building its own query.
     */
    @In("FeatureQuery")
    public Object inputFeatureQuery = null;       // Mm3FeatureQuery (normalized)

    /**
     * Compared with the previous tick's tag; any change, including to or from null, forces a
     * search.
     */
    @In("SearchTag")
    public Object inputSearchTag = null;          // String -- tag/title to restrict search to

    /**
     * Any Number is accepted; anything else gives an offset of zero.
     */
    @In("RootYOffset")
    public Object inputRootYOffset = null;        // Float -- Y offset for character height in BVH skeleton export

    /** True when the player is turning in place. */
    @In("InPlaceTurn")
    public Object inputInPlaceTurn = null;        // Boolean

    // === Outputs ===
    @Out("Frame")
    public int outputFrame = -1;

    /**
     * Filled each execute with a new array of four values per bone, with bone 0 replaced by the
     * simulation rotation when one is available.
     */
    @Out("BoneRotations")
    public Object outBoneRotations = null;        // float[] vec4 per bone

    @Out("BonePositions")
    public Object outBonePositions = null;        // float[] vec3 per bone

    /** BVH skeleton for visualization. */
    @Out("BvhSkel")
    public Object outBvhSkel = null;              // BvhSkelData (global pos + rot)

    /** BVH skeleton state. */
    @Out("BvhSkelState")
    public Object outBvhSkelState = null;         // BvhSkelState instance

    @Out("MatchedTrajPos")
    public Object outMatchedTrajPos = null;       // float[6] future waypoints

    @Out("MatchedTrajDir")
    public Object outMatchedTrajDir = null;       // float[6] future directions

    /** Matched past trajectory positions (2 waypoints x XZ). */
    @Out("MatchedPastTrajPos")
    public Object outMatchedPastTrajPos = null;   // float[4]

    /** Matched past trajectory directions (2 waypoints x XZ). */
    @Out("MatchedPastTrajDir")
    public Object outMatchedPastTrajDir = null;   // float[4]

    @Out("SimBonePos")
    public Object outSimBonePos = null;           // float[3] simulation bone position

    @Out("SimBoneRot")
    public Object outSimBoneRot = null;           // float[4] simulation bone rotation

    @Out("MatchInfo")
    public Object outMatchInfo = null;            // String debug

    // === Parameters ===
    // Runtime tuning values exposed directly for manual adjustment and serialization.
    @Param(value = "MM3 Preset", choices = {"Rapid", "Smooth", "Custom"})
    public int mm3Preset = MM3_RAPID;

    /**
     * Counted in database frames (ticks), not seconds; after a transition, this many ticks are
     * skipped before the next search unless something forces one.
     */
    @Param(value = "Search Cooldown", min = 0f, max = 120f)
    public int searchCooldown = 20;

    /**
     * Pushed into the native context on every execute, so edits apply on the next frame.
     */
    @Param(value = "Transition Cost", min = 0f, max = 5f)
    public float transitionCost = 0.5f;

    /**
     * Used instead of Search Cooldown after a transition made while the InPlaceTurn input is
     * Boolean true.
     */
    @Param(value = "Turn Cooldown", min = 0f, max = 240f)
    public int turnCooldown = 20;

    /**
     * Sent to the native context each execute, together with the transition cost.
     */
    @Param(value = "Inert Halflife", min = 0.01f, max = 1.0f)
    public float inertHalflife = 0.1f;

    // === Internal state ===
    private transient float timeAccum;

    // Search cooldown state
    private transient int cooldownCounter;
    /**
     * Counts ticks since the last transition and returns to zero when one happens.
     */
    private transient int sinceLast;
    private transient boolean forceSearch;
    /**
     * Makes the next tick search whatever the cooldown. It is set on context creation, on reset,
     * near a clip's end, on a tag change and for idle queries, and cleared after each search.
     */
    private transient boolean forceSearchHard;

    // Reusable float arrays
    private final transient float[] query = new float[NFEATURES];
    /**
     * Normalized query passed to the native search; either copied from the FeatureQuery input or
     * built from query, featureOffset and featureScale.
     */
    private final transient float[] queryNorm = new float[NFEATURES];
    /**
     * Normalized features of the frame picked by the last search, read back for the cost
     * breakdown.
     */
    private final transient float[] matchedNorm = new float[NFEATURES];
    /**
     * Per-feature database statistics loaded when the context is created. Queries are normalized
     * as (raw - offset) / scale, and debug values are turned back into raw values with the
     * inverse.
     */
    private transient float[] featureOffset;
    private transient float[] featureScale;
    /**
     * Allocated on the first cost computation with one entry per GROUP_RANGES group, then
     * overwritten in place.
     */
    private transient float[] lastSearchGroupCosts;
    /**
     * Sum of all group costs from the last search that recorded costs.
     */
    private transient float lastSearchTotalCost;

    // Leg height scaling
    private transient float targetLegHeight = 1.0f;  // leg height used to scale the query trajectory (set on init)
    /**
     * Both leg heights start at 1 and take the database value when the context is created, so by
     * default the query scaling and the debug output scaling cancel out.
     */
    private transient float dbLegHeight = 1.0f;       // database's legHeight (set on init)

    /**
     * Skeleton used for forward kinematics and pose features, built on first use and rebuilt when
     * the bone count changes.
     */
    private transient BvhSkelState bvhSkelState;
    /**
     * Trajectory magnitude of the previous built query, used to detect sudden input changes.
     */
    private transient float prevTrajMag;
    private transient String prevSearchTag;
    /**
     * Limits idle debug prints; resetState sets it to 24 and each print spends one.
     */
    private transient int idleSearchDebugBudget;
    /**
     * Reused output buffers: the same array instances are published every execute and overwritten
     * in place, so consumers holding them see the newest values.
     */
    private final transient float[] debugTrajPos = new float[6];
    private final transient float[] debugTrajDir = new float[6];
    private final transient float[] debugPastTrajPos = new float[4];
    private final transient float[] debugPastTrajDir = new float[4];
    private final transient float[] debugSimPos = new float[3];
    private final transient float[] debugSimRot = new float[4];

    @Override
    public void init(FrameContext ctx) {
        // Puts counters and flags in their startup state so the first tick searches.
        resetState();
    }

    @Override
    public void execute(FrameContext ctx) {
        // A missing or invalid handle clears every output, so downstream nodes see no leftover
        // pose.
        if (!(inputDatabase instanceof Mmdb3Handle db) || !db.isValid()) {
            clearOutputs();
            return;
        }

        // === Ensure context ===
        if (!db.hasContext()) {
            // The context is created once per handle; this block runs only on the frame that
            // creates it.
            db.ctxPtr = DataFlowBridge.dfMm3CtxCreate(db.dbPtr);
            if (db.ctxPtr == 0) {
                System.err.println("[MM3] Failed to create context, dbPtr=" + db.dbPtr);
                clearOutputs();
                return;
            }
            // Start at frame 0 (let search find the right motion on first query)
            DataFlowBridge.dfMm3SetFrame(db.ctxPtr, 0);
            // Load database leg height.
            dbLegHeight = db.legHeight;
            // Starting the target equal to the database value makes the query scale factor 1
            // relative to the database.
            targetLegHeight = dbLegHeight;
            // Checked after the context exists. On a mismatch the outputs are cleared, and later
            // executes are stopped by the second count check below.
            if (db.nfeatures != NFEATURES) {
                System.err.printf("[MM3] Database has %d features, expected %d. "
                        + "Please regenerate database.%n", db.nfeatures, NFEATURES);
                clearOutputs();
                return;
            }
            featureOffset = new float[NFEATURES];
            featureScale = new float[NFEATURES];
            // Fills both arrays from the native context. They must be loaded before any tick that
            // builds its own query, because that query divides by featureScale.
            DataFlowBridge.dfMm3GetFeatureOffsetScale(db.ctxPtr, featureOffset, featureScale);

            // Reset state
            timeAccum = 0f;
            cooldownCounter = 0;
            sinceLast = 0;
            // Forces a search on the first tick, so playback moves from frame 0 to the best
            // matching frame.
            forceSearchHard = true;
        }
        // Repeats the feature-count check for frames where the context already existed, since the
        // block above runs only when the context is created.
        if (db.nfeatures != NFEATURES) {
            clearOutputs();
            return;
        }
        // Push node-controlled runtime tuning into the native context.
        DataFlowBridge.dfMm3SetInertHalflife(db.ctxPtr, inertHalflife);
        DataFlowBridge.dfMm3SetTransitionCost(db.ctxPtr, transitionCost);

        // === Resolve feature query ===
        Mm3FeatureQuery fq = inputFeatureQuery instanceof Mm3FeatureQuery q
                ? q : null;

        // Get trajectory for query
        float[] trajPos = (inputTrajPos instanceof float[] pos && pos.length >= 6)
                ? pos : new float[6];
        // When no FeatureQuery is given, isIdleQuery treats a zero trajectory as idle.
        float[] trajDir = (inputTrajDir instanceof float[] dir && dir.length >= 6)
                ? dir : new float[6];

        // Length of one database frame in seconds; at 30 fps this is about 0.0333.
        float frameDt = 1.0f / db.fps;
        // Real elapsed time is stored up and spent in whole database frames, so the number of
        // ticks per execute depends on dt.
        timeAccum += ctx.dt;

        // Clamp accumulated time to at most four frames
        if (timeAccum > frameDt * 4.0f) timeAccum = frameDt * 4.0f;

        // Example at 30 fps: a dt of 0.05 gives one tick and leaves about 0.0167 for the next
        // execute. Because stored time is capped at four frames (about 0.133), a long stall runs
        // at most four ticks instead of catching up fully.
        while (timeAccum >= frameDt) {
            timeAccum -= frameDt;
            tickOneFrame(ctx, db, fq, trajPos, trajDir, frameDt);
        }

        // === Update outputs ===
        outputFrame = DataFlowBridge.dfMm3GetFrameIndex(db.ctxPtr);
        int nbones = db.nbones;
        // Sized from the database bone count: four floats per rotation, three per position.
        float[] allRots = new float[nbones * 4];
        float[] allPos = new float[nbones * 3];

        DataFlowBridge.dfMm3GetAllRotations(db.ctxPtr, allRots, nbones);
        DataFlowBridge.dfMm3GetAllPositions(db.ctxPtr, allPos, nbones);

        float[] simData = DataFlowBridge.dfMm3GetSimulation(db.ctxPtr);
        // The simulation buffer holds position in its first three values and rotation in the next
        // four; when it is shorter or null, the native root stays as read.
        if (simData != null && simData.length >= 7) {
            // Override root bone with the simulation output
            allPos[0] = simData[0];  // sim X
            allPos[1] = simData[1];  // sim Y
            allPos[2] = simData[2];  // sim Z
            allRots[0] = simData[3];
            allRots[1] = simData[4];
            allRots[2] = simData[5];
            allRots[3] = simData[6];
        }

        // New arrays each execute, so downstream nodes can keep them without later overwrites.
        outBoneRotations = allRots;
        outBonePositions = allPos;

        // Skeleton outputs need one parent index per bone. Without them, BvhSkel, BvhSkelState and
        // the pose features are not updated this frame.
        if (db.boneParents != null && db.boneParents.length == nbones) {
            // Shift the root Y by the input offset for the skeleton export,
            // then restore it for the skeleton state.
            float yOffset = 0f;
            if (inputRootYOffset instanceof Float f) {
                yOffset = f;
            } else if (inputRootYOffset instanceof Number n) {
                yOffset = n.floatValue();
            }
            // Example: simulation Y 0 with offset 0.9 exports the root at 0.9. Restoring Y
            // afterwards keeps the offset out of the skeleton state and out of outBonePositions,
            // which shares this array.
            float origSimY = allPos[1];
            allPos[1] = allPos[1] + yOffset;
            outBvhSkel = BvhSkelData.fromLocal(allRots, allPos, db.boneParents, nbones);
            allPos[1] = origSimY;

            // Maintain BvhSkelState, recreated when the bone count changes
            if (bvhSkelState == null || bvhSkelState.nbones != nbones) {
                float bvhLeg = db.legHeight;
                // Scale factor of 1 passed to the skeleton state.
                float ps = 1.0f;
                bvhSkelState = new BvhSkelState(nbones, db.boneParents, bvhLeg, ps);
                // Bone lengths from T-pose world positions
                if (db.tposeWorldPositions != null) {
                    // Skipped when the database has no T-pose positions.
                    bvhSkelState.initBoneLengths(db.tposeWorldPositions);
                }
            }
            bvhSkelState.updateFK(allRots, allPos);
            outBvhSkelState = bvhSkelState;

            // Expose per-tick pose features for the query built in tickOneFrame.
            float[] poseFeatures = bvhSkelState.computePoseFeatures(ctx.dt);
            // The ticks in this execute ran before this put, so tickOneFrame sees whatever the
            // context already held under this key. The pose features use the real frame dt, not
            // the database frame length.
            ctx.put("mm3PoseFeatures", poseFeatures);
        }

        // Read matched features from the native context (raw space)
        float[] featBuf = new float[NFEATURES];
        // Copies the raw features of the frame now playing; this read comes after the ticks, so it
        // reflects their transitions.
        DataFlowBridge.dfMm3QueryCopyFeature(db.ctxPtr, featBuf, 0, NFEATURES);

        // Expose raw feature vector for debug/visualization
        ctx.put("mm3MatchedFeatures", featBuf);

        // Past and future trajectory slices, positions scaled by database leg height.
        for (int i = 0; i < 2; i++) {
            // Past positions sit at indices 34 to 37; multiplying by the database leg height turns
            // the leg-relative feature units back into positions.
            debugPastTrajPos[i * 2]     = featBuf[34 + i * 2]     * dbLegHeight;
            debugPastTrajPos[i * 2 + 1] = featBuf[34 + i * 2 + 1] * dbLegHeight;
            debugPastTrajDir[i * 2]     = featBuf[44 + i * 2];
            debugPastTrajDir[i * 2 + 1] = featBuf[44 + i * 2 + 1];
        }

        // Future positions sit at 38 to 43 and future directions at 48 to 53, three XZ pairs each;
        // directions are not scaled.
        for (int i = 0; i < 3; i++) {
            int fp = 38 + i * 2, fd = 48 + i * 2;
            debugTrajPos[i * 2]     = featBuf[fp]     * dbLegHeight;
            debugTrajPos[i * 2 + 1] = featBuf[fp + 1] * dbLegHeight;
            debugTrajDir[i * 2]     = featBuf[fd];
            debugTrajDir[i * 2 + 1] = featBuf[fd + 1];
        }

        outMatchedPastTrajPos = debugPastTrajPos;
        outMatchedPastTrajDir = debugPastTrajDir;
        outMatchedTrajPos = debugTrajPos;
        outMatchedTrajDir = debugTrajDir;

        // Simulation bone output
        if (simData != null && simData.length >= 7) {
            // When no simulation data arrives, these buffers keep their previous values rather
            // than being cleared.
            debugSimPos[0] = simData[0]; debugSimPos[1] = simData[1]; debugSimPos[2] = simData[2];
            debugSimRot[0] = simData[3]; debugSimRot[1] = simData[4]; debugSimRot[2] = simData[5]; debugSimRot[3] = simData[6];
        }
        outSimBonePos = debugSimPos;
        outSimBoneRot = debugSimRot;
        ctx.put("mm3SimPos", debugSimPos);
        ctx.put("mm3SimRot", debugSimRot);

        // Debug info with clip name for easy diagnosis.
        int clipIdx = db.getClipForFrame(outputFrame);
        // Example: clip start 100, stop 160 and frame 130 give "name | 30/60 (global 130)"; a
        // missing name falls back to clip_ plus the index.
        if (clipIdx >= 0 && db.rangeStarts != null) {
            int clipStart = db.rangeStarts[clipIdx];
            int clipStop  = db.rangeStops[clipIdx];
            int frameInClip = outputFrame - clipStart;
            int clipLen = clipStop - clipStart;
            String clipName = (db.clipNames != null && clipIdx < db.clipNames.length
                    && db.clipNames[clipIdx] != null) ? db.clipNames[clipIdx] : "clip_" + clipIdx;
            outMatchInfo = String.format("%s | %d/%d (global %d)",
                    clipName, frameInClip, clipLen, outputFrame);
        } else {
            // Used when the frame lies in no clip range or the database has no ranges.
            outMatchInfo = String.format("Frame %d (no range)", outputFrame);
        }
        ctx.put("mm3MatchInfo", outMatchInfo);

        // Expose current matched frame for external indexing
        ctx.put("mm3MatchedFrame", outputFrame);

        // Expose per-group search costs
        if (lastSearchGroupCosts != null) {
            // Published only after at least one cost computation; the values come from the last
            // search that recorded costs, not necessarily from this frame.
            ctx.put("mm3SearchGroupCosts", lastSearchGroupCosts);
            ctx.put("mm3SearchTotalCost", lastSearchTotalCost);
        }
    }

    @Override
    public void destroy() {
        // Clears cached statistics and the skeleton state, so later reuse starts like a fresh
        // init.
        resetState();
    }

    // === Core tick ===

    private void tickOneFrame(FrameContext ctx, Mmdb3Handle db,
                               Mm3FeatureQuery fq, float[] trajPos, float[] trajDir, float dt) {
        // Computed first, so both query paths and the later forcing logic use the same idle
        // decision.
        boolean idleQuery = isIdleQuery(fq, trajPos);

        // The provided normalized query is used only when it has at least 54 entries; otherwise
        // the node builds its own from the trajectory inputs.
        if (fq != null && fq.normalizedQuery != null
                && fq.normalizedQuery.length >= NFEATURES) {
            // Use the provided normalized query directly
            System.arraycopy(fq.normalizedQuery, 0, queryNorm, 0, NFEATURES);

            // Trigger search on the query's forceSearch flag
            if (fq.forceSearch) cooldownCounter = 0;
        } else {
            // === Build feature vector in raw space, then normalize ===

            // Pose features: taken from the context when available
            Object extObj = ctx.get("mm3PoseFeatures");
            // With fewer than 34 pose values, the native context's current frame features are
            // copied into query[0..33] instead.
            if (extObj instanceof float[] extFeatures && extFeatures.length >= 34) {
                System.arraycopy(extFeatures, 0, query, 0, 34);
            } else {
                // Otherwise copy from the current frame's features
                DataFlowBridge.dfMm3QueryCopyFeature(db.ctxPtr, query, 0, 34);
            }
            // Past trajectory is not known here, so it is zeroed in raw space; after normalization
            // these entries become -offset/scale rather than zero.
            query[34] = 0f;
            query[35] = 0f;
            query[36] = 0f;
            query[37] = 0f;

            // Future trajectory positions, scaled by leg height
            for (int i = 0; i < 3; i++) {
                // Dividing by leg height puts the input in database-relative units; e.g. a
                // waypoint 1.8 away with leg height 0.9 becomes 2.0.
                query[38 + i * 2]     = trajPos[i * 2]     / targetLegHeight;
                query[38 + i * 2 + 1] = trajPos[i * 2 + 1] / targetLegHeight;
            }

            query[44] = 0f;
            query[45] = 0f;
            query[46] = 0f;
            query[47] = 0f;

            // Future trajectory directions
            for (int i = 0; i < 3; i++) {
                query[48 + i * 2]     = trajDir[i * 2];
                query[48 + i * 2 + 1] = trajDir[i * 2 + 1];
            }

            // Normalize all features using database statistics
            for (int j = 0; j < NFEATURES; j++) {
                // Example: raw 1.2 with offset 0.2 and scale 0.5 normalizes to 2.0. featureOffset
                // and featureScale must be loaded at this point.
                queryNorm[j] = (query[j] - featureOffset[j]) / featureScale[j];
            }

            // Large change in trajectory magnitude: drop the cooldown
            float trajMag = 0;
            // Euclidean length of all six future position values. For example, going from a zero
            // trajectory to one of magnitude 1 exceeds the 0.5 threshold and clears the cooldown.
            for (int i = 0; i < 6; i++) trajMag += trajPos[i] * trajPos[i];
            trajMag = (float) Math.sqrt(trajMag);
            if (Math.abs(trajMag - prevTrajMag) > 0.5f) {
                cooldownCounter = 0;
            }
            // Updated only on the built-query path, so after ticks that used a FeatureQuery the
            // comparison is against an older value.
            prevTrajMag = trajMag;
        }

        // === Force a search within 20 frames of the current clip's end ===
        int curFrame = DataFlowBridge.dfMm3GetFrameIndex(db.ctxPtr);
        // A tick that falls within 20 frames of its clip's stop forces a search, so playback can
        // move on before the clip runs out.
        if (db.rangeStops != null) {
            int clipIdx = db.getClipForFrame(curFrame);
            if (clipIdx >= 0 && curFrame >= db.rangeStops[clipIdx] - 20) {
                forceSearchHard = true;
            }
        }

        // === Tag change detection -> force search ===
        String curTag = (inputSearchTag instanceof String tagValue) ? tagValue : null;
        // The first tick with no tag matches the initial null and forces nothing.
        if (!Objects.equals(curTag, prevSearchTag)) {
            forceSearchHard = true;
            prevSearchTag = curTag;
        }


        // Idle ticks clear the cooldown and set the hard flag, so they search on every tick.
        if (idleQuery) {
            forceSearchHard = true;
            cooldownCounter = 0;
        }

        // === Cooldown -> Search -> Transition ===
        sinceLast++;

        // Searches when forced or once the cooldown has run out. A search that returns the current
        // frame sets no new cooldown, so searching repeats every tick until a transition happens.
        if (forceSearchHard || cooldownCounter <= 0) {
            // Do search
            float[] fw = (fq != null && fq.featureWeights != null
                    && fq.featureWeights.length >= NFEATURES)
                    ? fq.featureWeights : null;

            // Get tag mask for search tag (-1 = all allowed, else restricted to tag)
            String searchTag = (inputSearchTag instanceof String tag) ? tag : null;
            // A null tag allows all ranges; a mask of -1 from getTagMask also takes the unmasked
            // search paths.
            int rangeMask = (searchTag != null) ? db.getTagMask(searchTag) : -1;

            int newFrame;

            // Four native search variants cover each combination of optional feature weights and
            // tag mask.
            if (fw != null && rangeMask != -1) {
                newFrame = DataFlowBridge.dfMm3SearchWeightedMasked(db.ctxPtr, queryNorm, fw, rangeMask);
            } else if (fw != null) {
                newFrame = DataFlowBridge.dfMm3SearchWeighted(db.ctxPtr, queryNorm, fw);
            } else if (rangeMask != -1) {
                newFrame = DataFlowBridge.dfMm3SearchMasked(db.ctxPtr, queryNorm, rangeMask);
            } else {
                newFrame = DataFlowBridge.dfMm3Search(db.ctxPtr, queryNorm);
            }

            // In-place turn input selects the turn cooldown
            boolean turning = inputInPlaceTurn instanceof Boolean b && b;

            // Costs are recorded only for a new frame or, while idle with debug budget left, also
            // for a repeat of the current frame, so the debug print has data.
            if (newFrame >= 0 && (newFrame != curFrame || (idleQuery && idleSearchDebugBudget > 0))) {
                // Record per-group match cost.
                DataFlowBridge.dfMm3ReadFrameFeatures(db.ctxPtr, newFrame, matchedNorm, NFEATURES);
                computeSearchCost(fw);
                if (idleQuery && idleSearchDebugBudget > 0) {
                    printIdleSearchDebug(db, fq, curFrame, newFrame, searchTag, turning);
                    idleSearchDebugBudget--;
                }
            }

            // A negative result or the frame already playing leaves playback as it is.
            boolean shouldTransition = newFrame >= 0 && newFrame != curFrame;

            if (shouldTransition) {
                DataFlowBridge.dfMm3Transition(db.ctxPtr, newFrame);
                // Dual cooldown: separate value during turn-in-place
                cooldownCounter = (turning ? turnCooldown : searchCooldown);
                // Cooldown example: with searchCooldown 20, each of the next 20 ticks lowers the
                // counter by one, and the 21st tick searches.
                sinceLast = 0;
            }

            forceSearch = false;
            // Both flags are cleared after a search even when no transition happened.
            forceSearchHard = false;
        } else {
            cooldownCounter--;
        }

        // === Advance the native context; idle queries tick with zero time ===
        DataFlowBridge.dfMm3Tick(db.ctxPtr, idleQuery ? 0f : dt);
    }

    /** Idle when the query says so, or when the input trajectory is near zero. */
    private static boolean isIdleQuery(Mm3FeatureQuery fq, float[] trajPos) {
        if (fq != null) {
            // A FeatureQuery decides idleness by its own flag and ignores the trajectory input.
            return fq.isIdle;
        }
        if (trajPos == null) {
            return true;
        }
        float trajMagSq = 0f;
        for (int i = 0; i < Math.min(trajPos.length, 6); i++) {
            trajMagSq += trajPos[i] * trajPos[i];
        }
        // The threshold is on squared length, so a trajectory shorter than 0.01 counts as idle;
        // e.g. (0.005, 0, 0.005, 0, 0, 0) gives 5e-5 and is idle.
        return trajMagSq < 1e-4f;
    }

    // === Search cost group computation ===

    /** Search group ranges over the 54 features: [start, end) per group. */
    private static final int[][] GROUP_RANGES = {
        {0,3}, {3,6}, {6,9}, {9,12}, {12,15}, {15,18}, {18,21}, {21,24},
        {24,27}, {27,28},
        {28,31}, {31,34},
        {34,38}, {38,44}, {44,48}, {48,54},
    };
    /**
     * Sixteen groups: twelve pose groups covering indices 0 to 33 and four trajectory groups
     * covering 34 to 53, matching the feature layout.
     */
    private static final int NGROUPS = GROUP_RANGES.length;

    /** Compute per-group weighted cost between queryNorm and matchedNorm. */
    private void computeSearchCost(float[] fw) {
        // Each group's cost is the squared weighted distance; e.g. a difference of 0.5 with weight
        // 2 adds 4 x 0.25 = 1.0. Without weights, every feature has weight 1.
        if (lastSearchGroupCosts == null) lastSearchGroupCosts = new float[NGROUPS];
        lastSearchTotalCost = 0f;
        for (int g = 0; g < NGROUPS; g++) {
            float cost = 0f;
            for (int j = GROUP_RANGES[g][0]; j < GROUP_RANGES[g][1]; j++) {
                float d = queryNorm[j] - matchedNorm[j];
                float w = (fw != null) ? fw[j] : 1f;
                cost += w * w * d * d;
            }
            lastSearchGroupCosts[g] = cost;
            lastSearchTotalCost += cost;
        }
    }

    /**
     * Prints one line comparing the current and picked frames. It sets the raw query's vectors at
     * offsets 6, 9, 24 and 31 against the matched frame's raw values at the same offsets, with the
     * cost split into pose and trajectory.
     */
    private void printIdleSearchDebug(Mmdb3Handle db, Mm3FeatureQuery fq, int curFrame,
                                      int newFrame, String searchTag, boolean turning) {
        // Prefers the query's raw array when it has all 54 values; otherwise uses the node's own
        // raw query, which is rebuilt only on ticks that build their own query.
        float[] rawQuery = (fq != null && fq.rawQuery != null && fq.rawQuery.length >= NFEATURES)
                ? fq.rawQuery : query;
        // Groups 0 to 11 are the pose features and 12 to 15 the trajectory, per GROUP_RANGES.
        float poseCost = sumSearchCost(0, 12);
        float trajCost = sumSearchCost(12, NGROUPS);
        System.out.printf(Locale.ROOT,
                "[JaltaLix][MM idle-debug] cur=%s pick=%s same=%s tag=%s turn=%s trajMag=%.4f poseScale=%.3f "
                        + "qVel={lf=%.4f rf=%.4f pel=%.4f chest=%.4f} "
                        + "mVel={lf=%.4f rf=%.4f pel=%.4f chest=%.4f} "
                        + "cost={pose=%.4f traj=%.4f total=%.4f}%n",
                describeFrame(db, curFrame),
                describeFrame(db, newFrame),
                newFrame == curFrame,
                searchTag,
                turning,
                fq != null ? fq.trajMagnitude : 0f,
                fq != null ? fq.poseScale : 1f,
                vectorLength(rawQuery, 6),
                vectorLength(rawQuery, 9),
                vectorLength(rawQuery, 24),
                vectorLength(rawQuery, 31),
                normalizedVectorLength(6),
                normalizedVectorLength(9),
                normalizedVectorLength(24),
                normalizedVectorLength(31),
                poseCost,
                trajCost,
                lastSearchTotalCost);
    }

    /**
     * Sums group costs in [startGroup, endGroup), capped at the array length; returns zero before
     * any search has recorded costs.
     */
    private float sumSearchCost(int startGroup, int endGroup) {
        if (lastSearchGroupCosts == null) return 0f;
        float total = 0f;
        for (int i = startGroup; i < endGroup && i < lastSearchGroupCosts.length; i++) {
            total += lastSearchGroupCosts[i];
        }
        return total;
    }

    private float normalizedVectorLength(int offset) {
        // Turns three consecutive matched values back into raw values before taking the length, so
        // they compare with the raw query values.
        return vectorLength(denormalizeFeature(offset), denormalizeFeature(offset + 1), denormalizeFeature(offset + 2));
    }

    private float denormalizeFeature(int index) {
        // Returns zero when statistics are not loaded or the index is out of range.
        if (featureOffset == null || featureScale == null
                || index < 0 || index >= matchedNorm.length
                || index >= featureOffset.length || index >= featureScale.length) {
            return 0f;
        }
        return matchedNorm[index] * featureScale[index] + featureOffset[index];
    }

    private static float vectorLength(float[] values, int offset) {
        // Needs three values starting at offset; otherwise it reports zero instead of throwing.
        if (values == null || offset < 0 || offset + 2 >= values.length) return 0f;
        return vectorLength(values[offset], values[offset + 1], values[offset + 2]);
    }

    private static float vectorLength(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Formats as name:frameInClip/clipLen@frame, e.g. clip start 100, stop 160 and frame 130 give
     * name:30/60@130. A negative frame gives "none", and a frame outside any clip gives just the
     * number.
     */
    private static String describeFrame(Mmdb3Handle db, int frame) {
        if (db == null || frame < 0) return "none";
        int clipIdx = db.getClipForFrame(frame);
        if (clipIdx < 0 || db.rangeStarts == null || db.rangeStops == null) {
            return Integer.toString(frame);
        }
        int clipStart = db.rangeStarts[clipIdx];
        int clipStop = db.rangeStops[clipIdx];
        int frameInClip = frame - clipStart;
        int clipLen = clipStop - clipStart;
        String clipName = (db.clipNames != null && clipIdx < db.clipNames.length
                && db.clipNames[clipIdx] != null) ? db.clipNames[clipIdx] : "clip_" + clipIdx;
        return clipName + ":" + frameInClip + "/" + clipLen + "@" + frame;
    }

    // === Helpers ===

    private void clearOutputs() {
        // Resets only the outputs; counters, flags and the native context are untouched.
        outputFrame = -1;
        outBoneRotations = null;
        outBonePositions = null;
        outBvhSkel = null;
        outBvhSkelState = null;
        outMatchedTrajPos = null;
        outMatchedTrajDir = null;
        outMatchedPastTrajPos = null;
        outMatchedPastTrajDir = null;
        outSimBonePos = null;
        outSimBoneRot = null;
        outMatchInfo = null;
    }

    private int lastPreset = -1;

    /** Apply preset values to individual param fields. */
    public void applyPreset(int preset) {
        // Rapid and Smooth overwrite three tuning fields; Turn Cooldown is left as it is, and
        // unknown values change nothing.
        switch (preset) {
            case MM3_RAPID -> {
                searchCooldown = 20;
                transitionCost = 0.3f;
                inertHalflife  = 0.05f;
            }
            case MM3_SMOOTH -> {
                searchCooldown = 40;
                transitionCost = 0.5f;
                inertHalflife  = 0.10f;
            }
            case MM3_CUSTOM -> {
                // Custom mode: leave params as-is for manual editing.
            }
        }
    }

    // === CustomInspectable ===

    /** Find this node's counterpart in the live graph. */
    private MM3RuntimeNode getLiveNode(LiveGraphManager mgr) {
        // Returns null when there is no live graph or when the node with this id is of another
        // type, so callers must handle null.
        Graph live = mgr.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(this.getId());
        return (n instanceof MM3RuntimeNode mr) ? mr : null;
    }

    @Override
    public void renderInspector(LiveGraphManager liveGraphManager) {
        // Edits below go to this node and, when it is found, also to its live counterpart.
        MM3RuntimeNode live = getLiveNode(liveGraphManager);
        // Single-element arrays carry values into the ImGui sliders, which write changed values
        // back into them.
        float[] v = new float[1];
        int[]   iv = new int[1];

        // --- MM3 Preset ---
        if (section("Preset", true)) {
            // ImInt intentional: bridges ImGui.combo(String, ImInt, String[]) API
            ImInt presetVal = new ImInt(mm3Preset);
            // Choosing Rapid or Smooth overwrites the tuning fields on both nodes; choosing Custom
            // keeps the current values.
            if (ImGui.combo("MM3 Preset", presetVal, PRESET_LABELS)) {
                mm3Preset = presetVal.get();
                if (mm3Preset != MM3_CUSTOM) {
                    applyPreset(mm3Preset);
                }
                if (live != null) {
                    live.mm3Preset = mm3Preset;
                    if (mm3Preset != MM3_CUSTOM) {
                        live.applyPreset(mm3Preset);
                    }
                }
            }
        }

        // --- Search ---
        if (section("Search", true)) {
            iv[0] = searchCooldown;
            if (ImGui.sliderInt("Search Cooldown", iv, 0, 120)) {
                searchCooldown = iv[0];
                if (live != null) live.searchCooldown = iv[0];
                // Any manual slider change switches both nodes to Custom, so the preset shown
                // matches the edited values.
                markCustom(live);
            }
            iv[0] = turnCooldown;
            if (ImGui.sliderInt("Turn Cooldown", iv, 0, 240)) {
                turnCooldown = iv[0];
                if (live != null) live.turnCooldown = iv[0];
                markCustom(live);
            }
            v[0] = transitionCost;
            if (ImGui.sliderFloat("Transition Cost", v, 0.0f, 5.0f)) {
                transitionCost = v[0];
                if (live != null) live.transitionCost = v[0];
                markCustom(live);
            }
        }

        // --- Inertialization ---
        if (section("Inertialization", true)) {
            v[0] = inertHalflife;
            if (ImGui.sliderFloat("Inert Halflife", v, 0.01f, 1.0f)) {
                inertHalflife = v[0];
                if (live != null) live.inertHalflife = v[0];
                markCustom(live);
            }
        }

        // --- Read-only Debug ---
        if (section("Debug", false)) {
            // Shows the live node's state; with no live node, only a placeholder line is drawn.
            if (live != null && live.outMatchInfo instanceof String info) {
                ImGui.text("Match: " + info);
            }
            if (live != null) {
                ImGui.text(String.format("Frame: %d | Cooldown: %d",
                        live.outputFrame, live.cooldownCounter));
            } else {
                ImGui.textDisabled("No live data");
            }
        }
    }

    /** Sync preset to Custom after manual slider edit. */
    private void markCustom(MM3RuntimeNode live) {
        mm3Preset = MM3_CUSTOM;
        if (live != null) live.mm3Preset = MM3_CUSTOM;
    }

    /**
     * Sets forceSearchHard so the first tick after a reset searches. It also drops the feature
     * statistics and the skeleton state; the skeleton is rebuilt on the next execute that has bone
     * parents.
     */
    private void resetState() {
        timeAccum = 0f;
        cooldownCounter = 0;
        sinceLast = 0;
        forceSearch = false;
        forceSearchHard = true;
        prevTrajMag = 0f;
        prevSearchTag = null;
        // Allows up to 24 idle debug prints after each reset.
        idleSearchDebugBudget = 24;
        featureOffset = null;
        featureScale = null;
        bvhSkelState = null;
    }

}
