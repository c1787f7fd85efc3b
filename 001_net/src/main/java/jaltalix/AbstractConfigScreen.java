/*
 * Equipment editor screen for one model. The user names an equipment PMX, picks a target, names a
 * model bone and binds; binding builds an EquipmentModel with one Binding and stores it as a
 * ModelEntry in the DraftStore under the PMX's key. Move parses an x y z offset into the PoseStore
 * at index 0 and rebinds, so the offset reaches the binding's transform. Keep snapshots drafts,
 * poses, bone name and view into an EditorState that Restore reapplies. Export hands this screen,
 * as the DraftContext, to ExportHelper, and each action shows a status text for four seconds.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;

/**
 * The equipment editor (MainScreen's Equipment tab) for the model at modelPath: an equipment PMX is bound on a
 * target to a bone of the model, moved (a bone edit of its root bone), kept as a draft and exported
 * ({@link ExportHelper}) into the equipment configs beside the model. {@link EquipmentRenderer2} is its drawing part.
 */
public class AbstractConfigScreen extends class_437 implements ExportHelper.DraftContext {
    /**
     * Screen handed back by method_25419 when this one closes.
     */
    private final class_437 parent;
    private final String modelPath;
    /**
     * Draft entries and bindings edited here; ExportHelper reaches them through getDrafts.
     */
    private final DraftStore drafts = new DraftStore();
    /**
     * Bone edits by index; move only ever writes index 0, the equipment root.
     */
    private final PoseStore poses = new PoseStore();
    /**
     * Holds the status message and its expiry, plus the yaw, pitch and zoom that snapshots keep.
     */
    private final EquipState state = new EquipState();
    /**
     * Last PMX path bound or restored; the PMX field's text is set from it each time method_25426
     * runs, so a rebuild keeps the path.
     */
    private String loadedEquipPath = "";
    /**
     * Snapshot taken by Keep or saveState; null until then, and Restore reports no_draft while it
     * is.
     */
    private EditorState kept;
    private class_342 equipField;
    private class_342 boneField;
    private class_342 offsetField;

    public AbstractConfigScreen(class_437 parent, String modelPath) {
        super(class_2561.method_43471("csm.screen.equipment.title"));
        this.parent = parent;
        // A null model path becomes empty, so getOutputPath falls back to a relative equipments
        // folder.
        this.modelPath = modelPath != null ? modelPath : "";
    }

