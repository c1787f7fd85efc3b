/*
 * Holds one material's PBR and NPR settings as public final fields that are set once, in the
 * constructor, and never change afterwards. The class has no behaviour: paths, channel selectors,
 * modes and factors are stored exactly as passed, with no validation, clamping or defaults, so
 * null paths and out-of-range numbers reach whatever reads the fields. Callers must pass the
 * forty-one constructor arguments in declaration order, because each field is filled from exactly
 * one argument by its position.
 */
package jaltalix;

/**
 * One material's PBR / NPR layer, read from a ray-mmd style material .fx file by {@link FxFileParser}
 * (texture paths resolved): the per-material entries of {@link MeshRenderData#layers} that
 * {@link SkinMeshRenderer} turns into {@link DrawCall}s.
 */
public final class FxData {
    /**
     * The six String fields (normalMap, packedMap, albedoMapFile, parallaxMapFile, occlusionMap,
     * emissiveMap) keep the reference passed in, which may be null.
     */
    public final String normalMap;
    public final float normalScale;
    public final String packedMap;
    public final int smoothnessChannel;
    public final int parallaxMapFrom;
    public final float smoothness;
    public final int metalnessChannel;
    public final float metalness;
    public final int occlusionChannel;
    public final float specular;
    public final int albedoMapFrom;
    public final int albedoApplyScale;
    public final boolean applyDiffuse;
    public final float albedoR;
    public final float albedoG;
    public final float albedoB;
    public final int alphaMapFrom;
    public final float alpha;
    public final String albedoMapFile;
    public final String parallaxMapFile;
    public final float heightScale;
    public final float customScale;
    public final boolean applySmoothness;
    public final float emissiveScale;
    public final String occlusionMap;
    public final int customMode;
    public final float emissiveIntensity;
    public final int emissiveMode;
    public final String emissiveMap;
    public final float customColorR;
    public final float customColorG;
    public final float customColorB;
    public final int customColorMode;
    public final float emissiveBlink;
    public final int shadowMode;
    public final float blendStart;
    public final float blendEnd;
    public final float shadowSteep;
    public final float shadowTau;
    public final float shadowSharpness;
    public final float customValue;

    /**
     * Each field is assigned from the argument at the same position in this list, whatever the
     * parameter is called, so reordering either list moves values between fields without any
     * error.
     */
    public FxData(String normalMapPath, float normalMapScale,
            String roughnessMapPath,
            int smoothnessMapSwizzle, int smoothnessMapType, float smoothness,
            int metalnessMapSwizzle, float metalness,
            int occlusionMapSwizzle, float aoStrength,
            int albedoMapFrom, int albedoMapApplyScale,
            boolean albedoMapApplyDiffuse,
            float albedoR, float albedoG, float albedoB,
            int alphaMapFrom, float alpha,
            String albedoMapPath,
            String normalSubMapPath, float normalSubMapScale, float normalSubMapLoopNum,
            boolean smoothnessMapApplyScale, float smoothnessMapLoopNum,
            String metalnessMapPath,
            int customEnable,
            float emissiveIntensity,
            int emissiveMapFrom, String emissiveMapPath,
            float emissiveR, float emissiveG, float emissiveB,
            int emissiveBlink, float emissiveBlinkValue,
            int nprFlags, float nprNormalBias, float nprShadowBias, float nprShadowThreshold, float nprRimIntensity, float nprRimWidth,
            float rainTranslucency) {
        this.normalMap = normalMapPath;
        this.normalScale = normalMapScale;
        // packedMap takes the third argument, the path passed as roughnessMapPath, and the next
        // two fields take the two int selectors that follow it.
        this.packedMap = roughnessMapPath;
        this.smoothnessChannel = smoothnessMapSwizzle;
        this.parallaxMapFrom = smoothnessMapType;
        this.smoothness = smoothness;
        this.metalnessChannel = metalnessMapSwizzle;
        this.metalness = metalness;
        this.occlusionChannel = occlusionMapSwizzle;
        // specular is filled from the tenth argument, the one passed as aoStrength.
        this.specular = aoStrength;
        this.albedoMapFrom = albedoMapFrom;
        this.albedoApplyScale = albedoMapApplyScale;
        this.applyDiffuse = albedoMapApplyDiffuse;
        this.albedoR = albedoR;
        this.albedoG = albedoG;
        this.albedoB = albedoB;
        this.alphaMapFrom = alphaMapFrom;
        this.alpha = alpha;
        this.albedoMapFile = albedoMapPath;
        // The three normal-sub-map arguments land in parallaxMapFile, heightScale and customScale,
        // in that order.
        this.parallaxMapFile = normalSubMapPath;
        this.heightScale = normalSubMapScale;
        this.customScale = normalSubMapLoopNum;
        this.applySmoothness = smoothnessMapApplyScale;
        // emissiveScale takes smoothnessMapLoopNum, and occlusionMap on the next line takes
        // metalnessMapPath.
        this.emissiveScale = smoothnessMapLoopNum;
        this.occlusionMap = metalnessMapPath;
        this.customMode = customEnable;
        this.emissiveIntensity = emissiveIntensity;
        this.emissiveMode = emissiveMapFrom;
        this.emissiveMap = emissiveMapPath;
        // The emissive colour arguments fill customColorR, G and B; the int emissiveBlink goes to
        // customColorMode, while the float emissiveBlinkValue goes to the emissiveBlink field.
        this.customColorR = emissiveR;
        this.customColorG = emissiveG;
        this.customColorB = emissiveB;
        this.customColorMode = emissiveBlink;
        this.emissiveBlink = emissiveBlinkValue;
        // The six NPR arguments map in order to shadowMode, blendStart, blendEnd, shadowSteep,
        // shadowTau and shadowSharpness; the final rainTranslucency argument becomes customValue.
        this.shadowMode = nprFlags;
        this.blendStart = nprNormalBias;
        this.blendEnd = nprShadowBias;
        this.shadowSteep = nprShadowThreshold;
        this.shadowTau = nprRimIntensity;
        this.shadowSharpness = nprRimWidth;
        this.customValue = rainTranslucency;
    }
}
