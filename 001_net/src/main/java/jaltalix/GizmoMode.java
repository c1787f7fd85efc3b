package jaltalix;

import java.util.Objects;

/**
 * What the gizmo is bound to: the bone it moves and the attachment projection it edits.
 */
final class GizmoMode {
    final String boundBoneName;
    final String activeAttachmentProjectionKey;

    GizmoMode(String boundBoneName, String activeAttachmentProjectionKey) {
        this.boundBoneName = boundBoneName != null ? boundBoneName : "";
        this.activeAttachmentProjectionKey = activeAttachmentProjectionKey != null ? activeAttachmentProjectionKey : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GizmoMode g && boundBoneName.equals(g.boundBoneName)
                && activeAttachmentProjectionKey.equals(g.activeAttachmentProjectionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(boundBoneName, activeAttachmentProjectionKey);
    }
}