    @Override
    protected void method_25426() {
        int x = this.field_22789 / 2 - 100;
        this.equipField = this.method_37063(new class_342(this.field_22793, x, 30, 200, 18,
                class_2561.method_43471("csm.screen.equipment.pmx")));
        this.equipField.method_1880(1024);
        this.equipField.method_1852(this.loadedEquipPath);
        this.method_37063(class_4185.method_46430(targetLabel(), b -> {
            EquipTarget[] targets = EquipTarget.values();
            EquipTarget current = EquipTarget.fromKey(this.drafts.selectedTarget);
            // Cycles to the next target and wraps. An unset or unknown key gives ordinal -1, so
            // the first target follows; with four targets, ordinal 3 goes to (3+1)%4 = 0.
            this.drafts.selectedTarget = targets[((current != null ? current.ordinal() : -1) + 1) % targets.length].key;
            // The label is rebuilt because it embeds the selected target.
            b.method_25355(targetLabel());
        }).method_46434(x, 52, 200, 20).method_46431());
        this.boneField = this.method_37063(new class_342(this.field_22793, x, 76, 98, 18,
                class_2561.method_43471("csm.screen.equipment.bone")));
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.screen.equipment.bind"), b -> bind())
                .method_46434(x + 102, 76, 98, 20).method_46431());
        this.offsetField = this.method_37063(new class_342(this.field_22793, x, 100, 98, 18,
                class_2561.method_43471("csm.screen.equipment.offset")));
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.equip.gizmo.move"), b -> move())
                .method_46434(x + 102, 100, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.screen.equipment.keep"), b -> {
            this.kept = snapshot();
            status("csm.screen.equipment.kept");
        }).method_46434(x, 124, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.screen.equipment.restore"), b -> restore())
                .method_46434(x + 102, 124, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.screen.equipment.export"), b -> export())
                .method_46434(x, 148, 98, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_5244.field_24339, b -> this.method_25419())
                .method_46434(x + 102, 148, 98, 20).method_46431());
    }

    private class_2561 targetLabel() {
        EquipTarget target = EquipTarget.fromKey(this.drafts.selectedTarget);
        return class_2561.method_43470(class_1074.method_4662("csm.screen.equipment.target") + ": "
                + class_1074.method_4662(target != null ? target.translationKey : this.drafts.selectedTarget));
    }

    // Binds the root bone of the equipment PMX to the named bone of the model, at the kept offset of that bone
    private void bind() {
        String pmx = this.equipField.method_1882().trim();
        String bone = this.boneField.method_1882().trim();
        // Both fields are required; the drafts stay untouched when either is blank.
        if (pmx.isEmpty() || bone.isEmpty()) {
            status("csm.screen.equipment.bind_missing");
            return;
        }
        this.loadedEquipPath = pmx;
        this.drafts.stageModelName = EquipmentModel.baseName(Path.of(pmx));
        String rootBone;
        try {
            List<Attachments.Attachment> bones = Attachments.readBones(Path.of(pmx));
            // The first bone in the PMX is taken as its root; a PMX with no bones uses its base
            // name instead.
            rootBone = bones.isEmpty() ? this.drafts.stageModelName : bones.get(0).boneName;
        } catch (IOException e) {
            status("csm.screen.equipment.bad_pmx");
            return;
        }
        // The index 0 offset becomes the transform's m00..m02, which AttachmentPoseCalc.compute
        // reads as position; before any move the transform stays as new Transform() leaves it.
        float[] offset = this.poses.getValue(0);
        Transform transform = new Transform();
        if (offset != null) {
            transform.m00 = offset[0];
            transform.m01 = offset[1];
            transform.m02 = offset[2];
        }
        EquipmentModel.Binding binding = new EquipmentModel.Binding(rootBone, bone, transform, false);
        // The key comes from the PMX path, so binding the same PMX again replaces its entry
        // instead of adding a second one.
        String key = EquipmentModel.keyOf(Path.of(pmx));
        EquipmentModel model = new EquipmentModel(key, this.drafts.stageModelName, List.of(binding), BindingOptions.DEFAULT);
        ModelEntry entry = new ModelEntry(key, this.drafts.selectedTarget, this.drafts.stageModelName, "", model);
        this.drafts.entryMap.put(key, entry);
        this.drafts.selectedEntryKey = key;
        // The bindings map is copied, changed and set back rather than edited in place; put on an
        // existing key overwrites its old binding list.
        LinkedHashMap<String, List<EquipmentModel.Binding>> bindings = new LinkedHashMap<>(this.drafts.getAllBindings());
        bindings.put(key, List.of(binding));
        List<ModelEntry> entries = new ArrayList<>(this.drafts.collectAllEntries());
        // Removing the old entry first keeps one entry per key; a rebound entry moves to the end
        // of the list.
        entries.removeIf(e -> e.key.equals(key));
        entries.add(entry);
        this.drafts.indexEntries(entries);
        this.drafts.setAllBindings(bindings);
        status("csm.screen.equipment.bound");
    }

    // Moves the bound part: an edit of its root bone (index 0) by the offset "x y z", then binds again
    private void move() {
        // Splits on runs of spaces or commas, so "1, 2 3" gives three parts; parts beyond the
        // third are ignored.
        String[] parts = this.offsetField.method_1882().trim().split("[\\s,]+");
        if (parts.length < 3) {
            status("csm.screen.equipment.offset_missing");
            return;
        }
        try {
            // All three numbers are parsed before put, so one bad number leaves the pose store
            // unchanged.
            this.poses.values.put(0, new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2])});
        } catch (NumberFormatException e) {
            status("csm.screen.equipment.offset_missing");
            return;
        }
        // Rebinds only once something is bound; a move before the first bind just stores the
        // offset for that bind.
        if (!this.drafts.entryMap.isEmpty()) {
            bind();
        }
    }

    private EditorState snapshot() {
        // Keeps the equipment path, drafts, pose entries, bone field text, selected entry key and
        // yaw, pitch and zoom; the other arguments are fixed values.
        return EditorStates.buildModelData(this.loadedEquipPath, this.drafts, this.poses.toEntries(), List.of(), false, 0,
                -1, -1, new GizmoMode(this.boneField.method_1882().trim(), this.drafts.selectedEntryKey), 0, AttachType.NONE,
                this.state.yaw, this.state.pitch, 0.0F, 0.0F, this.state.zoom);
    }

    private void restore() {
        if (this.kept == null) {
            status("csm.screen.equipment.no_draft");
            return;
        }
        // The path callback updates loadedEquipPath before the field is refilled below; the last
        // callback ignores what it receives.
        EditorStates.applyModelData(this.kept.model, path -> this.loadedEquipPath = path, this.drafts,
                this.drafts.selectedEntryKey, this.poses::setEntries, states -> { });
        this.equipField.method_1852(this.loadedEquipPath);
        this.boneField.method_1852(this.kept.view.gizmo.boundBoneName);
        status("csm.screen.equipment.restored");
    }

    private void export() {
        try {
            // exportDraft returns false when nothing is bound; after a successful export a running
            // pipeline recollects its equipment.
            boolean exported = ExportHelper.exportDraft(this);
            status(exported ? "csm.screen.equipment.exported" : "csm.screen.equipment.nothing_bound");
            if (exported && CsmClientRuntime.graphPipeline() != null) {
                CsmClientRuntime.graphPipeline().recollectEquipment();
            }
        } catch (IOException e) {
            // An I/O failure shows its own message untranslated, for the same four seconds.
            this.state.statusMessage = e.getMessage();
            this.state.messageExpiry = System.currentTimeMillis() + 4000L;
        }
    }

    private void status(String key) {
        this.state.statusMessage = class_1074.method_4662(key);
        this.state.messageExpiry = System.currentTimeMillis() + 4000L;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xFFFFFFFF);
        // The message stays up only until its expiry time.
        if (this.state.statusMessage != null && System.currentTimeMillis() <= this.state.messageExpiry) {
            context.method_25303(this.field_22793, this.state.statusMessage, this.field_22789 / 2 - 100, 174, 0xFF88FF88);
        }
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    // ── ExportHelper.DraftContext: the editor edits one equipment PMX, not an item ──

    @Override public boolean isItemMode() { return false; }
    /**
     * Clears both the entry index and the entry map; binding drafts are cleared separately by
     * clearBindingDrafts.
     */
    @Override public void resetDraft() { this.drafts.indexEntries(List.of()); this.drafts.entryMap.clear(); }
    @Override public String getStageModelName() { return this.drafts.stageModelName; }
    @Override public ModelEntry getSelectedEntry() { return this.drafts.entryMap.get(this.drafts.selectedEntryKey); }
    @Override public String getSelectedModel() { return this.drafts.selectedEntryKey; }
    @Override public String getLoadedModel() { return this.modelPath; }
    @Override public String getLoadedEquipPath() { return this.loadedEquipPath; }
    @Override public DraftStore getDrafts() { return this.drafts; }
    @Override public void clearBindingDrafts() { this.drafts.bindingDrafts.clear(); }
    @Override public String getBonesSummary() { return String.valueOf(this.drafts.getAllBindings().keySet()); }
    @Override public void refresh() { this.method_41843(); }
    // The equipment configs of a model are kept in "equipments" beside it
    @Override public Path getOutputPath() {
        // Example: models/hero/body.pmx gives models/hero/equipments; a blank path, or a bare file
        // name with no parent, gives equipments relative to the working directory.
        Path parentDir = this.modelPath.isBlank() ? null : Path.of(this.modelPath).getParent();
        return parentDir != null ? parentDir.resolve("equipments") : Path.of("equipments");
    }
    @Override public String getItemId() { return ""; }
    @Override public List<EquipTarget> getTargets() { return Arrays.asList(EquipTarget.values()); }
    @Override public List<ModelEntry> getEntries() { return this.drafts.collectAllEntries(); }
    @Override public String getEntrySummary() { return String.valueOf(this.drafts.entryMap.keySet()); }
    @Override public String getActiveAttachment() { return this.drafts.selectedEntryKey; }
    @Override public EquipmentModel getDefaultModel() { return EquipmentModel.defaultModel(); }
    /**
     * Falls back to the default model when no entry is selected or its key has no entry.
     */
    @Override public EquipmentModel getModel() { ModelEntry e = getSelectedEntry(); return e != null ? e.model : getDefaultModel(); }
    @Override public void saveState() { this.kept = snapshot(); }
    @Override public String getSummary() { return "equip=" + this.loadedEquipPath + " entries=" + getEntrySummary(); }
}
