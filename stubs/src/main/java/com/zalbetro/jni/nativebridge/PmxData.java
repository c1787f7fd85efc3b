/*
 * Reads a whole PMX file into flat per-element arrays, walking the sections in file order, so each
 * dropped read or skip must use up exactly the bytes the PMX layout gives that field.
 */
package com.zalbetro.jni.nativebridge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Part of the DataFlowBridge stand-in (native DataFlow engine): a PMX 2.0/2.1 reader. */
final class PmxData {
    // vertices: weights are always 4 slots (BDEF1/2 pad with weight 0; SDEF is blended as BDEF2)
    int vertexCount;
    float[] vPos, vNormal, vUv, vWeight;
    int[] vBone;
    int[] indices;
    String[] textures;
    // materials
    float[] matDiffuse, matAmbient;
    int[] matIndexCount, matTexture;
    // bones
    String[] boneNames;
    float[] boneRest;
    int[] boneParent, boneFlags, order;
    // morphs: offsets by type - group (morph, w), vertex (vertex, dx,dy,dz), bone (bone, t xyz, q xyzw)
    String[] morphNames;
    int[] morphPanel, morphType;
    int[][] morphIdx;
    float[][] morphData;
    // rigid bodies and joints
    int[] rbBone, rbShape, rbMode, jointA, jointB;
    float[] rbSize, rbPos, rbRot, jointPos, jointRot;

    private ByteBuffer b;
    private Charset text;
    private int vIdx, texIdx, matIdx, boneIdx, morphIdx1, rbIdx;

    static PmxData read(String path) throws IOException {
        PmxData p = new PmxData();
        p.b = ByteBuffer.wrap(Files.readAllBytes(Path.of(path))).order(ByteOrder.LITTLE_ENDIAN);
        p.parse();
        p.b = null;
        return p;
    }

