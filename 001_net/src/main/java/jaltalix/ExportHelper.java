/*
 * Gathers equipment model entries and writes them out in one of two modes. exportDraft reads all
 * of its state through a DraftContext. In item mode it calls commitDraft, which groups the
 * context's entries by normalized target key and hands each group to an EquipSlotResolver.
 * commitDraft then registers the output path and resets the shared DraftStore. In equip mode
 * exportDraft calls exportTo on each model in the store's entry map, using the loaded equip path
 * as the archive. The private helpers merge entries, choose labels, locate selection indices and
 * pick models or binding options, most of them falling back to defaults on null or blank input.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

final class ExportHelper {
    private ExportHelper() {}

    /**
     * Models loaded from targetPath inside zipPath are inserted first, then the given entries
     * replace any with the same key. LinkedHashMap keeps a replaced key at its first position, so
     * loaded keys a, b plus a given b' yield [a, b']. A null or blank targetPath skips loading,
     * and null entries adds nothing. The result is an unmodifiable copy.
     */
    private static List<ModelEntry> buildEntries(String targetPath, String sourceName, Path zipPath,
                                                 Map<String, ModelEntry> entries) {
        LinkedHashMap<String, ModelEntry> entryMap = new LinkedHashMap<>();
        if (targetPath != null && !targetPath.isBlank()) {
            Map<String, EquipmentModel> models =
                    EquipmentModel.loadConfigs(zipPath, Path.of(targetPath));
            for (EquipmentModel model : models.values()) {
                // Models that report needsKey get a key computed by keyOf instead of their stored
                // key, and that key is also what later entries must match in order to replace
                // them.
                String key = model.needsKey() ? EquipmentModel.keyOf(model) : model.key;
                entryMap.put(key, new ModelEntry(key, key, sourceName, targetPath, model));
            }
        }
        if (entries != null) {
            for (ModelEntry entry : entries.values()) {
                entryMap.put(entry.key, entry);
            }
        }
        return List.copyOf(entryMap.values());
    }

    private static String resolveLabel(boolean equipMode, String modelName, BindingOptions bindingOptions,
                                       String selectedTarget, String stageModelName,
                                       List<ModelEntry> selectedTargetEntries) {
        // Equip mode returns modelName before bindingOptions is read, so bindingOptions may be
        // null only in equip mode.
        if (equipMode) {
            return modelName;
        }
        // A non-blank primary option takes priority, shown as the secondary when that is also
        // non-blank. After that the order is selectedTarget, stageModelName, the first entry's
        // key, and finally the empty string. For example, with blank options and a blank
        // selectedTarget, a stageModelName of "rig" gives "rig".
        if (!bindingOptions.primary.isBlank()) {
            return !bindingOptions.secondary.isBlank() ? bindingOptions.secondary : bindingOptions.primary;
        }
        if (selectedTarget != null && !selectedTarget.isBlank()) {
            return selectedTarget;
        }
        if (stageModelName != null && !stageModelName.isBlank()) {
            return stageModelName;
        }
        if (selectedTargetEntries != null && !selectedTargetEntries.isEmpty()) {
            return selectedTargetEntries.get(0).key;
        }
        return "";
    }

    private static int indexOfSelection(boolean byTarget, List<EquipTarget> targets,
                                        String selectedTarget, String selectedEntryKey,
                                        List<ModelEntry> selectedTargetEntries) {
        // The byTarget flag chooses which list is searched, and only that list has to be non-null.
        // Objects.equals lets a null key match a null selection.
        if (byTarget) {
            for (int i = 0; i < targets.size(); i++) {
                if (Objects.equals(targets.get(i).key, selectedTarget)) {
                    return i;
                }
            }
            // With no match, a non-empty list still yields 0, so the first item is selected by
            // default. Only an empty list yields -1.
            return targets.isEmpty() ? -1 : 0;
        }
        for (int i = 0; i < selectedTargetEntries.size(); i++) {
            if (Objects.equals(selectedTargetEntries.get(i).key, selectedEntryKey)) {
                return i;
            }
        }
        return selectedTargetEntries.isEmpty() ? -1 : 0;
    }

    // ── Binding helpers ──

    private static EquipmentModel resolveModel(EquipmentModel selectedModelDraft, String stageModelName,
                                               EquipmentModel model, String entryKey) {
        // An explicit draft wins outright. Otherwise, if a given model has a binding for a
        // non-blank entryKey, a new model is built from that binding's key and bone while keeping
        // the parent's model and texture paths. A key with no binding returns the model unchanged.
        if (selectedModelDraft != null) {
            return selectedModelDraft;
        }
        if (model != null) {
            if (entryKey != null && !entryKey.isBlank()) {
                EquipmentModel.Binding entryBinding = model.findBinding(entryKey);
                if (entryBinding != null) {
                    return new EquipmentModel(entryBinding.key, entryBinding.bone,
                            model.modelPath, model.texturePath);
                }
            }
            return model;
        }
        // With no model, a trimmed non-blank stage name such as " arm " becomes a model named
        // "arm" in both constructor slots, and a blank one gives the default model.
        String fallback = stageModelName != null ? stageModelName.trim() : "";
        return fallback.isBlank() ? EquipmentModel.defaultModel() : new EquipmentModel(fallback, fallback);
    }

    private static EquipmentModel orDefaultModel(EquipmentModel model) {
        return model != null ? model : EquipmentModel.defaultModel();
    }

    private static BindingOptions resolveOptions(BindingOptions bindingOptions, EquipmentModel model) {
        // A null model falls back to the default model's key, and null options fall back to
        // DEFAULT, so forModel is always called on a non-null object.
        String activeKey = (model != null ? model : EquipmentModel.defaultModel()).key;
        return (bindingOptions != null ? bindingOptions : BindingOptions.DEFAULT).forModel(activeKey);
    }

    private static int parseIndex(boolean equipMode, String targetArg, String keyArg,
                                  Function<String, Integer> resolver) {
        // Equip mode reads targetArg and item mode reads keyArg. Both a blank token and a null
        // from the resolver map to -1, so -1 is the single not-found value, and a blank token
        // never reaches the resolver.
        String token = equipMode ? targetArg : keyArg;
        if (token == null || token.isBlank()) {
            return -1;
        }
        Integer result = resolver.apply(token);
        return result != null ? result : -1;
    }

    private static int parseTrimmedIndex(String value, Function<String, Integer> resolver) {
        // Unlike parseIndex, the value is trimmed first, so " 3 " reaches the resolver as "3".
        String trimmed = value != null ? value.trim() : "";
        if (trimmed.isBlank()) return -1;
        Integer result = resolver.apply(trimmed);
        return result != null ? result : -1;
    }

    // ── Draft context ──

    interface DraftContext {
        boolean isItemMode();
        void resetDraft();
        String getStageModelName();
        ModelEntry getSelectedEntry();
        String getSelectedModel();
        String getLoadedModel();
        String getLoadedEquipPath();
        /**
         * Returns the shared DraftStore, which commitDraft rewrites and exportDraft reads for its
         * entry map and selected entry key.
         */
        DraftStore getDrafts();
        void clearBindingDrafts();
        String getBonesSummary();
        void refresh();
        Path getOutputPath();
        String getItemId();
        List<EquipTarget> getTargets();
        List<ModelEntry> getEntries();
        String getEntrySummary();
        String getActiveAttachment();
        EquipmentModel getDefaultModel();
        EquipmentModel getModel();
        void saveState();
        String getSummary();
    }

    // ── Commit ──

    private static boolean commitDraft(DraftContext ctx) {
        String itemId = ctx.getItemId();
        // A blank item id aborts before a resolver is built or the store is touched, leaving the
        // drafts intact. getItemId must not return null here.
        if (itemId.isBlank()) return false;

        EquipSlotResolver resolver = new EquipSlotResolver(itemId);
        List<ModelEntry> outputEntries = new ArrayList<>();
        for (EquipTarget target : ctx.getTargets()) {
            List<EquipSlotResolver.ExportEntry> exportEntries = new ArrayList<>();
            List<ModelEntry> targetEntries = new ArrayList<>();
            // Entries whose normalized target matches no target key are neither exported nor kept
            // in outputEntries.
            for (ModelEntry candidate : ctx.getEntries()) {
                if (Objects.equals(EquipTarget.normalizeKey(candidate.target), target.key)) {
                    targetEntries.add(candidate);
                }
            }
            String outputLine = "itemId=" + itemId
                    + " target=" + target.key
                    + " entryCount=" + targetEntries.size()
                    + " entries=" + ctx.getEntrySummary();
            for (ModelEntry entry : targetEntries) {
                String itemModelName = entry.altModelName == null || entry.altModelName.isBlank()
                        ? entry.modelName
                        : entry.altModelName;
                String entryLine = "entryKey=" + entry.key
                        + " model=" + entry.modelName
                        + " hasBindingDrafts=" + !ctx.getDrafts().bindingDrafts.isEmpty()
                        + " beforeBones=" + ctx.getBonesSummary()
                        + " afterBones=" + ctx.getBonesSummary();
                EquipmentModel model = entry.model;
                exportEntries.add(new EquipSlotResolver.ExportEntry(entry.modelName, model));
                // The copy keeps every field and shares the same model instance with the original
                // entry.
                outputEntries.add(new ModelEntry(entry.key, entry.target, entry.modelName, entry.altModelName, model));
            }
            // putEntries is called for every target, even one with an empty list.
            resolver.putEntries(target.key, exportEntries);
        }
        // The output is registered only after every target's entries have been handed to the
        // resolver.
        resolver.registerOutput(ctx.getOutputPath());

        // Reindexing with outputEntries comes first, then overrides and binding drafts are
        // cleared, then applyOverrides runs and the active attachment key is reset to empty.
        ctx.getDrafts().indexEntries(outputEntries);
        ctx.getDrafts().overrides.clear();
        ctx.getDrafts().bindingDrafts.clear();

        String commitLine = "itemId=" + itemId
                + " outputPath=" + EquipSlotResolver.outputPathFor(ctx.getOutputPath(), itemId);

        ctx.getDrafts().applyOverrides();
        ctx.getDrafts().setActiveAttachmentKey("");
        return true;
    }

    // ── Export ──

    static boolean exportDraft(DraftContext ctx) throws IOException {
        String stageModel = ctx.getStageModelName();
        ModelEntry activeEntry = ctx.isItemMode() ? ctx.getSelectedEntry() : null;
        String mode = ctx.isItemMode() ? "item" : "equip";
        String selectedZip = ctx.getSelectedModel();
        String loadedModel = ctx.getLoadedModel();
        String loadedEquipPath = ctx.getLoadedEquipPath();
        String itemEntryKey = ctx.getDrafts().selectedEntryKey;
        String attachmentKey = ctx.getActiveAttachment();
        String entrySummary = activeEntry != null
                ? activeEntry.key + "/" + activeEntry.modelName + " " + ctx.getBonesSummary()
                : "null";
        String exportLine = "mode=" + mode
                + " stageModelName=" + stageModel
                + " selectedModel=" + selectedZip
                + " loadedModel=" + loadedModel
                + " loadedEquipPath=" + loadedEquipPath
                + " activeItemEntryKey=" + itemEntryKey
                + " activeAttachmentKey=" + attachmentKey
                + " activeItemEntry=" + entrySummary;
        // Equip mode with an empty entry map fails before the loaded path is checked. Item mode
        // proceeds whatever the entry map holds.
        if (!ctx.isItemMode() && ctx.getDrafts().entryMap.isEmpty()) {
            return false;
        }
        if (ctx.isItemMode()) {
            // In item mode the result is whatever commitDraft reports.
            if (!commitDraft(ctx)) {
                return false;
            }
        } else {
            // Equip mode needs a non-blank loaded equip path, which serves as the archive path for
            // every entry's export.
            if (ctx.getLoadedEquipPath() == null || ctx.getLoadedEquipPath().isBlank()) {
                return false;
            }
            Path zipPath = Path.of(ctx.getLoadedEquipPath());
            // An IOException from exportTo propagates out of this loop, so entries exported before
            // the failure stay written.
            for (ModelEntry entry : ctx.getDrafts().entryMap.values()) {
                entry.model.exportTo(ctx.getOutputPath(), zipPath);
            }
        }
        return true;
    }
}
