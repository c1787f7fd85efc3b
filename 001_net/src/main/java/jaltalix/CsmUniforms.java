/*
 * Caches the OpenGL uniform locations of one shader program in static fields, so draw code can
 * fetch them through getters instead of querying GL on each draw. loadUniformLocations looks up
 * every csm-prefixed name for the given program and remembers that program's id. A second call for
 * the same id returns without querying. reset puts every field back to the -2 sentinel and forgets
 * the id. Only one program is cached at a time, so switching back and forth between two programs
 * re-queries every name on each switch. The state is static and unsynchronized, and the GL queries
 * need a context that is current on the calling thread.
 */
package jaltalix;

import org.lwjgl.opengl.GL20;

/**
 * Adding a uniform takes four matching edits: a field set to -2, a query in loadUniformLocations,
 * a getter, and a line in reset. A field left out of reset keeps its old location after the cache
 * is cleared.
 */
public final class CsmUniforms {
    // -2 marks a location that has not been looked up yet
    private static int modeLocation = -2;
    /**
     * Each field holds the location of the uniform named csm plus the field name, capitalised and
     * without the Location suffix. For example, diffColorLocation is queried as csmDiffColor and
     * normalSubLoopNumLocation as csmNormalSubLoopNum.
     */
    private static int diffColorLocation = -2;
    private static int ambColorLocation = -2;
    private static int specColorLocation = -2;
    private static int shininessLocation = -2;
    private static int toonModeLocation = -2;
    private static int toonTexLocation = -2;
    private static int spaModeLocation = -2;
    private static int spaTexLocation = -2;
    private static int edgeSizeLocation = -2;
    private static int faceModeLocation = -2;
    private static int pupilModeLocation = -2;
    private static int pupilTimeLocation = -2;
    private static int debugNormalLocation = -2;
    private static int debugShadowLocation = -2;
    private static int dustLevelLocation = -2;
    /**
     * The rain fields, from rainTexLocation through rainRivuletCountLocation, are loaded and reset
     * with the rest. The printout in loadUniformLocations shows none of them, so a missing rain
     * uniform only shows up by reading the getters.
     */
    private static int rainTexLocation = -2;
    private static int rainDebugLocation = -2;
    private static int wetLevelLocation = -2;
    private static int rainDownModelLocation = -2;
    private static int rainQualityLocation = -2;
    private static int ultraRainActiveLocation = -2;
    private static int rainStateTexLocation = -2;
    private static int rainStateTexelSizeLocation = -2;
    private static int rainStateBoundsMinLocation = -2;
    private static int rainStateBoundsSizeLocation = -2;
    private static int rainSimTimeLocation = -2;
    private static int rainSplashBufferLocation = -2;
    private static int rainSplashWriteCountLocation = -2;
    private static int rainSplashCapacityLocation = -2;
    private static int rainRivuletBufferLocation = -2;
    private static int rainRivuletCountLocation = -2;
    private static int bodyRotLocation = -2;
    // PBR uniforms
    private static int pbrModeLocation = -2;
    /**
     * The PBR group keeps the same sentinel and naming rule. Only pbrModeLocation from this group
     * appears in the debug printout.
     */
    private static int normalMapLocation = -2;
    private static int ormMapLocation = -2;
    private static int roughnessLocation = -2;
    private static int metalnessLocation = -2;
    private static int occlusionLocation = -2;
    private static int normalScaleLocation = -2;
    private static int normalBC5Location = -2;
    private static int normalSubBC5Location = -2;
    private static int ormSwizzleLocation = -2;
    private static int normalSubMapLocation = -2;
    private static int normalSubScaleLocation = -2;
    private static int normalSubLoopNumLocation = -2;

    /**
     * These material fields are queried after the PBR group and also reset in a separate block at
     * the end of reset, so new fields added here need their reset line there too.
     */
    private static int smoothnessLocation = -2;
    private static int smoothnessMapTypeLocation = -2;
    private static int ormLoopNumLocation = -2;
    private static int metalnessMapLocation = -2;
    private static int subsurfaceModeLocation = -2;
    private static int emissionLocation = -2;
    private static int emissiveMapLocation = -2;
    private static int emissiveMapModeLocation = -2;
    private static int emissiveColorLocation = -2;
    private static int emissiveBlinkModeLocation = -2;
    private static int emissiveBlinkSpeedLocation = -2;
    private static int nprModeLocation = -2;
    private static int nprShadowParamsLocation = -2;
    private static int nprRimParamsLocation = -2;
    private static int rainTranslucencyLocation = -2;

