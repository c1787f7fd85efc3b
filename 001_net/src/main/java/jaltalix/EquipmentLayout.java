package jaltalix;

import net.minecraft.class_339;

/**
 * Where the parts of the equipment editor sit: the side panels, the preview area, the footer, the
 * label rows between their arrow buttons, and the two lists.
 */
final class EquipmentLayout {
    // Translation keys of the gizmo modes (move, rotate, scale) and their hints, by mode index
    static final String[] MODE_LABELS = {"csm.equip.gizmo.move", "csm.equip.gizmo.rotate", "csm.equip.gizmo.scale"};
    static final String[] MODE_HINTS = {"csm.equip.hint.move", "csm.equip.hint.rotate", "csm.equip.hint.scale"};

    int sidebarWidth;
    int rightWidth;
    int contentX;
    int contentTop;
    int contentBottom;
    int contentWidth;
    int footerTop;
    int footerBottom;
    int topLabelY;
    int bottomLabelY;
    class_339 topLeftWidget;
    class_339 topRightWidget;
    class_339 bottomLeftWidget;
    class_339 bottomRightWidget;
    ItemListWidget listWidget;
    EquipModelListWidget infoWidget;
}
