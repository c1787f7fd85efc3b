/*
 * Checks a graph before execution and returns every problem found as a list instead of throwing.
 * It first asks the graph whether it has a cycle, then walks each link in turn. For each link it
 * checks that both nodes exist, that the port ids exist on those nodes, and that the output type
 * can be assigned to the input type. The first check a link fails records one error and moves on
 * to the next link.
 */
package com.zalbetro.ngengine.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Graph validation utility — checks for cycles, type mismatches,
 * and structural issues before execution.
 */
public class GraphValidator {

    /**
     * Validation error describing a graph issue.
     */
    public static class ValidationError {
        public final String message;
        /**
         * -1 when the error is not tied to one node, as for the cycle and missing-node errors.
         */
        public final int relatedNodeId;

        public ValidationError(String message, int relatedNodeId) {
            this.message = message;
            this.relatedNodeId = relatedNodeId;
        }

        public ValidationError(String message) {
            this(message, -1);
        }

        @Override
        public String toString() { return message; }
    }

    /**
     * Validate a graph.
     *
     * @return list of validation errors (empty = valid)
     */
    public static List<ValidationError> validate(Graph graph) {
        List<ValidationError> errors = new ArrayList<>();

        // 1. Check for cycles
        if (graph.hasCycle()) {
            // One error for the whole graph however many cycles exist, with no node id attached.
            errors.add(new ValidationError("Graph contains a cycle"));
        }

        // 2. Check type compatibility on all links
        for (Link link : graph.getLinks().values()) {
            Node fromNode = graph.getNode(link.getFromNodeId());
            Node toNode   = graph.getNode(link.getToNodeId());
            if (fromNode == null) {
                errors.add(new ValidationError(
                        "Link " + link.getId() + " references missing source node " + link.getFromNodeId()));
                continue;
            }
            if (toNode == null) {
                errors.add(new ValidationError(
                        "Link " + link.getId() + " references missing target node " + link.getToNodeId()));
                continue;
            }

            // Ports are found by numeric id, not by name, matching how links store them.
            OutputPort outPort = findOutputPort(fromNode, link.getFromPortId());
            InputPort  inPort  = findInputPort(toNode, link.getToPortId());

            if (outPort == null) {
                errors.add(new ValidationError(
                        "Link " + link.getId() + ": source port " + link.getFromPortId()
                        + " not found on node '" + fromNode.getDisplayName() + "'",
                        fromNode.getId()));
                continue;
            }
            if (inPort == null) {
                errors.add(new ValidationError(
                        "Link " + link.getId() + ": target port " + link.getToPortId()
                        + " not found on node '" + toNode.getDisplayName() + "'",
                        toNode.getId()));
                continue;
            }

            // Checked from the output's type toward the input's type; the error is tied to the
            // target node.
            if (!outPort.getDataType().isAssignableTo(inPort.getDataType())) {
                errors.add(new ValidationError(
                        "Type mismatch: " + fromNode.getDisplayName() + "." + outPort.getName()
                        + " (" + outPort.getDataType() + ") → "
                        + toNode.getDisplayName() + "." + inPort.getName()
                        + " (" + inPort.getDataType() + ")",
                        toNode.getId()));
            }
        }

        // An empty list means none of these checks found a problem.
        return errors;
    }

    /**
     * Linear scan over the node's outputs; returns null when no port has that id.
     */
    private static OutputPort findOutputPort(Node node, int portId) {
        for (OutputPort p : node.getOutputs().values()) {
            if (p.getId() == portId) return p;
        }
        return null;
    }

    private static InputPort findInputPort(Node node, int portId) {
        for (InputPort p : node.getInputs().values()) {
            if (p.getId() == portId) return p;
        }
        return null;
    }
}
