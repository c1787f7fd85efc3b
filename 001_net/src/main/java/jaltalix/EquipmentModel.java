package jaltalix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One equipment model of an equipment PMX: attached whole to a parent bone of the player model (static),
 * or with its bones bound to bones of the player model (skeletal).
 *
 * <p>The configs of an equipment PMX {@code <name>.pmx} are kept in {@code <config folder>/<name>.json}:
 * <pre>
 * { "&lt;config key&gt;": { "name": "...", "parent": "&lt;bone&gt;",
 *     "bindings": [ { "key": "&lt;equipment bone&gt;", "bone": "&lt;player bone&gt;",
 *                     "transform": [9 floats], "hidden": false, "keyed": false } ] } }
 * </pre>
 * The transform holds the PMX position, the rotation in degrees and the scale ({@link Transform}).
 */
public final class EquipmentModel {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public final String key;
    public final String name;
    public final String parent;
    public String modelPath;
    public String texturePath;
    public final BindingOptions options;
    public final boolean valid;
    private final List<Binding> bindings;

    public EquipmentModel(String name) {
        this("", name);
    }

    public EquipmentModel(String key, String name) {
        this(key, name, "", List.of(), BindingOptions.DEFAULT, "", "");
    }

    public EquipmentModel(String key, String name, String modelPath, String texturePath) {
        this(key, name, "", List.of(), BindingOptions.DEFAULT, modelPath, texturePath);
    }

    public EquipmentModel(String key, String name, List<Binding> bindings, BindingOptions options) {
        this(key, name, "", bindings, options, "", "");
    }

    private EquipmentModel(String key, String name, String parent, List<Binding> bindings, BindingOptions options,
                           String modelPath, String texturePath) {
        this.key = key != null ? key.trim() : "";
        this.name = name != null ? name.trim() : "";
        this.parent = parent != null ? parent.trim() : "";
        this.bindings = bindings != null ? List.copyOf(bindings) : List.of();
        this.options = options != null ? options : BindingOptions.DEFAULT;
        this.modelPath = modelPath != null ? modelPath : "";
        this.texturePath = texturePath != null ? texturePath : "";
        this.valid = !this.parent.isBlank() || !this.bindings.isEmpty();
    }

    /** A model that attaches nowhere. */
    public static EquipmentModel defaultModel() {
        return new EquipmentModel("", "");
    }

    public List<Binding> getBindings() {
        return bindings;
    }

    public boolean hasBindings() {
        return !bindings.isEmpty();
    }

    public Binding findBinding(String bindingKey) {
        if (bindingKey == null || bindingKey.isBlank()) {
            return null;
        }
        for (Binding binding : bindings) {
            if (binding != null && binding.key.equalsIgnoreCase(bindingKey.trim())) {
                return binding;
            }
        }
        return null;
    }

    // no key of its own: keyOf derives one
    public boolean needsKey() {
        return key.isBlank();
    }

    // moves the model and texture paths that lie under one folder to another
    public void rebasePaths(Path from, Path to) {
        modelPath = rebase(modelPath, from, to);
        texturePath = rebase(texturePath, from, to);
    }

    // writes this model into the configs of the equipment PMX, next to the configs already there
    public void exportTo(Path configDir, Path pmxPath) throws IOException {
        LinkedHashMap<String, EquipmentModel> configs = new LinkedHashMap<>(loadConfigs(configDir, pmxPath));
        Path file = configPath(configDir, pmxPath);
        // a file that holds something but yields no config could not be read: it is kept, not overwritten
        if (configs.isEmpty() && Files.isRegularFile(file)
                && !Files.readString(file, StandardCharsets.UTF_8).replaceAll("\\s", "").matches("(\\{})?")) {
            throw new IOException("Equipment config '" + file + "' could not be read; it is left as it is");
        }
        configs.put(keyOf(this), this);
        saveConfigs(configDir, pmxPath, configs);
    }

    /** The model's key, else one made from its name, its parent bone or its first binding. */
    public static String keyOf(EquipmentModel model) {
        if (model == null) {
            return "";
        }
        if (!model.key.isBlank()) {
            return model.key;
        }
        String source = !model.name.isBlank() ? model.name
                : !model.parent.isBlank() ? model.parent
                : model.hasBindings() ? model.bindings.get(0).key : "";
        return normalizeName(source);
    }

    /** Key of an equipment PMX: its normalized file name without extension. */
    public static String keyOf(Path pmxPath) {
        return normalizeName(baseName(pmxPath));
    }

