/*
 * Pulls skinned vertex positions, skin matrices and per-vertex bone indices and weights out of
 * native memory through DataFlowBridge into direct, native-order buffers, then scans them for
 * non-finite, zero, huge or far-from-origin values and prints or returns what it finds. diagnose
 * runs the full pass in order: vertex bounds and counts, then per-bone matrix checks, then a
 * detail dump for exploded vertices that reuses the matrix buffer filled in the second stage.
 * quickSummary repeats the vertex scan as one formatted string, and compareSkinMatrices diffs two
 * matrix snapshots element by element. No state is kept between calls; each call allocates its own
 * buffers.
 */
package com.zalbetro.ngengine.debug;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex capture/diagnostic utility for debugging rendering issues.
 *
 * Captures skinned vertex positions via JNI and reports statistics
 * to identify broken vertices (NaN, infinite, zero, exploded positions).
 */
public final class VertexCaptureUtil {

    /**
     * A finite vertex counts as exploded only when its distance from the origin is strictly above
     * this value; for example, (40, 30, 0) has length exactly 50 and is not counted.
     */
    private static final float EXPLODE_THRESHOLD = 50.0f;
    /**
     * Caps how many exploded vertex indices diagnose stores and dumps; the exploded count itself
     * keeps growing past this cap.
     */
    private static final int MAX_REPORT = 20;

    private VertexCaptureUtil() {}

