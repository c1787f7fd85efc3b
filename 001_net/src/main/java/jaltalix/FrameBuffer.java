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
    private static int head     = 0;
    private static int count    = 0;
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

    public static void beginFrame(double time, float speed) {
        if (!enabled) return;
        allocate();

        RenderState f = frames[head];
        f.reset();
        f.frame      = frameSeq++;
        f.time       = time;
        f.dt         = speed;

        current = f;
    }

    public static void setNames(String fileName, String fullName, String shortName, String category) {
        if (!enabled || current == null) return;
        current.bodyState = fileName;
        current.upperBodyMode = fullName;
        current.rightActionState = shortName;
        current.leftActionState = category;
    }

    public static void setLabels(String info, String arm, boolean wasGrounded) {
        if (!enabled || current == null) return;
        current.exprState = info;
        current.exprVmdPath = arm;
        current.exprLoop = wasGrounded;
    }

    public static void addBoneEntry(String name, String parent, boolean isIk, int ixFlags, String exFlags, float inherit, boolean isNecessary, float px, float py, boolean changed) {
        if (!enabled || current == null) return;
        RenderState frame = current;
        // at most 16 widgets per frame
        RenderState.Widget w = frame.widgetCursor >= 16 ? null : frame.widgets[frame.widgetCursor++];
        if (w == null) return;
        w.stateName    = name;
        w.vmdPath = parent;
        w.loop   = isIk;
        w.priority   = ixFlags;
        w.blendMode   = exFlags;
        w.weight = inherit;
        w.loaded = isNecessary;
        w.currentFrame = px;
        w.totalFrames = py;
        w.holdOnFirstFrame = changed;
    }

    public static void addKeyEntry(int boneIdx, String name, float time) {
        if (!enabled || current == null) return;
        RenderState frame = current;
        RenderState.Marker km;
        // at most 64 markers per frame; overflow is counted
        if (frame.markerCursor >= 64) {
            frame.markerOverflow++;
            km = null;
        } else {
            km = frame.markers[frame.markerCursor++];
        }
        if (km == null) return;
        km.morphIndex   = boneIdx;
        km.morphName = name;
        km.weight = time;
    }

    public static void setFlags(boolean ignoreVisemes, String gestureName, int gestureFlags, float gestureStrength) {
        if (!enabled || current == null) return;
        current.blinkActive           = ignoreVisemes;
        current.blinkMorphName    = gestureName;
        current.blinkMorphIndex = gestureFlags;
        current.blinkWeight = gestureStrength;
    }

    public static RenderState.Label obtainEntry(int i) {
        if (!enabled || current == null) return null;
        if (i < 0 || i >= 16) return null;
        if (i >= current.labelCursor) current.labelCursor = i + 1;
        return current.labels[i];
    }

    public static void setVertexMorph(int layerIdx, String caption, String detail, float morphWeight, float posOffX, float posOffY, float rotX, float rotY, float rotZ, float rotW, float tipY) {
        if (!enabled || current == null) return;
        if (layerIdx < 0 || layerIdx >= 56) return;
        RenderState.Layer layer = current.layers[layerIdx];
        RenderState.Keyframe keyframe = layer.nextKeyframe();
        if (keyframe != null) {
            keyframe.init(caption, detail, morphWeight, posOffX, posOffY, rotX, rotY, rotZ, rotW, tipY);
        }
    }

    public static void addBones(String caption, String detail, float morphWeight, float[] rots, float[] posX2, int[] posY2, boolean[] rotZ2) {
        writeBones(caption, detail, morphWeight, rots, posX2, posY2, rotZ2, null, null, null, null, null, null);
    }

    public static void addBones(String caption, String detail, float morphWeight, float[] rots, float[] posX2, int[] posY2, boolean[] rotZ2, int[] inPos, String[] eyeX, float[] posY3, float[] eyeZ2, float[] offsetRot, float[] offsetPos) {
        writeBones(caption, detail, morphWeight, rots, posX2, posY2, rotZ2, inPos, eyeX, posY3, eyeZ2, offsetRot, offsetPos);
    }

    private static void writeBones(String caption, String detail, float morphWeight, float[] rots, float[] posX2, int[] posY2, boolean[] rotZ2, int[] inPos, String[] eyeX, float[] posY3, float[] eyeZ2, float[] offsetRot, float[] offsetPos) {
        if (!enabled || current == null) return;

        for (int i = 0; i < 56; i++) {
            if (posY2[i] == 0) continue;
            if (rotZ2 != null && !rotZ2[i]) continue;

            int q = i << 2;
            int p = i * 3;

            RenderState.Keyframe keyframeObj = current.layers[i].nextKeyframe();
            if (keyframeObj == null) continue;
            keyframeObj.init(caption, detail, morphWeight,
                    rots[q],     rots[q + 1], rots[q + 2], rots[q + 3],
                    posX2[p],   posX2[p + 1],  posX2[p + 2]
            );

            if (inPos == null || posY3 == null || eyeZ2 == null || i >= inPos.length) continue;
            int morphIdx = inPos[i];
            int mq = morphIdx << 2;
            int mp = morphIdx * 3;
            if (morphIdx < 0 || mq + 3 >= posY3.length || mp + 2 >= eyeZ2.length) continue;

            keyframeObj.setSourceBone(
                    morphIdx,
                    eyeX != null && morphIdx < eyeX.length ? eyeX[morphIdx] : null,
                    posY3[mq], posY3[mq + 1], posY3[mq + 2], posY3[mq + 3],
                    eyeZ2[mp], eyeZ2[mp + 1], eyeZ2[mp + 2]
            );
            if (offsetRot != null && offsetPos != null && mq + 3 < offsetRot.length && mp + 2 < offsetPos.length) {
                keyframeObj.setSourceWorld(
                        offsetRot[mq], offsetRot[mq + 1], offsetRot[mq + 2], offsetRot[mq + 3],
                        offsetPos[mp], offsetPos[mp + 1], offsetPos[mp + 2]
                );
            }
        }
    }

    public static void setBoneState(int layerIdx, boolean rotXv, float dirX, float dirY, float dirZ, float speedY, float camX, float camY, float camZ) {
        if (!enabled || current == null) return;
        if (layerIdx < 0 || layerIdx >= 56) return;
        RenderState.Layer layer = current.layers[layerIdx];
        layer.active = rotXv;
        layer.finalRotX      = dirX;
        layer.finalRotY    = dirY;
        layer.finalRotZ      = dirZ;
        layer.finalRotW     = speedY;
        layer.finalPosX      = camX;
        layer.finalPosY      = camY;
        layer.finalPosZ      = camZ;
    }

    public static void setBoneTransform(String boneName, float playbackRate, float smoothing, float blendFloor, float blendCeil, float regionSampling, float animSpeed, float boneScale, float[] matrix, float[] localMatrices, int[] parentChain) {
        if (!enabled || current == null) return;
        if (boneName == null || boneName.isBlank()) return;
        if (matrix == null || localMatrices == null || parentChain == null) return;

        RenderState.Skeleton snap = current.nextSkeleton();
        if (snap == null) return;

        snap.stageName  = boneName;
        snap.rootPosX = playbackRate;
        snap.rootPosY  = smoothing;
        snap.rootPosZ    = blendFloor;
        snap.rootRotX    = blendCeil;
        snap.rootRotY    = regionSampling;
        snap.rootRotZ = animSpeed;
        snap.rootRotW  = boneScale;

        System.arraycopy(matrix,       0, snap.roleRot,    0, snap.roleRot.length);
        System.arraycopy(localMatrices, 0, snap.rolePos,   0, snap.rolePos.length);
        System.arraycopy(parentChain,   0, snap.roleActive, 0, snap.roleActive.length);
    }

    public static void setDataFlowBones(String clipName, long modelHandle, long boneHandle, long noteCount, long lastTermMs, float progress) {
        if (!enabled || current == null) return;
        if (clipName == null || clipName.isBlank()) return;
        if (modelHandle == 0L || boneHandle == 0L) return;

        int boneCount = Math.max(0, DataFlowBridge.dfBoneBufferCount(boneHandle));
        if (boneCount <= 0) return;

        ensureBoneBuffers(boneCount);
        float[] rots   = boneRotations;
        float[] posA   = bonePositions;
        float[] posB   = boneWorldPositions;

        DataFlowBridge.dfBoneBufferCopyLocalRotations(boneHandle, rots, boneCount);
        DataFlowBridge.dfBoneBufferCopyLocalPositions(boneHandle, posA, boneCount);
        DataFlowBridge.dfBoneBufferCopyWorldPositions(boneHandle, posB, boneCount);

        RenderState.Skeleton snap = current.nextSkeleton();
        if (snap == null) return;

        snap.stageName      = clipName;
        snap.pmxPtr  = modelHandle;
        snap.bonesPtr  = boneHandle;
        snap.motionCtxPtr   = noteCount;
        snap.vmdPtr = lastTermMs;
        snap.motionFrame      = progress;

        for (String targetBone : rootBoneNames) {
            if (targetBone == null || targetBone.isBlank()) continue;

            for (int i = 0; i < boneCount; i++) {
                String boneName = DataFlowBridge.dfPmxGetBoneName(modelHandle, i);
                if (!targetBone.equals(boneName)) continue;

                int rotIdx = i << 2;
                int posIdx = i * 3;
                // at most 8 joints per skeleton
                RenderState.Joint slot = snap.jointCursor >= 8 ? null : snap.joints[snap.jointCursor++];
                if (slot != null) {
                    float r0 = rots[rotIdx],           r1 = rots[rotIdx + 1],  r2 = rots[rotIdx + 2],  r3 = rots[rotIdx + 3];
                    float a0  = posA[posIdx],           a1  = posA[posIdx + 1], a2  = posA[posIdx + 2];
                    float b0   = posB[posIdx],           b1   = posB[posIdx + 1],  b2   = posB[posIdx + 2];

                    slot.index    = i;
                    slot.name     = boneName;
                    slot.localRot[0]      = r0; slot.localRot[1]      = r1; slot.localRot[2]      = r2; slot.localRot[3]      = r3;
                    slot.localPos[0]    = a0; slot.localPos[1]    = a1; slot.localPos[2]    = a2;
                    slot.worldPos[0] = b0; slot.worldPos[1] = b1; slot.worldPos[2] = b2;
                }
                break;
            }
        }
    }

    public static void endFrame() {
        if (!enabled || current == null) return;
        head = (head + 1) % FRAME_CAPACITY;
        if (count < FRAME_CAPACITY) count++;
        current = null;
    }

    // --- read API ---

    public static RenderState currentFrame() {
        return enabled ? current : null;
    }

    public static int getFrameCount() { return count; }

    public static RenderState getFrame(int i) {
        if (frames == null) return null;
        if (i < 0 || i >= count) return null;
        int idx = (head - 1 - i + FRAME_CAPACITY * 2) % FRAME_CAPACITY;
        return frames[idx];
    }

    public static RenderState[] getLastFrames(int n) {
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
        for (int i = 0; i < FRAME_CAPACITY; i++) frames[i].reset();
    }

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
        if (frames != null) return;
        RenderState[] arr = new RenderState[FRAME_CAPACITY];
        for (int i = 0; i < FRAME_CAPACITY; i++) arr[i] = new RenderState();
        frames = arr;
    }

    private static void ensureBoneBuffers(int length) {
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
