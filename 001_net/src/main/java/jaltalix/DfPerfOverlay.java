/*
 * Draws a toggleable text box of render-pipeline timings in the top-left corner of the screen. A
 * static flag, flipped by toggle and read by isEnabled, gates renderPerfOverlay. Each call samples
 * one RenderSettings snapshot, derives a frame budget and the time left after the slowest stage,
 * and formats eight or nine lines of figures. classifyHotspot turns the same numbers into a label
 * for the last line, and colorForLoad picks that line's color, so both must get the same renderMs
 * and leftMs.
 */
package jaltalix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class DfPerfOverlay {
    /**
     * Shared by all callers and starts false, so nothing is drawn until toggle is first called.
     */
    private static boolean enabled = false;

    private DfPerfOverlay() {
    }

    /**
     * Returns the new state, so a caller can report on or off right after flipping.
     */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Renders the runtime DF performance overlay in the top-left corner.
     */
    public static void renderPerfOverlay(class_332 guiGraphics, class_310 client) {
        // Skips drawing when disabled, when client, field_1724 or field_1761 is null, when
        // field_1755 is non-null, or when the field_1690.field_1842 flag is set.
        if (!enabled || client == null || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null || client.field_1690.field_1842) {
            return;
        }

        RenderSettings settings = ModelRenderer2.instance.sampleStats();
        // gpuUs is divided by 1000 so the GPU figure uses the same millisecond unit as the other
        // stages.
        float renderMs = settings.gpuUs / 1000.0f;
        // Frame budget in ms from the sampled FPS: 60 FPS gives 16.67 ms. Zero or negative FPS
        // gives 0, which later forces leftMs to 0.
        float budgetMs = settings.fps > 0 ? 1000.0f / (float) settings.fps : 0.0f;
        // Budget left after the slowest of six stages (avatar, worker, publish, gpu, graph exec,
        // render tick), clamped at 0. For example, a 16.67 ms budget and a 5 ms slowest stage
        // leave 11.67 ms. Copy and upload are not counted here.
        float leftMs = budgetMs <= 0.0f ? 0.0f : Math.max(0.0f, budgetMs - Math.max(Math.max(settings.avatarMs, settings.workerMs), Math.max(Math.max(settings.publishMs, renderMs), Math.max(settings.graphExecMs, settings.renderTickMs))));
        String hotspot = DfPerfOverlay.classifyHotspot(settings, renderMs, leftMs);

        List<String> lines = new ArrayList<String>();
        String texture = DfPerfOverlay.orDash(settings.texturePath);
        String model = DfPerfOverlay.orDash(settings.modelName);
        // Blank names become "-", so two blank values compare equal and give the short title. Only
        // a texture path that differs from the model adds the cfg part.
        lines.add(texture.equals(model) ? String.format(Locale.ROOT, "DF PERF | %s | %s FPS", model, settings.fps) : String.format(Locale.ROOT, "DF PERF | %s | cfg %s | %s FPS", model, texture, settings.fps));
        if (!DfPerfOverlay.orDash(settings.modelPath).equals("-")) {
            lines.add("fallback: " + settings.modelPath);
        }
        lines.add(String.format(Locale.ROOT, "render tick %.2fms | pipe %.2fms | upload %.2fms", Float.valueOf(settings.renderTickMs), Float.valueOf(settings.pipelineMs), Float.valueOf(settings.uploadMs)));
        lines.add(String.format(Locale.ROOT, "graph exec %.2fms | copy %.2fms | worker %.2fms", Float.valueOf(settings.graphExecMs), Float.valueOf(settings.copyMs), Float.valueOf(settings.workerMs)));
        lines.add(String.format(Locale.ROOT, "publish %.2fms | gpu %.2fms | async S/P/R/D %d/%d/%d/%d", Float.valueOf(settings.publishMs), Float.valueOf(renderMs), settings.submitted, settings.published, settings.rejected, settings.dropped));
        lines.add(String.format(Locale.ROOT, "pub r/d/b/c/a/o %.2f/%.2f/%.2f/%.2f/%.2f/%.2f", Float.valueOf(settings.opacity), Float.valueOf(settings.brightness), Float.valueOf(settings.speed), Float.valueOf(settings.delay), Float.valueOf(settings.blendTime), Float.valueOf(settings.duration)));
        lines.add(String.format(Locale.ROOT, "avatar %.2fms | draw %.2fms | prep %.2fms | attach %.2fms", Float.valueOf(settings.avatarMs), Float.valueOf(settings.drawMs), Float.valueOf(settings.prepMs), Float.valueOf(settings.attachMs)));
        lines.add(String.format(Locale.ROOT, "debug %.2fms | calls %d | budget %.2fms | outside %.2fms", Float.valueOf(settings.debugMs), settings.drawCalls, Float.valueOf(budgetMs), Float.valueOf(leftMs)));
        lines.add("hotspot: " + hotspot);

        // Box width follows the widest measured line, plus 3 px of padding on each side.
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, client.field_1772.method_1727(line));
        }
        int boxWidth = width + 6;
        int boxX = 4;
        int boxY = 4;
        guiGraphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + lines.size() * 10 + 6, -1341124592);
        guiGraphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + 1, -867187721);
        int color = DfPerfOverlay.colorForLoad(settings, renderMs, leftMs);
        for (int i = 0; i < lines.size(); ++i) {
            // Only the last line, the hotspot label, takes the load color; every other line uses
            // the fixed value -1.
            int lineColor = i == lines.size() - 1 ? color : -1;
            guiGraphics.method_51433(client.field_1772, lines.get(i), boxX + 3, boxY + 3 + i * 10, lineColor, false);
        }
    }

    /**
     * Replaces blank debug metadata with a stable placeholder.
     */
    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * Measures the remaining per-frame budget after the most expensive stage.
     */
    private static float computeOutsideBudget(RenderSettings settings, float renderMs, float budgetMs) {
        // A budget of 0 or less yields 0 rather than a negative remainder.
        if (budgetMs <= 0.0f) {
            return 0.0f;
        }
        float constrainedStages = Math.max(Math.max(settings.avatarMs, settings.workerMs), Math.max(Math.max(settings.publishMs, renderMs), Math.max(settings.graphExecMs, settings.renderTickMs)));
        return Math.max(0.0f, budgetMs - constrainedStages);
    }

    /**
     * Classifies the likely hotspot from the highest-cost measured stage.
     */
    private static String classifyHotspot(RenderSettings settings, float renderMs, float leftMs) {
        // Checks run in priority order, so an earlier match hides later causes even when their
        // stage costs more.
        if (!settings.visible) {
            return "pipeline off";
        }
        // Drops win once they reach a quarter of publishes: 3 dropped with 10 published gives 12
        // >= 10, while 2 dropped gives 8 and falls through. max(1, ...) makes any drop count when
        // nothing was published.
        if (settings.dropped > 0 && settings.dropped << 2 >= Math.max(1, settings.published)) {
            return "async drops";
        }
        // Blames time outside the measured stages when at least 3 ms of budget is left and that
        // leftover exceeds both avatar and worker time.
        if (leftMs >= 3.0f && leftMs > settings.avatarMs && leftMs > settings.workerMs) {
            return "outside DF/avatar";
        }
        // Copy and upload are weighed as one combined CPU cost, unlike the budget figure, which
        // leaves them out.
        float cpuPipe = settings.copyMs + settings.uploadMs;
        float maxCost = Math.max(Math.max(Math.max(Math.max(settings.workerMs, settings.publishMs), renderMs), settings.avatarMs), Math.max(cpuPipe, Math.max(settings.renderTickMs, settings.graphExecMs)));
        if (maxCost < 0.75f) {
            return "none obvious";
        }
        // maxCost is always one of the compared values, so exact float equality works. Because the
        // checks are ordered, a tie goes to the earlier stage (avatar, then worker, publish, gpu,
        // copy/upload, graph), and render tick is the fallback.
        if (maxCost == settings.avatarMs) {
            // Within avatar time, draw wins when it is at least prep plus attach and at least
            // debug. After that prep is weighed against attach, then attach against debug, and
            // debug is what remains.
            if (settings.drawMs >= Math.max(settings.prepMs + settings.attachMs, settings.debugMs)) {
                return "avatar draw";
            }
            if (settings.prepMs >= settings.attachMs) {
                return "attachment prep";
            }
            if (settings.attachMs > settings.debugMs) {
                return "attachment render";
            }
            return "debug overlay";
        }
        if (maxCost == settings.workerMs) {
            return "worker frame";
        }
        if (maxCost == settings.publishMs) {
            return "publish/clone";
        }
        if (maxCost == renderMs) {
            return "gpu compute";
        }
        if (maxCost == cpuPipe) {
            return "cpu copy/upload";
        }
        if (maxCost == settings.graphExecMs) {
            return "graph execute";
        }
        return "render-thread tick";
    }

    /**
     * Maps the current hotspot to an overlay color.
     */
    private static int colorForLoad(RenderSettings settings, float renderMs, float leftMs) {
        // Follows the same priorities as classifyHotspot, except that the leftover-budget check
        // comes before the drop check. The color and the label can therefore point at different
        // causes.
        if (!settings.visible) {
            return -4473925;
        }
        if (leftMs >= 3.0f && leftMs > settings.avatarMs && leftMs > settings.workerMs) {
            // A leftover of 8 ms or more gets the stronger color; 3 ms up to 8 ms gets the middle
            // one.
            return leftMs >= 8.0f ? -34953 : -13210;
        }
        float maxCost = Math.max(Math.max(Math.max(Math.max(settings.workerMs, settings.publishMs), renderMs), settings.avatarMs), Math.max(settings.copyMs + settings.uploadMs, Math.max(settings.renderTickMs, settings.graphExecMs)));
        if (settings.dropped > 0 && settings.dropped << 2 >= Math.max(1, settings.published)) {
            return -34953;
        }
        // Load tiers by the slowest stage: 8 ms and up, 4 ms and up, 1.5 ms and up, then anything
        // below 1.5 ms.
        if (maxCost >= 8.0f) {
            return -34953;
        }
        if (maxCost >= 4.0f) {
            return -13210;
        }
        if (maxCost >= 1.5f) {
            return -103;
        }
        return -6684775;
    }
}
