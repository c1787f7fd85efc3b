/*
 * Immutable bundle of one material's draw parameters: the constructor takes every value
 * positionally and stores it, sometimes under a different field name, and the two methods classify
 * the call by its layer. Two pairs of fields hold the same value twice, count with indexCount and
 * offset with indexOffset, so either name can be read. The pupil and hidden-pupil flags are turned
 * into 0/1 ints, and the DDS flag into the layer.
 */
package jaltalix;

/**
 * One material's draw call: its range in the index buffer (bytes), textures, colours,
 * edge, and the PBR / NPR parameters the shaders read. Built by {@link SkinMeshRenderer}
 * from a {@link MaterialSlot} and its material layer.
 */
public class DrawCall {
    public final int index;
    public final String name;
    public final int textureId;
    public final int indexCount;
    public final int count;
    public final long indexOffset;
    public final int offset;
    public final float diffuseR, diffuseG, diffuseB, diffuseA;
    public final float specularR, specularG, specularB, shininess;
    public final float ambientR, ambientG, ambientB;
    public final int toonTexId;
    public final int spaTexId;
    public final int spaMode;
    public final int pupilMode;
    public final int hideMask;
    /** 0 = opaque, 1 = translucent. */
    public final int layer;
    public final boolean visible;
    public final float outlineR, outlineG, outlineB, outlineA;
    public final float edgeSize;
    public final boolean noCull;
    public final boolean pbrEnabled;
    public final int normalMapTexture;
    public final boolean normalBC5;
    public final int ormMapTexture;
    public final float roughness, metalness, occlusion, normalScale;
    public final int ormSwizzleX, ormSwizzleY, ormSwizzleZ;
    public final int overrideTexture;
    public final int emissiveMapTexture;
    public final boolean normalSubBC5;
    public final float emission;
    public final float ormLoopNum;
    public final float smoothness;
    public final int subsurfaceMode;
    public final float rainTranslucency;
    public final int metalnessMapTexture;
    public final int smoothnessMapType;
    public final int emissiveMapMode;
    public final float emissiveBlinkSpeed;
    public final int normalSubMapTexture;
    public final float emissiveColorR, emissiveColorG, emissiveColorB;
    public final int emissiveBlinkMode;
    public final float normalSubLoopNum;
    public final int nprMode;
    public final float nprRimParamX, nprRimParamY;
    public final float nprShadowParamX, nprShadowParamY, nprShadowParamZ;
    public final float normalSubScale;

