/*
 * A graph node that publishes a list of boxes every frame: either the built-in default layout or
 * rows handed in through setSceneBoxes. Each execute call swaps in any pending rows and flattens
 * the active rows into one float array of 10 floats per box. That array is cached until the next
 * swap. It is wrapped with a version counter in SceneBoxData and also stored in the frame context.
 * Consumers read per-box physics values through SceneBoxData, which drops the colour and converts
 * the angle to radians.
 */
package com.zalbetro.ngengine.nodes.data;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;
import com.zalbetro.ngengine.graph.annotations.Out;

/**
 * Static scene scanner — provides scene obstacle data to collision nodes.
 *
 * Outputs a built-in test scene of boxes, or boxes injected via setSceneBoxes(),
 * as packed data wrapped in SceneBoxData.
 *
 * Out port "SceneBoxes" carries a SceneBoxData instance that exposes:
 *   - getBoxCount()            → int
 *   - getPhysicsData(index)    → float[7]  {x,y,z,halfW,halfH,halfD,yRadians}
 */
@NodeInfo(name = "Terrain Scanner", category = "Data")
public class TerrainScannerNode extends Node {

    /**
     * Stays null until the first execute call, then holds a fresh SceneBoxData each frame.
     */
    @Out("SceneBoxes") public Object outSceneBoxes = null;

