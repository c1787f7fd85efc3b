/*
 * Runs a model-picking screen that scans a model library in the background and keeps four renderer
 * slots (previous, current, next and ground) filled from the library's current index. It draws a
 * rotatable preview, neighbour previews, tab buttons with icons, certification badges and a stats
 * panel. The arrow buttons shift the index and move slot contents between slots, then load only
 * the one slot that became empty. Dragging in the preview panel rotates a shared quaternion.
 * Applying a model goes through openModelPath, which can first show a comment dialog; while that
 * dialog is open the input handlers consume events and the other widgets are switched off. The
 * library is static, so it is scanned only while it is null, and unloadModel clears it.
 */
package jaltalix;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1074;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/**
 * Main screen: PMX model preview with drag rotation and carousel navigation.
 * Preview slots: -1 = previous, 0 = current, 1 = next, 99 = ground.
 */
public final class MainScreen extends class_437 {
    /**
     * Shared by every instance of the screen. It stays null until a background scan finishes, and
     * unloadModel sets it back to null so that the next setup scans again.
     */
    private static ModelLibrary library;
    /**
     * Orientation used for the main preview, the placeholder and the overlay. Dragging changes it
     * in place, and every model change replaces it with a new identity quaternion.
     */
    private Quaternion rotation = Quaternion.getIdentity();
    /**
     * Set only when a primary-button press starts inside the preview panel and no widget took the
     * press. Cleared on any primary-button release, wherever the pointer is.
     */
    private boolean dragging = false;

    /**
     * Slot ids passed to ModelRenderer2: -1, 0 and 1 form the carousel around the library index,
     * and the ground model uses 99.
     */
    private static final int SLOT_PREV = -1;
    private static final int SLOT_CURRENT = 0;
    private static final int SLOT_NEXT = 1;
    private static final int SLOT_GROUND = 99;
    /**
     * Passed to renderNeighbor so that the neighbour previews ignore the drag rotation.
     */
    private static final Quaternion identityRotation = Quaternion.getIdentity();
    /**
     * Built in the static block from the identity times a -20 rotation about the Y axis (0, 1, 0).
     * It is used for both the ground model and the ground surface.
     */
    private static final Quaternion tiltRotation;
    /**
     * Given as the first offset argument when the ground slot is rendered. The main and neighbour
     * models pass 0 in that position.
     */
    private static final float groundOffset = -5.0f;
    private static final int ARROW_BUTTON_SIZE = 40;
    /**
     * Static and not final, so any change applies to every instance; both speeds are passed to
     * renderStage on every preview draw.
     */
    private static float orbitSpeed = 10.0f;
    private static float panSpeed = 8.0f;
    /**
     * Library index that was last loaded or applied, with -1 meaning none yet.
     * hasPendingModelChange compares it with library.index to detect carousel moves that have not
     * been applied.
     */
    private int loadedIndex = -1;
    /**
     * Ensures that motion files are looked up once per current model. drawPreview sets it, and
     * both arrow handlers clear it.
     */
    private boolean motionListLoaded = false;

    static {
        tiltRotation = Quaternion.getIdentity();
        tiltRotation.multiplyInPlace(Quaternion.fromAxisAngle(0, 1, 0, -20f));
    }

    public MainScreen() {
        super(class_2561.method_43470("JaltaLix"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Setup sequence: reset all four slots, get the library (scan or reuse), load icon and badge
     * textures, load the current and ground models, and then build the buttons. The dialog buttons
     * are laid out last, because layoutButtons needs both of them.
     */
    @Override
    protected void method_25426() {
        ModelRenderer2.instance.onSelect(SLOT_PREV);
        ModelRenderer2.instance.onSelect(SLOT_CURRENT);
        ModelRenderer2.instance.onSelect(SLOT_NEXT);
        ModelRenderer2.instance.onSelect(SLOT_GROUND);
        // On the first setup, or after unloadModel, the scan is started and this method carries on
        // without waiting. Because of that, resolveModelPath below still falls back to the
        // renderer's own model path.
        if (library == null) {
            java.nio.file.Path workspaceDir = ModelRenderer2.instance.getGameDir();
            java.nio.file.Path configDir = ModelRenderer2.instance.getConfigDir();
            java.nio.file.Path repositoryDir = ModelConfig.resolveModelRepoDir(
                workspaceDir,
                ModelRenderer2.instance.getSettings()
            );
            String fallbackPath = ModelRenderer2.instance.getModelPath();
            // The scan runs on the common pool. The result is handed over through thenAcceptAsync
            // with field_22787 as the executor, so the static library, loadedIndex and the
            // neighbour slot loads are all set on that executor and not on the pool thread.
            CompletableFuture.supplyAsync(() -> ModelLibrary.scan(configDir, repositoryDir, fallbackPath))
                .thenAcceptAsync((loadedLibrary) -> {
                    library = loadedLibrary;
                    loadedIndex = loadedLibrary.index;
                    applyNeighborSlots();
                }, this.field_22787);
        } else {
            // Only a fresh instance still holds -1, so reopening the screen with a cached library
            // adopts the library's index. An index already recorded by this instance is kept.
            if (loadedIndex < 0) {
                loadedIndex = library.index;
            }
            applyNeighborSlots();
        }
        // One entry per SLOT_NAMES name. An entry stays null when loadIcon finds no resource or
        // fails, and renderIcons skips null entries.
        this.iconIds = new class_2960[SLOT_NAMES.length];
        this.iconWidths = new int[SLOT_NAMES.length];
        this.iconHeights = new int[SLOT_NAMES.length];
        for (int i = 0; i < SLOT_NAMES.length; i++) {
            this.loadIcon(i, SLOT_NAMES[i]);
        }
        this.iconsLoaded = true;
        this.certIds = new class_2960[CERT_NAMES.length];
        this.certWidths = new int[CERT_NAMES.length];
        this.certHeights = new int[CERT_NAMES.length];
        for (int i = 0; i < CERT_NAMES.length; i++) {
            this.loadCert(i, CERT_NAMES[i]);
        }
        this.certsLoaded = true;
        // Null or empty paths are skipped, leaving the current slot as onSelect left it.
        String modelPath = resolveModelPath();
        if (modelPath != null && !modelPath.isEmpty()) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_CURRENT, modelPath);
        }
        // Called after the current model is requested and before the ground model is requested.
        ModelRenderer2.instance.sync();
        String groundPath = ModelRenderer2.instance.getGroundModelPath();
        if (groundPath != null) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_GROUND, groundPath);
        }

