/*
 * Declares the attachment settings an attachment renderer reads, extending RenderLayerSource with
 * texture, VAO, readiness, material and model-scale accessors.
 */
package jaltalix;

import java.util.List;

public interface AttachmentConfig extends RenderLayerSource {
    int getWhiteTextureId();

    int getIrisVao();

    boolean isReady();

    boolean isEnabled();

    List<DrawCall> getMaterials();

    float getModelScale();
}
