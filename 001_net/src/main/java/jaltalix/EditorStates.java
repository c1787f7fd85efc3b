/*
 * Snapshots editor state into an EditorState made of model, view and camera parts, writes a model
 * part back into a DraftStore and caller-supplied setters, flattens a snapshot into an ordered
 * string-keyed map, and compares two snapshots field by field. buildModelData reads the
 * DraftStore's entry map, selection keys, collected entries and bindings. applyModelData clears
 * and refills that same store from a ModelData. Conversion and comparison only read snapshots and
 * call caller-supplied mappers. They never touch the store.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

/**
 * Editor state build/apply/convert functions.
 *
 * <p>상태 스냅샷(ModelData, ViewState, CameraState) 생성,
 * 상태 적용, 맵 변환, 비교를 담당합니다.
 */
final class EditorStates {

    private EditorStates() {} // utility class

    @FunctionalInterface
    interface Callback {
        void invoke();
    }

    @FunctionalInterface
    interface Listener {
        void notifyChanged();
    }

    // ─── State Factory ───────────────────────────────────────

    /**
     * EditorState를 생성합니다.
     */
    static EditorState buildModelData(String equipPath,
                                              DraftStore dataBuilder,
                                              List<BoneEdit> boneEdits,
                                              List<BoneState> equipBoneStates,
                                              boolean showBones,
                                              int gizmoMode,
                                              int selectedBoneIndex,
                                              int selectedEquipBoneIndex,
                                              GizmoMode gizmo,
                                              int mirrorScaleAxisIndex,
                                              AttachType editTarget,
                                              float yawAngle,
                                              float pitchAngle,
                                              float panX,
                                              float panY,
                                              float zoom) {
        // Takes a point-in-time copy of the entry map's values in map iteration order, so later
        // puts or clears on the store do not change the snapshot; an empty map yields the shared
        // empty list, and List.copyOf throws if any value is null.
        List<ModelEntry> boneList = dataBuilder.entryMap.isEmpty()
                ? List.of()
                : List.copyOf(new ArrayList<>(dataBuilder.entryMap.values()));
        // The model part records store fields and the passed bone lists, with the fixed string
        // "normal" in the fourth constructor slot; the view and camera parts carry the scalar
        // arguments unchanged.
        return new EditorState(
                new ModelData(
                        equipPath,
                        boneList,
                        dataBuilder.stageModelName,
                        "normal",
                        dataBuilder.selectedTarget,
                        dataBuilder.selectedEntryKey,
                        dataBuilder.collectAllEntries(),
                        dataBuilder.getAllBindings(),
                        boneEdits,
                        equipBoneStates),
                new ViewState(showBones, gizmoMode, selectedBoneIndex, selectedEquipBoneIndex,
                        gizmo, mirrorScaleAxisIndex, editTarget),
                new CameraState(yawAngle, pitchAngle, panX, panY, zoom));
    }

    // ─── State Apply ─────────────────────────────────────────

    /**
     * ModelData를 적용합니다.
     */
    static void applyModelData(ModelData d,
                                       Consumer<String> equipPathSetter,
                                       DraftStore dataBuilder,
                                       String activeAttachmentKey,
                                       Consumer<List<BoneEdit>> boneEditsSetter,
                                       Consumer<List<BoneState>> equipBoneStatesSetter) {
        // Entries are replaced rather than merged: the map is cleared first, so keys absent from
        // the snapshot disappear; null lists and null entries are skipped, and when two entries
        // share a key the later one wins.
        equipPathSetter.accept(d.loadedEquipPath);
        dataBuilder.entryMap.clear();
        List<ModelEntry> entryList = d.entries;
        if (entryList != null)
            for (ModelEntry e : entryList)
                if (e != null)
                    dataBuilder.entryMap.put(e.key, e);
        // Null stage name and entry key become empty strings, while the target key goes through
        // EquipTarget.normalizeKey instead of being stored as is.
        dataBuilder.stageModelName = d.stageModelName != null ? d.stageModelName : "";
        dataBuilder.selectedTarget = EquipTarget.normalizeKey(d.activeProjectionTargetKey);
        dataBuilder.selectedEntryKey =
                d.activeItemProjectionEntryKey != null ? d.activeItemProjectionEntryKey : "";
        // After the direct field writes, the snapshot's projection entries are indexed, bindings
        // are restored, and the caller's active attachment key is set, followed by the two
        // bone-list setters.
        dataBuilder.indexEntries(d.itemProjectionEntries);
        dataBuilder.setAllBindings(d.bindings);
        dataBuilder.setActiveAttachmentKey(activeAttachmentKey);
        boneEditsSetter.accept(d.boneEdits);
        equipBoneStatesSetter.accept(d.equipBoneStates);
    }