        // Main tab buttons along the bottom; the leading spaces leave room for the icon.
        int tx = (this.field_22789 - ((BUTTON_WIDTH + 4) * 5 - 4)) / 2;
        // With BUTTON_WIDTH 76 and a 4-pixel gap, five buttons span 5 × 80 − 4 = 396. On a
        // 480-wide screen the row therefore starts at tx = 42. The row sits BUTTON_ROW_OFFSET (30)
        // above the bottom edge.
        int ty = this.field_22790 - BUTTON_ROW_OFFSET;
        // Index i pairs each action with BUTTON_LABEL_KEYS[i], and renderIcons pairs iconIds[i]
        // (from SLOT_NAMES[i]) with tabButtons[i]. Reordering one of these arrays without the
        // others mismatches labels, icons and actions. The third action reloads the current model
        // and does not open a screen.
        class_4185.class_4241[] tabActions = {
            (btn) -> {
                this.field_22787.method_1507(new BenchmarkScreen(this));
            },
            (btn) -> {
                this.field_22787.method_1507(new AbstractConfigScreen(this, resolveModelPath()));
            },
            (btn) -> reloadModel(),
            (btn) -> {
                this.field_22787.method_1507(new GestureScreen(this));
            },
            (btn) -> {
                this.field_22787.method_1507(new SettingsScreen(this));
            }
        };
        this.tabButtons = new class_4185[5];
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            // The icon that renderIcons draws lands at button x+3, y+3 and is ICON_SIZE (14) wide.
            class_4185 btn = class_4185.method_46430(
                class_2561.method_43470("   " + class_1074.method_4662(BUTTON_LABEL_KEYS[idx], new Object[0])), tabActions[i]
            ).method_46434(tx, ty, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
            this.tabButtons[i] = btn;
            // addWidget also records the button in children, so updateButtons can switch it off
            // while the comment dialog is open.
            this.addWidget(btn);
            tx += BUTTON_WIDTH + 4;
        }

        // Left/right arrow buttons for model navigation
        int arrowY = this.field_22790 / 2 - ARROW_BUTTON_SIZE / 2;
        // arrowY centres the 40-pixel buttons vertically. The left button sits 10 pixels from the
        // left edge, and the right one sits at width − 50.
        this.addWidget(class_4185.method_46430(class_2561.method_43470("\u00ab"), this::onPrevPressed).method_46434(10, arrowY, ARROW_BUTTON_SIZE, ARROW_BUTTON_SIZE).method_46431());
        this.addWidget(class_4185.method_46430(class_2561.method_43470("\u00bb"), this::onNextPressed).method_46434(this.field_22789 - 10 - ARROW_BUTTON_SIZE, arrowY, ARROW_BUTTON_SIZE, ARROW_BUTTON_SIZE).method_46431());

