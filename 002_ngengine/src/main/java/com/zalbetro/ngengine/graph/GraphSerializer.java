/*
 * Turns a graph into pretty-printed JSON text and rebuilds a graph from that text, with thin
 * wrappers that do the same through UTF-8 files. toJson writes each node (with its runtime class
 * name, param values and port ids), then each link by ids, then optional editor state. fromJson
 * creates nodes by reflection, puts the saved values and port ids back onto them, adds the links,
 * and tracks the highest node, port and link ids it sees. It then resets the static id counters of
 * Node, Port and Link past those highest ids, so objects created after a load get ids not already
 * used.
 */
package com.zalbetro.ngengine.graph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Serializes/deserializes a {@link Graph} to/from JSON.
 * <p>
 * Node classes are stored as fully-qualified class names and restored
 * via reflection (a no-arg constructor is required).
 * </p>
 */
public class GraphSerializer {

    /**
     * One shared pretty-printing Gson, used only to render the JsonObject tree that toJson builds.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Serialize a graph to a JSON string. */
    public static String toJson(Graph graph) {
        JsonObject root = new JsonObject();

        // Nodes
        JsonArray nodesArr = new JsonArray();
        for (Node node : graph.getNodes().values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", node.getId());
            // The fully qualified runtime class, not a declared type, is what fromJson later loads
            // and instantiates.
            obj.addProperty("class", node.getClass().getName());
            obj.addProperty("displayName", node.getDisplayName());
            obj.addProperty("editorX", node.getEditorX());
            obj.addProperty("editorY", node.getEditorY());

            // Params
            JsonObject params = new JsonObject();
            // Only Float, Integer, Boolean and String values are written; any other value, null
            // included, adds no property, so on load that field keeps its constructor value.
            for (Node.ParamField pf : node.getParamFields()) {
                try {
                    // Lets non-public param fields be read reflectively.
                    pf.field.setAccessible(true);
                    Object val = pf.field.get(node);
                    if (val instanceof Float f) params.addProperty(pf.name, f);
                    else if (val instanceof Integer i) params.addProperty(pf.name, i);
                    else if (val instanceof Boolean b) params.addProperty(pf.name, b);
                    else if (val instanceof String s) params.addProperty(pf.name, s);
                } catch (IllegalAccessException ignored) {}
            }
            obj.add("params", params);

            // Port IDs (for link reconnection)
            JsonObject portIds = new JsonObject();
            // Keys are "in_" or "out_" plus the port's map key, so an input and an output both
            // named "a" become "in_a" and "out_a" without clashing.
            for (Map.Entry<String, InputPort> e : node.getInputs().entrySet()) {
                portIds.addProperty("in_" + e.getKey(), e.getValue().getId());
            }
            for (Map.Entry<String, OutputPort> e : node.getOutputs().entrySet()) {
                portIds.addProperty("out_" + e.getKey(), e.getValue().getId());
            }
            obj.add("portIds", portIds);

            nodesArr.add(obj);
        }
        root.add("nodes", nodesArr);

        // Links
        JsonArray linksArr = new JsonArray();
        // Links refer to nodes and ports only by numeric id, which is why port ids are saved with
        // each node above.
        for (Link link : graph.getLinks().values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", link.getId());
            obj.addProperty("fromNodeId", link.getFromNodeId());
            obj.addProperty("fromPortId", link.getFromPortId());
            obj.addProperty("toNodeId", link.getToNodeId());
            obj.addProperty("toPortId", link.getToPortId());
            linksArr.add(obj);
        }
        root.add("links", linksArr);

        // Editor state
        if (graph.getEditorState() != null) {
            root.addProperty("editorState", graph.getEditorState());
        }

        return GSON.toJson(root);
    }