    /**
     * Id of the program whose locations the fields currently hold; -1 means none.
     * loadUniformLocations compares it with its argument to decide whether it can skip the
     * queries.
     */
    private static int programId = -1;

    /**
     * The program must already be linked, because GL only reports locations for the active
     * uniforms of a linked program.
     */
    public static void loadUniformLocations(int program) {
        // The cache counts as filled only when the id matches and modeLocation has left -2. A
        // shader without csmMode yields -1, which still counts as filled, so such a shader is not
        // re-queried on every call. Example: load(7) queries everything, a second load(7) returns
        // here, and load(9) falls through and overwrites every field.
        if (programId == program && modeLocation != -2) {
            return;
        }

        // glGetUniformLocation returns -1 for a name that is not an active uniform, including one
        // that is declared but removed by the GLSL compiler because it is unused. Any field may
        // therefore end up -1 for a given shader.
        modeLocation = GL20.glGetUniformLocation(program, "csmMode");
        diffColorLocation = GL20.glGetUniformLocation(program, "csmDiffColor");
        ambColorLocation = GL20.glGetUniformLocation(program, "csmAmbColor");
        specColorLocation = GL20.glGetUniformLocation(program, "csmSpecColor");
        shininessLocation = GL20.glGetUniformLocation(program, "csmShininess");
        toonModeLocation = GL20.glGetUniformLocation(program, "csmToonMode");
        toonTexLocation = GL20.glGetUniformLocation(program, "csmToonTex");
        spaModeLocation = GL20.glGetUniformLocation(program, "csmSpaMode");
        spaTexLocation = GL20.glGetUniformLocation(program, "csmSpaTex");
        edgeSizeLocation = GL20.glGetUniformLocation(program, "csmEdgeSize");
        faceModeLocation = GL20.glGetUniformLocation(program, "csmFaceMode");
        pupilModeLocation = GL20.glGetUniformLocation(program, "csmPupilMode");
        pupilTimeLocation = GL20.glGetUniformLocation(program, "csmPupilTime");
        debugNormalLocation = GL20.glGetUniformLocation(program, "csmDebugNormal");
        debugShadowLocation = GL20.glGetUniformLocation(program, "csmDebugShadow");
        dustLevelLocation = GL20.glGetUniformLocation(program, "csmDustLevel");
        rainTexLocation = GL20.glGetUniformLocation(program, "csmRainTex");
        rainDebugLocation = GL20.glGetUniformLocation(program, "csmRainDebug");
        wetLevelLocation = GL20.glGetUniformLocation(program, "csmWetLevel");
        rainDownModelLocation = GL20.glGetUniformLocation(program, "csmRainDownModel");
        rainQualityLocation = GL20.glGetUniformLocation(program, "csmRainQuality");
        ultraRainActiveLocation = GL20.glGetUniformLocation(program, "csmUltraRainActive");
        rainStateTexLocation = GL20.glGetUniformLocation(program, "csmRainStateTex");
        rainStateTexelSizeLocation = GL20.glGetUniformLocation(program, "csmRainStateTexelSize");
        rainStateBoundsMinLocation = GL20.glGetUniformLocation(program, "csmRainStateBoundsMin");
        rainStateBoundsSizeLocation = GL20.glGetUniformLocation(program, "csmRainStateBoundsSize");
        rainSimTimeLocation = GL20.glGetUniformLocation(program, "csmRainSimTime");
        rainSplashBufferLocation = GL20.glGetUniformLocation(program, "csmRainSplashBuffer");
        rainSplashWriteCountLocation = GL20.glGetUniformLocation(program, "csmRainSplashWriteCount");
        rainSplashCapacityLocation = GL20.glGetUniformLocation(program, "csmRainSplashCapacity");
        rainRivuletBufferLocation = GL20.glGetUniformLocation(program, "csmRainRivuletBuffer");
        rainRivuletCountLocation = GL20.glGetUniformLocation(program, "csmRainRivuletCount");
        bodyRotLocation = GL20.glGetUniformLocation(program, "csmBodyRot");
        // PBR uniforms
        pbrModeLocation = GL20.glGetUniformLocation(program, "csmPbrMode");
        normalMapLocation = GL20.glGetUniformLocation(program, "csmNormalMap");
        ormMapLocation = GL20.glGetUniformLocation(program, "csmOrmMap");
        roughnessLocation = GL20.glGetUniformLocation(program, "csmRoughness");
        metalnessLocation = GL20.glGetUniformLocation(program, "csmMetalness");
        occlusionLocation = GL20.glGetUniformLocation(program, "csmOcclusion");
        normalScaleLocation = GL20.glGetUniformLocation(program, "csmNormalScale");
        normalBC5Location = GL20.glGetUniformLocation(program, "csmNormalBC5");
        normalSubBC5Location = GL20.glGetUniformLocation(program, "csmNormalSubBC5");
        ormSwizzleLocation = GL20.glGetUniformLocation(program, "csmOrmSwizzle");
        normalSubMapLocation = GL20.glGetUniformLocation(program, "csmNormalSubMap");
        normalSubScaleLocation = GL20.glGetUniformLocation(program, "csmNormalSubScale");
        normalSubLoopNumLocation = GL20.glGetUniformLocation(program, "csmNormalSubLoopNum");

        smoothnessLocation = GL20.glGetUniformLocation(program, "csmSmoothness");
        smoothnessMapTypeLocation = GL20.glGetUniformLocation(program, "csmSmoothnessMapType");
        ormLoopNumLocation = GL20.glGetUniformLocation(program, "csmOrmLoopNum");
        metalnessMapLocation = GL20.glGetUniformLocation(program, "csmMetalnessMap");
        subsurfaceModeLocation = GL20.glGetUniformLocation(program, "csmSubsurfaceMode");
        emissionLocation = GL20.glGetUniformLocation(program, "csmEmission");
        emissiveMapLocation = GL20.glGetUniformLocation(program, "csmEmissiveMap");
        emissiveMapModeLocation = GL20.glGetUniformLocation(program, "csmEmissiveMapMode");
        emissiveColorLocation = GL20.glGetUniformLocation(program, "csmEmissiveColor");
        emissiveBlinkModeLocation = GL20.glGetUniformLocation(program, "csmEmissiveBlinkMode");
        emissiveBlinkSpeedLocation = GL20.glGetUniformLocation(program, "csmEmissiveBlinkSpeed");
        nprModeLocation = GL20.glGetUniformLocation(program, "csmNprMode");
        nprShadowParamsLocation = GL20.glGetUniformLocation(program, "csmNprShadowParams");
        nprRimParamsLocation = GL20.glGetUniformLocation(program, "csmNprRimParams");
        rainTranslucencyLocation = GL20.glGetUniformLocation(program, "csmRainTranslucency");

        // The id is stored only after all queries. If a query threw, programId would still name
        // the previous program, and the next call would query again instead of trusting
        // half-filled fields.
        programId = program;

        // The printout is gated by the csm_uniforms debug flag. It covers only the mode, colour,
        // shininess, toon, spa, edge, face, pupil, dust and pbr-mode locations, plus the program
        // id.
        if (DebugFlags.isEnabled("csm_uniforms")) {
            System.out.printf("[JaltaLix] CSM uniforms: csmMode=%d diff=%d amb=%d spec=%d shin=%d toon=%d/%d spa=%d/%d edge=%d face=%d pupil=%d pupilTime=%d dust=%d pbr=%d (prog=%d)%n",
                    modeLocation, diffColorLocation, ambColorLocation, specColorLocation,
                    shininessLocation, toonModeLocation, toonTexLocation,
                    spaModeLocation, spaTexLocation, edgeSizeLocation, faceModeLocation, pupilModeLocation, pupilTimeLocation, dustLevelLocation, pbrModeLocation, program);
        }
    }

