/*
 * Fallback ShaderApi singleton for when no shader renderer is used: it always reports VANILLA and
 * no active shader, returns null for every program and program id, and makes the state and reset
 * calls do nothing without throwing.
 */
package jaltalix;

public enum NoopShaderApi implements ShaderApi {
    INSTANCE;

    @Override
    public RenderMode getRenderMode(boolean inShadowPass) {
        return RenderMode.VANILLA;
    }

    @Override
    public boolean isShaderActive() {
        return false;
    }

    @Override
    public Object getProgram(EntityRenderType type) {
        return null;
    }

    @Override
    public Integer getProgramId(EntityRenderType type) {
        return null;
    }

    @Override
    public boolean hasProgramStateHooks() {
        return false;
    }

    @Override
    public void setupProgramState(Object program) {
    }

    @Override
    public void clearProgramState(Object program) {
    }

    @Override
    public void resetShaders() {
    }
}
