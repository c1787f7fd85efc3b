/*
 * Holds one named part of a model: a fixed index and name, a mutable position, rotation and scale
 * triple, and an optional model file path. A null name or file becomes an empty string, so later
 * string calls need no null checks. copy gives an independent instance with every field
 * duplicated.
 */
package jaltalix;

final class ModelPart {
    final int index;
    final String name;
    float posX;
    float posY;
    float posZ;
    float rotX;
    float rotY;
    float rotZ;
    /**
     * Scale starts at one on each axis because the constructor does not set it.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    float scaleZ = 1.0f;
    String modelFile;

    ModelPart(int index, String name, float posX, float posY, float posZ, String modelFile) {
        this.index = index;
        this.name = name != null ? name : "";
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.modelFile = modelFile != null ? modelFile : "";
    }

    final boolean hasModelFile() {
        // A path made only of whitespace counts as having no file.
        return !this.modelFile.isBlank();
    }

    private float[] getPosition() {
        return new float[]{this.posX, this.posY, this.posZ};
    }

    final ModelPart copy() {
        ModelPart part = new ModelPart(this.index, this.name, this.posX, this.posY, this.posZ, this.modelFile);
        part.rotX = this.rotX;
        part.rotY = this.rotY;
        part.rotZ = this.rotZ;
        part.scaleX = this.scaleX;
        part.scaleY = this.scaleY;
        part.scaleZ = this.scaleZ;
        return part;
    }
}
