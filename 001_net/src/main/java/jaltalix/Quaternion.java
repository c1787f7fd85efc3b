/*
 * Represents a rotation as a quaternion with w as the scalar part. It is built from axis-angle or
 * Euler degrees and can be turned back into Euler degrees. Products follow the Hamilton rule, and
 * the in-place multiplies renormalize after each step so repeated composition does not drift in
 * length. Euler conversion uses the order X, Y, Z. toNearestEulerAngles chooses between the two
 * equivalent angle sets so results stay continuous with earlier values.
 */
package jaltalix;

public class Quaternion {
    public float w, x, y, z;

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Quaternion identity() {
        // w comes first in the constructor, so identity is (1, 0, 0, 0).
        return new Quaternion(1.0f, 0.0f, 0.0f, 0.0f);
    }

    public static Quaternion getIdentity() {
        return identity();
    }

    public static Quaternion fromAxisAngle(float axisX, float axisY, float axisZ, float degrees) {
        // Uses the axis as given, so only a unit-length axis yields a unit quaternion. For 90
        // degrees about Z the half angle is 45 degrees, which makes both w and z about 0.7071.
        float radians = (float)Math.toRadians(degrees) * 0.5f;
        float sinHalf = (float)Math.sin(radians);
        return new Quaternion(
            (float)Math.cos(radians),
            axisX * sinHalf,
            axisY * sinHalf,
            axisZ * sinHalf
        );
    }

    public static Quaternion fromEulerAngles(float x, float y, float z) {
        Quaternion result = identity();
        // Multiplying on the right in X, Y, Z order gives the product X times Y times Z, which is
        // the order toEulerAngles undoes.
        result.multiplyInPlace(fromAxisAngle(1.0f, 0.0f, 0.0f, x));
        result.multiplyInPlace(fromAxisAngle(0.0f, 1.0f, 0.0f, y));
        result.multiplyInPlace(fromAxisAngle(0.0f, 0.0f, 1.0f, z));
        return result;
    }

    public final Quaternion multiply(Quaternion other) {
        // Hamilton product of this times other. Order matters because the product is not
        // commutative.
        return new Quaternion(
            w * other.w - x * other.x - y * other.y - z * other.z,
            w * other.x + x * other.w + y * other.z - z * other.y,
            w * other.y - x * other.z + y * other.w + z * other.x,
            w * other.z + x * other.y - y * other.x + z * other.w
        );
    }

    public final void preMultiplyInPlace(Quaternion other) {
        // Computes other times this, so when rotating vectors this rotation is applied first and
        // other after it.
        Quaternion combined = other.multiply(this);
        this.w = combined.w;
        this.x = combined.x;
        this.y = combined.y;
        this.z = combined.z;
        normalize();
    }

    public final void multiplyInPlace(Quaternion other) {
        Quaternion combined = multiply(other);
        this.w = combined.w;
        this.x = combined.x;
        this.y = combined.y;
        this.z = combined.z;
        normalize();
    }

    public final Quaternion copy() {
        return new Quaternion(w, x, y, z);
    }

    private float[] rotateVector(float inX, float inY, float inZ) {
        // Works on a normalized copy and leaves this unchanged. The result is v plus w times t
        // plus q cross t, where t is twice q cross v. A near-zero quaternion returns the vector
        // untouched.
        float length = (float)Math.sqrt(w * w + x * x + y * y + z * z);
        if (length < 1e-08f) {
            return new float[]{inX, inY, inZ};
        }
        float inverse = 1.0f / length;
        float qw = w * inverse;
        float qx = x * inverse;
        float qy = y * inverse;
        float qz = z * inverse;
        float crossX = 2.0f * (qy * inZ - qz * inY);
        float crossY = 2.0f * (qz * inX - qx * inZ);
        float crossZ = 2.0f * (qx * inY - qy * inX);
        return new float[]{
            inX + qw * crossX + (qy * crossZ - qz * crossY),
            inY + qw * crossY + (qz * crossX - qx * crossZ),
            inZ + qw * crossZ + (qx * crossY - qy * crossX)
        };
    }