    /**
     * ViewState를 적용합니다.
     */
    private static void applyViewState(ViewState v,
                                       IntConsumer gizmoModeSetter,
                                       IntConsumer selectedBoneSetter,
                                       IntConsumer selectedEquipBoneSetter,
                                       Consumer<GizmoMode> gizmoSetter,
                                       IntConsumer mirrorSetter,
                                       Consumer<AttachType> editTargetSetter,
                                       Runnable refreshRunnable) {
        boolean showBones = v.showBones;
        gizmoModeSetter.accept(v.gizmoMode);
        selectedBoneSetter.accept(v.selectedBoneIndex);
        selectedEquipBoneSetter.accept(v.selectedEquipBoneIndex);
        gizmoSetter.accept(v.gizmo);
        mirrorSetter.accept(v.mirrorScaleAxisIndex);
        editTargetSetter.accept(v.editTarget);
        // The refresh runs for every edit target except EQUIP_BONE, including when editTarget is
        // null, and only after all setters have received their values.
        if (v.editTarget != AttachType.EQUIP_BONE) {
            refreshRunnable.run();
        }
    }

    /**
     * CameraState 값을 읽습니다.
     */
    private static void applyCameraState(CameraState camera) {
        float yawAngle = camera.yawAngle;
        float pitchAngle = camera.pitchAngle;
        float panX = camera.panX;
        float panY = camera.panY;
        float zoom = camera.zoom;
    }

    // ─── Conversion ──────────────────────────────────────────

    /**
     * 상태를 Map으로 변환합니다.
     */
    static Map<String, Object> toMap(EditorState state,
                                     Function<List<ModelEntry>, Object> itemEntriesMapper,
                                     Function<List<BoneEdit>, Object> boneEditsMapper) {
        ModelData d = state.model;
        ViewState v = state.view;
        CameraState c = state.camera;
        // LinkedHashMap keeps keys in the order they are put, so the output lists path, view
        // flags, gizmo fields, camera, projection keys, then the three list-valued entries.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("loadedEquipPath", d.loadedEquipPath);
        m.put("showBones", v.showBones);
        m.put("gizmoMode", v.gizmoMode);
        m.put("selectedBoneIndex", v.selectedBoneIndex);
        m.put("selectedEquipBoneIndex", v.selectedEquipBoneIndex);
        // The gizmo's fields are read directly, so a snapshot whose gizmo is null fails here.
        m.put("boundBoneName", v.gizmo.boundBoneName);
        m.put("activeAttachmentProjectionKey", v.gizmo.activeAttachmentProjectionKey);
        m.put("yawAngle", c.yawAngle);
        m.put("pitchAngle", c.pitchAngle);
        m.put("panX", c.panX);
        m.put("panY", c.panY);
        m.put("zoom", c.zoom);
        m.put("activeProjectionGroupKey", d.activeProjectionGroupKey);
        m.put("activeProjectionTargetKey", d.activeProjectionTargetKey);
        m.put("activeItemProjectionEntryKey", d.activeItemProjectionEntryKey);
        m.put("mirrorScaleAxisIndex", v.mirrorScaleAxisIndex);
        // Stores the enum constant's name, or an empty string when no edit target is set.
        m.put("editTarget", v.editTarget != null ? v.editTarget.name() : "");
        // Item entries and bone edits are shaped by the caller's mappers, while equip bone states
        // always go through equipBonesToMaps in this class.
        m.put("itemProjectionEntries", itemEntriesMapper.apply(d.itemProjectionEntries));
        m.put("boneEdits", boneEditsMapper.apply(d.boneEdits));
        m.put("equipBoneStates", equipBonesToMaps(d.equipBoneStates));
        return m;
    }

