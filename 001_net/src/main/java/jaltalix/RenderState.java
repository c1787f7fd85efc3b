/*
 * Holds the state for one render in fixed pools of widgets, markers, labels, skeletons and layers.
 * The constructor allocates every slot once, and the slots are then reused. reset() returns the
 * top-level fields to their defaults, resets every pooled object and rewinds each cursor to zero,
 * so a caller resets and then fills slots by asking the allocators for the next one. Each
 * allocator advances a cursor into its pool array and returns null once the cursor reaches the
 * pool size; the marker allocator also counts those refusals. Each skeleton owns a nested pool of
 * joints and each layer owns a pool of keyframes, and the parent's reset clears them.
 */
package jaltalix;

/** Presentation state for a render, held in pre-allocated pools that are
 *  reused across renders. Pool allocators hand out the next free slot and
 *  return null once the pool is full. */
public final class RenderState {
    /**
     * Pool capacities, read when the arrays are sized. Each allocator checks its cursor against
     * the same constant, so the array length and the bound agree. MAX_KEYS sizes each layer's
     * keyframe pool.
     */
    private static int MAX_LAYERS    = 56;
    private static int MAX_KEYS      = 16;
    private static int MAX_WIDGETS   = 16;
    private static int MAX_SKELETONS = 8;
    private static int MAX_LABELS    = 16;
    private static int MAX_MARKERS   = 64;

    // Top-level render params.
    public int frame;
    public double time;
    public float blinkWeight;
    public String upperBodyMode;
    public String rightActionState;
    public String leftActionState;
    public String exprState;
    public String exprVmdPath;
    public String bodyState;
    public boolean exprLoop;

    // Widgets.
    public int widgetCursor;
    /**
     * Slots 0 to widgetCursor-1 are the ones handed out since the last reset; the rest keep their
     * reset values.
     */
    public final Widget[] widgets = new Widget[MAX_WIDGETS];

    // Playback / GUI composite state.
    public int markerCursor;
    public int markerOverflow; // markers dropped because the pool was full
    /**
     * Handed out by nextMarker in index order. With 64 slots, the 65th request since reset returns
     * null and raises markerOverflow to 1.
     */
    public final Marker[] markers = new Marker[MAX_MARKERS];
    public boolean blinkActive;
    public String blinkMorphName;
    public int blinkMorphIndex;
    public float dt;

    // Labels.
    public int labelCursor;
    public final Label[] labels = new Label[MAX_LABELS];

    // Skeletons.
    public int skeletonCursor;
    public final Skeleton[] skeletons = new Skeleton[MAX_SKELETONS];

    // Layers + their keyframes.
    public final Layer[] layers = new Layer[MAX_LAYERS];

    /**
     * Fills every pool slot, so an allocator returns null only when its pool is full, never for an
     * empty slot. The constructor does not call reset, so a new instance keeps Java defaults until
     * reset runs: exprLoop is false, blinkMorphIndex is 0 and every quaternion w component is 0
     * instead of 1.
     */
    public RenderState() {
        for (int i = 0; i < MAX_LABELS; ++i) this.labels[i] = new Label();
        for (int i = 0; i < MAX_WIDGETS; ++i) this.widgets[i] = new Widget();
        for (int i = 0; i < MAX_MARKERS; ++i) this.markers[i] = new Marker();
        for (int i = 0; i < MAX_SKELETONS; ++i) this.skeletons[i] = new Skeleton();
        for (int i = 0; i < MAX_LAYERS; ++i) this.layers[i] = new Layer(i);
    }

    /**
     * Restores defaults without allocating. Cursors go to zero so allocation restarts at slot 0,
     * and each pooled object resets its own fields.
     */
    public final void reset() {
        this.frame = 0;
        this.time = 0;
        this.blinkWeight = 0;
        this.upperBodyMode = null;
        this.rightActionState = null;
        this.leftActionState = null;
        this.exprState = null;
        this.exprVmdPath = null;
        this.bodyState = null;
        // Loop flags default to true here and in Widget.reset, while the other booleans default to
        // false.
        this.exprLoop = true;
        this.widgetCursor = 0;
        this.markerCursor = 0;
        this.markerOverflow = 0;
        this.blinkActive = false;
        this.blinkMorphName = null;
        // -1 stands for no morph index, the same value Marker.reset uses.
        this.blinkMorphIndex = -1;
        this.dt = 0;
        this.labelCursor = 0;
        this.skeletonCursor = 0;
        for (int i = 0; i < MAX_WIDGETS; ++i) this.widgets[i].reset();
        for (int i = 0; i < MAX_MARKERS; ++i) this.markers[i].reset();
        for (int i = 0; i < MAX_LABELS; ++i) this.labels[i].reset();
        for (int i = 0; i < MAX_SKELETONS; ++i) this.skeletons[i].reset();
        for (int i = 0; i < MAX_LAYERS; ++i) this.layers[i].reset();
    }

