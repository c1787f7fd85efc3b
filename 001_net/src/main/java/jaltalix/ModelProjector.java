package jaltalix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks the files a static equipment model is drawn from: the equipment PMX itself, and as resource
 * model the PMX named after the model beside it when there is one. Lookups are cached.
 */
public final class ModelProjector {
    private static final Map<String, Projection> cache = new ConcurrentHashMap<>();

    private ModelProjector() {
    }

    public static Projection project(String equipModelPath, String equipModelName, Transform transform) {
        // Nulls become empty strings and share cache keys with them; the key joins path and name
        // with '|'.
        String path = equipModelPath != null ? equipModelPath : "";
        String name = equipModelName != null ? equipModelName : "";
        // Each key is resolved once, so a named PMX added later is not seen until clearCache.
        return cache.computeIfAbsent(path + "|" + name, ignored -> {
            String resource = path;
            try {
                // Path.of may throw on an invalid path; the equipment path is then used as the
                // resource model.
                Path parent = Path.of(path).getParent();
                Path named = parent != null && !name.isBlank() ? parent.resolve(name + ".pmx") : null;
                if (named != null && Files.isRegularFile(named)) {
                    resource = named.toString();
                }
            } catch (Exception ignoredPath) {
            }
            return new Projection(path, resource);
        });
    }

    public static void clearCache() {
        cache.clear();
    }

    public static final class Projection {
        public final String equipModel;
        public final String resourceModel;

        Projection(String equipModel, String resourceModel) {
            this.equipModel = equipModel;
            this.resourceModel = resourceModel;
        }
    }
}
