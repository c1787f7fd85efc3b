/*
 * Draws the equipment-editing screen each frame: a 3D model view with posed attachment groups,
 * plus the text overlays around it. The overlays are a centered header, labels between paired
 * widgets, shortcut help boxes, mode and zoom hints, notes, a timed status line, the footer
 * mapping summary and a stack of toasts. A Details object supplies per-frame content and receives
 * group bindings. EquipState holds mutable view and message state that this code both reads and
 * clears. EquipmentLayout supplies every screen coordinate. Model drawing goes through the shared
 * ModelRenderer2 instance, keyed by integer group ids.
 */
package jaltalix;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.opengl.GL11;

/**
 * Positions are read from layout on every call rather than cached, so drawing follows whatever
 * layout holds at draw time.
 */
final class EquipmentRenderer2 {
    private static final int ROOT_GROUP_ID = 10;
    private static final int TRACK_GROUP_ID = 11;
    private static final int HANDLE_GROUP_ID = 11;
    private static final int SPINE_GROUP_ID = 10;
    private static final int HEAD_GROUP_ID = 11;
    private static final int BASE_GROUP_ID = 11;
    /**
     * Base color that colorIf swaps for COLOR_TEXT_DIM when its condition holds.
     */
    private static final int COLOR_TEXT_DEFAULT = 0xFF777777;
    private static final int COLOR_TEXT_MUTED = 0xFF666666;
    /**
     * Used directly as the accent for status text, notes and toasts, and as the "condition true"
     * color returned by colorIf.
     */
    private static final int COLOR_TEXT_DIM = 0xFF88FF88;
    private static final boolean ALWAYS_VISIBLE = true;

    /**
     * Content source for one frame. The draw methods read its getters, while renderModel and its
     * helpers also call prepare, flush, bindGroup and endGroups. Those calls hand group state back
     * to the implementation, so they are not pure queries.
     */
    interface Details {
        String getTitle();

        String getNote();

        boolean hasMode();

        boolean isLocked();

        boolean hasTransform();

        boolean isHighlighted();

        Attachments.Attachment getTab(int index);

        float[] getOffsets();

        int getFirstRow();

        int getModeIndex();

        boolean isActive();

        String getName();

        String getSubtitle();

        boolean hasExtra();

        String getExtra();

        String getLeftLabel();

        String getRightLabel();

        boolean isEnabled();

        List<List<ModelEntry>> getGroups();
        
        AttachmentDescriptor getDefaultPose();

        /**
         * Called by renderGroups with the group's resolved name and all its entries; a null or
         * invalid result makes the caller fall back to onSelect.
         */
        AttachmentDescriptor findPose(String key, List<ModelEntry> entries);

        void prepare();

        /**
         * Receives the renderer group id (list index plus BASE_GROUP_ID) along with the name and
         * entries of that group.
         */
        void bindGroup(int offset, String key, List<ModelEntry> entries);

        /**
         * Called once after the group loop with the full group count, including groups skipped for
         * having no name.
         */
        void endGroups(int count);

        String resolveName(String key);

        int getSelection();

        void selectRange(int left, int right);

        void flush();
        
        boolean isMapped();
        
        boolean hasPreview();
        
        boolean isLoaded();
        
        boolean isBusy();
        
        boolean isReady();
        
        String getCaption();
        
        String localize(String key);
        
        String getMappedName();
        
        String getSourceName();
        
        void applyWeight(int index, int side, float value);
    }

    /**
     * Shared with the rest of the screen; this class writes activeGroup, pendingPose,
     * statusMessage and toasts back into it.
     */
    final EquipState state;
    final EquipmentLayout layout;

    EquipmentRenderer2(EquipState state, EquipmentLayout layout) {
        this.state = state;
        this.layout = layout;
    }

    /**
     * Darkens the left sidebar and the right panel from y 24 down to 26 pixels above the bottom,
     * using layout's widths for both columns.
     */
    private void drawEdgeShadows(class_332 graphics, int width, int height) {
        graphics.method_25294(0, 24, layout.sidebarWidth, height - 26, 0x88000000);
        graphics.method_25294(width - layout.rightWidth, 24, width, height - 26, 0x88000000);
    }

