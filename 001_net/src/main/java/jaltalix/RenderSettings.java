package jaltalix;

public final class RenderSettings {
    public String modelName = "";
    public String texturePath = "";
    public String modelPath = "";
    public String pipelinePath = "";
    public String animationPath = "";
    public String label = "";
    public String layoutPath = "";
    public String debugPath = "";
    public String notes = "";

    public boolean visible;
    public boolean mirrored;
    public boolean looping;

    public int layer;
    public int layerIndex;
    public int sortOrder;
    public int width;
    public int height;
    public int frameCount;
    public int columns;
    public int rows;
    public int startFrame;
    public int endFrame;
    public int loopCount;

    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public float rotationX;
    public float rotationY;
    public float rotationZ;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public float scale;
    public float pivotX;
    public float pivotY;
    public float pivotZ;
    public float opacity;
    public float brightness;
    public float speed;
    public float delay;
    public float duration;
    public float blendTime;
    public float weight;
}
