/*
 * Loads a PMX through DataFlowBridge, keeps its native model and bone-buffer handles, and builds
 * the upload data once per load. load frees any previous model with close, then loads, creates and
 * poses the bone buffer at rest, looks for a camera bone, copies rest vertices and indices into
 * MeshRenderData while measuring bounds, and attaches PBR layers. getRenderData and the bounds
 * getters read what load produced; skinOnCpu needs a successful load because it uses both handles.
 * Handles are 0 when absent, and close frees them.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A PMX model loaded through the native engine: its handles, bone count, rest-pose bounds (PMX units)
 * and the mesh data for upload.
 */
public class PmxModel {

    public enum PoseMode { DEFAULT, PREVIEW }

    /**
     * Native handles owned by this object; 0 means none, and close destroys and zeroes them.
     */
    public long pmxPtr;
    public long bonesPtr;
    // vertex buffer and interleaved output of skinOnCpu, made on its first call
    private long skinnedVertsPtr;
    private ByteBuffer skinned;
    public int boneCount;
    public boolean cameraBoneEnabled;
    /** Engine unit scale (PMX units to blocks). */
    public float previewScale = ModelConfig.ENGINE_UNIT_SCALE;
    /** Scale the user chose, a multiple of the engine unit. */
    public float scale = 1.0f;

    /**
     * Rest-pose bounds in PMX units, set only by buildRenderData from the copied vertex positions.
     */
    private float minX, minY, minZ, maxX, maxY, maxZ;
    private MeshRenderData renderData;

    public boolean load(String path, PoseMode poseMode) {
        // Closing first means a reload frees the earlier handles and clears the bone count, camera
        // flag and render data before anything new is made.
        close();
        pmxPtr = DataFlowBridge.dfPmxLoadFile(NativeEngine.engineHandle, path);
        if (pmxPtr == 0L) {
            System.err.println("[JaltaLix] PMX load failed: " + path);
            return false;
        }
        // Entries used: [0] vertex count, [1] index count, [2] bone count and [4] material count;
        // fewer than five entries counts as a failed load.
        int[] info = DataFlowBridge.dfPmxGetInfo(pmxPtr);
        bonesPtr = DataFlowBridge.dfBoneBufferCreate(pmxPtr);
        if (info == null || info.length < 5 || bonesPtr == 0L) {
            close();
            return false;
        }
        boneCount = info[2];
        // Reset then world computation leaves the bone buffer in the rest pose before anything
        // reads it.
        DataFlowBridge.dfBonesReset(bonesPtr, pmxPtr);
        DataFlowBridge.dfBonesComputeWorld(bonesPtr, pmxPtr);
        // The loop stops at the first bone named "カメラ" or "camera" in any case, because the flag
        // is part of the loop condition.
        for (int i = 0; i < boneCount && !cameraBoneEnabled; i++) {
            String name = DataFlowBridge.dfPmxGetBoneName(pmxPtr, i);
            cameraBoneEnabled = "カメラ".equals(name) || "camera".equalsIgnoreCase(name);
        }
        // The parent of the absolute path is the model folder, against which texture paths are
        // resolved.
        renderData = buildRenderData(Path.of(path).toAbsolutePath().getParent(), info[0], info[1], info[4]);
        renderData.layers = readPbrLayers(Path.of(path).toAbsolutePath(), info[4]);
        return true;
    }

    private MeshRenderData buildRenderData(Path modelDir, int vertexCount, int indexCount, int materialCount) {
        MeshRenderData data = new MeshRenderData();
        // 32 bytes per vertex, so 1000 vertices need 32000 bytes; indices take 4 bytes each.
        data.vertices = ByteBuffer.allocateDirect(vertexCount * 32).order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopyPmxRestInterleavedToBuffer(pmxPtr, data.vertices, vertexCount);
        data.indices = ByteBuffer.allocateDirect(indexCount * 4).order(ByteOrder.nativeOrder());
        DataFlowBridge.dfCopyIndicesToBuffer(pmxPtr, data.indices, indexCount);

        // Starting at the extremes lets the first vertex set both bounds; with no vertices all six
        // stay 0, so getHeight returns 0.
        minX = minY = minZ = vertexCount > 0 ? Float.MAX_VALUE : 0f;
        maxX = maxY = maxZ = vertexCount > 0 ? -Float.MAX_VALUE : 0f;
        for (int v = 0; v < vertexCount; v++) {
            // Absolute reads at offsets 0, 4 and 8 of each 32-byte record take the position and
            // leave the buffer's position untouched; vertex 3 is read from bytes 96 to 107.
            float x = data.vertices.getFloat(v * 32), y = data.vertices.getFloat(v * 32 + 4), z = data.vertices.getFloat(v * 32 + 8);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }

        data.texturePaths = new ArrayList<>();
        int textureCount = DataFlowBridge.dfPmxGetTextureCount(pmxPtr);
        for (int t = 0; t < textureCount; t++) {
            String texture = DataFlowBridge.dfPmxGetTexturePath(pmxPtr, t);
            // Backslashes become slashes so folder separators in the stored path resolve; a null
            // path is kept as "" so list positions still match texture indices.
            data.texturePaths.add(texture == null ? "" : modelDir.resolve(texture.replace('\\', '/')).toString());
        }

        List<MaterialSlot> slots = new ArrayList<>();
        int indexOffset = 0;
        // Offsets accumulate: materials with 300 and 150 indices get offsets 0 and 300. A missing
        // or short draw info leaves indexCount 0 and the texture index -1, so later offsets stay
        // as they are.
        for (int m = 0; m < materialCount; m++) {
            int[] drawInfo = DataFlowBridge.dfPmxGetMaterialDrawInfo(pmxPtr, m);
            float[] colors = DataFlowBridge.dfPmxGetMaterialColors(pmxPtr, m);
            MaterialSlot slot = new MaterialSlot();
            slot.indexOffset = indexOffset;
            if (drawInfo != null && drawInfo.length >= 3) {
                slot.indexCount = drawInfo[1];
                slot.diffuseTextureIndex = drawInfo[2];
            }
            // With fewer than seven colour values the slot keeps its zero colours.
            if (colors != null && colors.length >= 7) {
                slot.diffuseR = colors[0]; slot.diffuseG = colors[1]; slot.diffuseB = colors[2]; slot.diffuseA = colors[3];
                slot.ambientR = colors[4]; slot.ambientG = colors[5]; slot.ambientB = colors[6];
            }
            indexOffset += slot.indexCount;
            slots.add(slot);
        }
        data.materialSlots = slots;
        return data;
    }

