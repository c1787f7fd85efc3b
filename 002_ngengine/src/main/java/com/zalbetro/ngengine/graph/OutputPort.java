package com.zalbetro.ngengine.graph;

/**
 * Output port — holds the computed value of a node for downstream consumers.
 * <p>
 * Producer node calls {@link #set(Object)} during execute,
 * consumer nodes call {@link #get()} via the connected {@link InputPort#pull()}.
 * </p>
 */
public class OutputPort extends Port {

    private Object value;

    public OutputPort(String name, DataType dataType) {
        super(name, dataType);
        this.value = dataType.defaultValue();
    }

    public OutputPort(int id, String name, DataType dataType) {
        super(id, name, dataType);
        this.value = dataType.defaultValue();
    }

    /** Producer: write the output value. */
    public void set(Object value) {
        this.value = value;
    }

    /** Consumer: read the current output value. */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) value;
    }
}
