package jaltalix;

/**
 * One equipment model placed on a target in the equipment editor: its key, the target (slot) it sits on,
 * the equipment model name, the name used in its place when set, and the model.
 */
public final class ModelEntry {
    public final String key;
    public final String target;
    public final String modelName;
    public final String altModelName;
    public final EquipmentModel model;

    public ModelEntry(String key, String target, String modelName, String altModelName, EquipmentModel model) {
        this.key = key != null ? key : "";
        this.target = target != null ? target : "";
        this.modelName = modelName != null ? modelName : "";
        this.altModelName = altModelName != null ? altModelName : "";
        this.model = model != null ? model : EquipmentModel.defaultModel();
    }
}
