package com.zalbetro.ngengine.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Contextual data passed to every {@link Node} during execution.
 */
public class FrameContext {

    /** Native engine pointer. */
    public long enginePtr;

    /** Native GLFW window handle. */
    public long windowHandle;

    /** Delta time for the current frame. */
    public float dt;

    /** Total elapsed time since start. */
    public double totalTime;

    // Arbitrary key-value store for extensions
    private final Map<String, Object> extras = new HashMap<>();

    public void put(String key, Object value) { extras.put(key, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) { return (T) extras.get(key); }

    public <T> T get(String key, T defaultValue) {
        Object v = extras.get(key);
        if (v == null) return defaultValue;
        return (T) v;
    }
}
