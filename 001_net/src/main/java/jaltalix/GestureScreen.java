/*
 * Edits ten gesture slot configurations in a screen split into a preview panel on the left and a
 * side column of buttons, text fields and flag toggles on the right. Slots are read from
 * GestureSlotManager into a local array once, and commitFields copies the selected slot's text
 * fields back into that array before the selection moves, playback starts, slots are saved or the
 * screen closes. All playback goes through ModelRenderer2.instance under one fixed player id.
 * prepareSlotPlayback loads the current model into that player, and playSlot checks the slot and
 * its VMD file before starting it. Each frame the render method queues renderPreview, which draws
 * with a rotation quaternion that a left-drag inside the preview box turns.
 */
package jaltalix;

import net.norterio.jaltalix.core.gesture.GesturePlaybackRuntime;
import net.norterio.jaltalix.core.gesture.GestureSlotConfig;
import net.norterio.jaltalix.core.gesture.GestureSlotManager;
import net.minecraft.class_1074;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/**
 * Gesture slot editor with a rotatable model preview.
 */
public final class GestureScreen extends class_437 {
    /**
     * Fixed id passed to every ModelRenderer2 player call in this class, so load, play, stop,
     * render and remove all act on the same preview player.
     */
    private static final int PLAYER_ID = 92;

    private static final int MARGIN_LEFT = 16;
    private static final int GAP = 12;
    private static final int HEADER_HEIGHT = 36;
    private static final int MARGIN_BOTTOM = 32;
    private static final int PADDING_TOP = 4;
    private static final int PADDING_BOTTOM = 4;
    /**
     * Size of the local slot array, modulus for wrap-around slot selection and the total shown in
     * the slot label.
     */
    private static final int SLOT_COUNT = 10;

    private final MainScreen parentScreen;
    private int selectedSlot = 0;
    /**
     * Filled with fresh configs in the constructor, so any index past what loadSlots copies still
     * holds an empty config rather than null.
     */
    private final GestureSlotConfig[] slots = new GestureSlotConfig[SLOT_COUNT];

    /**
     * Order must match the case numbers in getFlag and toggleFlag: index 0 is loop, through index
     * 4, crossfade.
     */
    private static final String[] FLAG_KEYS = {
            "csm.gesture.flag.loop",
            "csm.gesture.flag.upper",
            "csm.gesture.flag.item",
            "csm.gesture.flag.freecam",
            "csm.gesture.flag.xfade"
    };
    private static final int FLAG_COUNT = FLAG_KEYS.length;

    private class_4185[] flagButtons;

    private class_342 nameField;
    private class_342 vmdField;
    private class_342 frameField;

    private String statusMessage = "";
    /**
     * Wall-clock milliseconds until which statusMessage is drawn; showStatus sets it to now plus
     * 3000.
     */
    private long statusExpiry = 0L;
    /**
     * Keeps the setup override from reloading slots each time it runs again, so edits that have
     * not been saved stay in the array across slot switches.
     */
    private boolean slotsLoaded = false;
    /**
     * Shared between the drag handler, which mutates it in place, and renderPreview, which reads
     * it.
     */
    private Quaternion rotation = Quaternion.identity();
    private boolean rotating = false;

    /**
     * Layout rectangles set by the setup override and read by drawPanels, isInPreview and
     * renderPreview.
     */
    private int panelX, panelY, panelW, panelH;
    private int previewX, previewY, previewW, previewH;
    private int sideX, sideY, sideW, sideH;