    /**
     * 두 상태가 동일한지 비교합니다.
     */
    static boolean statesEqual(EditorState a, EditorState b) {
        ModelData ma = a.model, mb = b.model;
        ViewState va = a.view, vb = b.view;
        CameraState ca = a.camera, cb = b.camera;
        // Evaluation stops at the first differing field. Floats use ==, so a NaN angle or pan
        // makes two snapshots unequal even to copies of themselves, while 0.0f and -0.0f compare
        // equal. Entry and edit lists rely on element equals; equip bone states use the
        // field-by-field helper.
        return Objects.equals(ma.loadedEquipPath, mb.loadedEquipPath)
                && va.showBones == vb.showBones
                && va.gizmoMode == vb.gizmoMode
                && va.selectedBoneIndex == vb.selectedBoneIndex
                && va.selectedEquipBoneIndex == vb.selectedEquipBoneIndex
                && Objects.equals(va.gizmo, vb.gizmo)
                && Objects.equals(ma.entries, mb.entries)
                && Objects.equals(ma.itemProjectionEntries, mb.itemProjectionEntries)
                && Objects.equals(ma.boneEdits, mb.boneEdits)
                && equipBonesEqual(ma.equipBoneStates, mb.equipBoneStates)
                && Objects.equals(ma.activeProjectionGroupKey, mb.activeProjectionGroupKey)
                && Objects.equals(ma.activeProjectionTargetKey, mb.activeProjectionTargetKey)
                && va.mirrorScaleAxisIndex == vb.mirrorScaleAxisIndex
                && va.editTarget == vb.editTarget
                && Objects.equals(ma.stageModelName, mb.stageModelName)
                && Objects.equals(ma.bindings, mb.bindings)
                && Objects.equals(ma.activeItemProjectionEntryKey, mb.activeItemProjectionEntryKey)
                && ca.yawAngle == cb.yawAngle && ca.pitchAngle == cb.pitchAngle
                && ca.panX == cb.panX && ca.panY == cb.panY && ca.zoom == cb.zoom;
    }

    // ─── Private helpers ─────────────────────────────────────

    /**
     * 장비 본 상태 리스트 비교.
     */
    private static boolean equipBonesEqual(List<BoneState> a, List<BoneState> b) {
        // The same reference, including both null, counts as equal; exactly one null does not.
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        // Comparison is positional, so [A, B] and [B, A] differ even with identical elements. Two
        // null slots at the same index match; a null against a non-null does not.
        for (int i = 0; i < a.size(); i++) {
            BoneState sa = a.get(i), sb = b.get(i);
            if (sa == sb) continue;
            if (sa == null || sb == null) return false;
            // Every coordinate is compared with !=, so a NaN field makes two distinct BoneState
            // objects unequal even when all their values print the same; only the
            // identical-instance check above lets them match.
            if (sa.boneIndex != sb.boneIndex
                    || !Objects.equals(sa.boneName, sb.boneName)
                    || sa.worldX != sb.worldX || sa.worldY != sb.worldY || sa.worldZ != sb.worldZ
                    || sa.localRotX != sb.localRotX || sa.localRotY != sb.localRotY || sa.localRotZ != sb.localRotZ
                    || sa.localScaleX != sb.localScaleX || sa.localScaleY != sb.localScaleY || sa.localScaleZ != sb.localScaleZ
                    || !Objects.equals(sa.parentBoneName, sb.parentBoneName))
                return false;
        }
        return true;
    }

    /**
     * BoneState 리스트를 Map 리스트로 변환.
     */
    private static Object equipBonesToMaps(List<BoneState> states) {
        // Null or empty input both give an immutable empty list, so callers never receive null.
        if (states == null || states.isEmpty()) return List.of();
        List<Object> out = new ArrayList<>(states.size());
        for (BoneState s : states) {
            // Null states are dropped, so the output can be shorter than the input and indexes
            // need not line up with it.
            if (s != null) {
                // Each bone becomes an immutable map with vectors as three-element lists, e.g.
                // worldX 1, worldY 2, worldZ 3 gives worldPos [1.0, 2.0, 3.0]. Map.of rejects null
                // values, so a null boneName or parentBoneName throws here. Its iteration order is
                // unspecified.
                out.add(Map.of("boneIndex", s.boneIndex, "boneName", s.boneName,
                        "parentBoneName", s.parentBoneName,
                        "worldPos", List.of(s.worldX, s.worldY, s.worldZ),
                        "localRot", List.of(s.localRotX, s.localRotY, s.localRotZ),
                        "localScale", List.of(s.localScaleX, s.localScaleY, s.localScaleZ)));
            }
        }
        return out;
    }
}
