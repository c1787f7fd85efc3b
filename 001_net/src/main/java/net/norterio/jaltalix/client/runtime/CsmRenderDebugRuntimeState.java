/*
 * Keeps two independent debug view indices, one for normals and one for shadow and lighting
 * channels. Each index steps through its own fixed list of labels, and every step prints the new
 * label to standard output. Only the cycle methods write the indices and both use modulo, so
 * getters can index the arrays directly.
 */
package net.norterio.jaltalix.client.runtime;

public final class CsmRenderDebugRuntimeState {
    /**
     * Two entries, so cycling toggles between 0 and 1.
     */
    private static final String[] NORMAL_DEBUG_NAMES = {
        "OFF",
        "Geometric normal (csm_normalM)"
    };

    /**
     * Sixteen entries with index 0 as "OFF", so the sixteenth cycle from 0 lands back on 0.
     */
    private static final String[] SHADOW_DEBUG_NAMES = {
        "OFF",
        "Shadow Map (csmShadowOut, white=lit)",
        "Toon Base (csm_toonColor)",
        "Shadow Toon (csm_shdToon)",
        "Toon Ratio (shdToon/toonColor)",
        "PBR Roughness",
        "PBR Metalness",
        "PBR AO (Occlusion)",
        "NPR: World GeoNormal (RGB=XYZ, should be camera-stable)",
        "NPR: World LightDir (RGB=XYZ, should be camera-stable)",
        "NPR: faceSun (R=toward, G=away, should be camera-stable)",
        "BRIGHT: Raw Texture (no lighting, no diffuseColor)",
        "BRIGHT: Albedo (texture * diffuseColor, pre-DoLighting)",
        "BRIGHT: After DoLighting (post-DoLighting, pre-AO)",
        "BRIGHT: LightMap (R=block, G=sky)",
        "BRIGHT: Constant Gray 0.5 (FULL vs LITE deferred test)"
    };

    private static volatile int normalDebugMode = 0;
    private static volatile int shadowDebugMode = 0;

    private CsmRenderDebugRuntimeState() {
    }

    public static void cycleNormalDebug() {
        // Modulo wrap: from index 1 the next cycle gives (1 + 1) % 2 = 0.
        normalDebugMode = (normalDebugMode + 1) % NORMAL_DEBUG_NAMES.length;
        System.out.println("[JaltaLix] Normal debug: " + NORMAL_DEBUG_NAMES[normalDebugMode]);
    }

    public static int getNormalDebugMode() {
        return normalDebugMode;
    }

    public static String getNormalDebugName() {
        return NORMAL_DEBUG_NAMES[normalDebugMode];
    }

    public static void cycleShadowDebug() {
        // Same wrap for the shadow list: from index 15, (15 + 1) % 16 = 0.
        shadowDebugMode = (shadowDebugMode + 1) % SHADOW_DEBUG_NAMES.length;
        System.out.println("[JaltaLix] Shadow debug: " + SHADOW_DEBUG_NAMES[shadowDebugMode]);
    }

    public static int getShadowDebugMode() {
        return shadowDebugMode;
    }

    public static String getShadowDebugName() {
        return SHADOW_DEBUG_NAMES[shadowDebugMode];
    }
}
