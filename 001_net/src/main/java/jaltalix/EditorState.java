package jaltalix;

/**
 * One snapshot of the equipment editor: the drafted model data, the view and the camera.
 */
final class EditorState {
    final ModelData model;
    final ViewState view;
    final CameraState camera;

    EditorState(ModelData model, ViewState view, CameraState camera) {
        this.model = model;
        this.view = view;
        this.camera = camera;
    }
}