    /**
     * Draws text in a fixed order: title, header, optional widget labels, column headings, help,
     * hints, notes, status, footer and finally toasts. Each part is drawn by its own helper.
     */
    private void drawInfoPanel(class_332 graphics, class_327 textRenderer, int width, int height, class_2561 title,
            Details details) {
        graphics.method_27535(textRenderer, title, 4, 8, 0xFFFFFFFF);
        drawHeader(graphics, textRenderer, details);
        // The top label is drawn only when both flanking widgets exist and both have field_22764
        // set. Its position is computed from both widgets, so either one being null would break
        // the math.
        if (layout.topLeftWidget != null && layout.topLeftWidget.field_22764
                && layout.topRightWidget != null && layout.topRightWidget.field_22764) {
            drawTopLabel(graphics, textRenderer, details);
        }
        if (layout.bottomLeftWidget != null && layout.bottomLeftWidget.field_22764
                && layout.bottomRightWidget != null && layout.bottomRightWidget.field_22764) {
            drawBottomLabel(graphics, textRenderer, details);
        }
        graphics.method_25303(textRenderer,
                class_1074.method_4662("csm.screen.equipment.item_list", new Object[0]),
                4,
                18,
                0xFFAAAAAA);
        graphics.method_25303(textRenderer,
                class_1074.method_4662("csm.screen.equipment.equip_models", new Object[0]),
                width - layout.rightWidth + 4,
                8,
                0xFFAAAAAA);
        drawShortcutHelp(graphics, textRenderer, width, height);
        drawModeHint(graphics, textRenderer, details);
        drawZoomHint(graphics, textRenderer);
        drawNotes(graphics, textRenderer, details);
        drawStatusMessage(graphics, textRenderer);
        drawModeLabels(graphics, textRenderer, width, height, details);
        drawToasts(graphics, textRenderer);
    }

    /**
     * Renders the root group, or a background when the root group is absent. It then optionally
     * binds and poses the Details groups, draws outlines and the item gizmo, and finishes the
     * frame. A non-blank filterText in state is what turns on group handling here.
     */
    private void renderModel(Details model) {
        int contentHeight = layout.contentBottom - layout.contentTop;
        Quaternion orientation = this.state.orientation;
        float yaw = this.state.yaw;
        float pitch = this.state.pitch;
        boolean hasGroups = state.filterText != null && !state.filterText.isBlank();
        if (ModelRenderer2.instance.hasGroup(ROOT_GROUP_ID)) {
            ModelRenderer2.instance.renderGroup(ROOT_GROUP_ID, layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, yaw, pitch);
        } else {
            ModelRenderer2.instance.renderBackground(layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, 0.3F);
            this.state.activeGroup = 0;
            if (this.state.pendingPose != null) {
                this.state.pendingPose = null;
            }
        }

        // Group ids start at BASE_GROUP_ID; the root model uses ROOT_GROUP_ID.
        List<List<ModelEntry>> groups = model.isHighlighted() ? model.getGroups() : List.of();
        // firstRow differs from BASE_GROUP_ID only when the model is highlighted and has groups.
        // In every groups.isEmpty() branch below it is therefore 11; for example, an unhighlighted
        // model always targets group 11.
        int firstRow = model.isHighlighted() && !groups.isEmpty() ? model.getFirstRow() : BASE_GROUP_ID;
        if (hasGroups) {
            // flush runs before either the default pose or the per-group binding, so both paths
            // start from whatever flush leaves in the model.
            model.flush();
            if (groups.isEmpty()) {
                applyDefaultPose(model);
            } else {
                renderGroups(contentHeight, orientation, yaw, pitch, layout.contentX, layout.contentTop, layout.contentWidth, model, groups);
            }
        }

        // Because && binds tighter than ||, the else-branch fires when filtering is off, or when
        // there are no groups and group firstRow does not exist. In those cases, a model with a
        // transform also has its selection state reset.
        if (hasGroups && groups.isEmpty() && ModelRenderer2.instance.hasGroup(firstRow)) {
            ModelRenderer2.instance.renderGroupOverlay(firstRow, layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, yaw, pitch);
        } else if (!hasGroups || groups.isEmpty() && !ModelRenderer2.instance.hasGroup(firstRow)) {
            if (model.hasTransform()) {
                this.state.activeGroup = 0;
                if (this.state.pendingPose != null) {
                    this.state.pendingPose = null;
                }
            }
        }

        // The root outline is drawn unconditionally, even when only the background was rendered
        // above.
        ModelRenderer2.instance.renderGroupOutline(ROOT_GROUP_ID, layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, yaw, pitch);
        if (hasGroups) {
            if (groups.isEmpty()) {
                ModelRenderer2.instance.renderGroupOutline(firstRow, layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, yaw, pitch);
            } else {
                for (int index = 0; index < groups.size(); index++) {
                    // Outline ids mirror the ids assigned in renderGroups: index 0 becomes 11,
                    // index 2 becomes 13.
                    ModelRenderer2.instance.renderGroupOutline(index + BASE_GROUP_ID, layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, yaw, pitch);
                }
            }
        }

        float[] offsets;
        // The gizmo is drawn only for a transform with non-null offsets. It reads offsets[0]
        // through offsets[2], so the array must have at least three elements.
        if (model.hasTransform() && (offsets = model.getOffsets()) != null) {
            ModelRenderer2.instance.renderGroupItem(firstRow, layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation, yaw, pitch, offsets[0], offsets[1], offsets[2], model.getModeIndex(), model.getSelection());
        }

        ModelRenderer2.instance.finishFrame(layout.contentX, layout.contentTop, layout.contentWidth, contentHeight, orientation);
        // Depth testing and depth writes are switched back on after finishFrame, so the text
        // overlays drawn afterward start with both enabled whatever the model calls changed.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(true);
    }