    /**
     * Capture skinned vertex data via JNI, compute AABB, detect exploded vertices,
     * and dump per-vertex bone indices/weights for the worst offenders.
     *
     * @param pmx        native PMX handle
     * @param bones      native Bones handle
     * @param verts      native Verts handle
     * @param boneCount  number of bones
     * @param vertexCount number of vertices
     */
    public static void diagnose(long pmx, long bones, long verts, int boneCount, int vertexCount) {
        System.out.println("=== VertexCaptureUtil: Skinning Diagnostics ===");
        System.out.println("Bones: " + boneCount + ", Vertices: " + vertexCount);

        // Copy skinned vertices (pos only: 3 floats, stride=8 floats)
        int stride = 8;
        // Sized as 8 floats of 4 bytes per vertex. The FloatBuffer view inherits this byte order,
        // so reads match floats laid out in the platform's order. Only floats 0 to 2 of each
        // record are read; for example, vertex 3's position sits at float indices 24, 25 and 26.
        ByteBuffer vertBuf = ByteBuffer.allocateDirect(vertexCount * stride * 4)
                .order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopyInterleavedVertsToBuffer(pmx, verts, vertBuf, vertexCount);
        FloatBuffer vfb = vertBuf.asFloatBuffer();

        // Compute AABB and detect exploded vertices
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // Max starts at -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest
        // positive float. If no vertex is finite, or vertexCount is zero, these starting values
        // are printed unchanged as the AABB.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        int nanCount = 0, infCount = 0, explodedCount = 0, zeroCount = 0;
        int[] explodedIndices = new int[MAX_REPORT];

        for (int i = 0; i < vertexCount; i++) {
            float px = vfb.get(i * stride);
            float py = vfb.get(i * stride + 1);
            float pz = vfb.get(i * stride + 2);

            // NaN and infinite vertices are counted and skipped before the min/max update so they
            // cannot distort the AABB. A vertex with both a NaN and an infinite component counts
            // only as NaN.
            if (Float.isNaN(px) || Float.isNaN(py) || Float.isNaN(pz)) {
                nanCount++;
                continue;
            }
            if (Float.isInfinite(px) || Float.isInfinite(py) || Float.isInfinite(pz)) {
                infCount++;
                continue;
            }

            minX = Math.min(minX, px); maxX = Math.max(maxX, px);
            minY = Math.min(minY, py); maxY = Math.max(maxY, py);
            minZ = Math.min(minZ, pz); maxZ = Math.max(maxZ, pz);

            // Zero vertices still enter the AABB. A zero vertex has distance 0, so it can never
            // also count as exploded.
            if (px == 0.0f && py == 0.0f && pz == 0.0f) {
                zeroCount++;
            }
            float dist = (float) Math.sqrt(px * px + py * py + pz * pz);
            if (dist > EXPLODE_THRESHOLD) {
                // The guard keeps writes inside the fixed array, while explodedCount still records
                // the full total.
                if (explodedCount < MAX_REPORT) explodedIndices[explodedCount] = i;
                explodedCount++;
            }
        }

        System.out.println("\n--- Skinned Vertex AABB ---");
        System.out.printf("  Min: (%.4f, %.4f, %.4f)%n", minX, minY, minZ);
        System.out.printf("  Max: (%.4f, %.4f, %.4f)%n", maxX, maxY, maxZ);
        System.out.println("  NaN: " + nanCount + ", Inf: " + infCount
                + ", Zero: " + zeroCount + ", Exploded(>" + EXPLODE_THRESHOLD + "): " + explodedCount);

        // Check skin matrices
        ByteBuffer matBuf = ByteBuffer.allocateDirect(boneCount * 16 * 4)
                .order(ByteOrder.nativeOrder());
        // Each bone contributes a 4x4 float matrix, which is 16 floats or 64 bytes, at float
        // offset b * 16.
        DataFlowBridge.dfCopySkinMatricesToBuffer(bones, matBuf, boneCount);
        FloatBuffer mfb = matBuf.asFloatBuffer();
        int badMatCount = 0;

        System.out.println("\n--- Skin Matrix Diagnostics ---");
        for (int b = 0; b < boneCount; b++) {
            int off = b * 16;
            boolean hasNaN = false;
            boolean hasInf = false;
            // isZero stays true only if every element equals zero. A NaN element fails both
            // comparisons below, so it leaves maxVal unchanged. An infinite element sets both
            // maxVal and isHuge.
            boolean isZero = true;
            boolean isHuge = false;
            float maxVal = 0;

            for (int j = 0; j < 16; j++) {
                float v = mfb.get(off + j);
                if (Float.isNaN(v)) hasNaN = true;
                if (Float.isInfinite(v)) hasInf = true;
                if (v != 0.0f) isZero = false;
                float av = Math.abs(v);
                if (av > maxVal) maxVal = av;
                if (av > 1000.0f) isHuge = true;
            }

            if (hasNaN || hasInf || isZero || isHuge) {
                badMatCount++;
                // Only the first 30 bad bones are printed, but badMatCount keeps counting for the
                // total line.
                if (badMatCount <= 30) {
                    String boneName = DataFlowBridge.dfPmxGetBoneName(pmx, b);
                    System.out.printf("  Bone %3d [%-20s]: NaN=%b Inf=%b Zero=%b Huge=%b maxVal=%.2f%n",
                            b, boneName, hasNaN, hasInf, isZero, isHuge, maxVal);
                    // Print matrix rows
                    System.out.print("    [");
                    for (int r = 0; r < 4; r++) {
                        if (r > 0) System.out.print("     ");
                        for (int c = 0; c < 4; c++) {
                            // Reads off + c*4 + r, so printed row r gathers the r-th float of each
                            // consecutive group of four. Row 0 shows floats 0, 4, 8 and 12, which
                            // is the transpose of storage order.
                            System.out.printf("%10.4f", mfb.get(off + c * 4 + r));
                        }
                        System.out.println(r < 3 ? "" : " ]");
                    }
                }
            }
        }
        System.out.println("  Total bad bones: " + badMatCount + " / " + boneCount);

        // Dump per-vertex bone data for exploded vertices
        if (explodedCount > 0) {
            System.out.println("\n--- Exploded Vertex Details (first " + Math.min(explodedCount, MAX_REPORT) + ") ---");

            // Four 4-byte bone indices per vertex, read below with absolute byte offsets. For
            // vertex vi they sit at bytes vi*16, vi*16+4, vi*16+8 and vi*16+12; vi = 5 reads bytes
            // 80, 84, 88 and 92.
            ByteBuffer biBuf = ByteBuffer.allocateDirect(vertexCount * 4 * 4)
                    .order(ByteOrder.nativeOrder());
            DataFlowBridge.dfCopyBoneIndicesToBuffer(pmx, biBuf, vertexCount);

            ByteBuffer bwBuf = ByteBuffer.allocateDirect(vertexCount * 4 * 4)
                    .order(ByteOrder.nativeOrder());
            DataFlowBridge.dfCopyBoneWeightsToBuffer(pmx, bwBuf, vertexCount);

            // Only the first MAX_REPORT indices were stored, so the loop cannot go past that count
            // even when more vertices exploded.
            for (int e = 0; e < Math.min(explodedCount, MAX_REPORT); e++) {
                int vi = explodedIndices[e];
                float px = vfb.get(vi * stride);
                float py = vfb.get(vi * stride + 1);
                float pz = vfb.get(vi * stride + 2);
                System.out.printf("  Vert %d: pos=(%.4f, %.4f, %.4f)%n", vi, px, py, pz);

                int bi0 = biBuf.getInt(vi * 16);
                int bi1 = biBuf.getInt(vi * 16 + 4);
                int bi2 = biBuf.getInt(vi * 16 + 8);
                int bi3 = biBuf.getInt(vi * 16 + 12);
                float bw0 = bwBuf.getFloat(vi * 16);
                float bw1 = bwBuf.getFloat(vi * 16 + 4);
                float bw2 = bwBuf.getFloat(vi * 16 + 8);
                float bw3 = bwBuf.getFloat(vi * 16 + 12);

                int[] bis = {bi0, bi1, bi2, bi3};
                float[] bws = {bw0, bw1, bw2, bw3};
                for (int j = 0; j < 4; j++) {
                    // Slots with weight at or below 0.001 are skipped. The index range check keeps
                    // both the name lookup and the matrix read in mfb within [0, boneCount).
                    if (bws[j] > 0.001f && bis[j] >= 0 && bis[j] < boneCount) {
                        String name = DataFlowBridge.dfPmxGetBoneName(pmx, bis[j]);
                        System.out.printf("    bone[%d]=%d [%-20s] w=%.4f%n", j, bis[j], name, bws[j]);
                        // Print this bone's skin matrix
                        int off = bis[j] * 16;
                        // Unlike the transposed table above, this prints the 16 floats in storage
                        // order, with one group of four consecutive floats between each pair of
                        // bars.
                        System.out.printf("      skin=[%.3f %.3f %.3f %.3f | %.3f %.3f %.3f %.3f | %.3f %.3f %.3f %.3f | %.3f %.3f %.3f %.3f]%n",
                                mfb.get(off), mfb.get(off+1), mfb.get(off+2), mfb.get(off+3),
                                mfb.get(off+4), mfb.get(off+5), mfb.get(off+6), mfb.get(off+7),
                                mfb.get(off+8), mfb.get(off+9), mfb.get(off+10), mfb.get(off+11),
                                mfb.get(off+12), mfb.get(off+13), mfb.get(off+14), mfb.get(off+15));
                    }
                }
            }
        }

        System.out.println("=== End Diagnostics ===\n");
    }

