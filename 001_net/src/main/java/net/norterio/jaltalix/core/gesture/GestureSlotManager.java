/*
 * Keeps the gesture slots for the current model in one shared instance and persists them as
 * gesture_slots.json, under a "slots" key, inside a model directory. loadFromModel resets every
 * slot, fills them from that file and remembers the directory; save later writes back to the same
 * place. Every access is synchronized on the instance.
 */
package net.norterio.jaltalix.core.gesture;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class GestureSlotManager {
    private static final String FILE_NAME = "gesture_slots.json";
    private static final GestureSlotManager INSTANCE = new GestureSlotManager();

    /**
     * No element is ever null: the constructor, setSlot and loadFromModel all substitute default
     * configs.
     */
    private final GestureSlotConfig[] slots = new GestureSlotConfig[GestureSlotConfig.SLOT_COUNT];
    private String loadedModelDir = "";

    private GestureSlotManager() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new GestureSlotConfig();
        }
    }

    public static GestureSlotManager get() {
        return INSTANCE;
    }

    /**
     * An out-of-range index gets a fresh default that is not stored. An in-range index returns the
     * stored object itself, so edits to it change the stored slot directly.
     */
    public synchronized GestureSlotConfig getSlot(int index) {
        if (index < 0 || index >= slots.length) return new GestureSlotConfig();
        return slots[index];
    }

    /**
     * Out-of-range indexes are ignored without any error; the given object is stored by reference.
     */
    public synchronized void setSlot(int index, GestureSlotConfig config) {
        if (index < 0 || index >= slots.length) return;
        slots[index] = config != null ? config : new GestureSlotConfig();
    }

    /**
     * Each slot is copied, so callers can modify the result without affecting stored state.
     */
    public synchronized GestureSlotConfig[] getSlotsCopy() {
        GestureSlotConfig[] copy = new GestureSlotConfig[slots.length];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = new GestureSlotConfig(slots[i]);
        }
        return copy;
    }

    public synchronized String getLoadedModelDir() {
        return loadedModelDir;
    }

    /**
     * Slots are reset first, so a missing or unreadable file leaves defaults rather than the
     * previous model's gestures. The directory is recorded even when blank, which makes a later
     * save() do nothing.
     */
    public synchronized void loadFromModel(String modelDir) {
        this.loadedModelDir = modelDir != null ? modelDir : "";
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new GestureSlotConfig();
        }

        if (modelDir == null || modelDir.isBlank()) return;

        Path file = resolveFile(modelDir);
        if (!Files.exists(file)) return;

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("slots") && root.get("slots").isJsonArray()) {
                GestureSlotConfig[] loaded = GestureSlotConfig.allFromJson(root.getAsJsonArray("slots"));
                // allFromJson returns SLOT_COUNT entries, so this copy fills every slot.
                System.arraycopy(loaded, 0, slots, 0, Math.min(loaded.length, slots.length));
            }
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load gesture slots from " + file + ": " + e.getMessage());
        }
    }

    public synchronized void saveToModel(String modelDir) {
        if (modelDir == null || modelDir.isBlank()) return;

        Path file = resolveFile(modelDir);
        JsonObject root = new JsonObject();
        root.add("slots", GestureSlotConfig.allToJson(slots));

        try {
            // Creates the model directory if it does not exist; the parent is never null because
            // the file is resolved under modelDir.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
            }
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to save gesture slots to " + file + ": " + e.getMessage());
        }
    }

    /**
     * Writes to the directory from the last loadFromModel call; if that directory was blank,
     * nothing is written.
     */
    public synchronized void save() {
        saveToModel(loadedModelDir);
    }

    private static Path resolveFile(String modelDir) {
        return Path.of(modelDir).resolve(FILE_NAME);
    }
}
