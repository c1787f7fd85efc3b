package jaltalix;

import java.util.List;

/**
 * What the equipment editor shows from frame to frame: the preview orientation and zoom, the filter,
 * the group drawn, the keys held, the status message and the toasts with their expiry times.
 */
final class EquipState {
    Quaternion orientation = new Quaternion(1.0F, 0.0F, 0.0F, 0.0F);
    float yaw;
    float pitch;
    float zoom = 1.0F;
    String filterText = "";
    int activeGroup;
    AttachmentDescriptor pendingPose;
    boolean showShortcuts;
    boolean shiftHeld;
    boolean ctrlHeld;
    String statusMessage;
    long messageExpiry;
    String hoverName;
    List<Message> toasts = List.of();
    long toastsExpiry;

    static final class Message {
        final String text;
        final int color;

        Message(String text, int color) {
            this.text = text != null ? text : "";
            this.color = color;
        }
    }
}
