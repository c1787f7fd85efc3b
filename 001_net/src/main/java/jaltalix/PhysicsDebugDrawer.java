package jaltalix;

/**
 * Physics and trajectory debug drawing of a renderer: the decoded draw data of the
 * current graph frame and the line renderer that draws it.
 */
public final class PhysicsDebugDrawer {
    public PhysicsDebugRenderer lineRenderer;
    public int lastDebugFrameId = Integer.MIN_VALUE;
    public int lastTrajectoryFrameId = Integer.MIN_VALUE;
    public DebugDrawCache debugData;
    public Object debugSource;
    public DebugDrawCache trajectoryData;
    public Object trajectorySource;

    /**
     * Draw data of {@code source} (a {@link DebugDrawCache} or an engine DebugDrawList), decoded
     * once per graph frame; null when there is nothing to draw.
     */
    public DebugDrawCache decode(Object source, int frameId, boolean trajectory) {
        if (trajectory) {
            if (frameId != lastTrajectoryFrameId || source != trajectorySource) {
                trajectoryData = DebugDrawCache.resolve(trajectoryData, source);
                trajectorySource = source;
                lastTrajectoryFrameId = frameId;
            }
            return trajectoryData;
        }
        if (frameId != lastDebugFrameId || source != debugSource) {
            debugData = DebugDrawCache.resolve(debugData, source);
            debugSource = source;
            lastDebugFrameId = frameId;
        }
        return debugData;
    }
}
