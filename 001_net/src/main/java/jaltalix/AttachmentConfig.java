package jaltalix;

public interface AttachmentConfig extends RenderLayerSource {
    int getSlotIndex();

    int getBoneCount();

    boolean isReady();

    boolean isEnabled();
}
