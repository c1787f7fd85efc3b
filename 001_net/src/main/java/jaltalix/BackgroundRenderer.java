/*
 * Keeps one background mode shared by every caller, which cycleBackground steps through five modes
 * and drawBackground reads to paint the screen area. The label and text-colour helpers read the
 * same mode, and white mode switches both text colours to dark greys.
 */
package jaltalix;

import net.minecraft.class_1074;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class BackgroundRenderer {

    private static int MODE_DEFAULT = 0;
    private static int MODE_DIRT = 1;
    private static int MODE_BLACK = 2;
    private static int MODE_WHITE = 3;
    private static int MODE_TRANSPARENT = 4;
    private static final int MODE_COUNT = 5;
    /**
     * Indexed by the mode value, so the entries must stay in the same order as the MODE_ values
     * and number exactly MODE_COUNT.
     */
    private static final String[] BACKGROUND_KEYS = {
        "csm.bg.default",
        "csm.bg.dirt",
        "csm.bg.black",
        "csm.bg.white",
        "csm.bg.transparent"
    };

    private static int BACKGROUND_ALPHA = 85;

    private static int backgroundMode = MODE_DEFAULT;

    public static void cycleBackground() {
        // Wraps around after the last mode: from transparent (4), (4 + 1) % 5 gives 0, back to
        // default.
        backgroundMode = (backgroundMode + 1) % MODE_COUNT;
    }

    private static int getBackgroundMode() {
        return backgroundMode;
    }

    private static String getBackgroundLabel() {
        return class_1074.method_4662(BACKGROUND_KEYS[backgroundMode]);
    }

    private static int getTitleColor() {
        return backgroundMode == MODE_WHITE ? 0xFF222222 : 0xFFFFFFFF;
    }

    private static int getSubtitleColor() {
        return backgroundMode == MODE_WHITE ? 0xFF666666 : 0xFFAAAAAA;
    }

    /**
     * In default mode the translucent dark fill is drawn only when skipTransparentFallback is
     * false; transparent mode and any out-of-range value draw nothing.
     */
    public static void drawBackground(class_332 graphics, int width, int height, boolean skipTransparentFallback) {
        // The case labels are integer literals because the MODE_ fields are not final, so Java
        // does not treat them as constant expressions a switch could use.
        switch (getBackgroundMode()) {
            case 0: // default
                if (!skipTransparentFallback) {
                    graphics.method_25294(0, 0, width, height, 0xC0101010);
                }
                break;
            case 1: // dirt
                class_437.method_57737(graphics, class_437.field_49511, 0, 0, 0.0F, 0.0F, width, height);
                break;
            case 2: // black
                graphics.method_25294(0, 0, width, height, 0xFF000000);
                break;
            case 3: // white
                graphics.method_25294(0, 0, width, height, 0xFFFFFFFF);
                break;
            case 4: // transparent
            default:
                break;
        }
    }
}
