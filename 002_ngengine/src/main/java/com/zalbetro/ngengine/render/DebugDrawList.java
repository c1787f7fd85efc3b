/*
 * Collects world-space debug lines and points for one frame in growable float arrays, with
 * separate normal and x-ray buffers for each kind. addLine and addPoint append interleaved
 * position-and-colour records. The query methods return or copy only the filled prefix, and clear
 * resets the counts so the same arrays are reused next frame. Point size is not stored per point;
 * only a running sum and count are kept, so getPointSize returns an average.
 */
package com.zalbetro.ngengine.render;

import java.util.Arrays;

/**
 * A per-frame list of debug drawing primitives (lines and points).
 *
 * Stored in {@link com.zalbetro.ngengine.graph.FrameContext} under the key
 * {@code "debugDraw"} so any node can append to it during the graph walk.
 *
 * Coordinates are world-space.
 */
public class DebugDrawList {

    // ── Internal float storage ────────────────────────────────────────────────
    // Each line vertex: x, y, z, r, g, b, a  (7 floats × 2 verts = 14 floats per line)

    private static final int LINE_FLOAT_STRIDE  = 14;  // per line (2 verts × 7 floats)

    // Each point: x, y, z, r, g, b, a  (7 floats per point)
    private static final int POINT_FLOAT_STRIDE = 7;

    /**
     * The array may be longer than lineFloatCount; only the first lineFloatCount floats are valid,
     * and clear leaves old values behind them.
     */
    private float[] lines = new float[0];
    private int lineFloatCount;

    private float[] xrayLines = new float[0];
    private int xrayLineFloatCount;

    private float[] points = new float[0];
    private int pointFloatCount;
    /**
     * Sum of the sizes passed to addPoint since the last clear, used only to compute the average.
     */
    private float pointSizeSum;
    private int pointCount;

    private float[] xrayPoints = new float[0];
    private int xrayPointFloatCount;
    private float xrayPointSizeSum;
    private int xrayPointCount;

    // ── Recording API ─────────────────────────────────────────────────────────

    public void addLine(float x1, float y1, float z1,
                        float x2, float y2, float z2,
                        float r, float g, float b, float a,
                        boolean xray) {
        float[] target = xray ? xrayLines : lines;
        int targetCount = xray ? xrayLineFloatCount : lineFloatCount;
        // ensureCapacity may return a new array, so target and the advanced count are written back
        // to the matching fields below.
        target = ensureCapacity(target, targetCount + LINE_FLOAT_STRIDE);

        // Both vertices get the same colour, so each line is 14 floats: xyz rgba, then xyz rgba.
        target[targetCount++] = x1; target[targetCount++] = y1; target[targetCount++] = z1;
        target[targetCount++] = r;  target[targetCount++] = g;  target[targetCount++] = b;  target[targetCount++] = a;
        target[targetCount++] = x2; target[targetCount++] = y2; target[targetCount++] = z2;
        target[targetCount++] = r;  target[targetCount++] = g;  target[targetCount++] = b;  target[targetCount++] = a;

        if (xray) {
            xrayLines = target;
            xrayLineFloatCount = targetCount;
        } else {
            lines = target;
            lineFloatCount = targetCount;
        }
    }

    public void addPoint(float x, float y, float z, float r, float g, float b, float a, float size, boolean xray) {
        float[] target = xray ? xrayPoints : points;
        int targetCount = xray ? xrayPointFloatCount : pointFloatCount;
        target = ensureCapacity(target, targetCount + POINT_FLOAT_STRIDE);

        target[targetCount++] = x;
        target[targetCount++] = y;
        target[targetCount++] = z;
        target[targetCount++] = r;
        target[targetCount++] = g;
        target[targetCount++] = b;
        target[targetCount++] = a;

        if (xray) {
            xrayPoints = target;
            xrayPointFloatCount = targetCount;
            // A point's own size is not kept, e.g. sizes 2 and 6 make getPointSize return 4 for
            // both points.
            xrayPointSizeSum += size;
            xrayPointCount++;
        } else {
            points = target;
            pointFloatCount = targetCount;
            pointSizeSum += size;
            pointCount++;
        }
    }

    /**
     * Only the counters reset and the arrays keep their capacity, so a frame with no more
     * primitives than before needs no reallocation.
     */
    public void clear() {
        lineFloatCount = 0;
        xrayLineFloatCount = 0;
        pointFloatCount = 0;
        xrayPointFloatCount = 0;
        pointSizeSum = 0f;
        xrayPointSizeSum = 0f;
        pointCount = 0;
        xrayPointCount = 0;
    }

    public boolean hasData() {
        return lineFloatCount > 0 || xrayLineFloatCount > 0 || pointFloatCount > 0 || xrayPointFloatCount > 0;
    }

    // ── Queries used by DebugRenderer ─────────────────────────────────────────

    public float[] packLineVertices(boolean xray) {
        int floatCount = getLineFloatCount(xray);
        // Returns a new array trimmed to the filled length, so callers never see stale trailing
        // floats.
        if (floatCount <= 0) return new float[0];

        return Arrays.copyOf(xray ? xrayLines : lines, floatCount);
    }

    public float[] packPointVertices(boolean xray) {
        int floatCount = getPointFloatCount(xray);
        if (floatCount <= 0) return new float[0];

        return Arrays.copyOf(xray ? xrayPoints : points, floatCount);
    }

    /**
     * Divides the float count by the stride, e.g. 28 floats give 2 lines.
     */
    public int getLineCount(boolean xray) { return getLineFloatCount(xray) / LINE_FLOAT_STRIDE; }
    public int getLineFloatCount(boolean xray) { return xray ? xrayLineFloatCount : lineFloatCount; }

    public int getPointCount(boolean xray) { return getPointFloatCount(xray) / POINT_FLOAT_STRIDE; }
    public int getPointFloatCount(boolean xray) { return xray ? xrayPointFloatCount : pointFloatCount; }

    /**
     * The caller must size out to at least offset plus getLineFloatCount; otherwise
     * System.arraycopy throws.
     */
    public void copyLineVertices(boolean xray, float[] out, int offset) {
        int floatCount = getLineFloatCount(xray);
        if (floatCount > 0) {
            System.arraycopy(xray ? xrayLines : lines, 0, out, offset, floatCount);
        }
    }

    public void copyPointVertices(boolean xray, float[] out, int offset) {
        int floatCount = getPointFloatCount(xray);
        if (floatCount > 0) {
            System.arraycopy(xray ? xrayPoints : points, 0, out, offset, floatCount);
        }
    }

    public float getPointSize(boolean xray) {
        int count = xray ? xrayPointCount : pointCount;
        // When no points were recorded in the chosen buffer, the size is 4.
        if (count <= 0) return 4f;

        float sum = xray ? xrayPointSizeSum : pointSizeSum;
        return sum / count;
    }

    private static float[] ensureCapacity(float[] current, int required) {
        if (current.length >= required) {
            return current;
        }

        // Growth at least doubles, with 1024 as the floor. The first line on an empty array asks
        // for 14 floats and gets 1024; a full 1024-float array that needs 14 more grows to 2048.
        int newCapacity = Math.max(required, Math.max(1024, current.length * 2));
        return Arrays.copyOf(current, newCapacity);
    }
}
