package jaltalix;

import java.util.List;

/**
 * A model that can be drawn: its GL vertex array, its draw calls and its scale.
 */
public interface ModelComponent {
    boolean shouldRender();

    boolean isReady();

    boolean isUploaded();

    int getVao();

    List<DrawCall> getMaterials();

    float getModelScale();
}