    /**
     * Assigns each group the id index + BASE_GROUP_ID and resolves a display name for it. It then
     * binds the group to the model, applies its pose or falls back to onSelect, and draws an
     * overlay if the renderer has that group.
     */
    private static void renderGroups(int contentHeight, Quaternion orientation, float yaw, float pitch, int contentX,
            int contentTop, int contentWidth, Details model, List<List<ModelEntry>> groups) {
        for (int index = 0; index < groups.size(); index++) {
            List<ModelEntry> entries = groups.get(index);
            ModelEntry first = entries.isEmpty() ? null : entries.get(0);
            int groupId = index + BASE_GROUP_ID;
            // The name comes from the first entry's modelName if it is non-blank, otherwise from
            // resolveName on its key. An empty group gets "", which the check below skips, so
            // empty groups are never bound or posed.
            String name = first != null && first.modelName != null && !first.modelName.isBlank()
                    ? first.modelName
                    : first != null ? model.resolveName(first.key) : "";
            // A null or blank resolved name skips the group entirely, but its id is still
            // consumed. The next group keeps index-based numbering, so ids can have gaps.
            if (name != null && !name.isBlank()) {
                model.bindGroup(groupId, name, entries);
                AttachmentDescriptor pose;
                if ((pose = model.findPose(name, entries)) != null && pose.isValid()) {
                    ModelRenderer2.instance.setGroupPose(groupId, pose);
                } else {
                    ModelRenderer2.instance.onSelect(groupId);
                }
                if (ModelRenderer2.instance.hasGroup(groupId)) {
                    ModelRenderer2.instance.renderGroupOverlay(groupId, contentX, contentTop, contentWidth, contentHeight, orientation, yaw, pitch);
                }
            }
        }
        model.endGroups(groups.size());
    }

    /**
     * Handles the no-groups case on the single base id 11. prepare must run before getDefaultPose.
     * A valid pose is applied; otherwise onSelect(11) is called instead, so one of the two always
     * happens.
     */
    private static void applyDefaultPose(Details model) {
        model.prepare();
        AttachmentDescriptor pose;
        if ((pose = model.getDefaultPose()) != null && pose.isValid()) {
            ModelRenderer2.instance.setGroupPose(BASE_GROUP_ID, pose);
            return;
        }
        ModelRenderer2.instance.onSelect(BASE_GROUP_ID);
    }