    private void parse() throws IOException {
        byte[] magic = new byte[4];
        b.get(magic);
        if (!"PMX ".equals(new String(magic, StandardCharsets.US_ASCII))) throw new IOException("not a PMX file");
        b.getFloat();
        byte[] g = new byte[b.get()];
        b.get(g);
        text = g[0] == 0 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
        int addUv = g[1];
        vIdx = g[2]; texIdx = g[3]; matIdx = g[4]; boneIdx = g[5]; morphIdx1 = g[6]; rbIdx = g[7];
        for (int i = 0; i < 4; i++) text();

        vertexCount = b.getInt();
        vPos = new float[vertexCount * 3]; vNormal = new float[vertexCount * 3]; vUv = new float[vertexCount * 2];
        vBone = new int[vertexCount * 4]; vWeight = new float[vertexCount * 4];
        for (int v = 0; v < vertexCount; v++) {
            floats(vPos, v * 3, 3); floats(vNormal, v * 3, 3); floats(vUv, v * 2, 2);
            // Additional UV sets, four floats each, are read past and not kept.
            skip(16 * addUv);
            int type = b.get();
            int n = type == 0 ? 1 : (type == 1 || type == 3) ? 2 : 4;
            for (int k = 0; k < n; k++) vBone[v * 4 + k] = index(boneIdx);
            if (type == 0) vWeight[v * 4] = 1f;
            else if (type == 1 || type == 3) { float w = b.getFloat(); vWeight[v * 4] = w; vWeight[v * 4 + 1] = 1f - w; }
            else floats(vWeight, v * 4, 4);
            // SDEF's C, R0 and R1 vectors, nine floats in all, are read past.
            if (type == 3) skip(36);
            b.getFloat();
        }
        indices = new int[b.getInt()];
        for (int i = 0; i < indices.length; i++) indices[i] = vIdx == 4 ? b.getInt() : vIdx == 2 ? b.getShort() & 0xFFFF : b.get() & 0xFF;
        textures = new String[b.getInt()];
        for (int i = 0; i < textures.length; i++) textures[i] = text();

        int mats = b.getInt();
        matDiffuse = new float[mats * 4]; matAmbient = new float[mats * 3]; matIndexCount = new int[mats]; matTexture = new int[mats];
        for (int m = 0; m < mats; m++) {
            text(); text();
            floats(matDiffuse, m * 4, 4);
            skip(16);
            floats(matAmbient, m * 3, 3);
            skip(1 + 16 + 4);
            matTexture[m] = index(texIdx);
            index(texIdx);
            skip(1);
            if (b.get() == 0) index(texIdx); else skip(1);
            text();
            matIndexCount[m] = b.getInt();
        }

        int bones = b.getInt();
        boneNames = new String[bones]; boneRest = new float[bones * 3]; boneParent = new int[bones]; boneFlags = new int[bones];
        for (int i = 0; i < bones; i++) {
            boneNames[i] = text(); text();
            floats(boneRest, i * 3, 3);
            boneParent[i] = index(boneIdx);
            b.getInt();
            int f = boneFlags[i] = b.getShort() & 0xFFFF;
            // Only the name, rest position, parent and raw flags are kept; the tail, inherit,
            // fixed-axis, local-axis, external-parent and IK data are read past.
            if ((f & 0x0001) != 0) index(boneIdx); else skip(12);
            if ((f & 0x0300) != 0) { index(boneIdx); skip(4); }
            if ((f & 0x0400) != 0) skip(12);
            if ((f & 0x0800) != 0) skip(24);
            if ((f & 0x2000) != 0) skip(4);
            if ((f & 0x0020) != 0) {
                index(boneIdx); skip(8);
                int links = b.getInt();
                for (int k = 0; k < links; k++) { index(boneIdx); if (b.get() != 0) skip(24); }
            }
        }
        order = new int[bones];
        boolean[] done = new boolean[bones];
        int[] at = {0};
        for (int i = 0; i < bones; i++) place(i, done, at);

        int morphs = b.getInt();
        morphNames = new String[morphs]; morphPanel = new int[morphs]; morphType = new int[morphs];
        morphIdx = new int[morphs][]; morphData = new float[morphs][];
        for (int m = 0; m < morphs; m++) {
            morphNames[m] = text(); text();
            morphPanel[m] = b.get(); int type = morphType[m] = b.get();
            int n = b.getInt();
            int stride = type == 0 ? 1 : type == 1 ? 3 : type == 2 ? 7 : 0;
            morphIdx[m] = new int[stride > 0 ? n : 0]; morphData[m] = new float[n * stride];
            for (int k = 0; k < n; k++) {
                switch (type) {
                    case 0, 9 -> { int t = index(morphIdx1); float w = b.getFloat(); if (type == 0) { morphIdx[m][k] = t; morphData[m][k] = w; } }
                    case 1 -> { morphIdx[m][k] = vertexIndex(); floats(morphData[m], k * 3, 3); }
                    case 2 -> { morphIdx[m][k] = index(boneIdx); floats(morphData[m], k * 7, 7); }
                    // Flip (9), UV (3 to 7), material (8) and impulse (10) morph offsets are read
                    // past, so those morphs keep empty offset arrays.
                    case 3, 4, 5, 6, 7 -> { vertexIndex(); skip(16); }
                    case 8 -> { index(matIdx); skip(1 + 28 * 4); }
                    case 10 -> { index(rbIdx); skip(1 + 24); }
                    default -> throw new IOException("unknown morph type " + type);
                }
            }
        }

        // Display frames are read past entirely.
        int frames = b.getInt();
        for (int i = 0; i < frames; i++) {
            text(); text(); skip(1);
            int n = b.getInt();
            for (int k = 0; k < n; k++) index(b.get() == 0 ? boneIdx : morphIdx1);
        }

        int rbs = b.getInt();
        rbBone = new int[rbs]; rbShape = new int[rbs]; rbMode = new int[rbs];
        rbSize = new float[rbs * 3]; rbPos = new float[rbs * 3]; rbRot = new float[rbs * 3];
        for (int r = 0; r < rbs; r++) {
            text(); text();
            rbBone[r] = index(boneIdx);
            skip(3);
            rbShape[r] = b.get();
            floats(rbSize, r * 3, 3); floats(rbPos, r * 3, 3); floats(rbRot, r * 3, 3);
            // Mass, damping, restitution and friction are read past.
            skip(20);
            rbMode[r] = b.get();
        }
        int joints = b.getInt();
        jointA = new int[joints]; jointB = new int[joints]; jointPos = new float[joints * 3]; jointRot = new float[joints * 3];
        for (int j = 0; j < joints; j++) {
            text(); text(); skip(1);
            jointA[j] = index(rbIdx); jointB[j] = index(rbIdx);
            floats(jointPos, j * 3, 3); floats(jointRot, j * 3, 3);
            // Joint translation and rotation limits and spring constants are dropped.
            skip(6 * 12);
        }
    }

    /** Parents before children, so world transforms can be built in one pass. */
    private void place(int i, boolean[] done, int[] at) {
        if (done[i]) return;
        done[i] = true;
        int p = boneParent[i];
        if (p >= 0 && p < done.length) place(p, done, at);
        order[at[0]++] = i;
    }

    private String text() {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s, text);
    }

    private int index(int size) {
        return size == 1 ? b.get() : size == 2 ? b.getShort() : b.getInt();
    }

    private int vertexIndex() {
        return vIdx == 4 ? b.getInt() : vIdx == 2 ? b.getShort() & 0xFFFF : b.get() & 0xFF;
    }

    private void floats(float[] out, int at, int n) {
        for (int i = 0; i < n; i++) out[at + i] = b.getFloat();
    }

    private void skip(int n) {
        b.position(b.position() + n);
    }
}
