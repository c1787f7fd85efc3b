package jaltalix;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * The radial (gesture) wheel on the HUD. {@link RadialMenuScreen} hands it the ring's entries; while it is open the
 * mouse stays released and its buttons are kept from the game and handed to the wheel (MouseHandlerMixin), the
 * cursor's angle from the window centre picks the entry and a click runs it.
 */
public final class RadialMenuState {
    private static final int RING_RADIUS = 80;
    private static final float DEAD_ZONE = 0.08f;

    private static List<Entry> ring = List.of();
    private static Entry centre;
    private static boolean open;
    private static int hovered = -1;

    private RadialMenuState() {
    }

    /** One entry of the wheel: its label and what choosing it does. */
    public record Entry(String label, Runnable action) {
    }

    static void open(List<Entry> entries, Entry centreEntry) {
        ring = List.copyOf(entries);
        centre = centreEntry;
        hovered = -1;
        open = true;
    }

    /** The wheel is shown: the mouse stays released and its buttons go to the wheel. */
    public static boolean isOpen() {
        return open;
    }

    /** The wheel is shown and takes input: no screen is over it. */
    public static boolean isActive() {
        return open && class_310.method_1551().field_1755 == null;
    }

    public static void dismiss() {
        if (!open) {
            return;
        }
        open = false;
        ring = List.of();
        centre = null;
        hovered = -1;
        class_310.method_1551().field_1729.method_1612();
    }

    public static void tick(class_310 client) {
        if (!open) {
            return;
        }
        if (client.field_1724 == null) {
            dismiss();
            return;
        }
        if (client.field_1755 != null) {
            return;
        }
        class_1041 window = client.method_22683();
        hovered = slotAt(client.field_1729.method_1603() - window.method_4480() / 2.0,
                client.field_1729.method_1604() - window.method_4507() / 2.0,
                ring.size(), Math.min(window.method_4480(), window.method_4507()) * DEAD_ZONE);
    }

    /** A mouse button the game did not get (MouseHandlerMixin hands it on while the wheel is open): a press runs the hovered entry. */
    public static void onMouseButton(int action) {
        if (action == GLFW.GLFW_PRESS && isActive()) {
            choose(hovered);
        }
    }

    /** Runs the entry at index (-1: the centre) and closes the wheel. */
    static void choose(int index) {
        Entry chosen = index >= 0 && index < ring.size() ? ring.get(index) : centre;
        if (index < 0 && chosen == null) {
            return;
        }
        dismiss();
        if (chosen != null) {
            chosen.action().run();
        }
    }

    /**
     * The ring entry under a cursor offset (dx, dy) from the centre, y down: entry 0 at the top, then clockwise, each
     * entry centred in its sector; -1 inside the dead zone.
     */
    static int slotAt(double dx, double dy, int count, double deadZone) {
        if (count <= 0 || dx * dx + dy * dy < deadZone * deadZone) {
            return -1;
        }
        double angle = Math.atan2(dx, -dy);
        if (angle < 0.0) {
            angle += Math.PI * 2.0;
        }
        double sector = Math.PI * 2.0 / count;
        return (int) Math.floor((angle + sector / 2.0) / sector) % count;
    }

    public static void renderRadialMenu(class_332 graphics, class_310 client) {
        if (!open || client == null || client.field_1755 != null || client.field_1690.field_1842) {
            return;
        }
        int cx = graphics.method_51421() / 2;
        int cy = graphics.method_51443() / 2;
        int count = ring.size();
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            int x = cx + (int) Math.round(Math.sin(angle) * RING_RADIUS);
            int y = cy - (int) Math.round(Math.cos(angle) * RING_RADIUS);
            String label = ring.get(i).label();
            int half = client.field_1772.method_1727(label) / 2 + 4;
            graphics.method_25294(x - half, y - 7, x + half, y + 7, i == hovered ? 0xCC2A2A4E : 0xAA1A1A2E);
            graphics.method_25300(client.field_1772, label, x, y - 4, i == hovered ? 0xFFFFFF55 : 0xFFFFFFFF);
        }
        if (centre != null) {
            graphics.method_25300(client.field_1772, centre.label(), cx, cy - 4, hovered < 0 ? 0xFFFFFF55 : 0xFFFFFFFF);
        }
    }
}
