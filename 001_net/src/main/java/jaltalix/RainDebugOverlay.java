/*
 * Draws a debug box in the top-right corner whenever CsmRainRuntimeState reports a nonzero debug
 * mode. The box holds a header with the debug label, then the runtime status split on " | " and
 * rewrapped into lines under a width limit. The box width follows the widest line, and lines are
 * drawn left-aligned at 10-pixel spacing.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.List;

import net.norterio.jaltalix.client.runtime.CsmRainRuntimeState;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class RainDebugOverlay {
    private RainDebugOverlay() {
    }

    /**
     * Renders the rain debug state in the top-right corner when a debug mode is selected.
     */
    public static void renderRainDebug(class_332 guiGraphics, class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null || client.field_1690.field_1842) {
            return;
        }

        // A mode of 0 means no debug output; any other value draws the box.
        int debugMode = CsmRainRuntimeState.getDebugMode();
        if (debugMode == 0) {
            return;
        }

        List<String> lines = new ArrayList<String>();
        lines.add("RAIN DEBUG | " + CsmRainRuntimeState.getDebugLabel());
        RainDebugOverlay.appendStatusLines(lines, client, CsmRainRuntimeState.getRuntimeStatus());
        int width = 0;

        for (String line : lines) {
            width = Math.max(width, client.field_1772.method_1727(line));
        }

        int boxWidth = width + 6;
        int boxHeight = 6 + lines.size() * 10;
        // Keeps a 4-pixel margin from the right edge; text sits 3 pixels inside the box.
        int boxX = guiGraphics.method_51421() - boxWidth - 4;
        int boxY = 4;
        guiGraphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, -1341124592);
        guiGraphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + 1, -864367617);

        for (int i = 0; i < lines.size(); ++i) {
            // The header line gets its own color; the status lines share another.
            int color = i == 0 ? -1378305 : -1;
            guiGraphics.method_51433(client.field_1772, lines.get(i), boxX + 3, boxY + 3 + i * 10, color, false);
        }
    }

    /**
     * Adds the runtime status, wrapped to fit at least half the window width.
     */
    private static void appendStatusLines(List<String> lines, class_310 client, String status) {
        // A null or blank status is shown as "Fast".
        String normalized = status == null || status.isBlank() ? "Fast" : status;
        String[] segments = normalized.split(" \\| ");
        String current = "status: ";
        // The limit is half of method_4486, but at least 180, so 1000 gives 500 and 300 gives 180.
        int maxWidth = Math.max(180, client.method_22683().method_4486() / 2);
        for (String segment : segments) {
            String candidate = current.endsWith(": ") ? current + segment : current + " | " + segment;
            // A segment is always accepted onto a line still ending in ": ", so the first segment
            // stays on the status line, and an over-wide segment sits uncut on a line of its own.
            if (client.field_1772.method_1727(candidate) <= maxWidth || current.endsWith(": ")) {
                current = candidate;
            } else {
                // Flushes the line and starts the next with the bare segment, dropping the
                // separator at the break; segments A, B, C where only "A | B" fits give "status: A
                // | B" and "C".
                lines.add(current);
                current = segment;
            }
        }
        // The last line is always added, so the status yields at least one line.
        lines.add(current);
    }
}
