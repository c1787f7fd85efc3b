/*
 * Adapts ShaderApi onto IrisCompat as a stateless enum singleton, with each method forwarding to
 * one IrisCompat call. Render modes are mapped name for name from IrisCompat.IrisMode. Each
 * EntityRenderType is first turned into an IrisCompat key by programKey, and both program lookups
 * then pass that key on.
 */
package jaltalix;

import java.lang.reflect.InvocationTargetException;

public enum IrisShaderApi implements ShaderApi {
    INSTANCE;

    @Override
    public RenderMode getRenderMode(boolean inShadowPass) {
        IrisCompat.IrisMode mode = IrisCompat.resolveMode(inShadowPass);
        // A null mode is returned as null rather than switched on, because switching on a null
        // enum throws NullPointerException; callers must handle a null render mode.
        if (mode == null) return null;
        return switch (mode) {
            case MODE_VANILLA -> RenderMode.VANILLA;
            case MODE_IRIS_PASSTHRU -> RenderMode.IRIS_PASSTHRU;
            case MODE_IRIS_MRT -> RenderMode.IRIS_MRT;
        };
    }

    @Override
    public boolean isShaderActive() {
        return IrisCompat.isShaderPackInUse();
    }

    @Override
    public Object getProgram(EntityRenderType type) {
        return IrisCompat.getProgramForShader(programKey(type));
    }

    @Override
    public Integer getProgramId(EntityRenderType type) {
        return IrisCompat.getCachedProgramId(programKey(type));
    }

    @Override
    public boolean hasProgramStateHooks() {
        return IrisCompat.hasSetupState();
    }

    @Override
    public void setupProgramState(Object program) throws IllegalAccessException,
        InvocationTargetException {
        IrisCompat.invokeSetupState(program);
    }

    @Override
    public void clearProgramState(Object program) throws IllegalAccessException,
        InvocationTargetException {
        IrisCompat.invokeClearState(program);
    }

    @Override
    public void resetShaders() {
        IrisCompat.resetCaches();
    }

    private static Object programKey(EntityRenderType type) {
        // With no default branch, this switch expression must name every EntityRenderType
        // constant, so adding a constant fails to compile until a key is chosen here.
        return switch (type) {
            case ENTITY_CUTOUT -> IrisCompat.getEntitiesCutoutKey();
            case ENTITY_TRANSLUCENT -> IrisCompat.getEntitiesTranslucentKey();
            case SHADOW_ENTITY_CUTOUT -> IrisCompat.getShadowEntitiesCutoutKey();
        };
    }
}
