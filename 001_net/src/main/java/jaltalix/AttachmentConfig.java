package jaltalix;

import java.util.List;

public interface AttachmentConfig extends RenderLayerSource {
    int getSlotIndex();

    int getBoneCount();

    boolean isReady();

    boolean isEnabled();

    List<DrawCall> getMaterials();

    float getModelScale();
}
