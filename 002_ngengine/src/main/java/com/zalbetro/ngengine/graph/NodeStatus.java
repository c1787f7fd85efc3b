package com.zalbetro.ngengine.graph;

/**
 * Node execution status.
 */
public enum NodeStatus {
    /** Not yet executed */
    IDLE,
    /** Currently initializing (init() running) */
    INITIALIZING,
    /** Currently executing this frame */
    RUNNING,
    /** Has cached data from a previous frame that are still valid */
    CACHED,
    /** Execution error — check errorMessage */
    ERROR,
    /** Node has been destroyed and should be skipped */
    DESTROYED
}
