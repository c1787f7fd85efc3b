/*
 * Keeps a registry of Node subclasses for the add-node menu, each wrapped in an entry holding a
 * display name, a category and a reflective factory. register fills both a flat list and a
 * per-category map with the same entry objects, and createNode just runs an entry's factory.
 */
package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.annotations.NodeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Registry of available node types for the "add node" menu.
 * Names and categories come from {@code @NodeInfo} when present.
 */
public class NodePalette {

    public static class NodeEntry {
        public final String name;
        public final String category;
        public final Supplier<Node> factory;

        NodeEntry(String name, String category, Supplier<Node> factory) {
            this.name = name;
            this.category = category;
            this.factory = factory;
        }
    }

    private final List<NodeEntry> entries = new ArrayList<>();
    /**
     * Categories stay in first-registration order; registering a class twice adds a duplicate
     * entry to both collections.
     */
    private final Map<String, List<NodeEntry>> byCategory = new LinkedHashMap<>();

    public void register(Class<? extends Node> clazz) {
        NodeInfo info = clazz.getAnnotation(NodeInfo.class);
        String name = info != null ? info.name() : clazz.getSimpleName();
        String category = info != null ? info.category() : "General";
        // The no-argument constructor is looked up only when a node is created, so a class without
        // one registers fine but fails later with a wrapped RuntimeException.
        Supplier<Node> factory = () -> {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Failed to create node: " + clazz.getName(), e);
            }
        };
        NodeEntry entry = new NodeEntry(name, category, factory);
        entries.add(entry);
        byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(entry);
    }

    /**
     * Both getters return the internal collections themselves, so changes callers make alter the
     * palette.
     */
    public List<NodeEntry> getEntries() { return entries; }
    public Map<String, List<NodeEntry>> getByCategory() { return byCategory; }

    public Node createNode(NodeEntry entry) {
        return entry.factory.get();
    }
}
