package com.zalbetro.ngengine.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Execution graph: an ordered set of {@link Node}s connected by {@link Link}s.
 *
 * <p>Keeps nodes and links indexed by ID and supports topological sorting
 * for single-pass execution.</p>
 */
public class Graph {

    private final Map<Integer, Node> nodes = new LinkedHashMap<>();
    private final Map<Integer, Link> links = new LinkedHashMap<>();

    /** Opaque editor state string. */
    private String editorState;

    public String getEditorState() { return editorState; }
    public void setEditorState(String state) { this.editorState = state; }

    // ── Node management ────────────────────────────────────────

    public void addNode(Node node) {
        nodes.put(node.getId(), node);
    }

    public void removeNode(int nodeId) {
        // Remove all links involving this node
        links.values().removeIf(link -> {
            if (link.getFromNodeId() == nodeId) {
                // Disconnect input on the target side
                Node toNode = nodes.get(link.getToNodeId());
                if (toNode != null) {
                    InputPort inPort = findInputPort(toNode, link.getToPortId());
                    if (inPort != null) inPort.disconnect();
                }
                return true;
            }
            return link.getToNodeId() == nodeId;
        });
        nodes.remove(nodeId);
    }

    public Node getNode(int nodeId) {
        return nodes.get(nodeId);
    }

    // ── Link management ────────────────────────────────────────

    public Link addLink(int fromNodeId, int fromPortId, int toNodeId, int toPortId) {
        // Remove existing links to the same input port (each input accepts one connection)
        links.values().removeIf(l -> l.getToNodeId() == toNodeId && l.getToPortId() == toPortId);

        Link link = new Link(fromNodeId, fromPortId, toNodeId, toPortId);

        // Wire the actual port references
        Node fromNode = nodes.get(fromNodeId);
        Node toNode = nodes.get(toNodeId);
        if (fromNode != null && toNode != null) {
            OutputPort outPort = findOutputPort(fromNode, fromPortId);
            InputPort inPort = findInputPort(toNode, toPortId);
            if (outPort != null && inPort != null) {
                inPort.connect(outPort);
            }
        }

        links.put(link.getId(), link);
        return link;
    }

    public Link addLink(Link link) {
        // Remove existing links to the same input port
        links.values().removeIf(l -> l.getToNodeId() == link.getToNodeId() && l.getToPortId() == link.getToPortId());

        // Wire the actual port references
        Node fromNode = nodes.get(link.getFromNodeId());
        Node toNode = nodes.get(link.getToNodeId());
        if (fromNode != null && toNode != null) {
            OutputPort outPort = findOutputPort(fromNode, link.getFromPortId());
            InputPort inPort = findInputPort(toNode, link.getToPortId());
            if (outPort != null && inPort != null) {
                inPort.connect(outPort);
            }
        }

        links.put(link.getId(), link);
        return link;
    }

    public void removeLink(int linkId) {
        Link link = links.remove(linkId);
        if (link != null) {
            Node toNode = nodes.get(link.getToNodeId());
            if (toNode != null) {
                InputPort inPort = findInputPort(toNode, link.getToPortId());
                if (inPort != null) inPort.disconnect();
            }
        }
    }

    // ── Accessors ──────────────────────────────────────────────

    public Map<Integer, Node> getNodes() { return nodes; }
    public Map<Integer, Link> getLinks() { return links; }

    // ── Topological sort ───────────────────────────────────────

