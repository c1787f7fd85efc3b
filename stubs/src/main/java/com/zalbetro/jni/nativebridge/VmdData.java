package com.zalbetro.jni.nativebridge;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;

/**
 * Part of the DataFlowBridge stand-in (native DataFlow engine): a VMD reader (bone, morph and camera
 * key frames) and key-frame sampling with the VMD Bezier curves. Frames are at 30 fps.
 */
final class VmdData {
    static final Charset SJIS = Charset.forName("Shift_JIS");

    /** Keys of one track sorted by frame; values has stride floats per key, curves the curve bytes per key. */
    static final class Track {
        int[] frames;
        float[] values;
        byte[] curves;
    }

    final Map<String, Track> bones = new HashMap<>();
    final Map<String, Track> morphs = new HashMap<>();
    Track camera;
    int lastFrame;

    static VmdData read(String path) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Path.of(path))).order(ByteOrder.LITTLE_ENDIAN);
        byte[] header = new byte[30];
        b.get(header);
        String h = new String(header, SJIS);
        if (!h.startsWith("Vocaloid Motion Data")) throw new IOException("not a VMD file");
        b.position(b.position() + (h.contains("0002") ? 20 : 10));
        VmdData d = new VmdData();
        Map<String, List<float[]>> bk = new HashMap<>(), mk = new HashMap<>();
        List<float[]> ck = new ArrayList<>();
        try {
            for (int n = b.getInt(), i = 0; i < n; i++) {
                String name = name(b);
                float[] k = new float[1 + 7 + 64];
                k[0] = b.getInt();
                for (int c = 1; c < 8; c++) k[c] = b.getFloat();
                for (int c = 8; c < 72; c++) k[c] = b.get();
                bk.computeIfAbsent(name, x -> new ArrayList<>()).add(k);
            }
            for (int n = b.getInt(), i = 0; i < n; i++) {
                String name = name(b);
                mk.computeIfAbsent(name, x -> new ArrayList<>()).add(new float[] {b.getInt(), b.getFloat()});
            }
            for (int n = b.getInt(), i = 0; i < n; i++) {
                // frame, then centre xyz, rotation xyz, distance, fov, perspective (0 = on), curves X,Y,Z,R,L,V
                float[] k = new float[1 + 9 + 24];
                k[0] = b.getInt();
                k[7] = b.getFloat();
                for (int c = 1; c < 7; c++) k[c] = b.getFloat();
                for (int c = 10; c < 34; c++) k[c] = b.get();
                k[8] = (float) Math.toRadians(b.getInt());
                k[9] = b.get() == 0 ? 1f : 0f;
                ck.add(k);
            }
        } catch (BufferUnderflowException e) {
            // older files end after the bone or morph section
        }
        bk.forEach((name, keys) -> d.bones.put(name, d.track(keys, 7, 64)));
        mk.forEach((name, keys) -> d.morphs.put(name, d.track(keys, 1, 0)));
        if (!ck.isEmpty()) d.camera = d.track(ck, 9, 24);
        return d;
    }

    private static String name(ByteBuffer b) {
        byte[] s = new byte[15];
        b.get(s);
        int len = 0;
        while (len < s.length && s[len] != 0) len++;
        return new String(s, 0, len, SJIS);
    }

    private Track track(List<float[]> keys, int stride, int curveBytes) {
        keys.sort(Comparator.comparingDouble(k -> k[0]));
        Track t = new Track();
        int n = keys.size();
        t.frames = new int[n];
        t.values = new float[n * stride];
        t.curves = new byte[n * curveBytes];
        for (int i = 0; i < n; i++) {
            float[] k = keys.get(i);
            t.frames[i] = (int) k[0];
            System.arraycopy(k, 1, t.values, i * stride, stride);
            for (int c = 0; c < curveBytes; c++) t.curves[i * curveBytes + c] = (byte) k[1 + stride + c];
            lastFrame = Math.max(lastFrame, t.frames[i]);
        }
        return t;
    }

    /** Index of the last key at or before frame, or -1 when frame is before the first key. */
    static int keyAt(Track t, float frame) {
        int lo = 0, hi = t.frames.length - 1, at = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (t.frames[mid] <= frame) { at = mid; lo = mid + 1; } else hi = mid - 1;
        }
        return at;
    }

    /**
     * Bone sample into pos (xyz) and rot (xyzw): each position axis and the rotation follow the curve
     * stored on the later key (bytes x1 at c, y1 at 4+c, x2 at 8+c, y2 at 12+c for channel c).
     */
    static void sampleBone(Track t, float frame, float[] pos, float[] rot) {
        int k = keyAt(t, frame);
        if (k < 0) k = 0;
        int n = k + 1 < t.frames.length && frame > t.frames[k] ? k + 1 : k;
        float u = n == k ? 0f : (frame - t.frames[k]) / (t.frames[n] - t.frames[k]);
        for (int c = 0; c < 3; c++) {
            float s = curve(t.curves, n * 64, c, 4, 8, 12, u);
            pos[c] = t.values[k * 7 + c] + (t.values[n * 7 + c] - t.values[k * 7 + c]) * s;
        }
        slerp(t.values, k * 7 + 3, n * 7 + 3, curve(t.curves, n * 64, 3, 4, 8, 12, u), rot);
    }

    /** Camera sample into out[9]: centre, rotation, distance, fov, perspective (curves X,Y,Z,R,L,V, bytes x1,x2,y1,y2). */
    static void sampleCamera(Track t, float frame, float[] out) {
        int k = Math.max(0, keyAt(t, frame));
        int n = k + 1 < t.frames.length && frame > t.frames[k] ? k + 1 : k;
        float u = n == k ? 0f : (frame - t.frames[k]) / (t.frames[n] - t.frames[k]);
        int[] channel = {0, 1, 2, 3, 3, 3, 4, 5};
        for (int c = 0; c < 8; c++) {
            int ch = channel[c];
            float s = curve(t.curves, n * 24 + ch * 4, 0, 2, 1, 3, u);
            out[c] = t.values[k * 9 + c] + (t.values[n * 9 + c] - t.values[k * 9 + c]) * s;
        }
        out[8] = t.values[k * 9 + 8];
    }

    /** Linear sample of a one-value track (morph weights). */
    static float sampleLinear(Track t, float frame) {
        int k = Math.max(0, keyAt(t, frame));
        if (k + 1 >= t.frames.length || frame <= t.frames[k]) return t.values[k];
        float u = (frame - t.frames[k]) / (t.frames[k + 1] - t.frames[k]);
        return t.values[k] + (t.values[k + 1] - t.values[k]) * u;
    }

    /** Bezier curve through (0,0), (x1,y1), (x2,y2), (1,1) with control bytes 0..127: y at x = u. */
    private static float curve(byte[] c, int base, int ch, int y1At, int x2At, int y2At, float u) {
        if (c.length == 0 || u <= 0f || u >= 1f) return u;
        float x1 = c[base + ch] / 127f, y1 = c[base + ch + y1At] / 127f;
        float x2 = c[base + ch + x2At] / 127f, y2 = c[base + ch + y2At] / 127f;
        float lo = 0f, hi = 1f, s = u;
        for (int i = 0; i < 24; i++) {
            s = (lo + hi) * 0.5f;
            if (bezier(x1, x2, s) < u) lo = s; else hi = s;
        }
        return bezier(y1, y2, s);
    }

    private static float bezier(float p1, float p2, float s) {
        float r = 1f - s;
        return 3f * r * r * s * p1 + 3f * r * s * s * p2 + s * s * s;
    }

    private static void slerp(float[] v, int a, int b, float s, float[] out) {
        Quaternionf qa = new Quaternionf(v[a], v[a + 1], v[a + 2], v[a + 3]);
        qa.slerp(new Quaternionf(v[b], v[b + 1], v[b + 2], v[b + 3]), s).normalize();
        out[0] = qa.x; out[1] = qa.y; out[2] = qa.z; out[3] = qa.w;
    }
}
