/*
 * Mutable holder of public string, boolean, int and float fields with no behaviour of its own: the
 * strings start empty, while flags, counters and float values start at Java's defaults of false
 * and zero until a caller assigns them. Nothing is validated here, so any range or unit rules
 * belong to the code that fills or reads these fields.
 */
package jaltalix;

public final class RenderSettings {
    public String modelName = "";
    public String texturePath = "";
    public String modelPath = "";
    public String pipelinePath = "";
    public String bodyState = "";
    public String label = "";
    public String upperBodyMode = "";
    public String rightAction = "";
    public String leftAction = "";

    public boolean visible;
    public boolean mirrored;
    public boolean dualMode;

    public int materialCount;
    public int fps;
    public int boneCount;
    public int submitted;
    public int published;
    public int rejected;
    public int dropped;
    public int rows;
    public int drawCalls;
    public int endFrame;
    public int triangleCount;

    public float renderTickMs;
    public float graphExecMs;
    public float copyMs;
    public float pipelineMs;
    public float uploadMs;
    public float avatarMs;
    public float debugMs;
    public float workerMs;
    public float publishMs;
    public float frameMs;
    public float drawMs;
    public float prepMs;
    public float attachMs;
    public float opacity;
    public float brightness;
    public float speed;
    public float delay;
    public float duration;
    public float blendTime;
    public float gpuUs;
}