    public static final class Widget {
        public String stateName;
        public String vmdPath;
        public boolean loop;
        public int priority;
        public String blendMode;
        public float weight;
        public boolean loaded;
        public float currentFrame;
        public float totalFrames;
        public boolean holdOnFirstFrame;
        private void reset() {
            this.stateName = null; this.vmdPath = null; this.loop = true; this.priority = 0; this.blendMode = null;
            this.weight = 0; this.loaded = false; this.currentFrame = 0; this.totalFrames = 0; this.holdOnFirstFrame = false;
        }
        /**
         * Overwrites all ten fields in one call, so a reused slot carries nothing over from its
         * previous use.
         */
        private void init(String stateName, String vmdPath, boolean loop, int priority, String blendMode, float weight, boolean loaded,
                          float currentFrame, float totalFrames, boolean holdOnFirstFrame) {
            this.stateName = stateName; this.vmdPath = vmdPath; this.loop = loop; this.priority = priority; this.blendMode = blendMode;
            this.weight = weight; this.loaded = loaded; this.currentFrame = currentFrame; this.totalFrames = totalFrames; this.holdOnFirstFrame = holdOnFirstFrame;
        }
    }

    /**
     * A morph reference with a weight; after reset, morphIndex is -1 and morphName is null.
     */
    public static final class Marker {
        public int morphIndex;
        public String morphName;
        public float weight;
        private void reset() { this.morphIndex = -1; this.morphName = null; this.weight = 0; }
        private void init(int morphIndex, String morphName, float weight) { this.morphIndex = morphIndex; this.morphName = morphName; this.weight = weight; }
    }

    /**
     * Returns the next widget slot and advances the cursor, or null once all 16 are taken. Unlike
     * nextMarker, it keeps no count of refusals.
     */
    private Widget nextWidget() {
        if (this.widgetCursor >= MAX_WIDGETS) return null;
        return this.widgets[this.widgetCursor++];
    }

    private Marker nextMarker() {
        // Each refused request adds one to markerOverflow, so after a reset it counts the markers
        // dropped since then.
        if (this.markerCursor >= MAX_MARKERS) { this.markerOverflow++; return null; }
        return this.markers[this.markerCursor++];
    }

    /**
     * Has no init method, so its public fields are set directly; reset clears them all, with
     * active false and every number 0.
     */
    public static final class Label {
        public String layerName;
        public String vmdPath;
        public String currentSource;
        public String prevSource;
        public String currentState;
        public String blendMode;
        public float vmdFrame, totalFrames;
        public boolean inTransition, fadingOut;
        public float blendTimer, crossfadeTime, effectiveAlpha, blendWeight;
        public boolean active;
        private void reset() {
            this.layerName = null; this.vmdPath = null; this.currentSource = null; this.prevSource = null; this.currentState = null; this.blendMode = null;
            this.vmdFrame = 0; this.totalFrames = 0; this.inTransition = false; this.fadingOut = false;
            this.blendTimer = 0; this.crossfadeTime = 0; this.effectiveAlpha = 0; this.blendWeight = 0; this.active = false;
        }
    }

    public static final class Skeleton {
        private static int MAX_JOINTS = 8;
        public String stageName;
        public float rootPosX, rootPosY;
        public float rootPosZ, rootRotX, rootRotY;
        public float rootRotZ, rootRotW;
        /**
         * Per-role tables: roleActive has 56 entries, and the other sizes fit 4 floats per role
         * for rotation (56 × 4 = 224) and 3 per role for position (56 × 3 = 168).
         */
        public final int[] roleActive = new int[56];
        public final float[] roleRot = new float[224];
        public final float[] rolePos = new float[168];
        public long pmxPtr, bonesPtr, motionCtxPtr;
        public long vmdPtr;
        public float motionFrame;
        public int jointCursor;
        /**
         * Pool of 8 joints handed out by nextJoint and cleared by reset.
         */
        public final Joint[] joints = new Joint[MAX_JOINTS];

        public Skeleton() {
            for (int i = 0; i < MAX_JOINTS; ++i) this.joints[i] = new Joint();
        }

        /**
         * Root rotation goes back to the identity quaternion (w = 1). The three role arrays are
         * left as they are; only init overwrites them.
         */
        private void reset() {
            this.stageName = null;
            this.rootPosX = 0; this.rootPosY = 0;
            this.rootPosZ = 0; this.rootRotX = 0; this.rootRotY = 0;
            this.rootRotZ = 0; this.rootRotW = 1f;
            this.pmxPtr = 0; this.bonesPtr = 0; this.motionCtxPtr = 0; this.vmdPtr = 0; this.motionFrame = 0;
            this.jointCursor = 0;
            for (int i = 0; i < MAX_JOINTS; ++i) this.joints[i].reset();
        }

