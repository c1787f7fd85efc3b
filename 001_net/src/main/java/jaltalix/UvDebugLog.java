/*
 * Builds debug text about morph weights and vertex UV ranges, for use when the debug flag "uv" is
 * on. describeActiveMorphs reads each weight through the native bridge and lists the positive
 * ones. summarize walks a vertex ByteBuffer and collects UV minimums and maximums into a Summary,
 * which describe then formats. Both interval methods read the same system property.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * UV / morph debug logging, switched on by the debug flag {@code uv}
 * (system property {@code jaltalix.debug.uv}); logs every {@code jaltalix.debug.uvInterval} frames.
 */
public final class UvDebugLog {
    /** Bytes per vertex in the skinned vertex buffer: position(3), normal(3), uv(2) floats. */
    private static final int VERTEX_STRIDE = 32;
    /**
     * The UV pair follows six floats (position and normal), so it starts 6 × 4 = 24 bytes into
     * each vertex.
     */
    private static final int UV_OFFSET = 24;
    private static final int MAX_LISTED_MORPHS = 8;

    private UvDebugLog() {
    }

    public static boolean isEnabled() {
        return DebugFlags.isEnabled("uv");
    }

    /** Graph frames between two expression-node log lines. */
    public static long sampleInterval() {
        // Long.getLong falls back to 60 when the property is absent or unparsable, and Math.max
        // raises 0 or negative values to 1.
        return Math.max(1L, Long.getLong("jaltalix.debug.uvInterval", 60L));
    }

    /** Rendered frames between two upload log lines. */
    public static long intervalFrames() {
        // Both intervals come from the same property, so upload lines and node lines appear at the
        // same rate.
        return sampleInterval();
    }

    /** Lists the morphs with a non-zero weight as name[panel/type]=weight. */
    public static String describeActiveMorphs(long morphsPtr, int morphCount, String[] names, int[] panels, int[] types) {
        if (morphsPtr == 0L || morphCount <= 0) {
            return "none";
        }
        StringBuilder out = new StringBuilder();
        int active = 0;
        for (int i = 0; i < morphCount; i++) {
            float weight = DataFlowBridge.dfMorphBufferGetWeight(morphsPtr, i);
            if (weight <= 0f) {
                continue;
            }
            // The post-increment counts every positive morph but appends only the first eight; for
            // example, 11 positive morphs list eight, then ", +3 more".
            if (active++ < MAX_LISTED_MORPHS) {
                out.append(active > 1 ? ", " : "")
                    .append(names != null && i < names.length ? names[i] : "#" + i)
                    .append('[').append(panels != null && i < panels.length ? panels[i] : -1)
                    .append('/').append(types != null && i < types.length ? types[i] : -1).append(']')
                    .append(String.format(Locale.ROOT, "=%.3f", weight));
            }
        }
        if (active > MAX_LISTED_MORPHS) {
            out.append(", +").append(active - MAX_LISTED_MORPHS).append(" more");
        }
        // The result is "none" when every weight was zero or negative, even though the loop ran.
        return active == 0 ? "none" : out.toString();
    }

    /** UV range of the vertex data about to be uploaded. */
    public static Summary summarize(ByteBuffer data, int vao) {
        // Any trailing bytes short of a full stride are ignored, so 100 remaining bytes give 3
        // vertices; a null buffer gives 0, and data is never read.
        int vertexCount = data == null ? 0 : data.remaining() / VERTEX_STRIDE;
        Summary summary = new Summary(vao, vertexCount);
        for (int v = 0; v < vertexCount; v++) {
            // Absolute reads are offset from position(), so the buffer's position is left
            // unchanged for the upload.
            int base = data.position() + v * VERTEX_STRIDE + UV_OFFSET;
            float u = data.getFloat(base);
            float w = data.getFloat(base + Float.BYTES);
            // NaN or infinite UVs are counted but kept out of the ranges.
            if (!Float.isFinite(u) || !Float.isFinite(w)) {
                summary.nonFinite++;
                continue;
            }
            summary.minU = Math.min(summary.minU, u);
            summary.maxU = Math.max(summary.maxU, u);
            summary.minV = Math.min(summary.minV, w);
            summary.maxV = Math.max(summary.maxV, w);
        }
        return summary;
    }

    public static final class Summary {
        private final int vao;
        private final int vertexCount;
        private int nonFinite;
        private float minU = Float.POSITIVE_INFINITY, maxU = Float.NEGATIVE_INFINITY;
        private float minV = Float.POSITIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;

        private Summary(int vao, int vertexCount) {
            this.vao = vao;
            this.vertexCount = vertexCount;
        }

        public String describe() {
            // This also holds when there are no vertices (0 == 0), in which case the ranges are
            // still infinite and are left out.
            if (vertexCount == nonFinite) {
                return String.format(Locale.ROOT, "vao=%d verts=%d nonFinite=%d", vao, vertexCount, nonFinite);
            }
            return String.format(Locale.ROOT, "vao=%d verts=%d u=[%.4f, %.4f] v=[%.4f, %.4f] nonFinite=%d",
                vao, vertexCount, minU, maxU, minV, maxV, nonFinite);
        }
    }
}
