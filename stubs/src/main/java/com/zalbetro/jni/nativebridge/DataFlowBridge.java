/*
 * Keeps every created object in one static ConcurrentHashMap under keys drawn from an AtomicLong
 * that starts at 1, so no valid handle is 0. get returns null when a key is absent or holds
 * another type, and most calls then return 0, null or -1, or do nothing, instead of throwing.
 * Buffers made from a PMX handle hold the PmxData itself, so they keep working after dfPmxDestroy
 * removes that handle. The snapshot recorder is one static list shared by all callers, changed
 * only through synchronized static methods.
 */
package com.zalbetro.jni.nativebridge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for the native DataFlow engine's JNI bridge (df_java_bridge and the C++ dataflow_engine), written
 * in Java from the project's callers; no native library. Handles are keys of a Java table (0 = none or failure).
 * Real work: bone, humanoid, morph and vertex buffers; PMX and VMD reading (PmxData, VmdData); key-frame
 * evaluation; world transforms along the parent chain, skin matrices, CPU linear-blend skinning, vertex and bone
 * morphs; humanoid roles from the standard MMD bone names; MMDB3 motion matching (Mmdb3Data, layout there).
 * Plain, with no simulation: physics, ragdoll, PD control, IK, grants (inherit), terrain adaptation - poses pass
 * through unchanged and diagnostics are zero; GPU skinning is unavailable; the v1 .mmpak database is not read.
 * Physics snapshots keep what was captured and write it on export.
 */
public final class DataFlowBridge {
    private DataFlowBridge() {}

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final int ROLES = 56;