    public final float[] toEulerAngles() {
        // Reads the angles from the rotation matrix of a normalized copy. Y lands between -90 and
        // 90 degrees, and X and Z between -180 and 180. For example, fromEulerAngles(30, 0, 0)
        // gives m12 of -0.5 and m22 of about 0.866, so X comes out as 30.
        float length = (float)Math.sqrt(w * w + x * x + y * y + z * z);
        if (length < 1e-08f) {
            return new float[]{0.0f, 0.0f, 0.0f};
        }
        float inverse = 1.0f / length;
        float qw = w * inverse;
        float qx = x * inverse;
        float qy = y * inverse;
        float qz = z * inverse;
        float xx = qx * qx;
        float yy = qy * qy;
        float zz = qz * qz;
        float m00 = 1.0f - 2.0f * (yy + zz);
        float m01 = 2.0f * (qx * qy - qw * qz);
        float m02 = 2.0f * (qx * qz + qw * qy);
        float m10 = 2.0f * (qx * qy + qw * qz);
        float m11 = 1.0f - 2.0f * (xx + zz);
        float m12 = 2.0f * (qy * qz - qw * qx);
        float m22 = 1.0f - 2.0f * (xx + yy);
        // Clamping keeps asin defined when rounding pushes m02 just past 1 or -1.
        float rawY = (float)Math.asin(clampUnit(m02));
        float rawX;
        float rawZ;
        // Near gimbal lock the X rotation is folded into Z
        if (Math.abs((float)Math.cos(rawY)) > 0.00001f) {
            rawX = (float)Math.atan2(-m12, m22);
            rawZ = (float)Math.atan2(-m01, m00);
        } else {
            rawX = 0.0f;
            rawZ = (float)Math.atan2(m10, m11);
        }
        return new float[]{
            (float)Math.toDegrees(rawX),
            (float)Math.toDegrees(rawY),
            (float)Math.toDegrees(rawZ)
        };
    }

    // Picks whichever of the two equivalent Euler solutions lies closest to the previous angles
    public final float[] toNearestEulerAngles(float previousX, float previousY, float previousZ) {
        float[] primary = toEulerAngles();
        float[] normal = new float[]{
            wrapAngle(primary[0], previousX),
            wrapAngle(primary[1], previousY),
            wrapAngle(primary[2], previousZ)
        };
        // Adding 180 to X and Z and reflecting Y about 90 describes the same rotation, so both
        // sets are valid answers.
        float[] normalAlt = new float[]{
            wrapAngle(primary[0] + 180.0f, previousX),
            wrapAngle(180.0f - primary[1], previousY),
            wrapAngle(primary[2] + 180.0f, previousZ)
        };
        // On a tie the primary set wins.
        return squaredDistance(normal, previousX, previousY, previousZ) <= squaredDistance(normalAlt, previousX, previousY, previousZ) ? normal : normalAlt;
    }

    public final void normalize() {
        float length = (float)Math.sqrt(w * w + x * x + y * y + z * z);
        // A near-zero quaternion cannot be scaled, so it is reset to identity instead of dividing
        // by almost zero.
        if (length < 1e-08f) {
            w = 1.0f;
            x = 0.0f;
            y = 0.0f;
            z = 0.0f;
            return;
        }
        float inverse = 1.0f / length;
        w = w * inverse;
        x = x * inverse;
        y = y * inverse;
        z = z * inverse;
    }

    private static float clampUnit(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    private static float wrapAngle(float value, float previous) {
        // Shifts the value by whole turns until it lies within 180 degrees of previous. For 350
        // with previous 10, it subtracts 360 once and returns -10.
        float wrapped = value;
        while (wrapped - previous > 180.0f) wrapped -= 360.0f;
        while (wrapped - previous < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    private static float squaredDistance(float[] values, float previousX, float previousY, float previousZ) {
        // The squared distance is enough for comparison and avoids a square root.
        float dx = values[0] - previousX;
        float dy = values[1] - previousY;
        float dz = values[2] - previousZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
