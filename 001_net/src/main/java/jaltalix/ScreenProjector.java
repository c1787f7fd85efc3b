package jaltalix;

import org.joml.Matrix4f;

/**
 * The local player's model-view and projection captured while drawing, so that a world point can be
 * projected to the screen (see {@link SkinMeshRenderer#sampleColor}).
 */
final class ScreenProjector {
    Matrix4f modelView;
    Matrix4f projection;

    boolean isReady() {
        return modelView != null && projection != null;
    }

    void reset() {
        modelView = null;
        projection = null;
    }
}
