package com.zalbetro.ngengine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Writes tiny PMX, VMD and MMDB3 files for the tests. */
public final class TestAssets {
    public static final String CENTER = "センター", UPPER_BODY = "上半身", HEAD = "頭";
    /** Rest positions of the PMX bones CENTER, UPPER_BODY, HEAD (parent chain in that order) and the IK bone. */
    public static final float[][] BONE_REST = {{0, 10, 0}, {0, 12, 0}, {0, 15, 0}, {1, 1, 0}};
    public static final int MMDB3_BONES = 76, MMDB3_FEATURES = 54;

    private TestAssets() {}

    private static final class Out {
        /**
         * 64 KiB holds every PMX and VMD written here. mmdb3 sizes its own buffer.
         */
        final ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

        Out f(float... v) { for (float x : v) b.putFloat(x); return this; }
        Out i(int... v) { for (int x : v) b.putInt(x); return this; }
        Out s(int... v) { for (int x : v) b.putShort((short) x); return this; }
        Out b(int... v) { for (int x : v) b.put((byte) x); return this; }
        /**
         * PMX text is an int byte length followed by UTF-16LE bytes, matching encoding 0 in the
         * header.
         */
        Out t(String s) { byte[] d = s.getBytes(StandardCharsets.UTF_16LE); b.putInt(d.length).put(d); return this; }
        /**
         * The string is zero-padded or cut to len, because VMD names are fixed-width.
         */
        Out fixed(String s, Charset cs, int len) { b.put(Arrays.copyOf(s.getBytes(cs), len)); return this; }

        Path write(Path file) throws IOException {
            // toAbsolutePath gives a bare file name a parent folder to create.
            Files.createDirectories(file.toAbsolutePath().getParent());
            return Files.write(file, Arrays.copyOf(b.array(), b.position()));
        }
    }

    /**
     * PMX 2.0 (UTF-16, vertex and bone indices 2 bytes, others 1): bones CENTER, UPPER_BODY, HEAD and an IK bone;
     * 4 vertices with BDEF1, BDEF2, BDEF4 and SDEF weights, 2 triangles, 1 texture, 1 material, a vertex morph
     * "あ" moving vertex 2 by +1 in y and a group morph, a display frame, a rigid body and a joint.
     */
    public static Path pmx(Path file) throws IOException {
        return pmx(file, CENTER, UPPER_BODY, HEAD, "左足ＩＫ");
    }