    /**
     * The per-material PBR layers: the model's .emd (next to the PMX, else in the PBR materials folder) names each
     * material's .fx file, read by FxFileParser; null without a client config or an .emd.
     */
    private static List<FxData> readPbrLayers(Path pmx, int materialCount) {
        // Without a client config there is no materials folder to search, so the model gets no
        // layers.
        ModelConfig config = CsmClientRuntime.config();
        if (config == null) return null;
        Path root = ModelConfig.resolvePbrMaterialsDir(CsmClientEnvironment.gameDir(), config);
        // Replaces a trailing ".pmx" in any case, so "Model.PMX" looks for "Model.emd"; the file
        // beside the model wins over the one in the materials folder.
        String emdName = pmx.getFileName().toString().replaceFirst("(?i)\\.pmx$", "") + ".emd";
        Path emd = Files.isRegularFile(pmx.resolveSibling(emdName)) ? pmx.resolveSibling(emdName) : root.resolve(emdName);
        String[] materials = EmdFileParser.readMaterialPaths(emd.toString(), root.toString(), materialCount);
        if (materials == null) return null;
        List<FxData> layers = new ArrayList<>();
        // A null material path keeps a null in that position, so the list stays parallel to the
        // returned array.
        for (String material : materials) layers.add(material != null ? FxFileParser.parse(material, root) : null);
        return layers;
    }

    public MeshRenderData getRenderData() {
        // The combined scale is written on every call, so a new value in scale or previewScale
        // shows up in the next result; the same object is returned each time.
        if (renderData != null) {
            renderData.scale = previewScale * scale;
        }
        return renderData;
    }

    public float getMinX() { return minX; }
    public float getMaxX() { return maxX; }
    public float getMinZ() { return minZ; }
    public float getMaxZ() { return maxZ; }
    public float getCenterY() { return (minY + maxY) * 0.5f; }
    public float getHeight() { return maxY - minY; }

    /**
     * The mesh skinned on the CPU from the bone buffer (as the pipeline's Render Output node skins the player's),
     * interleaved for the renderer's uploadData.
     */
    public ByteBuffer skinOnCpu() {
        // The native vertex buffer and the output buffer are made on the first call after a load,
        // sized from the vertex count; close zeroes the handle, so the next call makes them again.
        if (skinnedVertsPtr == 0L) {
            skinnedVertsPtr = DataFlowBridge.dfVertexBufferCreate(pmxPtr);
            skinned = ByteBuffer.allocateDirect(DataFlowBridge.dfPmxGetInfo(pmxPtr)[0] * 32).order(ByteOrder.nativeOrder());
        }
        // Skin matrices are computed from the current bone buffer before the vertices are skinned
        // and copied, so bone changes made before this call are picked up.
        DataFlowBridge.dfBonesComputeSkin(bonesPtr, pmxPtr);
        DataFlowBridge.dfSkinVertices(pmxPtr, bonesPtr, skinnedVertsPtr);
        // Capacity divided by 32 gives back the vertex count the buffer was sized for.
        DataFlowBridge.dfCopyInterleavedVertsToBuffer(pmxPtr, skinnedVertsPtr, skinned, skinned.capacity() / 32);
        return skinned;
    }

    public void close() {
        // The vertex and bone buffers are destroyed before the model they were made from, and each
        // handle is zeroed so a second close makes no native calls; bounds and scale fields keep
        // their values.
        if (skinnedVertsPtr != 0L) {
            DataFlowBridge.dfVertexBufferDestroy(skinnedVertsPtr);
            skinnedVertsPtr = 0L;
        }
        if (bonesPtr != 0L) {
            DataFlowBridge.dfBoneBufferDestroy(bonesPtr);
            bonesPtr = 0L;
        }
        if (pmxPtr != 0L) {
            DataFlowBridge.dfPmxDestroy(pmxPtr);
            pmxPtr = 0L;
        }
        boneCount = 0;
        cameraBoneEnabled = false;
        renderData = null;
    }
}
