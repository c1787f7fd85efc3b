/*
 * Copies debug line and point vertex data from a DebugDrawList into reusable float arrays for a
 * renderer. resolve passes an existing cache through, fills a reused or new cache from a list that
 * has data, or otherwise clears any reused cache and returns null. The cache holds two
 * VertexBuffers filled from the same list, one with the flag false and one with it true. Arrays
 * grow as needed and drop back to EMPTY only when their count reaches zero.
 */
package jaltalix;

import com.zalbetro.ngengine.render.DebugDrawList;

/** Renderer-facing cache of line/point vertex data. */
public final class DebugDrawCache {

    /**
     * Resolves debug draw data from the given source without a cache to reuse.
     */
    private static DebugDrawCache fromObject(Object source) {
        return resolve(null, source);
    }

    /**
     * Loads debug draw data from the given source.
     *
     * @param reuse existing cache to reuse, or {@code null} to allocate new
     * @param source a {@link DebugDrawCache} or {@link DebugDrawList}
     * @return the populated cache, or {@code null} when there is no data
     */
    public static DebugDrawCache resolve(DebugDrawCache reuse, Object source) {
        if (source instanceof DebugDrawCache cache) {
            // A cache passed as source is returned as is, and reuse is left untouched even when
            // the result is null.
            return cache.hasData() ? cache : null;
        }
        if (source instanceof DebugDrawList draw && draw.hasData()) {
            DebugDrawCache out = reuse != null ? reuse : new DebugDrawCache();
            // The same list fills both buffers; the boolean flag selects which of its data each
            // one receives.
            out.lines.update(draw, false);
            out.points.update(draw, true);
            return out;
        }
        // Reached for null, for other types and for a list without data; clearing zeroes the
        // counts but keeps the arrays.
        if (reuse != null) reuse.clear();
        return null;
    }

    static final float[] EMPTY = new float[0];

    public static final class VertexBuffer {
        float[] verts = EMPTY;
        int floatCount;
        float[] pointVerts = EMPTY;
        int pointFloatCount;
        float pointSize = 4f;

        public boolean hasVertices() {
            return floatCount > 0 || pointFloatCount > 0;
        }

        // Each vertex takes 7 floats
        private int vertexCount() {
            return floatCount / 7;
        }

        private int pointVertexCount() {
            return pointFloatCount / 7;
        }

        private float[] getVerts() {
            return verts;
        }

        private int getFloatCount() {
            return floatCount;
        }

        private float[] getPointVerts() {
            return pointVerts;
        }

        private int getPointFloatCount() {
            return pointFloatCount;
        }

        private float getPointSize() {
            return pointSize;
        }

        final void reset() {
            floatCount = 0;
            pointFloatCount = 0;
            pointSize = 4f;
        }

        /**
         * Counts are read first so ensureCapacity can size the arrays before copying. A zero count
         * swaps the array back to EMPTY, and pointSize returns to 4 when there are no points.
         */
        final void update(DebugDrawList source, boolean wantPoints) {
            floatCount = source.getLineFloatCount(wantPoints);
            pointFloatCount = source.getPointFloatCount(wantPoints);
            if (floatCount > 0) {
                verts = ensureCapacity(verts, floatCount);
                source.copyLineVertices(wantPoints, verts, 0);
            } else {
                verts = EMPTY;
            }
            if (pointFloatCount > 0) {
                pointVerts = ensureCapacity(pointVerts, pointFloatCount);
                source.copyPointVertices(wantPoints, pointVerts, 0);
                pointSize = source.getPointSize(wantPoints);
            } else {
                pointVerts = EMPTY;
                pointSize = 4f;
            }
        }
    }

    final VertexBuffer lines = new VertexBuffer();
    final VertexBuffer points = new VertexBuffer();

    private VertexBuffer getLines() {
        return lines;
    }

    private VertexBuffer getPoints() {
        return points;
    }

    public boolean hasData() {
        return lines.hasVertices() || points.hasVertices();
    }

    private void clear() {
        lines.reset();
        points.reset();
    }

    /**
     * Returns the same array when it is large enough, otherwise a new one without the old
     * contents, since update overwrites from index 0. Length 1024 needing 1500 gives 2048, and
     * length 0 needing 1500 gives 1500.
     */
    static float[] ensureCapacity(float[] verts, int floatCount) {
        if (verts.length >= floatCount) return verts;
        return new float[Math.max(floatCount, Math.max(1024, verts.length << 1))];
    }
}