    /**
     * Up to three lines are centered over the content area on a dark panel. Each line is truncated
     * to contentWidth minus 12, but never to less than 40.
     */
    private void drawHeader(class_332 graphics, class_327 textRenderer, Details details) {
        int maxWidth = Math.max(40, layout.contentWidth - 12);
        String primary = truncateText(details.getName(), maxWidth, textRenderer);
        String secondary = truncateText(details.getSubtitle(), maxWidth, textRenderer);
        boolean hasExtra = details.hasExtra();
        String tertiary = hasExtra ? truncateText(details.getExtra(), maxWidth, textRenderer) : "";
        int primaryWidth = textRenderer.method_1727(primary);
        int secondaryWidth = textRenderer.method_1727(secondary);
        int tertiaryWidth = hasExtra ? textRenderer.method_1727(tertiary) : 0;
        // The panel is 10 pixels wider than the widest line. For example, line widths 90, 60 and 0
        // give a panel width of 100; with contentWidth 200 the panel starts 50 pixels into the
        // content area.
        int panelWidth = Math.max(Math.max(primaryWidth, secondaryWidth), tertiaryWidth) + 10;
        int panelLeft = layout.contentX + (layout.contentWidth - panelWidth) / 2;
        // The panel is 32 tall with the third line and 22 without it, matching text rows at y 1,
        // 11 and 21.
        int panelHeight = hasExtra ? 32 : 22;
        graphics.method_25294(panelLeft, 0, panelLeft + panelWidth, panelHeight, 0xCC000000);
        graphics.method_25303(textRenderer,
                primary,
                layout.contentX + (layout.contentWidth - primaryWidth) / 2,
                1,
                details.isHighlighted() ? 0xFF88AAFF : COLOR_TEXT_DIM);
        graphics.method_25303(textRenderer,
                secondary,
                layout.contentX + (layout.contentWidth - secondaryWidth) / 2,
                11,
                0xFFE0E0E0);
        if (hasExtra) {
            graphics.method_25303(textRenderer,
                    tertiary,
                    layout.contentX + (layout.contentWidth - tertiaryWidth) / 2,
                    21,
                    0xFFCCCCCC);
        }
    }

    /**
     * The label fills the gap between the two bottom widgets with 4 pixels of margin on each side.
     * The left edge is the left widget's method_46426 plus its method_25368, and the right edge is
     * the right widget's method_46426.
     */
    private void drawBottomLabel(class_332 graphics, class_327 textRenderer, Details details) {
        int labelLeft = layout.bottomLeftWidget.method_46426() + layout.bottomLeftWidget.method_25368() + 4;
        int labelRight = layout.bottomRightWidget.method_46426() - 4;
        // A floor of 20 keeps the truncation width positive when the widgets overlap or touch, so
        // the label can then extend past them.
        int labelWidth = Math.max(20, labelRight - labelLeft);
        String label = truncateText(details.getRightLabel(), labelWidth, textRenderer);
        int labelX = labelLeft + (labelWidth - textRenderer.method_1727(label)) / 2;
        int labelY = layout.bottomLabelY + 3;
        graphics.method_25294(labelLeft - 2, layout.bottomLabelY, labelRight + 2, layout.bottomLabelY + 14, 0x66000000);
        graphics.method_25303(textRenderer, label, labelX, labelY, 0xFFE0E0E0);
    }

    /**
     * Same layout as drawBottomLabel, but it uses the top widget pair, topLabelY and the left
     * label text.
     */
    private void drawTopLabel(class_332 graphics, class_327 textRenderer, Details details) {
        int labelLeft = layout.topLeftWidget.method_46426() + layout.topLeftWidget.method_25368() + 4;
        int labelRight = layout.topRightWidget.method_46426() - 4;
        int labelWidth = Math.max(20, labelRight - labelLeft);
        String label = truncateText(details.getLeftLabel(), labelWidth, textRenderer);
        int labelX = labelLeft + (labelWidth - textRenderer.method_1727(label)) / 2;
        int labelY = layout.topLabelY + 3;
        graphics.method_25294(labelLeft - 2, layout.topLabelY, labelRight + 2, layout.topLabelY + 14, 0x66000000);
        graphics.method_25303(textRenderer, label, labelX, labelY, 0xFFE0E0E0);
    }

