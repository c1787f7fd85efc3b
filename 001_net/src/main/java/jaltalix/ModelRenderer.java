/*
 * Declares the contract for a model renderer that both takes part in in-game rendering through
 * renderLayer and draws previews into screen rectangles. Implementations receive state through
 * setters such as time, model matrix, shadow alpha, sprint, pause and target framebuffer, and
 * report readiness through isReady, isLoaded and isProjectionReady. Several hooks have empty or
 * neutral defaults, so an implementation overrides only what it supports.
 */
package jaltalix;

import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public interface ModelRenderer extends ModelComponent {
    @Override
    boolean shouldRender();

    /**
     * The default ignores the time value entirely.
     */
    default void updateTime(long ms) {
    }

    void prepareFrame();

    default void clearState() {
    }

    default void setActive(boolean active) {
    }

    /**
     * A neutral scale of 1 unless an implementation overrides it.
     */
    default float getDefaultScale() {
        return 1.0f;
    }

    long getLastUpdateTime();

    Matrix4f getModelMatrix();

    void setModelMatrix(Matrix4f modelMatrix);

    /**
     * Returns null by default, so a caller cannot assume a projection exists.
     */
    default Matrix4f getProjection() {
        return null;
    }

    /**
     * The default answers false for every part, whatever ids and matrices are passed.
     */
    default boolean shouldRenderPart(int textureId, int delta, int part, Matrix4f partMatrix, Matrix4f shadowMatrix) {
        return false;
    }

    float getShadowAlpha();

    void setShadowAlpha(float shadowAlpha);

    void setSprinting(boolean sprinting);

    @Override
    boolean isReady();

    void setPaused(boolean paused);

    boolean isLoaded();

    float[] sampleColor(float u, float v, float gridScale);

    /**
     * Map.of() is empty and immutable, so the default result cannot be added to.
     */
    default Map<String, float[]> getBoneTransforms() {
        return Map.of();
    }

    /**
     * The default ignores the given bones and returns getBoneTransforms(), so per-descriptor
     * results need an override.
     */
    default Map<String, float[]> computeBoneTransforms(Iterable<AttachmentDescriptor> bones) {
        return getBoneTransforms();
    }

    boolean renderLayer(class_4587 matrices, Quaternionf rotation, int light, float frameDelta, class_10055 renderState, class_11659 vertexConsumers, class_922<?, ?, ?> entityRenderer, boolean selfView);

    /**
     * Null by default.
     */
    default AttachmentWorld getTextureManager() {
        return null;
    }

    default void onEvent(RenderEvent event) {
    }

    void setShouldRender(boolean shouldRender);

    void setDynamicUpload(boolean dynamicUpload);

    /** The framebuffer the preview draws go to (0: the main scene's). */
    void setTargetFramebuffer(int framebuffer);

    boolean isProjectionReady();

    // Preview draws of the model (and of an item held by it) into a screen rectangle.
    void drawModelPart(int x, int y, int width, int height, float renderYawOffset, float headPitch);

    void drawModelPart(int x, int y, int width, int height, float renderYawOffset, float headPitch,
                       float centerHeight, float modelHeight);

    /**
     * Takes explicit view and projection matrices in place of the yaw, pitch and height
     * parameters.
     */
    void drawModelPart(int x, int y, int width, int height, Matrix4f view, Matrix4f projection);

    void drawModelPartOverlay(int x, int y, int width, int height, Matrix4f view, Matrix4f projection);

    /**
     * Orientation arrives as separate quaternion components in w, x, y, z order rather than as a
     * Quaternionf.
     */
    void drawBox(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
                 float offsetX, float offsetY, float centerY, float viewHeight, boolean orbit);

    void drawBoxOverlay(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
                        float offsetX, float offsetY, float centerY, float viewHeight, boolean orbit);

    /**
     * Takes the drawBox parameters plus the item stack, a light value, world time and a content
     * signature string.
     */
    void drawItem(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
                  float offsetX, float offsetY, float centerY, float viewHeight, boolean orbit,
                  class_1799 item, long vanillaLight, long worldTime, String contentSignature);

    void drawItemTransformed(int x, int y, int width, int height, Matrix4f view, Matrix4f projection,
                             class_1799 item, long vanillaLight, long worldTime, String contentSignature);
}
