/*
 * Holds one static ShaderApi, starting as the no-op instance, swapped by the setter or reset.
 */
package jaltalix;

public final class ShaderApiHolder {
    private static ShaderApi shaderApi = NoopShaderApi.INSTANCE;

    private ShaderApiHolder() {
    }

    public static void setShaderApi(IrisShaderApi api) {
        // Null maps to the no-op instance.
        shaderApi = api != null ? api : NoopShaderApi.INSTANCE;
    }

    public static ShaderApi getShaderApi() {
        return shaderApi;
    }

    public static void resetShaderApi() {
        shaderApi = NoopShaderApi.INSTANCE;
    }
}
