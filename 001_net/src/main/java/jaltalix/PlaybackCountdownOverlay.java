/*
 * Draws a centred countdown box for a pending playback, using the overlay record fetched from the
 * controller exposed by CsmGameplayPlaybackAccess: seconds remaining, then animation, camera and
 * BGM names. Each line is cut with a trailing ellipsis to fit the screen width. The box is sized
 * to the widest line, and lines are drawn one below another in 10-pixel steps. Nothing is drawn
 * unless a pending overlay exists.
 */
package jaltalix;

import net.norterio.jaltalix.client.playback.VmdPlaybackController;
import net.norterio.jaltalix.client.runtime.CsmGameplayPlaybackAccess;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class PlaybackCountdownOverlay {
    private PlaybackCountdownOverlay() {
    }

    public static void renderPlaybackCountdown(class_332 guiGraphics, class_310 client) {
        // Skips drawing when client, field_1724 or field_1761 is null, when field_1755 is set, or
        // when field_1690.field_1842 is true.
        if (client == null || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null || client.field_1690.field_1842) {
            return;
        }

        VmdPlaybackController controller = CsmGameplayPlaybackAccess.controller();
        if (controller == null) {
            return;
        }
        VmdPlaybackController.PendingPlaybackOverlay overlay = controller.getPendingPlaybackOverlay();
        if (overlay == null) {
            return;
        }
        class_327 textRenderer = client.field_1772;
        // Leaves 12 pixels on each side but never goes below 80, so a screen 100 wide still gets
        // 80 and one 300 wide gets 276.
        int maxTextWidth = Math.max(80, guiGraphics.method_51421() - 24);
        class_2561[] lines = new class_2561[]{
            class_2561.method_43470("[JaltaLix] Starting in " + overlay.secondsRemaining()),
            class_2561.method_43470("Animation: " + PlaybackCountdownOverlay.orDash(overlay.animationName())),
            class_2561.method_43470("Camera: " + PlaybackCountdownOverlay.orDash(overlay.cameraName()) + " | BGM: " + PlaybackCountdownOverlay.orDash(overlay.bgmName()))
        };
        for (int i = 0; i < lines.length; ++i) {
            // Replaces each line with its truncated plain string, so the box width computed next
            // is based on the cut text.
            lines[i] = class_2561.method_43470(PlaybackCountdownOverlay.truncateToWidth(textRenderer, lines[i].getString(), maxTextWidth));
        }
        int width = 0;
        for (class_2561 line : lines) {
            width = Math.max(width, textRenderer.method_27525(line));
        }
        // Pads 4 pixels on each side; with three lines the box is 8 + 3 * 10 = 38 pixels tall.
        int boxWidth = width + 8;
        int lineCount = lines.length;
        int boxHeight = 8 + lineCount * 10;
        int boxX = (guiGraphics.method_51421() - boxWidth) / 2;
        // Puts the box top 54 pixels above the vertical middle of the screen.
        int boxY = guiGraphics.method_51443() / 2 - 54;
        guiGraphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, -1341124592);
        // Draws a one-pixel strip across the top edge, in a second color, over the box fill.
        guiGraphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + 1, -867187721);

        int textY = boxY + 4;
        for (int i = 0; i < lines.length; ++i) {
            // The countdown line gets its own color, distinct from the two detail lines.
            int color = i == 0 ? -1 : -2562315;
            // Text is centred on the screen's horizontal middle, which is also the box's middle
            // because the box is centred the same way.
            guiGraphics.method_27534(textRenderer, lines[i], guiGraphics.method_51421() / 2, textY, color);
            textY += 10;
        }
    }

    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static String truncateToWidth(class_327 textRenderer, String text, int maxWidth) {
        // Returns null or empty text unchanged, and also any text already within maxWidth.
        if (text == null || text.isEmpty() || textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // Measures the whole prefix plus the next character plus the ellipsis, and stops at
            // the first character that would push past maxWidth.
            if (textRenderer.method_1727(builder.toString() + ch) + ellipsisWidth > maxWidth) {
                break;
            }
            builder.append(ch);
        }
        // If not even one character fits beside the ellipsis, only the ellipsis is returned.
        return builder.isEmpty() ? ellipsis : builder.append(ellipsis).toString();
    }
}
