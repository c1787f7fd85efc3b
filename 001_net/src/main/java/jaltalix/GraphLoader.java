/*
 * Rebuilds a node graph from saved JSON. load reads a file into a string and hands it to parse.
 * parse instantiates each node by class name through reflection, then restores its id, display
 * name, editor position, parameter fields and port ids, and finally adds the links and editor
 * state. A node whose class cannot be loaded, or whose setup throws, is logged and left out while
 * the rest of the graph still loads. After parsing, the static id counters of Node, Port and Link
 * are each set one past the highest saved id seen.
 */
package jaltalix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Link;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.graph.Port;
import com.mojang.logging.LogUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * Loads a node graph from JSON, reconstructing Node instances via reflection.
 *
 * <p>Nodes are loaded by class name ({@code "class"} field maps to
 * the fully-qualified class name). Parameter values are applied through
 * {@link Node.ParamField} reflection fields.</p>
 */
public final class GraphLoader {
   private static final Logger LOGGER = LogUtils.getLogger();

   private GraphLoader() {
   }

   /**
    * Loads a graph from a JSON file.
    */
   public static Graph load(String path) {
      // Reads the whole file in 8192-char chunks before parsing; read returns -1 at end of stream,
      // which ends the loop.
      try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
         StringBuilder sb = new StringBuilder();
         char[] buf = new char[8192];
         int n;
         while ((n = reader.read(buf)) >= 0) {
            sb.append(buf, 0, n);
         }
         return parse(sb.toString());
      } catch (java.io.IOException e) {
         // sneakyThrow always throws, so the outer throw only satisfies the compiler; the original
         // IOException reaches the caller unwrapped and undeclared.
         throw GraphLoader.<RuntimeException>sneakyThrow(e);
      }
   }

   /**
    * Parses a graph from a JSON string.
    */
   public static Graph parse(String json) {
      Graph graph = new Graph();
      JsonObject root = JsonParser.parseString(json).getAsJsonObject();

      // Highest ids seen so far; they stay 0 for an empty graph, which sets each counter to 1 at
      // the end.
      int maxNodeId = 0;
      int maxPortId = 0;
      int maxLinkId = 0;

      // Parse nodes
      JsonArray nodesArr = root.getAsJsonArray("nodes");
      // The nodes array is required: if it is absent, getAsJsonArray returns null and this loop
      // throws.
      for (JsonElement el : nodesArr) {
         JsonObject nodeObj = el.getAsJsonObject();
         String className = nodeObj.get("class").getAsString();
         int nodeId = nodeObj.get("id").getAsInt();
         // The max is taken before the node is built, so ids of nodes that fail to load still
         // count toward the next-id counter.
         maxNodeId = Math.max(maxNodeId, nodeId);

         try {
            // The class must be a Node subclass with a no-argument constructor; otherwise the
            // exception lands in the catch below and only this node is skipped.
            Class<? extends Node> clazz = loadClass(className).asSubclass(Node.class);
            Node node = clazz.getDeclaredConstructor().newInstance();
            node.setId(nodeId);

            // Display name
            if (nodeObj.has("displayName")) {
               node.setDisplayName(nodeObj.get("displayName").getAsString());
            }

            // Editor position
            if (nodeObj.has("editorX") && nodeObj.has("editorY")) {
               node.setEditorPosition(nodeObj.get("editorX").getAsFloat(), nodeObj.get("editorY").getAsFloat());
            }

            // Apply params
            if (nodeObj.has("params")) {
               JsonObject params = nodeObj.getAsJsonObject("params");
               List<Node.ParamField> pfs = node.getParamFields();
               // Only fields the node reports as params are read, and a param missing from the
               // JSON keeps the value the node already had. Fields of other types than float, int,
               // boolean and String are left unchanged. A value that cannot be converted throws
               // out to the outer catch, which drops the whole node.
               for (Node.ParamField pf : pfs) {
                  JsonElement val = params.get(pf.name);
                  if (val != null) {
                     try {
                        // Lets non-public param fields be written reflectively.
                        pf.field.setAccessible(true);
                        Class<?> ft = pf.field.getType();
                        if (ft == float.class || ft == Float.class) {
                           pf.field.set(node, val.getAsFloat());
                        } else if (ft == int.class || ft == Integer.class) {
                           pf.field.set(node, val.getAsInt());
                        } else if (ft == boolean.class || ft == Boolean.class) {
                           pf.field.set(node, val.getAsBoolean());
                        } else if (ft == String.class) {
                           pf.field.set(node, val.getAsString());
                        }
                     } catch (IllegalAccessException ignored) {
                     }
                  }
               }
            }

            // Port IDs — restore saved IDs
            if (nodeObj.has("portIds")) {
               JsonObject portIds = nodeObj.getAsJsonObject("portIds");
               // Saved port ids are keyed by a direction prefix plus the port's map key, so an
               // input keyed x is looked up as in_x. Ports with no saved id keep whatever id they
               // already have.
               for (var e : node.getInputs().entrySet()) {
                  JsonElement idEl = portIds.get("in_" + e.getKey());
                  if (idEl != null) {
                     int savedId = idEl.getAsInt();
                     e.getValue().setId(savedId);
                     maxPortId = Math.max(maxPortId, savedId);
                  }
               }
               for (var e : node.getOutputs().entrySet()) {
                  JsonElement idEl = portIds.get("out_" + e.getKey());
                  if (idEl != null) {
                     int savedId = idEl.getAsInt();
                     e.getValue().setId(savedId);
                     maxPortId = Math.max(maxPortId, savedId);
                  }
               }
            }

            graph.addNode(node);
         } catch (Exception e) {
            LOGGER.warn("[JaltaLix] Failed to load node class '{}' from saved graph", className, e);
         }
      }

      // Parse links
      if (root.has("links")) {
         JsonArray linksArr = root.getAsJsonArray("links");
         for (JsonElement el : linksArr) {
            JsonObject linkObj = el.getAsJsonObject();
            int linkId = linkObj.get("id").getAsInt();
            maxLinkId = Math.max(maxLinkId, linkId);
            // Links refer to nodes and ports by their saved ids, which is why node and port ids
            // are restored above before links are added.
            Link link = new Link(
                  linkId,
                  linkObj.get("fromNodeId").getAsInt(),
                  linkObj.get("fromPortId").getAsInt(),
                  linkObj.get("toNodeId").getAsInt(),
                  linkObj.get("toPortId").getAsInt()
            );
            graph.addLink(link);
         }
      }

      if (root.has("editorState")) {
         graph.setEditorState(root.get("editorState").getAsString());
      }

      // Example: saved node ids 3 and 7 give maxNodeId 7, so 8 is passed to the node counter;
      // ports and links follow the same rule.
      Node.setNextNodeId(maxNodeId + 1);
      Port.setNextId(maxPortId + 1);
      Link.setNextLinkId(maxLinkId + 1);

      return graph;
   }

   /**
    * Tries each distinct class loader in order: this class's, the thread context loader, then
    * those of Graph and Node. The LinkedHashSet drops duplicates while keeping that order. Passing
    * initialize=false defers static initializers until the constructor runs. If every non-null
    * loader fails, the last ClassNotFoundException is thrown.
    */
   private static Class<?> loadClass(String className) throws ClassNotFoundException {
      ClassNotFoundException last = null;
      for (ClassLoader loader : new LinkedHashSet<ClassLoader>() {
         {
            add(GraphLoader.class.getClassLoader());
            add(Thread.currentThread().getContextClassLoader());
            add(Graph.class.getClassLoader());
            add(Node.class.getClassLoader());
         }
      }) {
         if (loader == null) {
            continue;
         }
         try {
            return Class.forName(className, false, loader);
         } catch (ClassNotFoundException e) {
            last = e;
         }
      }

      if (last != null) {
         throw last;
      }
      // Reached only when every collected loader is null; Class.forName with a null loader
      // searches the bootstrap loader.
      return Class.forName(className, false, GraphLoader.class.getClassLoader());
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the throwable is thrown unchanged. At the call site
      // T is inferred as RuntimeException, so the checked type never has to be declared.
      throw (T) thrown;
   }
}
