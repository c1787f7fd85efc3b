package jaltalix;

/**
 * A source of render layers: the model a render pass draws (see {@link AttachmentConfig}).
 */
public interface RenderLayerSource {
}
