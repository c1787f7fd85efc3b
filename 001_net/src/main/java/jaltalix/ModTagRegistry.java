/*
 * Keeps a process-wide map of string values under string keys, with every access locked on the map
 * itself so any thread may call these methods. Writes ignore null or blank keys, and writing a
 * null or blank value deletes the entry, so an absent key and a blank value both read back as "".
 */
package jaltalix;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe registry of string tags keyed by name.
 */
public final class ModTagRegistry {
   private static String renderModeKey = "render-mode";
   private static String shaderInjectionKey = "shader-injection";
   private static String irisApiKey = "iris-api";
   private static String irisFboKey = "iris-fbo";
   private static String irisShaderCaptureKey = "iris-shader-capture";
   private static String irisSetupStateKey = "iris-setup-state";
   private static String irisGlAccessKey = "iris-gl-access";
   private static String asyncGpuKey = "async-gpu";
   private static String windowGlContextKey = "window-gl-context";
   private static String graphPipelineKey = "graph-pipeline";
   private static String asyncWorkerKey = "async-worker";
   private static String graphLayoutKey = "graph-layout";

   /**
    * Each method synchronizes on this one instance, so the reference must stay final for the lock
    * to remain shared.
    */
   private static final HashMap<String, String> values = new HashMap<>();

   private ModTagRegistry() {
   }

   public static void put(String key, String value) {
      if (key != null && !key.isBlank()) {
         synchronized (values) {
            if (value == null || value.isBlank()) {
               values.remove(key);
            } else {
               values.put(key, value);
            }
         }
      }
   }

   public static void remove(String key) {
      if (key != null && !key.isBlank()) {
         synchronized (values) {
            values.remove(key);
         }
      }
   }

   public static String get(String key) {
      if (key.isBlank()) {
         return "";
      }
      synchronized (values) {
         return values.getOrDefault(key, "");
      }
   }

   /** Returns the first non-null, non-blank value for any of the given keys. */
   public static String getFirstNonBlank(String... keys) {
      synchronized (values) {
         // Keys are tried in argument order, e.g. with "iris-api" unset and "iris-fbo" mapped to
         // "x", passing both returns "x".
         for (String key : keys) {
            if (key != null && !key.isBlank()) {
               String v = values.get(key);
               if (v != null && !v.isBlank()) {
                  return v;
               }
            }
         }
         return "";
      }
   }

   private static Map<String, String> snapshot() {
      synchronized (values) {
         // Copies while holding the lock so the immutable result reflects one consistent state;
         // Map.copyOf rejects nulls, which put never stores.
         return Map.copyOf(new HashMap<>(values));
      }
   }
}
