/*
 * Checks that the palette Main builds holds exactly 30 entries, that each one creates a node of
 * its own category and appears in the category index, and that at least one entry creates a PMX
 * model node.
 */
package com.zalbetro.ngengine;

import com.zalbetro.ngengine.editor.NodePalette;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MainPaletteTest {

    @Test
    void paletteCreatesEveryNodeTypeMainRegisters() {
        NodePalette palette = Main.createPalette();
        assertEquals(30, palette.getEntries().size());
        for (NodePalette.NodeEntry entry : palette.getEntries()) {
            Node node = palette.createNode(entry);
            // The entry name is the failure message, so a mismatch names the entry that failed.
            assertEquals(entry.category, node.getCategory(), entry.name);
            assertTrue(palette.getByCategory().get(entry.category).contains(entry));
        }
        assertTrue(palette.getEntries().stream().anyMatch(e -> palette.createNode(e) instanceof PmxModelNode));
    }
}
