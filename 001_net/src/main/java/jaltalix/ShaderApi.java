/*
 * Declares the calls the renderer makes to a shader renderer; IrisShaderApi forwards them to
 * IrisCompat, and NoopShaderApi answers with vanilla defaults.
 */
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
    Object getProgram(EntityRenderType type);

    /**
     * Boxed so that null can mean no id is available, which is what NoopShaderApi returns.
     */
    Integer getProgramId(EntityRenderType type);

    boolean hasProgramStateHooks();

    /**
     * Declares reflection exceptions, so callers must catch or rethrow them.
     */
    void setupProgramState(Object program) throws IllegalAccessException,
        InvocationTargetException;

    void clearProgramState(Object program) throws IllegalAccessException,
        InvocationTargetException;

    void resetShaders();
}
