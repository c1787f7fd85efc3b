package jaltalix;

/**
 * Pose of an attachment relative to the bone it hangs on.
 */
public final class AttachmentPoseCalc {

    private AttachmentPoseCalc() {
    }

    /**
     * Offset of the attachment from the bone origin (the attachment's PMX position minus the bone's
     * position), its rotation from the Euler angles in degrees and its scale.
     */
    public static BonePose compute(float[] boneOrigin, Transform transform) {
        Transform t = transform != null ? transform : new Transform();
        float ox = boneOrigin != null && boneOrigin.length > 2 ? boneOrigin[0] : 0.0f;
        float oy = boneOrigin != null && boneOrigin.length > 2 ? boneOrigin[1] : 0.0f;
        float oz = boneOrigin != null && boneOrigin.length > 2 ? boneOrigin[2] : 0.0f;
        Quaternion rotation = Quaternion.fromEulerAngles(t.m10, t.m11, t.m12);
        rotation.normalize();
        return new BonePose(t.m00 - ox, t.m01 - oy, t.m02 - oz, rotation, t.m20, t.m21, t.m22);
    }

    public static final class BonePose {
        public final float posX;
        public final float posY;
        public final float posZ;
        public final Quaternion rotation;
        public final float scaleX;
        public final float scaleY;
        public final float scaleZ;

        BonePose(float posX, float posY, float posZ, Quaternion rotation, float scaleX, float scaleY, float scaleZ) {
            this.posX = posX;
            this.posY = posY;
            this.posZ = posZ;
            this.rotation = rotation;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }
    }
}
