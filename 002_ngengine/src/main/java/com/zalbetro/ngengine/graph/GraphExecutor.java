package com.zalbetro.ngengine.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Executes a {@link Graph} in topological order.
 *
 * <p>Per tick:</p>
 * <ol>
 *   <li>Pull input values from connected OutputPorts.</li>
 *   <li>Call each node's {@link Node#execute(FrameContext)}.</li>
 *   <li>Push output values to connected InputPorts.</li>
 * </ol>
 */
public class GraphExecutor {

    private final Graph graph;
    private final List<Node> executionOrder;
    private boolean initialized;

    public GraphExecutor(Graph graph) {
        this.graph = graph;
        this.executionOrder = graph.topologicalSort();
        this.initialized = false;
    }

    /**
     * Initialize all nodes in topological order.
     * Catches exceptions per-node and marks the node as ERROR instead of crashing.
     */
    public void init(FrameContext ctx) {
        if (initialized) return;

        for (Node node : executionOrder) {
            node.setStatus(NodeStatus.INITIALIZING);
            try {
                node.init(ctx);
                if (node.getStatus() != NodeStatus.ERROR) node.setStatus(NodeStatus.RUNNING);
            } catch (Throwable e) {
                node.setError(e.getClass().getSimpleName() + ": " + e.getMessage());
                System.err.println("[GraphExecutor] Error initializing node '" + node.getDisplayName() + "': " + e);
                e.printStackTrace(System.err);
            }
        }

        initialized = true;
    }

    /**
     * Execute one frame: pull inputs → execute → push outputs.
     * Catches exceptions per-node so a single failing node never crashes the graph.
     */
    public void execute(FrameContext ctx) {
        for (Node node : executionOrder) {
            try {
                // 1. Pull resolved input values into port caches
                node.pullInputs();

                // 2. Execute node logic
                node.execute(ctx);

                // 3. Push output values to connected input ports of downstream nodes
                node.pushOutputs();
            } catch (Throwable e) {
                String errKey = e.getClass().getSimpleName() + ": " + e.getMessage();
                // Only log if the error is new (avoid flooding console every frame)
                String prev = node.getErrorMessage();
                if (prev == null || !prev.equals(errKey)) {
                    System.err.println("[GraphExecutor] Error executing node '" + node.getDisplayName() + "': " + e);
                    e.printStackTrace(System.err);
                }
                node.setError(errKey);
            }
        }
    }

    /**
     * Destroy all nodes in reverse topological order.
     * Catches exceptions per-node.
     */
    public void destroy() {
        if (!initialized) return;

        List<Node> reversed = new ArrayList<>(executionOrder);
        Collections.reverse(reversed);
        for (Node node : reversed) {
            try {
                node.destroy();
                node.setStatus(NodeStatus.DESTROYED);
            } catch (Throwable e) {
                System.err.println("[GraphExecutor] Error destroying node '" + node.getDisplayName() + "': " + e);
            }
        }

        initialized = false;
    }

    public Graph getGraph() { return graph; }
    public List<Node> getExecutionOrder() { return executionOrder; }
    public boolean isInitialized() { return initialized; }
}
