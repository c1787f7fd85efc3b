package jaltalix;

import net.norterio.jaltalix.client.runtime.CsmClientEnvironment;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * The model's shadow state under a shader pack: the shadow map layout the shadow mode asks for (off, simplified,
 * native), the light of the last frame, and the PBR material packs (used in the PBR render mode).
 */
final class ShadowRenderer {
    private static final int MAX_LIGHTS = 2;          // sun and moon
    private static final int SHADOW_TEXTURE_UNIT = 5; // after the material textures (units 0-4)
    private static final float CELESTIAL_DISTANCE = 100.0f;

    private final RenderLayerSource layerSource;
    private final ModelConfig config;
    final PackManager packManager;
    boolean ready;
    boolean enabled;
    int shadowWidth;
    int shadowHeight;
    int cascadeCount;
    int sampleCount;
    int cullMode = GL11.GL_FRONT;
    int frameIndex;
    float shadowIntensity;
    final Vector3f sunPosition = new Vector3f();
    final Vector3f moonPosition = new Vector3f();
    final Vector3f lightDirection = new Vector3f(0.0f, 1.0f, 0.0f);
    final Matrix4f projection = new Matrix4f();
    long tick;
    float partialTicks;

    ShadowRenderer(RenderLayerSource layerSource, ModelConfig config) {
        this.layerSource = layerSource;
        this.config = config;
        boolean pbr = ModelConfig.RENDER_MODE_PBR.equals(ModelConfig.normalizeRenderMode(config != null ? config.renderMode : null));
        this.packManager = new PackManager(ModelConfig.resolvePbrMaterialsDir(CsmClientEnvironment.gameDir(), config), pbr);
        reload();
    }

    /** Lights casting a shadow at a time: the sun by day, the moon by night. */
    static int countLights() {
        return 1;
    }

    static int maxLights() {
        return MAX_LIGHTS;
    }

    static int textureUnit() {
        return SHADOW_TEXTURE_UNIT;
    }

    /** Applies the shadow mode and finds the material packs again; the next frame makes it ready. */
    void reload() {
        String mode = ModelConfig.normalizeShadowMode(config != null ? config.shadowMode : null);
        boolean nativeMode = ModelConfig.SHADOW_MODE_NATIVE.equals(mode);
        enabled = !ModelConfig.SHADOW_MODE_OFF.equals(mode);
        shadowWidth = shadowHeight = nativeMode ? 2048 : 1024;
        cascadeCount = nativeMode ? 4 : 1;
        sampleCount = nativeMode ? 16 : 4;
        ready = false;
        packManager.scan();
    }

    /** Takes the frame's light; the shadow fades out as the light sinks below dimAngle (radians) of elevation. */
    void render(Matrix4f projection, Vector3f lightDir, int frameIndex, long renderTime, float tickDelta, float dimAngle) {
        if (!enabled || projection == null || lightDir == null || lightDir.lengthSquared() == 0.0f) {
            ready = false;
            return;
        }
        this.projection.set(projection);
        lightDirection.set(lightDir).normalize();
        sunPosition.set(lightDirection).mul(CELESTIAL_DISTANCE);
        moonPosition.set(sunPosition).negate();
        float elevation = (float) Math.asin(Math.min(1.0f, Math.abs(lightDirection.y)));
        shadowIntensity = dimAngle > 0.0f ? Math.min(1.0f, elevation / dimAngle) : 1.0f;
        this.frameIndex = frameIndex;
        this.tick = renderTime;
        this.partialTicks = tickDelta;
        ready = true;
    }
}
