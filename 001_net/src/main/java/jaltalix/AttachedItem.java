/*
 * Immutable pose of one attached item; null key or paths become empty strings and a null rotation
 * becomes identity, so readers never meet a null field.
 */
package jaltalix;

/**
 * Solved pose of one attached equipment item in model space: position, rotation and scale.
 */
public final class AttachedItem {
    public final String key;
    public final String equipModelPath;
    public final String resourceModelPath;
    public final float posX;
    public final float posY;
    public final float posZ;
    public final Quaternion rotation;
    public final float scaleX;
    public final float scaleY;
    public final float scaleZ;

    public AttachedItem(String key, String equipModelPath, String resourceModelPath,
                        float posX, float posY, float posZ, Quaternion rotation,
                        float scaleX, float scaleY, float scaleZ) {
        this.key = key != null ? key : "";
        this.equipModelPath = equipModelPath != null ? equipModelPath : "";
        this.resourceModelPath = resourceModelPath != null ? resourceModelPath : "";
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.rotation = rotation != null ? rotation : Quaternion.identity();
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
    }

    /**
     * Requires a non-blank key and a finite position; rotation and scale are not checked, so a
     * zero or NaN scale still passes.
     */
    public boolean isValid() {
        return !key.isBlank() && Float.isFinite(posX) && Float.isFinite(posY) && Float.isFinite(posZ);
    }
}