    public GestureScreen(MainScreen parent) {
        super(class_2561.method_43471("csm.gesture.title"));
        this.parentScreen = parent;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new GestureSlotConfig();
        }
    }

    @Override
    protected final void method_25426() {
        if (!slotsLoaded) {
            loadSlots();
            slotsLoaded = true;
        }

        // Example at width 800: contentW is 768 and previewSide is 460, leaving 296 for the side
        // column, so it stays. At width 500: contentW is 468 and previewSide starts at 280,
        // leaving only 176, so it shrinks to max(180, 236) = 236.
        int contentW = Math.max(280, field_22789 - MARGIN_LEFT * 2);
        int contentH = Math.max(180, field_22790 - HEADER_HEIGHT - MARGIN_BOTTOM);
        int previewSide = Math.max(220, (contentW * 3) / 5);
        if (contentW - previewSide - GAP < 220) {
            previewSide = Math.max(180, contentW - 220 - GAP);
        }

        this.panelX = MARGIN_LEFT;
        this.panelY = HEADER_HEIGHT;
        this.panelW = previewSide;
        this.panelH = contentH;
        this.sideX = this.panelX + this.panelW + GAP;
        // The side column starts near the top of the screen, while the preview panel starts below
        // the header; both are kept at least 180 wide and tall.
        this.sideY = PADDING_TOP;
        this.sideW = Math.max(180, this.field_22789 - MARGIN_LEFT - this.sideX);
        this.sideH = Math.max(180, this.field_22790 - PADDING_TOP - PADDING_BOTTOM);

        // The preview box is inset 10 on each side, 26 from the top to clear the panel heading
        // drawn at panelY + 8, and 10 from the bottom, with a 64-pixel floor.
        this.previewX = this.panelX + 10;
        this.previewY = this.panelY + 26;
        this.previewW = Math.max(64, this.panelW - 20);
        this.previewH = Math.max(64, this.panelH - 36);

        // Runs on every setup pass, so the preview player is reloaded with the current model after
        // each slot switch or reload.
        prepareSlotPlayback();

        int pad = 10;
        int rightX = this.sideX + pad;
        int rightW = Math.max(120, this.sideW - pad * 2);
        int topY = this.sideY + 8;
        int bottomY = this.field_22790 - 48;
        int previewCenterX = this.panelX + this.panelW / 2;

        // Both widths are a third of rightW after two 4-pixel gaps, so three buttons fill row one:
        // rightW 276 gives 89 + 4 + 89 + 4 + 89. On row two, the second button takes whatever
        // width is left after the first.
        int quarter = Math.max(56, (rightW - 8) / 3);
        int halfButton = Math.max(64, (rightW - 8) / 3);
        int row2Y = topY + 24;

        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.gesture.preview"), b -> playSlot())
                .method_46434(rightX, topY, halfButton, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.gesture.stop"), b -> stopSlot())
                .method_46434(rightX + halfButton + 4, topY, halfButton, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.gesture.save"), b -> saveToModel())
                .method_46434(rightX + (halfButton << 1) + 8, topY, halfButton, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("csm.gesture.load"), b -> reloadFromModel())
                .method_46434(rightX, row2Y, quarter, 20).method_46431());
        // The close handler commits fields and tears down the preview player before leaving.
        this.method_37063(class_4185.method_46430(class_5244.field_24339, b -> this.method_25419())
                .method_46434(rightX + quarter + 4, row2Y, rightW - (quarter + 4), 20).method_46431());

        // The arrows sit symmetric about the preview centre, from centre - 70 to centre - 46 and
        // from centre + 46 to centre + 70, with the slot label drawn between them.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> selectPreviousSlot())
                .method_46434(previewCenterX - 70, bottomY - 2, 24, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> selectNextSlot())
                .method_46434(previewCenterX + 46, bottomY - 2, 24, 20).method_46431());

        // Starts below both button rows, which end at sideY + 52, leaving room for the label drawn
        // 10 pixels above each field.
        int fieldY = this.sideY + 66;
        this.nameField = new class_342(this.field_22793, rightX, fieldY, rightW, 18, class_2561.method_43470("Name"));
        this.nameField.method_1880(64);
        this.nameField.method_1852(slots[selectedSlot].displayName != null ? slots[selectedSlot].displayName : "");
        this.method_37063(this.nameField);

        fieldY += 28;
        this.vmdField = new class_342(this.field_22793, rightX, fieldY, rightW, 18, class_2561.method_43470("VMD"));
        this.vmdField.method_1880(512);
        this.vmdField.method_1852(slots[selectedSlot].vmdPath != null ? slots[selectedSlot].vmdPath : "");
        this.method_37063(this.vmdField);

        fieldY += 28;
        // Buttons stack 22 pixels apart. Each handler toggles its flag on the selected slot and
        // then rebuilds its own label, since labels are taken from the slot's current state.
        flagButtons = new class_4185[FLAG_COUNT];
        for (int i = 0; i < FLAG_COUNT; i++) {
            final int idx = i;
            final int flagY = fieldY;
            flagButtons[i] = class_4185.method_46430(
                    class_2561.method_43470(flagLabel(idx)), b -> {
                        toggleFlag(idx);
                        b.method_25355(class_2561.method_43470(flagLabel(idx)));
                    }).method_46434(rightX, flagY, rightW, 20).method_46431();
            this.method_37063(flagButtons[i]);
            fieldY += 22;
        }

        // The extra 8 pixels let the frame label, drawn 10 above the field, clear the last flag
        // button.
        fieldY += 8;
        this.frameField = new class_342(this.field_22793, rightX, fieldY,
                Math.min(96, rightW), 18, class_2561.method_43470("Frame"));
        this.frameField.method_1880(8);
        this.frameField.method_1852(String.valueOf(slots[selectedSlot].loopStartFrame));
        this.method_37063(this.frameField);
    }

    /**
     * Recomputes the same panel, side and preview rectangles as the setup override, without
     * creating widgets.
     */
    private void computeLayout() {
        int contentW = Math.max(280, field_22789 - MARGIN_LEFT * 2);
        int contentH = Math.max(180, field_22790 - HEADER_HEIGHT - MARGIN_BOTTOM);
        int previewSide = Math.max(220, (contentW * 3) / 5);
        if (contentW - previewSide - GAP < 220) {
            previewSide = Math.max(180, contentW - 220 - GAP);
        }

        panelX = MARGIN_LEFT;
        panelY = HEADER_HEIGHT;
        panelW = previewSide;
        panelH = contentH;
        sideX = panelX + panelW + GAP;
        sideY = PADDING_TOP;
        sideW = Math.max(180, field_22789 - MARGIN_LEFT - sideX);
        sideH = Math.max(180, field_22790 - PADDING_TOP - PADDING_BOTTOM);

        previewX = panelX + 10;
        previewY = panelY + 26;
        previewW = Math.max(64, panelW - 20);
        previewH = Math.max(64, panelH - 36);
    }

    /**
     * Does nothing when there is no renderer or the model path is blank. Otherwise it loads the
     * model into the preview player, with a scale of at least 0.1.
     */
    private static void prepareSlotPlayback() {
        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr == null) {
            return;
        }
        String modelPath = mr.getModelPath();
        if (modelPath == null || modelPath.isBlank()) {
            return;
        }
        mr.loadPlayerModel(PLAYER_ID, modelPath);
        mr.setPlayerScale(PLAYER_ID, Math.max(0.1f, mr.getScale()));
    }

    private static void stopPlayback() {
        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr != null) {
            mr.stopPlayer(PLAYER_ID);
        }
    }

    @Override
    public final void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        BackgroundRenderer.drawBackground(context, this.field_22789, this.field_22790, false);
    }

    @Override
    public final boolean method_25404(class_11908 input) {
        // U cycles the background unless a text field has focus
        if (input.comp_4795() == 85 && !(this.method_25399() instanceof class_342)) {
            BackgroundRenderer.cycleBackground();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public final boolean method_25402(class_11909 click, boolean doubled) {
        // Widgets get the click first; only an unconsumed left click inside the preview box starts
        // rotation.
        if (super.method_25402(click, doubled)) {
            return true;
        }
        if (click.method_74245() == 0 && isInPreview(click.comp_4798(), click.comp_4799())) {
            rotating = true;
            return true;
        }
        return false;
    }

    @Override
    public final boolean method_25406(class_11909 click) {
        // A left release ends rotation wherever the pointer is, and is still passed on to the
        // widgets.
        if (click.method_74245() == 0) {
            rotating = false;
        }
        return super.method_25406(click);
    }

    @Override
    public final boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (rotating && click.method_74245() == 0) {
            // Only horizontal motion rotates, about the vertical axis, scaled by 0.6 and negated:
            // a 10-pixel drag to the right gives -6. Near-zero steps are skipped.
            float dxDeg = (float) (-deltaX) * 0.6f;
            if (Math.abs(dxDeg) > 0.001f) {
                rotation.preMultiplyInPlace(Quaternion.fromAxisAngle(0f, 1f, 0f, dxDeg));
            }
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw order is background, then panels, then widgets via super, then text on top.
        this.method_25420(context, mouseX, mouseY, delta);
        drawPanels(context);

        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27535(this.field_22793, this.field_22785, 16, 12, 0xFFFFFFFF);

        // Shows the 1-based slot, for example selectedSlot 2 renders as "3 / 10".
        String slotLabel = class_1074.method_4662("csm.gesture.slot", new Object[0]) + " " + (selectedSlot + 1)
                + " / " + SLOT_COUNT;
        context.method_25300(this.field_22793, slotLabel, this.panelX + this.panelW / 2,
                this.field_22790 - 52, 0xFFAAAAAA);

        String nameLabel = class_1074.method_4662("csm.gesture.name", new Object[0]);
        // Labels are positioned from each field's own coordinates, so they follow any layout
        // change.
        context.method_25303(this.field_22793, nameLabel, nameField.method_46426(),
                nameField.method_46427() - 10, 0xFFAAAAAA);

        String vmdLabel = class_1074.method_4662("csm.gesture.vmd_path", new Object[0]);
        context.method_25303(this.field_22793, vmdLabel, vmdField.method_46426(),
                vmdField.method_46427() - 10, 0xFFAAAAAA);

        String frameLabel = class_1074.method_4662("csm.gesture.loop_start_frame", new Object[0]);
        context.method_25303(this.field_22793, frameLabel, frameField.method_46426(),
                frameField.method_46427() - 10, 0xFFAAAAAA);

        drawFrameHint(context);

        // Hidden once the expiry passes or when the message is empty.
        if (statusMessage != null && !statusMessage.isEmpty() && System.currentTimeMillis() < statusExpiry) {
            context.method_25300(this.field_22793, statusMessage,
                    this.field_22789 / 2, this.field_22790 - 18, 0xFFFFFF55);
        }

        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr != null) {
            // The model preview is not drawn here. renderPreview is queued on the renderer each
            // frame and reads the preview rectangle and rotation when it runs.
            mr.addPending(this::renderPreview);
        }
    }

    private void drawPanels(class_332 context) {
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0x66101010);
        context.method_25294(sideX, sideY, sideX + sideW, sideY + sideH, 0x66202020);
        context.method_25294(previewX, previewY, previewX + previewW, previewY + previewH, 0x33000000);
        context.method_27534(this.field_22793, class_2561.method_43471("csm.gesture.preview_panel"),
                panelX + panelW / 2, panelY + 8, 0xFFE0E0E0);
    }

    private void drawFrameHint(class_332 context) {
        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr == null) {
            return;
        }
        int hintY = this.field_22790 - 32;
        if (mr.isPlaying(PLAYER_ID)) {
            // The current frame is rounded and clamped to at least 0, and the total is clamped the
            // same way.
            int frame = Math.max(0, Math.round(mr.getCurrentFrame(PLAYER_ID)));
            int frameCount = mr.getTotalFrames(PLAYER_ID);
            String label = class_1074.method_4662("csm.gesture.preview_frame", new Object[0])
                    + " " + frame + " / " + Math.max(frameCount, 0);
            context.method_25300(this.field_22793, label, panelX + panelW / 2, hintY, 0xFFFFFFFF);
        } else {
            context.method_25300(this.field_22793, class_1074.method_4662("csm.gesture.preview_hint", new Object[0]),
                    panelX + panelW / 2, hintY, 0xFFAAAAAA);
        }
    }

    private void renderPreview() {
        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr == null) {
            return;
        }
        // Falls back to renderDefault when no preview player exists, for example when no model
        // path was set.
        if (mr.hasPlayer(PLAYER_ID)) {
            mr.renderPlayer(PLAYER_ID, previewX, previewY, previewW, previewH, rotation, 0f, 0f);
        } else {
            mr.renderDefault(previewX, previewY, previewW, previewH, rotation, 0.35f);
        }
    }

    private boolean isInPreview(double mouseX, double mouseY) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= previewX && mouseX < previewX + previewW
                && mouseY >= previewY && mouseY < previewY + previewH;
    }

    @Override
    public final void method_25419() {
        // commitFields writes only into the local array; nothing reaches GestureSlotManager unless
        // Save was pressed.
        commitFields();
        stopPlayback();
        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr != null) {
            mr.removePlayer(PLAYER_ID);
        }
        field_22787.method_1507(parentScreen);
    }

    private void selectPreviousSlot() {
        commitFields();
        stopPlayback();
        // Adding SLOT_COUNT keeps the operand non-negative, because Java's % keeps the sign: from
        // slot 0 it gives (0 - 1 + 10) % 10 = 9.
        selectedSlot = (selectedSlot - 1 + SLOT_COUNT) % SLOT_COUNT;
        // Fields are committed before the index changes, so typed text lands in the slot being
        // left.
        method_41843();
    }

    private void selectNextSlot() {
        commitFields();
        stopPlayback();
        selectedSlot = (selectedSlot + 1) % SLOT_COUNT;
        method_41843();
    }

    private boolean getFlag(int idx) {
        GestureSlotConfig s = slots[selectedSlot];
        // An unknown index reads as false, and toggleFlag ignores it.
        return switch (idx) {
            case 0 -> s.loop;
            case 1 -> s.upperBodyOnly;
            case 2 -> s.showItems;
            case 3 -> s.freeCam;
            case 4 -> s.crossfade;
            default -> false;
        };
    }

    private void toggleFlag(int idx) {
        GestureSlotConfig s = slots[selectedSlot];
        switch (idx) {
            case 0 -> s.loop = !s.loop;
            case 1 -> s.upperBodyOnly = !s.upperBodyOnly;
            case 2 -> s.showItems = !s.showItems;
            case 3 -> s.freeCam = !s.freeCam;
            case 4 -> s.crossfade = !s.crossfade;
        }
    }

    private String flagLabel(int idx) {
        // Prefixes a checkbox marker, for example "[X] " followed by the translated loop label
        // when loop is on.
        String checked = getFlag(idx) ? "[X] " : "[ ] ";
        return checked + class_1074.method_4662(FLAG_KEYS[idx], new Object[0]);
    }

    private void commitFields() {
        GestureSlotConfig s = slots[selectedSlot];
        // The fields are null until the setup override first runs.
        if (nameField != null) {
            s.displayName = nameField.method_1882().trim();
        }
        if (vmdField != null) {
            s.vmdPath = vmdField.method_1882().trim();
        }
        if (frameField != null) {
            try {
                // Empty or non-numeric text stores 0, while "12" stores 12; negative numbers parse
                // as given.
                s.loopStartFrame = Integer.parseInt(frameField.method_1882().trim());
            } catch (NumberFormatException e) {
                s.loopStartFrame = 0;
            }
        }
    }

    private void loadSlots() {
        // An empty directory means there is no model, so the manager's current slots are copied
        // without loading.
        String modelDir = GesturePlaybackRuntime.resolveModelDir();
        if (!modelDir.isEmpty()) {
            GestureSlotManager.get().loadFromModel(modelDir);
        }
        GestureSlotConfig[] src = GestureSlotManager.get().getSlotsCopy();
        // Overwrites the local entries, including any edits that were not committed or saved.
        System.arraycopy(src, 0, slots, 0, Math.min(src.length, slots.length));
    }

    private void saveToModel() {
        commitFields();
        String modelDir = GesturePlaybackRuntime.resolveModelDir();
        if (modelDir.isEmpty()) {
            showStatus(class_1074.method_4662("csm.gesture.no_model", new Object[0]));
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            // Each slot is handed over as a new config built from the local one, so the manager
            // does not receive the screen's own objects.
            GestureSlotManager.get().setSlot(i, new GestureSlotConfig(slots[i]));
        }
        GestureSlotManager.get().saveToModel(modelDir);
        showStatus(class_1074.method_4662("csm.gesture.saved", new Object[0]));
    }

    private void reloadFromModel() {
        // Skips commitFields, so the reload replaces pending edits with the stored slots. Setting
        // the flag keeps the setup override from loading a second time.
        stopPlayback();
        loadSlots();
        slotsLoaded = true;
        method_41843();
        showStatus(class_1074.method_4662("csm.gesture.loaded", new Object[0]));
    }

    private void playSlot() {
        commitFields();
        GestureSlotConfig s = slots[selectedSlot];
        // Checks run in order: empty slot, unresolved path, a frame probe of 0 or less, then no
        // model. Each failure shows a status and returns before the player is touched.
        if (s.isEmpty()) {
            showStatus(class_1074.method_4662("csm.gesture.empty_slot", new Object[0]));
            return;
        }
        String vmdPath = GesturePlaybackRuntime.resolveVmdPath(s.vmdPath);
        if (vmdPath == null || vmdPath.isEmpty()) {
            showStatus(class_1074.method_4662("csm.gesture.vmd_not_found", new Object[0]));
            return;
        }
        if (GesturePlaybackRuntime.probeVmdTotalFrames(vmdPath) <= 0) {
            showStatus(class_1074.method_4662("csm.gesture.vmd_load_failed", new Object[0]));
            return;
        }
        ModelRenderer2 mr = ModelRenderer2.instance;
        if (mr == null || mr.getModelPath() == null || mr.getModelPath().isBlank()) {
            showStatus(class_1074.method_4662("csm.gesture.no_model", new Object[0]));
            return;
        }
        // The model is reloaded into the preview player before the VMD starts, looping when the
        // slot's loop flag is set.
        prepareSlotPlayback();
        mr.playVmd(PLAYER_ID, vmdPath, s.loop);
        String slotLabel = slotLabel(s, selectedSlot);
        showStatus(class_1074.method_4662("csm.gesture.playing", new Object[0]) + " [" + slotLabel + "]");
    }

    private void stopSlot() {
        stopPlayback();
        showStatus(class_1074.method_4662("csm.gesture.stopped", new Object[0]));
    }

    private static String resolveModelDir() {
        return GesturePlaybackRuntime.resolveModelDir();
    }

    private void showStatus(String message) {
        this.statusMessage = message;
        this.statusExpiry = System.currentTimeMillis() + 3000L;
    }

    private static String slotLabel(GestureSlotConfig slot, int index) {
        // Uses the trimmed display name, otherwise the 1-based index: an unnamed slot at index 4
        // gives "5".
        if (slot != null && slot.displayName != null && !slot.displayName.isBlank()) {
            return slot.displayName.trim();
        }
        return String.valueOf(index + 1);
    }
}