        /**
         * Copies the caller's role arrays into this skeleton's own arrays, so later changes to the
         * caller's arrays do not reach it.
         */
        private void init(String stageName, float rootPosX, float rootPosY, float rootPosZ, float rootRotX, float rootRotY,
                          float rootRotZ, float rootRotW, float[] roleRot, float[] rolePos, int[] roleActive) {
            this.stageName = stageName;
            this.rootPosX = rootPosX; this.rootPosY = rootPosY;
            this.rootPosZ = rootPosZ; this.rootRotX = rootRotX; this.rootRotY = rootRotY;
            this.rootRotZ = rootRotZ; this.rootRotW = rootRotW;
            // Copies as many elements as the destination holds, so roleRot needs at least 224
            // entries, rolePos 168 and roleActive 56. A shorter array throws
            // IndexOutOfBoundsException and a null one throws NullPointerException, by which point
            // the root fields above are already set.
            System.arraycopy(roleRot, 0, this.roleRot, 0, this.roleRot.length);
            System.arraycopy(rolePos, 0, this.rolePos, 0, this.rolePos.length);
            System.arraycopy(roleActive, 0, this.roleActive, 0, this.roleActive.length);
        }

        /**
         * Stores the motion handles and frame apart from init, so they can change without
         * recopying the role tables; reset sets all of them back to 0.
         */
        private void setMotionSource(long pmxPtr, long bonesPtr, long motionCtxPtr, long vmdPtr, float motionFrame) {
            this.pmxPtr = pmxPtr; this.bonesPtr = bonesPtr; this.motionCtxPtr = motionCtxPtr;
            this.vmdPtr = vmdPtr; this.motionFrame = motionFrame;
        }

        /**
         * Uses the same cursor scheme as the top-level pools, bounded by the skeleton's 8 joints
         * and rewound by Skeleton.reset.
         */
        private Joint nextJoint() {
            if (this.jointCursor >= MAX_JOINTS) return null;
            return this.joints[this.jointCursor++];
        }
    }

    /**
     * localRot is an xyzw quaternion. reset makes it the identity, zeroes both positions and sets
     * index to -1.
     */
    public static final class Joint {
        public int index;
        public String name;
        public final float[] localRot = new float[4]; // xyzw
        public final float[] localPos = new float[3];
        public final float[] worldPos = new float[3];
        private void reset() {
            this.index = -1; this.name = null;
            this.localRot[0] = 0; this.localRot[1] = 0; this.localRot[2] = 0; this.localRot[3] = 1f;
            this.localPos[0] = 0; this.localPos[1] = 0; this.localPos[2] = 0;
            this.worldPos[0] = 0; this.worldPos[1] = 0; this.worldPos[2] = 0;
        }
        /**
         * Takes the quaternion as rx, ry, rz, rw in xyzw order, then the local position, then the
         * world position.
         */
        private void init(int idx, String nm, float rx, float ry, float rz, float rw,
                          float px, float py, float pz, float wx, float wy, float wz) {
            this.index = idx; this.name = nm;
            this.localRot[0] = rx; this.localRot[1] = ry; this.localRot[2] = rz; this.localRot[3] = rw;
            this.localPos[0] = px; this.localPos[1] = py; this.localPos[2] = pz;
            this.worldPos[0] = wx; this.worldPos[1] = wy; this.worldPos[2] = wz;
        }
    }

    /** Fetch next free skeleton slot, or null when the pool is full. */
    public final Skeleton nextSkeleton() {
        // Each call hands out a distinct slot until all 8 are taken, after which it returns null,
        // so callers must handle null.
        if (this.skeletonCursor >= MAX_SKELETONS) return null;
        return this.skeletons[this.skeletonCursor++];
    }

    /**
     * Layers are not handed out through a cursor. All 56 exist by position, and index is fixed by
     * the constructor, so reset leaves it unchanged; whether a layer is in use is recorded in
     * active.
     */
    public static final class Layer {
        public final int index;
        // Rotation quaternion (xyzw) and translation.
        public float finalRotX, finalRotY, finalRotZ, finalRotW;
        public float finalPosX, finalPosY, finalPosZ;
        public boolean active;
        public int keyCursor;
        public final Keyframe[] keyframes = new Keyframe[MAX_KEYS];

        public Layer(int idx) {
            this.index = idx;
            for (int i = 0; i < MAX_KEYS; ++i) this.keyframes[i] = new Keyframe();
        }

