/*
 * Holds the mutable settings of one gesture slot and converts them to and from Gson JSON objects.
 * A missing JSON key falls back to the same default the field has here, and SLOT_COUNT fixes how
 * many slots a full array always has.
 */
package net.norterio.jaltalix.core.gesture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class GestureSlotConfig {
    /**
     * allFromJson always returns exactly this many slots, whatever the length of the input array.
     */
    public static final int SLOT_COUNT = 10;

    public String displayName = "";
    public String vmdPath = "";

    public boolean loop = false;
    public boolean upperBodyOnly = false;
    public boolean showItems = true;
    public boolean freeCam = false;
    public boolean crossfade = true;
    public int loopStartFrame = 0;

    public GestureSlotConfig() {
    }

    /**
     * Copies field by field; other must not be null.
     */
    public GestureSlotConfig(GestureSlotConfig other) {
        this.displayName = other.displayName;
        this.vmdPath = other.vmdPath;
        this.loop = other.loop;
        this.upperBodyOnly = other.upperBodyOnly;
        this.showItems = other.showItems;
        this.freeCam = other.freeCam;
        this.crossfade = other.crossfade;
        this.loopStartFrame = other.loopStartFrame;
    }

    /**
     * A slot counts as empty when it has no motion path, whatever its display name.
     */
    public boolean isEmpty() {
        return vmdPath == null || vmdPath.isBlank();
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        // Null strings are written as "" so that fromJson can read them back with getAsString.
        obj.addProperty("name", displayName != null ? displayName : "");
        obj.addProperty("vmd", vmdPath != null ? vmdPath : "");
        obj.addProperty("loop", loop);
        obj.addProperty("upperBodyOnly", upperBodyOnly);
        obj.addProperty("showItems", showItems);
        obj.addProperty("freeCam", freeCam);
        obj.addProperty("crossfade", crossfade);
        obj.addProperty("loopStartFrame", loopStartFrame);
        return obj;
    }

    public static GestureSlotConfig fromJson(JsonObject obj) {
        GestureSlotConfig cfg = new GestureSlotConfig();
        if (obj == null) return cfg;
        cfg.displayName = obj.has("name") ? obj.get("name").getAsString() : "";
        cfg.vmdPath = obj.has("vmd") ? obj.get("vmd").getAsString() : "";
        cfg.loop = obj.has("loop") && obj.get("loop").getAsBoolean();
        cfg.upperBodyOnly = obj.has("upperBodyOnly") && obj.get("upperBodyOnly").getAsBoolean();
        // Absent keys give showItems and crossfade true and the other booleans false, matching the
        // field defaults.
        cfg.showItems = !obj.has("showItems") || obj.get("showItems").getAsBoolean();
        cfg.freeCam = obj.has("freeCam") && obj.get("freeCam").getAsBoolean();
        cfg.crossfade = !obj.has("crossfade") || obj.get("crossfade").getAsBoolean();
        // Falls back to a startFrame key, then to 0. For example, {"startFrame":30} gives 30, and
        // when both keys are present loopStartFrame wins.
        cfg.loopStartFrame = obj.has("loopStartFrame")
                ? obj.get("loopStartFrame").getAsInt()
                : obj.has("startFrame") ? obj.get("startFrame").getAsInt() : 0;
        return cfg;
    }

    /**
     * Writes one entry per array element, turning a null slot into a default object; the output
     * length is not forced to SLOT_COUNT.
     */
    public static JsonArray allToJson(GestureSlotConfig[] slots) {
        JsonArray arr = new JsonArray();
        for (GestureSlotConfig slot : slots) {
            arr.add(slot != null ? slot.toJson() : new GestureSlotConfig().toJson());
        }
        return arr;
    }

    /**
     * Entries past SLOT_COUNT are ignored, and missing or non-object entries become defaults. For
     * example, a 3-element array yields parsed slots 0–2 and default slots 3–9, and a null array
     * yields all defaults.
     */
    public static GestureSlotConfig[] allFromJson(JsonArray arr) {
        GestureSlotConfig[] slots = new GestureSlotConfig[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (arr != null && i < arr.size() && arr.get(i).isJsonObject()) {
                slots[i] = fromJson(arr.get(i).getAsJsonObject());
            } else {
                slots[i] = new GestureSlotConfig();
            }
        }
        return slots;
    }
}
