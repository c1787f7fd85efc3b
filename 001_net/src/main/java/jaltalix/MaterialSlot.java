package jaltalix;

/**
 * One PMX material of a {@link MeshRenderData}: colours, edge, texture indices (-1 = none),
 * toon/sphere modes, its range in the index buffer, draw flags and memo.
 */
public class MaterialSlot {
    public String name;
    public String memo = "";
    public float diffuseR, diffuseG, diffuseB, diffuseA;
    public float specularR, specularG, specularB, specularPower;
    public float ambientR, ambientG, ambientB;
    public float edgeR, edgeG, edgeB, edgeA, edgeSize;
    public int drawFlags;
    public int diffuseTextureIndex = -1;
    public int sphereTextureIndex = -1;
    public int sphereMode;
    public int toonMode;
    public int toonTextureIndex = -1;
    public int indexOffset;
    public int indexCount;
}
