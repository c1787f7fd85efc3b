package jaltalix;

import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public interface ModelRenderer extends ModelComponent {
    @Override
    boolean shouldRender();

    default void updateTime(long ms) {
    }

    void prepareFrame();

    default void clearState() {
    }

    default void setActive(boolean active) {
    }

    default float getDefaultScale() {
        return 1.0f;
    }

    long getLastUpdateTime();

    Matrix4f getProjectionMatrix();

    void setProjectionMatrix(Matrix4f projection);

    default Matrix4f getShadowModelView() {
        return null;
    }

    default boolean shouldRenderPart(int textureId, int delta, int part, Matrix4f partMatrix, Matrix4f shadowMatrix) {
        return false;
    }

    float getShadowFar();

    void setShadowFar(float shadowFar);

    void setSprinting(boolean sprinting);

    @Override
    boolean isReady();

    void setPaused(boolean paused);

    boolean isLoaded();

    float[] sampleColor(float u, float v, float gridScale);

    default Map<String, float[]> getBoneTransforms() {
        return Map.of();
    }

    default Map<String, float[]> computeBoneTransforms(Iterable<AttachmentDescriptor> bones) {
        return getBoneTransforms();
    }

    boolean renderLayer(class_4587 matrices, Quaternionf rotation, int light, float frameDelta, class_10055 renderState, class_11659 vertexConsumers, class_922<?, ?, ?> entityRenderer, boolean selfView);

    default AttachmentWorld getPackState() {
        return null;
    }

    default void onEvent(RenderEvent event) {
    }
}
