package com.zalbetro.ngengine.graph;

/**
 * A directed edge connecting one node's output port to another node's input port.
 */
public class Link {
    private static int nextLinkId = 1;

    private final int id;

    /** Source node ID */
    private final int fromNodeId;

    /** Source output port ID */
    private final int fromPortId;

    /** Destination node ID */
    private final int toNodeId;

    /** Destination input port ID */
    private final int toPortId;

    public Link(int fromNodeId, int fromPortId, int toNodeId, int toPortId) {
        this.id = nextLinkId++;
        this.fromNodeId = fromNodeId;
        this.fromPortId = fromPortId;
        this.toNodeId = toNodeId;
        this.toPortId = toPortId;
    }

    /** Constructor used by serializer to restore state. */
    public Link(int id, int fromNodeId, int fromPortId, int toNodeId, int toPortId) {
        this.id = id;
        this.fromNodeId = fromNodeId;
        this.fromPortId = fromPortId;
        this.toNodeId = toNodeId;
        this.toPortId = toPortId;
    }

    public int getId() { return id; }
    public int getFromNodeId() { return fromNodeId; }
    public int getFromPortId() { return fromPortId; }
    public int getToNodeId() { return toNodeId; }
    public int getToPortId() { return toPortId; }

    /** Set the next link ID counter (for deserialization). */
    public static void setNextLinkId(int id) { nextLinkId = id; }

    /** Allocate the next link ID. */
    public static int allocateId() { return nextLinkId++; }
}