        // Closes the dialog without recording the fingerprint, so the same comment appears again
        // the next time the model is opened. Position 0,0 is temporary, because layoutButtons
        // moves the button.
        this.rejectButton = class_4185.method_46430(class_2561.method_43470("\u62d2\u7edd / Reject"), (btn) -> closeComment()).method_46434(0, 0, 120, 20).method_46431();
        // The path and reload flag are copied before closeComment, because closeComment resets
        // both. Recording the fingerprint first lets openModelPath skip the dialog later for a
        // comment with the same fingerprint.
        this.agreeButton = class_4185.method_46430(class_2561.method_43470("\u540c\u610f / Agree"), (btn) -> {
            if (!this.commentOpen || this.pendingModelPath.isBlank()) {
                return;
            }
            String path = this.pendingModelPath;
            boolean reloadAfterAccept = this.pendingReload;
            CsmClientConfigCoordinator.acceptModelCommentFingerprint(this.comment.fingerprint());
            this.closeComment();
            this.applyModelPath(path, reloadAfterAccept);
        }).method_46434(0, 0, 120, 20).method_46431();
        // Both dialog buttons start hidden and inactive. They are registered with method_37063
        // directly and not with addWidget, so they stay out of children; updateButtons sets them
        // separately to the opposite of the other widgets.
        this.rejectButton.field_22764 = false;
        this.rejectButton.field_22763 = false;
        this.agreeButton.field_22764 = false;
        this.agreeButton.field_22763 = false;
        this.method_37063(agreeButton);
        this.method_37063(rejectButton);
        this.layoutButtons();
        this.updateButtons();
    }

    /**
     * Registers a widget through method_37063 and also keeps it in children, which updateButtons
     * walks.
     */
    private <T extends class_339> T addWidget(T widget) {
        method_37063(widget);
        this.children.add(widget);
        return widget;
    }

    /**
     * Every widget in children gets field_22763 = !commentOpen, while the agree and reject buttons
     * get field_22764 and field_22763 equal to commentOpen. Only one group is active at a time.
     */
    private void updateButtons() {
        Iterator<?> iter = this.children.iterator();
        while (iter.hasNext()) {
            ((class_339)iter.next()).field_22763 = !this.commentOpen;
        }
        if (rejectButton != null) { rejectButton.field_22764 = commentOpen; rejectButton.field_22763 = commentOpen; }
        if (agreeButton != null) { agreeButton.field_22764 = commentOpen; agreeButton.field_22763 = commentOpen; }
    }

    /**
     * Returns early until both dialog buttons exist, because setup calls it only after creating
     * them.
     */
    private void layoutButtons() {
        if (this.agreeButton == null || this.rejectButton == null) return;
        int[] dialog = this.getDialogBounds();
        // Example with dialog bounds {20, 20, 440, 230} and two 120-wide buttons: buttonY = 220,
        // totalWidth = 250 and startX = 20 + 95 = 115, so reject starts at 245.
        int buttonY = dialog[1] + dialog[3] - 30;
        int totalWidth = this.agreeButton.method_25368() + 10 + this.rejectButton.method_25368();
        int startX = dialog[0] + (dialog[2] - totalWidth) / 2;
        this.agreeButton.method_48229(startX, buttonY);
        this.rejectButton.method_48229(startX + this.agreeButton.method_25368() + 10, buttonY);
    }

    private static void resetSlots() {
        ModelRenderer2.instance.onSelect(SLOT_PREV);
        ModelRenderer2.instance.onSelect(SLOT_CURRENT);
        ModelRenderer2.instance.onSelect(SLOT_NEXT);
        ModelRenderer2.instance.onSelect(SLOT_GROUND);
    }

    /**
     * Resets one slot by the same onSelect call that resetSlots applies to all four.
     */
    private static void resetSlot(int slot) {
        ModelRenderer2.instance.onSelect(slot);
    }

    /**
     * Repeats the icon loop from setup and sets iconsLoaded when done, whether or not each icon
     * loaded.
     */
    private void loadIcons() {
        iconIds = new class_2960[SLOT_NAMES.length];
        iconWidths = new int[SLOT_NAMES.length];
        iconHeights = new int[SLOT_NAMES.length];
        for (int i = 0; i < SLOT_NAMES.length; i++) {
            loadIcon(i, SLOT_NAMES[i]);
        }
        iconsLoaded = true;
    }

    /**
     * A missing resource returns early and leaves iconIds[index] null and its size at 0. Any
     * exception is logged in the same way. Either way, renderIcons skips that button.
     */
    private void loadIcon(int index, String name) {
        try {
            class_2960 resId = class_2960.method_60655("jaltalix", "gui/" + name + ".png");
            Optional<?> resource = this.field_22787.method_1478().method_14486(resId);
            if (resource.isEmpty()) return;
            class_1011 image = class_1011.method_4309(((class_3298) resource.get()).method_14482());
            iconWidths[index] = image.method_4307();
            iconHeights[index] = image.method_4323();
            // Turn brightness into alpha: dark pixels become opaque, light ones transparent
            for (int y = 0; y < image.method_4323(); y++) {
                for (int x = 0; x < image.method_4307(); x++) {
                    int pixel = image.method_61940(x, y);
                    int r = pixel >> 16 & 0xFF;
                    int g = pixel >> 8 & 0xFF;
                    int b = pixel & 0xFF;
                    // Example: channels 30, 30, 30 give lum 30 and alpha 225, while 255, 255, 255
                    // gives alpha 0. lum never exceeds 255, so the Math.max floor keeps alpha
                    // within 0 to 255.
                    int lum = (r + g + b) / 3;
                    int alpha = Math.max(0, 255 - lum);
                    // The three channel values are written back unchanged; only the top byte is
                    // replaced.
                    image.method_61941(x, y, (alpha << 24) | (r << 16) | (g << 8) | b);
                }
            }
            class_1043 nativeTex = new class_1043(() -> "csm_icon_" + name, image);
            // The texture id is separate from the resource id, and renderIcons draws from this
            // texture id.
            class_2960 texId = class_2960.method_60655("jaltalix", "gui_icon_" + name);
            this.field_22787.method_1531().method_4616(texId, nativeTex);
            iconIds[index] = texId;
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load icon: " + name + " - " + e.getMessage());
        }
    }

    private void loadCerts() {
        certIds = new class_2960[CERT_NAMES.length];
        certWidths = new int[CERT_NAMES.length];
        certHeights = new int[CERT_NAMES.length];
        for (int i = 0; i < CERT_NAMES.length; i++) {
            loadCert(i, CERT_NAMES[i]);
        }
        certsLoaded = true;
    }

    /**
     * Same flow as loadIcon, but the image is registered unchanged, with no brightness-to-alpha
     * pass.
     */
    private void loadCert(int index, String name) {
        try {
            class_2960 resId = class_2960.method_60655("jaltalix", "gui/certs/" + name + ".png");
            Optional<?> resource = this.field_22787.method_1478().method_14486(resId);
            if (resource.isEmpty()) return;
            class_1011 image = class_1011.method_4309(((class_3298) resource.get()).method_14482());
            certWidths[index] = image.method_4307();
            certHeights[index] = image.method_4323();
            class_1043 nativeTex = new class_1043(() -> "csm_cert_" + name, image);
            class_2960 texId = class_2960.method_60655("jaltalix", "gui_cert_" + name);
            this.field_22787.method_1531().method_4616(texId, nativeTex);
            certIds[index] = texId;
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load cert badge: " + name + " - " + e.getMessage());
        }
    }

    /**
     * Static and package-visible. The config tab action also uses it to pass the same path to
     * AbstractConfigScreen.
     */
    static String resolveModelPath() {
        // Model path at the library's current index
        if (library != null) {
            // The repository directory is rebuilt on every call, so a change to the settings
            // applies to the next lookup.
            ModelConfig settings = ModelRenderer2.instance.getSettings();
            java.nio.file.Path modelRepoDir = ModelConfig.resolveModelRepoDir(
                ModelRenderer2.instance.getGameDir(),
                settings
            );
            String path = library.resolveModelPath(modelRepoDir);
            if (path != null) return path;
        }
        // Fallback before the library is built
        return ModelRenderer2.instance.getModelPath();
    }

    /**
     * Delegates to resolveModelPath.
     */
    private static String findModelPath() {
        return resolveModelPath();
    }

    /**
     * Does the same scan and hand-off as the first branch of setup.
     */
    private void startAsyncLoad() {
        java.nio.file.Path workspaceRoot = ModelRenderer2.instance.getGameDir();
        java.nio.file.Path configDirectory = ModelRenderer2.instance.getConfigDir();
        java.nio.file.Path libraryRoot = ModelConfig.resolveModelRepoDir(
            workspaceRoot,
            ModelRenderer2.instance.getSettings()
        );
        String fallbackPath = ModelRenderer2.instance.getModelPath();
        CompletableFuture.supplyAsync(() -> ModelLibrary.scan(configDirectory, libraryRoot, fallbackPath))
            .thenAcceptAsync((loadedLibrary) -> {
                library = loadedLibrary;
                loadedIndex = loadedLibrary.index;
                applyNeighborSlots();
            }, this.field_22787);
    }

    private static void refreshModel() {
        applyNeighborSlots();
    }

    /**
     * Does nothing while the library is loading or holds at most one entry, which leaves the
     * previous and next slots as onSelect set them.
     */
    private static void applyNeighborSlots() {
        if (library == null || library.size() <= 1) return;
        ModelConfig settings = ModelRenderer2.instance.getSettings();
        java.nio.file.Path modelRepoDir = ModelConfig.resolveModelRepoDir(
            ModelRenderer2.instance.getGameDir(),
            settings
        );
        // -1 and 1 are offsets from library.index. A null result leaves that slot untouched.
        String prevPath = library.neighborPath(modelRepoDir, -1);
        String nextPath = library.neighborPath(modelRepoDir, 1);
        if (prevPath != null) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_PREV, prevPath);
        }
        if (nextPath != null) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_NEXT, nextPath);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (this.commentOpen) {
            super.method_25402(click, doubled);
            return true;
        }

        if (super.method_25402(click, doubled)) return true;

        if (this.isInPanel(click.comp_4798(), click.comp_4799()) && (click.method_74245() == 0)) {
            this.dragging = true;
            return true;
        }

        return false;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (this.commentOpen) {
            super.method_25406(click);
            return true;
        }
        if (click.method_74245() == 0) {
            this.dragging = false;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (this.commentOpen) {
            return true;
        }
        if (this.dragging && click.method_74245() == 0) {
            float yawDelta = (float)(-deltaX) * 0.6f;
            // Tiny deltas are skipped, so sub-pixel jitter does not add rotations to the
            // quaternion.
            if (Math.abs(yawDelta) > 0.001f) {
                rotation.preMultiplyInPlace(Quaternion.fromAxisAngle(0, 1, 0, yawDelta));
            }
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (this.commentOpen) {
            int maxOffset = Math.max(0, this.commentLines.size() - this.getVisibleLineCount());
            if (vertical > 0.0) {
                this.scrollOffset = Math.max(0, this.scrollOffset - 3);
            } else if (vertical < 0.0) {
                this.scrollOffset = Math.min(maxOffset, this.scrollOffset + 3);
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * The panel is a third of the screen wide, centred, and starts at y 50. On a 480×270 screen it
     * is {160, 50, 160, 205}, because 270 − 65 = 205.
     */
    private int[] getPanelBounds() {
        int panelH = this.field_22790 - 45 - 20;
        int centerX = this.field_22789 / 2;
        int panelW = this.field_22789 / 3;
        int panelX = centerX - panelW / 2;
        return new int[]{panelX, 50, panelW, panelH};
    }

    /**
     * On 480×270: top 67, bottom 202, h 135, w 80 and left 40, giving {40, 97, 80, 135}. The +30
     * shifts the box down, and renderModelLabel subtracts 30 again for the label.
     */
    private int[] getLeftArrowBounds() {
        int top = this.field_22790 / 4;
        int bottom = 3 * this.field_22790 / 4;
        int h = bottom - top;
        int w = this.field_22789 / 6;
        int left = this.field_22789 / 12;
        return new int[]{left, top + 30, w, h};
    }

    /**
     * Mirror of the left box. On 480×270, right = 440, giving {360, 97, 80, 135}.
     */
    private int[] getRightArrowBounds() {
        int top = this.field_22790 / 4;
        int bottom = 3 * this.field_22790 / 4;
        int h = bottom - top;
        int w = this.field_22789 / 6;
        int right = this.field_22789 - this.field_22789 / 12;
        return new int[]{right - w, top + 30, w, h};
    }

    /**
     * All four edges are inclusive, so a press on the panel border can start a drag.
     */
    private boolean isInPanel(double mx, double my) {
        int[] b = this.getPanelBounds();
        return mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3];
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        BackgroundRenderer.drawBackground(context, this.field_22789, this.field_22790, true);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (this.commentOpen) {
            if (input.method_74231()) {
                this.closeComment();
                return true;
            }
            if (input.comp_4795() == GLFW.GLFW_KEY_UP) {
                this.scrollOffset = Math.max(0, this.scrollOffset - 1);
                return true;
            }
            if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) {
                int maxOffset = Math.max(0, this.commentLines.size() - this.getVisibleLineCount());
                this.scrollOffset = Math.min(maxOffset, this.scrollOffset + 1);
                return true;
            }
            if (input.comp_4795() == GLFW.GLFW_KEY_PAGE_UP) {
                this.scrollOffset = Math.max(0, this.scrollOffset - this.getVisibleLineCount());
                return true;
            }
            if (input.comp_4795() == GLFW.GLFW_KEY_PAGE_DOWN) {
                int maxOffset = Math.max(0, this.commentLines.size() - this.getVisibleLineCount());
                this.scrollOffset = Math.min(maxOffset, this.scrollOffset + this.getVisibleLineCount());
                return true;
            }
            return true;
        }
        // U cycles the background only when no dialog is open; other keys fall through to super.
        if (input.comp_4795() == GLFW.GLFW_KEY_U) {
            BackgroundRenderer.cycleBackground();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(context, mouseX, mouseY, deltaTicks);

        // Render custom GUI icons for main tab buttons
        this.renderIcons(context);

        // Model name and neighbour labels
        this.renderModelLabel(context);

        // Certification badges at the left edge of the preview panel
        this.renderCertBadges(context);

        this.renderStats(context);

        // Recomputed on every frame, so a resized window follows. On a 480×270 screen: pvW 360,
        // pvH 72, pvX 60 and pvY 270 − 5 − 72 = 193.
        int pvW = (int)(this.field_22789 * 0.75);
        int pvH = pvW / 5;
        int pvX = (this.field_22789 - pvW) / 2;
        int pvY = this.field_22790 - 5 - pvH;
        ModelRenderer2.instance.setViewport(pvX, pvY, pvW, pvH);

        // The 3D preview is not queued at all while the dialog is open.
        if (!this.commentOpen) {
            ModelRenderer2.instance.addPending(this::drawPreview);
        }

        // Comment dialog overlay (rendered on top of everything)
        if (this.commentOpen) {
            this.renderCommentDialog(context);
            this.rejectButton.method_25394(context, mouseX, mouseY, deltaTicks);
            this.agreeButton.method_25394(context, mouseX, mouseY, deltaTicks);
        }
    }

    /**
     * Does nothing until setup has built the icons and the tab buttons. tabButtons and iconIds
     * both have five entries, so index i is valid for both.
     */
    private void renderIcons(class_332 context) {
        if (!iconsLoaded || tabButtons == null) return;
        for (int i = 0; i < tabButtons.length; i++) {
            if (iconIds[i] == null) continue;
            class_4185 btn = tabButtons[i];
            int ix = btn.method_46426() + 3;
            int iy = btn.method_46427() + 3;
            try {
                // Draws the full source texture scaled into a 14×14 square. Render failures are
                // swallowed, so one bad icon does not stop the others.
                context.method_25302(class_10799.field_56883, iconIds[i], ix, iy, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, iconWidths[i], iconHeights[i], iconWidths[i], iconHeights[i]);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Three states: scanning (library null), empty library, or the current entry's name plus
     * neighbour names when there is more than one entry.
     */
    private void renderModelLabel(class_332 context) {
        if (library == null) {
            // Loading state
            context.method_25300(this.field_22793, class_1074.method_4662("csm.main.scanning", new Object[0]), this.field_22789 / 2, this.field_22790 / 2, -7829368);
        } else if (library.size() == 0) {
            // No models found — centered in the panel
            int[] pn = this.getPanelBounds();
            // 9 / 2 is integer 4, which centres one text line of height 9 on the panel's middle.
            this.drawOutlinedText(context, class_1074.method_4662("csm.main.no_model", new Object[0]), this.field_22789 / 2, pn[1] + pn[3] / 2 - 9 / 2);
        } else {
            ModelLibrary.ModelEntry current = library.current();
            if (current != null) {
                // Index is zero-based, so with index 2 of 7 entries the label reads "name  (3/7)".
                String label = current.label + "  (" + (library.index + 1) + "/" + library.size() + ")";
                context.method_25300(this.field_22793, label, this.field_22789 / 2, this.field_22790 - 42, -1);
            }
            // Neighbour model labels
            if (library.size() > 1) {
                int[] leftBounds = this.getLeftArrowBounds();
                int[] rightBounds = this.getRightArrowBounds();
                ModelLibrary.ModelEntry prev = library.entry(-1);
                ModelLibrary.ModelEntry next = library.entry(1);
                if (prev != null) {
                    // Label y is box y + h + 6 − 30, which cancels the box's +30. On 480×270 this
                    // gives 97 + 135 − 24 = 208.
                    context.method_25300(this.field_22793, prev.label, leftBounds[0] + leftBounds[2] / 2, leftBounds[1] + leftBounds[3] + 6 - 30, -5592406);
                }
                if (next != null) {
                    context.method_25300(this.field_22793, next.label, rightBounds[0] + rightBounds[2] / 2, rightBounds[1] + rightBounds[3] + 6 - 30, -5592406);
                }
            }
        }
    }

    /**
     * Four copies offset by one pixel in each direction, then the centred copy drawn on top,
     * produce an outline. Text is centred by subtracting half its measured width.
     */
    private void drawOutlinedText(class_332 context, String text, int centerX, int textY) {
        int tx = centerX - this.field_22793.method_1727(text) / 2;
        context.method_25303(this.field_22793, text, tx - 1, textY, -16777216);
        context.method_25303(this.field_22793, text, tx + 1, textY, -16777216);
        context.method_25303(this.field_22793, text, tx, textY - 1, -16777216);
        context.method_25303(this.field_22793, text, tx, textY + 1, -16777216);
        context.method_25303(this.field_22793, text, tx, textY, -1);
    }

    private void renderCertBadges(class_332 context) {
        // Needs loaded textures and a non-empty library. A zero bit mask draws nothing.
        if (!certsLoaded || library == null || library.size() == 0) return;
        int idx = ModelRenderer2.instance.getCertBits(SLOT_CURRENT);
        if (idx == 0) return;

        int[] pn = this.getPanelBounds();
        int bx = pn[0] + 4;
        int y = this.field_22790 - 42;

        // Goes from the last name to the first, and each set bit moves y up by 12 first. Example:
        // mask 5 (bits 1 and 4) draws "fps" at h − 54 and then "hsk" above it at h − 66.
        for (int i = CERT_NAMES.length - 1; i >= 0; i--) {
            if ((idx & CERT_BITS[i]) != 0 && certIds[i] != null) {
                // Keeps the aspect ratio at a fixed height of 12: a 48×16 image gives ratio 3 and
                // a draw width of 36. The zero-size arrays cannot reach here, because certIds[i]
                // stays null whenever the size was not set.
                float ratio = (float)certWidths[i] / (float)certHeights[i];
                int drawW = Math.round(CERT_ICON_HEIGHT * ratio);
                y -= CERT_ICON_HEIGHT;
                try {
                    context.method_25302(
                        class_10799.field_56883,
                        certIds[i],
                        bx,
                        y,
                        0.0f,
                        0.0f,
                        drawW,
                        CERT_ICON_HEIGHT,
                        certWidths[i],
                        certHeights[i],
                        certWidths[i],
                        certHeights[i]
                    );
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Builds five lines from a renderer stats sample, measures the widest one, and draws the lines
     * over a dark box at the top-left.
     */
    private void renderStats(class_332 context) {
        RenderSettings state = ModelRenderer2.instance.sampleStats();
        String line1 = "CSM v1.0 | " + state.pipelinePath + " | " + state.fps + " FPS";
        String line2;
        line2 = state.visible ? ("Pipeline " + state.modelName) : "Pipeline OFF";
        if (
            state.visible
            && ((state.texturePath != null
                && !state.texturePath.isBlank()
                && !state.texturePath.equals(state.modelName)))
        ) {
            line2 = line2 + " (cfg " + state.texturePath + ")";
        }
        if (state.visible && state.modelPath != null && !state.modelPath.isBlank()) {
            line2 = line2 + " | " + state.modelPath;
        }
        // Locale.ROOT keeps the decimal separator fixed whatever the default locale is. Example:
        // 16.67 prints as "dt: 16.7ms".
        line2 = String.format(Locale.ROOT, "dt: %.1fms | %s", state.frameMs, line2);
        if (state.visible && (state.workerMs > 0 || state.gpuUs > 0)) {
            line2 = line2 + String.format(Locale.ROOT, " | worker %.2fms%s", state.workerMs,
                state.gpuUs > 0 ? String.format(Locale.ROOT, " | gpu %.1fus", state.gpuUs) : "");
        }

        String line3;
        if (!state.label.isEmpty()) {
            String shortName = state.label;
            if (shortName.endsWith(".pmx")) {
                shortName = shortName.substring(0, shortName.length() - 4);
            }
            // Integer division truncates the triangle count: 12,345 shows as "12k". A trailing
            // ".pmx" is stripped only when the label ends with it exactly.
            line3 = shortName + " (" + state.triangleCount / 1000 + "k\u25b3 " + state.boneCount + "B " + state.materialCount + "M)";
        } else {
            line3 = "Model: None";
        }
        String bodyState = state.bodyState.isEmpty() ? "-" : state.bodyState;
        String upperBodyMode = state.upperBodyMode.isEmpty() ? "-" : state.upperBodyMode;
        String dualState = state.dualMode ? "on" : "off";
        String rightAction = state.rightAction.isEmpty() ? "-" : state.rightAction;
        String leftAction = state.leftAction.isEmpty() ? "-" : state.leftAction;
        String line4 = "body:" + bodyState + " | upper:" + upperBodyMode + " | dual:" + dualState;
        String line5 = "action R:" + rightAction + " L:" + leftAction;
        String[] lines = {line1, line2, line3, line4, line5};

        // Height is 5 × 10 + 6 = 56, and width is the widest line plus 6. The text starts 3 pixels
        // inside the box at x 7.
        int maxW = 0;
        for (String line : lines) {
            maxW = Math.max(maxW, this.field_22793.method_1727(line));
        }
        int panelW = maxW + 6;
        int lineH = 10;
        int panelH = lines.length * lineH + 6;
        context.method_25294(4, 4, 4 + panelW, 4 + panelH, -2013265920);
        int y = 7;
        int[] lineColors = {-3355444, -5592406, -5592406, -7820630, -7820630};
        for (int i = 0; i < lines.length; i++) {
            context.method_25303(this.field_22793, lines[i], 7, y, lineColors[i]);
            y += lineH;
        }
    }

    /**
     * Returns when showHints is false. Otherwise it draws two panels centred at a quarter and
     * three quarters of the screen width, both at mid-height.
     */
    private void renderShortcuts(class_332 context) {
        if (!showHints) return;
        int centerY = this.field_22790 / 2;
        String gizmoKeys = class_1074.method_4662("csm.equip.gizmo.move", new Object[0]) + " / "
            + class_1074.method_4662("csm.equip.gizmo.rotate", new Object[0]) + " / "
            + class_1074.method_4662("csm.equip.gizmo.scale", new Object[0]);

        String[] viewLines = {
            "B - " + class_1074.method_4662("csm.equip.bones", new Object[0]),
            "G / R / S - " + gizmoKeys,
            class_1074.method_4662("csm.camera.hint.orbit", new Object[0]),
            class_1074.method_4662("csm.camera.hint.zoom", new Object[0])
        };

        String[] editLines = {
            "Ctrl+C - " + class_1074.method_4662("csm.equip.copy", new Object[0]),
            "Ctrl+V - " + class_1074.method_4662("csm.equip.paste", new Object[0]),
            "M - " + class_1074.method_4662("csm.equip.mirror", new Object[0]),
            "Ctrl+Z / Ctrl+Y - " + class_1074.method_4662("csm.main.shortcuts.undo_redo", new Object[0])
        };

        int leftX = this.field_22789 / 4;
        int rightX = this.field_22789 * 3 / 4;

        this.renderShortcutPanel(context, leftX, centerY,
            class_1074.method_4662("csm.main.shortcuts.view_title", new Object[0]), viewLines, -7820545);
        this.renderShortcutPanel(context, rightX, centerY,
            class_1074.method_4662("csm.main.shortcuts.edit_title", new Object[0]), editLines, -7798904);
    }

    /**
     * Sizes the panel to its widest string plus 12. With four lines the height is 12 + 10 + 40 =
     * 62, and the panel is centred on the given point.
     */
    private void renderShortcutPanel(class_332 context, int panelCenterX, int panelCenterY, String title, String[] lines, int titleColor) {
        int maxWidth = this.field_22793.method_1727(title);
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, this.field_22793.method_1727(line));
        }
        int panelW = maxWidth + 12;
        int lineH = 10;
        int panelH = 12 + lineH + lineH * lines.length;
        int panelX = panelCenterX - panelW / 2;
        int panelY = panelCenterY - panelH / 2;

        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, -2013265920);

        int y = panelY + 6;
        context.method_25300(this.field_22793, title, panelCenterX, y, titleColor);
        y += lineH;
        for (String line : lines) {
            context.method_25303(this.field_22793, line, panelX + 6, y, -3092272);
            y += lineH;
        }
    }

    /**
     * Right-aligned 6 pixels from the right edge, on the same row (height − 42) as the model
     * label.
     */
    private void renderToggleHint(class_332 context) {
        String hint = class_1074.method_4662("csm.main.shortcuts.toggle_hint", new Object[0]);
        int hintW = this.field_22793.method_1727(hint);
        context.method_25303(this.field_22793, hint, this.field_22789 - hintW - 6, this.field_22790 - 42, -8947849);
    }

    /**
     * Does the same viewport arithmetic as the main draw method.
     */
    private void updateViewport() {
        int pvW = (int)(this.field_22789 * 0.75);
        int pvH = pvW / 5;
        int pvX = (this.field_22789 - pvW) / 2;
        int pvY = this.field_22790 - 5 - pvH;
        ModelRenderer2.instance.setViewport(pvX, pvY, pvW, pvH);
    }

    /**
     * Runs whenever the renderer drains its pending queue, not inside the draw method. The order
     * is stage, ground model and surface, current model or placeholder, overlay, and then the
     * neighbours when there is more than one entry.
     */
    private void drawPreview() {
        int[] pn = this.getPanelBounds();
        // The stage area is wider than the panel by 40 on each side
        int stageY = pn[1] - 40;
        // For the panel {160, 50, 160, 205} the stage is {120, 10, 240, 205}; the height is not
        // enlarged.
        int stageX = pn[0] - 40;
        int stageW = pn[2] + 80;
        ModelRenderer2.instance.renderStage(stageX, stageY, stageW, pn[3], this.rotation, orbitSpeed, panSpeed);
        if (ModelRenderer2.instance.hasModel(SLOT_GROUND)) {
            ModelRenderer2.instance.renderModel(SLOT_GROUND, stageX, stageY, stageW, pn[3], tiltRotation, groundOffset, 0.0f);
            ModelRenderer2.instance.renderGround(stageX, stageY, stageW, pn[3], tiltRotation);
        }
        if (ModelRenderer2.instance.hasModel(SLOT_CURRENT)) {
            // Motion files are requested on the first frame in which the current slot has a model.
            // The flag is set before the async call so later frames do not start it again.
            if (!this.motionListLoaded) {
                this.motionListLoaded = true;
                this.loadMotionsAsync();
            }
            ModelRenderer2.instance.renderModel(SLOT_CURRENT, pn[0], pn[1], pn[2], pn[3], this.rotation, 0.0f, 0.0f);
        } else {
            ModelRenderer2.instance.renderPlaceholder(pn[0], pn[1], pn[2], pn[3], this.rotation, 0.3f);
        }
        ModelRenderer2.instance.renderOverlay(pn[0], pn[1], pn[2], pn[3], this.rotation);
        if (library != null && library.size() > 1) {
            int[] leftBounds = this.getLeftArrowBounds();
            renderNeighbor(SLOT_PREV, leftBounds[0], leftBounds[1], leftBounds[2], leftBounds[3], identityRotation);
            int[] rightBounds = this.getRightArrowBounds();
            renderNeighbor(SLOT_NEXT, rightBounds[0], rightBounds[1], rightBounds[2], rightBounds[3], identityRotation);
        }
    }

    /**
     * Draws the slot's model if it has one, otherwise a placeholder with the same 0.3 argument the
     * main preview uses.
     */
    private static void renderNeighbor(int slot, int x, int y, int w, int h, Quaternion rot) {
        if (ModelRenderer2.instance.hasModel(slot)) {
            ModelRenderer2.instance.renderModel(slot, x, y, w, h, rot, 0.0f, 0.0f);
            return;
        }
        ModelRenderer2.instance.renderPlaceholder(x, y, w, h, rot, 0.3f);
    }

    /**
     * Wraps backwards: with 5 entries, index 0 becomes (0 − 1 + 5) % 5 = 4. The loaded models
     * shift right (current to next, previous to current), so only the new previous slot needs
     * loading.
     */
    private void onPrevPressed(class_4185 prevBtn) {
        if (library == null || library.size() == 0) return;
        ModelLibrary lib = library;
        if (!lib.entries.isEmpty()) {
            lib.index = (lib.index - 1 + lib.entries.size()) % lib.entries.size();
        }
        this.motionListLoaded = false;
        // Clear the current slot, then refresh the previous neighbour
        ModelRenderer2.instance.clearSlot(SLOT_CURRENT);
        // The order matters: the current slot is cleared, the direction is set, current moves to
        // next, and then previous moves to current. Swapping the two moves would overwrite the
        // current model before it is moved.
        ModelRenderer2.instance.setSlotDirection(1);
        ModelRenderer2.instance.moveSlot(SLOT_CURRENT, SLOT_NEXT);
        ModelRenderer2.instance.moveSlot(SLOT_PREV, SLOT_CURRENT);
        // The repository path here is the game directory resolved against modelRepoPath, not the
        // result of ModelConfig.resolveModelRepoDir.
        java.nio.file.Path modelRepoDir = ModelRenderer2.instance.getGameDir()
            .resolve(ModelRenderer2.instance.getSettings().modelRepoPath);
        String prevPath = library.neighborPath(modelRepoDir, -1);
        if (prevPath != null) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_PREV, prevPath);
        }
        // A new model always starts unrotated.
        this.rotation = Quaternion.getIdentity();
    }

    /**
     * Wraps forwards: with 5 entries, index 4 becomes 0. This mirrors onPrevPressed, shifting
     * models left and loading only the new next slot.
     */
    private void onNextPressed(class_4185 nextBtn) {
        if (library == null || library.size() == 0) return;
        ModelLibrary lib = library;
        if (!lib.entries.isEmpty()) {
            lib.index = (lib.index + 1) % lib.entries.size();
        }
        this.motionListLoaded = false;
        // Clear the current slot, then refresh the next neighbour
        ModelRenderer2.instance.clearSlot(SLOT_CURRENT);
        ModelRenderer2.instance.setSlotDirection(-1);
        ModelRenderer2.instance.moveSlot(SLOT_CURRENT, SLOT_PREV);
        ModelRenderer2.instance.moveSlot(SLOT_NEXT, SLOT_CURRENT);
        java.nio.file.Path modelRepoDir = ModelRenderer2.instance.getGameDir()
            .resolve(ModelRenderer2.instance.getSettings().modelRepoPath);
        String nextPath = library.neighborPath(modelRepoDir, 1);
        if (nextPath != null) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_NEXT, nextPath);
        }
        this.rotation = Quaternion.getIdentity();
    }

    /**
     * Loads the current slot and, with more than one entry, both neighbours, all from the library
     * index. It needs library to be non-null.
     */
    private void applyCurrentModel() {
        java.nio.file.Path modelRepoDir = ModelConfig.resolveModelRepoDir(
            ModelRenderer2.instance.getGameDir(),
            ModelRenderer2.instance.getSettings()
        );
        String path = library.resolveModelPath(modelRepoDir);
        if (path != null) {
            ModelRenderer2.instance.loadPlayerModel(SLOT_CURRENT, path);
        }
        if (library.size() > 1) {
            String prevPath = library.neighborPath(modelRepoDir, -1);
            String nextPath = library.neighborPath(modelRepoDir, 1);
            if (prevPath != null) {
                ModelRenderer2.instance.loadPlayerModel(SLOT_PREV, prevPath);
            }
            if (nextPath != null) {
                ModelRenderer2.instance.loadPlayerModel(SLOT_NEXT, nextPath);
            }
        }
        this.rotation = Quaternion.getIdentity();
    }

    /**
     * Returns without loading when there is no library. An empty library path falls back to the
     * renderer's model path, and the lookup runs on the common pool.
     */
    private void loadMotionsAsync() {
        if (library == null) return;
        java.nio.file.Path resolvedPath = ModelRenderer2.instance.getGameDir()
            .resolve(ModelRenderer2.instance.getSettings().modelRepoPath);
        String modelPath = library.resolveModelPath(resolvedPath);
        if (modelPath == null || modelPath.isEmpty()) {
            modelPath = ModelRenderer2.instance.getModelPath();
        }
        if (modelPath == null || modelPath.isEmpty()) return;
        final String path = modelPath;
        CompletableFuture<List<String>> future =
            CompletableFuture.supplyAsync(() -> findMotionFiles(path));
        // The result is applied on field_22787. An empty list is ignored, so the slot keeps any
        // earlier motion list.
        future.thenAcceptAsync((motionFiles) -> {
            if (!motionFiles.isEmpty()) {
                ModelRenderer2.instance.setMotionList(SLOT_CURRENT, motionFiles);
            }
        }, this.field_22787);
    }

    /**
     * Search order: a "motion" folder next to the model file, then the settings motion directory
     * if motionPath is set, then ModelConfig.resolveMotionDir whatever motionPath holds. Each
     * later step runs only while the list is still empty.
     */
    private static List<String> findMotionFiles(String modelPath) {
        List<String> motions = new ArrayList<String>();
        java.nio.file.Path modelFile = java.nio.file.Paths.get(modelPath).toAbsolutePath();
        java.nio.file.Path motionDir = modelFile.getParent().resolve("motion");
        if (Files.isDirectory(motionDir, new java.nio.file.LinkOption[0])) {
            collectMotionFiles(motionDir, motions);
        }
        if (motions.isEmpty()) {
            ModelConfig settings = ModelRenderer2.instance.getSettings();
            if (settings.motionPath != null && !settings.motionPath.isEmpty()) {
                java.nio.file.Path settingsDir = ModelConfig.resolveMotionDir(
                    ModelRenderer2.instance.getGameDir(), settings);
                if (Files.isDirectory(settingsDir, new java.nio.file.LinkOption[0])) {
                    collectMotionFiles(settingsDir, motions);
                }
            }
        }
        if (motions.isEmpty()) {
            java.nio.file.Path defaultDir = ModelConfig.resolveMotionDir(
                ModelRenderer2.instance.getGameDir(), ModelRenderer2.instance.getSettings());
            if (Files.isDirectory(defaultDir, new java.nio.file.LinkOption[0])) {
                collectMotionFiles(defaultDir, motions);
            }
        }
        return motions;
    }

    /**
     * Adds only .vmd files whose lower-case name contains "idle" or "stand". An IOException keeps
     * whatever was added before it and returns quietly.
     */
    private static void collectMotionFiles(java.nio.file.Path dir, List<String> out) {
        try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(dir, "*.vmd")) {
            for (java.nio.file.Path p : stream) {
                String name = p.getFileName().toString().toLowerCase();
                if (name.contains("idle") || name.contains("stand")) {
                    out.add(p.toAbsolutePath().toString());
                }
            }
        } catch (java.io.IOException ignored) {}
    }

    /**
     * Passes false, so the path is applied without unloading or closing the screen.
     */
    private void reloadModel() {
        this.loadCurrentModel(false);
    }

    /**
     * With reload true, an empty library or an unresolved path still unloads the renderer and
     * closes the screen. With reload false, those cases do nothing.
     */
    private void loadCurrentModel(boolean reload) {
        if (this.library == null || this.library.size() == 0) {
            if (reload) {
                this.unloadModel();
            }
            return;
        }
        java.nio.file.Path modelRepoDir = ModelConfig.resolveModelRepoDir(
            ModelRenderer2.instance.getGameDir(),
            ModelRenderer2.instance.getSettings()
        );
        String path = this.library.resolveModelPath(modelRepoDir);
        if (path == null) {
            if (reload) {
                this.unloadModel();
            }
            return;
        }
        this.openModelPath(path, reload);
    }

    /**
     * Applies the path directly when the model has no comment or its fingerprint was already
     * accepted. Otherwise it opens the dialog and defers applying until the user agrees.
     */
    private void openModelPath(String path, boolean reload) {
        ModelComment pendingComment = ModelComment.fromModelPath(path);
        if (!pendingComment.hasComment()) {
            this.applyModelPath(path, reload);
            return;
        }
        if (CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint(
            pendingComment.fingerprint()
        )) {
            this.applyModelPath(path, reload);
            return;
        }
        this.openComment(path, pendingComment, reload);
    }

    /**
     * Sets the renderer's file path and refreshes the library from the config directory. Recording
     * the new index makes hasPendingModelChange false; with reload true it then unloads and
     * closes.
     */
    private void applyModelPath(String path, boolean reload) {
        ModelRenderer2.instance.setFilePath(path);
        this.library.refresh(ModelRenderer2.instance.getConfigDir());
        this.loadedIndex = this.library.index;
        if (reload) {
            this.unloadModel();
        }
    }

    /**
     * A null path becomes "", and a null comment is replaced with one built from that path text.
     * The body is wrapped to the text box width minus 12 pixels, and the scroll position restarts
     * at the top.
     */
    private void openComment(String path, ModelComment commentData, boolean reload) {
        this.pendingModelPath = path != null ? path : "";
        this.comment = commentData != null ? commentData : ModelComment.fromText(this.pendingModelPath);
        this.pendingReload = reload;
        this.commentOpen = true;
        this.scrollOffset = 0;
        int[] pn = this.getCommentBounds();
        this.commentLines = this.field_22793.method_1728(
            class_2561.method_43470(normalizeNewlines(this.comment.body())),
            pn[2] - 12
        );
        this.layoutButtons();
        this.updateButtons();
    }

    /**
     * Same steps as the agree button's action, including copying the path and flag before
     * closeComment clears them.
     */
    private void acceptComment() {
        if (!this.commentOpen || this.pendingModelPath.isBlank()) {
            return;
        }
        String path = this.pendingModelPath;
        boolean reload = this.pendingReload;
        CsmClientConfigCoordinator.acceptModelCommentFingerprint(this.comment.fingerprint());
        this.closeComment();
        this.applyModelPath(path, reload);
    }

    private void dismissComment() {
        this.closeComment();
    }

    /**
     * Resets every piece of dialog state to its empty value and switches the widgets back on. The
     * fingerprint is not recorded here.
     */
    private void closeComment() {
        this.commentOpen = false;
        this.comment = ModelComment.fromText("");
        this.pendingModelPath = "";
        this.pendingReload = false;
        this.commentLines = List.of();
        this.scrollOffset = 0;
        this.updateButtons();
    }

    /**
     * Capped at 620×420 with at least 20 pixels of margin. On 480×270 this gives {20, 20, 440,
     * 230}.
     */
    private int[] getDialogBounds() {
        int dw = Math.min(620, this.field_22789 - 40);
        int dh = Math.min(420, this.field_22790 - 40);
        int dx = (this.field_22789 - dw) / 2;
        int dy = (this.field_22790 - dh) / 2;
        return new int[]{dx, dy, dw, dh};
    }

    /**
     * Leaves 12 pixels of padding, 32 for the title rows and 42 for the buttons. For the dialog
     * {20, 20, 440, 230} this gives {32, 64, 416, 132}.
     */
    private int[] getCommentBounds() {
        int[] db = this.getDialogBounds();
        int tx = db[0] + 12;
        int ty = db[1] + 12 + 32;
        int tw = db[2] - 24;
        int th = db[3] - 24 - 32 - 42;
        return new int[]{tx, ty, tw, th};
    }

    /**
     * Subtracts 8 pixels of padding and uses 9-pixel lines, with at least 1. A text box 132 high
     * gives (132 − 8) / 9 = 13 lines.
     */
    private int getVisibleLineCount() {
        int[] tb = this.getCommentBounds();
        int innerHeight = tb[3] - 8;
        int lineHeight = 9;
        return Math.max(1, innerHeight / lineHeight);
    }

    /**
     * Converts CRLF first and then lone CR, so "a\r\nb\rc" becomes "a\nb\nc" without doubling the
     * breaks. Null becomes "".
     */
    private static String normalizeNewlines(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Draws a full-screen dim layer, the framed dialog, the title and subtitle, and then a framed
     * text box showing one window of the wrapped lines.
     */
    private void renderCommentDialog(class_332 context) {
        // Dim the entire screen
        context.method_25294(0, 0, this.field_22789, this.field_22790, -1442840576);

        // Dialog background
        int[] db = this.getDialogBounds();
        context.method_25294(db[0], db[1], db[0] + db[2], db[1] + db[3], -266856424);

        // Dialog border
        int border = -9408400;
        context.method_25294(db[0], db[1], db[0] + db[2], db[1] + 1, border);
        context.method_25294(db[0], db[1] + db[3] - 1, db[0] + db[2], db[1] + db[3], border);
        context.method_25294(db[0], db[1], db[0] + 1, db[1] + db[3], border);
        context.method_25294(db[0] + db[2] - 1, db[1], db[0] + db[2], db[1] + db[3], border);

        // Title
        String title = this.comment.title();
        String subtitle = this.comment.subtitle();
        context.method_25300(this.field_22793, title, db[0] + db[2] / 2, db[1] + 10, -1);
        context.method_25300(this.field_22793, subtitle, db[0] + db[2] / 2, db[1] + 10 + 11, -4671304);

        // Scrollable text area
        int[] tb = this.getCommentBounds();
        int textBg = -872086267;
        context.method_25294(tb[0], tb[1], tb[0] + tb[2], tb[1] + tb[3], textBg);
        int textBorder = -12566464;
        context.method_25294(tb[0], tb[1], tb[0] + tb[2], tb[1] + 1, textBorder);
        context.method_25294(tb[0], tb[1] + tb[3] - 1, tb[0] + tb[2], tb[1] + tb[3], textBorder);
        context.method_25294(tb[0], tb[1], tb[0] + 1, tb[1] + tb[3], textBorder);
        context.method_25294(tb[0] + tb[2] - 1, tb[1], tb[0] + tb[2], tb[1] + tb[3], textBorder);

        int visibleLines = this.getVisibleLineCount();
        int maxOffset = Math.max(0, this.commentLines.size() - visibleLines);
        // The offset is clamped again on each frame, so a window resize that shrinks maxOffset
        // cannot leave it past the end.
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxOffset));

        int y = tb[1] + 4;
        // Draws at most visibleLines lines starting at scrollOffset, and stops early at the end of
        // the list.
        for (int i = 0; i < visibleLines; i++) {
            int idx = this.scrollOffset + i;
            if (idx >= this.commentLines.size()) break;
            context.method_35720(this.field_22793, this.commentLines.get(idx), tb[0] + 6, y, -1513240);
            y += 9;
        }

        // Scroll indicator
        if (maxOffset > 0) {
            String scrollHint = "Scroll / PgUp / PgDn";
            context.method_25303(this.field_22793, scrollHint, tb[0] + tb[2] - this.field_22793.method_1727(scrollHint) - 6, tb[1] + tb[3] - 9 - 2, -7303024);
        }
    }

    /**
     * True only after an index has been recorded and the carousel has moved away from it without
     * being applied.
     */
    private boolean hasPendingModelChange() {
        return library != null && loadedIndex >= 0 && library.index != loadedIndex;
    }

    /**
     * Resets the renderer, drops the shared library so the next setup scans again, and then runs
     * the superclass method_25419.
     */
    private void unloadModel() {
        ModelRenderer2.instance.reset();
        library = null;
        super.method_25419();
    }

    @Override
    public void method_25419() {
        if (this.commentOpen) {
            this.closeComment();
            return;
        }
        if (this.hasPendingModelChange()) {
            this.loadCurrentModel(true);
            return;
        }
        this.unloadModel();
    }

    /**
     * Filled by loadIcon, and indexed the same way as SLOT_NAMES and tabButtons.
     */
    private class_2960[] iconIds;
    private int[] iconWidths;
    private int[] iconHeights;
    private boolean iconsLoaded = false;
    /**
     * Icon resource names, in the same order as BUTTON_LABEL_KEYS and the tab actions.
     */
    private static final String[] SLOT_NAMES = new String[]{"motion", "equipment", "model", "gesture", "config"};
    private static final String[] BUTTON_LABEL_KEYS = new String[]{
        "csm.main.btn.animation",
        "csm.main.btn.equipment",
        "csm.main.btn.model",
        "csm.main.btn.gesture",
        "csm.main.btn.settings"
    };
    private static final int BUTTON_WIDTH = 76;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ICON_SIZE = 14;
    /**
     * Five tab buttons built in setup. renderIcons reads their positions to place the icons.
     */
    private class_4185[] tabButtons;
    /**
     * Gates renderShortcuts.
     */
    private boolean showHints = true;
    /**
     * Holds the tab and arrow widgets that updateButtons switches off while the dialog is open.
     */
    private final List<class_339> children = new ArrayList<>();
    private class_4185 agreeButton;
    private class_4185 rejectButton;
    /**
     * While this is true, the press, release, drag, scroll and key handlers consume their events,
     * and the 3D preview is not queued.
     */
    private boolean commentOpen = false;
    private ModelComment comment = ModelComment.fromText("");
    private String pendingModelPath = "";
    private boolean pendingReload = false;
    /**
     * Body text wrapped by openComment. It is emptied by closeComment, and scrollOffset indexes
     * into it.
     */
    private List<class_5481> commentLines = List.of();
    private int scrollOffset = 0;

    // Certification badges
    private static final String[] CERT_NAMES = new String[]{"hsk", "rgd", "fps", "rpg", "pbr"};
    /**
     * Bit masks matched to CERT_NAMES by index and tested against getCertBits.
     */
    private static final int[] CERT_BITS = new int[]{1, 2, 4, 8, 16};
    private static final int CERT_ICON_HEIGHT = 12;
    private static final int DEFAULT_INDEX = 0;
    private class_2960[] certIds;
    private int[] certWidths;
    private int[] certHeights;
    private boolean certsLoaded = false;
    /**
     * Distance from the bottom of the screen to the top of the tab button row.
     */
    private static final int BUTTON_ROW_OFFSET = 30;
}