    /**
     * Draws nothing unless showShortcuts is set. When set, it shows a view box in the left sidebar
     * and an edit box in the right column.
     */
    final void drawShortcutHelp(class_332 graphics, class_327 textRenderer, int width, int height) {
        if (!this.state.showShortcuts) {
            return;
        }
        String gizmoSummary = class_1074.method_4662("csm.equip.gizmo.move", new Object[0])
                + " / " + class_1074.method_4662("csm.equip.gizmo.rotate", new Object[0])
                + " / " + class_1074.method_4662("csm.equip.gizmo.scale", new Object[0]);
        String[] leftLines = new String[] {
                "B - " + class_1074.method_4662("csm.equip.bones", new Object[0]),
                "G / R / S - " + gizmoSummary,
                class_1074.method_4662("csm.camera.hint.orbit", new Object[0]),
                class_1074.method_4662("csm.camera.hint.zoom", new Object[0])
        };
        String[] rightLines = new String[] {
                "Ctrl+C - " + class_1074.method_4662("csm.equip.copy", new Object[0]),
                "Ctrl+V - " + class_1074.method_4662("csm.equip.paste", new Object[0]),
                "X - " + class_1074.method_4662("csm.equip.mirror", new Object[0]),
                "H - " + class_1074.method_4662("csm.equip.hide_selected", new Object[0]),
                "Alt+H - " + class_1074.method_4662("csm.equip.unhide_all", new Object[0]),
                "Ctrl+Z / Ctrl+Y - " + class_1074.method_4662("csm.main.shortcuts.undo_redo", new Object[0])
        };
        int leftX = 6;
        int leftWidth = layout.sidebarWidth - 12;
        // The left box has 4 lines, so drawHelpBox makes it 62 tall. Placing it at footerTop - 62
        // - 6 leaves a 6-pixel gap above the footer, unless that would place it above the list
        // widget's top.
        int leftY = Math.max(layout.listWidget != null ? layout.listWidget.method_46427() + 4 : 40, layout.footerTop - 62 - 6);
        drawHelpBox(graphics, textRenderer, leftX, leftY, leftWidth,
                class_1074.method_4662("csm.main.shortcuts.view_title", new Object[0]),
                leftLines, 0xFF88AAFF);

        int rightTextWidth = textRenderer.method_1727(class_1074.method_4662("csm.main.shortcuts.edit_title", new Object[0]));
        for (String line : rightLines) {
            rightTextWidth = Math.max(rightTextWidth, textRenderer.method_1727(line));
        }
        // The right box width is the widest line plus 12, capped at the larger of 80 and
        // rightWidth minus 12. Its 6 lines give height 82, which is where height - 34 - 82 comes
        // from.
        int rightWidth = Math.min(rightTextWidth + 12, Math.max(80, layout.rightWidth - 12));
        int rightX = width - rightWidth - 6;
        int rightY = Math.max(layout.infoWidget != null ? layout.infoWidget.method_46427() + 4 : 40, height - 34 - 82);
        drawHelpBox(graphics, textRenderer, rightX, rightY, layout.rightWidth - 12,
                class_1074.method_4662("csm.main.shortcuts.edit_title", new Object[0]),
                rightLines, COLOR_TEXT_DIM);
    }

    /**
     * Box height is 6 + 10 + 10 per line + 6, for example 62 for 4 lines. The title is centered
     * and the lines are left-aligned at left + 6.
     */
    private static void drawHelpBox(class_332 graphics, class_327 textRenderer, int left, int top, int width,
                     String title, String[] lines, int titleColor) {
        int textWidth = textRenderer.method_1727(title);
        for (String line : lines) {
            textWidth = Math.max(textWidth, textRenderer.method_1727(line));
        }
        // Width is the widest of title and lines plus 12, but never more than max(80, width).
        // Lines are truncated to fit; the title is only centered, not truncated.
        int boxWidth = Math.min(textWidth + 12, Math.max(80, width));
        int boxHeight = 6 + 10 + lines.length * 10 + 6;
        graphics.method_25294(left, top, left + boxWidth, top + boxHeight, 0x88000000);

        int y = top + 6;
        int titleX = left + (boxWidth - textRenderer.method_1727(title)) / 2;
        graphics.method_25303(textRenderer, title, titleX, y, titleColor);
        y += 10;
        for (String line : lines) {
            graphics.method_25303(textRenderer, truncateText(line, boxWidth - 12, textRenderer), left + 6, y, 0xFFD0D0D0);
            y += 10;
        }
    }

