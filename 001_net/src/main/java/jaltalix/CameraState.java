package jaltalix;

/**
 * The preview camera of an editor snapshot: orbit angles, pan and zoom.
 */
final class CameraState {
    final float yawAngle;
    final float pitchAngle;
    final float panX;
    final float panY;
    final float zoom;

    CameraState(float yawAngle, float pitchAngle, float panX, float panY, float zoom) {
        this.yawAngle = yawAngle;
        this.pitchAngle = pitchAngle;
        this.panX = panX;
        this.panY = panY;
        this.zoom = zoom;
    }
}
