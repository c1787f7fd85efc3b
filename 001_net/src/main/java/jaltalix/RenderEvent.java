package jaltalix;

/**
 * Render timing sample that a renderer fills in (SkinMeshRenderer.writeRenderState).
 */
public final class RenderEvent {
    /**
     * Every field stays at zero until a renderer fills it in.
     */
    public float cpuTime;
    public float gpuTime;
    public float avatarMs;
    public float attachMs;
    public float prepMs;
    public float drawMs;
    public float debugMs;
    public int sampleCount;
}
