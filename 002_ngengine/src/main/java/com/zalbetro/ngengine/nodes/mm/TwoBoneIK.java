/*
 * Places the knee of a two-segment limb and builds limb rotations as quaternions. solve takes a
 * root, two segment lengths, a target and a pole point. It eases the reach below full extension
 * and returns knee and foot positions, or null when no direction can be found. computeHRot turns a
 * rest-pose frame and an IK frame into a rotation matrix, then hands it to matToQuat. matToQuat
 * writes x, y, z, w into the caller's array. Every method is static and keeps no state.
 */
package com.zalbetro.ngengine.nodes.mm;

public final class TwoBoneIK {

    private TwoBoneIK() {}

    /**
     * Holds the output positions; the foot equals the target unless the reach was limited, in
     * which case it lies on the root-to-target line.
     */
    public static class Result {
        public float kneeX, kneeY, kneeZ;
        public float footX, footY, footZ;
    }
    public static Result solve(
            float rootX, float rootY, float rootZ,
            float upperLen, float lowerLen,
            float targetX, float targetY, float targetZ,
            float poleX, float poleY, float poleZ) {

        float dx = targetX - rootX;
        float dy = targetY - rootY;
        float dz = targetZ - rootZ;
        float distSq = dx * dx + dy * dy + dz * dz;
        float dist   = (float) Math.sqrt(distSq);

        // With the target on the root there is no direction to aim along, so callers must handle a
        // null result.
        if (dist < 0.0001f) return null;

        float maxReach = upperLen + lowerLen;
        float minReach = Math.abs(upperLen - lowerLen);
        // Example with both lengths 1: maxReach 2, hardMax 1.99, softStart 1.7; a target at
        // distance 2 gives overshoot 0.3/0.29 ≈ 1.03 and clampedDist ≈ 1.7 + 0.29 × 0.644 ≈ 1.887.
        float hardMax  = maxReach * 0.995f;
        float softStart = maxReach * 0.85f;

        // Beyond softStart the reach approaches hardMax exponentially instead of snapping straight
        float clampedDist;
        if (dist <= softStart) {
            clampedDist = dist;
        } else {
            float range = hardMax - softStart;
            float overshoot = (dist - softStart) / range;
            clampedDist = softStart + range * (1f - (float) Math.exp(-overshoot));
        }
        // Keeps the distance above the length difference, since a shorter distance cannot close
        // the triangle of the two segments.
        clampedDist = Math.max(minReach + 0.001f, clampedDist);

        float footX, footY, footZ;
        // When the reach changed, the foot slides along the root-to-target line and dx, dy, dz are
        // rebuilt so the direction below uses the limited length.
        if (Math.abs(clampedDist - dist) > 0.0001f) {
            float s = clampedDist / dist;
            footX = rootX + dx * s;
            footY = rootY + dy * s;
            footZ = rootZ + dz * s;
            dx = footX - rootX;
            dy = footY - rootY;
            dz = footZ - rootZ;
            dist = clampedDist;
        } else {
            footX = targetX;
            footY = targetY;
            footZ = targetZ;
        }

        float invDist = 1f / dist;
        float fx = dx * invDist;
        float fy = dy * invDist;
        float fz = dz * invDist;
        // Pole direction projected onto the plane perpendicular to root->foot
        float px = poleX - rootX;
        float py = poleY - rootY;
        float pz = poleZ - rootZ;
        float dot = px * fx + py * fy + pz * fz;
        px -= dot * fx;
        py -= dot * fy;
        pz -= dot * fz;

        float plen = (float) Math.sqrt(px * px + py * py + pz * pz);
        // If the pole lies on the root-foot line, the bend axis falls back to world Y crossed with
        // f, or to X crossed with f when f is nearly vertical; both are perpendicular to f.
        if (plen < 0.0001f) {
            if (Math.abs(fy) < 0.9f) {
                px = fz; py = 0; pz = -fx;
            } else {
                px = 0; py = -fz; pz = fy;
            }
            plen = (float) Math.sqrt(px * px + py * py + pz * pz);
            if (plen < 0.0001f) return null;
        }
        float invPlen = 1f / plen;
        px *= invPlen;
        py *= invPlen;
        pz *= invPlen;
        // Law of cosines for the angle at the root joint
        float a2 = upperLen * upperLen;
        float b2 = lowerLen * lowerLen;
        float d2 = dist * dist;
        // The clamp absorbs float rounding outside [-1, 1]. Example with both lengths 1 and dist
        // 1.2: cosRoot = (1 + 1.44 − 1) / 2.4 = 0.6 and sin is 0.8, so the knee sits 0.6 along f
        // and 0.8 toward the pole.
        float cosRoot = (a2 + d2 - b2) / (2f * upperLen * dist);
        cosRoot = Math.max(-1f, Math.min(1f, cosRoot));
        float rootAngle = (float) Math.acos(cosRoot);
        float cosA = (float) Math.cos(rootAngle);
        float sinA = (float) Math.sin(rootAngle);
        Result r = new Result();
        r.kneeX = rootX + upperLen * (cosA * fx + sinA * px);
        r.kneeY = rootY + upperLen * (cosA * fy + sinA * py);
        r.kneeZ = rootZ + upperLen * (cosA * fz + sinA * pz);
        r.footX = footX;
        r.footY = footY;
        r.footZ = footZ;

        return r;
    }

