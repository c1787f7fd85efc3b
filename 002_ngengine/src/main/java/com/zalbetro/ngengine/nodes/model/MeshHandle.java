/*
 * Immutable holder for the native pointers of a loaded PMX model (model, vertices, morphs),
 * together with its vertex, index, material and texture counts and the path it was loaded from. It
 * only records these values and never allocates or frees the native memory.
 */
package com.zalbetro.ngengine.nodes.model;

/**
 * Handle to a PMX mesh's native buffers.
 */
public class MeshHandle {
    private final long pmxPtr;
    private final long vertsPtr;
    private final long morphsPtr;

    private final int vertexCount;
    private final int indexCount;
    private final int materialCount;
    private final int textureCount;
    private final String modelPath;

    public MeshHandle(long pmxPtr, long vertsPtr, long morphsPtr,
                      int vertexCount, int indexCount, int materialCount,
                      int textureCount, String modelPath) {
        this.pmxPtr = pmxPtr;
        this.vertsPtr = vertsPtr;
        this.morphsPtr = morphsPtr;
        this.vertexCount = vertexCount;
        this.indexCount = indexCount;
        this.materialCount = materialCount;
        this.textureCount = textureCount;
        this.modelPath = modelPath;
    }

    public long getPmxPtr() { return pmxPtr; }
    public long getVertsPtr() { return vertsPtr; }
    public long getMorphsPtr() { return morphsPtr; }
    public int getVertexCount() { return vertexCount; }
    public int getIndexCount() { return indexCount; }
    public int getMaterialCount() { return materialCount; }
    public int getTextureCount() { return textureCount; }
    public String getModelPath() { return modelPath; }
    /**
     * Validity needs only the model and vertex pointers to be nonzero, so a handle with a zero
     * morphs pointer still counts as valid.
     */
    public boolean isValid() { return pmxPtr != 0 && vertsPtr != 0; }

    @Override
    public String toString() {
        // Shows only the two pointers that isValid checks; the counts, morphs pointer and path are
        // left out.
        return "MeshHandle[pmx=" + pmxPtr + ", verts=" + vertsPtr + "]";
    }
}
