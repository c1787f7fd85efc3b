package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.runtime.LiveGraphManager;

import imgui.ImGui;
import imgui.flag.ImGuiTreeNodeFlags;

/**
 * Optional interface for node types that need custom layout inside the
 * inspector panel — tabs, per-bone editors, collapsing sections,
 * color-coded group labels, etc.
 *
 * <p>If a node implements this, {@link PropertyInspector} calls
 * {@link #renderInspector(LiveGraphManager)} to draw its inspector UI.
 * The implementation has full access to ImGui and can render whatever
 * layout it wants.</p>
 *
 * <p>Also provides {@link #section(String, boolean)} as a default helper
 * so implementations can create collapsing headers that auto-expand
 * when "Expand All" is active.</p>
 */
public interface CustomInspectable {

    /**
     * Render the custom inspector UI for this node.
     * Use ImGui directly — tabs, child windows, trees, etc.
     *
     * @param manager the live graph manager (for marking dirty after changes)
     */
    void renderInspector(LiveGraphManager manager);

    // ==================== Section helper ====================

    /**
     * Create a collapsing-header section, respecting the Expand All toggle.
     *
     * <pre>
     * if (section("Materials", true)) {
     *     // content rendered here
     * }
     * </pre>
     *
     * @param label       section title
     * @param defaultOpen whether the section starts open
     * @return true if the section is open (content should render)
     */
    default boolean section(String label, boolean defaultOpen) {
        if (defaultOpen && PropertyInspector.isForceExpanding()) {
            ImGui.setNextItemOpen(true);
        }
        return defaultOpen ? ImGui.collapsingHeader(label, ImGuiTreeNodeFlags.DefaultOpen) : ImGui.collapsingHeader(label);
    }

}