    /**
     * Stacks three lines upward from contentBottom - 12 when a mode exists, otherwise a single
     * orbit hint. Each line switches to the accent color via colorIf when its condition holds.
     */
    private void drawModeHint(class_332 graphics, class_327 textRenderer, Details details) {
        int x = layout.contentX + 4;
        int y = layout.contentBottom - 12;
        if (details.hasMode()) {
            // mode indexes both MODE_LABELS and MODE_HINTS, so it must be a valid index into both
            // arrays.
            int mode = details.getModeIndex();
            graphics.method_25303(textRenderer,
                    class_1074.method_4662(EquipmentLayout.MODE_LABELS[mode], new Object[0]),
                    x,
                    y - 20,
                    colorIf(details.isActive(), COLOR_TEXT_DEFAULT));
            graphics.method_25303(textRenderer,
                    class_1074.method_4662("csm.equip.hint.shift.precision", new Object[0]),
                    x,
                    y - 10,
                    colorIf(this.state.shiftHeld, COLOR_TEXT_MUTED));
            graphics.method_25303(textRenderer,
                    class_1074.method_4662(EquipmentLayout.MODE_HINTS[mode], new Object[0]),
                    x,
                    y,
                    colorIf(this.state.ctrlHeld, COLOR_TEXT_MUTED));
        } else {
            graphics.method_25303(textRenderer,
                    class_1074.method_4662("csm.camera.hint.orbit", new Object[0]),
                    x,
                    y,
                    0xFF555555);
        }
    }

    /**
     * The zoom factor is shown as a whole percentage, for example 1.25 becomes "125%". It is
     * right-aligned 4 pixels inside the content area's right edge.
     */
    final void drawZoomHint(class_332 graphics, class_327 textRenderer) {
        String label = class_1074.method_4662("csm.camera.hint.zoom", new Object[0])
                + " " + String.format("%.0f%%", state.zoom * 100.0F);
        int labelWidth = textRenderer.method_1727(label);
        int x = layout.contentX + layout.contentWidth - labelWidth - 4;
        int y = layout.contentBottom - 12;
        graphics.method_25303(textRenderer, label, x, y, 0xFF555555);
    }

    /**
     * The note and the title line are right-aligned above the hints, at contentBottom - 32 and -
     * 22. A null or blank value skips its line.
     */
    final void drawNotes(class_332 graphics, class_327 textRenderer, Details details) {
        String note = details.getNote();
        if (note != null && !note.isBlank()) {
            String text = truncateText("# " + note, Math.max(40, layout.contentWidth - 8), textRenderer);
            int width = textRenderer.method_1727(text);
            graphics.method_25303(textRenderer, text, layout.contentX + layout.contentWidth - width - 4, layout.contentBottom - 32, 0xFFFFDD88);
        }
        String title = details.getTitle();
        if (title != null && !title.isBlank()) {
            String text = truncateText(class_1074.method_4662("csm.equip.bones", new Object[0]) + ": " + title, Math.max(40, layout.contentWidth - 8), textRenderer);
            int width = textRenderer.method_1727(text);
            graphics.method_25303(textRenderer, text, layout.contentX + layout.contentWidth - width - 4, layout.contentBottom - 22, COLOR_TEXT_DIM);
        }
    }

    /**
     * Expiry is checked only when drawing. The first frame past messageExpiry clears statusMessage
     * and draws nothing, so an expired message is removed lazily rather than by a timer.
     */
    private void drawStatusMessage(class_332 graphics, class_327 textRenderer) {
        if (state.statusMessage == null) {
            return;
        }
        if (System.currentTimeMillis() > state.messageExpiry) {
            state.statusMessage = null;
            return;
        }
        int width = textRenderer.method_1727(state.statusMessage);
        int x = layout.contentX + (layout.contentWidth - width) / 2;
        int y = layout.contentBottom - 48;
        graphics.method_25303(textRenderer, state.statusMessage, x, y, COLOR_TEXT_DIM);
    }

