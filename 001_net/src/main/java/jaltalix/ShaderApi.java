package jaltalix;

import java.lang.reflect.InvocationTargetException;

/**
 * Contract for interacting with the active shader renderer.
 */
public interface ShaderApi {
    enum RenderMode {
        VANILLA,
        IRIS_PASSTHRU,
        IRIS_MRT
    }

    enum EntityRenderType {
        ENTITY_CUTOUT,
        ENTITY_TRANSLUCENT,
        SHADOW_ENTITY_CUTOUT
    }

    RenderMode getRenderMode(boolean inShadowPass);

    boolean isShaderActive();

    // Returns opaque objects rather than Iris types.
    Object getRenderTarget(EntityRenderType type);

    Integer getRenderTargetId(EntityRenderType type);

    boolean isShadowActive();

    void enableShadowPass(Object previousState) throws IllegalAccessException,
        InvocationTargetException;

    void disableShadowPass(Object previousState) throws IllegalAccessException,
        InvocationTargetException;

    void resetShaders();
}
