package jaltalix;

/**
 * The view of an editor snapshot: bones shown, gizmo mode, selected bones, gizmo binding, mirror axis
 * and what is edited.
 */
final class ViewState {
    final boolean showBones;
    final int gizmoMode;
    final int selectedBoneIndex;
    final int selectedEquipBoneIndex;
    final GizmoMode gizmo;
    final int mirrorScaleAxisIndex;
    final AttachType editTarget;

    ViewState(boolean showBones, int gizmoMode, int selectedBoneIndex, int selectedEquipBoneIndex,
              GizmoMode gizmo, int mirrorScaleAxisIndex, AttachType editTarget) {
        this.showBones = showBones;
        this.gizmoMode = gizmoMode;
        this.selectedBoneIndex = selectedBoneIndex;
        this.selectedEquipBoneIndex = selectedEquipBoneIndex;
        this.gizmo = gizmo;
        this.mirrorScaleAxisIndex = mirrorScaleAxisIndex;
        this.editTarget = editTarget;
    }
}
