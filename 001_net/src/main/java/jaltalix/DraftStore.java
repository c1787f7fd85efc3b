/*
 * Holds the editing draft for equipment model entries: base entries grouped by normalized target,
 * per-key overrides that replace base entries when read, per-entry binding drafts under a trimmed
 * lower-case binding key, and per-entry attachment lists. Reads such as getTargetEntries and
 * collectAllEntries substitute overrides on the fly, while applyOverrides folds them into the
 * grouping by re-indexing. A separate flat list and key map hold entries apart from the grouping,
 * and the selection fields pick a target and an entry within it.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class DraftStore {
    /**
     * Always an immutable list, because setEntryList copies its input and maps null to empty, so
     * findEntry needs no null check on the list.
     */
    private List<ModelEntry> entryList = List.of();

    /**
     * Keyed by entry key; re-putting an existing key replaces the value without moving its
     * position.
     */
    final LinkedHashMap<String, ModelEntry> entryMap = new LinkedHashMap<>();
    /**
     * Base entries grouped by EquipTarget.normalizeKey of each entry's target, in first-seen
     * target order; overrides are merged in only when applyOverrides runs.
     */
    private final LinkedHashMap<String, List<ModelEntry>> entriesByTarget = new LinkedHashMap<>();

    final LinkedHashMap<String, ModelEntry> overrides = new LinkedHashMap<>();
    /**
     * Inner maps are keyed by normalizeKey of the binding key and are removed once empty.
     */
    final LinkedHashMap<String, LinkedHashMap<String, EquipmentModel.Binding>> bindingDrafts = new LinkedHashMap<>();
    private final LinkedHashMap<String, List<Attachments.Attachment>> attachments = new LinkedHashMap<>();

    String stageModelName = "";
    String selectedTarget = EquipTarget.RIGHT_ITEM.key;
    String selectedEntryKey = "";
    private String activeAttachmentKey = "";
    /**
     * Suffix source for nextUniqueKey; indexEntries sets it to the number of non-null entries
     * indexed.
     */
    private int keyCounter = 0;

    private List<ModelEntry> getEntryList() { return entryList; }

    private void setEntryList(List<ModelEntry> entries) {
        // List.copyOf throws on null elements, so a list containing null is rejected rather than
        // filtered.
        entryList = entries != null ? List.copyOf(entries) : List.of();
    }

    private void clearEntryList() { entryList = List.of(); }

    private ModelEntry findEntry(String key) {
        if (key == null || key.isBlank()) return null;
        for (ModelEntry e : entryList) {
            if (Objects.equals(e.key, key)) return e;
        }
        return null;
    }

    private LinkedHashMap<String, ModelEntry> getEntryMap() { return entryMap; }

    private void putEntry(ModelEntry entry) {
        if (entry != null) {
            entryMap.put(entry.key, entry);
        }
    }

    private void removeEntry(String key) {
        if (key != null) {
            entryMap.remove(key);
        }
    }

    private ModelEntry getEntry(String key) {
        return key != null ? entryMap.get(key) : null;
    }

    private void clearEntryMap() { entryMap.clear(); }

    private boolean hasEntries() { return !entryMap.isEmpty(); }

    private int entryCount() { return entryMap.size(); }

    private List<ModelEntry> copyEntries() {
        return entryMap.isEmpty() ? List.of() : List.copyOf(new ArrayList<>(entryMap.values()));
    }

    /**
     * Null entries are skipped; a repeated key keeps the last entry at the position of the first.
     */
    private void setEntries(List<ModelEntry> entries) {
        entryMap.clear();
        if (entries == null) return;
        for (ModelEntry entry : entries) {
            if (entry != null) {
                entryMap.put(entry.key, entry);
            }
        }
    }

    private String getStageModelName() { return stageModelName; }

    private void setStageModelName(String name) {
        stageModelName = name != null ? name : "";
    }

    private String getSelectedTarget() { return selectedTarget; }

    private void setSelectedTarget(String target) {
        selectedTarget = EquipTarget.normalizeKey(target);
    }

    private String getSelectedEntryKey() { return selectedEntryKey; }

    private void setSelectedEntryKey(String key) {
        selectedEntryKey = key != null ? key : "";
    }

    private String getActiveAttachmentKey() { return activeAttachmentKey; }

    final void setActiveAttachmentKey(String key) {
        activeAttachmentKey = key != null ? key : "";
    }

    private String nextUniqueKey(String target) {
        // Post-increment: with keyCounter at 3 this returns the normalized target plus "#3" and
        // leaves the counter at 4.
        return EquipTarget.normalizeKey(target) + "#" + (keyCounter++);
    }

    /**
     * Leaves entryList, entryMap, stageModelName and selectedTarget as they are.
     */
    private void resetAll() {
        entriesByTarget.clear();
        overrides.clear();
        bindingDrafts.clear();
        attachments.clear();
        selectedEntryKey = "";
        activeAttachmentKey = "";
        keyCounter = 0;
    }

    /**
     * Same as resetAll except activeAttachmentKey is kept; the attachments map itself is still
     * emptied.
     */
    private void resetKeepAttachment() {
        entriesByTarget.clear();
        overrides.clear();
        bindingDrafts.clear();
        attachments.clear();
        selectedEntryKey = "";
        keyCounter = 0;
    }

    private List<ModelEntry> getOrCreateTargetList(String target) {
        String key = EquipTarget.normalizeKey(target);
        // Returns the live list, so additions go straight into the base grouping.
        return entriesByTarget.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private List<ModelEntry> getTargetEntries(String target) {
        String key = EquipTarget.normalizeKey(target);
        var raw = entriesByTarget.get(key);
        // An unknown or empty target gives an empty immutable list, never null.
        if (raw == null || raw.isEmpty()) return List.of();
        List<ModelEntry> result = new ArrayList<>(raw.size());
        for (ModelEntry e : raw) {
            if (e != null) {
                // If overrides holds an entry for e.key, that replacement takes e's position.
                result.add(overrides.getOrDefault(e.key, e));
            }
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private List<ModelEntry> getSelectedTargetEntries() {
        return getTargetEntries(selectedTarget);
    }

    private ModelEntry getSelectedEntry() {
        List<ModelEntry> targetEntries = getTargetEntries(selectedTarget);
        if (targetEntries.isEmpty()) return null;
        // Falls back to the first entry when no key is selected or the selected key is not under
        // the current target; returns null only when the target has no entries.
        if (!selectedEntryKey.isBlank()) {
            for (ModelEntry e : targetEntries) {
                if (Objects.equals(e.key, selectedEntryKey)) return e;
            }
        }
        return targetEntries.get(0);
    }

    private ModelEntry findEntryByKey(String key) {
        if (key == null || key.isBlank()) return null;
        // Overrides win even when their key is in no target list; otherwise targets are searched
        // in insertion order and the first match returned.
        ModelEntry ov = overrides.get(key);
        if (ov != null) return ov;
        Iterator<List<ModelEntry>> iterator = entriesByTarget.values().iterator();
        while (iterator.hasNext()) {
            for (ModelEntry e : iterator.next()) {
                if (e != null && Objects.equals(e.key, key)) return e;
            }
        }
        return null;
    }

    final List<ModelEntry> collectAllEntries() {
        List<ModelEntry> all = new ArrayList<>();
        for (String target : entriesByTarget.keySet()) {
            all.addAll(getTargetEntries(target));
        }
        return List.copyOf(all);
    }

    private Map<String, List<ModelEntry>> getEntriesByTarget() { return entriesByTarget; }

    final void indexEntries(List<ModelEntry> entries) {
        // Also discards overrides and binding drafts, but leaves attachments and selection
        // untouched.
        entriesByTarget.clear();
        overrides.clear();
        bindingDrafts.clear();
        keyCounter = 0;
        if (entries == null) return;
        for (ModelEntry entry : entries) {
            if (entry != null) {
                // Counts only non-null entries, so after indexing three entries the next generated
                // key ends in "#3".
                keyCounter++;
                String targetKey = EquipTarget.normalizeKey(entry.target);
                entriesByTarget.computeIfAbsent(targetKey, k -> new ArrayList<>()).add(entry);
            }
        }
    }

    private void putOverride(ModelEntry entry) {
        if (entry != null) {
            overrides.put(entry.key, entry);
        }
    }

    private void removeOverride(String key) {
        if (key != null) {
            overrides.remove(key);
        }
    }

    private void clearOverrides() { overrides.clear(); }

    final void applyOverrides() {
        // With no overrides nothing is rebuilt, so bindings and keyCounter survive.
        if (overrides.isEmpty()) return;
        // Overrides sit at their original positions and are then regrouped by their own target, so
        // one with a different target moves to that target's list; an override whose key matches
        // no base entry is dropped.
        List<ModelEntry> merged = collectAllEntries();
        indexEntries(merged);
    }

    private void putBinding(String entryKey, EquipmentModel.Binding binding) {
        // Null or blank keys and null bindings are ignored silently.
        if (entryKey == null || entryKey.isBlank() || binding == null || binding.key.isBlank()) return;
        // Keys " Grip" and "grip" share one slot; the later binding replaces the earlier one in
        // the earlier one's position.
        bindingDrafts.computeIfAbsent(entryKey, k -> new LinkedHashMap<>())
                .put(normalizeKey(binding.key), binding);
    }

    private void removeBinding(String entryKey, String bindingKey) {
        if (entryKey == null || entryKey.isBlank() || bindingKey == null || bindingKey.isBlank()) return;
        var map = bindingDrafts.get(entryKey);
        if (map == null) return;
        map.remove(normalizeKey(bindingKey));
        // Dropping the empty inner map keeps hasBindings and getAllBindings from reporting entries
        // with no bindings.
        if (map.isEmpty()) bindingDrafts.remove(entryKey);
    }

    private EquipmentModel.Binding getBinding(String entryKey, String bindingKey) {
        if (entryKey == null || entryKey.isBlank() || bindingKey == null || bindingKey.isBlank()) return null;
        var map = bindingDrafts.get(entryKey);
        return map != null ? map.get(normalizeKey(bindingKey)) : null;
    }

    private List<EquipmentModel.Binding> getBindings(String entryKey) {
        if (entryKey == null || entryKey.isBlank()) return List.of();
        var map = bindingDrafts.get(entryKey);
        return map == null || map.isEmpty() ? List.of() : List.copyOf(map.values());
    }

    final Map<String, List<EquipmentModel.Binding>> getAllBindings() {
        LinkedHashMap<String, List<EquipmentModel.Binding>> copy = new LinkedHashMap<>();
        for (var entry : bindingDrafts.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                copy.put(entry.getKey(), List.copyOf(entry.getValue().values()));
            }
        }
        // Map.copyOf gives an unmodifiable map with unspecified iteration order, so each list
        // keeps insertion order but the map's entries do not.
        return copy.isEmpty() ? Map.of() : Map.copyOf(copy);
    }

    final void setAllBindings(Map<String, List<EquipmentModel.Binding>> bindings) {
        bindingDrafts.clear();
        if (bindings == null) return;
        for (var entry : bindings.entrySet()) {
            // Skips null or blank entry keys and null lists; each binding then goes through
            // putBinding, which applies the same filtering and key normalization.
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) continue;
            for (EquipmentModel.Binding binding : entry.getValue()) {
                putBinding(entry.getKey(), binding);
            }
        }
    }

    private boolean hasBindings() { return !bindingDrafts.isEmpty(); }

    private void clearBindings() { bindingDrafts.clear(); }

    private static String normalizeKey(String key) {
        // Locale.ROOT keeps lower-casing independent of the default locale; a null key throws
        // here.
        return key.trim().toLowerCase(Locale.ROOT);
    }

    private void clearAttachments() { attachments.clear(); }

    private List<Attachments.Attachment> getAttachments(String entryKey) {
        // Returns the stored list itself, or null when nothing was stored for the key.
        return attachments.get(entryKey);
    }

    private void putAttachments(String entryKey, List<Attachments.Attachment> keptTabs) {
        if (entryKey == null || entryKey.isBlank()) return;
        // Stores the caller's list reference as given, which may be null or empty.
        attachments.put(entryKey, keptTabs);
    }

    private boolean hasAttachments(String entryKey) {
        // True for any stored key, including one mapped to null, unlike getAttachments(key) !=
        // null.
        return attachments.containsKey(entryKey);
    }

    /**
     * Live map, so changes through it affect this store.
     */
    private Map<String, List<Attachments.Attachment>> getAllAttachments() { return attachments; }
}
