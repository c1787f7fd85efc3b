package com.zalbetro.jni.nativebridge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Part of the DataFlowBridge stand-in (native DataFlow engine): the motion-matching database.
 *
 * MMDB3 file layout, little-endian (the header and the two tables after it are what Mmdb3Handle reads):
 * <pre>
 *   0  char[4] magic "MMD3"
 *   4  int32   version (1)
 *   8  int32   nframes                      dfMmdb3GetInfo[0]
 *  12  int32   nbones                       dfMmdb3GetInfo[1]
 *  16  int32   nfeatures (54)               dfMmdb3GetInfo[2]
 *  20  int32   nranges (clips)              dfMmdb3GetInfo[3]
 *  24  float   legHeight (metres)           dfMmdb3GetLegHeight
 *  28  float   fps                          dfMmdb3GetFps
 *  32  16 bytes reserved (0)
 *  48  nranges x (int32 start, int32 stop)  global frames [start, stop) of each clip
 *      nbones  x int32 parent               -1 for the root
 *      nframes x nbones x (float px,py,pz, qx,qy,qz,qw)   local bone positions and rotations
 *      nframes x nfeatures x float          raw features (layout of Mm3FeatureSchemaNode)
 * </pre>
 * Features are normalised with the per-feature mean (offset) and standard deviation (scale, 1 where
 * a feature does not vary) over all frames.
 */
final class Mmdb3Data {
    int nframes, nbones, nfeatures, nranges;
    float legHeight, fps;
    int[] starts, stops, parents;
    float[] bonePos, boneRot, features, offset, scale;

    static Mmdb3Data read(String path) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Path.of(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 48 || b.getInt() != 0x3344_4D4D) throw new IOException("not an MMDB3 file");
        b.getInt();
        Mmdb3Data d = new Mmdb3Data();
        d.nframes = b.getInt(); d.nbones = b.getInt(); d.nfeatures = b.getInt(); d.nranges = b.getInt();
        d.legHeight = b.getFloat(); d.fps = b.getFloat();
        b.position(48);
        d.starts = new int[d.nranges]; d.stops = new int[d.nranges]; d.parents = new int[d.nbones];
        for (int i = 0; i < d.nranges; i++) { d.starts[i] = b.getInt(); d.stops[i] = b.getInt(); }
        for (int i = 0; i < d.nbones; i++) d.parents[i] = b.getInt();
        d.bonePos = new float[d.nframes * d.nbones * 3];
        d.boneRot = new float[d.nframes * d.nbones * 4];
        for (int f = 0; f < d.nframes * d.nbones; f++) {
            for (int c = 0; c < 3; c++) d.bonePos[f * 3 + c] = b.getFloat();
            for (int c = 0; c < 4; c++) d.boneRot[f * 4 + c] = b.getFloat();
        }
        d.features = new float[d.nframes * d.nfeatures];
        b.asFloatBuffer().get(d.features);
        d.offset = new float[d.nfeatures];
        d.scale = new float[d.nfeatures];
        for (int j = 0; j < d.nfeatures; j++) {
            double sum = 0, sq = 0;
            for (int f = 0; f < d.nframes; f++) sum += d.features[f * d.nfeatures + j];
            double mean = sum / Math.max(1, d.nframes);
            for (int f = 0; f < d.nframes; f++) { double e = d.features[f * d.nfeatures + j] - mean; sq += e * e; }
            double sd = Math.sqrt(sq / Math.max(1, d.nframes));
            d.offset[j] = (float) mean;
            d.scale[j] = sd < 1e-6 ? 1f : (float) sd;
        }
        return d;
    }

    float norm(int frame, int j) {
        return (features[frame * nfeatures + j] - offset[j]) / scale[j];
    }

    int rangeOf(int frame) {
        for (int i = 0; i < nranges; i++) if (frame >= starts[i] && frame < stops[i]) return i;
        return -1;
    }

    /**
     * Nearest neighbour of the normalised query: cost sum (w*d)^2 over the features, plus the transition
     * cost for any frame other than current. Candidates are the frames of the clips whose bit is set in
     * mask (bit i = clip i; -1 = all) that still have a next frame in their clip. Returns -1 when none.
     */
    int search(float[] query, float[] weights, int mask, int current, float transitionCost) {
        int best = -1;
        float bestCost = Float.MAX_VALUE;
        for (int r = 0; r < nranges; r++) {
            if (mask != -1 && (r >= 32 || (mask & (1 << r)) == 0)) continue;
            for (int f = starts[r]; f < stops[r] - 1; f++) {
                float cost = f == current ? 0f : transitionCost;
                for (int j = 0; j < nfeatures && cost < bestCost; j++) {
                    float d = (query[j] - norm(f, j)) * (weights != null ? weights[j] : 1f);
                    cost += d * d;
                }
                if (cost < bestCost) { bestCost = cost; best = f; }
            }
        }
        return best;
    }
}
