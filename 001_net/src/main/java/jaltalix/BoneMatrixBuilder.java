package jaltalix;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Builds bone transformation matrices from various data sources.
 */
public final class BoneMatrixBuilder {

    private BoneMatrixBuilder() {
    }

    /**
     * Composes a transformation matrix from an AttachedItem's position, rotation, and scale.
     */
    public static Matrix4f composeTransform(AttachedItem item) {
        if (item == null) {
            return new Matrix4f();
        }
        return new Matrix4f()
            .translate(item.posX, item.posY, item.posZ)
            .rotate(new Quaternionf(item.rotation.x, item.rotation.y, item.rotation.z, item.rotation.w).normalize())
            .scale(item.scaleX, item.scaleY, item.scaleZ);
    }

    /**
     * Composes a transformation matrix from position array, rotation array, and bone index.
     * Rotation array uses 4 elements per bone (qx, qy, qz, qw).
     */
    private static Matrix4f composeFromArrays(float[] posArray, float[] rotArray, int boneIndex) {
        if (posArray == null || rotArray == null || boneIndex < 0) {
            return new Matrix4f();
        }
        int posBase = boneIndex * 3;
        int rotBase = boneIndex << 2;
        if (posBase + 2 >= posArray.length || rotBase + 3 >= rotArray.length) {
            return new Matrix4f();
        }

        Quaternionf rotation = new Quaternionf(
            rotArray[rotBase], rotArray[rotBase + 1],
            rotArray[rotBase + 2], rotArray[rotBase + 3]);
        return new Matrix4f().translationRotate(
            posArray[posBase], posArray[posBase + 1], posArray[posBase + 2], rotation);
    }

    /**
     * Composes a bone pose matrix from a Transform with Euler angle rotation.
     */
    private static Matrix4f composeBonePose(Transform transform) {
        if (transform == null) {
            return new Matrix4f();
        }
        Quaternion quaternion = Quaternion.fromEulerAngles(transform.m10, transform.m11, transform.m12);
        quaternion.normalize();
        return new Matrix4f()
            .translate(transform.m00, transform.m01, transform.m02)
            .rotate(new Quaternionf(quaternion.x, quaternion.y, quaternion.z, quaternion.w))
            .scale(transform.m20, transform.m21, transform.m22);
    }

    /**
     * Composes a matrix from the pose computed for the given bone world data and rest transform.
     */
    private static Matrix4f composeSkinnedPose(float[] boneWorld, Transform rest) {
        if (rest == null) {
            return new Matrix4f();
        }
        AttachmentPoseCalc.BonePose pose = AttachmentPoseCalc.compute(boneWorld, rest);
        Quaternion q = pose.rotation;
        q.normalize();
        return new Matrix4f()
            .translate(pose.posX, pose.posY, pose.posZ)
            .rotate(new Quaternionf(q.x, q.y, q.z, q.w))
            .scale(pose.scaleX, pose.scaleY, pose.scaleZ);
    }

    /**
     * Composes a matrix from a BonePose result.
     */
    private static Matrix4f composeBonePoseResult(AttachmentPoseCalc.BonePose pose) {
        if (pose == null) {
            return new Matrix4f();
        }
        Quaternion q = pose.rotation;
        q.normalize();
        return new Matrix4f()
            .translate(pose.posX, pose.posY, pose.posZ)
            .rotate(new Quaternionf(q.x, q.y, q.z, q.w))
            .scale(pose.scaleX, pose.scaleY, pose.scaleZ);
    }
}
