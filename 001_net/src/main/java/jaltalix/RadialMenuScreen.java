/*
 * Builds the gesture wheel each time this screen initialises. It reloads the gesture slots from
 * the model directory and turns each slot into a ring entry, labelled by its display name or its
 * 1-based number. It adds a centre stop entry only while player or gesture playback is running,
 * hands both to RadialMenuState and closes. A ring entry's action later runs playGesture from the
 * wheel. That method checks the slot, its VMD file and frame count, stops any other VMD playback
 * and starts the gesture runtime; a failed check only sends the player a message.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.List;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.client.runtime.CsmClientHotkeyActions;
import net.norterio.jaltalix.client.runtime.CsmGameplayPlaybackAccess;
import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.norterio.jaltalix.core.gesture.GestureSlotConfig;
import net.norterio.jaltalix.core.gesture.GestureSlotManager;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Opens the gesture wheel (R). Opening a screen releases and centres the mouse; the screen then hands the wheel to
 * the HUD ({@link RadialMenuState}) and closes, and the mouse stays released while the wheel is open.
 */
public final class RadialMenuScreen extends class_437 {
    public RadialMenuScreen() {
        super(class_2561.method_43471("key.jaltalix.radial_menu"));
    }

    @Override
    protected void method_25426() {
        class_310 client = this.field_22787;
        // Loading before taking the copy means the ring shows the slots as read from the model
        // directory resolved now, not as they stood at an earlier opening.
        GestureSlotManager.get().loadFromModel(GesturePlaybackRuntime.resolveModelDir());
        GestureSlotConfig[] slots = GestureSlotManager.get().getSlotsCopy();
        List<RadialMenuState.Entry> ring = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            // The lambda needs an effectively final copy of the loop index. Each entry keeps its
            // own slot number and the config from this snapshot.
            int slot = i;
            ring.add(new RadialMenuState.Entry(slotLabel(slots[i], i), () -> playGesture(client, slot, slots[slot])));
        }
        // Null when nothing is playing, so the wheel then has no centre entry and choosing the
        // centre does nothing.
        RadialMenuState.Entry stop = CsmClientHotkeyActions.hasActivePlayerOrGesturePlayback()
                ? new RadialMenuState.Entry(class_1074.method_4662("csm.gesture.stop", new Object[0]),
                        () -> CsmClientHotkeyActions.stopPlayerAndGesturePlayback(client))
                : null;
        RadialMenuState.open(ring, stop);
        // The wheel is opened before this screen is closed. Once no screen is set,
        // RadialMenuState.isActive turns true and the wheel takes mouse input.
        client.method_1507(null);
    }

    private static void playGesture(class_310 client, int slot, GestureSlotConfig config) {
        if (config.isEmpty()) {
            notifyPlayer(client, "csm.gesture.empty_slot");
            return;
        }
        String vmdPath = GesturePlaybackRuntime.resolveVmdPath(config.vmdPath);
        if (vmdPath == null) {
            notifyPlayer(client, "csm.gesture.vmd_not_found");
            return;
        }
        int totalFrames = GesturePlaybackRuntime.probeVmdTotalFrames(vmdPath);
        // A probe result of zero or less counts as a failed load.
        if (totalFrames <= 0) {
            notifyPlayer(client, "csm.gesture.vmd_load_failed");
            return;
        }
        VmdPlaybackController playback = CsmGameplayPlaybackAccess.controller();
        // Any running or pending VMD playback is stopped first so that the gesture does not run
        // alongside it.
        if (playback != null && playback.isPlaybackActiveOrPending()) {
            playback.stop(true);
        }
        GesturePlaybackRuntime.get().start(slot, config, vmdPath, totalFrames);
    }

    private static String slotLabel(GestureSlotConfig slot, int index) {
        if (slot.displayName != null && !slot.displayName.isBlank()) {
            return slot.displayName.trim();
        }
        // A null or blank name falls back to the 1-based position; for example, index 2 gives "3".
        return String.valueOf(index + 1);
    }

    private static void notifyPlayer(class_310 client, String key) {
        // With no player the message is dropped silently.
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43471(key), true);
        }
    }
}