    public static String baseName(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String normalizeName(String value) {
        return value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
    }

    // letters and digits kept, every other run of characters becomes one '_'
    public static String sanitizeId(String value) {
        String normalized = normalizeName(value).replaceAll("[^\\p{L}\\p{N}]+", "_");
        return normalized.replaceAll("^_+|_+$", "");
    }

    private static Path configPath(Path configDir, Path pmxPath) {
        return configDir.resolve(baseName(pmxPath) + ".json");
    }

    /** The configs of an equipment PMX by config key; empty when it has none. */
    public static Map<String, EquipmentModel> loadConfigs(Path configDir, Path pmxPath) {
        if (configDir == null || pmxPath == null) {
            return Map.of();
        }
        Path file = configPath(configDir, pmxPath);
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return Map.of();
            }
            LinkedHashMap<String, EquipmentModel> configs = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    configs.put(entry.getKey(), fromJson(entry.getKey(), entry.getValue().getAsJsonObject()));
                }
            }
            return configs;
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to read equipment config '" + file + "': " + e.getMessage());
            return Map.of();
        }
    }

    public static void saveConfigs(Path configDir, Path pmxPath, LinkedHashMap<String, EquipmentModel> configs) throws IOException {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, EquipmentModel> entry : configs.entrySet()) {
            if (entry.getValue() != null) {
                root.add(entry.getKey(), toJson(entry.getValue()));
            }
        }
        Files.createDirectories(configDir);
        Files.writeString(configPath(configDir, pmxPath), GSON.toJson(root), StandardCharsets.UTF_8);
    }

    // copies a model file into a folder under the given root
    public static void writeModelFile(Path root, Path container, String modelFile) {
        try {
            Path source = Path.of(modelFile);
            Path folder = root.resolve(container);
            Files.createDirectories(folder);
            Files.copy(source, folder.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to write equipment model '" + modelFile + "': " + e.getMessage());
        }
    }

    static JsonObject toJson(EquipmentModel model) {
        JsonObject json = new JsonObject();
        json.addProperty("name", model.name);
        json.addProperty("parent", model.parent);
        JsonArray array = new JsonArray();
        for (Binding binding : model.bindings) {
            if (binding == null) {
                continue;
            }
            JsonObject b = new JsonObject();
            b.addProperty("key", binding.key);
            b.addProperty("bone", binding.bone);
            b.add("transform", GSON.toJsonTree(binding.transform.toArray()));
            b.addProperty("hidden", binding.hidden);
            b.addProperty("keyed", binding.keyed);
            array.add(b);
        }
        json.add("bindings", array);
        return json;
    }

    static EquipmentModel fromJson(String key, JsonObject json) {
        List<Binding> bindings = new ArrayList<>();
        if (json.has("bindings") && json.get("bindings").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("bindings")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject b = element.getAsJsonObject();
                Transform transform = new Transform();
                if (b.has("transform")) {
                    transform.setFromArray(GSON.fromJson(b.get("transform"), float[].class));
                }
                bindings.add(new Binding(string(b, "key"), string(b, "bone"), transform,
                        b.has("hidden") && b.get("hidden").getAsBoolean(),
                        b.has("keyed") && b.get("keyed").getAsBoolean()));
            }
        }
        return new EquipmentModel(key, string(json, "name"), string(json, "parent"), bindings, BindingOptions.DEFAULT, "", "");
    }

    private static String string(JsonObject json, String member) {
        return json.has(member) && json.get(member).isJsonPrimitive() ? json.get(member).getAsString() : "";
    }

    private static String rebase(String path, Path from, Path to) {
        if (path == null || path.isBlank() || from == null || to == null) {
            return path;
        }
        try {
            Path p = Path.of(path).toAbsolutePath().normalize();
            Path base = from.toAbsolutePath().normalize();
            return p.startsWith(base) ? to.resolve(base.relativize(p)).toString() : path;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Binds a bone of the equipment model (key) to a bone of the player model (bone).
     * A hidden binding's bone is not drawn; a keyed binding asks for the model variant named after its key.
     */
    public static final class Binding {
        public final String key;
        public final String bone;
        public final Transform transform;
        public final boolean hidden;
        public final boolean keyed;

        public Binding(String key, String bone, Transform transform, boolean hidden) {
            this(key, bone, transform, hidden, false);
        }

        Binding(String key, String bone, Transform transform, boolean hidden, boolean keyed) {
            this.key = key != null ? key.trim() : "";
            this.bone = bone != null ? bone.trim() : "";
            this.transform = transform != null ? transform : new Transform();
            this.hidden = hidden;
            this.keyed = keyed;
        }
    }
}
