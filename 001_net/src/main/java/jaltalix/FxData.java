package jaltalix;

/**
 * The material settings read from a ray-mmd style material .fx file by {@link FxFileParser}:
 * texture paths (resolved), map sources, swizzles, scales, emissive and NPR parameters.
 */
public record FxData(
        String normalMapPath, float normalMapScale,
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
}