    /**
     * Each frame is completed with dir × pole as its third axis, and the outer products of
     * matching axes are summed into a matrix that carries the rest frame onto the IK frame. The
     * result is a true rotation only if each direction is unit length and each pole is
     * perpendicular to its direction. outRot needs at least four slots.
     */
    public static void computeHRot(
            float tposeDirX, float tposeDirY, float tposeDirZ,
            float ikDirX, float ikDirY, float ikDirZ,
            float tposePoleDirX, float tposePoleDirY, float tposePoleDirZ,
            float ikPoleDirX, float ikPoleDirY, float ikPoleDirZ,
            float[] outRot) {

        float tCrossX = tposeDirY * tposePoleDirZ - tposeDirZ * tposePoleDirY;
        float tCrossY = tposeDirZ * tposePoleDirX - tposeDirX * tposePoleDirZ;
        float tCrossZ = tposeDirX * tposePoleDirY - tposeDirY * tposePoleDirX;
        float iCrossX = ikDirY * ikPoleDirZ - ikDirZ * ikPoleDirY;
        float iCrossY = ikDirZ * ikPoleDirX - ikDirX * ikPoleDirZ;
        float iCrossZ = ikDirX * ikPoleDirY - ikDirY * ikPoleDirX;
        float m00 = iCrossX*tCrossX + ikDirX*tposeDirX + ikPoleDirX*tposePoleDirX;
        float m01 = iCrossX*tCrossY + ikDirX*tposeDirY + ikPoleDirX*tposePoleDirY;
        float m02 = iCrossX*tCrossZ + ikDirX*tposeDirZ + ikPoleDirX*tposePoleDirZ;
        float m10 = iCrossY*tCrossX + ikDirY*tposeDirX + ikPoleDirY*tposePoleDirX;
        float m11 = iCrossY*tCrossY + ikDirY*tposeDirY + ikPoleDirY*tposePoleDirY;
        float m12 = iCrossY*tCrossZ + ikDirY*tposeDirZ + ikPoleDirY*tposePoleDirZ;
        float m20 = iCrossZ*tCrossX + ikDirZ*tposeDirX + ikPoleDirZ*tposePoleDirX;
        float m21 = iCrossZ*tCrossY + ikDirZ*tposeDirY + ikPoleDirZ*tposePoleDirY;
        float m22 = iCrossZ*tCrossZ + ikDirZ*tposeDirZ + ikPoleDirZ*tposePoleDirZ;

        matToQuat(m00, m01, m02, m10, m11, m12, m20, m21, m22, outRot);
    }

    /**
     * Takes the branch with the largest of the trace and the three diagonal entries, so s stays
     * well away from zero.
     */
    static void matToQuat(
            float m00, float m01, float m02,
            float m10, float m11, float m12,
            float m20, float m21, float m22,
            float[] out) {
        float trace = m00 + m11 + m22;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            out[3] = 0.25f * s;
            out[0] = (m21 - m12) / s;
            out[1] = (m02 - m20) / s;
            out[2] = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            out[3] = (m21 - m12) / s;
            out[0] = 0.25f * s;
            out[1] = (m01 + m10) / s;
            out[2] = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            out[3] = (m02 - m20) / s;
            out[0] = (m01 + m10) / s;
            out[1] = 0.25f * s;
            out[2] = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            out[3] = (m10 - m01) / s;
            out[0] = (m02 + m20) / s;
            out[1] = (m12 + m21) / s;
            out[2] = 0.25f * s;
        }
        // Renormalizes to absorb inexact input; a near-zero result is replaced by the identity
        // quaternion.
        float len = (float) Math.sqrt(out[0]*out[0] + out[1]*out[1] + out[2]*out[2] + out[3]*out[3]);
        if (len > 0.0001f) {
            float invLen = 1f / len;
            out[0] *= invLen; out[1] *= invLen;
            out[2] *= invLen; out[3] *= invLen;
        } else {
            out[0] = out[1] = out[2] = 0f; out[3] = 1f;
        }
    }
}
