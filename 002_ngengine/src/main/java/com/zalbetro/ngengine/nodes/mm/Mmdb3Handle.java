/*
 * Wraps a native motion-matching database pointer and mirrors its sizes on the Java side. The
 * constructor asks the native bridge for the counts, leg height and fps. readRangesFromFile then
 * reads clip frame ranges and bone parents from the binary file, and it depends on those counts.
 * readMetaFromSidecar parses clip names, tags and T-pose arrays from a JSON file beside the
 * database and builds a tag-to-bitmask cache. getClipForFrame and getTagMask return -1 until the
 * matching reader has succeeded.
 */
package com.zalbetro.ngengine.nodes.mm;

import com.zalbetro.jni.nativebridge.DataFlowBridge;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Mmdb3Handle {

    public final long dbPtr;
    /**
     * Native matching context, which this class never sets; zero means none, and destroyContext
     * resets it to zero after freeing it.
     */
    public long       ctxPtr;

    public final int   nframes;
    public final int   nbones;
    public final int   nfeatures;
    public final int   nranges;
    public final float legHeight;
    public final float fps;

    /**
     * Filled by readRangesFromFile; range i covers frames from rangeStarts[i] up to but not
     * including rangeStops[i].
     */
    public int[] rangeStarts;
    public int[] rangeStops;
    public int[] boneParents;

    /**
     * Filled by readMetaFromSidecar; entries past the last "name" or "tag" found stay null.
     */
    public String[] clipNames;
    public String[] clipTags;
    private Map<String, Integer> tagMaskCache;
    public float[] tposeWorldRotations;
    public float[] tposeWorldPositions;

    public Mmdb3Handle(long dbPtr) {
        this.dbPtr = dbPtr;
        // The info array is read by position: frames, bones, features, ranges.
        int[] info = DataFlowBridge.dfMmdb3GetInfo(dbPtr);
        this.nframes   = info[0];
        this.nbones    = info[1];
        this.nfeatures = info[2];
        this.nranges   = info[3];
        this.legHeight = DataFlowBridge.dfMmdb3GetLegHeight(dbPtr);
        this.fps       = DataFlowBridge.dfMmdb3GetFps(dbPtr);
    }

    public boolean isValid()    { return dbPtr != 0; }
    public boolean hasContext() { return ctxPtr != 0; }

    public void readRangesFromFile(String path) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            // Ranges follow the 48-byte header, then one parent index per bone
            raf.seek(48);
            // Each range is two little-endian ints, start then stop, so 3 ranges take 24 bytes and
            // the parent table begins at offset 72.
            byte[] buf = new byte[nranges * 8];
            raf.readFully(buf);
            ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            rangeStarts = new int[nranges];
            rangeStops  = new int[nranges];
            for (int i = 0; i < nranges; i++) {
                rangeStarts[i] = bb.getInt();
                rangeStops[i]  = bb.getInt();
            }
            byte[] pbuf = new byte[nbones * 4];
            raf.readFully(pbuf);
            ByteBuffer pbb = ByteBuffer.wrap(pbuf).order(ByteOrder.LITTLE_ENDIAN);
            boneParents = new int[nbones];
            for (int i = 0; i < nbones; i++) boneParents[i] = pbb.getInt();
        } catch (Exception e) {
            // Failures are only logged; if the parent read fails, the range arrays stay assigned
            // while boneParents stays null.
            System.err.println("[Mmdb3Handle] Failed to read from " + path + ": " + e.getMessage());
        }
    }

    public void readMetaFromSidecar(String mmdb3Path) {
        String jsonPath = mmdb3Path + ".json";
        File f = new File(jsonPath);
        // Without a sidecar, all metadata fields and the tag cache stay null.
        if (!f.exists()) return;
        try {
            String text = new String(Files.readAllBytes(f.toPath()),
                                     StandardCharsets.UTF_8);
            clipNames = new String[nranges];
            int searchFrom = 0;
            for (int idx = 0; idx < nranges; idx++) {
                // Matching is by text, not JSON structure: the idx-th "name" key becomes clip
                // idx's name, taken between the first two double quotes after its colon.
                int namePos = text.indexOf("\"name\"", searchFrom);
                if (namePos < 0) break;
                int colon = text.indexOf(':', namePos + 6);
                if (colon < 0) break;
                int quote1 = text.indexOf('"', colon + 1);
                if (quote1 < 0) break;
                int quote2 = text.indexOf('"', quote1 + 1);
                if (quote2 < 0) break;
                clipNames[idx] = text.substring(quote1 + 1, quote2);
                searchFrom = quote2 + 1;
            }
            // Tags get a separate pass from the file start, so names and tags pair only by order
            // of appearance.
            clipTags = new String[nranges];
            int tagSearchFrom = 0;
            for (int tagIdx = 0; tagIdx < nranges; tagIdx++) {
                int tagPos = text.indexOf("\"tag\"", tagSearchFrom);
                if (tagPos < 0) break;
                int tagColon = text.indexOf(':', tagPos + 4);
                if (tagColon < 0) break;
                int tq1 = text.indexOf('"', tagColon + 1);
                if (tq1 < 0) break;
                int tq2 = text.indexOf('"', tq1 + 1);
                if (tq2 < 0) break;
                clipTags[tagIdx] = text.substring(tq1 + 1, tq2);
                tagSearchFrom = tq2 + 1;
            }
            buildTagMaskCache();
            tposeWorldRotations = parseFloatArray(text, "tpose_world_rotations");
            tposeWorldPositions = parseFloatArray(text, "tpose_world_positions");
            if (tposeWorldRotations != null) {
                System.out.printf("[Mmdb3Handle] Loaded T-pose: %d rot floats, %d pos floats%n",
                    tposeWorldRotations.length,
                    tposeWorldPositions != null ? tposeWorldPositions.length : 0);
            }
        } catch (Exception e) {
            System.err.println("[Mmdb3Handle] Failed to read sidecar: " + e.getMessage());
        }
    }
    /**
     * Returns null if the key or a bracket is missing, and an empty array for empty brackets; "[1,
     * 2.5]" gives {1.0, 2.5}. A non-numeric element throws NumberFormatException, which
     * readMetaFromSidecar catches.
     */
    private static float[] parseFloatArray(String text, String key) {
        int keyPos = text.indexOf("\"" + key + "\"");
        if (keyPos < 0) return null;
        int bracketOpen = text.indexOf('[', keyPos);
        if (bracketOpen < 0) return null;
        int bracketClose = text.indexOf(']', bracketOpen);
        if (bracketClose < 0) return null;

        String arrText = text.substring(bracketOpen + 1, bracketClose).trim();
        if (arrText.isEmpty()) return new float[0];

        String[] parts = arrText.split(",");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i].trim());
        }
        return result;
    }
    private void buildTagMaskCache() {
        tagMaskCache = new HashMap<>();
        if (clipTags == null) return;

        // One bit per clip index, so only the first 32 clips fit into the mask
        for (int i = 0; i < nranges && i < clipTags.length && i < 32; i++) {
            String tag = clipTags[i];
            if (tag != null) {
                // Clips that share a tag OR their bits together: tag "walk" on clips 0 and 2 gives
                // 1|4 = 0x5.
                tagMaskCache.merge(tag, (1 << i), (a, b) -> a | b);
            }
        }
        for (var entry : tagMaskCache.entrySet()) {
            System.out.printf("[Mmdb3Handle] Tag '%s' → mask 0x%08X (%d clips)%n",
                entry.getKey(), entry.getValue(),
                Integer.bitCount(entry.getValue()));
        }
    }

    /**
     * Returns -1, which has every bit set, for a null tag, an unknown tag or a cache that has not
     * been built.
     */
    public int getTagMask(String tag) {
        if (tagMaskCache == null || tag == null) return -1;
        return tagMaskCache.getOrDefault(tag, -1);
    }

    /**
     * Linear scan in range order; the first range containing the frame wins. With ranges [0,100)
     * and [100,250), frame 100 maps to clip 1 and frame 250 to -1.
     */
    public int getClipForFrame(int frame) {
        if (rangeStarts == null) return -1;
        for (int i = 0; i < nranges; i++) {
            if (frame >= rangeStarts[i] && frame < rangeStops[i]) return i;
        }
        return -1;
    }

    public void destroyContext() {
        if (ctxPtr != 0) {
            DataFlowBridge.dfMm3CtxDestroy(ctxPtr);
            ctxPtr = 0;
        }
    }

    /**
     * The context is freed before the database.
     */
    public void destroy() {
        destroyContext();
        if (dbPtr != 0) DataFlowBridge.dfMmdb3Destroy(dbPtr);
    }

    @Override
    public String toString() {
        return String.format("Mmdb3Handle[frames=%d, bones=%d, feat=%d, leg=%.3f, ranges=%d]",
            nframes, nbones, nfeatures, legHeight, nranges);
    }
}
