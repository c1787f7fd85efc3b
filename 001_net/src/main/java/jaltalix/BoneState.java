/*
 * Immutable record of one bone: every field is final and set once in the constructor, and neither
 * name field is ever null.
 */
package jaltalix;

/**
 * The state of one equipment bone in an editor snapshot: index, name, world position, local rotation,
 * local scale and parent bone name.
 */
final class BoneState {
    final int boneIndex;
    final String boneName;
    final float worldX;
    final float worldY;
    final float worldZ;
    final float localRotX;
    final float localRotY;
    final float localRotZ;
    final float localScaleX;
    final float localScaleY;
    final float localScaleZ;
    final String parentBoneName;

    /**
     * Arguments are stored in the order given, with no range check or normalisation of the floats.
     */
    BoneState(int boneIndex, String boneName, float worldX, float worldY, float worldZ,
              float localRotX, float localRotY, float localRotZ,
              float localScaleX, float localScaleY, float localScaleZ, String parentBoneName) {
        this.boneIndex = boneIndex;
        // A null name becomes the empty string, so code that compares or prints bone names needs
        // no null check; the parent name below is handled the same way.
        this.boneName = boneName != null ? boneName : "";
        this.worldX = worldX;
        this.worldY = worldY;
        this.worldZ = worldZ;
        this.localRotX = localRotX;
        this.localRotY = localRotY;
        this.localRotZ = localRotZ;
        this.localScaleX = localScaleX;
        this.localScaleY = localScaleY;
        this.localScaleZ = localScaleZ;
        this.parentBoneName = parentBoneName != null ? parentBoneName : "";
    }
}
