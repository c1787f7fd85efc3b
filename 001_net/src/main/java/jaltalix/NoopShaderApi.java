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
    public Object getRenderTarget(EntityRenderType type) {
        return null;
    }

    @Override
    public Integer getRenderTargetId(EntityRenderType type) {
        return null;
    }

    @Override
    public boolean isShadowActive() {
        return false;
    }

    @Override
    public void enableShadowPass(Object previousState) {
    }

    @Override
    public void disableShadowPass(Object previousState) {
    }

    @Override
    public void resetShaders() {
    }
}