    /**
     * Quick 1-line summary of vertex positions.
     */
    public static String quickSummary(long pmx, long verts, int vertexCount) {
        // Uses the same 8-float vertex layout as diagnose. Infinities are not filtered here: an
        // infinite component enters the AABB, and its distance is infinite, so the vertex counts
        // as exploded.
        int stride = 8;
        ByteBuffer vertBuf = ByteBuffer.allocateDirect(vertexCount * stride * 4)
                .order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopyInterleavedVertsToBuffer(pmx, verts, vertBuf, vertexCount);
        FloatBuffer vfb = vertBuf.asFloatBuffer();

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        int exploded = 0, nan = 0;

        for (int i = 0; i < vertexCount; i++) {
            float px = vfb.get(i * stride);
            float py = vfb.get(i * stride + 1);
            float pz = vfb.get(i * stride + 2);

            // NaN vertices are counted and kept out of both the AABB and the exploded count.
            if (Float.isNaN(px) || Float.isNaN(py) || Float.isNaN(pz)) { nan++; continue; }

            minX = Math.min(minX, px); maxX = Math.max(maxX, px);
            minY = Math.min(minY, py); maxY = Math.max(maxY, py);
            minZ = Math.min(minZ, pz); maxZ = Math.max(maxZ, pz);

            float dist = (float) Math.sqrt(px * px + py * py + pz * pz);
            if (dist > EXPLODE_THRESHOLD) exploded++;
        }

        // With no non-NaN vertices, the AABB shows the starting MAX_VALUE sentinels.
        return String.format("AABB[(%.1f,%.1f,%.1f)-(%.1f,%.1f,%.1f)] exploded=%d nan=%d",
                minX, minY, minZ, maxX, maxY, maxZ, exploded, nan);
    }

    /**
     * Compare skin matrices between two snapshots.
     * Prints the first five mismatching bones and returns the number of mismatches.
     */
    public static int compareSkinMatrices(long bonesA, long bonesB, int boneCount) {
        // Both snapshots are copied into buffers of the same size with the same 16-floats-per-bone
        // layout, so matching float offsets compare the same matrix element.
        ByteBuffer bufA = ByteBuffer.allocateDirect(boneCount * 16 * 4)
                .order(ByteOrder.nativeOrder());
        ByteBuffer bufB = ByteBuffer.allocateDirect(boneCount * 16 * 4)
                .order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopySkinMatricesToBuffer(bonesA, bufA, boneCount);
        DataFlowBridge.dfCopySkinMatricesToBuffer(bonesB, bufB, boneCount);
        FloatBuffer fa = bufA.asFloatBuffer();
        FloatBuffer fb = bufB.asFloatBuffer();

        int mismatched = 0;
        for (int b = 0; b < boneCount; b++) {
            boolean match = true;
            for (int j = 0; j < 16; j++) {
                float va = fa.get(b * 16 + j);
                float vb = fb.get(b * 16 + j);
                // Uses an absolute tolerance of 1e-6 per element, and the first element over it
                // ends the inner loop for that bone. A NaN on either side makes the comparison
                // false, so it does not mark a mismatch.
                if (Math.abs(va - vb) > 1e-6f) {
                    match = false;
                    break;
                }
            }
            if (!match) {
                mismatched++;
                // Only the first five mismatching bones are printed, but the returned value counts
                // every mismatch.
                if (mismatched <= 5) {
                    System.out.printf("[compareSkinMatrices] Bone %d mismatch:%n", b);
                    System.out.print("  A: ");
                    for (int j = 0; j < 16; j++) System.out.printf("%.4f ", fa.get(b*16+j));
                    System.out.println();
                    System.out.print("  B: ");
                    for (int j = 0; j < 16; j++) System.out.printf("%.4f ", fb.get(b*16+j));
                    System.out.println();
                }
            }
        }
        System.out.println("[compareSkinMatrices] " + mismatched + " / " + boneCount + " bones mismatched");
        return mismatched;
    }
}
