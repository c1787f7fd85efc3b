/*
 * Draws up to three skeleton layers (PMX bones, resolved humanoid roles, BVH bones) as lines and
 * points into the shared debug draw list, once per frame. Each execute builds a fresh BonePickData
 * and stores it in the frame context under "bonePickData" for picking. It also caches per-layer
 * counts that the inspector reads from the live graph's copy of the node. The inspector edits this
 * draft node and mirrors each toggle onto the live node. The dump button only sets a flag on the
 * live node, so the text dump is written during that node's next execute, after drawing.
 */
package com.zalbetro.ngengine.nodes.render;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.editor.CustomInspectable;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.NodeStatus;
import com.zalbetro.ngengine.graph.annotations.In;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Param;
import com.zalbetro.ngengine.nodes.mm.BvhSkelData;
import com.zalbetro.ngengine.nodes.model.HumanoidSkelHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.zalbetro.ngengine.render.DebugDrawList;
import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Debug bone visualization node — visualizes up to three skeleton layers in
 * the 3D viewport via {@link DebugDrawList}:
 * <ul>
 *   <li><b>PMX Skeleton</b> — green bone lines + yellow joint points</li>
 *   <li><b>Humanoid Overlay</b> — cyan overlay + magenta pins on resolved
 *       humanoid roles</li>
 *   <li><b>BVH Skeleton</b> — yellow-green bone lines + orange joint points</li>
 * </ul>
 *
 * <p>Supports individual layer toggles, X-Ray depth mode, and dumping bone
 * data to a text file via {@link #requestDump()}.
 */
@NodeInfo(name = "Debug Bones", category = "Render")
public class DebugRenderBonesNode extends Node implements CustomInspectable {

    // ============ Data Ports ============
    @In("PmxSkel")
    public Object inputSkel = null;

    /**
     * Counts as present only when it is a HumanoidSkelHandle whose isValid() is true; any other
     * object or null is treated as absent.
     */
    @In("HumanoidSkel")
    public Object inputHumanoid = null;

    /**
     * Counts as present only when it is a BvhSkelData with nbones greater than zero.
     */
    @In("BvhSkel")
    public Object inputBvhSkel = null;

    // ============ Params ============
    @Param("Enable")
    public boolean enable = true;

    /**
     * Gates the parent links in all three layers; the red forward arrow drawn at the BVH Hips does
     * not check this flag.
     */
    @Param("Show Lines")
    public boolean showLines = true;

    /**
     * Gates joint markers in all layers, drawn at point size 5 for PMX, 7 for humanoid pins and 4
     * for BVH.
     */
    @Param("Show Nodes")
    public boolean showNodes = true;

    /**
     * Passed as the last argument of every addLine and addPoint call made here, including the BVH
     * forward arrow.
     */
    @Param("X-Ray")
    public boolean xray = true;

    // ============ Per-Layer Toggles ============
    @Param("Show PMX")
    public boolean showPmx = true;

    /**
     * When off, the overlay is not drawn, the humanoid fields of BonePickData stay null or zero,
     * and the cached valid-role count drops to 0.
     */
    @Param("Show Humanoid")
    public boolean showHumanoid = true;

    /**
     * When off, the BVH layer and its arrow are skipped, the BVH pick fields stay null or zero,
     * and the cached BVH bone count drops to 0.
     */
    @Param("Show BVH")
    public boolean showBvh = true;

    // ============ Humanoid Role Names (56 roles, index 0..55) ============
    private static final int ROLE_COUNT = 56;

    /**
     * Indexed by role number, matching the ROLE_COUNT slots requested from the humanoid buffer.
     * Keep its order in step with ROLE_PARENT and the finger range below. The same array object is
     * published as humanoidNames.
     */
    private static final String[] ROLE_NAMES = {
        "None",           // 0
        "Hips",           // 1
        "Spine",          // 2
        "Chest",          // 3
        "UpperChest",     // 4
        "Neck",           // 5
        "Head",           // 6
        "L_UpperArm",     // 7
        "L_LowerArm",     // 8
        "L_Hand",         // 9
        "R_UpperArm",     // 10
        "R_LowerArm",     // 11
        "R_Hand",         // 12
        "L_UpperLeg",     // 13
        "L_LowerLeg",     // 14
        "L_Foot",         // 15
        "L_Toes",         // 16
        "R_UpperLeg",     // 17
        "R_LowerLeg",     // 18
        "R_Foot",         // 19
        "R_Toes",         // 20
        "L_Shoulder",     // 21
        "R_Shoulder",     // 22
        "L_Eye",          // 23
        "R_Eye",          // 24
        "Jaw",            // 25
        "L_ThumbP",       // 26
        "L_ThumbI",       // 27
        "L_ThumbD",       // 28
        "L_IndexP",       // 29
        "L_IndexI",       // 30
        "L_IndexD",       // 31
        "L_MiddleP",      // 32
        "L_MiddleI",      // 33
        "L_MiddleD",      // 34
        "L_RingP",        // 35
        "L_RingI",        // 36
        "L_RingD",        // 37
        "L_LittleP",      // 38
        "L_LittleI",      // 39
        "L_LittleD",      // 40
        "R_ThumbP",       // 41
        "R_ThumbI",       // 42
        "R_ThumbD",       // 43
        "R_IndexP",       // 44
        "R_IndexI",       // 45
        "R_IndexD",       // 46
        "R_MiddleP",      // 47
        "R_MiddleI",      // 48
        "R_MiddleD",      // 49
        "R_RingP",        // 50
        "R_RingI",        // 51
        "R_RingD",        // 52
        "R_LittleP",      // 53
        "R_LittleI",      // 54
        "R_LittleD"       // 55
    };

    // ============ Parent Role Mapping (for drawing role links) ============
    // -1 = root, otherwise the role index of the parent
    private static final int[] ROLE_PARENT = new int[ROLE_COUNT];
    /**
     * Inclusive role range that dumpHumanoidSkel skips when fingers are excluded: roles 26 through
     * 55, which is 30 roles, five three-segment fingers on each hand.
     */
    private static final int FINGER_ROLE_START = 26;  // L_ThumbP = first finger role
    private static final int FINGER_ROLE_END = 55;    // R_LittleD = last finger role

    static {
        // Roles left unassigned below keep -1, which here means 0 (None) and 1 (Hips). The
        // overlay's walk toward a valid parent stops when it reaches -1.
        Arrays.fill(ROLE_PARENT, -1);

        // Spine chain
        ROLE_PARENT[2]  = 1;   // Spine -> Hips
        ROLE_PARENT[3]  = 2;   // Chest -> Spine
        ROLE_PARENT[4]  = 3;   // UpperChest -> Chest
        ROLE_PARENT[5]  = 4;   // Neck -> UpperChest
        ROLE_PARENT[6]  = 5;   // Head -> Neck

        // Left arm
        ROLE_PARENT[21] = 4;   // L_Shoulder -> UpperChest
        // Because the shoulder sits between UpperChest and the upper arm, a missing L_Shoulder
        // makes the overlay link L_UpperArm directly to UpperChest through the parent walk.
        ROLE_PARENT[7]  = 21;  // L_UpperArm -> L_Shoulder
        ROLE_PARENT[8]  = 7;   // L_LowerArm -> L_UpperArm
        ROLE_PARENT[9]  = 8;   // L_Hand -> L_LowerArm

        // Right arm
        ROLE_PARENT[22] = 4;   // R_Shoulder -> UpperChest
        ROLE_PARENT[10] = 22;  // R_UpperArm -> R_Shoulder
        ROLE_PARENT[11] = 10;  // R_LowerArm -> R_UpperArm
        ROLE_PARENT[12] = 11;  // R_Hand -> R_LowerArm

        // Left leg
        ROLE_PARENT[13] = 1;   // L_UpperLeg -> Hips
        ROLE_PARENT[14] = 13;  // L_LowerLeg -> L_UpperLeg
        ROLE_PARENT[15] = 14;  // L_Foot -> L_LowerLeg
        ROLE_PARENT[16] = 15;  // L_Toes -> L_Foot

        // Right leg
        ROLE_PARENT[17] = 1;   // R_UpperLeg -> Hips
        ROLE_PARENT[18] = 17;  // R_LowerLeg -> R_UpperLeg
        ROLE_PARENT[19] = 18;  // R_Foot -> R_LowerLeg
        ROLE_PARENT[20] = 19;  // R_Toes -> R_Foot

        // Eyes & Jaw -> Head
        ROLE_PARENT[23] = 6;   // L_Eye -> Head
        ROLE_PARENT[24] = 6;   // R_Eye -> Head
        ROLE_PARENT[25] = 6;   // Jaw -> Head

        // Left hand fingers: segments -> L_Hand(9)
        // Thumb: Distal(28) -> Intermediate(27) -> Proximal(26) -> L_Hand
        ROLE_PARENT[26] = 9;
        // Each finger is a three-role chain, proximal to intermediate to distal. Its proximal role
        // hangs off the hand, so the walk from a missing fingertip can end at the hand. Every
        // chain in this table ends at a -1 entry without revisiting a role, so the walk always
        // terminates.
        ROLE_PARENT[27] = 26;
        ROLE_PARENT[28] = 27;
        // Index
        ROLE_PARENT[29] = 9;
        ROLE_PARENT[30] = 29;
        ROLE_PARENT[31] = 30;
        // Middle
        ROLE_PARENT[32] = 9;
        ROLE_PARENT[33] = 32;
        ROLE_PARENT[34] = 33;
        // Ring
        ROLE_PARENT[35] = 9;
        ROLE_PARENT[36] = 35;
        ROLE_PARENT[37] = 36;
        // Little
        ROLE_PARENT[38] = 9;
        ROLE_PARENT[39] = 38;
        ROLE_PARENT[40] = 39;

        // Right hand fingers: segments -> R_Hand(12)
        // Thumb
        ROLE_PARENT[41] = 12;
        ROLE_PARENT[42] = 41;
        ROLE_PARENT[43] = 42;
        // Index
        ROLE_PARENT[44] = 12;
        ROLE_PARENT[45] = 44;
        ROLE_PARENT[46] = 45;
        // Middle
        ROLE_PARENT[47] = 12;
        ROLE_PARENT[48] = 47;
        ROLE_PARENT[49] = 48;
        // Ring
        ROLE_PARENT[50] = 12;
        ROLE_PARENT[51] = 50;
        ROLE_PARENT[52] = 51;
        // Little
        ROLE_PARENT[53] = 12;
        ROLE_PARENT[54] = 53;
        ROLE_PARENT[55] = 54;
    }

    // ============ Finger Bone Name Filter ============
    // Keywords that identify finger bones (case-insensitive match in PMX bone names)
    private static final String[] FINGER_KEYWORDS = {
        "\u6307",       // 指 (finger)
        "thumb", "index", "middle", "ring", "little", "pinky",
        "Thumb", "Index", "Middle", "Ring", "Little", "Pinky"
    };

    // ============ BonePickData ============
    /**
     * Data published to context key "bonePickData" for external bone picking.
     * World positions are in raw PMX model space (no scale/offset applied).
     */
    public static class BonePickData {
        /**
         * Unscaled positions, three floats per bone. Multiply by scale to get the drawn position.
         */
        public float[] pmxPositions;       // [boneCount*3] xyz world positions
        /**
         * Names come from the model; a null or empty name becomes "bone_<index>".
         */
        public String[] pmxNames;          // [boneCount] bone names
        /**
         * Stays 0 when the PMX layer is skipped or the buffer reports no bones.
         */
        public int pmxCount;

        /**
         * Laid out as role*3. Only entries whose humanoidValid flag is true were drawn, so check
         * that flag before using a slot.
         */
        public float[] humanoidPositions;  // [ROLE_COUNT*3] xyz world positions
        public String[] humanoidNames;     // [ROLE_COUNT] role names
        public boolean[] humanoidValid;    // [ROLE_COUNT] valid flags
        /**
         * Set to ROLE_COUNT whenever the overlay is drawn. It counts slots, not valid roles.
         */
        public int humanoidCount;

        /**
         * This holds the BvhSkelData.worldPositions array object itself, untransformed. The drawn
         * BVH points are shifted by the root offset and rotated by the alignment quaternion, so
         * these values differ from the on-screen positions.
         */
        public float[] bvhPositions;       // [nbones*3] xyz world positions (raw BVH)
        public int bvhCount;

        /**
         * Set from the context "pmxScale" value, or 1. Drawing applies it to the PMX and humanoid
         * layers only; the BVH layer is drawn without it.
         */
        public float scale = 1.0f;         // scale applied during rendering
    }

    // ============ Runtime State ============
    private transient boolean inputDiagLogged = false;
    /**
     * Last-frame counts shown in the Stats section. They are reset in init, when no input is
     * usable, and whenever a layer is skipped.
     */
    private transient int lastPmxBoneCount = 0;
    private transient int lastHumanoidValidCount = 0;
    private transient int lastBvhBoneCount = 0;

    // ============ Dump Support ============
    private transient volatile boolean dumpRequested = false;
    /**
     * Flipped by the inspector on the live node and read when a dump runs.
     */
    private transient boolean dumpIncludeFingers = false;
    /**
     * Holds "bone_dump.txt" after a successful dump, the "ERROR: ..." string from performDump
     * after a failure, or null before any dump.
     */
    private transient String lastDumpPath = null;

    /** Request a bone dump on the next frame. */
    public void requestDump() { dumpRequested = true; }

    /** Returns the path of the last dump, an "ERROR: ..." message if it failed, or null. */
    public String getLastDumpPath() { return lastDumpPath; }

    // ============ Lifecycle ============
    @Override
    public void init(FrameContext ctx) {
        // Clears cached counts and any pending dump, so a re-initialised node neither shows stale
        // stats nor writes a dump requested earlier.
        inputDiagLogged = false;
        lastPmxBoneCount = 0;
        lastHumanoidValidCount = 0;
        lastBvhBoneCount = 0;
        dumpRequested = false;
        dumpIncludeFingers = false;
        lastDumpPath = null;
    }

    /**
     * Runs once per frame. It resolves the inputs, draws the enabled layers into the context draw
     * list, publishes pick data, and finally serves a pending dump using the inputs already
     * checked this frame.
     */
    @Override
    public void execute(FrameContext ctx) {
        // A global switch read from the context, defaulting to true when the key is missing. When
        // it is false, nothing is drawn and no bonePickData is put this frame.
        if (!ctx.get("csm.debugDrawEnabled", true)) {
            return;
        }
        if (!enable) {
            return;
        }

        // Reuses the list other nodes share under "debugDraw", so their primitives and these end
        // up in the same list. A new list is created and stored when none exists yet.
        DebugDrawList drawList = (DebugDrawList) ctx.get("debugDraw");
        if (drawList == null) {
            drawList = new DebugDrawList();
            ctx.put("debugDraw", drawList);
        }

        // A missing "pmxScale" key means no scaling. For example, with scale 0.08 a PMX bone at
        // (0, 10, 0) is drawn at (0, 0.8, 0).
        Float ws = (Float) ctx.get("pmxScale");
        float S = (ws != null) ? ws : 1.0f;

        // ————— Resolve inputs —————
        boolean hasPmx = (inputSkel instanceof PmxSkelHandle skel) && skel.isValid();
        // The pattern variables only guard the check; the later branches cast the fields again,
        // relying on these flags having confirmed the types.
        boolean hasHumanoid = (inputHumanoid instanceof HumanoidSkelHandle hh) && hh.isValid();
        boolean hasBvh = (inputBvhSkel instanceof BvhSkelData bvh) && bvh.nbones > 0;

        // No usable input at all. The counts are zeroed and the error names each input's runtime
        // class, for example "PmxSkel=null, HumanoidSkel=null, BvhSkel=Float". The key still
        // receives a BonePickData with null arrays, zero counts and scale 1.
        if (!hasPmx && !hasHumanoid && !hasBvh) {
            inputDiagLogged = true;
            lastPmxBoneCount = 0;
            lastHumanoidValidCount = 0;
            lastBvhBoneCount = 0;
            setError("No skeleton data: PmxSkel="
                + (inputSkel != null ? inputSkel.getClass().getSimpleName() : "null")
                + ", HumanoidSkel="
                + (inputHumanoid != null ? inputHumanoid.getClass().getSimpleName() : "null")
                + ", BvhSkel="
                + (inputBvhSkel != null ? inputBvhSkel.getClass().getSimpleName() : "null"));
            // Still publish empty BonePickData
            ctx.put("bonePickData", new BonePickData());
            return;
        }

        if (!inputDiagLogged) {
            inputDiagLogged = true;
        }
        // Clears only an ERROR status, left from an earlier frame with no inputs. Other statuses
        // are kept.
        if (getStatus() == NodeStatus.ERROR) {
            setStatus(NodeStatus.RUNNING);
        }

        // ————— Build BonePickData while rendering —————
        BonePickData pickData = new BonePickData();
        pickData.scale = S;

        // ————— PMX Skeleton —————
        if (hasPmx && showPmx) {
            PmxSkelHandle sk = (PmxSkelHandle) inputSkel;
            drawPmxSkeleton(sk.getPmxPtr(), sk.getBonesPtr(), drawList, S, pickData);
            // drawPmxSkeleton returns early without setting pmxCount when the buffer reports zero
            // or fewer bones, so the count stays 0 in that case.
            lastPmxBoneCount = pickData.pmxCount;
        } else {
            lastPmxBoneCount = 0;
        }

        // ————— Humanoid Overlay —————
        if (hasHumanoid && showHumanoid) {
            // The overlay fills humanoidValid, and counting its true entries gives the "N / 56
            // active" figure in Stats.
            drawHumanoidOverlay((HumanoidSkelHandle) inputHumanoid, drawList, S, pickData);
            // Count valid roles
            int validCount = 0;
            if (pickData.humanoidValid != null) {
                for (boolean v : pickData.humanoidValid) {
                    if (v) validCount++;
                }
            }
            lastHumanoidValidCount = validCount;
        } else {
            lastHumanoidValidCount = 0;
        }

        // ————— BVH Skeleton —————
        if (hasBvh && showBvh) {
            BvhSkelData bvhData = (BvhSkelData) inputBvhSkel;
            // Compute offset: negate first BVH bone world position (moves the root to the origin)
            float[] bvhPos = bvhData.worldPositions;
            float ox = 0, oy = 0, oz = 0;
            // Moves bone 0, labelled "Sim" in the dump, to the origin. For example, a root at (2,
            // 0.9, -1) gives the offset (-2, -0.9, 1). A positions array shorter than three floats
            // leaves the offset at zero.
            if (bvhPos != null && bvhPos.length >= 3) {
                ox = -bvhPos[0];
                oy = -bvhPos[1];
                oz = -bvhPos[2];
            }
            // Compute combined rotation: R = R_skeleton × R_inv_simulation
            //   - R_skeleton: PMX orientation from first bone's local rotation
            //   - R_inv_simulation: inverse of BVH simulation rotation
            float[] alignQ = {0, 0, 0, 1}; // [x,y,z,w]
            // Without a PMX input, alignQ stays the identity [0,0,0,1], so BVH bones are only
            // translated, not rotated.
            if (hasPmx) {
                PmxSkelHandle pmxSk = (PmxSkelHandle) inputSkel;
                // Read first bone's local rotation as PMX orientation source
                float[] pmxRot0 = new float[4];
                // A count of 1 copies just bone 0's local rotation, as x, y, z, w, into the
                // four-float array.
                DataFlowBridge.dfBoneBufferCopyLocalRotations(pmxSk.getBonesPtr(), pmxRot0, 1);
                // The conjugate built from simRot equals its inverse only when simRot has unit
                // length. Likewise, the rotation applied in drawBvhSkeleton is a pure rotation
                // only for a unit alignQ.
                float px = pmxRot0[0], py = pmxRot0[1], pz = pmxRot0[2], pw = pmxRot0[3];
                // inverse(simRot) = conjugate for unit quaternions: [-simRotXYZ, simRotW]
                float isx = -bvhData.simRotX, isy = -bvhData.simRotY, isz = -bvhData.simRotZ, isw = bvhData.simRotW;
                // R = pmxRot × invSim (Hamilton product)
                alignQ[0] = pw*isx + px*isw + py*isz - pz*isy;
                // Hamilton product pmxRot × conj(simRot), in [x,y,z,w] order. For example, with an
                // identity pmxRot (0,0,0,1), alignQ equals (-simRotX, -simRotY, -simRotZ,
                // simRotW).
                alignQ[1] = pw*isy - px*isz + py*isw + pz*isx;
                alignQ[2] = pw*isz + px*isy - py*isx + pz*isw;
                alignQ[3] = pw*isw - px*isx - py*isy - pz*isz;
            }

            drawBvhSkeleton(bvhData, drawList, pickData, ox, oy, oz, alignQ);
            // The full bone count is recorded, not how many points were drawn.
            lastBvhBoneCount = bvhData.nbones;
        } else {
            lastBvhBoneCount = 0;
        }

        // Publish BonePickData for external picking
        ctx.put("bonePickData", pickData);

        // ————— Handle Dump —————
        if (dumpRequested) {
            // The flag is cleared before writing, so a failed dump is not retried every frame. A
            // request that arrives while performDump runs stays set and is served next frame.
            dumpRequested = false;
            boolean inclFingers = dumpIncludeFingers;
            // Inputs that failed the validity checks are passed as null and dumped as "not
            // available". A valid input is still dumped when its layer toggle is off.
            PmxSkelHandle pmxSkel = hasPmx ? (PmxSkelHandle) inputSkel : null;
            HumanoidSkelHandle humanoidSkel = hasHumanoid ? (HumanoidSkelHandle) inputHumanoid : null;
            BvhSkelData bvhSkel = hasBvh ? (BvhSkelData) inputBvhSkel : null;
            // Stored on this instance; the inspector reads it from the live node to show the
            // result.
            lastDumpPath = performDump(pmxSkel, humanoidSkel, bvhSkel, inclFingers);
        }
    }

    // ============ PMX Rendering ============
    private void drawPmxSkeleton(long pmx, long bones, DebugDrawList drawList, float S, BonePickData pickData) {
        // Builds the PMX layer. It copies positions, parents and names through the native bridge,
        // stores them in the pick data, then draws one line per bone to its parent plus a joint
        // point.
        int boneCount = DataFlowBridge.dfBoneBufferCount(bones);
        // An empty or negative count leaves the PMX pick fields at null and 0.
        if (boneCount <= 0) return;

        // Get world positions (raw, no scale)
        float[] positions = new float[boneCount * 3];
        // Positions stay unscaled here because the same array becomes pickData.pmxPositions;
        // scaling happens per bone inside the loop.
        DataFlowBridge.dfBoneBufferCopyWorldPositions(bones, positions, boneCount);

        // Get parent indices
        int[] parents = new int[boneCount];
        DataFlowBridge.dfPmxBoneParentIndices(pmx, parents, boneCount);

        // Get names
        String[] names = new String[boneCount];
        for (int i = 0; i < boneCount; i++) {
            String name = DataFlowBridge.dfPmxGetBoneName(pmx, i);
            // For example, bone 7 with a null or empty name is published as "bone_7".
            names[i] = (name != null && !name.isEmpty()) ? name : ("bone_" + i);
        }

        // Store for picking
        pickData.pmxPositions = positions;
        pickData.pmxNames = names;
        pickData.pmxCount = boneCount;

        // Colors: green for bone lines, yellow for joints
        float lr = 0.1f, lg = 0.95f, lb = 0.4f, la = 1.0f;
        float nr = 1.0f, ng = 0.85f, nb = 0.2f, na = 1.0f;

        for (int i = 0; i < boneCount; i++) {
            float bx = positions[i * 3]     * S;
            float by = positions[i * 3 + 1] * S;
            float bz = positions[i * 3 + 2] * S;

            // Bone line to parent
            if (showLines && parents[i] >= 0 && parents[i] < boneCount) {
                // Roots (-1) and parent indices at or beyond boneCount draw no line. Each bone
                // draws only the link to its own parent, so every edge appears once.
                int p = parents[i];
                float px = positions[p * 3]     * S;
                float py = positions[p * 3 + 1] * S;
                float pz = positions[p * 3 + 2] * S;
                drawList.addLine(bx, by, bz, px, py, pz, lr, lg, lb, la, xray);
            }

            // Joint point
            if (showNodes) {
                drawList.addPoint(bx, by, bz, nr, ng, nb, na, 5.0f, xray);
            }
        }
    }

    // ============ Humanoid Overlay Rendering ============
    private void drawHumanoidOverlay(HumanoidSkelHandle hh, DebugDrawList drawList, float S, BonePickData pickData) {
        // Fetches all role positions and valid flags in one call, publishes them for picking, then
        // draws a pin for each valid role and a line to its nearest valid ancestor.
        long bufPtr = hh.getHumanoidBufPtr();

        float[] rolePositions = new float[ROLE_COUNT * 3];
        int[] roleValid = new int[ROLE_COUNT];
        DataFlowBridge.dfHumanoidBufferGetPositions(bufPtr, rolePositions, roleValid, ROLE_COUNT);

        // Store for picking
        pickData.humanoidPositions = rolePositions;
        // The static ROLE_NAMES array object is shared, not copied, so writes through
        // humanoidNames would change the table for every node.
        pickData.humanoidNames = ROLE_NAMES;
        pickData.humanoidValid = new boolean[ROLE_COUNT];
        pickData.humanoidCount = ROLE_COUNT;
        // Converts the native int flags (nonzero means valid) into the boolean array consumers
        // read.
        for (int i = 0; i < ROLE_COUNT; i++) {
            pickData.humanoidValid[i] = roleValid[i] != 0;
        }

        // Colors: cyan for lines, magenta for pins
        float lr = 0.0f, lg = 0.85f, lb = 1.0f, la = 1.0f;
        float nr = 1.0f, ng = 0.2f, nb = 0.85f, na = 1.0f;

        for (int role = 0; role < ROLE_COUNT; role++) {
            // An invalid role draws neither a pin nor a line of its own. Its valid descendants
            // skip over it through the parent walk below.
            if (roleValid[role] == 0) continue;

            float bx = rolePositions[role * 3]     * S;
            float by = rolePositions[role * 3 + 1] * S;
            float bz = rolePositions[role * 3 + 2] * S;

            // Line to parent role
            if (showLines) {
                int p = ROLE_PARENT[role];
                // Walk up to find a valid parent (skip missing roles)
                while (p >= 0 && p < ROLE_COUNT && roleValid[p] == 0) {
                    // Climbs past missing roles. For example, L_UpperArm (7) first tries
                    // L_Shoulder (21); if that role is invalid it tries UpperChest (4), then Chest
                    // (3), and it ends at -1 after Hips.
                    p = ROLE_PARENT[p];
                }
                // A role with no valid ancestor ends at -1 and draws only its pin.
                if (p >= 0 && p < ROLE_COUNT && p != role) {
                    float px = rolePositions[p * 3]     * S;
                    float py = rolePositions[p * 3 + 1] * S;
                    float pz = rolePositions[p * 3 + 2] * S;
                    drawList.addLine(bx, by, bz, px, py, pz, lr, lg, lb, la, xray);
                }
            }

            // Pin point
            if (showNodes) {
                drawList.addPoint(bx, by, bz, nr, ng, nb, na, 7.0f, xray);
            }
        }
    }

    // ============ BVH Skeleton Rendering ============
    /**
     * Renders the BVH skeleton with a combined alignment transform:
     * <ol>
     *   <li>Translate by (ox,oy,oz) to move the root bone to the origin</li>
     *   <li>Rotate by alignQ (quaternion [x,y,z,w]) to match PMX orientation</li>
     * </ol>
     * alignQ = R_skeleton × R_inv_simulation, computed outside this method.
     */
    private void drawBvhSkeleton(BvhSkelData bvh, DebugDrawList drawList,
                                 BonePickData pickData, float ox, float oy, float oz, float[] alignQ) {
        // Expects at least nbones*3 position floats and nbones parent entries. Bone 1, 2, 62 and
        // 69 positions are also needed by the arrow when nbones > 69.
        float[] pos = bvh.worldPositions;
        int[] parents = bvh.parents;
        int nbones = bvh.nbones;

        // Store for picking (raw positions, no transform)
        pickData.bvhPositions = pos;
        pickData.bvhCount = nbones;

        float lr = 0.7f, lg = 1.0f, lb = 0.0f, la = 1.0f;  // yellow-green
        float nr = 1.0f, ng = 0.6f, nb = 0.0f, na = 1.0f;

        // Every point here is first translated by the offset, then rotated with the vector form of
        // quaternion rotation, which assumes alignQ has unit length.
        float qx = alignQ[0], qy = alignQ[1], qz = alignQ[2], qw = alignQ[3];

        // Apply combined transform (translate then rotate by quaternion) to each bone
        for (int i = 0; i < nbones; i++) {
            // Translate to PMX space
            float cx = pos[i * 3]     + ox;
            float cy = pos[i * 3 + 1] + oy;
            float cz = pos[i * 3 + 2] + oz;
            // Rotation formula: v' = v + 2*qw*(q×v) + 2*(q×(q×v))
            //   where q×v is the vector part cross product
            float tx = 2.0f * (qy * cz - qz * cy);
            float ty = 2.0f * (qz * cx - qx * cz);
            float tz = 2.0f * (qx * cy - qy * cx);
            // This computes v' = v + w·t + q×t with t = 2(q×v). For example, with q = (0, 0.707,
            // 0, 0.707), a 90° turn about Y, v = (1,0,0) gives t = (0,0,-1.414) and q×t =
            // (-1,0,0), so v' = (0,0,-1).
            float bx = cx + qw * tx + (qy * tz - qz * ty);
            float by = cy + qw * ty + (qz * tx - qx * tz);
            float bz = cz + qw * tz + (qx * ty - qy * tx);

            // Bone line to parent
            if (showLines && parents[i] >= 0 && parents[i] < nbones) {
                // The parent point goes through the same translate-then-rotate steps, so both ends
                // of the line are in the aligned space.
                int p = parents[i];
                float pcx = pos[p * 3]     + ox;
                float pcy = pos[p * 3 + 1] + oy;
                float pcz = pos[p * 3 + 2] + oz;
                float ptx = 2.0f * (qy * pcz - qz * pcy);
                float pty = 2.0f * (qz * pcx - qx * pcz);
                float ptz = 2.0f * (qx * pcy - qy * pcx);
                float px = pcx + qw * ptx + (qy * ptz - qz * pty);
                float py = pcy + qw * pty + (qz * ptx - qx * ptz);
                float pz = pcz + qw * ptz + (qx * pty - qy * ptx);
                drawList.addLine(bx, by, bz, px, py, pz, lr, lg, lb, la, xray);
            }

            // Joint point
            if (showNodes) {
                drawList.addPoint(bx, by, bz, nr, ng, nb, na, 4.0f, xray);
            }
        }

        // ——— BVH forward-direction arrow at Hips (bone index 1) ———
        if (nbones > 69) {
            // Indices follow the dump's labels: 1 Hips, 2 Spine, 62 RightUpLeg, 69 LeftUpLeg. The
            // arrow is drawn only when nbones > 69, so index 69 exists.
            int hips = 1, spine = 2, lUp = 69, rUp = 62;

            // Transform Hips position
            float hcx = pos[hips * 3] + ox, hcy = pos[hips * 3 + 1] + oy, hcz = pos[hips * 3 + 2] + oz;
            float htx = 2.0f * (qy * hcz - qz * hcy);
            float hty = 2.0f * (qz * hcx - qx * hcz);
            float htz = 2.0f * (qx * hcy - qy * hcx);
            float hx = hcx + qw * htx + (qy * htz - qz * hty);
            float hy = hcy + qw * hty + (qz * htx - qx * htz);
            // Only the Hips position needs the offset; the axis vectors below are differences of
            // raw positions, so the translation cancels out.
            float hz = hcz + qw * htz + (qx * hty - qy * htx);

            // Up vector: Hips → Spine
            float ux = pos[spine * 3] - pos[hips * 3];
            float uy = pos[spine * 3 + 1] - pos[hips * 3 + 1];
            float uz = pos[spine * 3 + 2] - pos[hips * 3 + 2];
            float ulen = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
            // Lengths at or below 1e-4 leave the vector unnormalised rather than dividing by a
            // near-zero value.
            if (ulen > 1e-4f) { ux /= ulen; uy /= ulen; uz /= ulen; }

            // Right vector: LeftUpLeg → RightUpLeg
            float rx = pos[rUp * 3] - pos[lUp * 3];
            float ry = pos[rUp * 3 + 1] - pos[lUp * 3 + 1];
            float rz = pos[rUp * 3 + 2] - pos[lUp * 3 + 2];
            float rlen = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            // The right axis points from LeftUpLeg to RightUpLeg and is normalised under the same
            // threshold as the up vector.
            if (rlen > 1e-4f) { rx /= rlen; ry /= rlen; rz /= rlen; }

            // Forward = Up × Right
            float fx = uy * rz - uz * ry;
            float fy = uz * rx - ux * rz;
            float fz = ux * ry - uy * rx;
            float flen = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            // For example, with up = (0,1,0) and right = (1,0,0), forward = up × right = (0,0,-1).
            if (flen > 1e-4f) { fx /= flen; fy /= flen; fz /= flen; }

            // Rotate forward vector to PMX space
            float ftx = 2.0f * (qy * fz - qz * fy);
            float fty = 2.0f * (qz * fx - qx * fz);
            float ftz = 2.0f * (qx * fy - qy * fx);
            // Forward is a direction, so only the rotation is applied, with no offset.
            float rfx = fx + qw * ftx + (qy * ftz - qz * fty);
            float rfy = fy + qw * fty + (qz * ftx - qx * ftz);
            float rfz = fz + qw * ftz + (qx * fty - qy * ftx);

            // Arrow and wing lengths are fixed drawing units, not multiplied by the PMX scale.
            float arrowLen = 0.3f;

            // Forward axis (red) with arrowhead wings
            drawList.addLine(hx, hy, hz,
                            hx + rfx * arrowLen, hy + rfy * arrowLen, hz + rfz * arrowLen,
                            1.0f, 0.0f, 0.0f, 1.0f, xray);
            // Arrowhead wings in the horizontal plane (Y kept at the tip height)
            // Transform local right vector to PMX space
            float rtx2 = 2.0f * (qy * rz - qz * ry);
            float rty2 = 2.0f * (qz * rx - qx * rz);
            float rtz2 = 2.0f * (qx * ry - qy * rx);
            // The right axis is rotated into the same space so the wings spread sideways relative
            // to the drawn body.
            float rrx = rx + qw * rtx2 + (qy * rtz2 - qz * rty2);
            float rry = ry + qw * rty2 + (qz * rtx2 - qx * rtz2);
            float rrz = rz + qw * rtz2 + (qx * rty2 - qy * rtx2);
            float wingLen = 0.08f;
            // Each wing points half backward and half sideways, using only X and Z, and the tip's
            // Y is reused for the wing ends. For example, with forward (0,0,-1) and right (1,0,0),
            // the wing offset is (0.5, 0, 0.5) × 0.08, about 0.057 units long.
            float wx = -rfx * 0.5f + rrx * 0.5f;
            float wz = -rfz * 0.5f + rrz * 0.5f;
            drawList.addLine(hx + rfx * arrowLen, hy + rfy * arrowLen, hz + rfz * arrowLen,
                            hx + rfx * arrowLen + wx * wingLen, hy + rfy * arrowLen, hz + rfz * arrowLen + wz * wingLen,
                            1.0f, 0.0f, 0.0f, 1.0f, xray);
            // The second wing mirrors the first across the forward axis.
            wx = -rfx * 0.5f - rrx * 0.5f;
            wz = -rfz * 0.5f - rrz * 0.5f;
            drawList.addLine(hx + rfx * arrowLen, hy + rfy * arrowLen, hz + rfz * arrowLen,
                            hx + rfx * arrowLen + wx * wingLen, hy + rfy * arrowLen, hz + rfz * arrowLen + wz * wingLen,
                            1.0f, 0.0f, 0.0f, 1.0f, xray);
        }
    }

    // ============ CustomInspectable ============
    private DebugRenderBonesNode getLiveNode(LiveGraphManager manager) {
        // The inspector runs on the draft node, while execute runs on the live graph's copy with
        // the same id. This returns that copy, or null when no live graph exists or the id maps to
        // another node type.
        Graph live = manager.getLiveGraph();
        if (live == null) return null;
        Node n = live.getNode(getId());
        return n instanceof DebugRenderBonesNode ? (DebugRenderBonesNode) n : null;
    }

    /**
     * ImGui.checkbox with a plain boolean reports a click but cannot write back, so the new value
     * is !current. It is applied to the draft, and to the live node when a setter is given.
     */
    private static void liveToggle(String label, boolean current,
                                   Consumer<Boolean> setDraft,
                                   Consumer<Boolean> setLive) {
        if (ImGui.checkbox(label, current)) {
            boolean v = !current;
            setDraft.accept(v);
            if (setLive != null) setLive.accept(v);
        }
    }

    @Override
    public void renderInspector(LiveGraphManager manager) {
        // A null liveNode only disables the Stats and Dump sections; the Settings toggles still
        // change the draft.
        DebugRenderBonesNode liveNode = getLiveNode(manager);

        // ===== Stats =====
        if (section("Stats", true)) {
            if (liveNode == null) {
                ImGui.textColored(1.0f, 0.5f, 0.0f, 1.0f, "Live node not available");
            } else {
                // PMX bones
                Object livePmx = liveNode.inputSkel;
                Object liveHumanoid = liveNode.inputHumanoid;
                // These checks re-run at inspection time against the live inputs, so the labels
                // can disagree with counts cached by the last execute.
                boolean hasPmx = (livePmx instanceof PmxSkelHandle sk) && sk.isValid();
                boolean hasHumanoid = (liveHumanoid instanceof HumanoidSkelHandle hh) && hh.isValid();

                if (hasPmx) {
                    // The count comes from the last execute and reads 0 while the PMX layer is
                    // toggled off, even with a valid input.
                    ImGui.textColored(0.1f, 0.95f, 0.4f, 1.0f,
                        String.format("PMX Bones: %d", liveNode.lastPmxBoneCount));
                } else {
                    ImGui.textColored(1.0f, 0.3f, 0.3f, 1.0f,
                        "PMX Bones: N/A (" + describeInput(livePmx) + ")");
                }

                if (hasHumanoid) {
                    ImGui.textColored(0.0f, 0.85f, 1.0f, 1.0f,
                        String.format("Humanoid Roles: %d / %d active", liveNode.lastHumanoidValidCount, ROLE_COUNT));
                } else {
                    ImGui.textColored(1.0f, 0.3f, 0.3f, 1.0f,
                        "Humanoid Roles: N/A (" + describeInput(liveHumanoid) + ")");
                }

                Object liveBvh = liveNode.inputBvhSkel;
                boolean hasBvhLive = (liveBvh instanceof BvhSkelData bs) && bs.nbones > 0;
                if (hasBvhLive) {
                    ImGui.textColored(0.7f, 1.0f, 0.0f, 1.0f,
                        String.format("BVH Bones: %d", liveNode.lastBvhBoneCount));
                } else {
                    ImGui.textColored(0.5f, 0.5f, 0.5f, 1.0f, "BVH Bones: N/A");
                }

                if (!hasPmx && !hasHumanoid && !hasBvhLive) {
                    ImGui.separator();
                    ImGui.textColored(1.0f, 0.0f, 0.0f, 1.0f,
                        "ERROR: All skeleton inputs are empty!");
                }
            }
        }

        // ===== Settings =====
        if (section("Settings", true)) {
            // Writing both copies makes a change persist in the edited graph and also take effect
            // on the running node's next frame.
            liveToggle("Enable", enable, v -> enable = v, liveNode != null ? v -> liveNode.enable = v : null);
            liveToggle("Show Lines", showLines, v -> showLines = v, liveNode != null ? v -> liveNode.showLines = v : null);
            liveToggle("Show Nodes", showNodes, v -> showNodes = v, liveNode != null ? v -> liveNode.showNodes = v : null);
            liveToggle("X-Ray", xray, v -> xray = v, liveNode != null ? v -> liveNode.xray = v : null);

            ImGui.separator();

            liveToggle("PMX Skeleton", showPmx, v -> showPmx = v, liveNode != null ? v -> liveNode.showPmx = v : null);
            liveToggle("Humanoid Skeleton", showHumanoid, v -> showHumanoid = v, liveNode != null ? v -> liveNode.showHumanoid = v : null);
            liveToggle("BVH Skeleton", showBvh, v -> showBvh = v, liveNode != null ? v -> liveNode.showBvh = v : null);
        }

        // ===== Dump =====
        if (section("Dump", false)) {
            // Dump controls act on the live node only, because its execute holds the inputs and
            // performs the dump.
            if (liveNode != null) {
                if (ImGui.checkbox("Include Fingers", liveNode.dumpIncludeFingers)) {
                    liveNode.dumpIncludeFingers = !liveNode.dumpIncludeFingers;
                }
                // Same effect as calling requestDump on the live node: the file is written during
                // its next execute.
                if (ImGui.button("Dump Bone Data")) {
                    liveNode.dumpRequested = true;
                }
                // Shows whatever performDump returned, so an "ERROR: ..." string also appears
                // after the "Saved:" label.
                if (liveNode.lastDumpPath != null) {
                    ImGui.textColored(0.4f, 1.0f, 0.4f, 1.0f,
                        "Saved: " + liveNode.lastDumpPath);
                }
            } else {
                ImGui.textDisabled("Live node not available");
            }
        }
    }

    // ============ Dump Implementation ============

    private String performDump(PmxSkelHandle pmxSkel, HumanoidSkelHandle humanoidSkel,
                               BvhSkelData bvhSkel, boolean includeFingers) {
        // A relative name resolves against the process working directory, and each dump overwrites
        // the previous file.
        String filename = "bone_dump.txt";
        // Try-with-resources closes and flushes the writer on every exit. PrintWriter records
        // write errors internally rather than throwing, so the catch mostly sees failures to open
        // the file or exceptions from the dump helpers.
        try (PrintWriter pw = new PrintWriter(new FileWriter(filename))) {
            pw.println("=== BONE DUMP ===");
            pw.printf("Timestamp: %s%n", LocalDateTime.now());
            pw.printf("Include Fingers: %s%n", includeFingers);
            pw.println();

            // ——— PMX Skeleton ———
            if (pmxSkel != null) {
                dumpPmxSkel(pw, pmxSkel, includeFingers);
            } else {
                pw.println("--- PMX SKELETON: not available ---");
            }

            pw.println();

            // ——— Humanoid Skeleton ———
            if (humanoidSkel != null) {
                dumpHumanoidSkel(pw, humanoidSkel, includeFingers);
            } else {
                pw.println("--- HUMANOID SKELETON: not available ---");
            }

            pw.println();

            // ——— BVH Skeleton ———
            if (bvhSkel != null) {
                dumpBvhSkel(pw, bvhSkel);
            } else {
                pw.println("--- BVH SKELETON: not available ---");
            }

            // The plain filename is returned only when every section was written without an
            // exception.
            return filename;
        } catch (Exception e) {
            // Any exception becomes "ERROR: " plus its message, which reads "ERROR: null" when the
            // exception carries none.
            return "ERROR: " + e.getMessage();
        }
    }

    private void dumpPmxSkel(PrintWriter pw, PmxSkelHandle skel, boolean includeFingers) {
        long pmx = skel.getPmxPtr();
        long bones = skel.getBonesPtr();
        // A count of zero prints only the headers. A negative count makes the array allocations
        // below throw, and performDump reports that as an ERROR string.
        int boneCount = DataFlowBridge.dfBoneBufferCount(bones);

        pw.printf("--- PMX SKELETON (%d bones) ---%n", boneCount);
        // Column order matches the printf below: rest, local rotation, local position, then world
        // position.
        pw.println("# idx | name | parent | rest_pos(x,y,z) | local_rot(x,y,z,w) | local_pos(x,y,z) | world_pos(x,y,z)");

        int[] parents = new int[boneCount];
        DataFlowBridge.dfPmxBoneParentIndices(pmx, parents, boneCount);

        float[] worldPos = new float[boneCount * 3];
        DataFlowBridge.dfBoneBufferCopyWorldPositions(bones, worldPos, boneCount);

        float[] localRot = new float[boneCount * 4];
        DataFlowBridge.dfBoneBufferCopyLocalRotations(bones, localRot, boneCount);

        float[] localPos = new float[boneCount * 3];
        DataFlowBridge.dfBoneBufferCopyLocalPositions(bones, localPos, boneCount);

        float[] restPos = new float[boneCount * 3];
        DataFlowBridge.dfBoneBufferCopyRestPositions(bones, restPos, boneCount);

        for (int i = 0; i < boneCount; i++) {
            String name = DataFlowBridge.dfPmxGetBoneName(pmx, i);
            // Only a null name is replaced here; an empty name is printed as is, unlike
            // drawPmxSkeleton.
            if (name == null) name = "bone_" + i;
            // Skipped bones keep their original indices, so the [idx] column shows gaps instead of
            // renumbering.
            if (!includeFingers && isFingerBone(name)) continue;

            int p3 = i * 3, r4 = i * 4;
            pw.printf("[%3d] %s | %d | (%.4f, %.4f, %.4f) | (%.6f, %.6f, %.6f, %.6f) | (%.4f, %.4f, %.4f) | (%.4f, %.4f, %.4f)%n",
                i, name, parents[i],
                restPos[p3], restPos[p3+1], restPos[p3+2],
                localRot[r4], localRot[r4+1], localRot[r4+2], localRot[r4+3],
                localPos[p3], localPos[p3+1], localPos[p3+2],
                worldPos[p3], worldPos[p3+1], worldPos[p3+2]);
        }
    }

    /**
     * Writes one line per role that is active or has a valid position. Each line shows the mapped
     * PMX bone and name, the world and T-pose rotations, and the position.
     */
    private void dumpHumanoidSkel(PrintWriter pw, HumanoidSkelHandle hSkel, boolean includeFingers) {
        long bufPtr = hSkel.getHumanoidBufPtr();
        long pmx = hSkel.getPmxPtr();
        // Maps role index to PMX bone index. A null array, a short array or a negative entry is
        // printed as bone -1 with an empty name.
        int[] mapping = hSkel.getBoneMapping();

        // Positions
        float[] rolePos = new float[ROLE_COUNT * 3];
        int[] rolePosValid = new int[ROLE_COUNT];
        DataFlowBridge.dfHumanoidBufferGetPositions(bufPtr, rolePos, rolePosValid, ROLE_COUNT);

        // Rotations
        float[] worldRot = new float[ROLE_COUNT * 4];
        float[] tposeRot = new float[ROLE_COUNT * 4];
        int[] active = new int[ROLE_COUNT];
        DataFlowBridge.dfHumanoidBufferGetRotations(bufPtr, worldRot, tposeRot, active, ROLE_COUNT);

        int activeCount = 0;
        // The header counts active roles, which can differ from how many roles have valid
        // positions.
        for (int a : active) if (a != 0) activeCount++;

        pw.printf("--- HUMANOID SKELETON (%d / %d roles active) ---%n", activeCount, ROLE_COUNT);
        pw.println("# role | name | pmx_bone | active | h_rot(x,y,z,w) | tpose_rot(x,y,z,w) | world_pos(x,y,z)");

        for (int role = 0; role < ROLE_COUNT; role++) {
            if (active[role] == 0 && rolePosValid[role] == 0) continue;

            // Fingers are filtered by role number here, while dumpPmxSkel filters PMX bones by
            // name keywords.
            if (!includeFingers && role >= FINGER_ROLE_START && role <= FINGER_ROLE_END) continue;

            // The "Role_n" fallback applies only if ROLE_NAMES were shorter than ROLE_COUNT.
            String roleName = (role < ROLE_NAMES.length) ? ROLE_NAMES[role] : ("Role_" + role);
            int pmxBone = (mapping != null && role < mapping.length) ? mapping[role] : -1;
            String pmxBoneName = "";
            if (pmxBone >= 0) {
                String n = DataFlowBridge.dfPmxGetBoneName(pmx, pmxBone);
                pmxBoneName = (n != null) ? n : ("bone_" + pmxBone);
            }

            int r4 = role * 4, p3 = role * 3;
            // Fixed widths keep the columns aligned; "ON " carries a trailing space to match
            // "off".
            pw.printf("[%2d] %-14s | %3d %-20s | %s | (%.6f, %.6f, %.6f, %.6f) | (%.6f, %.6f, %.6f, %.6f) | (%.4f, %.4f, %.4f)%n",
                role, roleName, pmxBone, pmxBoneName,
                active[role] != 0 ? "ON " : "off",
                worldRot[r4], worldRot[r4+1], worldRot[r4+2], worldRot[r4+3],
                tposeRot[r4], tposeRot[r4+1], tposeRot[r4+2], tposeRot[r4+3],
                rolePos[p3], rolePos[p3+1], rolePos[p3+2]);
        }
    }

    /**
     * Lists every BVH bone with its parent, its label from a fixed index table, its world position
     * and its distance to the parent, then prints leg measurements when the skeleton is large
     * enough.
     */
    private void dumpBvhSkel(PrintWriter pw, BvhSkelData bvh) {
        float[] pos = bvh.worldPositions;
        int[] parents = bvh.parents;
        int n = bvh.nbones;

        pw.printf("--- BVH SKELETON (%d bones) ---%n", n);
        pw.println("# idx | parent | world_pos(x,y,z) | dist_to_parent");

        // Known BVH bone names for reference
        String[] keyNames = new String[n];
        // Each label is guarded by n, so a short skeleton never indexes past keyNames. Unlabelled
        // indices print as blanks.
        if (n > 0)  keyNames[0]  = "Sim";
        if (n > 1)  keyNames[1]  = "Hips";
        if (n > 2)  keyNames[2]  = "Spine";
        if (n > 4)  keyNames[4]  = "Spine2";
        if (n > 5)  keyNames[5]  = "Spine3";
        if (n > 6)  keyNames[6]  = "Neck";
        if (n > 8)  keyNames[8]  = "Head";
        if (n > 11) keyNames[11] = "RightArm";
        if (n > 12) keyNames[12] = "RightForeArm";
        if (n > 13) keyNames[13] = "RightHand";
        if (n > 37) keyNames[37] = "LeftArm";
        if (n > 38) keyNames[38] = "LeftForeArm";
        if (n > 39) keyNames[39] = "LeftHand";
        if (n > 62) keyNames[62] = "RightUpLeg";
        if (n > 63) keyNames[63] = "RightLeg";
        if (n > 64) keyNames[64] = "RightFoot";
        if (n > 65) keyNames[65] = "RightToes";
        if (n > 69) keyNames[69] = "LeftUpLeg";
        if (n > 70) keyNames[70] = "LeftLeg";
        if (n > 71) keyNames[71] = "LeftFoot";
        if (n > 72) keyNames[72] = "LeftToes";

        for (int i = 0; i < n; i++) {
            float bx = pos[i * 3], by = pos[i * 3 + 1], bz = pos[i * 3 + 2];
            float dist = 0.0f;
            // Roots and out-of-range parents report a distance of 0.
            if (parents[i] >= 0 && parents[i] < n) {
                int pp = parents[i] * 3;
                float dx = bx - pos[pp], dy = by - pos[pp + 1], dz = bz - pos[pp + 2];
                dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            String name = (keyNames[i] != null) ? keyNames[i] : "";
            pw.printf("[%3d] %3d | %-12s | (%.6f, %.6f, %.6f) | %.6f%n",
                i, parents[i], name, bx, by, bz, dist);
        }

        // Key leg chain distances
        pw.println();
        pw.println("# Key distances:");
        // Indices up to 71 (LeftFoot) are read below, so this section needs n > 71.
        if (n > 71) {
            // Index 4 is bone 1's Y coordinate (1*3 + 1), bone 1 being labelled Hips.
            float hipY = pos[4];  // Hips
            float lFootY = pos[3 * 71 + 1];
            float rFootY = pos[3 * 64 + 1];
            float lUpY = pos[3 * 69 + 1];
            float rUpY = pos[3 * 62 + 1];
            pw.printf("  Hips.Y=%.6f  LFoot.Y=%.6f  RFoot.Y=%.6f%n", hipY, lFootY, rFootY);
            // Absolute vertical drops. For example, Hips.Y 0.95 and LFoot.Y 0.08 give Hips→LFoot.Y
            // = 0.87.
            pw.printf("  Hips→LFoot.Y=%.6f  Hips→RFoot.Y=%.6f%n", Math.abs(hipY - lFootY), Math.abs(hipY - rFootY));
            pw.printf("  LUpLeg→LFoot.Y=%.6f  RUpLeg→RFoot.Y=%.6f%n", Math.abs(lUpY - lFootY), Math.abs(rUpY - rFootY));

            // Chain length: UpLeg→Leg (upper) + Leg→Foot (lower)
            float lUpper = dist3(pos, 69, pos, 70);
            // Each chain is the sum of two segment lengths, UpLeg→Leg plus Leg→Foot. For example,
            // 0.42 + 0.40 prints as 0.82.
            float lLower = dist3(pos, 70, pos, 71);
            float rUpper = dist3(pos, 62, pos, 63);
            float rLower = dist3(pos, 63, pos, 64);
            pw.printf("  L chain: upper=%.6f + lower=%.6f = %.6f%n", lUpper, lLower, lUpper + lLower);
            pw.printf("  R chain: upper=%.6f + lower=%.6f = %.6f%n", rUpper, rLower, rUpper + rLower);
        }
    }

    /**
     * Euclidean distance between bone a of pos and bone b of posB, both at three floats per bone.
     * For example, (0,0,0) to (3,4,0) gives 5.
     */
    private static float dist3(float[] pos, int a, float[] posB, int b) {
        int ia = a * 3, ib = b * 3;
        float dx = posB[ib] - pos[ia], dy = posB[ib + 1] - pos[ia + 1], dz = posB[ib + 2] - pos[ia + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Used only by the PMX dump. Both the name and each keyword are lowercased before a substring
     * test, so "LeftIndex1" matches "index". A null name counts as not a finger.
     */
    private static boolean isFingerBone(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase();
        for (String kw : FINGER_KEYWORDS) {
            if (lower.contains(kw.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Labels an unusable input in Stats as "null" or its runtime simple class name.
     */
    private static String describeInput(Object input) {
        if (input == null) return "null";
        return input.getClass().getSimpleName();
    }
}
