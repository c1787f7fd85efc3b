/*
 * Shows a browser screen for model files, with a search field, a scrolling list, a path field with
 * a Load button and a Done button. On init it scans the game directory on a background thread,
 * copies the results into the list and filters them on the client executor with whatever search
 * text is typed by then. Each change to the search text rebuilds the list rows. Load takes the
 * selected row's path before the typed path, hands it to ModelRenderer2 and returns to the parent
 * screen.
 */
package jaltalix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11908;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_5244;

import org.jspecify.annotations.Nullable;

/**
 * Browser screen listing discovered packs, with a search box, a path field and a Load button.
 */
public final class ShaderPackScreen extends class_437 {

    /**
     * Screen reopened on close or after a successful load.
     */
    private final class_437 parentScreen;
    private PackList packList;
    private class_342 searchBox;
    private class_342 pathBox;

    public ShaderPackScreen(class_437 parent) {
        super(class_2561.method_43471("csm.browser.title"));
        this.parentScreen = parent;
    }

    @Override
    protected final void method_25426() {
        int centerX = this.field_22789 / 2;
        int y = 28;

        // Search box
        this.searchBox = new class_342(this.field_22793, centerX - 120, y, 240, 18, class_2561.method_43470("Search"));
        // Search text is capped at 256 characters; the path field below allows 512.
        this.searchBox.method_1880(256);
        this.searchBox.method_47404(class_2561.method_43471("csm.browser.search_hint").method_27692(class_124.field_1080));
        // Responder runs on every text change, so each keystroke clears and rebuilds the visible
        // rows.
        this.searchBox.method_1863(this::filterPacks);
        this.method_37063(this.searchBox);

        // Pack list
        int listTop = 50;
        // The list gets screen height minus 112 pixels (50 above, 62 below); on a 240-pixel screen
        // that leaves 128.
        int listBottom = this.field_22790 - 62;
        this.packList = new PackList(this.field_22787, this.field_22789, listBottom - listTop);
        this.method_37063(this.packList);

        // Path box
        int bY = this.field_22790 - 52;
        // Width 190 spans centerX-120 to centerX+70, leaving room for the Load button at
        // centerX+75..+120, which lines up with the search box's right edge.
        this.pathBox = new class_342(this.field_22793, centerX - 120, bY, 190, 18, class_2561.method_43470("Path"));
        this.pathBox.method_1880(512);
        this.pathBox.method_47404(class_2561.method_43471("csm.browser.path_hint").method_27692(class_124.field_1080));
        // Prefilled with the current model path so Load with no selection reloads or edits it.
        this.pathBox.method_1852(ModelRenderer2.instance.getModelPath());
        this.method_37063(this.pathBox);

        // Load button next to the path box
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.browser.load"), this::onLoadClicked)
                .method_46434(centerX + 75, bY - 1, 45, 20)
                .method_46431());

        // Bottom: Done button (class_5244.field_24339)
        this.method_37063(class_4185.method_46430(class_5244.field_24339, button -> this.method_25419())
                .method_46434(centerX - 50, this.field_22790 - 28, 100, 20)
                .method_46431());