    /**
     * The footer summary is drawn only when the footer has positive height. The right-column label
     * is drawn only when infoWidget carries one.
     */
    final void drawModeLabels(class_332 graphics, class_327 textRenderer, int width, int height, Details details) {
        ItemListWidget.BoneMapping mapping = layout.listWidget != null ? layout.listWidget.method_25334() : null;
        int footerWidth = layout.sidebarWidth - 8;
        if (layout.footerBottom > layout.footerTop) {
            graphics.method_25294(4, layout.footerTop, 4 + footerWidth, layout.footerBottom, 0x66000000);
            String top;
            String bottom;
            int topColor;
            int bottomColor;
            // With a selected mapping, the bottom line prefers the mapped name. It gets a " *" and
            // warning color when that differs from the localized bone name, then falls back to the
            // localized name, and shows the "none" text if both are blank.
            if (mapping != null) {
                top = mapping.label;
                topColor = COLOR_TEXT_DIM;
                String model = details.localize(mapping.boneName);
                String mapped = details.getMappedName();
                if (mapped != null && !mapped.isBlank()) {
                    boolean matches = Objects.equals(model, mapped);
                    bottom = "→ " + mapped + (matches ? "" : " *");
                    bottomColor = matches ? 0xFF88AAFF : 0xFFFFDD88;
                } else if (model != null && !model.isBlank()) {
                    bottom = "→ " + model;
                    bottomColor = 0xFF88AAFF;
                } else {
                    bottom = class_1074.method_4662("csm.equip.mapping.none", new Object[0]);
                    bottomColor = 0xFFFF6666;
                }
            } else {
                top = class_1074.method_4662("csm.equip.mode.no_item", new Object[0]);
                bottom = class_1074.method_4662("csm.equip.mode.quick_equip", new Object[0]);
                topColor = 0xFFAAAAAA;
                bottomColor = COLOR_TEXT_DIM;
            }
            top = truncateText(top, footerWidth - 8, textRenderer);
            bottom = truncateText(bottom, footerWidth - 8, textRenderer);
            graphics.method_25303(textRenderer, top, 8, layout.footerTop + 3, topColor);
            graphics.method_25303(textRenderer, bottom, 8, layout.footerTop + 13, bottomColor);
        }

        EquipModelListWidget.Label label = layout.infoWidget != null ? layout.infoWidget.label : null;
        if (label != null) {
            String hasHint = details.getNote();
            // A note moves the label up from height - 24 to height - 34, so the note can take the
            // - 24 row. The hover name always uses - 14.
            int labelY = hasHint != null && !hasHint.isBlank()
                    ? height - 34
                    : height - 24;
            graphics.method_25303(textRenderer, label.text, width - layout.rightWidth + 4, labelY, 0xFF88AAFF);
            if (hasHint != null && !hasHint.isBlank()) {
                graphics.method_25303(textRenderer, "# " + hasHint, width - layout.rightWidth + 4, height - 24, 0xFFFFDD88);
            }
            if (this.state.hoverName != null && !this.state.hoverName.isBlank()) {
                graphics.method_25303(textRenderer, "@ " + this.state.hoverName, width - layout.rightWidth + 4, height - 14, COLOR_TEXT_DIM);
            }
        }
    }

    /**
     * Toasts share one expiry. Once toastsExpiry passes, the whole list is replaced with an empty
     * one on the next draw.
     */
    private void drawToasts(class_332 graphics, class_327 textRenderer) {
        if (state.toasts.isEmpty()) {
            return;
        }
        if (System.currentTimeMillis() > state.toastsExpiry) {
            state.toasts = List.of();
            return;
        }
        int totalHeight = state.toasts.size() * 10;
        // Toasts stack upward from just above contentTop but never start above y 28. For example,
        // 3 toasts with contentTop 80 give y = max(28, 80 - 30 - 4) = 46.
        int y = Math.max(28, layout.contentTop - totalHeight - 4);
        for (int i = 0; i < state.toasts.size(); i++) {
            EquipState.Message message = state.toasts.get(i);
            int width = textRenderer.method_1727(message.text);
            int x = layout.contentX + (layout.contentWidth - width) / 2;
            graphics.method_25294(x - 4, y + i * 10 - 1, x + width + 4, y + i * 10 + 9, 0xCC000000);
            graphics.method_25303(textRenderer, message.text, x, y + i * 10, message.color);
        }
    }

    /**
     * Null becomes "" and text that already fits is returned as is. If even "..." does not fit,
     * only "..." is returned.
     */
    static String truncateText(String text, int maxWidth, class_327 textRenderer) {
        if (text == null) {
            return "";
        }
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisWidth = textRenderer.method_1727(ellipsis);
        if (maxWidth <= ellipsisWidth) {
            return ellipsis;
        }
        // The text is cut to leave room for the ellipsis. For example, with maxWidth 100 and "..."
        // measuring 9, method_27523 gets 91 and "..." is appended.
        return textRenderer.method_27523(text, maxWidth - ellipsisWidth) + ellipsis;
    }

    /**
     * Returns COLOR_TEXT_DIM when the condition holds, otherwise the given color.
     */
    static int colorIf(boolean condition, int color) {
        return condition ? COLOR_TEXT_DIM : color;
    }
}
