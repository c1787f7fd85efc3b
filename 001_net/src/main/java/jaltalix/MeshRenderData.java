package jaltalix;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Mesh data of a model for upload: interleaved vertices (pos xyz, normal xyz, uv; 32 bytes each),
 * int32 triangle indices in material order, the materials, their texture paths and the model scale.
 */
public class MeshRenderData {
    public ByteBuffer vertices;
    public ByteBuffer indices;
    public List<MaterialSlot> materialSlots;
    public List<String> texturePaths;
    /** Per-material PBR layers, or null. */
    public List<?> layers;
    public float scale;
}
