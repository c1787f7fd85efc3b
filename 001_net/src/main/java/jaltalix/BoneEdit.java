package jaltalix;

import java.util.Objects;

/**
 * An edited offset of one bone: the bone index and the x, y, z offset.
 */
final class BoneEdit {
    final int boneIndex;
    final float x;
    final float y;
    final float z;

    BoneEdit(int boneIndex, float x, float y, float z) {
        this.boneIndex = boneIndex;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoneEdit e && boneIndex == e.boneIndex && x == e.x && y == e.y && z == e.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(boneIndex, x, y, z);
    }
}