    /**
     * With over sixty mostly float and int parameters the order is the only check: swapping two
     * adjacent arguments of the same type compiles and silently changes the material. Match each
     * argument to its field through the assignments below, since names differ, e.g. specular fills
     * occlusion, albedoMapId fills overrideTexture and shadowTau fills nprRimParamX.
     */
    public DrawCall(int index, String name, int textureId, int indexCount, int indexOffset,
            float diffuseR, float diffuseG, float diffuseB, float diffuseA,
            float specularR, float specularG, float specularB, float specularPower,
            float ambientR, float ambientG, float ambientB,
            int toonId, int sphereId, int sphereMode,
            boolean pupil, boolean hidePupil, boolean drawEdge,
            float edgeR, float edgeG, float edgeB, float edgeA, float edgeSize,
            boolean isDds, boolean noCull,
            boolean hasPbr, int normalMapId, boolean normalBC5,
            int packedMapId, float roughness, float metalness, float specular, float normalScale,
            int smoothnessChannel, int metalnessChannel, int occlusionChannel,
            int albedoMapId, int emissiveMapId, boolean emissiveBC5,
            float emissiveIntensity, float emissiveScale, float smoothnessShadow, int customMode, float customValue,
            int occlusionMapId, int occlusionMapChannel, int emissiveMode, float emissiveBlink,
            int parallaxMapId, int parallaxMode, float customColorR, float customColorG, float customColorB,
            int customColorMode, float customScale,
            int shadowMode, float dualTexBlendStart, float dualTexBlendEnd,
            float shadowSteep, float shadowTau, float shadowSpanningSharpness, float pomHeightScale) {
        this.index = index;
        this.name = name;
        this.textureId = textureId;
        this.indexCount = indexCount;
        this.count = indexCount;
        // The int offset is widened into the long field and also kept as an int in offset; per the
        // class comment both count bytes.
        this.indexOffset = indexOffset;
        this.offset = indexOffset;
        this.diffuseR = diffuseR;
        this.diffuseG = diffuseG;
        this.diffuseB = diffuseB;
        this.diffuseA = diffuseA;
        this.specularR = specularR;
        this.specularG = specularG;
        this.specularB = specularB;
        this.shininess = specularPower;
        this.ambientR = ambientR;
        this.ambientG = ambientG;
        this.ambientB = ambientB;
        this.toonTexId = toonId;
        this.spaTexId = sphereId;
        this.spaMode = sphereMode;
        // pupil and hidePupil become 1 when true and 0 when false.
        this.pupilMode = pupil ? 1 : 0;
        this.hideMask = hidePupil ? 1 : 0;
        // The layer comes only from isDds: a DDS material gets layer 1 and is reported
        // translucent, every other material gets layer 0 and is reported opaque, whatever its
        // diffuse alpha.
        this.layer = isDds ? 1 : 0;
        // visible records drawEdge, the edge flag, next to the outline colour and edgeSize that
        // follow.
        this.visible = drawEdge;
        this.outlineR = edgeR;
        this.outlineG = edgeG;
        this.outlineB = edgeB;
        this.outlineA = edgeA;
        this.edgeSize = edgeSize;
        this.noCull = noCull;
        this.pbrEnabled = hasPbr;
        this.normalMapTexture = normalMapId;
        this.normalBC5 = normalBC5;
        this.ormMapTexture = packedMapId;
        this.roughness = roughness;
        this.metalness = metalness;
        this.occlusion = specular;
        this.normalScale = normalScale;
        // The three channel selectors of the packed map go to ormSwizzleX, Y and Z in the order
        // smoothness, metalness, occlusion.
        this.ormSwizzleX = smoothnessChannel;
        this.ormSwizzleY = metalnessChannel;
        this.ormSwizzleZ = occlusionChannel;
        this.overrideTexture = albedoMapId;
        this.emissiveMapTexture = emissiveMapId;
        this.normalSubBC5 = emissiveBC5;
        this.emission = emissiveIntensity;
        this.ormLoopNum = emissiveScale;
        this.smoothness = smoothnessShadow;
        this.subsurfaceMode = customMode;
        this.rainTranslucency = customValue;
        this.metalnessMapTexture = occlusionMapId;
        this.smoothnessMapType = occlusionMapChannel;
        this.emissiveMapMode = emissiveMode;
        this.emissiveBlinkSpeed = emissiveBlink;
        this.normalSubMapTexture = parallaxMapId;
        this.emissiveColorR = customColorR;
        this.emissiveColorG = customColorG;
        this.emissiveColorB = customColorB;
        this.emissiveBlinkMode = customColorMode;
        this.normalSubLoopNum = customScale;
        // The shadow mode, the blend start and end and the steepness fill nprMode and
        // nprShadowParamX to Z; tau and spanning sharpness fill the rim pair.
        this.nprMode = shadowMode;
        this.nprShadowParamX = dualTexBlendStart;
        this.nprShadowParamY = dualTexBlendEnd;
        this.nprShadowParamZ = shadowSteep;
        this.nprRimParamX = shadowTau;
        this.nprRimParamY = shadowSpanningSharpness;
        this.normalSubScale = pomHeightScale;
    }

    /**
     * True exactly when the layer is nonzero, which the constructor makes so only for DDS
     * materials.
     */
    public boolean isTranslucent() {
        return layer != 0;
    }

    /**
     * Returns one of two labels, translucent or opaque, from isTranslucent.
     */
    public String getBlendMode() {
        return isTranslucent() ? "translucent" : "opaque";
    }
}
