package com.zalbetro.ngengine.graph;

/**
 * Input port — receives a value from a connected OutputPort.
 * <p>
 * If no link is connected, the port falls back to its {@link #defaultValue}.
 * The {@link #pull()} method performs the actual data pull.
 * </p>
 */
public class InputPort extends Port {

    private OutputPort connectedOutput;
    private Object defaultValue;

    public InputPort(String name, DataType dataType) {
        super(name, dataType);
        this.defaultValue = dataType.defaultValue();
    }

    public InputPort(int id, String name, DataType dataType) {
        super(id, name, dataType);
        this.defaultValue = dataType.defaultValue();
    }

    /** Set the fallback value used when no link is connected. */
    public void setDefaultValue(Object value) { this.defaultValue = value; }

    /** Get the fallback default value. */
    public Object getDefaultValue() { return defaultValue; }

    /** Connect this port to an output port. */
    public void connect(OutputPort output) { this.connectedOutput = output; }

    /** Remove the connection to the output port. */
    public void disconnect() { this.connectedOutput = null; }

    /** @return true if a link is connected to this port */
    public boolean isConnected() { return connectedOutput != null; }

    /** Get the connected output port (null if unconnected). */
    public OutputPort getConnectedOutput() { return connectedOutput; }

    /**
     * Pull the current value — returns the connected output's value,
     * or the default value if not connected or the output holds null.
     *
     * @param <T> expected value type
     * @return the value
     */
    @SuppressWarnings("unchecked")
    public <T> T pull() {
        if (connectedOutput != null) {
            Object val = connectedOutput.get();
            if (val != null) return (T) val;
        }
        return (T) defaultValue;
    }
}