    private static long put(Object o) {
        long h = NEXT.getAndIncrement();
        HANDLES.put(h, o);
        return h;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object o = HANDLES.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    private static PmxData pmx(long handle) {
        return get(handle, PmxData.class);
    }

    private static final class Bones {
        final PmxData pmx;
        final int n;
        final float[] pos, rot, scale;
        final Matrix4f[] world, skin;

        Bones(PmxData pmx) {
            this.pmx = pmx;
            n = pmx.boneNames.length;
            pos = new float[n * 3]; rot = new float[n * 4]; scale = new float[n * 3];
            world = new Matrix4f[n]; skin = new Matrix4f[n];
            for (int i = 0; i < n; i++) {
                world[i] = new Matrix4f().translation(pmx.boneRest[i * 3], pmx.boneRest[i * 3 + 1], pmx.boneRest[i * 3 + 2]);
                skin[i] = new Matrix4f();
            }
            reset();
        }

        Bones(Bones src) {
            pmx = src.pmx; n = src.n;
            pos = src.pos.clone(); rot = src.rot.clone(); scale = src.scale.clone();
            world = new Matrix4f[n]; skin = new Matrix4f[n];
            for (int i = 0; i < n; i++) { world[i] = new Matrix4f(src.world[i]); skin[i] = new Matrix4f(src.skin[i]); }
        }

        void reset() {
            Arrays.fill(pos, 0f);
            Arrays.fill(scale, 1f);
            for (int i = 0; i < n; i++) { rot[i * 4] = rot[i * 4 + 1] = rot[i * 4 + 2] = 0f; rot[i * 4 + 3] = 1f; }
        }

        Quaternionf localRot(int i) {
            return new Quaternionf(rot[i * 4], rot[i * 4 + 1], rot[i * 4 + 2], rot[i * 4 + 3]);
        }

        /** World = parent world x translate(rest - parent rest + local position) x rotate x scale. */
        void computeWorld() {
            float[] r = pmx.boneRest;
            for (int i : pmx.order) {
                int p = pmx.boneParent[i];
                boolean hasParent = p >= 0 && p < n;
                float px = hasParent ? r[p * 3] : 0f, py = hasParent ? r[p * 3 + 1] : 0f, pz = hasParent ? r[p * 3 + 2] : 0f;
                Matrix4f local = new Matrix4f()
                        .translation(r[i * 3] - px + pos[i * 3], r[i * 3 + 1] - py + pos[i * 3 + 1], r[i * 3 + 2] - pz + pos[i * 3 + 2])
                        .rotate(localRot(i))
                        .scale(scale[i * 3], scale[i * 3 + 1], scale[i * 3 + 2]);
                if (hasParent) world[p].mul(local, world[i]); else world[i].set(local);
            }
        }

        Quaternionf worldRot(int i) {
            return world[i].getNormalizedRotation(new Quaternionf());
        }
    }

    private static final class Morphs {
        final float[] w;

        Morphs(float[] w) {
            this.w = w;
        }
    }

    private static final class Verts {
        final PmxData pmx;
        final float[] mPos, mNrm, sPos, sNrm;

        Verts(PmxData pmx) {
            this.pmx = pmx;
            mPos = pmx.vPos.clone(); mNrm = pmx.vNormal.clone();
            sPos = pmx.vPos.clone(); sNrm = pmx.vNormal.clone();
        }
    }

    private static final class Humanoid {
        final PmxData pmx;
        int[] map = new int[ROLES];
        float[] rot = new float[ROLES * 4], tpose = new float[ROLES * 4], pos = new float[ROLES * 3];
        int[] active = new int[ROLES], valid = new int[ROLES];

        Humanoid(PmxData pmx) {
            this.pmx = pmx;
            Arrays.fill(map, -1);
            for (int r = 0; r < ROLES; r++) rot[r * 4 + 3] = tpose[r * 4 + 3] = 1f;
        }

        Humanoid copy() {
            Humanoid h = new Humanoid(pmx);
            h.map = map.clone(); h.rot = rot.clone(); h.tpose = tpose.clone(); h.pos = pos.clone();
            h.active = active.clone(); h.valid = valid.clone();
            return h;
        }

        int bone(int role, int boneCount) {
            int b = role < map.length ? map[role] : -1;
            return b < boneCount ? b : -1;
        }
    }

    private static final class Motion {
        final VmdData vmd;
        final VmdData.Track[] boneTracks, morphTracks;
        float frame;
        boolean loop;

        Motion(PmxData pmx, VmdData vmd) {
            this.vmd = vmd;
            boneTracks = new VmdData.Track[pmx.boneNames.length];
            morphTracks = new VmdData.Track[pmx.morphNames.length];
            for (int i = 0; i < boneTracks.length; i++) boneTracks[i] = vmd.bones.get(pmx.boneNames[i]);
            for (int i = 0; i < morphTracks.length; i++) morphTracks[i] = vmd.morphs.get(pmx.morphNames[i]);
        }
    }

    private static final class Mm3 {
        final Mmdb3Data db;
        int frame;
        float halflife, transitionCost;

        Mm3(Mmdb3Data db) {
            this.db = db;
        }
    }

    /** Physics and ragdoll worlds: kept settings only, no simulation. */
    private static final class Plain {
        final float[] config;
        float[] world = new float[7];
        int boxes;

        Plain(float[] config) {
            this.config = config;
        }
    }

    private static int limit(int count, int n, float[] out, int stride) {
        return Math.max(0, Math.min(Math.min(count, n), out == null ? 0 : out.length / stride));
    }

    public static void load() {}

    public static long dfEngineCreate() { return put(new Object()); }
    public static void dfEngineDestroy(long engine) { HANDLES.remove(engine); }
    public static int dfEngineGetSimdLevel(long engine) { return 0; }

    // ---- bone buffers ----

    public static long dfBoneBufferCreate(long pmx) {
        PmxData p = pmx(pmx);
        return p == null ? 0 : put(new Bones(p));
    }
    public static long dfBoneBufferClone(long src) {
        Bones b = get(src, Bones.class);
        return b == null ? 0 : put(new Bones(b));
    }
    public static void dfBoneBufferDestroy(long bones) { HANDLES.remove(bones); }
    public static int dfBoneBufferCount(long bones) {
        Bones b = get(bones, Bones.class);
        return b == null ? 0 : b.n;
    }
    public static void dfBoneBufferCopyLocals(long dst, long src) {
        Bones d = get(dst, Bones.class), s = get(src, Bones.class);
        if (d == null || s == null || d.n != s.n) return;
        System.arraycopy(s.pos, 0, d.pos, 0, d.pos.length);
        System.arraycopy(s.rot, 0, d.rot, 0, d.rot.length);
        System.arraycopy(s.scale, 0, d.scale, 0, d.scale.length);
    }
    public static void dfBoneBufferCopyMatrices(long dst, long src) {
        Bones d = get(dst, Bones.class), s = get(src, Bones.class);
        if (d == null || s == null || d.n != s.n) return;
        for (int i = 0; i < d.n; i++) { d.world[i].set(s.world[i]); d.skin[i].set(s.skin[i]); }
    }
    public static void dfBoneBufferCopyLocalRotations(long bones, float[] out, int count) {
        Bones b = get(bones, Bones.class);
        if (b != null) System.arraycopy(b.rot, 0, out, 0, limit(count, b.n, out, 4) * 4);
    }
    public static void dfBoneBufferCopyLocalPositions(long bones, float[] out, int count) {
        Bones b = get(bones, Bones.class);
        if (b != null) System.arraycopy(b.pos, 0, out, 0, limit(count, b.n, out, 3) * 3);
    }
    public static void dfBoneBufferCopyLocalScales(long bones, float[] out, int count) {
        Bones b = get(bones, Bones.class);
        if (b != null) System.arraycopy(b.scale, 0, out, 0, limit(count, b.n, out, 3) * 3);
    }
    public static void dfBoneBufferCopyRestPositions(long bones, float[] out, int count) {
        Bones b = get(bones, Bones.class);
        if (b != null) System.arraycopy(b.pmx.boneRest, 0, out, 0, limit(count, b.n, out, 3) * 3);
    }
    public static void dfBoneBufferCopyWorldPositions(long bones, float[] out, int count) {
        Bones b = get(bones, Bones.class);
        if (b == null) return;
        for (int i = 0, n = limit(count, b.n, out, 3); i < n; i++) {
            out[i * 3] = b.world[i].m30(); out[i * 3 + 1] = b.world[i].m31(); out[i * 3 + 2] = b.world[i].m32();
        }
    }
    public static void dfBoneBufferSetLocalRotation(long bones, int boneIndex, float x, float y, float z, float w) {
        Bones b = get(bones, Bones.class);
        if (b == null || boneIndex < 0 || boneIndex >= b.n) return;
        b.rot[boneIndex * 4] = x; b.rot[boneIndex * 4 + 1] = y; b.rot[boneIndex * 4 + 2] = z; b.rot[boneIndex * 4 + 3] = w;
    }
    public static void dfBoneBufferSetLocalPosition(long bones, int boneIndex, float x, float y, float z) {
        Bones b = get(bones, Bones.class);
        if (b == null || boneIndex < 0 || boneIndex >= b.n) return;
        b.pos[boneIndex * 3] = x; b.pos[boneIndex * 3 + 1] = y; b.pos[boneIndex * 3 + 2] = z;
    }
    public static void dfBoneBufferSetLocalScale(long bones, int boneIndex, float sx, float sy, float sz) {
        Bones b = get(bones, Bones.class);
        if (b == null || boneIndex < 0 || boneIndex >= b.n) return;
        b.scale[boneIndex * 3] = sx; b.scale[boneIndex * 3 + 1] = sy; b.scale[boneIndex * 3 + 2] = sz;
    }
    public static void dfCopySkinMatricesToBuffer(long bones, ByteBuffer out, int boneCount) {
        Bones b = get(bones, Bones.class);
        if (b == null) return;
        for (int i = 0, n = Math.min(Math.min(boneCount, b.n), out.capacity() / 64); i < n; i++) b.skin[i].get(i * 64, out);
    }

    // ---- humanoid buffers ----

    public static long dfHumanoidBufferCreate(long pmx) {
        PmxData p = pmx(pmx);
        return p == null ? 0 : put(new Humanoid(p));
    }
    public static long dfHumanoidBufferClone(long src) {
        Humanoid h = get(src, Humanoid.class);
        return h == null ? 0 : put(h.copy());
    }
    public static void dfHumanoidBufferDestroy(long buf) { HANDLES.remove(buf); }
    public static void dfHumanoidBufferClearActive(long buf) {
        Humanoid h = get(buf, Humanoid.class);
        if (h != null) Arrays.fill(h.active, 0);
    }
    public static void dfHumanoidBufferGetRotations(long buf, float[] rot, float[] tposeRot, int[] active, int roleCount) {
        Humanoid h = get(buf, Humanoid.class);
        if (h == null) return;
        int n = Math.min(roleCount, ROLES);
        System.arraycopy(h.rot, 0, rot, 0, Math.min(n * 4, rot.length));
        System.arraycopy(h.tpose, 0, tposeRot, 0, Math.min(n * 4, tposeRot.length));
        System.arraycopy(h.active, 0, active, 0, Math.min(n, active.length));
    }
    public static void dfHumanoidBufferGetPositions(long buf, float[] pos, int[] valid, int roleCount) {
        Humanoid h = get(buf, Humanoid.class);
        if (h == null) return;
        int n = Math.min(roleCount, ROLES);
        System.arraycopy(h.pos, 0, pos, 0, Math.min(n * 3, pos.length));
        System.arraycopy(h.valid, 0, valid, 0, Math.min(n, valid.length));
    }
    public static void dfHumanoidBufferSetTransform(long buf, int role, float qx, float qy, float qz, float qw, float px, float py, float pz, int active) {
        Humanoid h = get(buf, Humanoid.class);
        if (h == null || role < 0 || role >= ROLES) return;
        h.rot[role * 4] = qx; h.rot[role * 4 + 1] = qy; h.rot[role * 4 + 2] = qz; h.rot[role * 4 + 3] = qw;
        h.pos[role * 3] = px; h.pos[role * 3 + 1] = py; h.pos[role * 3 + 2] = pz;
        h.active[role] = active;
    }

    // ---- morph and vertex buffers ----

    public static long dfMorphBufferCreate(long pmx) {
        PmxData p = pmx(pmx);
        return p == null ? 0 : put(new Morphs(new float[p.morphNames.length]));
    }
    public static long dfMorphBufferClone(long src) {
        Morphs m = get(src, Morphs.class);
        return m == null ? 0 : put(new Morphs(m.w.clone()));
    }
    public static void dfMorphBufferDestroy(long morphs) { HANDLES.remove(morphs); }
    public static float dfMorphBufferGetWeight(long morphs, int morphIndex) {
        Morphs m = get(morphs, Morphs.class);
        return m == null || morphIndex < 0 || morphIndex >= m.w.length ? 0f : m.w[morphIndex];
    }
    public static void dfMorphBufferSetWeight(long morphs, int morphIndex, float weight) {
        Morphs m = get(morphs, Morphs.class);
        if (m != null && morphIndex >= 0 && morphIndex < m.w.length) m.w[morphIndex] = weight;
    }
    public static void dfMorphBufferCopyWeights(long dst, long src) {
        Morphs d = get(dst, Morphs.class), s = get(src, Morphs.class);
        if (d != null && s != null) System.arraycopy(s.w, 0, d.w, 0, Math.min(d.w.length, s.w.length));
    }
    public static boolean dfMorphBufferHasNonZeroWeights(long morphs) {
        Morphs m = get(morphs, Morphs.class);
        if (m != null) for (float w : m.w) if (w != 0f) return true;
        return false;
    }
    public static boolean dfMorphBufferWeightsEqual(long a, long b) {
        Morphs x = get(a, Morphs.class), y = get(b, Morphs.class);
        return x != null && y != null && Arrays.equals(x.w, y.w);
    }
    public static long dfVertexBufferCreate(long pmx) {
        PmxData p = pmx(pmx);
        return p == null ? 0 : put(new Verts(p));
    }
    public static void dfVertexBufferDestroy(long verts) { HANDLES.remove(verts); }
    public static void dfCopyInterleavedVertsToBuffer(long pmx, long verts, ByteBuffer out, int vertexCount) {
        PmxData p = pmx(pmx);
        Verts v = get(verts, Verts.class);
        if (p != null && v != null) interleave(v.sPos, v.sNrm, p.vUv, out, Math.min(vertexCount, p.vertexCount));
    }
    public static void dfCopyMorphedSoAToBuffer(long verts, ByteBuffer out, int vertexCount) {
        Verts v = get(verts, Verts.class);
        if (v == null) return;
        int n = Math.min(vertexCount, v.pmx.vertexCount);
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                out.putFloat((c * vertexCount + i) * 4, v.mPos[i * 3 + c]);
                out.putFloat(((c + 3) * vertexCount + i) * 4, v.mNrm[i * 3 + c]);
            }
        }
    }

    private static void interleave(float[] pos, float[] nrm, float[] uv, ByteBuffer out, int n) {
        for (int i = 0; i < n; i++) {
            int at = i * 32;
            for (int c = 0; c < 3; c++) {
                out.putFloat(at + c * 4, pos[i * 3 + c]);
                out.putFloat(at + 12 + c * 4, nrm[i * 3 + c]);
            }
            out.putFloat(at + 24, uv[i * 2]);
            out.putFloat(at + 28, uv[i * 2 + 1]);
        }
    }

    // ---- PMX ----

    public static long dfPmxLoadFile(long engine, String path) {
        try {
            return put(PmxData.read(path));
        } catch (IOException | RuntimeException e) {
            System.err.println("[DataFlowBridge] PMX load failed: " + path + ": " + e);
            return 0;
        }
    }
    public static void dfPmxDestroy(long pmx) { HANDLES.remove(pmx); }
    public static int[] dfPmxGetInfo(long pmx) {
        PmxData p = pmx(pmx);
        return p == null ? null : new int[] {p.vertexCount, p.indices.length, p.boneNames.length, p.morphNames.length,
                p.matIndexCount.length, p.rbBone.length, p.jointA.length};
    }
    public static String dfPmxGetBoneName(long pmx, int boneIndex) {
        PmxData p = pmx(pmx);
        return p == null || boneIndex < 0 || boneIndex >= p.boneNames.length ? null : p.boneNames[boneIndex];
    }
    public static void dfPmxBoneParentIndices(long pmx, int[] out, int count) {
        PmxData p = pmx(pmx);
        if (p != null) System.arraycopy(p.boneParent, 0, out, 0, Math.max(0, Math.min(Math.min(count, out.length), p.boneParent.length)));
    }
    public static String dfPmxGetMorphName(long pmx, int morphIndex) {
        PmxData p = pmx(pmx);
        return p == null || morphIndex < 0 || morphIndex >= p.morphNames.length ? null : p.morphNames[morphIndex];
    }
    public static int dfPmxGetMorphPanel(long pmx, int morphIndex) {
        PmxData p = pmx(pmx);
        return p == null || morphIndex < 0 || morphIndex >= p.morphPanel.length ? 0 : p.morphPanel[morphIndex];
    }
    public static int dfPmxGetMorphType(long pmx, int morphIndex) {
        PmxData p = pmx(pmx);
        return p == null || morphIndex < 0 || morphIndex >= p.morphType.length ? 0 : p.morphType[morphIndex];
    }
    public static int dfPmxGetTextureCount(long pmx) {
        PmxData p = pmx(pmx);
        return p == null ? 0 : p.textures.length;
    }
    public static String dfPmxGetTexturePath(long pmx, int textureIndex) {
        PmxData p = pmx(pmx);
        return p == null || textureIndex < 0 || textureIndex >= p.textures.length ? null : p.textures[textureIndex];
    }
    /** [0] first index of the material, [1] its index count, [2] its texture index (-1 = none). */
    public static int[] dfPmxGetMaterialDrawInfo(long pmx, int materialIndex) {
        PmxData p = pmx(pmx);
        if (p == null || materialIndex < 0 || materialIndex >= p.matIndexCount.length) return null;
        int first = 0;
        for (int m = 0; m < materialIndex; m++) first += p.matIndexCount[m];
        return new int[] {first, p.matIndexCount[materialIndex], p.matTexture[materialIndex]};
    }
    public static float[] dfPmxGetMaterialColors(long pmx, int materialIndex) {
        PmxData p = pmx(pmx);
        if (p == null || materialIndex < 0 || materialIndex >= p.matIndexCount.length) return null;
        float[] c = new float[7];
        System.arraycopy(p.matDiffuse, materialIndex * 4, c, 0, 4);
        System.arraycopy(p.matAmbient, materialIndex * 3, c, 4, 3);
        return c;
    }
    public static void dfCopyIndicesToBuffer(long pmx, ByteBuffer out, int indexCount) {
        PmxData p = pmx(pmx);
        if (p != null) for (int i = 0, n = Math.min(indexCount, p.indices.length); i < n; i++) out.putInt(i * 4, p.indices[i]);
    }
    public static void dfCopyBoneIndicesToBuffer(long pmx, ByteBuffer out, int vertexCount) {
        PmxData p = pmx(pmx);
        if (p != null) for (int i = 0, n = Math.min(vertexCount, p.vertexCount) * 4; i < n; i++) out.putInt(i * 4, p.vBone[i]);
    }
    public static void dfCopyBoneWeightsToBuffer(long pmx, ByteBuffer out, int vertexCount) {
        PmxData p = pmx(pmx);
        if (p != null) for (int i = 0, n = Math.min(vertexCount, p.vertexCount) * 4; i < n; i++) out.putFloat(i * 4, p.vWeight[i]);
    }
    public static void dfCopyPmxRestInterleavedToBuffer(long pmx, ByteBuffer out, int vertexCount) {
        PmxData p = pmx(pmx);
        if (p != null) interleave(p.vPos, p.vNormal, p.vUv, out, Math.min(vertexCount, p.vertexCount));
    }

    // ---- VMD and motion contexts ----

    public static long dfVmdLoadFile(long engine, String path) {
        try {
            return put(VmdData.read(path));
        } catch (IOException | RuntimeException e) {
            System.err.println("[DataFlowBridge] VMD load failed: " + path + ": " + e);
            return 0;
        }
    }
    public static void dfVmdDestroy(long vmd) { HANDLES.remove(vmd); }
    public static int dfVmdGetTotalFrames(long vmd) {
        VmdData v = get(vmd, VmdData.class);
        return v == null ? 0 : v.lastFrame + 1;
    }
    public static boolean dfVmdEvaluateCamera(long vmd, float frame, float[] out) {
        VmdData v = get(vmd, VmdData.class);
        if (v == null || v.camera == null || out == null || out.length < 9) return false;
        VmdData.sampleCamera(v.camera, frame, out);
        return true;
    }
    public static long dfMotionCtxCreate(long pmx, long vmd) {
        PmxData p = pmx(pmx);
        VmdData v = get(vmd, VmdData.class);
        return p == null || v == null ? 0 : put(new Motion(p, v));
    }
    public static void dfMotionCtxDestroy(long motionCtx) { HANDLES.remove(motionCtx); }
    public static int dfMotionCtxGetTotalFrames(long motionCtx) {
        Motion m = get(motionCtx, Motion.class);
        return m == null ? 0 : m.vmd.lastFrame + 1;
    }
    public static float dfMotionCtxGetFrame(long motionCtx) {
        Motion m = get(motionCtx, Motion.class);
        return m == null ? 0f : m.frame;
    }
    public static void dfMotionCtxSetFrame(long motionCtx, float frame) {
        Motion m = get(motionCtx, Motion.class);
        if (m != null) m.frame = frame;
    }
    public static void dfMotionCtxSetLoop(long motionCtx, int loop) {
        Motion m = get(motionCtx, Motion.class);
        if (m != null) m.loop = loop != 0;
    }
    /** Advances the play head (looping wraps at the last key frame, otherwise it clamps there) and samples it. */
    public static void dfMotionEvaluate(long motionCtx, float advanceFrames, long bones, long morphs) {
        Motion m = get(motionCtx, Motion.class);
        if (m == null) return;
        float last = m.vmd.lastFrame;
        float f = m.frame + advanceFrames;
        if (m.loop && last > 0f) {
            f %= last;
            if (f < 0f) f += last;
        } else {
            f = Math.max(0f, Math.min(last, f));
        }
        m.frame = f;
        Bones b = get(bones, Bones.class);
        if (b != null) {
            float[] pos = new float[3], rot = new float[4];
            for (int i = 0; i < Math.min(b.n, m.boneTracks.length); i++) {
                if (m.boneTracks[i] == null) continue;
                VmdData.sampleBone(m.boneTracks[i], f, pos, rot);
                System.arraycopy(pos, 0, b.pos, i * 3, 3);
                System.arraycopy(rot, 0, b.rot, i * 4, 4);
            }
        }
        Morphs w = get(morphs, Morphs.class);
        if (w != null) {
            for (int i = 0; i < Math.min(w.w.length, m.morphTracks.length); i++) {
                if (m.morphTracks[i] != null) w.w[i] = VmdData.sampleLinear(m.morphTracks[i], f);
            }
        }
    }

    // ---- bone math ----

    public static void dfBonesReset(long bones, long pmx) {
        Bones b = get(bones, Bones.class);
        if (b != null) b.reset();
    }
    public static void dfBonesComputeWorld(long bones, long pmx) {
        Bones b = get(bones, Bones.class);
        if (b != null) b.computeWorld();
    }
    public static void dfBonesApplyGrants(long bones, long pmx) {}
    public static void dfBonesSolveIk(long bones, long pmx) {}
    public static void dfBonesSolveIkWithMotion(long motionCtx, long bones, long pmx) {}
    public static void dfBonesFullUpdate(long bones, long pmx) { dfBonesComputeWorld(bones, pmx); }
    public static void dfBonesFullUpdateWithMotion(long motionCtx, long bones, long pmx) { dfBonesComputeWorld(bones, pmx); }
    /** Skin matrix = world x translate(-rest position). */
    public static void dfBonesComputeSkin(long bones, long pmx) {
        Bones b = get(bones, Bones.class);
        if (b == null) return;
        float[] r = b.pmx.boneRest;
        for (int i = 0; i < b.n; i++) b.world[i].translate(-r[i * 3], -r[i * 3 + 1], -r[i * 3 + 2], b.skin[i]);
    }
    /** Linear-blend skinning of the morphed mesh (SDEF blended as BDEF2, QDEF as BDEF4). */
    public static void dfSkinVertices(long pmx, long bones, long verts) {
        Bones b = get(bones, Bones.class);
        Verts v = get(verts, Verts.class);
        if (b == null || v == null) return;
        PmxData p = v.pmx;
        Vector3f pos = new Vector3f(), nrm = new Vector3f(), t = new Vector3f();
        for (int i = 0; i < p.vertexCount; i++) {
            pos.zero();
            nrm.zero();
            float total = 0f;
            for (int k = 0; k < 4; k++) {
                float w = p.vWeight[i * 4 + k];
                int bone = p.vBone[i * 4 + k];
                if (w == 0f || bone < 0 || bone >= b.n) continue;
                total += w;
                pos.fma(w, b.skin[bone].transformPosition(v.mPos[i * 3], v.mPos[i * 3 + 1], v.mPos[i * 3 + 2], t));
                nrm.fma(w, b.skin[bone].transformDirection(v.mNrm[i * 3], v.mNrm[i * 3 + 1], v.mNrm[i * 3 + 2], t));
            }
            if (total == 0f) {
                pos.set(v.mPos[i * 3], v.mPos[i * 3 + 1], v.mPos[i * 3 + 2]);
                nrm.set(v.mNrm[i * 3], v.mNrm[i * 3 + 1], v.mNrm[i * 3 + 2]);
            }
            if (nrm.lengthSquared() > 0f) nrm.normalize();
            v.sPos[i * 3] = pos.x; v.sPos[i * 3 + 1] = pos.y; v.sPos[i * 3 + 2] = pos.z;
            v.sNrm[i * 3] = nrm.x; v.sNrm[i * 3 + 1] = nrm.y; v.sNrm[i * 3 + 2] = nrm.z;
        }
    }

    /** Morph weights with group morphs expanded one level. */
    private static float[] effectiveWeights(PmxData p, long morphs) {
        float[] w = new float[p.morphNames.length];
        Morphs m = get(morphs, Morphs.class);
        if (m == null) return w;
        System.arraycopy(m.w, 0, w, 0, Math.min(w.length, m.w.length));
        for (int g = 0; g < w.length; g++) {
            if (p.morphType[g] != 0 || m.w.length <= g || m.w[g] == 0f) continue;
            for (int k = 0; k < p.morphIdx[g].length; k++) {
                int t = p.morphIdx[g][k];
                if (t >= 0 && t < w.length && t != g) w[t] += m.w[g] * p.morphData[g][k];
            }
        }
        return w;
    }

    public static void dfMorphsApply(long pmx, long morphs, long verts) {
        Verts v = get(verts, Verts.class);
        if (v == null) return;
        PmxData p = v.pmx;
        System.arraycopy(p.vPos, 0, v.mPos, 0, v.mPos.length);
        System.arraycopy(p.vNormal, 0, v.mNrm, 0, v.mNrm.length);
        float[] w = effectiveWeights(p, morphs);
        for (int m = 0; m < w.length; m++) {
            if (p.morphType[m] != 1 || w[m] == 0f) continue;
            for (int k = 0; k < p.morphIdx[m].length; k++) {
                int vi = p.morphIdx[m][k];
                if (vi < 0 || vi >= p.vertexCount) continue;
                for (int c = 0; c < 3; c++) v.mPos[vi * 3 + c] += w[m] * p.morphData[m][k * 3 + c];
            }
        }
    }
    public static void dfApplyBoneMorphs(long pmx, long morphs, long bones) {
        Bones b = get(bones, Bones.class);
        if (b == null) return;
        PmxData p = b.pmx;
        float[] w = effectiveWeights(p, morphs);
        for (int m = 0; m < w.length; m++) {
            if (p.morphType[m] != 2 || w[m] == 0f) continue;
            for (int k = 0; k < p.morphIdx[m].length; k++) {
                int bi = p.morphIdx[m][k];
                if (bi < 0 || bi >= b.n) continue;
                float[] d = p.morphData[m];
                for (int c = 0; c < 3; c++) b.pos[bi * 3 + c] += w[m] * d[k * 7 + c];
                Quaternionf q = new Quaternionf().slerp(new Quaternionf(d[k * 7 + 3], d[k * 7 + 4], d[k * 7 + 5], d[k * 7 + 6]), w[m]);
                Quaternionf r = b.localRot(bi).mul(q);
                b.rot[bi * 4] = r.x; b.rot[bi * 4 + 1] = r.y; b.rot[bi * 4 + 2] = r.z; b.rot[bi * 4 + 3] = r.w;
            }
        }
    }
    /** outPose[i*7..] = position and rotation (xyzw) of bone world x offset. */
    public static void dfBoneBufferComputeAttachmentPoses(long bones, int[] boneIndices, float[] offsetPos, float[] offsetRot, float[] outPose, int count) {
        Bones b = get(bones, Bones.class);
        if (b == null) return;
        for (int i = 0; i < count; i++) {
            int bi = boneIndices[i];
            if (bi < 0 || bi >= b.n) continue;
            Matrix4f m = new Matrix4f(b.world[bi])
                    .translate(offsetPos[i * 3], offsetPos[i * 3 + 1], offsetPos[i * 3 + 2])
                    .rotate(new Quaternionf(offsetRot[i * 4], offsetRot[i * 4 + 1], offsetRot[i * 4 + 2], offsetRot[i * 4 + 3]));
            Quaternionf q = m.getNormalizedRotation(new Quaternionf());
            outPose[i * 7] = m.m30(); outPose[i * 7 + 1] = m.m31(); outPose[i * 7 + 2] = m.m32();
            outPose[i * 7 + 3] = q.x; outPose[i * 7 + 4] = q.y; outPose[i * 7 + 5] = q.z; outPose[i * 7 + 6] = q.w;
        }
    }

    // ---- humanoid mapping ----

    /** Standard MMD bone names per role (first found wins), in the role order of the callers. */
    private static final String[][] ROLE_BONES = new String[ROLES][];
    static {
        String[][] body = {{}, {"下半身", "センター"}, {"上半身"}, {"上半身2"}, {"上半身3"}, {"首"}, {"頭"},
                {"左腕"}, {"左ひじ"}, {"左手首"}, {"右腕"}, {"右ひじ"}, {"右手首"},
                {"左足"}, {"左ひざ"}, {"左足首"}, {"左つま先"}, {"右足"}, {"右ひざ"}, {"右足首"}, {"右つま先"},
                {"左肩"}, {"右肩"}, {"左目"}, {"右目"}, {"あご"}};
        System.arraycopy(body, 0, ROLE_BONES, 0, body.length);
        String[] fingers = {"親指", "人指", "中指", "薬指", "小指"};
        int r = body.length;
        for (String side : new String[] {"左", "右"}) {
            for (String f : fingers) {
                for (int s = 0; s < 3; s++) ROLE_BONES[r++] = new String[] {side + f + "０１２３".charAt(f.equals("親指") ? s : s + 1)};
            }
        }
    }

    public static int[] dfHumanoidDetect(long pmx) {
        PmxData p = pmx(pmx);
        if (p == null) return null;
        int[] map = new int[ROLES];
        Arrays.fill(map, -1);
        for (int r = 1; r < ROLES; r++) {
            for (String name : ROLE_BONES[r]) {
                for (int i = 0; i < p.boneNames.length && map[r] < 0; i++) if (p.boneNames[i].equals(name)) map[r] = i;
                if (map[r] >= 0) break;
            }
        }
        return map;
    }
    public static void dfHumanoidBufferSetMapping(long buf, int[] roleToBone) {
        Humanoid h = get(buf, Humanoid.class);
        if (h != null && roleToBone != null) System.arraycopy(roleToBone, 0, h.map, 0, Math.min(ROLES, roleToBone.length));
    }
    /** T-pose rotation and joint position of every mapped role, from the reset bones. */
    public static int dfHumanoidAnalyzeTpose(long pmx, int[] roleToBone, long buf, long tposeBones) {
        Humanoid h = get(buf, Humanoid.class);
        Bones b = get(tposeBones, Bones.class);
        if (h == null || b == null) return 1;
        dfHumanoidBufferSetMapping(buf, roleToBone);
        b.computeWorld();
        for (int r = 0; r < ROLES; r++) {
            int bi = h.bone(r, b.n);
            if (bi < 0) continue;
            Quaternionf q = b.worldRot(bi);
            h.tpose[r * 4] = q.x; h.tpose[r * 4 + 1] = q.y; h.tpose[r * 4 + 2] = q.z; h.tpose[r * 4 + 3] = q.w;
            h.pos[r * 3] = b.world[bi].m30(); h.pos[r * 3 + 1] = b.world[bi].m31(); h.pos[r * 3 + 2] = b.world[bi].m32();
            h.valid[r] = 1;
        }
        return 0;
    }
    public static void dfHumanoidUpdateRoles(long buf, long bones) {
        Bones b = get(bones, Bones.class);
        Humanoid h = get(buf, Humanoid.class);
        if (b != null && h != null) extract(b, h);
    }
    public static void dfBonesExtractHumanoid(long bones, long pmx, long buf) {
        dfHumanoidUpdateRoles(buf, bones);
    }

    /** Role rotation = world rotation relative to the T-pose; role position = bone world position. */
    private static void extract(Bones b, Humanoid h) {
        for (int r = 0; r < ROLES; r++) {
            int bi = h.bone(r, b.n);
            if (bi < 0) continue;
            Quaternionf t = new Quaternionf(h.tpose[r * 4], h.tpose[r * 4 + 1], h.tpose[r * 4 + 2], h.tpose[r * 4 + 3]);
            Quaternionf q = b.worldRot(bi).mul(t.conjugate());
            h.rot[r * 4] = q.x; h.rot[r * 4 + 1] = q.y; h.rot[r * 4 + 2] = q.z; h.rot[r * 4 + 3] = q.w;
            h.pos[r * 3] = b.world[bi].m30(); h.pos[r * 3 + 1] = b.world[bi].m31(); h.pos[r * 3 + 2] = b.world[bi].m32();
            h.active[r] = h.valid[r] = 1;
        }
    }

    /** Active role rotations back onto the bone locals: local = inverse(parent world) x role rotation x T-pose. */
    public static void dfBonesApplyHumanoid(long bones, long pmx, long buf) {
        Bones b = get(bones, Bones.class);
        Humanoid h = get(buf, Humanoid.class);
        if (b == null || h == null) return;
        int[] role = new int[b.n];
        Arrays.fill(role, -1);
        for (int r = 0; r < ROLES; r++) if (h.bone(r, b.n) >= 0 && h.active[r] != 0) role[h.bone(r, b.n)] = r;
        Quaternionf[] world = new Quaternionf[b.n];
        for (int i : b.pmx.order) {
            int p = b.pmx.boneParent[i];
            Quaternionf parent = p >= 0 && p < b.n ? world[p] : new Quaternionf();
            int r = role[i];
            if (r < 0) {
                world[i] = new Quaternionf(parent).mul(b.localRot(i));
                continue;
            }
            world[i] = new Quaternionf(h.rot[r * 4], h.rot[r * 4 + 1], h.rot[r * 4 + 2], h.rot[r * 4 + 3])
                    .mul(new Quaternionf(h.tpose[r * 4], h.tpose[r * 4 + 1], h.tpose[r * 4 + 2], h.tpose[r * 4 + 3]));
            Quaternionf local = new Quaternionf(parent).conjugate().mul(world[i]).normalize();
            b.rot[i * 4] = local.x; b.rot[i * 4 + 1] = local.y; b.rot[i * 4 + 2] = local.z; b.rot[i * 4 + 3] = local.w;
        }
    }
    public static int dfHumanoidFillRagdollConfig(long buf, long tposeBones, int[] roleToBone, float[] config) {
        return get(buf, Humanoid.class) == null || config == null || config.length < 218 ? 1 : 0;
    }

    // ---- physics and ragdoll: plain, no simulation ----

    public static long dfPhysicsCtxCreate(long pmx, int mode) { return pmx(pmx) == null ? 0 : put(new Plain(null)); }
    public static void dfPhysicsCtxDestroy(long ctx) { HANDLES.remove(ctx); }
    public static void dfPhysicsCtxSetConfig(long ctx, float[] cfg) {}
    public static void dfPhysicsReset(long ctx) {}
    public static void dfPhysicsStep(long ctx, float dt) {}
    public static void dfPhysicsSyncTo(long ctx, long bones) {}
    public static void dfPhysicsSyncFrom(long ctx, long bones) {}
    public static void dfPhysicsSetWorldOffset(long ctx, float x, float y, float z) {}
    public static void dfPhysicsSetWorldAnalyticalVel(long ctx, float vx, float vy, float vz) {}
    public static void dfPhysicsSetWorldAccel(long ctx, float ax, float ay, float az) {}
    public static void dfPhysicsSetFixThreshold(long ctx, float threshold) {}
    public static void dfPhysicsSetDebugFlags(long ctx, int flags) {}
    public static void dfPhysicsSetDebugTransportShiftScale(long ctx, float scale) {}
    public static void dfPhysicsSetDebugFrame(long ctx, int debugFrameId) {}
    public static long dfRagdollCtxCreate(long pmx, float[] config218, int mode) {
        return pmx(pmx) == null || config218 == null || config218.length < 218 ? 0 : put(new Plain(config218.clone()));
    }
    public static void dfRagdollCtxDestroy(long ctx) { HANDLES.remove(ctx); }
    public static void dfRagdollSetWorldConfig(long ctx, float[] cfg) {
        Plain p = get(ctx, Plain.class);
        if (p != null && cfg != null) p.world = cfg.clone();
    }
    /** [0..5] world config as set, [6] body scale, [7] bodies, [8] joints (none without simulation), [9] scene boxes. */
    public static float[] dfRagdollGetWorldConfig(long ctx) {
        Plain p = get(ctx, Plain.class);
        if (p == null) return null;
        float[] out = new float[10];
        System.arraycopy(p.world, 0, out, 0, Math.min(6, p.world.length));
        out[6] = p.config != null ? p.config[209] : 1f;
        out[9] = p.boxes;
        return out;
    }
    public static void dfRagdollSetPdConfig(long ctx, float[] pd) {}
    public static void dfRagdollSetRootOverride(long ctx, float[] root) {}
    public static void dfRagdollClearRootOverride(long ctx) {}
    public static void dfRagdollSyncTargets(long ctx, long humanoidBuf) {}
    public static void dfRagdollStep(long ctx, float dt) {}
    public static void dfRagdollSyncToHumanoid(long ctx, long humanoidBuf) {}
    public static void dfRagdollNotifyTeleport(long ctx) {}
    public static void dfRagdollClearSceneBoxes(long ctx) {
        Plain p = get(ctx, Plain.class);
        if (p != null) p.boxes = 0;
    }
    public static void dfRagdollAddSceneBox(long ctx, float[] box) {
        Plain p = get(ctx, Plain.class);
        if (p != null) p.boxes++;
    }
    public static void dfRagdollSetTerrainAdaptConfig(long ctx, float[] cfg) {}
    public static void dfRagdollGetTerrainAdaptDiagnostics(long ctx, float[] out) {
        if (out != null) Arrays.fill(out, 0f);
    }
    public static void dfRagdollSetDebugFrame(long ctx, int debugFrameId) {}

    // ---- motion matching: the v1 .mmpak database is not read by the stand-in ----

    public static long dfMotionDbLoad(long engine, String path) {
        System.err.println("[DataFlowBridge] v1 motion databases (.mmpak) are not read by the stand-in: " + path);
        return 0;
    }
    public static void dfMotionDbDestroy(long db) { HANDLES.remove(db); }
    public static long dfMmCtxCreate(long db, long pmx) { return 0; }
    public static void dfMmCtxDestroy(long mmCtx) { HANDLES.remove(mmCtx); }
    public static int[] dfMmSearch(long mmCtx, float[] query, int featureDim) { return null; }
    public static float[] dfMmGetRoot(long mmCtx, int clip, int frame) { return null; }
    public static void dfMmGetPose(long mmCtx, int clip, int frame, long bones) {}
    public static void dfMmInertTransition(long mmCtx, long bones, float halflife) {}

    // ---- motion matching: MMDB3 ----

    public static long dfMmdb3LoadFile(long engine, String path) {
        try {
            return put(Mmdb3Data.read(path));
        } catch (IOException | RuntimeException e) {
            System.err.println("[DataFlowBridge] MMDB3 load failed: " + path + ": " + e);
            return 0;
        }
    }
    public static void dfMmdb3Destroy(long db) { HANDLES.remove(db); }
    public static int[] dfMmdb3GetInfo(long db) {
        Mmdb3Data d = get(db, Mmdb3Data.class);
        return d == null ? null : new int[] {d.nframes, d.nbones, d.nfeatures, d.nranges};
    }
    public static float dfMmdb3GetLegHeight(long db) {
        Mmdb3Data d = get(db, Mmdb3Data.class);
        return d == null ? 0f : d.legHeight;
    }
    public static float dfMmdb3GetFps(long db) {
        Mmdb3Data d = get(db, Mmdb3Data.class);
        return d == null ? 0f : d.fps;
    }
    public static long dfMm3CtxCreate(long db) {
        Mmdb3Data d = get(db, Mmdb3Data.class);
        return d == null || d.nframes == 0 ? 0 : put(new Mm3(d));
    }
    public static void dfMm3CtxDestroy(long ctx) { HANDLES.remove(ctx); }
    public static void dfMm3SetFrame(long ctx, int globalFrame) {
        Mm3 c = get(ctx, Mm3.class);
        if (c != null) c.frame = Math.max(0, Math.min(c.db.nframes - 1, globalFrame));
    }
    public static int dfMm3GetFrameIndex(long ctx) {
        Mm3 c = get(ctx, Mm3.class);
        return c == null ? -1 : c.frame;
    }
    public static void dfMm3SetInertHalflife(long ctx, float halflife) {
        Mm3 c = get(ctx, Mm3.class);
        if (c != null) c.halflife = halflife;
    }
    public static void dfMm3SetTransitionCost(long ctx, float cost) {
        Mm3 c = get(ctx, Mm3.class);
        if (c != null) c.transitionCost = cost;
    }
    public static void dfMm3GetFeatureOffsetScale(long ctx, float[] offset, float[] scale) {
        Mm3 c = get(ctx, Mm3.class);
        if (c == null) return;
        System.arraycopy(c.db.offset, 0, offset, 0, Math.min(offset.length, c.db.nfeatures));
        System.arraycopy(c.db.scale, 0, scale, 0, Math.min(scale.length, c.db.nfeatures));
    }
    public static void dfMm3QueryCopyFeature(long ctx, float[] out, int start, int count) {
        Mm3 c = get(ctx, Mm3.class);
        if (c == null) return;
        int n = Math.min(Math.min(count, out.length), c.db.nfeatures - start);
        if (n > 0) System.arraycopy(c.db.features, c.frame * c.db.nfeatures + start, out, 0, n);
    }
    public static void dfMm3ReadFrameFeatures(long ctx, int globalFrame, float[] outNorm, int count) {
        Mm3 c = get(ctx, Mm3.class);
        if (c == null || globalFrame < 0 || globalFrame >= c.db.nframes) return;
        for (int j = 0, n = Math.min(Math.min(count, outNorm.length), c.db.nfeatures); j < n; j++) outNorm[j] = c.db.norm(globalFrame, j);
    }
    public static void dfMm3ReadFrameBones(long ctx, int globalFrame, float[] pos, float[] rot, int nbones) {
        Mm3 c = get(ctx, Mm3.class);
        if (c != null && globalFrame >= 0 && globalFrame < c.db.nframes) frameBones(c.db, globalFrame, pos, rot, nbones);
    }

    private static void frameBones(Mmdb3Data d, int frame, float[] pos, float[] rot, int nbones) {
        int n = Math.min(nbones, d.nbones);
        if (pos != null) System.arraycopy(d.bonePos, frame * d.nbones * 3, pos, 0, Math.min(n * 3, pos.length));
        if (rot != null) System.arraycopy(d.boneRot, frame * d.nbones * 4, rot, 0, Math.min(n * 4, rot.length));
    }

    public static int dfMm3Search(long ctx, float[] queryNorm) {
        return dfMm3SearchWeightedMasked(ctx, queryNorm, null, -1);
    }
    public static int dfMm3SearchMasked(long ctx, float[] queryNorm, int rangeMask) {
        return dfMm3SearchWeightedMasked(ctx, queryNorm, null, rangeMask);
    }
    public static int dfMm3SearchWeighted(long ctx, float[] queryNorm, float[] weights) {
        return dfMm3SearchWeightedMasked(ctx, queryNorm, weights, -1);
    }
    public static int dfMm3SearchWeightedMasked(long ctx, float[] queryNorm, float[] weights, int rangeMask) {
        Mm3 c = get(ctx, Mm3.class);
        if (c == null || queryNorm == null || queryNorm.length < c.db.nfeatures) return -1;
        if (weights != null && weights.length < c.db.nfeatures) weights = null;
        return c.db.search(queryNorm, weights, rangeMask, c.frame, c.transitionCost);
    }
    /** Jumps to the matched frame (no inertialization blend in the stand-in). */
    public static void dfMm3Transition(long ctx, int globalFrame) {
        dfMm3SetFrame(ctx, globalFrame);
    }
    /** A positive dt advances one database frame, up to the last frame of the current clip; 0 holds. */
    public static void dfMm3Tick(long ctx, float dt) {
        Mm3 c = get(ctx, Mm3.class);
        if (c == null || dt <= 0f) return;
        int r = c.db.rangeOf(c.frame);
        int end = r >= 0 ? c.db.stops[r] : c.db.nframes;
        if (c.frame + 1 < end) c.frame++;
    }
    public static void dfMm3GetAllRotations(long ctx, float[] out, int nbones) {
        Mm3 c = get(ctx, Mm3.class);
        if (c != null) frameBones(c.db, c.frame, null, out, nbones);
    }
    public static void dfMm3GetAllPositions(long ctx, float[] out, int nbones) {
        Mm3 c = get(ctx, Mm3.class);
        if (c != null) frameBones(c.db, c.frame, out, null, nbones);
    }
    /** Simulation bone = bone 0 of the current frame: position xyz, rotation xyzw. */
    public static float[] dfMm3GetSimulation(long ctx) {
        Mm3 c = get(ctx, Mm3.class);
        if (c == null || c.db.nbones == 0) return null;
        float[] out = new float[7];
        System.arraycopy(c.db.bonePos, c.frame * c.db.nbones * 3, out, 0, 3);
        System.arraycopy(c.db.boneRot, c.frame * c.db.nbones * 4, out, 3, 4);
        return out;
    }

    // ---- GPU skinning: unavailable ----

    public static long dfGpuSkinCtxCreate() { return 0; }
    public static boolean dfGpuSkinCtxIsAvailable(long ctx) { return false; }
    public static int dfGpuSkinCtxUploadStatic(long ctx, long pmx) { return -1; }
    public static int dfGpuSkinCtxUploadDynamic(long ctx, long verts, long bones) { return -1; }
    public static int dfGpuSkinCtxDispatch(long ctx) { return -1; }
    public static int dfGpuSkinCtxGetOutputGlBuffer(long ctx) { return 0; }
    public static float dfGpuSkinCtxGetLastGpuTimeUs(long ctx) { return 0f; }
    public static void dfGpuSkinCtxDestroy(long ctx) {}

    // ---- physics snapshots: a global recorder that keeps what was captured and writes it on export ----

    private static final List<String> SNAPSHOT = new ArrayList<>();
    private static final Set<Integer> SNAPSHOT_WORLDS = new HashSet<>();
    private static boolean snapshotRecording, snapshotFrozen;
    private static int snapshotTier, snapshotTrigger;
    private static long snapshotBudget, snapshotBytes;

    private static synchronized void record(int worldKind, String line) {
        if (!snapshotRecording || snapshotFrozen) return;
        if (snapshotBudget > 0 && snapshotBytes + line.length() > snapshotBudget) { snapshotFrozen = true; snapshotTrigger = 8; return; }
        SNAPSHOT.add(line);
        snapshotBytes += line.length();
        if (worldKind > 0) SNAPSHOT_WORLDS.add(worldKind);
    }

    private static String floats(float[] v) {
        StringBuilder sb = new StringBuilder();
        if (v != null) for (float f : v) sb.append(sb.length() == 0 ? "" : " ").append(String.format(Locale.ROOT, "%.6g", f));
        return "[" + sb + "]";
    }

    public static synchronized void dfPhysicsSnapshotConfigure(int recording, int tier, long budgetBytes, int captureBodyStates, int captureSubsteps, int p5, int p6, int solverIterations, int p8, float speedLimit, int p10, float speedScale) {
        snapshotRecording = recording != 0;
        snapshotTier = tier;
        snapshotBudget = budgetBytes;
        if (snapshotRecording) snapshotFrozen = false;
    }
    /** [0] recording, [1] frozen, [2] tier, [3] budget MB, [4] used MB, [6] records, [7]/[8] -1, [9] trigger, [10] worlds. */
    public static synchronized float[] dfPhysicsSnapshotGetStatus() {
        float mb = 1024f * 1024f;
        return new float[] {snapshotRecording ? 1 : 0, snapshotFrozen ? 1 : 0, snapshotTier, snapshotBudget / mb, snapshotBytes / mb,
                0, SNAPSHOT.size(), -1, -1, snapshotTrigger, SNAPSHOT_WORLDS.size(), 0};
    }
    public static synchronized void dfPhysicsSnapshotFreeze(int freeze) {
        snapshotFrozen = freeze != 0;
        if (snapshotFrozen) snapshotTrigger = 1;
    }
    public static synchronized void dfPhysicsSnapshotClear() {
        SNAPSHOT.clear();
        SNAPSHOT_WORLDS.clear();
        snapshotBytes = 0;
        snapshotFrozen = false;
        snapshotTrigger = 0;
    }
    public static void dfPhysicsSnapshotAddMarker(int debugFrame, int kind, String label) {
        record(0, "marker frame=" + debugFrame + " kind=" + kind + " label=" + label);
    }
    /** Writes the records to dirPath/physics_snapshot.txt; 0 = written, 1 = failed. */
    public static synchronized int dfPhysicsSnapshotExport(String dirPath) {
        try {
            Path dir = Files.createDirectories(Path.of(dirPath));
            Files.write(dir.resolve("physics_snapshot.txt"), SNAPSHOT, StandardCharsets.UTF_8);
            snapshotTrigger = 7;
            return 0;
        } catch (IOException | RuntimeException e) {
            return 1;
        }
    }
    public static void dfPhysicsSnapshotRecordNodePhase(int debugFrame, int worldKind, int phase, long ctx, float dt, int tickMode, int physicsMode, float[] worldOffset, float[] analyticalVel, float[] worldAccel, float[] extras) {
        record(worldKind, "phase frame=" + debugFrame + " world=" + worldKind + " phase=" + phase + " ctx=" + ctx + " dt=" + dt
                + " tick=" + tickMode + " mode=" + physicsMode + " offset=" + floats(worldOffset) + " vel=" + floats(analyticalVel)
                + " accel=" + floats(worldAccel) + " extras=" + floats(extras));
    }
    public static void dfPhysicsSnapshotCapturePmxSkel(int debugFrame, int worldKind, int phase, long ctx, long pmx, long bones) {
        Bones b = get(bones, Bones.class);
        if (b == null) return;
        float[] world = new float[b.n * 3];
        dfBoneBufferCopyWorldPositions(bones, world, b.n);
        record(worldKind, "bones frame=" + debugFrame + " world=" + worldKind + " phase=" + phase + " positions=" + floats(world));
    }
    public static void dfPhysicsSnapshotCaptureHumanoid(int debugFrame, int worldKind, int phase, long ctx, long pmx, long humanoidBuf) {
        Humanoid h = get(humanoidBuf, Humanoid.class);
        if (h == null) return;
        record(worldKind, "humanoid frame=" + debugFrame + " world=" + worldKind + " phase=" + phase
                + " rotations=" + floats(h.rot) + " positions=" + floats(h.pos));
    }

    // ---- debug read-outs ----

    private static Matrix4f skinOf(Bones b, int bone) {
        return b != null && bone >= 0 && bone < b.n ? b.skin[bone] : new Matrix4f();
    }

    /** 10 floats per rigid body (position, rotation xyzw, size) posed by its bone; ints: bone, mode, shape. */
    public static void dfPmxComputeBodyDebug(long pmx, long bones, float[] bodyFloats, int[] bodyInts, int bodyCount) {
        PmxData p = pmx(pmx);
        if (p == null) return;
        Bones b = get(bones, Bones.class);
        for (int r = 0, n = Math.min(bodyCount, p.rbBone.length); r < n; r++) {
            Matrix4f m = new Matrix4f(skinOf(b, p.rbBone[r])).translate(p.rbPos[r * 3], p.rbPos[r * 3 + 1], p.rbPos[r * 3 + 2])
                    .rotateYXZ(p.rbRot[r * 3 + 1], p.rbRot[r * 3], p.rbRot[r * 3 + 2]);
            Quaternionf q = m.getNormalizedRotation(new Quaternionf());
            float[] f = {m.m30(), m.m31(), m.m32(), q.x, q.y, q.z, q.w, p.rbSize[r * 3], p.rbSize[r * 3 + 1], p.rbSize[r * 3 + 2]};
            System.arraycopy(f, 0, bodyFloats, r * 10, 10);
            bodyInts[r * 3] = p.rbBone[r]; bodyInts[r * 3 + 1] = p.rbMode[r]; bodyInts[r * 3 + 2] = p.rbShape[r];
        }
    }
    /** 12 floats per joint: its anchor posed by body A's bone, by body B's bone, then the centres of A and B; ints: A, B. */
    public static void dfPmxComputeJointDebug(long pmx, long bones, float[] jointFloats, int[] jointInts, int jointCount) {
        PmxData p = pmx(pmx);
        if (p == null) return;
        Bones b = get(bones, Bones.class);
        Vector3f v = new Vector3f();
        for (int j = 0, n = Math.min(jointCount, p.jointA.length); j < n; j++) {
            int[] body = {p.jointA[j], p.jointB[j]};
            for (int s = 0; s < 2; s++) {
                int r = body[s] >= 0 && body[s] < p.rbBone.length ? body[s] : -1;
                Matrix4f m = skinOf(b, r >= 0 ? p.rbBone[r] : -1);
                m.transformPosition(p.jointPos[j * 3], p.jointPos[j * 3 + 1], p.jointPos[j * 3 + 2], v);
                jointFloats[j * 12 + s * 3] = v.x; jointFloats[j * 12 + s * 3 + 1] = v.y; jointFloats[j * 12 + s * 3 + 2] = v.z;
                if (r >= 0) m.transformPosition(p.rbPos[r * 3], p.rbPos[r * 3 + 1], p.rbPos[r * 3 + 2], v);
                jointFloats[j * 12 + 6 + s * 3] = v.x; jointFloats[j * 12 + 7 + s * 3] = v.y; jointFloats[j * 12 + 8 + s * 3] = v.z;
                jointInts[j * 2 + s] = body[s];
            }
        }
    }
    public static int dfRagdollGetBodyDebug(long ctx, float[] out, int maxBodies) { return 0; }
    public static int dfRagdollGetPdDiagnostics(long ctx, float[] out, int maxBodies) { return 0; }
}
