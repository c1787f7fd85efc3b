package jaltalix;

/**
 * Render timing sample that a renderer fills in (SkinMeshRenderer.writeRenderState).
 */
public final class RenderEvent {
    public float cpuTime;
    public float gpuTime;
    public float prevFirst;
    public float prevSecond;
    public float prevThird;
    public float prevFourth;
    public float prevFifth;
    public int sampleCount;
}
