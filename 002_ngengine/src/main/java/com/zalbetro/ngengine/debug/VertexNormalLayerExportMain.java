/*
 * Loads a PMX model through a native engine and captures every vertex's position and normal at
 * three stages: rest, after morphs, and after bone skinning. For each vertex it writes one CSV row
 * holding all three layers, the normal lengths, and the angle between the normals of each pair of
 * stages. main picks the paths, creates the engine and model handle, and releases both in a
 * finally block. exportLayers makes the native calls in a fixed order and copies each stage into a
 * Java array before the next call runs. writeCsv formats the rows and feeds each angle into
 * Summary, whose averages and maxima are printed at the end.
 */
package com.zalbetro.ngengine.debug;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.nodes.model.ModelHandle;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public final class VertexNormalLayerExportMain {

    private static final String DEFAULT_MODEL = "D:\\JaltaLixModProject\\csmAssets\\equipments\\misc\\apple\\apple_of_archer.pmx";
    private static final String DEFAULT_OUT = "D:\\JaltaLixModProject\\JaltaLixV1\\replay_out\\apple_of_archer_normal_layers.csv";
    /**
     * Floats per vertex in the rest and skinned captures. writeCsv reads offsets 0-2 as position,
     * 3-5 as normal and 6-7 as UV. It reads UV only from the rest capture.
     */
    private static final int INTERLEAVED_STRIDE = 8;
    /**
     * The morphed capture has six components per vertex (position xyz, normal xyz) and no UV. It
     * is stored component-major rather than interleaved.
     */
    private static final int MORPH_COMPONENTS = 6;
    /**
     * If either normal is shorter than this, normalAngleDeg returns NaN instead of dividing by a
     * near-zero length.
     */
    private static final float NORMAL_EPSILON = 1.0e-6f;

    private VertexNormalLayerExportMain() {
    }

    public static void main(String[] args) throws Exception {
        // Each path comes from the command-line argument first, then the system property, then the
        // built-in default.
        String modelPath = resolveInput(args, 0, "csm.export.model", DEFAULT_MODEL);
        String outputPath = resolveInput(args, 1, "csm.export.out", DEFAULT_OUT);

        System.out.println("[VertexNormalLayerExport] model=" + modelPath);
        System.out.println("[VertexNormalLayerExport] out=" + outputPath);

        // The native library must be loaded before any other DataFlowBridge call.
        DataFlowBridge.load();
        long engine = DataFlowBridge.dfEngineCreate();
        // A zero handle from dfEngineCreate is treated as failure, so nothing else runs on it.
        if (engine == 0L) {
            throw new IllegalStateException("dfEngineCreate failed");
        }

        ModelHandle handle = new ModelHandle(engine);
        try {
            if (!handle.loadModel(modelPath)) {
                throw new IllegalStateException("Failed to load PMX: " + modelPath);
            }
            exportLayers(handle, Paths.get(outputPath));
        } finally {
            handle.destroy();
            DataFlowBridge.dfEngineDestroy(engine);
        }
    }

    private static void exportLayers(ModelHandle handle, Path outputPath) throws IOException {
        long pmx = handle.getPmxPtr();
        long bones = handle.getBonesPtr();
        long morphs = handle.getMorphsPtr();
        long verts = handle.getVertsPtr();
        int vertexCount = handle.getVertexCount();

        // The rest layer is copied from the PMX data before the bone reset and morph calls run.
        float[] rest = captureRestInterleaved(pmx, vertexCount);

        // The morph state in verts is copied out at this point, before the three bone and skinning
        // calls below run on the same verts pointer.
        DataFlowBridge.dfBonesReset(bones, pmx);
        DataFlowBridge.dfMorphsApply(pmx, morphs, verts);
        float[] morph = captureMorphedSoA(verts, vertexCount);

        // These three calls run in this order, and the skinned vertices are captured only after
        // dfSkinVertices.
        DataFlowBridge.dfBonesFullUpdate(bones, pmx);
        DataFlowBridge.dfBonesComputeSkin(bones, pmx);
        DataFlowBridge.dfSkinVertices(pmx, bones, verts);
        float[] skin = captureSkinnedInterleaved(pmx, verts, vertexCount);

        // toAbsolutePath ensures a bare file name still has a parent directory. getParent is null
        // only for a root path, which is skipped.
        Path parent = outputPath.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        Summary summary = writeCsv(outputPath, rest, morph, skin, vertexCount);

        System.out.printf(Locale.ROOT,
                "[VertexNormalLayerExport] wrote %d rows to %s%n",
                vertexCount, outputPath.toAbsolutePath());
        System.out.printf(Locale.ROOT,
                "[VertexNormalLayerExport] rest->morph avg=%.4f max=%.4f @%d%n",
                summary.restToMorphAvgDeg, summary.restToMorphMaxDeg, summary.restToMorphMaxIndex);
        System.out.printf(Locale.ROOT,
                "[VertexNormalLayerExport] morph->skin avg=%.4f max=%.4f @%d%n",
                summary.morphToSkinAvgDeg, summary.morphToSkinMaxDeg, summary.morphToSkinMaxIndex);
        System.out.printf(Locale.ROOT,
                "[VertexNormalLayerExport] rest->skin avg=%.4f max=%.4f @%d%n",
                summary.restToSkinAvgDeg, summary.restToSkinMaxDeg, summary.restToSkinMaxIndex);
    }

    private static float[] captureRestInterleaved(long pmx, int vertexCount) {
        // The buffer holds vertexCount * 8 floats. For example, 1000 vertices need 8000 floats,
        // which is 32000 bytes.
        ByteBuffer buffer = allocateFloatBuffer(vertexCount * INTERLEAVED_STRIDE);
        DataFlowBridge.dfCopyPmxRestInterleavedToBuffer(pmx, buffer, vertexCount);
        return readFloats(buffer, vertexCount * INTERLEAVED_STRIDE);
    }

    private static float[] captureSkinnedInterleaved(long pmx, long verts, int vertexCount) {
        ByteBuffer buffer = allocateFloatBuffer(vertexCount * INTERLEAVED_STRIDE);
        DataFlowBridge.dfCopyInterleavedVertsToBuffer(pmx, verts, buffer, vertexCount);
        return readFloats(buffer, vertexCount * INTERLEAVED_STRIDE);
    }

    private static float[] captureMorphedSoA(long verts, int vertexCount) {
        ByteBuffer buffer = allocateFloatBuffer(vertexCount * MORPH_COMPONENTS);
        DataFlowBridge.dfCopyMorphedSoAToBuffer(verts, buffer, vertexCount);
        return readFloats(buffer, vertexCount * MORPH_COMPONENTS);
    }

    private static Summary writeCsv(
            Path outputPath,
            float[] rest,
            float[] morph,
            float[] skin,
            int vertexCount
    ) throws IOException {
        Summary summary = new Summary();

        // The writer creates or truncates the file. Closing it at the end of the try flushes every
        // row before finish runs.
        try (BufferedWriter writer = Files.newBufferedWriter(outputPath)) {
            writer.write(
                    "index,"
                            + "uv_u,uv_v,"
                            + "rest_px,rest_py,rest_pz,rest_nx,rest_ny,rest_nz,rest_n_len,"
                            + "morph_px,morph_py,morph_pz,morph_nx,morph_ny,morph_nz,morph_n_len,"
                            + "skin_px,skin_py,skin_pz,skin_nx,skin_ny,skin_nz,skin_n_len,"
                            + "rest_to_morph_deg,morph_to_skin_deg,rest_to_skin_deg"
            );
            writer.newLine();

            // One builder is reused for every row and cleared with setLength(0), so row text is
            // not reallocated per vertex.
            StringBuilder line = new StringBuilder(512);
            for (int i = 0; i < vertexCount; i++) {
                int restBase = i * INTERLEAVED_STRIDE;
                // skinBase always equals restBase because both captures use the same stride.
                int skinBase = i * INTERLEAVED_STRIDE;

                float restPx = rest[restBase];
                float restPy = rest[restBase + 1];
                float restPz = rest[restBase + 2];
                float restNx = rest[restBase + 3];
                float restNy = rest[restBase + 4];
                float restNz = rest[restBase + 5];
                float uvU = rest[restBase + 6];
                float uvV = rest[restBase + 7];

                float morphPx = morphComponent(morph, 0, i, vertexCount);
                float morphPy = morphComponent(morph, 1, i, vertexCount);
                float morphPz = morphComponent(morph, 2, i, vertexCount);
                float morphNx = morphComponent(morph, 3, i, vertexCount);
                float morphNy = morphComponent(morph, 4, i, vertexCount);
                float morphNz = morphComponent(morph, 5, i, vertexCount);

                float skinPx = skin[skinBase];
                float skinPy = skin[skinBase + 1];
                float skinPz = skin[skinBase + 2];
                float skinNx = skin[skinBase + 3];
                float skinNy = skin[skinBase + 4];
                float skinNz = skin[skinBase + 5];

                float restLen = length(restNx, restNy, restNz);
                float morphLen = length(morphNx, morphNy, morphNz);
                float skinLen = length(skinNx, skinNy, skinNz);

                // Each angle is NaN when either normal is degenerate. The NaN is still written to
                // the row, but Summary leaves it out of its averages and maxima.
                float restToMorphDeg = normalAngleDeg(restNx, restNy, restNz, morphNx, morphNy, morphNz);
                float morphToSkinDeg = normalAngleDeg(morphNx, morphNy, morphNz, skinNx, skinNy, skinNz);
                float restToSkinDeg = normalAngleDeg(restNx, restNy, restNz, skinNx, skinNy, skinNz);

                summary.accumulateRestToMorph(i, restToMorphDeg);
                summary.accumulateMorphToSkin(i, morphToSkinDeg);
                summary.accumulateRestToSkin(i, restToSkinDeg);

                line.setLength(0);
                // The first appendValue call sees an empty builder, so the row starts without a
                // leading comma.
                appendValue(line, i);
                appendValue(line, uvU);
                appendValue(line, uvV);

                appendValue(line, restPx);
                appendValue(line, restPy);
                appendValue(line, restPz);
                appendValue(line, restNx);
                appendValue(line, restNy);
                appendValue(line, restNz);
                appendValue(line, restLen);

                appendValue(line, morphPx);
                appendValue(line, morphPy);
                appendValue(line, morphPz);
                appendValue(line, morphNx);
                appendValue(line, morphNy);
                appendValue(line, morphNz);
                appendValue(line, morphLen);

                appendValue(line, skinPx);
                appendValue(line, skinPy);
                appendValue(line, skinPz);
                appendValue(line, skinNx);
                appendValue(line, skinNy);
                appendValue(line, skinNz);
                appendValue(line, skinLen);

                appendValue(line, restToMorphDeg);
                appendValue(line, morphToSkinDeg);
                appendValue(line, restToSkinDeg);

                writer.write(line.toString());
                writer.newLine();
            }
        }

        summary.finish();
        return summary;
    }

    private static String resolveInput(String[] args, int argIndex, String propertyName, String defaultValue) {
        // A missing, null or blank argument falls through to the property, so passing "" selects
        // the property or default.
        if (argIndex < args.length && args[argIndex] != null && !args[argIndex].isBlank()) {
            return args[argIndex];
        }
        String property = System.getProperty(propertyName);
        if (property != null && !property.isBlank()) {
            return property;
        }
        return defaultValue;
    }

    private static ByteBuffer allocateFloatBuffer(int floatCount) {
        // A direct buffer in native byte order lets the native copy fill it as raw floats that
        // asFloatBuffer reads back correctly.
        return ByteBuffer.allocateDirect(floatCount * Float.BYTES).order(ByteOrder.nativeOrder());
    }

    private static float[] readFloats(ByteBuffer buffer, int floatCount) {
        // The byte buffer's position is still 0, so the float view and the bulk get start at the
        // first float.
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        float[] out = new float[floatCount];
        floatBuffer.get(out);
        return out;
    }

    // Morphed data is laid out component-major: all X values, then all Y values, and so on.
    private static float morphComponent(float[] data, int componentIndex, int vertexIndex, int vertexCount) {
        // For example, with 100 vertices, component 3 (normal x) of vertex 7 is read from index 3
        // * 100 + 7 = 307.
        return data[componentIndex * vertexCount + vertexIndex];
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float normalAngleDeg(float ax, float ay, float az, float bx, float by, float bz) {
        float lenA = length(ax, ay, az);
        float lenB = length(bx, by, bz);
        // This check avoids dividing by a zero or near-zero length in the dot product below.
        if (lenA < NORMAL_EPSILON || lenB < NORMAL_EPSILON) {
            return Float.NaN;
        }
        float dot = (ax * bx + ay * by + az * bz) / (lenA * lenB);
        // Rounding can push the normalized dot slightly past ±1, and acos of such a value is NaN,
        // so it is clamped. Equal normals (0,1,0) and (0,2,0) give dot 1 and an angle of 0
        // degrees. Opposite normals give dot -1 and 180 degrees.
        dot = Math.max(-1.0f, Math.min(1.0f, dot));
        return (float) Math.toDegrees(Math.acos(dot));
    }

    private static void appendValue(StringBuilder sb, int value) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(value);
    }

    private static void appendValue(StringBuilder sb, float value) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        // NaN and the infinities are written as fixed words. Other values use nine decimals under
        // Locale.ROOT, so the decimal mark is always '.' and never a comma that would split a CSV
        // field.
        if (Float.isNaN(value)) {
            sb.append("NaN");
        } else if (Float.isInfinite(value)) {
            sb.append(value > 0.0f ? "Inf" : "-Inf");
        } else {
            sb.append(String.format(Locale.ROOT, "%.9f", value));
        }
    }

    /**
     * Keeps a running sum, count and maximum with its vertex index for each of the three stage
     * pairs. The final values are computed only once finish is called.
     */
    private static final class Summary {
        private float restToMorphSum;
        private int restToMorphCount;
        /**
         * The maximum starts at negative infinity so the first valid angle always replaces it. An
         * index of -1 marks that no valid angle has been seen yet.
         */
        private float restToMorphMaxDeg = Float.NEGATIVE_INFINITY;
        private int restToMorphMaxIndex = -1;

        private float morphToSkinSum;
        private int morphToSkinCount;
        private float morphToSkinMaxDeg = Float.NEGATIVE_INFINITY;
        private int morphToSkinMaxIndex = -1;

        private float restToSkinSum;
        private int restToSkinCount;
        private float restToSkinMaxDeg = Float.NEGATIVE_INFINITY;
        private int restToSkinMaxIndex = -1;

        private float restToMorphAvgDeg;
        private float morphToSkinAvgDeg;
        private float restToSkinAvgDeg;

        private void accumulateRestToMorph(int index, float degrees) {
            // NaN angles are skipped, so the count and average cover only vertices with two usable
            // normals. The strict comparison keeps the earliest index when angles tie.
            if (Float.isNaN(degrees)) {
                return;
            }
            restToMorphSum += degrees;
            restToMorphCount++;
            if (degrees > restToMorphMaxDeg) {
                restToMorphMaxDeg = degrees;
                restToMorphMaxIndex = index;
            }
        }

        private void accumulateMorphToSkin(int index, float degrees) {
            if (Float.isNaN(degrees)) {
                return;
            }
            morphToSkinSum += degrees;
            morphToSkinCount++;
            if (degrees > morphToSkinMaxDeg) {
                morphToSkinMaxDeg = degrees;
                morphToSkinMaxIndex = index;
            }
        }

        private void accumulateRestToSkin(int index, float degrees) {
            if (Float.isNaN(degrees)) {
                return;
            }
            restToSkinSum += degrees;
            restToSkinCount++;
            if (degrees > restToSkinMaxDeg) {
                restToSkinMaxDeg = degrees;
                restToSkinMaxIndex = index;
            }
        }

        private void finish() {
            // For example, three valid angles summing to 30 give an average of 10. With no valid
            // angles, both the average and the maximum become NaN, and the index stays -1.
            restToMorphAvgDeg = restToMorphCount > 0 ? restToMorphSum / restToMorphCount : Float.NaN;
            morphToSkinAvgDeg = morphToSkinCount > 0 ? morphToSkinSum / morphToSkinCount : Float.NaN;
            restToSkinAvgDeg = restToSkinCount > 0 ? restToSkinSum / restToSkinCount : Float.NaN;
            if (restToMorphMaxIndex < 0) {
                restToMorphMaxDeg = Float.NaN;
            }
            if (morphToSkinMaxIndex < 0) {
                morphToSkinMaxDeg = Float.NaN;
            }
            if (restToSkinMaxIndex < 0) {
                restToSkinMaxDeg = Float.NaN;
            }
        }
    }
}
