/*
 * Builds and rewrites equipment model entries for an editor as static helpers on a class that
 * cannot be instantiated. Entries are collected from a config directory and then overlaid with
 * custom parts. Separate resolvers pick a display name, a list index, a model and binding options,
 * each working down a fixed order of fallbacks. The remaining helpers rebase model paths onto a
 * new location, regenerate per-slot exports, and write model, attachment and bone data files. Most
 * helpers return -1, false or null on blank or empty input instead of throwing.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

final class EquipmentEditorSupport {
    /**
     * Construction is blocked because every member is static.
     */
    private EquipmentEditorSupport() {
    }

    /**
     * Loaded configs are keyed by a computed key when the model reports needsKey, and by its own
     * key otherwise. Custom parts are inserted afterwards, so they replace loaded entries with the
     * same key. The result is an unmodifiable copy, which is empty when there is no directory and
     * no custom parts.
     */
    private static List<ModelEntry> collectEquipments(String directory, String slotLabel, Path searchRoot, Map<String, ModelEntry> customParts) {
        LinkedHashMap<String, ModelEntry> collected = new LinkedHashMap<String, ModelEntry>();
        if (directory != null && !directory.isBlank()) {
            Map<String, EquipmentModel> models = EquipmentModel.loadConfigs(searchRoot, Path.of(directory));
            for (EquipmentModel defaultModel : models.values()) {
                String key = defaultModel.needsKey() ? EquipmentModel.keyOf(defaultModel) : defaultModel.key;
                collected.put(key, new ModelEntry(key, key, slotLabel, directory, defaultModel));
            }
        }
        if (customParts != null) {
            for (ModelEntry part : customParts.values()) {
                // Replacing an existing key keeps that key's original position in the
                // LinkedHashMap. For example, a loaded "helm" overridden by a custom "helm" still
                // appears first if it was loaded first.
                collected.put(part.key, part);
            }
        }
        return List.copyOf(collected.values());
    }

    /**
     * An existing entry's name always wins. Without an entry, entryOptions is dereferenced, so it
     * must not be null. Next come the options' names: if primaryName is non-blank, a non-blank
     * fallbackName is preferred over it, so primary "a" with fallback "b" gives "b" and with
     * fallback "" gives "a". After that come the directory, then the fallback, then the first
     * model's key, then "".
     */
    private static String resolveName(boolean hasEntry, String entryName, BindingOptions entryOptions, String directory, String fallback, List<ModelEntry> availableModels) {
        if (hasEntry) {
            return entryName;
        }
        if (!entryOptions.primaryName.isBlank()) {
            return !entryOptions.fallbackName.isBlank() ? entryOptions.fallbackName : entryOptions.primaryName;
        }
        if (directory != null && !directory.isBlank()) {
            return directory;
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return availableModels != null && !availableModels.isEmpty() ? availableModels.get(0).key : "";
    }

    /**
     * Without an entry, availableModels is searched by model key and must be non-null. With an
     * entry, targets are searched by the slot key. A miss falls back to index 0, or to -1 when the
     * list is empty. For example, models [a, b] with key "c" gives 0.
     */
    private static int findIndex(boolean hasEntry, List<EquipTarget> targets, String selectedSlotKey, String key, List<ModelEntry> availableModels) {
        if (!hasEntry) {
            for (int i = 0; i < availableModels.size(); ++i) {
                if (!Objects.equals(availableModels.get(i).key, key)) continue;
                return i;
            }
            return availableModels.isEmpty() ? -1 : 0;
        }
        for (int i = 0; i < targets.size(); ++i) {
            if (!Objects.equals(targets.get(i).key, selectedSlotKey)) continue;
            return i;
        }
        return targets.isEmpty() ? -1 : 0;
    }

    /**
     * A direct model is returned as is. Otherwise the fallback is narrowed to the binding matching
     * entryKey, if one exists. With no fallback, a model is built from the trimmed selected key,
     * and a blank key gives the default model.
     */
    private static EquipmentModel resolveModel(EquipmentModel directModel, String selectedModelKey, EquipmentModel fallback, String entryKey) {
        if (directModel != null) {
            return directModel;
        }
        if (fallback != null) {
            EquipmentModel.Binding binding;
            if (entryKey != null && !entryKey.isBlank() && (binding = fallback.findBinding(entryKey)) != null) {
                // The new model takes the binding's key and bone but keeps the fallback's model
                // and texture paths.
                return new EquipmentModel(binding.key, binding.bone, fallback.modelPath, fallback.texturePath);
            }
            return fallback;
        }
        String normalized = selectedModelKey != null ? selectedModelKey.trim() : "";
        if (normalized.isBlank()) {
            return EquipmentModel.defaultModel();
        }
        // The trimmed key fills both constructor arguments, so " sword " becomes ("sword",
        // "sword").
        return new EquipmentModel(normalized, normalized);
    }

    private static EquipmentModel orDefaultModel(EquipmentModel parented) {
        return parented != null ? parented : EquipmentModel.defaultModel();
    }

    /**
     * Both arguments are null-safe: a missing model or options object falls back to its default
     * before forKey is applied with the model's key.
     */
    private static BindingOptions resolveEntry(BindingOptions parented, EquipmentModel resolvedModel) {
        EquipmentModel model = resolvedModel != null ? resolvedModel : EquipmentModel.defaultModel();
        BindingOptions safe = parented != null ? parented : BindingOptions.DEFAULT;
        return safe.forKey(model.key);
    }

    /**
     * hasBinding chooses whether the parent identity or the entry path is used as the key. A blank
     * key returns -1 without calling lookup, and a null lookup result also maps to -1.
     */
    private static int lookupIndex(boolean hasBinding, String parentIdentity, String entryPath, Function<String, Integer> lookup) {
        Integer found;
        String key = hasBinding ? parentIdentity : entryPath;
        if (key == null || key.isBlank()) {
            return -1;
        }
        found = lookup.apply(key);
        return found != null ? found : -1;
    }

    /**
     * The name is trimmed before lookup, so "  " returns -1 and " x " looks up "x".
     */
    private static int lookupTrimmedIndex(String name, Function<String, Integer> lookup) {
        Integer found;
        String key = name != null ? name.trim() : "";
        if (key.isBlank()) {
            return -1;
        }
        found = lookup.apply(key);
        return found != null ? found : -1;
    }

    /**
     * Returns false and rebases nothing when the new path is blank or there are no entries.
     * Otherwise rebasePaths is called on every entry's model, from localPath to the new path.
     */
    private static boolean relocateFiles(Path localPath, String newPath, Map<String, ModelEntry> targetEntries) throws IOException {
        if (newPath == null || newPath.isBlank() || targetEntries == null || targetEntries.isEmpty()) {
            return false;
        }
        Path target = Path.of(newPath);
        for (ModelEntry entry : targetEntries.values()) {
            entry.model.rebasePaths(localPath, target);
        }
        return true;
    }

    /**
     * Returns null when the new path is blank. For each target, in order, the target's entries are
     * re-exported and collected into one flat list, and each rebuilt ModelEntry carries the
     * exported model.
     */
    private static List<ModelEntry> rebuildEquipments(Path localPath, String newPath, List<EquipTarget> targets, Function<String, List<ModelEntry>> entriesBySlot, Function<String, String> nameResolver, BiFunction<String, EquipmentModel, EquipmentModel> rebaseBinding, BiFunction<String, EquipmentModel, EquipmentModel> rebaseParent) {
        if (newPath == null || newPath.isBlank()) {
            return null;
        }
        EquipSlotResolver bindings = new EquipSlotResolver(newPath);
        ArrayList<ModelEntry> rebuilt = new ArrayList<ModelEntry>();
        for (EquipTarget target : targets) {
            ArrayList<EquipSlotResolver.ExportEntry> exports = new ArrayList<EquipSlotResolver.ExportEntry>();
            for (ModelEntry entry : entriesBySlot.apply(target.key)) {
                // An explicit override slot wins over the resolved slot name
                String key = entry.altModelName != null && !entry.altModelName.isBlank() ? entry.altModelName : nameResolver.apply(entry.modelName);
                // The binding rebase runs first, keyed by the entry key, and the parent rebase is
                // then applied to its result, keyed by the chosen slot name.
                EquipmentModel exported = rebaseParent.apply(key, rebaseBinding.apply(entry.key, entry.model));
                exports.add(new EquipSlotResolver.ExportEntry(entry.modelName, exported));
                rebuilt.add(new ModelEntry(entry.key, entry.target, entry.modelName, entry.altModelName, exported));
            }
            bindings.putEntries(target.key, exports);
        }
        // Nothing is written until every target has its entries, so an exception inside the loop
        // leaves no file written.
        bindings.write(localPath);
        return rebuilt;
    }

    /**
     * Does nothing when either the container or the object path is blank.
     */
    private static void exportModel(Path localPath, String container, String objPath) {
        if (container == null || container.isBlank() || objPath == null || objPath.isBlank()) {
            return;
        }
        EquipmentModel.writeModelFile(localPath, Path.of(container), objPath);
    }

    private static boolean writeEntries(Path path, List<Attachments.Entry> entries) throws IOException {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        // The same path is passed as both arguments. This call is skipped and false is returned
        // when there are no entries.
        Attachments.writeAttachments(path, path, entries);
        return true;
    }

    private static boolean writeBoneMap(Path path, Map<Integer, float[]> boneOffsets) throws IOException {
        if (boneOffsets == null || boneOffsets.isEmpty()) {
            return false;
        }
        // Skipped, returning false, when the map is null or empty.
        Attachments.writeBoneOffsets(path, path, boneOffsets);
        return true;
    }

    // Flag bits 4 and 8 each switch off one of the two build options
    private static List<Attachments.Entry> filterByFlags(List<Attachments.Attachment> attachments, int flags) {
        // Other flag bits are ignored. Flags 4 gives (false, true), flags 12 gives (false, false),
        // and flags 0 gives (true, true).
        return Attachments.buildAttachments(attachments, (flags & 4) == 0, (flags & 8) == 0);
    }

    private static Path defaultDirectory() {
        // Derived from the renderer instance's game directory and current settings.
        return ModelConfig.resolveEquipmentDir(ModelRenderer2.instance.getGameDir(), ModelRenderer2.instance.getSettings());
    }

    private static String getEquipmentPath() {
        ModelConfig settings = ModelRenderer2.instance.getSettings();
        // Missing settings or an empty path fall back to the built-in relative path. A
        // whitespace-only path is not empty, so it is kept and then normalized.
        String path = settings != null && !settings.equipmentPath.isEmpty() ? settings.equipmentPath : "mods/JaltaLix/equipments";
        return ModelConfig.normalizePath(path);
    }
}