    /**
     * The getters return the cached value as is: -2 if nothing has been loaded since startup or
     * the last reset, -1 for a uniform the program lacks, and otherwise a location that is only
     * meaningful for the program last passed to loadUniformLocations.
     */
    public static int getModeLocation() {
        return modeLocation;
    }

    public static int getDiffColorLocation() {
        return diffColorLocation;
    }

    public static int getAmbColorLocation() {
        return ambColorLocation;
    }

    public static int getSpecColorLocation() {
        return specColorLocation;
    }

    public static int getShininessLocation() {
        return shininessLocation;
    }

    public static int getToonModeLocation() {
        return toonModeLocation;
    }

    public static int getToonTexLocation() {
        return toonTexLocation;
    }

    public static int getSpaModeLocation() {
        return spaModeLocation;
    }

    public static int getSpaTexLocation() {
        return spaTexLocation;
    }

    public static int getEdgeSizeLocation() {
        return edgeSizeLocation;
    }

    public static int getFaceModeLocation() {
        return faceModeLocation;
    }

    public static int getPupilModeLocation() {
        return pupilModeLocation;
    }

    public static int getPupilTimeLocation() {
        return pupilTimeLocation;
    }

    public static int getDebugNormalLocation() {
        return debugNormalLocation;
    }

    public static int getDebugShadowLocation() {
        return debugShadowLocation;
    }

