/*
 * Records per-frame render diagnostics into a fixed ring of 600 reusable RenderState slots shared
 * through static state. beginFrame claims the slot at head, resets it and stamps a sequence
 * number, time and delta. The write calls then fill that active frame, and endFrame commits it by
 * advancing head and count. Every write does nothing unless recording is enabled and a frame is
 * active, so calls outside a beginFrame/endFrame pair are dropped. recordStage pulls bone data
 * from native handles through DataFlowBridge into reused scratch arrays. Readers walk completed
 * frames newest first with getFrame.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

public final class FrameBuffer {

    private FrameBuffer() {}

    // --- enable / disable ---
    public static volatile boolean enabled = false;

    // --- dimensions ---
    private static final int FRAME_CAPACITY = 600;

    // --- ring buffer ---
    private static RenderState[] frames;
    /**
     * Index of the slot the next beginFrame fills; it is also one past the newest committed frame,
     * which getFrame relies on.
     */
    private static int head     = 0;
    /**
     * Number of committed frames, capped at FRAME_CAPACITY.
     */
    private static int count    = 0;
    /**
     * Increases on every beginFrame and returns to zero only in reset().
     */
    private static int frameSeq = 0;

    // --- bone copy buffers, reused every frame ---
    private static float[] boneRotations;      
    private static float[] bonePositions;      
    private static float[] boneWorldPositions; 

    // --- active frame ---
    private static RenderState current = null;

    // --- root bone names looked up in the PMX model ---
    private static final String[] rootBoneNames = {"全ての親", "センター", "グルーブ", "下半身",
    };

    // --- write API ---

    public static void beginFrame(double time, float dt) {
        // No guard against a missing endFrame. A second beginFrame resets and reuses the same head
        // slot, still consuming a new sequence number.
        if (!enabled) return;
        allocate();

        RenderState f = frames[head];
        f.reset();
        f.frame      = frameSeq++;
        f.time       = time;
        f.dt         = dt;

        current = f;
    }

    public static void setStates(String bodyState, String upperBodyMode, String rightActionState, String leftActionState) {
        if (!enabled || current == null) return;
        current.bodyState = bodyState;
        current.upperBodyMode = upperBodyMode;
        current.rightActionState = rightActionState;
        current.leftActionState = leftActionState;
    }

    public static void setExpression(String exprState, String exprVmdPath, boolean exprLoop) {
        if (!enabled || current == null) return;
        current.exprState = exprState;
        current.exprVmdPath = exprVmdPath;
        current.exprLoop = exprLoop;
    }

    public static void addExpressionClip(String stateName, String vmdPath, boolean loop, int priority, String blendMode, float weight, boolean loaded, float currentFrame, float totalFrames, boolean holdOnFirstFrame) {
        if (!enabled || current == null) return;
        RenderState frame = current;
        // at most 16 widgets per frame
        RenderState.Widget clip = frame.widgetCursor >= 16 ? null : frame.widgets[frame.widgetCursor++];
        if (clip == null) return;
        clip.stateName    = stateName;
        clip.vmdPath = vmdPath;
        clip.loop   = loop;
        clip.priority   = priority;
        clip.blendMode   = blendMode;
        clip.weight = weight;
        clip.loaded = loaded;
        clip.currentFrame = currentFrame;
        clip.totalFrames = totalFrames;
        clip.holdOnFirstFrame = holdOnFirstFrame;
    }

    public static void addMorphWeight(int morphIndex, String morphName, float weight) {
        if (!enabled || current == null) return;
        RenderState frame = current;
        RenderState.Marker morph;
        // at most 64 markers per frame; overflow is counted
        if (frame.markerCursor >= 64) {
            // The counter lets a reader tell that the morph list in this frame was cut short.
            frame.markerOverflow++;
            morph = null;
        } else {
            morph = frame.markers[frame.markerCursor++];
        }
        if (morph == null) return;
        morph.morphIndex   = morphIndex;
        morph.morphName = morphName;
        morph.weight = weight;
    }

    public static void setBlink(boolean blinkActive, String blinkMorphName, int blinkMorphIndex, float blinkWeight) {
        if (!enabled || current == null) return;
        current.blinkActive           = blinkActive;
        current.blinkMorphName    = blinkMorphName;
        current.blinkMorphIndex = blinkMorphIndex;
        current.blinkWeight = blinkWeight;
    }

    public static RenderState.Label layerRecord(int layerIndex) {
        // Returns the slot itself for the caller to fill, or null when disabled, when no frame is
        // active or for an index outside 0..15, so callers must check for null.
        if (!enabled || current == null) return null;
        if (layerIndex < 0 || layerIndex >= 16) return null;
        // Raises the cursor to cover the highest index used: asking for index 5 first sets
        // labelCursor to 6, even if 0..4 are never filled.
        if (layerIndex >= current.labelCursor) current.labelCursor = layerIndex + 1;
        return current.labels[layerIndex];
    }

    public static void addContribution(int role, String stage, String source, float weight, float rotX, float rotY, float rotZ, float rotW, float posX, float posY, float posZ) {
        if (!enabled || current == null) return;
        // The same 56-role range that writeRoleContributions loops over.
        if (role < 0 || role >= 56) return;
        RenderState.Layer layer = current.layers[role];
        RenderState.Keyframe keyframe = layer.nextKeyframe();
        // nextKeyframe may return null when the layer has no free keyframe; the contribution is
        // then dropped.
        if (keyframe != null) {
            keyframe.init(stage, source, weight, rotX, rotY, rotZ, rotW, posX, posY, posZ);
        }
    }

    public static void addRoleContributions(String stage, String source, float weight, float[] rots, float[] positions, int[] active, boolean[] boneMask) {
        // Passes nulls for all PMX arrays, so only the role rotation and position go into each
        // keyframe.
        writeRoleContributions(stage, source, weight, rots, positions, active, boneMask, null, null, null, null, null, null);
    }

    public static void addRoleContributions(String stage, String source, float weight, float[] rots, float[] positions, int[] active, boolean[] boneMask, int[] roleToPmxBone, String[] pmxBoneNames, float[] pmxLocalRot, float[] pmxLocalPos, float[] pmxWorldRot, float[] pmxWorldPos) {
        writeRoleContributions(stage, source, weight, rots, positions, active, boneMask, roleToPmxBone, pmxBoneNames, pmxLocalRot, pmxLocalPos, pmxWorldRot, pmxWorldPos);
    }

    private static void writeRoleContributions(String stage, String source, float weight, float[] rots, float[] positions, int[] active, boolean[] boneMask, int[] roleToPmxBone, String[] pmxBoneNames, float[] pmxLocalRot, float[] pmxLocalPos, float[] pmxWorldRot, float[] pmxWorldPos) {
        if (!enabled || current == null) return;

        // Reads fixed strides, so rots needs 224 floats, positions 168 and active 56. For role 2,
        // q = 8 and p = 6, so it reads rots[8..11] and positions[6..8].
        for (int i = 0; i < 56; i++) {
            if (active[i] == 0) continue;
            if (boneMask != null && !boneMask[i]) continue;

            int q = i << 2;
            int p = i * 3;

            RenderState.Keyframe keyframeObj = current.layers[i].nextKeyframe();
            if (keyframeObj == null) continue;
            keyframeObj.init(stage, source, weight,
                    rots[q],     rots[q + 1], rots[q + 2], rots[q + 3],
                    positions[p],   positions[p + 1],  positions[p + 2]
            );

            // PMX source data is optional; without the mapping or local arrays, or with a role
            // past the mapping, the keyframe keeps only the role values.
            if (roleToPmxBone == null || pmxLocalRot == null || pmxLocalPos == null || i >= roleToPmxBone.length) continue;
            int pmxBone = roleToPmxBone[i];
            int mq = pmxBone << 2;
            int mp = pmxBone * 3;
            // A negative mapping means the role has no bone. For bone 10, mq = 40, so pmxLocalRot
            // needs at least 44 entries; otherwise the source bone is skipped.
            if (pmxBone < 0 || mq + 3 >= pmxLocalRot.length || mp + 2 >= pmxLocalPos.length) continue;

            keyframeObj.setSourceBone(
                    pmxBone,
                    pmxBoneNames != null && pmxBone < pmxBoneNames.length ? pmxBoneNames[pmxBone] : null,
                    pmxLocalRot[mq], pmxLocalRot[mq + 1], pmxLocalRot[mq + 2], pmxLocalRot[mq + 3],
                    pmxLocalPos[mp], pmxLocalPos[mp + 1], pmxLocalPos[mp + 2]
            );
            // World data is added only when both world arrays are present and long enough;
            // otherwise the keyframe keeps local source values only.
            if (pmxWorldRot != null && pmxWorldPos != null && mq + 3 < pmxWorldRot.length && mp + 2 < pmxWorldPos.length) {
                keyframeObj.setSourceWorld(
                        pmxWorldRot[mq], pmxWorldRot[mq + 1], pmxWorldRot[mq + 2], pmxWorldRot[mq + 3],
                        pmxWorldPos[mp], pmxWorldPos[mp + 1], pmxWorldPos[mp + 2]
                );
            }
        }
    }

    /**
     * Overwrites the layer's final pose, so the last call for a role within a frame wins.
     */
    public static void setRoleFinal(int role, boolean active, float rotX, float rotY, float rotZ, float rotW, float posX, float posY, float posZ) {
        if (!enabled || current == null) return;
        if (role < 0 || role >= 56) return;
        RenderState.Layer layer = current.layers[role];
        layer.active = active;
        layer.finalRotX      = rotX;
        layer.finalRotY    = rotY;
        layer.finalRotZ      = rotZ;
        layer.finalRotW     = rotW;
        layer.finalPosX      = posX;
        layer.finalPosY      = posY;
        layer.finalPosZ      = posZ;
    }

    /**
     * Stores root transforms and copies the role arrays into the snapshot, so the caller may reuse
     * its arrays. Each input must be at least as long as the snapshot's own array, because that
     * length sets the copy size.
     */
    public static void recordRoleStage(String stageName, float rootPosX, float rootPosY, float rootPosZ, float rootRotX, float rootRotY, float rootRotZ, float rootRotW, float[] roleRot, float[] rolePos, int[] roleActive) {
        if (!enabled || current == null) return;
        if (stageName == null || stageName.isBlank()) return;
        if (roleRot == null || rolePos == null || roleActive == null) return;

        RenderState.Skeleton snap = current.nextSkeleton();
        // nextSkeleton returns null when the frame has no free skeleton slot; the stage is then
        // dropped.
        if (snap == null) return;

        snap.stageName  = stageName;
        snap.rootPosX = rootPosX;
        snap.rootPosY  = rootPosY;
        snap.rootPosZ    = rootPosZ;
        snap.rootRotX    = rootRotX;
        snap.rootRotY    = rootRotY;
        snap.rootRotZ = rootRotZ;
        snap.rootRotW  = rootRotW;

        System.arraycopy(roleRot,    0, snap.roleRot,    0, snap.roleRot.length);
        System.arraycopy(rolePos,    0, snap.rolePos,   0, snap.rolePos.length);
        System.arraycopy(roleActive, 0, snap.roleActive, 0, snap.roleActive.length);
    }

    /**
     * The handles are stored as plain numbers, and zero in pmxPtr or bonesPtr skips the stage. A
     * negative native bone count is clamped to 0, and the method returns early.
     */
    public static void recordStage(String stageName, long pmxPtr, long bonesPtr, long motionCtxPtr, long vmdPtr, float motionFrame) {
        if (!enabled || current == null) return;
        if (stageName == null || stageName.isBlank()) return;
        if (pmxPtr == 0L || bonesPtr == 0L) return;

        int boneCount = Math.max(0, DataFlowBridge.dfBoneBufferCount(bonesPtr));
        if (boneCount <= 0) return;

        // Buffers must hold boneCount bones before the three copies, which write 4 floats per
        // rotation and 3 per position.
        ensureBoneBuffers(boneCount);
        float[] localRot   = boneRotations;
        float[] localPos   = bonePositions;
        float[] worldPos   = boneWorldPositions;

        DataFlowBridge.dfBoneBufferCopyLocalRotations(bonesPtr, localRot, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(bonesPtr, localPos, boneCount);
        DataFlowBridge.dfBoneBufferCopyWorldPositions(bonesPtr, worldPos, boneCount);

        RenderState.Skeleton snap = current.nextSkeleton();
        if (snap == null) return;

        snap.stageName      = stageName;
        snap.pmxPtr  = pmxPtr;
        snap.bonesPtr  = bonesPtr;
        snap.motionCtxPtr   = motionCtxPtr;
        snap.vmdPtr = vmdPtr;
        snap.motionFrame      = motionFrame;

        // For each root name, bones are scanned by asking the native side for one name at a time,
        // so a stage costs up to names × bones bridge calls.
        for (String targetBone : rootBoneNames) {
            if (targetBone == null || targetBone.isBlank()) continue;

            for (int i = 0; i < boneCount; i++) {
                String boneName = DataFlowBridge.dfPmxGetBoneName(pmxPtr, i);
                if (!targetBone.equals(boneName)) continue;

                int rotIdx = i << 2;
                int posIdx = i * 3;
                // at most 8 joints per skeleton
                RenderState.Joint slot = snap.jointCursor >= 8 ? null : snap.joints[snap.jointCursor++];
                if (slot != null) {
                    float r0 = localRot[rotIdx],           r1 = localRot[rotIdx + 1],  r2 = localRot[rotIdx + 2],  r3 = localRot[rotIdx + 3];
                    float a0  = localPos[posIdx],           a1  = localPos[posIdx + 1], a2  = localPos[posIdx + 2];
                    float b0   = worldPos[posIdx],           b1   = worldPos[posIdx + 1],  b2   = worldPos[posIdx + 2];

                    slot.index    = i;
                    slot.name     = boneName;
                    slot.localRot[0]      = r0; slot.localRot[1]      = r1; slot.localRot[2]      = r2; slot.localRot[3]      = r3;
                    slot.localPos[0]    = a0; slot.localPos[1]    = a1; slot.localPos[2]    = a2;
                    slot.worldPos[0] = b0; slot.worldPos[1] = b1; slot.worldPos[2] = b2;
                }
                // Only the first bone with a matching name is used; later duplicates are ignored.
                break;
            }
        }
    }

    public static void endFrame() {
        if (!enabled || current == null) return;
        // Wraps from 599 to 0; count stops at 600, and clearing current makes later writes no-ops
        // until the next beginFrame.
        head = (head + 1) % FRAME_CAPACITY;
        if (count < FRAME_CAPACITY) count++;
        current = null;
    }

    // --- read API ---

    public static RenderState currentFrame() {
        // Hides the active frame while recording is off, even if current was left set.
        return enabled ? current : null;
    }

    public static int getFrameCount() { return count; }

    /**
     * Reads are not gated by enabled, so the history stays readable after recording stops without
     * clearing.
     */
    public static RenderState getFrame(int i) {
        if (frames == null) return null;
        if (i < 0 || i >= count) return null;
        // i = 0 is the newest committed frame. With head 3 it gives slot 2; with head 0 it gives
        // (0 - 1 + 1200) % 600 = 599. Adding twice the capacity keeps the left side non-negative.
        int idx = (head - 1 - i + FRAME_CAPACITY * 2) % FRAME_CAPACITY;
        return frames[idx];
    }

    public static RenderState[] getLastFrames(int n) {
        // Caps the request at the frames actually committed; the result runs newest first.
        int clamped = Math.min(n, count);
        RenderState[] result = new RenderState[clamped];
        for (int i = 0; i < clamped; i++) result[i] = getFrame(i);
        return result;
    }

    // --- lifecycle ---

    public static void reset() {
        head     = 0;
        count    = 0;
        frameSeq = 0;
        current  = null;
        if (frames == null) return;
        // Keeps the slot array and resets each slot, so no RenderState is allocated again.
        for (int i = 0; i < FRAME_CAPACITY; i++) frames[i].reset();
    }

    /**
     * Enabling allocates first, then optionally clears. Disabling with clear also drops every
     * array, so the next enable reallocates. Disabling without clear keeps the history and only
     * abandons the frame in progress.
     */
    public static void setRecording(boolean shouldEnable, boolean shouldClear) {
        if (shouldEnable) {
            allocate();
            if (shouldClear) reset();
            enabled = true;
        } else {
            enabled = false;
            if (shouldClear) {
                reset();
                releaseBuffers();
            } else {
                current = null;
            }
        }
    }

    private static void allocate() {
        // Safe to call on every beginFrame; all 600 slots are built once so frames are reused, not
        // allocated per frame.
        if (frames != null) return;
        RenderState[] arr = new RenderState[FRAME_CAPACITY];
        for (int i = 0; i < FRAME_CAPACITY; i++) arr[i] = new RenderState();
        frames = arr;
    }

    private static void ensureBoneBuffers(int length) {
        // Grows only, sized for the bone count: 200 bones need 800 rotation floats and 600 per
        // position array.
        int rotLen  = length << 2;
        int posLen  = length * 3;
        if (boneRotations == null || boneRotations.length < rotLen) boneRotations = new float[rotLen];
        if (bonePositions == null || bonePositions.length < posLen) bonePositions = new float[posLen];
        if (boneWorldPositions == null || boneWorldPositions.length < posLen) boneWorldPositions = new float[posLen];
    }

    private static void releaseBuffers() {
        frames = null;
        boneRotations = null;
        bonePositions = null;
        boneWorldPositions = null;
    }
}
