package jaltalix;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The equipment models worn for one item, by target (right_item, left_item, back, equipment),
 * kept in {@code <equipment config folder>/items/<namespace>_<path>.json}:
 * <pre>
 * { "item": "minecraft:bow", "targets": { "right_item": [ { "name": "&lt;equipment PMX name&gt;", "model": {..} } ] } }
 * </pre>
 * where a model is written as in the per-PMX configs of {@link EquipmentModel}.
 */
public final class EquipSlotResolver {
    private final String itemId;
    private final Map<String, SlotGroup> groups = new LinkedHashMap<>();

    public EquipSlotResolver(String itemId) {
        this.itemId = itemId != null ? itemId.trim() : "";
    }

    /** The slot file of an item, read from the config folder (empty when there is none). */
    public static EquipSlotResolver forItem(Path configDir, String itemId) {
        EquipSlotResolver resolver = new EquipSlotResolver(itemId);
        if (configDir == null) {
            return resolver;
        }
        Path file = outputPathFor(configDir, resolver.itemId);
        if (!Files.isRegularFile(file)) {
            return resolver;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject targets = root.has("targets") ? root.getAsJsonObject("targets") : new JsonObject();
            for (Map.Entry<String, JsonElement> target : targets.entrySet()) {
                List<ExportEntry> entries = new ArrayList<>();
                for (JsonElement element : target.getValue().getAsJsonArray()) {
                    JsonObject entry = element.getAsJsonObject();
                    String name = entry.has("name") ? entry.get("name").getAsString() : "";
                    JsonObject model = entry.has("model") ? entry.getAsJsonObject("model") : new JsonObject();
                    entries.add(new ExportEntry(name, EquipmentModel.fromJson(name, model)));
                }
                resolver.putEntries(target.getKey(), entries);
            }
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to read equipment slots '" + file + "': " + e.getMessage());
        }
        return resolver;
    }

    public static Path outputPathFor(Path configDir, String itemId) {
        String id = EquipmentModel.normalizeName(itemId).replace(':', '_').replace('/', '_');
        return configDir.resolve("items").resolve(id + ".json");
    }

    /** The group the item's targets are kept under: the item id. */
    public String getGroup() {
        return itemId;
    }

    /**
     * Targets for a slot that have entries: the main hand wears the right item, the off hand the left item,
     * armour slots the equipment target; with onBack the back target is worn as well.
     */
    public List<SlotGroup> resolveTargets(String group, String hand, boolean onBack) {
        if (!itemId.equals(group)) {
            return List.of();
        }
        List<String> keys = new ArrayList<>();
        switch (hand != null ? hand : "") {
            case "main" -> keys.add(EquipTarget.RIGHT_ITEM.key);
            case "off" -> keys.add(EquipTarget.LEFT_ITEM.key);
            default -> keys.add(EquipTarget.EQUIPMENT.key);
        }
        if (onBack) {
            keys.add(EquipTarget.BACK.key);
        }
        List<SlotGroup> result = new ArrayList<>();
        for (String key : keys) {
            SlotGroup slot = findSlot(group, key);
            if (slot != null) {
                result.add(slot);
            }
        }
        return result;
    }

    public SlotGroup findSlot(String group, String targetKey) {
        if (!itemId.equals(group) || targetKey == null) {
            return null;
        }
        SlotGroup slot = groups.get(EquipTarget.normalizeKey(targetKey));
        return slot != null && !slot.entries.isEmpty() ? slot : null;
    }

    public void putEntries(String targetKey, List<ExportEntry> entries) {
        String key = EquipTarget.normalizeKey(targetKey);
        groups.put(key, new SlotGroup(key, entries));
    }

    /** Writes the slot file of the item into the config folder. */
    public void registerOutput(Path configDir) {
        write(configDir);
    }

    public void write(Path configDir) {
        if (configDir == null || itemId.isBlank()) {
            return;
        }
        JsonObject targets = new JsonObject();
        for (SlotGroup slot : groups.values()) {
            JsonArray array = new JsonArray();
            for (ExportEntry entry : slot.entries) {
                JsonObject json = new JsonObject();
                json.addProperty("name", entry.name);
                json.add("model", EquipmentModel.toJson(entry.model));
                array.add(json);
            }
            targets.add(slot.key, array);
        }
        JsonObject root = new JsonObject();
        root.addProperty("item", itemId);
        root.add("targets", targets);
        Path file = outputPathFor(configDir, itemId);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to write equipment slots '" + file + "': " + e.getMessage());
        }
    }

    /** An equipment PMX (by name) worn on a target, with its model. */
    public static final class ExportEntry {
        public final String name;
        public final EquipmentModel model;

        public ExportEntry(String name, EquipmentModel model) {
            this.name = name != null ? name.trim() : "";
            this.model = model != null ? model : EquipmentModel.defaultModel();
        }
    }

    /** The entries worn on one target. */
    public static final class SlotGroup {
        public final String key;
        public final List<ExportEntry> entries;

        SlotGroup(String key, List<ExportEntry> entries) {
            this.key = key != null ? key.toLowerCase(Locale.ROOT) : "";
            this.entries = entries != null ? List.copyOf(entries) : List.of();
        }
    }
}
