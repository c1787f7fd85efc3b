/*
 * Declares the state a shadow renderer reads: projection and model matrices, the layer pass list,
 * framebuffer and buffer ids, counts, flags, and the sun, moon and up directions. It also has two
 * write methods, for matrices and rain status. Because it extends AttachmentConfig, implementers
 * must supply that interface's members too.
 */
package jaltalix;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shadow render state that can be read and updated by the renderer.
 */
public interface ShadowRenderState extends AttachmentConfig {
    // Reads
    Matrix4f getProjection();
    Matrix4f getModelMatrix();
    List<AttachmentSolver.ModelLayer> getPassList();

    boolean isHdrEnabled();
    float getShadowAlpha();
    int getTargetFramebuffer();
    int getShadowVao();
    int getShadowIndexCount();
    boolean isPackActive();
    /**
     * The only member with a default; implementers that do not override it report the shadow pass
     * as disabled.
     */
    default boolean isShadowPassEnabled() { return false; }
    boolean isModelPass();
    AttachmentWorld getTextureManager();
    boolean isReloading();
    int getCullDistance();
    float getBias();
    int getSlotCount();
    int getSampleLevel();
    int getLodCount();
    int getTextureCount();
    int getLightLimit();
    int getVao();
    int getActiveVbo();
    boolean isUploaded();
    boolean hasPupilMaterial();

    // Writes
    void updateMatrices(Matrix4f v, Matrix4f p, Matrix4f ivp, float dirX, Matrix4f mc2v, String layerMask);
    void updateRainStatus(Matrix4f m);

    // Direction reads
    Vector3f getSunDirection();
    Vector3f getMoonDirection();
    Vector3f getUpDirection();
}