        /**
         * The final rotation returns to identity (w = 1), and the keyframe pool rewinds to slot 0.
         */
        private void reset() {
            this.finalRotX = 0; this.finalRotY = 0; this.finalRotZ = 0; this.finalRotW = 1f;
            this.finalPosX = 0; this.finalPosY = 0; this.finalPosZ = 0;
            this.active = false;
            this.keyCursor = 0;
            for (int i = 0; i < MAX_KEYS; ++i) this.keyframes[i].reset();
        }

        /** Next free keyframe slot, or null when the pool is full. */
        public final Keyframe nextKeyframe() {
            // With 16 slots per layer, the 17th call since the last reset returns null.
            if (this.keyCursor >= MAX_KEYS) return null;
            return this.keyframes[this.keyCursor++];
        }
    }

    /**
     * A weighted rotation and position tagged with a stage and a source, plus optional source bone
     * and world values; sourceBoneIndex -1 means no bone was set.
     */
    public static final class Keyframe {
        public String stage;
        public String source;
        public float weight, rotX, rotY;
        public float rotZ, rotW, posX;
        public float posY, posZ;
        public int sourceBoneIndex;
        public String sourceBoneName;
        public float sourceLocalRotX, sourceLocalRotY, sourceLocalRotZ, sourceLocalRotW;
        public float sourceLocalPosX, sourceLocalPosY, sourceLocalPosZ;
        public float sourceWorldRotX, sourceWorldRotY, sourceWorldRotZ;
        public float sourceWorldRotW, sourceWorldPosX, sourceWorldPosY, sourceWorldPosZ;
        private void reset() {
            this.stage = null; this.source = null;
            this.weight = 0; this.rotX = 0; this.rotY = 0;
            this.rotZ = 0; this.rotW = 1f; this.posX = 0;
            this.posY = 0; this.posZ = 0;
            this.sourceBoneIndex = -1; this.sourceBoneName = null;
            this.sourceLocalRotX = 0; this.sourceLocalRotY = 0; this.sourceLocalRotZ = 0; this.sourceLocalRotW = 1f;
            this.sourceLocalPosX = 0; this.sourceLocalPosY = 0; this.sourceLocalPosZ = 0;
            this.sourceWorldRotX = 0; this.sourceWorldRotY = 0; this.sourceWorldRotZ = 0;
            this.sourceWorldRotW = 1f; this.sourceWorldPosX = 0; this.sourceWorldPosY = 0; this.sourceWorldPosZ = 0;
        }
        /**
         * Order matters: init sets the source bone and world fields back to their defaults, so
         * setSourceBone and setSourceWorld must be called after init, or their values are lost.
         */
        public final void init(String stage, String source, float weight, float rotX, float rotY,
                               float rotZ, float rotW, float posX, float posY, float posZ) {
            this.stage = stage; this.source = source;
            this.weight = weight; this.rotX = rotX; this.rotY = rotY;
            this.rotZ = rotZ; this.rotW = rotW; this.posX = posX;
            this.posY = posY; this.posZ = posZ;
            this.sourceBoneIndex = -1; this.sourceBoneName = null;
            this.sourceLocalRotX = 0; this.sourceLocalRotY = 0; this.sourceLocalRotZ = 0; this.sourceLocalRotW = 1f;
            this.sourceLocalPosX = 0; this.sourceLocalPosY = 0; this.sourceLocalPosZ = 0;
            this.sourceWorldRotX = 0; this.sourceWorldRotY = 0; this.sourceWorldRotZ = 0;
            this.sourceWorldRotW = 1f; this.sourceWorldPosX = 0; this.sourceWorldPosY = 0; this.sourceWorldPosZ = 0;
        }
        /**
         * Leaves the world fields untouched, so after init this method and setSourceWorld can be
         * called in either order.
         */
        public final void setSourceBone(int sourceBoneIndex, String sourceBoneName, float localRotX, float localRotY, float localRotZ, float localRotW,
                                        float localPosX, float localPosY, float localPosZ) {
            this.sourceBoneIndex = sourceBoneIndex; this.sourceBoneName = sourceBoneName;
            this.sourceLocalRotX = localRotX; this.sourceLocalRotY = localRotY; this.sourceLocalRotZ = localRotZ; this.sourceLocalRotW = localRotW;
            this.sourceLocalPosX = localPosX; this.sourceLocalPosY = localPosY; this.sourceLocalPosZ = localPosZ;
        }
        public final void setSourceWorld(float worldRotX, float worldRotY, float worldRotZ, float worldRotW, float worldPosX, float worldPosY, float worldPosZ) {
            this.sourceWorldRotX = worldRotX; this.sourceWorldRotY = worldRotY; this.sourceWorldRotZ = worldRotZ;
            this.sourceWorldRotW = worldRotW; this.sourceWorldPosX = worldPosX; this.sourceWorldPosY = worldPosY; this.sourceWorldPosZ = worldPosZ;
        }
    }
}