    /** As {@link #pmx(Path)}, its four bones named {@code bones}. */
    public static Path pmx(Path file, String... bones) throws IOException {
        Out o = new Out();
        // The 8 globals are encoding 0 (UTF-16), 0 extra UVs, and index sizes vertex 2, texture 1,
        // material 1, bone 2, morph 1, rigid body 1. Every s() and b() index below must use these
        // sizes.
        o.b('P', 'M', 'X', ' ').f(2.0f).b(8, 0, 0, 2, 1, 1, 2, 1, 1).t("tiny").t("tiny").t("").t("");
        float[] n = {0, 0, -1};
        o.i(4);
        // Each vertex holds position, normal, UV, weight type 0 to 3, bone indices as 2-byte
        // shorts, its weights, then edge scale 1.
        o.f(0, 10, 0).f(n).f(0, 0).b(0).s(0).f(1);
        o.f(1, 12, 0).f(n).f(1, 0).b(1).s(1, 0).f(0.5f).f(1);
        o.f(0, 15, 0).f(n).f(0, 1).b(2).s(2, 1, 0, 0).f(1, 0, 0, 0).f(1);
        // SDEF adds C, R0 and R1 after its weight, here the rest points of UPPER_BODY and HEAD.
        o.f(-1, 12, 0).f(n).f(1, 1).b(3).s(1, 2).f(0.5f).f(0, 12, 0, 0, 12, 0, 0, 15, 0).f(1);
        // Two triangles share the edge from vertex 0 to vertex 2.
        o.i(6).s(0, 1, 2, 0, 2, 3);
        o.i(1).t("tex.png");
        // The material's final index count of 6 covers both triangles.
        o.i(1).t("mat").t("mat").f(1, 1, 1, 1).f(0, 0, 0, 1).f(0.5f, 0.5f, 0.5f).b(0).f(0, 0, 0, 1, 1).b(0, -1, 0, 1, 0).t("").i(6);
        o.i(4);
        // Parent i - 1 chains the three bones, with -1 for the root. Flag 0x0001 in 0x001B makes
        // the tail a bone index, so a short follows; HEAD's tail is -1.
        for (int i = 0; i < 3; i++) o.t(bones[i]).t("").f(BONE_REST[i]).s(i - 1).i(0).s(0x001B).s(i < 2 ? i + 1 : -1);
        // 0x003E lacks 0x0001, so the tail is an offset vector, and it sets 0x0020 for IK. IK
        // data: target HEAD, 10 loops, limit 1, one link on UPPER_BODY with angle limits.
        o.t(bones[3]).t("").f(BONE_REST[3]).s(-1).i(0).s(0x003E).f(0, 0, 1).s(2).i(10).f(1).i(1).s(1).b(1).f(-1, 0, 0, 0, 0, 0);
        // Two morphs. The first has panel 3 and type 1 (vertex), with one offset on vertex 2.
        o.i(2).t("あ").t("").b(3, 1).i(1).s(2).f(0, 1, 0);
        // Panel 4 and type 0 (group), with one entry for morph 0 at weight 1.
        o.t("grp").t("").b(4, 0).i(1).b(0).f(1);
        o.i(1).t("Root").t("").b(1).i(1).b(0).s(0);
        o.i(1).t("rb").t("").s(1).b(0).s(0).b(1).f(1, 1, 1, 0, 12, 0, 0, 0, 0, 1, 0.5f, 0.5f, 0, 0.5f).b(0);
        o.i(1).t("j").t("").b(0, 0, 0).f(0, 12, 0, 0, 0, 0).f(new float[18]);
        return o.write(file);
    }

    /**
     * VMD moving one bone: poses[i] = {px, py, pz, qx, qy, qz, qw} at frames[i]; curve = {x1, y1, x2, y2}
     * (0..127) for every channel, or null for linear.
     */
    public static Path vmd(Path file, String bone, int[] frames, float[][] poses, int[] curve) throws IOException {
        Charset sjis = Charset.forName("Shift_JIS");
        // The default curve points lie on the diagonal, which is why null means linear.
        int[] c = curve != null ? curve : new int[] {20, 20, 107, 107};
        Out o = new Out().fixed("Vocaloid Motion Data 0002", sjis, 30).fixed("tiny", sjis, 20);
        o.i(frames.length);
        for (int k = 0; k < frames.length; k++) {
            o.fixed(bone, sjis, 15).i(frames[k]).f(poses[k]);
            // Each key has 64 interpolation bytes: four rows of the curve, each value written four
            // times.
            for (int row = 0; row < 4; row++) for (int v : c) o.b(v, v, v, v);
        }
        // Zero counts for every section after the bone keys.
        return o.i(0, 0, 0, 0, 0).write(file);
    }

    /** VMD with camera keys only: keys[i] = {distance, cx, cy, cz, rx, ry, rz, fov degrees} at frames[i], linear, perspective. */
    public static Path vmdCamera(Path file, int[] frames, float[][] keys) throws IOException {
        Charset sjis = Charset.forName("Shift_JIS");
        // Zero bone and morph key counts come before the camera key count.
        Out o = new Out().fixed("Vocaloid Motion Data 0002", sjis, 30).fixed("", sjis, 20).i(0, 0, frames.length);
        for (int k = 0; k < frames.length; k++) {
            // The first seven values are written here; the fov, keys[k][7], follows after the
            // interpolation bytes.
            o.i(frames[k]).f(Arrays.copyOf(keys[k], 7));
            // Each key has 24 interpolation bytes, with (20, 107) per channel for linear.
            for (int ch = 0; ch < 6; ch++) o.b(20, 107, 20, 107);
            // The fov is truncated to whole degrees. The 0 byte selects perspective.
            o.i((int) keys[k][7]).b(0);
        }
        // Zero counts for the sections after the camera keys.
        return o.i(0, 0, 0).write(file);
    }

