package com.zalbetro.ngengine.graph;

/**
 * Abstract base class for input and output ports on a node.
 */
public abstract class Port {
    private static int nextId = 1;

    /** Unique port ID (globally unique across all nodes) */
    protected int id;

    /** Port name — used as Map key and @In/@Out binding name */
    protected final String name;

    /** Data type of this port */
    protected final DataType dataType;

    /** Owner node */
    protected Node ownerNode;

    protected Port(String name, DataType dataType) {
        this.id = nextId++;
        this.name = name;
        this.dataType = dataType;
    }

    protected Port(int id, String name, DataType dataType) {
        this.id = id;
        this.name = name;
        this.dataType = dataType;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public DataType getDataType() { return dataType; }
    public Node getOwnerNode() { return ownerNode; }
    void setOwnerNode(Node node) { this.ownerNode = node; }

    /** Return the next ID without allocating it. */
    public static int peekNextId() { return nextId; }
    /** Reset the ID counter (used during deserialization). */
    public static void setNextId(int id) { nextId = id; }

    /** Allocate a new globally-unique port ID. */
    public static int allocateId() { return nextId++; }
}