        // Scan for packs off the client thread, then fill the list on the client thread
        final Path bp = ModelRenderer2.instance.getGameDir();
        // The callback reads the packList field only when it runs, so if init has run again since,
        // the newer list is filled; a null list skips the update.
        CompletableFuture.supplyAsync(() -> PmxModelScanner.scan(bp))
            .thenAcceptAsync(discovered -> {
                if (this.packList != null) {
                    this.packList.entries = new ArrayList<>(discovered);
                    this.packList.filterPacks(this.searchBox.method_1882());
                }
            }, this.field_22787);
    }

    @Override
    public final void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        BackgroundRenderer.drawBackground(ctx, this.field_22789, this.field_22790, false);
    }

    @Override
    public final boolean method_25404(class_11908 keyInput) {
        // U key cycles background when no text field is focused
        if (keyInput.comp_4795() == 85 && !(this.method_25399() instanceof class_342)) {
            BackgroundRenderer.cycleBackground();
            return true;
        }
        return super.method_25404(keyInput);
    }

    @Override
    public final void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        // Title is drawn centered at y=10 in opaque white (-1 sets every ARGB bit).
        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, -1);
    }

    @Override
    public final void method_25419() {
        this.field_22787.method_1507(this.parentScreen);
    }

    private void filterPacks(String query) {
        if (this.packList != null) {
            this.packList.filterPacks(query);
        }
    }

    private void onLoadClicked(class_4185 button) {
        String path;
        // A selected row wins over the path field; a blank or whitespace-only typed path does
        // nothing and the screen stays open.
        if (this.packList.method_25334() != null) {
            path = this.packList.method_25334().entry.path.toString();
        } else {
            path = this.pathBox.method_1882().trim();
        }
        if (!path.isEmpty()) {
            ModelRenderer2.instance.setFilePath(path);
            this.field_22787.method_1507(this.parentScreen);
        }
    }

    // ==================== Pack List ====================

    static final class PackList extends class_4280<PackList.PackEntry> {

        /**
         * Full unfiltered scan result; rows are always rebuilt from this list, never from the
         * visible children.
         */
        List<PmxModelScanner.ModelFile> entries = new ArrayList<>();

        public PackList(class_310 client, int width, int height) {
            // Top 50 matches listTop in the screen's init.
            super(client, width, height, 50, 24);
        }

        @Override
        public final int method_25322() {
            // Rows are at most 350 wide and keep 20 pixels per side on narrow screens: width 300
            // gives 260.
            return Math.min(350, this.field_22758 - 40);
        }

        private void setEntries(List<PmxModelScanner.ModelFile> discovered) {
            this.entries = new ArrayList<>(discovered);
        }

        public final void filterPacks(String query) {
            // Clearing first means rows keep scan order and old selection is dropped on each
            // filter.
            this.method_25339();
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            String currentPath = ModelRenderer2.instance.getModelPath();
            for (PmxModelScanner.ModelFile info : this.entries) {
                // Case-insensitive substring match on name or relative path: query "Miku" matches
                // a name "MIKU_v2" or a path containing "miku"; an empty query keeps every file.
                if (lowerQuery.isEmpty()
                    || info.name.toLowerCase(Locale.ROOT).contains(lowerQuery)
                    || info.relativePath.toString().toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                    // Active means the file's full path string equals the renderer's current model
                    // path exactly.
                    boolean isActive = info.path.toString().equals(currentPath);
                    this.method_25321(new PackEntry(info, isActive));
                }
            }
        }

        public final @Nullable class_364 method_25399() {
            return super.method_25336();
        }

        static final class PackEntry extends class_4280.class_4281<PackEntry> {

            final PmxModelScanner.ModelFile entry;
            /**
             * Marks the currently loaded model, not the list selection.
             */
            private boolean selected;

            PackEntry(PmxModelScanner.ModelFile entry, boolean selected) {
                this.entry = entry;
                this.selected = selected;
            }

            @Override
            public final void method_25343(class_332 ctx, int mouseX, int mouseY, boolean hovered, float delta) {
                class_310 mc = class_310.method_1551();

                int x2 = this.method_46426();
                int y2 = this.method_46427();

                // Label
                String label = this.entry.name;
                if (this.selected) {
                    label = "> " + label;
                }
                // Active rows get a "> " prefix and green; others are white.
                int labelColor = this.selected ? 0xFF55FF55 : -1;
                ctx.method_25303(mc.field_1772, label, x2 + 4, y2 + 2, labelColor);

                // File size / detail row
                String detail = this.entry.relativePath.toString() + "  (" + formatSize(this.entry.sizeBytes) + ")";
                // Second line in grey (0xFF888888), 11 pixels below the label.
                ctx.method_25303(mc.field_1772, detail, x2 + 4, y2 + 13, -7829368);
            }

            @Override
            public final class_2561 method_37006() {
                // Narration reads only the name, not the detail line.
                return class_2561.method_43470(this.entry.name);
            }

            /**
             * 1023 gives "1023 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB"; String.format
             * uses the default locale, so the decimal separator can be a comma.
             */
            private static String formatSize(long bytes) {
                if (bytes < 1024) return bytes + " B";
                if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
                return String.format("%.1f MB", bytes / (1024.0 * 1024));
            }
        }
    }
}