    /**
     * MMDB3 (layout in the bridge stand-in's Mmdb3Data) at 60 fps, leg height 1: clip 0 "idle" frames 0..29 with a
     * still trajectory, clip 1 "walk" frames 30..89 whose future trajectory goes forward 0.67, 1.33, 2 m; every
     * frame faces +z; 76 bones in one chain at rest.
     */
    public static Path mmdb3(Path file) throws IOException {
        return mmdb3(file, false);
    }

    /**
     * As {@link #mmdb3(Path)}; with sideways a clip 2 "sideways" frames 90..149 follows whose trajectory goes left (+x)
     * 0.67, 1.33, 2 m, and bone 2 (Spine) leans 0.4 rad about x in the walk clip and about z in the sideways one.
     */
    public static Path mmdb3(Path file, boolean sideways) throws IOException {
        int frames = sideways ? 150 : 90;
        // A 48-byte header, two ints per clip, one parent per bone, then per frame 7 floats per
        // bone plus the features.
        ByteBuffer b = ByteBuffer.allocate(48 + (sideways ? 24 : 16) + MMDB3_BONES * 4 + frames * (MMDB3_BONES * 7 + MMDB3_FEATURES) * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The fields are version 1, frame, bone and feature counts, clip count, leg height 1 and
        // 60 fps. The rest of the header is padded to 48.
        b.put("MMD3".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(frames).putInt(MMDB3_BONES)
                .putInt(MMDB3_FEATURES).putInt(sideways ? 3 : 2).putFloat(1f).putFloat(60f).position(48);
        // Clip ranges are start and end, end exclusive: idle 0..30 and walk 30..90.
        b.putInt(0).putInt(30).putInt(30).putInt(90);
        if (sideways) b.putInt(90).putInt(frames);
        // Parent i - 1 makes all bones one chain rooted at bone 0.
        for (int i = 0; i < MMDB3_BONES; i++) b.putInt(i - 1);
        for (int f = 0; f < frames * MMDB3_BONES; f++) {
            // f runs over frame * MMDB3_BONES + bone, so f % MMDB3_BONES == 2 is bone 2 in every
            // frame.
            boolean lean = sideways && f % MMDB3_BONES == 2 && f >= 30 * MMDB3_BONES;
            float x = lean && f < 90 * MMDB3_BONES ? 0.2f : 0f, z = lean && f >= 90 * MMDB3_BONES ? 0.2f : 0f;
            // Position, then quaternion x, y, z, w. The values 0.2 and 0.98 are about the sin and
            // cos of 0.2, half the 0.4 rad lean.
            b.putFloat(0).putFloat(0).putFloat(0).putFloat(x).putFloat(0).putFloat(z).putFloat(lean ? 0.98f : 1f);
        }
        for (int f = 0; f < frames; f++) {
            float[] feat = new float[MMDB3_FEATURES];
            for (int k = 0; k < 3; k++) {
                // The trajectory is stored as pairs at 38..43. The odd (z) slot is used before
                // frame 90 and the even (x) slot after. (k + 1) * 2 / 3 gives 0.67, 1.33 and 2,
                // and idle frames stay at 0.
                feat[38 + k * 2 + (f < 90 ? 1 : 0)] = f < 30 ? 0f : (k + 1) * 2f / 3f;
                // Slots 49, 51 and 53 are 1, so each trajectory point faces +z.
                feat[48 + k * 2 + 1] = 1f;
            }
            feat[45] = feat[47] = 1f;
            for (float v : feat) b.putFloat(v);
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.write(file, b.array());
    }
}