    /** Deserialize a graph from a JSON string. */
    public static Graph fromJson(String json) {
        Graph graph = new Graph();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();

        // Starting at zero means a graph with no nodes, ports or links resets each counter to 1.
        int maxNodeId = 0;
        int maxPortId = 0;
        int maxLinkId = 0;

        // Restore nodes
        JsonArray nodesArr = root.getAsJsonArray("nodes");
        for (JsonElement elem : nodesArr) {
            JsonObject obj = elem.getAsJsonObject();
            // An entry without "class" or "id" fails here, outside the try below, which ends the
            // whole load rather than skipping one node.
            String className = obj.get("class").getAsString();
            int nodeId = obj.get("id").getAsInt();
            // Recorded before the class is loaded, so a node that fails to load still pushes the
            // next node id past its id.
            maxNodeId = Math.max(maxNodeId, nodeId);

            try {
                // Loaded without running static initializers at this point; asSubclass throws
                // ClassCastException for a class that is not a Node, which the catch below
                // handles.
                Class<? extends Node> clazz = Class.forName(className, false, GraphSerializer.class.getClassLoader())
                        .asSubclass(Node.class);
                // Needs a public or accessible no-arg constructor; the ports the node ends up with
                // come from it, and saved port ids are matched onto them by name below.
                Node node = clazz.getDeclaredConstructor().newInstance();
                node.setId(nodeId);

                if (obj.has("displayName"))
                    node.setDisplayName(obj.get("displayName").getAsString());
                // Position is set only when both coordinates are present.
                if (obj.has("editorX") && obj.has("editorY"))
                    node.setEditorPosition(obj.get("editorX").getAsFloat(), obj.get("editorY").getAsFloat());

                // Restore params
                if (obj.has("params")) {
                    JsonObject params = obj.getAsJsonObject("params");
                    // Driven by the node's own param fields, not the JSON keys, so unknown keys
                    // are ignored and missing ones leave the field unchanged.
                    for (Node.ParamField pf : node.getParamFields()) {
                        JsonElement val = params.get(pf.name);
                        if (val != null) {
                            try {
                                pf.field.setAccessible(true);
                                Class<?> ft = pf.field.getType();
                                // Converts by the field's declared type, e.g. a stored 3 read into
                                // a float field becomes 3.0f.
                                if (ft == float.class || ft == Float.class) pf.field.set(node, val.getAsFloat());
                                else if (ft == int.class || ft == Integer.class) pf.field.set(node, val.getAsInt());
                                else if (ft == boolean.class || ft == Boolean.class) pf.field.set(node, val.getAsBoolean());
                                else if (ft == String.class) pf.field.set(node, val.getAsString());
                            } catch (IllegalAccessException ignored) {}
                        }
                    }
                }

                // Restore port IDs
                if (obj.has("portIds")) {
                    JsonObject portIds = obj.getAsJsonObject("portIds");
                    // Ports with no saved id keep the id they already had and do not count toward
                    // maxPortId.
                    for (Map.Entry<String, InputPort> e : node.getInputs().entrySet()) {
                        JsonElement pid = portIds.get("in_" + e.getKey());
                        if (pid != null) {
                            int id = pid.getAsInt();
                            e.getValue().setId(id);
                            maxPortId = Math.max(maxPortId, id);
                        }
                    }
                    for (Map.Entry<String, OutputPort> e : node.getOutputs().entrySet()) {
                        JsonElement pid = portIds.get("out_" + e.getKey());
                        if (pid != null) {
                            int id = pid.getAsInt();
                            e.getValue().setId(id);
                            maxPortId = Math.max(maxPortId, id);
                        }
                    }
                }

                // Added only after every restore step succeeds; any exception before this skips
                // the node and logs its class name.
                graph.addNode(node);

            } catch (Exception e) {
                System.err.println("[GraphSerializer] Failed to load node class: "
                        + className + " — " + e.getMessage());
            }
        }

        // Restore links
        if (root.has("links")) {
            JsonArray linksArr = root.getAsJsonArray("links");
            for (JsonElement elem : linksArr) {
                JsonObject obj = elem.getAsJsonObject();
                int linkId = obj.get("id").getAsInt();
                maxLinkId = Math.max(maxLinkId, linkId);
                Link link = new Link(
                        linkId,
                        obj.get("fromNodeId").getAsInt(),
                        obj.get("fromPortId").getAsInt(),
                        obj.get("toNodeId").getAsInt(),
                        obj.get("toPortId").getAsInt()
                );
                graph.addLink(link);
            }
        }

        // Restore editor state
        if (root.has("editorState")) {
            graph.setEditorState(root.get("editorState").getAsString());
        }

        // Restore ID generators
        Node.setNextNodeId(maxNodeId + 1);
        Port.setNextId(maxPortId + 1);
        Link.setNextLinkId(maxLinkId + 1);

        return graph;
    }

    /** Save graph to a file. */
    public static void saveToFile(Graph graph, String path) throws IOException {
        // FileOutputStream replaces any existing file; try-with-resources closes the writer, which
        // flushes the text.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            w.write(toJson(graph));
        }
    }

    /** Load graph from a file. */
    public static Graph loadFromFile(String path) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            // Reads in 8192-char chunks until read returns -1 at end of file.
            char[] buf = new char[8192];
            int read;
            while ((read = r.read(buf)) >= 0) sb.append(buf, 0, read);
            return fromJson(sb.toString());
        }
    }
}
