package jaltalix;

import java.util.List;
import java.util.Map;

/**
 * The drafted data of an editor snapshot: the loaded equipment PMX, its entries, the projection keys,
 * the entries by target, the binding drafts by entry key, the bone edits and the equipment bone states.
 */
final class ModelData {
    final String loadedEquipPath;
    final List<ModelEntry> entries;
    final String stageModelName;
    final String activeProjectionGroupKey;
    final String activeProjectionTargetKey;
    final String activeItemProjectionEntryKey;
    final List<ModelEntry> itemProjectionEntries;
    final Map<String, List<EquipmentModel.Binding>> bindings;
    final List<BoneEdit> boneEdits;
    final List<BoneState> equipBoneStates;

    ModelData(String loadedEquipPath, List<ModelEntry> entries, String stageModelName,
              String activeProjectionGroupKey, String activeProjectionTargetKey,
              String activeItemProjectionEntryKey, List<ModelEntry> itemProjectionEntries,
              Map<String, List<EquipmentModel.Binding>> bindings, List<BoneEdit> boneEdits,
              List<BoneState> equipBoneStates) {
        this.loadedEquipPath = loadedEquipPath;
        this.entries = entries;
        this.stageModelName = stageModelName;
        this.activeProjectionGroupKey = activeProjectionGroupKey;
        this.activeProjectionTargetKey = activeProjectionTargetKey;
        this.activeItemProjectionEntryKey = activeItemProjectionEntryKey;
        this.itemProjectionEntries = itemProjectionEntries;
        this.bindings = bindings;
        this.boneEdits = boneEdits;
        this.equipBoneStates = equipBoneStates;
    }
}
