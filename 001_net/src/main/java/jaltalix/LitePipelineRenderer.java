package jaltalix;

import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * The shader pack's pass-through mode: the pack does not take the model into its G-buffers, so the model is
 * drawn with the vanilla program into the scene framebuffer the pack draws to.
 */
public final class LitePipelineRenderer extends ShaderPass<ShadowRenderState> {
    private VanillaRenderer vanilla;

    public LitePipelineRenderer(SkinMeshRenderer mesh, UniformBufferManager uniformBuffers, ShaderApi shaderApi) {
        super(mesh);
    }

    @Override
    public boolean render(class_4587 poseStack, Quaternionf cameraOrientation, int packedLight, float partialTick) {
        // The vanilla renderer is built and initialised on the first render, not in the
        // constructor; later calls reuse the same instance.
        if (vanilla == null) {
            vanilla = new VanillaRenderer(mesh);
            vanilla.init();
        }
        // The result is whatever the vanilla draw reports.
        return vanilla.render(poseStack, cameraOrientation, packedLight, partialTick);
    }
}
