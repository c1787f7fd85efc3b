/*
 * Loads and saves a model directory's main config as pretty-printed JSON through Gson, running
 * applyDefaults on every loaded or saved config so missing fields get values. loadOrCreate tries
 * load first and, when that yields nothing, falls back to a fresh default config.
 */
package jaltalix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static ModelConfig loadOrCreate(Path modelDir) {
        ModelConfig config = load(modelDir);
        if (config != null) {
            return config;
        }

        config = new ModelConfig();
        config.applyDefaults();
        // Defaults are written only when no file exists, so a file that failed to parse or held no
        // object is left on disk untouched.
        if (!Files.exists(ConfigPaths.resolveMainConfig(modelDir))) {
            save(modelDir, config);
        }
        return config;
    }

    public static ModelConfig load(Path modelDir) {
        Path path = ConfigPaths.resolveMainConfig(modelDir);
        if (!Files.exists(path)) {
            return null;
        }

        try {
            String json = Files.readString(path);
            ModelConfig config = GSON.fromJson(json, ModelConfig.class);
            // Gson returns null for empty JSON input, which is treated the same as a missing file.
            if (config == null) {
                return null;
            }
            config.applyDefaults();
            System.out.println("[JaltaLix] Config loaded: " + path);
            return config;
        } catch (Exception e) {
            // Read and parse failures are logged and reported as null instead of being thrown.
            System.err.println("[JaltaLix] Config parse error: " + e.getMessage());
            return null;
        }
    }

    public static void save(Path modelDir, ModelConfig config) {
        try {
            // Defaults are filled in before serializing so the written JSON includes them; any
            // failure here is only logged.
            config.applyDefaults();
            Path path = ConfigPaths.getMainConfigPath(modelDir);
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(config));
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to save config: " + e.getMessage());
        }
    }
}