    public static int getDustLevelLocation() {
        return dustLevelLocation;
    }

    public static int getRainTexLocation() {
        return rainTexLocation;
    }

    public static int getRainDebugLocation() {
        return rainDebugLocation;
    }

    public static int getWetLevelLocation() {
        return wetLevelLocation;
    }

    public static int getRainDownModelLocation() {
        return rainDownModelLocation;
    }

    public static int getRainQualityLocation() {
        return rainQualityLocation;
    }

    public static int getUltraRainActiveLocation() {
        return ultraRainActiveLocation;
    }

    public static int getRainStateTexLocation() {
        return rainStateTexLocation;
    }

    public static int getRainStateTexelSizeLocation() {
        return rainStateTexelSizeLocation;
    }

    public static int getRainStateBoundsMinLocation() {
        return rainStateBoundsMinLocation;
    }

    public static int getRainStateBoundsSizeLocation() {
        return rainStateBoundsSizeLocation;
    }

    public static int getRainSimTimeLocation() {
        return rainSimTimeLocation;
    }

    public static int getRainSplashBufferLocation() {
        return rainSplashBufferLocation;
    }

    public static int getRainSplashWriteCountLocation() {
        return rainSplashWriteCountLocation;
    }

    public static int getRainSplashCapacityLocation() {
        return rainSplashCapacityLocation;
    }

    public static int getRainRivuletBufferLocation() {
        return rainRivuletBufferLocation;
    }

    public static int getRainRivuletCountLocation() {
        return rainRivuletCountLocation;
    }

    public static int getBodyRotLocation() {
        return bodyRotLocation;
    }

    public static int getPbrModeLocation() {
        return pbrModeLocation;
    }

    public static int getNormalMapLocation() {
        return normalMapLocation;
    }

    public static int getOrmMapLocation() {
        return ormMapLocation;
    }

    public static int getRoughnessLocation() {
        return roughnessLocation;
    }

    public static int getMetalnessLocation() {
        return metalnessLocation;
    }

    public static int getOcclusionLocation() {
        return occlusionLocation;
    }

    public static int getNormalScaleLocation() {
        return normalScaleLocation;
    }

    public static int getNormalBC5Location() {
        return normalBC5Location;
    }

    public static int getNormalSubBC5Location() {
        return normalSubBC5Location;
    }

    public static int getOrmSwizzleLocation() {
        return ormSwizzleLocation;
    }

    public static int getNormalSubMapLocation() {
        return normalSubMapLocation;
    }

    public static int getNormalSubScaleLocation() {
        return normalSubScaleLocation;
    }

    public static int getNormalSubLoopNumLocation() {
        return normalSubLoopNumLocation;
    }