    // ── Default test platform data ─────────────────────────────────
    // {cx, cy, cz, halfW, halfH, halfD, degAngle, r, g, b}
    private static final float[][] DEFAULT_OBSTACLES = {
        // ── Ground plane ─────────────────────────────────────────
        {  0, -0.02f, 0, 15f, 0.02f, 15f, 0, 0.35f, 0.35f,  0.35f },
        // ── Three rising platforms at X = 5 ──────────────────────
        { 5.0f,  0.15f,  0.0f, 1.5f, 0.15f, 0.5f, 0, 0.60f, 0.40f, 0.20f },
        { 5.0f,  0.45f, -1.0f, 1.5f, 0.15f, 0.5f, 0, 0.65f, 0.42f, 0.22f },
        { 5.0f,  0.75f, -2.0f, 1.5f, 0.15f, 0.5f, 0, 0.70f, 0.45f, 0.25f },
        // ── Staircase at X = 8, rising toward -Z ─────────────────
        { 8.0f,    0.125f,   3.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    0.375f,   3.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    0.625f,   3.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    0.875f,   2.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    1.125f,   2.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    1.375f,   2.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    1.625f,   2.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    1.875f,   1.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    2.125f,   1.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    2.375f,   1.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    2.625f,   1.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    2.875f,   0.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    3.125f,   0.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    3.375f,   0.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    3.625f,   0.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    3.875f,  -0.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    4.125f,  -0.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    4.375f,  -0.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    4.625f,  -1.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    4.875f,  -1.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    5.125f,  -1.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    5.375f,  -1.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    5.625f,  -2.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    5.875f,  -2.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    6.125f,  -2.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    6.375f,  -2.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    6.625f,  -3.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    6.875f,  -3.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    7.125f,  -3.50f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    7.375f,  -3.75f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        { 8.0f,    7.625f,  -4.00f, 1.5f, 0.125f, 0.125f, 0, 0.62f, 0.50f, 0.33f },
        { 8.0f,    7.875f,  -4.25f, 1.5f, 0.125f, 0.125f, 0, 0.55f, 0.43f, 0.28f },
        // ── Slab at X = -5 ───────────────────────────────────────
        { -5,  0.60f,  0.0f, 1.5f, 0.10f, 3.0f, 0, 0.30f, 0.70f, 0.30f },
        // ── Block at Z = -8 ──────────────────────────────────────
        {  0,  0.75f, -8.0f, 3.0f, 0.75f, 3.0f, 0, 0.50f, 0.50f, 0.70f },
        // ── Pillars at Z = 5 ─────────────────────────────────────
        { -3,  1.0f,   5.0f, 0.4f, 1.0f,  0.4f, 0, 0.70f, 0.70f, 0.50f },
        { -1,  1.0f,   5.0f, 0.4f, 1.0f,  0.4f, 0, 0.70f, 0.70f, 0.50f },
        {  1,  1.0f,   5.0f, 0.4f, 1.0f,  0.4f, 0, 0.70f, 0.70f, 0.50f },
        {  3,  1.0f,   5.0f, 0.4f, 1.0f,  0.4f, 0, 0.70f, 0.70f, 0.50f },
        // ── Perimeter walls ──────────────────────────────────────
        { 0,  1.0f, -15f, 15f,  1.0f, 0.2f, 0, 0.5f, 0.3f, 0.3f },
        { 0,  1.0f,  15f, 15f,  1.0f, 0.2f, 0, 0.5f, 0.3f, 0.3f },
        { 15, 1.0f,  0f,  0.2f, 1.0f, 15f, 0, 0.5f, 0.3f, 0.3f },
        {-15, 1.0f,  0f,  0.2f, 1.0f, 15f, 0, 0.5f, 0.3f, 0.3f },
    };

    /**
     * Starts as the shared static default table and is replaced by reference, not copied, when
     * injected rows are applied.
     */
    private float[][] activeBoxes = DEFAULT_OBSTACLES;
    /**
     * Volatile, so a write made by setSceneBoxes on another thread is visible to execute. Null
     * means there is no change waiting.
     */
    private volatile float[][] pendingBoxes = null;
    /**
     * Null means the packed array must be rebuilt. Otherwise the same array instance is shared by
     * every SceneBoxData until the next swap.
     */
    private float[] cachedPacked;
    /**
     * Incremented once per applied injection, so consumers can detect a new scene by comparing the
     * number. For example, after two injections the version is 3.
     */
    private int version = 1;

    @Override
    public void execute(FrameContext ctx) {
        // Check for externally injected boxes
        float[][] pending = pendingBoxes;
        // The field is read once into a local, so the check and the assignment use the same
        // reference.
        if (pending != null) {
            activeBoxes = pending;
            pendingBoxes = null;
            // Clearing the cache here forces the repack below to use the new rows.
            cachedPacked = null;
            version++;
        }

        // Build packed float[] (10 per box) lazily
        if (cachedPacked == null) {
            // Packing happens only on the first frame and after each swap. Frames in between reuse
            // the cached array.
            cachedPacked = packSceneData();
        }

        // A new wrapper is created every frame, but it points at the shared cached array and
        // carries the current version.
        outSceneBoxes = new SceneBoxData(cachedPacked, version);
        // The same unconverted array, with angles still in degrees and colours included, is stored
        // under the "sceneData" key.
        ctx.put("sceneData", cachedPacked);
    }

    private float[] packSceneData() {
        // Ten slots per box. An empty row list yields an empty array, for which getBoxCount
        // reports 0.
        float[] data = new float[activeBoxes.length * 10];
        for (int i = 0; i < activeBoxes.length; i++) {
            // Exactly 10 floats are copied per row. A shorter row makes arraycopy throw
            // IndexOutOfBoundsException, and extra entries in a longer row are ignored.
            System.arraycopy(activeBoxes[i], 0, data, i * 10, 10);
        }
        return data;
    }

    /**
     * Inject new scene boxes. Each float[] row: {cx,cy,cz,halfW,halfH,halfD,degAngle,r,g,b} (10 elements)
     */
    public void setSceneBoxes(float[][] boxes) {
        // Only the reference is stored. It takes effect on the next execute, and a second call
        // before then replaces the first.
        pendingBoxes = boxes;
    }

    /** Packed scene obstacle data with a version counter. */
    public static class SceneBoxData {
        public final float[] packed;
        public final int version;
        public SceneBoxData(float[] packed, int version) {
            this.packed = packed;
            this.version = version;
        }
        /**
         * A null packed array reports zero boxes instead of throwing.
         */
        public int getBoxCount() { return packed != null ? packed.length / 10 : 0; }
        public float[] getPhysicsData(int index) {
            // Rows are 10 floats wide, so index 2 reads packed[20] through packed[26].
            int off = index * 10;
            // The result holds the first seven fields, and the colour fields are left out. The
            // angle is multiplied by pi/180, so 90 degrees becomes about 1.5708.
            return new float[]{
                packed[off], packed[off+1], packed[off+2],
                packed[off+3], packed[off+4], packed[off+5],
                packed[off+6] * 0.017453292f  // degrees → radians for physics
            };
        }
    }
}