    /**
     * Compute a topological ordering for execution.
     * Uses Kahn's BFS algorithm; nodes on a cycle are left out of the result.
     *
     * @return ordered list of nodes (dependencies first)
     */
    public List<Node> topologicalSort() {
        // Build prerequisite sets
        Map<Integer, Set<Integer>> deps = new HashMap<>(); // nodeId → set of prerequisite nodeIds
        for (Node n : nodes.values()) {
            deps.put(n.getId(), new HashSet<>());
        }
        for (Link link : links.values()) {
            Set<Integer> d = deps.get(link.getToNodeId());
            if (d != null) {
                d.add(link.getFromNodeId());
            }
        }

        List<Node> sorted = new ArrayList<>();
        Queue<Integer> queue = new ArrayDeque<>();

        // Seed with nodes that have no prerequisites
        for (Map.Entry<Integer, Set<Integer>> entry : deps.entrySet()) {
            if (entry.getValue().isEmpty()) {
                queue.add(entry.getKey());
            }
        }

        while (!queue.isEmpty()) {
            int nodeId = queue.poll();
            Node node = nodes.get(nodeId);
            if (node != null) sorted.add(node);

            // Remove this node from other nodes' prerequisites
            for (Map.Entry<Integer, Set<Integer>> entry : deps.entrySet()) {
                if (entry.getValue().remove(nodeId)) {
                    if (entry.getValue().isEmpty() && !sorted.contains(nodes.get(entry.getKey()))
                            && !queue.contains(entry.getKey())) {
                        queue.add(entry.getKey());
                    }
                }
            }
        }

        return sorted;
    }

    /**
     * Check if the graph contains a cycle.
     */
    public boolean hasCycle() {
        return topologicalSort().size() != nodes.size();
    }

    // ── Clone ──────────────────────────────────────────────────

    /**
     * Deep-clone this graph's nodes and links.
     * Remaps port IDs so that Links in the cloned graph reference the cloned nodes' ports.
     */
    public Graph deepClone() {
        Graph clone = new Graph();

        // Map: original port ID → cloned port ID
        Map<Integer, Integer> portIdMap = new HashMap<>();

        // Clone nodes and build the port ID map
        for (Node node : nodes.values()) {
            Node cloned = node.deepClone();
            clone.addNode(cloned);

            // Map original ports to cloned ports by position
            ArrayList<InputPort> origInputs = new ArrayList<>(node.getInputs().values());
            ArrayList<InputPort> clonedInputs = new ArrayList<>(cloned.getInputs().values());
            for (int i = 0; i < origInputs.size(); i++) {
                portIdMap.put(origInputs.get(i).getId(), clonedInputs.get(i).getId());
            }

            ArrayList<OutputPort> origOutputs = new ArrayList<>(node.getOutputs().values());
            ArrayList<OutputPort> clonedOutputs = new ArrayList<>(cloned.getOutputs().values());
            for (int i = 0; i < origOutputs.size(); i++) {
                portIdMap.put(origOutputs.get(i).getId(), clonedOutputs.get(i).getId());
            }
        }

        // Clone links with remapped port IDs
        for (Link link : links.values()) {
            int newFromPort = portIdMap.getOrDefault(link.getFromPortId(), link.getFromPortId());
            int newToPort   = portIdMap.getOrDefault(link.getToPortId(),   link.getToPortId());
            clone.addLink(new Link(Link.allocateId(), link.getFromNodeId(), newFromPort,
                    link.getToNodeId(), newToPort));
        }

        return clone;
    }

    // ── Code-API helpers ───────────────────────────────────────

    /**
     * Connect two ports by node ID + port name. Convenience for code-built graphs.
     */
    public boolean linkByName(int fromNodeId, String outputName, int toNodeId, String inputName) {
        Node from = nodes.get(fromNodeId);
        Node to   = nodes.get(toNodeId);
        if (from == null || to == null) return false;

        OutputPort out = from.getOutput(outputName);
        InputPort  in  = to.getInput(inputName);
        if (out == null || in == null) return false;

        addLink(fromNodeId, out.getId(), toNodeId, in.getId());
        return true;
    }

    /**
     * Find the Link feeding a specific input port on a specific node.
     */
    public Link findLinkToInput(int toNodeId, int toPortId) {
        for (Link link : links.values()) {
            if (link.getToNodeId() == toNodeId && link.getToPortId() == toPortId) {
                return link;
            }
        }
        return null;
    }

    // ── Helpers ────────────────────────────────────────────────

    private OutputPort findOutputPort(Node node, int portId) {
        for (OutputPort p : node.getOutputs().values()) {
            if (p.getId() == portId) return p;
        }
        return null;
    }

    private InputPort findInputPort(Node node, int portId) {
        for (InputPort p : node.getInputs().values()) {
            if (p.getId() == portId) return p;
        }
        return null;
    }
}