    public static int getSmoothnessLocation() {
        return smoothnessLocation;
    }

    public static int getSmoothnessMapTypeLocation() {
        return smoothnessMapTypeLocation;
    }

    public static int getOrmLoopNumLocation() {
        return ormLoopNumLocation;
    }

    public static int getMetalnessMapLocation() {
        return metalnessMapLocation;
    }

    public static int getSubsurfaceModeLocation() {
        return subsurfaceModeLocation;
    }

    public static int getEmissionLocation() {
        return emissionLocation;
    }

    public static int getEmissiveMapLocation() {
        return emissiveMapLocation;
    }

    public static int getEmissiveMapModeLocation() {
        return emissiveMapModeLocation;
    }

    public static int getEmissiveColorLocation() {
        return emissiveColorLocation;
    }

    public static int getEmissiveBlinkModeLocation() {
        return emissiveBlinkModeLocation;
    }

    public static int getEmissiveBlinkSpeedLocation() {
        return emissiveBlinkSpeedLocation;
    }

    public static int getNprModeLocation() {
        return nprModeLocation;
    }

    public static int getNprShadowParamsLocation() {
        return nprShadowParamsLocation;
    }

    public static int getNprRimParamsLocation() {
        return nprRimParamsLocation;
    }

    public static int getRainTranslucencyLocation() {
        return rainTranslucencyLocation;
    }

    /**
     * Clears the cache so the next loadUniformLocations queries again for whatever id it gets.
     * This matters when a program is relinked, or deleted and its id reused. The cache check
     * compares only the id, so without a reset the locations from the old link would be returned.
     */
    public static void reset() {
        modeLocation = -2;
        diffColorLocation = -2;
        ambColorLocation = -2;
        specColorLocation = -2;
        shininessLocation = -2;
        toonModeLocation = -2;
        toonTexLocation = -2;
        spaModeLocation = -2;
        spaTexLocation = -2;
        edgeSizeLocation = -2;
        faceModeLocation = -2;
        pupilModeLocation = -2;
        pupilTimeLocation = -2;
        debugNormalLocation = -2;
        debugShadowLocation = -2;
        dustLevelLocation = -2;
        rainTexLocation = -2;
        rainDebugLocation = -2;
        wetLevelLocation = -2;
        rainDownModelLocation = -2;
        rainQualityLocation = -2;
        ultraRainActiveLocation = -2;
        rainStateTexLocation = -2;
        rainStateTexelSizeLocation = -2;
        rainStateBoundsMinLocation = -2;
        rainStateBoundsSizeLocation = -2;
        rainSimTimeLocation = -2;
        rainSplashBufferLocation = -2;
        rainSplashWriteCountLocation = -2;
        rainSplashCapacityLocation = -2;
        rainRivuletBufferLocation = -2;
        rainRivuletCountLocation = -2;
        bodyRotLocation = -2;
        // PBR uniforms
        pbrModeLocation = -2;
        normalMapLocation = -2;
        ormMapLocation = -2;
        roughnessLocation = -2;
        metalnessLocation = -2;
        occlusionLocation = -2;
        normalScaleLocation = -2;
        normalBC5Location = -2;
        normalSubBC5Location = -2;
        ormSwizzleLocation = -2;
        normalSubMapLocation = -2;
        normalSubScaleLocation = -2;
        normalSubLoopNumLocation = -2;
        smoothnessLocation = -2;
        smoothnessMapTypeLocation = -2;
        ormLoopNumLocation = -2;
        metalnessMapLocation = -2;
        subsurfaceModeLocation = -2;
        emissionLocation = -2;
        emissiveMapLocation = -2;
        emissiveMapModeLocation = -2;
        emissiveColorLocation = -2;
        emissiveBlinkModeLocation = -2;
        emissiveBlinkSpeedLocation = -2;
        nprModeLocation = -2;
        nprShadowParamsLocation = -2;
        nprRimParamsLocation = -2;
        rainTranslucencyLocation = -2;
        // Setting programId to -1 and modeLocation to -2 each fail the cache check on their own,
        // so either one would already force the next load to query.
        programId = -1;
    }
}
